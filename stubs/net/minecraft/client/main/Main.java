// Stand-in for the game client's entry point: starts the loader with the mod, opens a level and runs the
// commands given on the command line, the way a player uses the game.
package net.minecraft.client.main;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.fml.loading.mixin.MixinLaunch;

public class Main {
    /** Runs the game through the class loader that applies the mod's mixins, as the mod loader does. */
    public static void main(String[] args) throws ReflectiveOperationException {
        Class<?> main = Class.forName(Main.class.getName(), true, MixinLaunch.loader());
        main.getMethod("run", String[].class).invoke(null, (Object) args);
    }

    public static void run(String[] args) {
        // Unlike the game's Main, which parses launch options and enters the render loop, this
        // reads only --resourcepack and semicolon-separated commands, run after the loader starts.
        List<String> commands = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--resourcepack") && i + 1 < args.length)
                RenderCommands.addResourcePack(Path.of(args[++i]));
            else
                for (String command : args[i].split(";"))
                    if (!command.isBlank())
                        commands.add(command.trim());
        }
        StandInLoader.start();
        for (String command : commands) {
            List<String> words = words(command);
            String name = words.remove(0);
            System.out.println("> " + command);
            if (!WorldCommands.run(name, words) && !RenderCommands.run(name, words)
                    && !ItemCommands.run(name, words) && !MixinCommands.run(name, words)
                    && !ApiCommands.run(name, words))
                throw new IllegalArgumentException("unknown command: " + name);
        }
    }

    /** Splits a command on spaces, keeping an {NBT} argument and a quoted string whole. */
    static List<String> words(String command) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        int depth = 0;
        boolean quoted = false;
        for (char c : command.toCharArray()) {
            if (c == '"')
                quoted = !quoted;
            else if (!quoted && (c == '{' || c == '['))
                depth++;
            else if (!quoted && (c == '}' || c == ']'))
                depth--;
            if (c == ' ' && depth == 0 && !quoted) {
                if (word.length() > 0)
                    words.add(word.toString());
                word.setLength(0);
            } else
                word.append(c);
        }
        if (word.length() > 0)
            words.add(word.toString());
        return words;
    }
}
