// Stand-in for the host class net.minecraft.client.resources.PlayerSkin: declares only what the mod uses.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture) {
}
