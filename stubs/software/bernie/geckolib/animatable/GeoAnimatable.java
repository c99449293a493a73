// Stand-in for the host class software.bernie.geckolib.animatable.GeoAnimatable: declares only what the mod uses.
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;

public interface GeoAnimatable {
    AnimatableInstanceCache getAnimatableInstanceCache();

    void registerControllers(AnimatableManager.ControllerRegistrar controllers);

    /** The animation clock, in ticks, for the given object (the entity or item stack being drawn). */
    double getTick(Object object);
}
