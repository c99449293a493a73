// Stand-in for the host class software.bernie.geckolib.animatable.instance.AnimatableInstanceCache: declares only what the mod uses.
package software.bernie.geckolib.animatable.instance;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animatable.GeoAnimatable;

public abstract class AnimatableInstanceCache {
    protected final GeoAnimatable animatable;

    protected AnimatableInstanceCache(GeoAnimatable animatable) {
        this.animatable = animatable;
    }

    public abstract <T extends GeoAnimatable> AnimatableManager<T> getManagerForId(long uniqueId);
}
