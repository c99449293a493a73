// Stand-in for the host class com.nyfaria.awcapi.entity.movement.ClimberMoveController: declares only what the mod uses.
package com.nyfaria.awcapi.entity.movement;

import com.nyfaria.awcapi.entity.IAdvancedClimber;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;

/** The move control of a climber (the stand-in runs no AI). */
public class ClimberMoveController<T extends Mob & IAdvancedClimber> extends MoveControl {
    public ClimberMoveController(T climber) {
        super(climber);
    }
}
