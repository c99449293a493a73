// Stand-in for the host class software.bernie.geckolib.animation.AnimationController: declares only what the mod uses.
package software.bernie.geckolib.animation;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import software.bernie.geckolib.animation.keyframe.AnimationPoint;
import software.bernie.geckolib.animation.keyframe.AnimationPointQueue;
import software.bernie.geckolib.animation.keyframe.BoneAnimation;
import software.bernie.geckolib.animation.keyframe.BoneAnimationQueue;
import software.bernie.geckolib.animation.keyframe.Keyframe;
import software.bernie.geckolib.animation.keyframe.KeyframeStack;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

/**
 * Plays animations on an animatable. Each process asks the handler what to play; a new raw
 * animation becomes the queue of its stages, played one after another from the tick it started.
 * The current animation's keyframes at this tick fill one BoneAnimationQueue per animated bone.
 */
public class AnimationController<T extends GeoAnimatable> {
    protected final T animatable;
    protected final String name;
    protected final AnimationStateHandler<T> stateHandler;
    protected final Map<String, BoneAnimationQueue> boneAnimationQueues = new LinkedHashMap<>();
    protected Queue<AnimationProcessor.QueuedAnimation> animationQueue = new LinkedList<>();
    protected AnimationProcessor.QueuedAnimation currentAnimation;
    protected AnimationController.State animationState = State.STOPPED;
    protected RawAnimation currentRawAnimation;
    protected boolean needsAnimationReload;
    protected double tickOffset;
    private RawAnimation pendingAnimation;

    /**
     * transitionLength is never read in this stub; in GeckoLib it is the number of ticks over
     * which the controller blends the bones from their current pose into a newly started
     * animation.
     */
    public AnimationController(T animatable, String name, int transitionLength, AnimationController.AnimationStateHandler<T> handler) {
        this.animatable = animatable;
        this.name = name;
        this.stateHandler = handler;
    }

    public String getName() { return name; }
    public AnimationController.State getAnimationState() { return animationState; }
    public AnimationProcessor.QueuedAnimation getCurrentAnimation() { return currentAnimation; }
    public RawAnimation getCurrentRawAnimation() { return currentRawAnimation; }
    public Map<String, BoneAnimationQueue> getBoneAnimationQueues() { return boneAnimationQueues; }

    /** Starts the raw animation on the next process unless it is already the current one; null stops. */
    public void setAnimation(RawAnimation animation) {
        if (animation == null || animation.getAnimationStages().isEmpty()) {
            stop();
            return;
        }
        if (needsAnimationReload || !animation.equals(currentRawAnimation)) {
            pendingAnimation = animation;
            needsAnimationReload = false;
        }
    }

    /** The next setAnimation restarts even the current animation. */
    public void forceAnimationReset() { needsAnimationReload = true; }

    public void stop() { animationState = State.STOPPED; }

    /** The controller's clock: ticks since the current animation started. */
    protected double adjustTick(double tick) { return Math.max(tick - tickOffset, 0); }

    /**
     * snapshots and crashWhenCantFindBone are not used here; GeckoLib throws when
     * crashWhenCantFindBone is true and an animated bone is missing from the model, where this
     * stub always skips the bone.
     */
    public void process(GeoModel<T> model, AnimationState<T> state, Map<String, GeoBone> bones, Map<String, BoneSnapshot> snapshots, double tick, boolean crashWhenCantFindBone) {
        boneAnimationQueues.clear();
        state.withController(this);
        PlayState result = stateHandler.handle(state);
        if (result == PlayState.STOP) {
            stop();
            return;
        }
        if (pendingAnimation != null) {
            animationQueue.clear();
            for (RawAnimation.Stage stage : pendingAnimation.getAnimationStages()) {
                Animation animation = model.getAnimation(animatable, stage.animationName());
                if (animation == null) continue;
                animationQueue.add(new AnimationProcessor.QueuedAnimation(animation, stage.loopType() == Animation.LoopType.DEFAULT ? animation.loopType() : stage.loopType()));
            }
            currentRawAnimation = pendingAnimation;
            pendingAnimation = null;
            currentAnimation = null;
            animationState = State.TRANSITIONING;
        }
        if (currentAnimation == null || animationState == State.TRANSITIONING) {
            if (animationState != State.TRANSITIONING && animationQueue.isEmpty()) {
                animationState = State.STOPPED;
                return;
            }
            currentAnimation = animationQueue.poll();
            tickOffset = tick;
            if (currentAnimation == null) {
                animationState = State.STOPPED;
                return;
            }
            animationState = State.TRANSITIONING;
        }
        if (animationState == State.STOPPED) return;
        double animationTick = adjustTick(tick);
        animationState = State.RUNNING;
        double length = currentAnimation.animation().length();
        if (animationTick >= length) {
            Animation.LoopType loop = currentAnimation.loopType();
            AnimationProcessor.QueuedAnimation next = loop == Animation.LoopType.LOOP ? null : animationQueue.poll();
            if (loop == Animation.LoopType.LOOP) {
                animationTick = length > 0 ? animationTick % length : 0;
            } else if (next != null) {
                currentAnimation = next;
                tickOffset = tick;
                animationTick = 0;
            } else if (loop == Animation.LoopType.HOLD_ON_LAST_FRAME) {
                animationTick = length;
            } else {
                animationState = State.STOPPED;
                return;
            }
        }
        for (BoneAnimation boneAnimation : currentAnimation.animation().boneAnimations()) {
            GeoBone bone = bones.get(boneAnimation.boneName());
            if (bone == null) continue;
            BoneAnimationQueue queue = new BoneAnimationQueue(bone);
            add(queue.rotationXQueue(), queue.rotationYQueue(), queue.rotationZQueue(), boneAnimation.rotationKeyFrames(), animationTick);
            add(queue.positionXQueue(), queue.positionYQueue(), queue.positionZQueue(), boneAnimation.positionKeyFrames(), animationTick);
            add(queue.scaleXQueue(), queue.scaleYQueue(), queue.scaleZQueue(), boneAnimation.scaleKeyFrames(), animationTick);
            boneAnimationQueues.put(bone.getName(), queue);
        }
    }

    private static void add(AnimationPointQueue x, AnimationPointQueue y, AnimationPointQueue z, KeyframeStack stack, double tick) {
        add(x, stack.xKeyframes(), tick);
        add(y, stack.yKeyframes(), tick);
        add(z, stack.zKeyframes(), tick);
    }

    /** The point of the keyframe the tick falls in; past the last keyframe, its end value. */
    private static void add(AnimationPointQueue queue, List<Keyframe<Double>> keyframes, double tick) {
        if (keyframes.isEmpty()) return;
        double remaining = tick;
        for (Keyframe<Double> keyframe : keyframes) {
            if (remaining <= keyframe.length()) {
                queue.add(new AnimationPoint(keyframe, remaining, keyframe.length(), keyframe.startValue(), keyframe.endValue()));
                return;
            }
            remaining -= keyframe.length();
        }
        Keyframe<Double> last = keyframes.get(keyframes.size() - 1);
        queue.add(new AnimationPoint(last, last.length(), last.length(), last.startValue(), last.endValue()));
    }

    public enum State {
        RUNNING, TRANSITIONING, STOPPED;
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}
