/*
 * Drives a scripted client through MixinRun text commands and checks its printed output for a
 * spider larva from the example pack. MixinRun.run takes command strings and returns the printed
 * text. Each test summons its larva at its own x, so the entities stay apart. numbers pulls the
 * decimal values out of the last line with a given prefix.
 */
package net.lanvirel.client.renderer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.regex.Pattern;

import net.lanvirel.mixin.MixinRun;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The stand-in client's bones, bounds, markers, animation and pose commands on the example pack's larva (scale 1.4). */
class ApiCommandsTest {
	/**
	 * Only numbers with a decimal point match, so integer ids and counts within a line are
	 * skipped.
	 */
	private static final Pattern NUMBER = Pattern.compile("-?\\d+\\.\\d+");

	@BeforeAll
	static void start() {
		MixinRun.run("--resourcepack", "example-pack");
	}

	private static int larva(int x) {
		return MixinRun.summon("summon lanvirel:spider_larvae " + x + " 0 0");
	}

	/** The numbers of the last printed line starting with the prefix: a frame's origin and axes, a marker or a box centre. */
	private static double[] numbers(String out, String prefix) {
		// Taking the last match lets a later command's output win over an earlier one's in the
		// same run.
		String line = out.lines().filter(l -> l.startsWith(prefix)).reduce((a, b) -> b).orElseThrow(() -> new AssertionError(prefix + " not in " + out));
		return NUMBER.matcher(line).results().mapToDouble(m -> Double.parseDouble(m.group())).toArray();
	}

	@Test
	void bonesMoveWithTheWalkAndCarryTheScale() {
		int id = larva(0);
		String first = MixinRun.run("walk " + id + " 0", "tick 2", "bones " + id + " body");
		String later = MixinRun.run("tick 5", "bones " + id + " body");
		// Only the model frame and the requested body.
		assertTrue(first.contains("#" + id + " 2 frames"), first);
		double[] before = numbers(first, "  body origin"), after = numbers(later, "  body origin");
		// The larva walked ahead (+z) and the walk lifted the body above the model frame.
		assertTrue(after[2] > before[2] + 1, later);
		// Measuring the body against the model frame removes the entity's own height from the
		// check, leaving only the animation's lift of more than 0.02.
		assertTrue(after[1] - numbers(later, "  $model origin")[1] > before[1] - numbers(first, "  $model origin")[1] + 0.02, later);
		// Values 3 to 11 are the three axes: scale 1.4 with x and z negated, which is a half turn
		// about y.
		assertArrayEquals(new double[] {-1.4, 0, 0, 0, 1.4, 0, 0, 0, -1.4}, Arrays.copyOfRange(after, 3, 12), 1e-4);
	}

	@Test
	void boundsPrintTheRestPoseBox() {
		int id = larva(10);
		// Body and head span 6 x 4 x 12 pixels (hitbox and name tag left out), at scale 1.4.
		String out = MixinRun.run("bounds " + id, "bounds " + id + " y");
		// 1.0500 is 12 / 16 × 1.4 and 0.3500 is 4 / 16 × 1.4.
		assertTrue(out.contains("#" + id + " bounds xyz 1.0500"), out);
		assertTrue(out.contains("#" + id + " bounds y 0.3500"), out);
	}

	@Test
	void markersDrawABoxAtTheBonePivotOnTheNextRenderUntilTurnedOff() {
		int id = larva(20);
		String out = MixinRun.run("markers " + id + " head", "render");
		// The head pivot, 4 px up and 4 px ahead, at scale 1.4, plus the lift of 0.01 x 1.4.
		assertArrayEquals(new double[] {20, 0.364, 0.35}, numbers(out, "  marker head"), 1e-4);
		// One box of 24 line vertices around it (the camera is at the player, at the origin).
		assertTrue(out.contains("  lines null 24\n"), out);
		assertArrayEquals(new double[] {20, 0.364, 0.35}, numbers(out, "  lines box"), 1e-4);
		// Marking two bones doubles the line vertices to 48.
		assertTrue(MixinRun.run("markers " + id + " head body", "render").contains("  lines null 48\n"));
		out = MixinRun.run("markers " + id, "render");
		// A markers command with no bone names turns marking off, so the next render prints
		// neither markers nor lines.
		assertFalse(out.contains("  marker ") || out.contains("  lines "), out);
	}

	@Test
	void animationNamesWhatAControllerPlays() {
		int id = larva(30);
		String out = MixinRun.run("bones " + id, "animation " + id + " movement", "animation " + id + " tail");
		assertTrue(out.contains("#" + id + " movement animation \"animation.spiderlarvae.idle\""), out);
		assertTrue(out.contains("#" + id + " tail animation \"\""), out);
	}

	@Test
	void poseTurnsTheBoneInTheNextBonesAndRender() {
		int id = larva(40);
		// The head's y and z axes turn 30 degrees about x.
		String out = MixinRun.run("pose " + id + " head 30 0 0", "bones " + id + " head");
		// Values 6 to 11 are the y and z axes; 1.4 × cos 30° ≈ 1.2124 and 1.4 × sin 30° = 0.7.
		assertArrayEquals(new double[] {0, 1.2124, -0.7, 0, -0.7, -1.2124}, Arrays.copyOfRange(numbers(out, "  head origin"), 6, 12), 1e-4);
		// A quarter turn of the body swings the head pivot above the body pivot.
		out = MixinRun.run("pose " + id + " body 90 0 0", "markers " + id + " head", "render", "markers " + id);
		// y 0.714 is ((4 + 4) / 16 + 0.01) × 1.4, and z returns to 0; the closing markers command
		// turns marking off again.
		assertArrayEquals(new double[] {40, 0.714, 0}, numbers(out, "  marker head"), 1e-4);
	}
}
