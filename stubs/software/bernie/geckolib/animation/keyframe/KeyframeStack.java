// Stand-in for the host class software.bernie.geckolib.animation.keyframe.KeyframeStack: declares only what the mod uses.
package software.bernie.geckolib.animation.keyframe;

import java.util.List;

/** The x, y and z channels of one transform of a bone, each a run of keyframes from tick 0. */
public record KeyframeStack(List<Keyframe<Double>> xKeyframes, List<Keyframe<Double>> yKeyframes, List<Keyframe<Double>> zKeyframes) {
    public static final KeyframeStack EMPTY = new KeyframeStack(List.of(), List.of(), List.of());
}
