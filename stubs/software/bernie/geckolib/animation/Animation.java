// Stand-in for the host class software.bernie.geckolib.animation.Animation: declares only what the mod uses.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animation.keyframe.BoneAnimation;

/** A baked animation: its name, length in ticks, how it loops and each bone's keyframes. */
public record Animation(String name, double length, LoopType loopType, BoneAnimation[] boneAnimations) {
    /** What happens when an animation reaches its end; DEFAULT takes the animation file's setting. */
    public enum LoopType {
        DEFAULT, PLAY_ONCE, HOLD_ON_LAST_FRAME, LOOP
    }
}
