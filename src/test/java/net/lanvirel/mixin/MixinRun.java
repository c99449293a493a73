/*
 * Runs client commands by calling Main.run inside the mixin class loader while System.out is
 * redirected to a buffer, and returns the captured text. summon builds on run and pulls the new
 * entity's id out of that text.
 */
package net.lanvirel.mixin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.neoforged.fml.loading.mixin.MixinLaunch;

/** Runs stand-in client commands inside the mixin class loader, as the game runs, and returns what they print. */
public final class MixinRun {
	/**
	 * Captures the numeric id after the # in a line such as "summoned <type> #12".
	 */
	private static final Pattern SUMMONED = Pattern.compile("summoned \\S+ #(\\d+)");

	private MixinRun() {
	}

	public static String run(String... commands) {
		// The original stream is kept so the finally block can restore it even when a command
		// throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush is on, so everything printed reaches the buffer before it is read.
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			// Main is loaded by the mixin loader, so it is reached by reflection. The (Object)
			// cast passes the array as the single String[] argument rather than spreading it as
			// varargs.
			Class.forName("net.minecraft.client.main.Main", true, MixinLaunch.loader()).getMethod("run", String[].class).invoke(null, (Object) commands);
		} catch (InvocationTargetException e) {
			// Unwraps the exception thrown inside Main.run, so the failure shows the real cause.
			throw new AssertionError(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		} finally {
			System.setOut(out);
		}
		return printed.toString(StandardCharsets.UTF_8);
	}

	/** Summons the entity and returns its id. */
	public static int summon(String summon) {
		Matcher matcher = SUMMONED.matcher(run(summon));
		// Only the first match is used; output that does not report a summon fails the test.
		if (!matcher.find())
			throw new AssertionError("nothing summoned by " + summon);
		return Integer.parseInt(matcher.group(1));
	}
}
