// Stand-in for the host class net.minecraft.world.entity.Mob: declares only what the mod uses.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

/** A living entity with move, look and jump controls and a navigation (the stand-in runs no AI through them). */
public abstract class Mob extends LivingEntity {
    protected PathNavigation navigation;
    protected JumpControl jumpControl;
    protected LookControl lookControl;
    protected MoveControl moveControl;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.moveControl = new MoveControl(this);
        this.lookControl = new LookControl(this);
        this.jumpControl = new JumpControl(this);
        // Built directly as a plain navigation; Minecraft gets it from createNavigation, which mob
        // subclasses override.
        this.navigation = new PathNavigation(this, level) {};
    }

    public MoveControl getMoveControl() { return moveControl; }
    public LookControl getLookControl() { return lookControl; }
    public JumpControl getJumpControl() { return jumpControl; }
    public PathNavigation getNavigation() { return navigation; }

    public static AttributeSupplier.Builder createMobAttributes() { return createLivingAttributes(); }
}
