// Stand-in for the host class software.bernie.geckolib.animation.Animation: declares only what the mod uses.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animation.keyframe.BoneAnimation;

/** A baked animation: its name, length in ticks, how it loops and each bone's keyframes. */
public record Animation(String name, double length, LoopType loopType, BoneAnimation[] boneAnimations) {
    /** What happens when an animation reaches its end. */
    public interface LoopType {
        /** Use the loop setting of the animation file. */
        LoopType DEFAULT = Builtin.DEFAULT;
        LoopType PLAY_ONCE = Builtin.PLAY_ONCE;
        LoopType HOLD_ON_LAST_FRAME = Builtin.HOLD_ON_LAST_FRAME;
        LoopType LOOP = Builtin.LOOP;

        boolean loops();

        boolean holdsLastFrame();

        enum Builtin implements LoopType {
            DEFAULT, PLAY_ONCE, HOLD_ON_LAST_FRAME, LOOP;

            public boolean loops() { return this == LOOP; }
            public boolean holdsLastFrame() { return this == HOLD_ON_LAST_FRAME; }
        }
    }
}
