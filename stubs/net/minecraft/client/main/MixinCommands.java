// Stand-in client: the MixinCommands commands of the stand-in game client (see Main).
package net.minecraft.client.main;

import java.util.List;

public final class MixinCommands {
    private MixinCommands() {
    }

    /** Runs one command; returns false when the command is not one of these. */
    public static boolean run(String name, List<String> args) {
        return false;
    }
}
