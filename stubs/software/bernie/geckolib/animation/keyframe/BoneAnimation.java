// Stand-in for the host class software.bernie.geckolib.animation.keyframe.BoneAnimation: declares only what the mod uses.
package software.bernie.geckolib.animation.keyframe;

/** A bone's keyframes in one animation: rotation (radians), position (pixels) and scale. */
public record BoneAnimation(String boneName, KeyframeStack rotationKeyFrames, KeyframeStack positionKeyFrames, KeyframeStack scaleKeyFrames) {
}
