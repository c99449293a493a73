/*
 * Gives each listed entity class the advanced-climber API: a climber component plus two sets of
 * move, look, jump and navigation controls. The constructor hook saves the vanilla set, installs
 * climber controllers, and then lets geckoUpdateClimbingControls choose the set that matches
 * geckoClimbingAllowed. That method is reached by casting to AwcEnabled, so every target must
 * implement AwcEnabled. Later calls to geckoUpdateClimbingControls swap sets only when the active
 * set differs from the setting, and before the hook has run they do nothing.
 */
package net.lanvirel.mixin;

import com.nyfaria.awcapi.entity.ClimberComponent;
import com.nyfaria.awcapi.entity.IAdvancedClimber;
import com.nyfaria.awcapi.entity.movement.ClimberJumpController;
import com.nyfaria.awcapi.entity.movement.ClimberLookController;
import com.nyfaria.awcapi.entity.movement.ClimberMoveController;
import com.nyfaria.awcapi.entity.movement.ClimberPathNavigator;

import net.lanvirel.entity.AwcEnabled;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = {"net.lanvirel.entity.SpiderLarvaeEntity", "net.lanvirel.entity.SpiderBroodEntity", "net.lanvirel.entity.SpiderFlatEntity", "net.lanvirel.entity.CentipedeEvictorLarvaeEntity", "net.lanvirel.entity.SpiderFunnelEntity", "net.lanvirel.entity.SilverfishSpectreEntity", "net.lanvirel.entity.SpiderProwlerEntity", "net.lanvirel.entity.RoachRiverspawnEntity", "net.lanvirel.entity.BeetleBulwarkEntity", "net.lanvirel.entity.SpiderRecluseEntity", "net.lanvirel.entity.SpiderChaserHallucination3Entity"}, remap = false)
public abstract class AwcEntityMixin extends Mob implements IAdvancedClimber {
    @Unique
    private ClimberComponent geckoRenderer$climber;

    // Set once the constructor hook has swapped the controls; geckoAwcActive also returns it.
    @Unique
    private boolean geckoRenderer$climberInitialized;

    // The normal fields hold the vanilla controls and the advanced fields the climber ones; the
    // constructor hook fills both sets together.
    @Unique
    private MoveControl geckoRenderer$normalMove;

    @Unique
    private MoveControl geckoRenderer$advancedMove;

    @Unique
    private LookControl geckoRenderer$normalLook;

    @Unique
    private LookControl geckoRenderer$advancedLook;

    @Unique
    private JumpControl geckoRenderer$normalJump;

    @Unique
    private JumpControl geckoRenderer$advancedJump;

    @Unique
    private PathNavigation geckoRenderer$normalNavigation;

    @Unique
    private PathNavigation geckoRenderer$advancedNavigation;

    protected AwcEntityMixin(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    @Override
    public ClimberComponent getClimberComponent() {
        // Created on first request and reused, so every caller shares one component; the
        // constructor hook also forces its creation.
        if (geckoRenderer$climber == null) geckoRenderer$climber = new ClimberComponent(this);
        return geckoRenderer$climber;
    }

    @Inject(method = "<init>(Lnet/minecraft/world/entity/EntityType;Lnet/minecraft/world/level/Level;)V", at = @At("RETURN"))
    private void geckoRenderer$init(EntityType<?> type, Level level, CallbackInfo ci) {
        // A repeated call returns here, because otherwise the controls already replaced would be
        // saved as the normal set.
        if (geckoRenderer$climberInitialized) return;
        geckoRenderer$climberInitialized = true;
        getClimberComponent();
        geckoRenderer$normalMove = this.moveControl;
        geckoRenderer$normalLook = this.lookControl;
        geckoRenderer$normalJump = this.jumpControl;
        geckoRenderer$normalNavigation = this.navigation;

        this.moveControl = new ClimberMoveController(this);
        this.lookControl = new ClimberLookController(this);
        this.jumpControl = new ClimberJumpController(this);
        // The climber navigator copies the floating and door flags from the vanilla navigation, so
        // both sets path with the same abilities.
        ClimberPathNavigator<AwcEntityMixin> navigator = new ClimberPathNavigator<>(this, level, false);
        navigator.setCanFloat(this.navigation.canFloat());
        navigator.getNodeEvaluator().setCanOpenDoors(this.navigation.getNodeEvaluator().canOpenDoors());
        navigator.getNodeEvaluator().setCanPassDoors(this.navigation.getNodeEvaluator().canPassDoors());
        this.navigation = navigator;

        // Read back from the fields just assigned, so the advanced set is exactly what was
        // installed.
        geckoRenderer$advancedMove = this.moveControl;
        geckoRenderer$advancedLook = this.lookControl;
        geckoRenderer$advancedJump = this.jumpControl;
        geckoRenderer$advancedNavigation = this.navigation;

        // Applies the current setting right away; when climbing is not allowed, the vanilla set
        // goes back in.
        geckoUpdateClimbingControls();
    }

    public Mob asMob() {
        return this;
    }

    public float getMovementSpeed() {
        return (float) getAttributeValue(Attributes.MOVEMENT_SPEED);
    }

    public float getBlockSlipperiness(BlockPos pos) {
        // Block friction scaled by 0.91; a block with friction 0.6 gives 0.546.
        return level().getBlockState(pos).getBlock().getFriction() * 0.91F;
    }

    public Direction getGroundSide() {
        return getClimberComponent().getGroundSide();
    }

    public void setLerpYRot(Float pLerpYRot) {
        // A null argument leaves the current lerp target unchanged, and the next two setters
        // behave the same way.
        if (pLerpYRot != null) this.lerpYRot = pLerpYRot;
    }

    public void setLerpXRot(Float pLerpXRot) {
        if (pLerpXRot != null) this.lerpXRot = pLerpXRot;
    }

    public void setLerpYHeadRot(Float pLerpYHeadRot) {
        if (pLerpYHeadRot != null) this.lerpYHeadRot = pLerpYHeadRot;
    }

    public void setLerpHeadSteps(int pLerpHeadSteps) {
        this.lerpHeadSteps = pLerpHeadSteps;
    }

    public boolean geckoAwcActive() {
        return geckoRenderer$climberInitialized;
    }

    public void geckoUpdateClimbingControls() {
        // This stays null until the constructor hook has run, so earlier calls change nothing.
        if (geckoRenderer$advancedNavigation == null) return;
        boolean allowed = ((AwcEnabled) this).geckoClimbingAllowed();
        PathNavigation nextNavigation = allowed ? geckoRenderer$advancedNavigation : geckoRenderer$normalNavigation;
        // All four controls switch together, so the navigation instance alone shows which set is
        // active, and no swap happens when it already matches.
        if (this.navigation == nextNavigation) return;
        // Stops the outgoing navigation so its path does not stay pending in the set being swapped
        // out.
        this.navigation.stop();
        this.moveControl = allowed ? geckoRenderer$advancedMove : geckoRenderer$normalMove;
        this.lookControl = allowed ? geckoRenderer$advancedLook : geckoRenderer$normalLook;
        this.jumpControl = allowed ? geckoRenderer$advancedJump : geckoRenderer$normalJump;
        this.navigation = nextNavigation;
    }
}
