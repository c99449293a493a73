// Stand-in for the host class net.neoforged.fml.ModList: declares only what the mod uses.
package net.neoforged.fml;

/** The loaded mods: only lanvirel itself (no shader mods such as Iris, Oculus or OptiFine). */
public class ModList {
    private static final ModList INSTANCE = new ModList();

    public boolean isLoaded(String modId) { return "lanvirel".equals(modId); }

    public static ModList get() { return INSTANCE; }
}
