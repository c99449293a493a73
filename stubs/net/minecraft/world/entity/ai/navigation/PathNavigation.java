// Stand-in for the host class net.minecraft.world.entity.ai.navigation.PathNavigation: declares only what the mod uses.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.NodeEvaluator;

/** Holds the navigation flags; the stand-in host finds no paths, so there is never a path to stop. */
public abstract class PathNavigation {
    private final NodeEvaluator nodeEvaluator = new NodeEvaluator() {};
    private boolean canFloat;

    /**
     * Mob and level are dropped here; Minecraft's navigation keeps both.
     */
    protected PathNavigation(Mob mob, Level level) {}

    public NodeEvaluator getNodeEvaluator() { return nodeEvaluator; }
    public boolean canFloat() { return canFloat; }
    public void setCanFloat(boolean canFloat) { this.canFloat = canFloat; }
    public void stop() {}
}
