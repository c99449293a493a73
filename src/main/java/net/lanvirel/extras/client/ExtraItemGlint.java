/*
 * wrap and unwrap form a pair: wrap returns a MultiBufferSource whose buffers write the glint as
 * well, and unwrap gives back the source underneath. Calling wrap twice does nothing more, and an
 * unfoiled stack leaves the buffers untouched.
 */
package net.lanvirel.extras.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.item.ItemStack;

/**
 * Gives every buffer an item renderer asks for the enchantment glint of a foiled stack, so code
 * that draws its own geometry (the GeckoLib item paths) is glinted like a vanilla item.
 */
public final class ExtraItemGlint {
	private ExtraItemGlint() {
	}

	/** The buffers for the stack: unchanged without foil, else each type's buffer also writes the glint. */
	public static MultiBufferSource wrap(MultiBufferSource buffers, ItemStack stack) {
		// A source that is already wrapped is returned as it is, so repeated wrapping never stacks
		// a second glint over the first.
		if (buffers instanceof Glinted || !stack.hasFoil())
			return buffers;
		return new Glinted(buffers);
	}

	/** The source that was wrapped, or the given buffers when they are not wrapped. */
	public static MultiBufferSource unwrap(MultiBufferSource buffers) {
		// One unwrap is always enough, because wrap never nests a Glinted inside another.
		return buffers instanceof Glinted glinted ? glinted.source : buffers;
	}

	/**
	 * Holds only the wrapped source, so it keeps no state between frames.
	 */
	private static final class Glinted implements MultiBufferSource {
		private final MultiBufferSource source;

		Glinted(MultiBufferSource source) {
			this.source = source;
		}

		@Override
		public VertexConsumer getBuffer(RenderType type) {
			// The glint batch itself is not glinted again, nor the untextured blade trail.
			if (type == RenderType.entityGlintDirect() || type == RenderType.lightning())
				return source.getBuffer(type);
			// Every other render type gets the vanilla foil buffer, which combines the type's own
			// buffer with the glint buffer taken from the same source.
			return ItemRenderer.getFoilBufferDirect(source, type, true, true);
		}
	}
}
