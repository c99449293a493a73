// Stand-in for the host class software.bernie.geckolib.loading.object.BakedAnimations: declares only what the mod uses.
package software.bernie.geckolib.loading.object;

import java.util.Map;
import software.bernie.geckolib.animation.Animation;

public record BakedAnimations(Map<String, Animation> animations) {
    public Animation getAnimation(String name) { return animations.get(name); }
}
