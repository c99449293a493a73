// Stand-in for the host class software.bernie.geckolib.util.GeckoLibUtil: declares only what the mod uses.
package software.bernie.geckolib.util;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.SingletonGeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animatable.instance.InstancedAnimatableInstanceCache;
import software.bernie.geckolib.animatable.instance.SingletonAnimatableInstanceCache;

public final class GeckoLibUtil {
    private GeckoLibUtil() {
    }

    /** Per-id managers for singletons (items), one manager for an instance (an entity). */
    public static AnimatableInstanceCache createInstanceCache(GeoAnimatable animatable) {
        // GeckoLib first uses the cache returned by the animatable's animatableCacheOverride when
        // it is not null. This stub ignores it and always picks by type.
        return animatable instanceof SingletonGeoAnimatable
                ? new SingletonAnimatableInstanceCache(animatable)
                : new InstancedAnimatableInstanceCache(animatable);
    }
}
