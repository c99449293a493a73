// Stand-in for the host class software.bernie.geckolib.animation.keyframe.Keyframe: declares only what the mod uses.
package software.bernie.geckolib.animation.keyframe;

/** One stretch of a channel: over length ticks the value goes linearly from startValue to endValue. */
public record Keyframe<T>(double length, T startValue, T endValue) {
}
