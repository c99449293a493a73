// Stand-in for the host class software.bernie.geckolib.animatable.SingletonGeoAnimatable: declares only what the mod uses.
package software.bernie.geckolib.animatable;

/** One object animated for many instances (an item for all its stacks), each under its own id. */
public interface SingletonGeoAnimatable extends GeoAnimatable {
}
