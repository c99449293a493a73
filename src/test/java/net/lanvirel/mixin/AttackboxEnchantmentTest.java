package net.lanvirel.mixin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class AttackboxEnchantmentTest {
	// A hit on a tormentor hitbox: its enchantment effects go to the creature it stands for, or stay on a hitbox
	// without one. A hitbox keeps its parent when the world saves and loads them again under new ids.
	@Test
	void enchantmentsAimedAtAHitboxGoToItsParent() {
		int parent = MixinRun.summon("summon lanvirel:spider_larvae 0 0 -60");
		int hitbox = MixinRun.summon("summon lanvirel:tormentor_hitbox 0 0 -60 {AttackboxParent:" + parent + "}");
		int alone = MixinRun.summon("summon lanvirel:tormentor_hitbox 0 0 -70");
		String out = MixinRun.run("attack " + hitbox + " fire_aspect 2", "attack " + alone + " fire_aspect 1");
		assertTrue(out.contains("hit #" + hitbox + " with fire_aspect 2: health 14.0 velocity (0.00, 0.00, 0.00), burning: #" + parent + " 160 ticks\n"), out);
		assertTrue(out.contains("hit #" + alone + " with fire_aspect 1: health 14.0 velocity (0.00, 0.00, 0.00), burning: #" + parent + " 160 ticks #" + alone + " 80 ticks\n"), out);
		out = MixinRun.run("reload");
		Matcher parentNow = Pattern.compile("#" + parent + " as #(\\d+)").matcher(out), hitboxNow = Pattern.compile("#" + hitbox + " as #(\\d+)").matcher(out);
		assertTrue(parentNow.find() && hitboxNow.find(), out);
		out = MixinRun.run("attack " + hitboxNow.group(1) + " fire_aspect 1");
		assertTrue(out.contains("burning: #" + parentNow.group(1) + " 80 ticks"), out);
	}
}
