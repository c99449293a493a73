// Stand-in for the host class software.bernie.geckolib.model.GeoModel: declares only what the mod uses.
package software.bernie.geckolib.model;

import com.mojang.logging.LogUtils;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import net.minecraft.client.renderer.RenderType;
import org.slf4j.Logger;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationProcessor;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.constant.dataticket.DataTicket;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.loading.object.BakedAnimations;
import net.minecraft.resources.ResourceLocation;

/**
 * Says which geometry, texture and animations an animatable uses, and animates the bones of the
 * baked model it last handed out.
 */
public abstract class GeoModel<T extends GeoAnimatable> {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Set<ResourceLocation> REPORTED_MISSING = ConcurrentHashMap.newKeySet();
    private static final BakedGeoModel EMPTY = new BakedGeoModel(List.of());
    private final AnimationProcessor<T> processor = new AnimationProcessor<>();
    private BakedGeoModel currentModel;

    public GeoModel() {
    }

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    /** The baked model at the location (a model with no bones when none was baked); its bones become the animated ones. */
    public BakedGeoModel getBakedModel(ResourceLocation location) {
        BakedGeoModel model = GeckoLibCache.getBakedModels().get(location);
        if (model == null) {
            if (REPORTED_MISSING.add(location)) LOGGER.warn("Unable to find model {}", location);
            model = EMPTY;
        }
        if (model != currentModel) {
            processor.setActiveModel(model);
            currentModel = model;
        }
        return model;
    }

    public AnimationProcessor<T> getAnimationProcessor() { return processor; }

    public Optional<GeoBone> getBone(String name) { return Optional.ofNullable(processor.getBone(name)); }

    /** The named animation of the animatable's animation file, or null. */
    public Animation getAnimation(T animatable, String name) {
        BakedAnimations animations = GeckoLibCache.getBakedAnimations().get(getAnimationResource(animatable));
        return animations == null ? null : animations.getAnimation(name);
    }

    public RenderType getRenderType(T animatable, ResourceLocation texture) { return RenderType.entityCutoutNoCull(texture); }

    /** Lets the model add its own data to the animation state before the animations run. */
    public void addAdditionalStateData(T animatable, long instanceId, BiConsumer<DataTicket<T>, T> dataConsumer) {
    }

    /** Runs the animatable's controllers at the state's tick, then setCustomAnimations. */
    public void handleAnimations(T animatable, long instanceId, AnimationState<T> state, float partialTick) {
        AnimatableInstanceCache cache = animatable.getAnimatableInstanceCache();
        AnimatableManager<T> manager = cache == null ? null : cache.getManagerForId(instanceId);
        Double tick = state.getData(DataTickets.TICK);
        double now = (tick == null ? animatable.getTick(animatable) : tick) + partialTick;
        processor.tickAnimation(animatable, this, manager, now, state);
        setCustomAnimations(animatable, instanceId, state);
    }

    /** Hook to pose bones by code after the keyframes. */
    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
    }
}
