// Stand-in for the host class net.neoforged.fml.common.EventBusSubscriber: declares only what the mod uses.
package net.neoforged.fml.common;

import net.neoforged.api.distmarker.Dist;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface EventBusSubscriber {
    String modid() default "";
    EventBusSubscriber.Bus bus() default Bus.GAME;
    Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};
    public enum Bus {
        GAME, MOD;
    }
}
