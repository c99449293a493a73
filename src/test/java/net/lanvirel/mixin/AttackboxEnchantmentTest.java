package net.lanvirel.mixin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AttackboxEnchantmentTest {
	// Enchantments act on living targets only; the part is not one, its parent is.
	@Test
	void enchantmentsAimedAtAPartGoToItsParent() {
		int id = MixinRun.summon("summon lanvirel:spider_larvae 0 0 -60");
		String out = MixinRun.run("attack " + id + " smite 5", "attack " + id + " knockback 2", "attack " + id + " fire_aspect 2");
		assertTrue(out.contains("smite 5: damage 18.5 knockback 0.0"), out);
		assertTrue(out.contains("knockback 2: damage 6.0 knockback 2.0"), out);
		assertTrue(out.contains("burning: part 0 ticks, #" + id + " 160 ticks"), out);
	}
}
