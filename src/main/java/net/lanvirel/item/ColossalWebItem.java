/*
 * A GeckoLib item that differs from LanvirelGeoItem only in the renderer it builds. Stacking and
 * animation are inherited.
 */
package net.lanvirel.item;

import net.lanvirel.item.renderer.ColossalWebItemRenderer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;

/**
 * The Colossal Web, drawn by {@link ColossalWebItemRenderer}.
 */
public class ColossalWebItem extends LanvirelGeoItem {
	@Override
	protected BlockEntityWithoutLevelRenderer newRenderer() {
		return new ColossalWebItemRenderer();
	}
}
