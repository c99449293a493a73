// Stand-in for the host class software.bernie.geckolib.animation.keyframe.AnimationPoint: declares only what the mod uses.
package software.bernie.geckolib.animation.keyframe;

/** A channel's value this tick: currentTick into a transition of transitionLength ticks from start to end. */
public record AnimationPoint(Keyframe<?> keyFrame, double currentTick, double transitionLength, double animationStartValue, double animationEndValue) {
    /** Linear between start and end; a transition of no length is at its end. */
    public double value() {
        if (transitionLength <= 0) return animationEndValue;
        double progress = Math.max(0, Math.min(1, currentTick / transitionLength));
        // Always linear here; GeckoLib applies each keyframe's easing type.
        return animationStartValue + (animationEndValue - animationStartValue) * progress;
    }
}
