// Stand-in for the host class software.bernie.geckolib.animation.keyframe.AnimationPointQueue: declares only what the mod uses.
package software.bernie.geckolib.animation.keyframe;

import java.util.LinkedList;

public class AnimationPointQueue extends LinkedList<AnimationPoint> {
}
