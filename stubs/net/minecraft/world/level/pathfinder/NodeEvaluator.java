// Stand-in for the host class net.minecraft.world.level.pathfinder.NodeEvaluator: declares only what the mod uses.
package net.minecraft.world.level.pathfinder;

public abstract class NodeEvaluator {
    private boolean canOpenDoors;
    private boolean canPassDoors = true;

    public boolean canOpenDoors() { return canOpenDoors; }
    public boolean canPassDoors() { return canPassDoors; }
    public void setCanOpenDoors(boolean canOpenDoors) { this.canOpenDoors = canOpenDoors; }
    public void setCanPassDoors(boolean canPassDoors) { this.canPassDoors = canPassDoors; }
}
