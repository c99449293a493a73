// Stand-in for the host class software.bernie.geckolib.animatable.GeoEntity: declares only what the mod uses.
package software.bernie.geckolib.animatable;

import net.minecraft.world.entity.Entity;

public interface GeoEntity extends GeoAnimatable {
    /** The entity's age in ticks. */
    @Override
    default double getTick(Object entity) { return ((Entity) entity).tickCount; }
}
