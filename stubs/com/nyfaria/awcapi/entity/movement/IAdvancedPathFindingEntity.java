// Stand-in for the host class com.nyfaria.awcapi.entity.movement.IAdvancedPathFindingEntity: declares only what the mod uses.
package com.nyfaria.awcapi.entity.movement;

import net.minecraft.core.Direction;

public interface IAdvancedPathFindingEntity {
    /** The side the entity's ground is on; the floor unless it climbs. */
    default Direction getGroundSide() { return Direction.DOWN; }
}
