// Stand-in for the host class software.bernie.geckolib.animation.keyframe.BoneAnimationQueue: declares only what the mod uses.
package software.bernie.geckolib.animation.keyframe;

import software.bernie.geckolib.cache.object.GeoBone;

/** The points a controller has for one bone this tick, one queue per channel. */
public record BoneAnimationQueue(GeoBone bone, AnimationPointQueue rotationXQueue, AnimationPointQueue rotationYQueue, AnimationPointQueue rotationZQueue, AnimationPointQueue positionXQueue, AnimationPointQueue positionYQueue, AnimationPointQueue positionZQueue, AnimationPointQueue scaleXQueue, AnimationPointQueue scaleYQueue, AnimationPointQueue scaleZQueue) {
    public BoneAnimationQueue(GeoBone bone) {
        this(bone, new AnimationPointQueue(), new AnimationPointQueue(), new AnimationPointQueue(), new AnimationPointQueue(), new AnimationPointQueue(),
                new AnimationPointQueue(), new AnimationPointQueue(), new AnimationPointQueue(), new AnimationPointQueue());
    }
}
