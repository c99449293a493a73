/*
 * A GeckoLib item that differs from its base only in the renderer it creates. Stacking and
 * animation come from LanvirelGeoItem.
 */
package net.lanvirel.item;

import net.lanvirel.item.renderer.AscendedTormentItemRenderer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;

/**
 * The Ascended Torment blade, drawn by {@link AscendedTormentItemRenderer}.
 */
public class AscendedTormentItem extends LanvirelGeoItem {
	@Override
	protected BlockEntityWithoutLevelRenderer newRenderer() {
		return new AscendedTormentItemRenderer();
	}
}
