// Stand-in for the host class net.neoforged.api.distmarker.OnlyIn: declares only what the mod uses.
package net.neoforged.api.distmarker;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface OnlyIn {
    Dist value();
}
