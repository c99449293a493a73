/*
 * A GeckoLib item whose only difference from LanvirelGeoItem is the renderer it creates. Stacking
 * and animation are inherited.
 */
package net.lanvirel.item;

import net.lanvirel.item.renderer.SingularityScytheItemRenderer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;

/**
 * The Singularity Scythe, drawn by {@link SingularityScytheItemRenderer}.
 */
public class SingularityScytheItem extends LanvirelGeoItem {
	@Override
	protected BlockEntityWithoutLevelRenderer newRenderer() {
		return new SingularityScytheItemRenderer();
	}
}
