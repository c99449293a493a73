/*
 * Loads key game, enchantment and GeckoLib classes through the mixin class loader, so that their
 * mixins are applied and any failure surfaces here. It then checks that the interfaces those
 * mixins add are present.
 */
package net.lanvirel.mixin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.nyfaria.awcapi.entity.IAdvancedClimber;

import net.lanvirel.entity.VelocityInterferenceProtection;
import net.neoforged.fml.loading.mixin.MixinLaunch;

class MixinConfigTest {
	// Loading a target applies its mixins; a required mixin that fails throws here.
	@Test
	void everyMixinApplies() throws Exception {
		ClassLoader loader = MixinLaunch.loader();
		// Passing true initializes each class, which makes the loader transform it with its
		// mixins.
		for (String target : new String[] {"net.minecraft.world.entity.LivingEntity", "net.minecraft.world.item.enchantment.EnchantmentHelper",
				"software.bernie.geckolib.renderer.GeoEntityRenderer", "software.bernie.geckolib.animation.AnimationState"})
			Class.forName(target, true, loader);
		// Both classes come from the same loader, because a class loaded by a different loader is
		// a different class and isAssignableFrom would be false.
		assertTrue(Class.forName(VelocityInterferenceProtection.class.getName(), false, loader)
				.isAssignableFrom(Class.forName("net.minecraft.world.entity.Entity", true, loader)));
		Class<?> climber = Class.forName(IAdvancedClimber.class.getName(), false, loader);
		// Each listed entity class must implement IAdvancedClimber after loading; the assertion
		// message names the one that fails.
		for (String entity : new String[] {"SpiderLarvae", "SpiderBrood", "SpiderFlat", "CentipedeEvictorLarvae", "SpiderFunnel", "SilverfishSpectre",
				"SpiderProwler", "RoachRiverspawn", "BeetleBulwark", "SpiderRecluse", "SpiderChaserHallucination3"})
			assertTrue(climber.isAssignableFrom(Class.forName("net.lanvirel.entity." + entity + "Entity", true, loader)), entity);
	}
}
