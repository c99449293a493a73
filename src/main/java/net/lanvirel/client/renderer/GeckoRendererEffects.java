/*
 * Manages a single full-screen post-processing effect for the client, tied to the level that is
 * currently loaded, and acts only on the client thread while a level exists. set normalizes a
 * selection, loads the matching post chain, and records the chain as owned only once it is
 * confirmed active. A selected chain that is already current is recorded as owned without
 * reloading. An effect that something else loaded is never replaced or shut down. Whenever the
 * level changes, all state is reset, and a selection that failed is not retried until the
 * selection changes.
 */
package net.lanvirel.client.renderer;

import java.lang.ref.WeakReference;
import java.util.Locale;

import net.minecraft.ResourceLocationException;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GeckoRendererEffects {
    private GeckoRendererEffects() {
    }
    private static final Logger LOGGER = LoggerFactory.getLogger("GeckoRenderer/Effects");
    /**
     * Held weakly so an unloaded level is not kept alive just for this comparison.
     */
    private static WeakReference<Object> level = new WeakReference<>(null);
    /**
     * Name of the chain this class loaded or found already current for its selection, and
     * confirmed active; only that chain is ever cleared here.
     */
    private static String owned;
    private static String requested;
    /**
     * Last selection that failed to load; set skips it while it is still the requested selection.
     */
    private static String failed;
    private static final String[] PRESETS = {"phosphor", "desaturate", "grayscale", "invert", "sepia"};

    /**
     * Null, blank or "none" become "", meaning no effect. Preset names and their vanilla post
     * paths map to this namespace: " Sepia " becomes "lanvirel:geckorenderer/sepia". Other names are
     * only trimmed.
     */
    private static String normalize(String value) {
        if (value == null)
            return "";
        String name = value.trim();
        String preset = name.toLowerCase(Locale.ROOT);
        if (preset.equals("none") || preset.isEmpty())
            return "";
        for (String option : PRESETS)
            if (preset.equals(option) || preset.equals("minecraft:shaders/post/" + option + ".json"))
                return "lanvirel:geckorenderer/" + option;
        return name;
    }

    private static void session(Minecraft mc) {
        // Resets all state when the level differs from the remembered one, or when no level exists
        // but selection state remains.
        if (level.get() != mc.level || mc.level == null && (owned != null || requested != null)) {
            releaseHistory();
            level = new WeakReference<>(mc.level);
            requested = owned = failed = null;
        }
    }

    public static void set(String selection) {
        Minecraft mc = Minecraft.getInstance();
        // Calls off the client thread or without a level are ignored.
        if (!mc.isSameThread() || mc.level == null)
            return;
        session(mc);
        String next = normalize(selection);
        String current = currentId(mc);
        // Does nothing when the selection is unchanged and either it already failed or the chain
        // it set is still current.
        if (next.equals(requested) && (next.equals(failed) || owned != null && owned.equals(current)))
            return;
        if (!next.equals(requested))
            failed = null;
        requested = next;
        // A chain this class does not own is active, so it is left alone and ownership is dropped.
        if (!current.isEmpty() && !current.equals(owned)) {
            releaseHistory();
            owned = null;
            return;
        }
        // An empty selection shuts down only the chain this class owns.
        if (next.isEmpty()) {
            if (owned != null && owned.equals(current))
                clear(mc);
            owned = null;
            return;
        }
        try {
            ResourceLocation id = effectId(next);
            if (mc.getResourceManager().getResource(resourceId(id)).isEmpty()) {
                LOGGER.warn("Screen effect resource is missing: {}", next);
                failed = next;
                return;
            }
            // Loading is skipped when the target chain is already current.
            if (!id.toString().equals(current) && !apply(mc, id)) {
                failed = next;
                return;
            }
            // Ownership needs confirmation that the chain became current, even after a successful
            // load.
            if (id.toString().equals(currentId(mc)))
                owned = id.toString();
            else {
                failed = next;
                owned = null;
            }
        } catch (ResourceLocationException exception) {
            LOGGER.warn("Invalid screen effect identifier: {}", next);
            failed = next;
        }
    }

    public static String current() {
        Minecraft mc = Minecraft.getInstance();
        if (!mc.isSameThread() || mc.level == null)
            return "";
        session(mc);
        return currentId(mc);
    }

    private static String currentId(Minecraft mc) {
        PostChain chain = mc.gameRenderer.currentEffect();
        // Returns "" when no effect is active.
        return chain == null ? "" : chain.getName();
    }

    /**
     * For example, "lanvirel:geckorenderer/sepia" becomes
     * "lanvirel:shaders/post/geckorenderer/sepia.json". Existing prefixes and suffixes are not
     * doubled.
     */
    private static ResourceLocation effectId(String name) {
        // Throws ResourceLocationException on a malformed name, which set catches and records as
        // failed.
        ResourceLocation id = ResourceLocation.parse(name);
        String path = id.getPath();
        if (!path.startsWith("shaders/post/"))
            path = "shaders/post/" + path;
        if (!path.endsWith(".json"))
            path += ".json";
        return ResourceLocation.fromNamespaceAndPath(id.getNamespace(), path);
    }

    private static ResourceLocation resourceId(ResourceLocation id) {
        return id;
    }

    private static void releaseHistory() {
    }

    private static boolean apply(Minecraft mc, ResourceLocation id) {
        mc.gameRenderer.loadEffect(id);
        // Success means the active chain's name now equals the requested id.
        return id.toString().equals(currentId(mc));
    }

    private static void clear(Minecraft mc) {
        mc.gameRenderer.shutdownEffect();
    }
}
