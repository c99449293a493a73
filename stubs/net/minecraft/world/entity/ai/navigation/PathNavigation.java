// Stand-in for the host class net.minecraft.world.entity.ai.navigation.PathNavigation: declares only what the mod uses.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.NodeEvaluator;

/** Holds the navigation flags; the stand-in host finds no paths, so a path is only ever stopped. */
public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected final NodeEvaluator nodeEvaluator = new NodeEvaluator() {};
    private boolean canFloat;
    private boolean inProgress;

    protected PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    protected PathNavigation() { this(null, null); }

    public NodeEvaluator getNodeEvaluator() { return nodeEvaluator; }
    public boolean canFloat() { return canFloat; }
    public void setCanFloat(boolean canFloat) { this.canFloat = canFloat; }
    public boolean isInProgress() { return inProgress; }
    public void stop() { inProgress = false; }
}
