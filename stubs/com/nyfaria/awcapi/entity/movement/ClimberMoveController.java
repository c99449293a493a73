// Stand-in for the host class com.nyfaria.awcapi.entity.movement.ClimberMoveController: declares only what the mod uses.
package com.nyfaria.awcapi.entity.movement;

import com.nyfaria.awcapi.entity.IAdvancedClimber;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;

/** The move control of a climber; like the host's controls it holds the mob it steers (the stand-in runs no AI). */
public class ClimberMoveController<T extends Mob & IAdvancedClimber> extends MoveControl {
    protected final T climber;

    public ClimberMoveController(T climber) {
        super(climber);
        this.climber = climber;
    }
}
