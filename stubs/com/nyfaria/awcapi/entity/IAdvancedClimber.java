// Stand-in for the host class com.nyfaria.awcapi.entity.IAdvancedClimber: declares only what the mod uses.
package com.nyfaria.awcapi.entity;

import com.nyfaria.awcapi.entity.movement.IAdvancedPathFindingEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;

/** A mob that climbs: its component holds the surface it stands on, its orientation follows that surface. */
public interface IAdvancedClimber extends IAdvancedPathFindingEntity {
    ClimberComponent getClimberComponent();

    /** The orientation between the last two ticks. */
    default Orientation calculateOrientation(float partialTicks) {
        return new Orientation(getClimberComponent().getNormal(partialTicks));
    }

    /** The orientation at the last tick. */
    default Orientation getOrientation() {
        return calculateOrientation(1.0F);
    }

    float getBlockSlipperiness(BlockPos pos);

    float getMovementSpeed();

    Mob asMob();

    void setLerpHeadSteps(int steps);

    void setLerpXRot(Float xRot);

    void setLerpYHeadRot(Float yHeadRot);

    void setLerpYRot(Float yRot);
}
