// Stand-in for the host class com.nyfaria.awcapi.entity.movement.ClimberLookController: declares only what the mod uses.
package com.nyfaria.awcapi.entity.movement;

import com.nyfaria.awcapi.entity.IAdvancedClimber;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.LookControl;

/** The look control of a climber (the stand-in runs no AI). */
public class ClimberLookController<T extends Mob & IAdvancedClimber> extends LookControl {
    public ClimberLookController(T climber) {
        super(climber);
    }
}
