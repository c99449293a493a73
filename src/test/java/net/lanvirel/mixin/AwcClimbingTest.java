/*
 * Summons spider larvae through MixinRun and reads what the awc command prints: which movement
 * controllers the entity uses and what climber data it saves or loads.
 */
package net.lanvirel.mixin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AwcClimbingTest {
	@Test
	void climberControlsOnlyWhileClimbingIsAllowed() {
		int allowed = MixinRun.summon("summon lanvirel:spider_larvae 0 0 -20");
		// ClimbingAllowed:0b turns climbing off for this larva only; the other keeps the default.
		int disallowed = MixinRun.summon("summon lanvirel:spider_larvae 0 0 -24 {ClimbingAllowed:0b}");
		String out = MixinRun.run("awc " + allowed, "awc " + disallowed);
		assertTrue(out.contains("#" + allowed + " controls climber (ClimberMoveController, ClimberLookController, ClimberJumpController, ClimberPathNavigator)"), out);
		assertTrue(out.contains("#" + disallowed + " controls vanilla (MoveControl, LookControl, JumpControl,"), out);
		// Neither larva was summoned with climber data, so the saved tag reads none.
		assertTrue(out.contains("saved GeckoRendererAWC=none"), out);
	}

	@Test
	void climberDataIsSavedAndLoaded() {
		int loaded = MixinRun.summon("summon lanvirel:spider_larvae 0 0 -28 {GeckoRendererAWC:{GroundSide:\"west\"}}");
		String out = MixinRun.run("awc " + loaded);
		// GroundSide west puts the ground block one step west of the summon point: x 0 becomes -1.
		assertTrue(out.contains("ground west on -1 0 -28 saved GeckoRendererAWC={GroundSide:\"west\"}"), out);
	}
}
