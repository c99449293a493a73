/*
 * Decides whether a bone falls under an animation controller's mask, which is given as names split
 * on commas, semicolons or line breaks. With children set, a bone also passes when any ancestor
 * within 256 levels is named. Otherwise only the bone's own name counts. Results are cached per
 * bone in a weak map capped at 2048 entries.
 */
package net.lanvirel.client.animation;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import software.bernie.geckolib.cache.object.GeoBone;

/** Cached branch-aware boundary for one animation controller. */
public final class ControllerBoneMask {
    private final Set<String> names;
    private final boolean children;
    private final boolean restricted;
    private final Map<GeoBone, Boolean> allowed = new WeakHashMap<>();

    public ControllerBoneMask(String value, boolean includeChildren) {
        LinkedHashSet<String> parsed = new LinkedHashSet<>();
        if (value != null && value.length() <= 4096) {
            for (String part : value.split("[,;\\r\\n]+")) {
                part = part.trim();
                if (!part.isEmpty() && part.length() <= 256 && parsed.size() < 128) parsed.add(part);
            }
        }
        this.names = Set.copyOf(parsed);
        this.children = includeChildren;
        // A null or blank value leaves the mask unrestricted, so every bone passes. A non-blank
        // value over 4096 characters gives no names, so every bone is refused.
        this.restricted = value != null && !value.trim().isEmpty();
    }

    public boolean restricted() { return restricted; }

    public boolean allows(GeoBone bone) {
        if (!restricted()) return true; if (bone == null) return false;
        Boolean cached = allowed.get(bone); if (cached != null) return cached;
        boolean result = false; GeoBone current = bone;
        for (int i = 0; current != null && i < 256; current = current.getParent(), i++) {
            if (names.contains(current.getName())) { result = true; break; }
            if (!children) break;
        }
        if (allowed.size() < 2048) allowed.put(bone, result); return result;
    }
}
