// Stand-in for the host class software.bernie.geckolib.animation.AnimationProcessor: declares only what the mod uses.
package software.bernie.geckolib.animation;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.keyframe.AnimationPoint;
import software.bernie.geckolib.animation.keyframe.AnimationPointQueue;
import software.bernie.geckolib.animation.keyframe.BoneAnimationQueue;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

/**
 * Knows the bones of a model's active baked model (with their rest-pose snapshots) and, each
 * animated frame, puts them at rest, runs every controller and applies the points they queued:
 * rotation on top of the rest rotation, position offset and scale as given.
 */
public class AnimationProcessor<T extends GeoAnimatable> {
    private final Map<String, GeoBone> bones = new LinkedHashMap<>();
    private final Map<String, BoneSnapshot> snapshots = new LinkedHashMap<>();
    private BakedGeoModel activeModel;

    /** Registers the bones of a newly active model. */
    public void setActiveModel(BakedGeoModel model) {
        if (model == activeModel) return;
        activeModel = model;
        bones.clear();
        snapshots.clear();
        for (GeoBone bone : model.topLevelBones()) register(bone);
    }

    private void register(GeoBone bone) {
        if (bone.getInitialSnapshot() == null) bone.saveInitialSnapshot();
        bones.put(bone.getName(), bone);
        snapshots.put(bone.getName(), bone.getInitialSnapshot());
        for (GeoBone child : bone.getChildBones()) register(child);
    }

    public Collection<GeoBone> getRegisteredBones() { return Collections.unmodifiableCollection(bones.values()); }

    public GeoBone getBone(String name) { return bones.get(name); }

    public void tickAnimation(T animatable, GeoModel<T> model, AnimatableManager<T> manager, double tick, AnimationState<T> state) {
        for (GeoBone bone : bones.values()) bone.resetToInitialPose();
        if (manager == null) return;
        for (AnimationController<T> controller : manager.getAnimationControllers().values()) {
            // Always passes false here; GeckoLib's tickAnimation takes crashWhenCantFindBone as a
            // parameter and hands it on.
            controller.process(model, state, bones, snapshots, tick, false);
            for (BoneAnimationQueue queue : controller.getBoneAnimationQueues().values()) apply(queue);
        }
    }

    private static void apply(BoneAnimationQueue queue) {
        GeoBone bone = queue.bone();
        BoneSnapshot rest = bone.getInitialSnapshot();
        Float value;
        if ((value = next(queue.rotationXQueue())) != null) bone.setRotX(value + rest.getRotX());
        if ((value = next(queue.rotationYQueue())) != null) bone.setRotY(value + rest.getRotY());
        if ((value = next(queue.rotationZQueue())) != null) bone.setRotZ(value + rest.getRotZ());
        if ((value = next(queue.positionXQueue())) != null) bone.setPosX(value);
        if ((value = next(queue.positionYQueue())) != null) bone.setPosY(value);
        if ((value = next(queue.positionZQueue())) != null) bone.setPosZ(value);
        if ((value = next(queue.scaleXQueue())) != null) bone.setScaleX(value);
        if ((value = next(queue.scaleYQueue())) != null) bone.setScaleY(value);
        if ((value = next(queue.scaleZQueue())) != null) bone.setScaleZ(value);
    }

    private static Float next(AnimationPointQueue queue) {
        AnimationPoint point = queue.poll();
        return point == null ? null : (float) point.value();
    }

    public record QueuedAnimation(Animation animation, Animation.LoopType loopType) {
    }
}
