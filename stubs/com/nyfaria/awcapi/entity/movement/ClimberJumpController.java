// Stand-in for the host class com.nyfaria.awcapi.entity.movement.ClimberJumpController: declares only what the mod uses.
package com.nyfaria.awcapi.entity.movement;

import com.nyfaria.awcapi.entity.IAdvancedClimber;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.JumpControl;

/** The jump control of a climber (the stand-in runs no AI). */
public class ClimberJumpController<T extends Mob & IAdvancedClimber> extends JumpControl {
    public ClimberJumpController(T climber) {
        super(climber);
    }
}
