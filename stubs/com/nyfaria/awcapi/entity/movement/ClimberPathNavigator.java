// Stand-in for the host class com.nyfaria.awcapi.entity.movement.ClimberPathNavigator: declares only what the mod uses.
package com.nyfaria.awcapi.entity.movement;

import com.nyfaria.awcapi.entity.IAdvancedClimber;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

/** The navigation of a climber; like the host's stand-in navigation it finds no paths. */
public class ClimberPathNavigator<T extends Mob & IAdvancedClimber> extends PathNavigation {
    public ClimberPathNavigator(T climber, Level level, boolean flag) {
        super(climber, level);
    }
}
