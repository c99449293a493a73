// Stand-in for the host class net.minecraft.client.KeyMapping: declares only what the mod uses.
package net.minecraft.client;

import java.util.LinkedHashMap;
import java.util.Map;

/** A named action bound to a key: each press of the key counts a click, which its owner consumes in the client tick. */
public class KeyMapping {
    /** The mappings the game knows (its controls), by name. */
    private static final Map<String, KeyMapping> REGISTERED = new LinkedHashMap<>();
    private final String name;
    private final int keyCode;
    private int clickCount;

    /**
     * Drops the category, and the name is listed only by register; the game's KeyMapping keeps its
     * category and lists itself when built.
     */
    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.keyCode = keyCode;
    }

    /** Adds a mapping to the game's controls (what RegisterKeyMappingsEvent does). */
    public static void register(KeyMapping mapping) { REGISTERED.put(mapping.name, mapping); }

    /** The mapping with this name in the controls, or null. */
    public static KeyMapping get(String name) { return REGISTERED.get(name); }

    /** A key pressed with no screen open: each mapping bound to it counts a click. */
    public static void click(int keyCode) {
        for (KeyMapping mapping : REGISTERED.values())
            if (mapping.keyCode == keyCode) mapping.clickCount++;
    }

    public int keyCode() { return keyCode; }

    /** Takes one click counted since the last call; false when there is none. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
