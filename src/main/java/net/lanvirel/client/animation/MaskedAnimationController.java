/*
 * Extends GeckoLib's controller so that, after each normal process pass, bone queues outside the
 * entity's configured mask are removed. The mask string and child flag come from the animatable
 * when it implements ControllerBoneMaskAccess. Otherwise the mask is empty and unrestricted. Kept
 * bones have any empty axis queue padded with a neutral value.
 */
package net.lanvirel.client.animation;

import java.util.Iterator;
import java.util.Map;
import java.util.Queue;

import net.lanvirel.entity.ControllerBoneMaskAccess;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.keyframe.AnimationPoint;
import software.bernie.geckolib.animation.keyframe.BoneAnimationQueue;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

/** GeckoLib controller with an entity-configured per-controller bone boundary. */
public class MaskedAnimationController<T extends GeoAnimatable> extends AnimationController<T> {
    private final ControllerBoneMask mask;

    public MaskedAnimationController(T animatable, String name, int transitionLength,
                                     AnimationStateHandler<T> handler) {
        super(animatable, name, transitionLength, handler);
        ControllerBoneMaskAccess access = animatable instanceof ControllerBoneMaskAccess a ? a : null;
        // Without access, the children flag is true, but the empty mask leaves it unused.
        this.mask = new ControllerBoneMask(access == null ? "" : access.controllerBoneMask(name),
                access == null || access.controllerBoneMaskChildren(name));
    }

    /**
     * These filler points hold 0 for rotation and position and 1 for scale, with equal start and
     * end values so the value stays constant.
     */
    private static final AnimationPoint ZERO = new AnimationPoint(null, 1D, 1D, 0D, 0D);
    private static final AnimationPoint ONE = new AnimationPoint(null, 1D, 1D, 1D, 1D);

    private static void fill(Queue<AnimationPoint> queue, AnimationPoint filler) {
        if (queue.isEmpty()) queue.add(filler);
    }

    @Override
    public void process(GeoModel<T> model, AnimationState<T> state, Map<String, GeoBone> bones,
                        Map<String, BoneSnapshot> snapshots, double tick, boolean reset) {
        super.process(model, state, bones, snapshots, tick, reset);
        applyBoneMask();
    }

    protected void applyBoneMask() {
        if (!mask.restricted()) return;
        // A stopped controller with a restricted mask clears all its queues, so it drives no bone.
        if (getAnimationState() == State.STOPPED) { getBoneAnimationQueues().clear(); return; }
        Iterator<BoneAnimationQueue> it = getBoneAnimationQueues().values().iterator();
        while (it.hasNext()) {
            BoneAnimationQueue animationQueue = it.next();
            if (!mask.allows(animationQueue.bone())) { it.remove(); continue; }
            // Padding every empty axis gives each kept bone a value on all nine channels: 0 for
            // rotation and position, and 1 for scale.
            fill(animationQueue.rotationXQueue(), ZERO); fill(animationQueue.rotationYQueue(), ZERO);
            fill(animationQueue.rotationZQueue(), ZERO); fill(animationQueue.positionXQueue(), ZERO);
            fill(animationQueue.positionYQueue(), ZERO); fill(animationQueue.positionZQueue(), ZERO);
            fill(animationQueue.scaleXQueue(), ONE); fill(animationQueue.scaleYQueue(), ONE);
            fill(animationQueue.scaleZQueue(), ONE);
        }
    }
}
