// Stand-in client: the ItemCommands commands of the stand-in game client (see Main).
package net.minecraft.client.main;

import java.util.List;

public final class ItemCommands {
    private ItemCommands() {
    }

    /** Runs one command; returns false when the command is not one of these. */
    public static boolean run(String name, List<String> args) {
        return false;
    }
}
