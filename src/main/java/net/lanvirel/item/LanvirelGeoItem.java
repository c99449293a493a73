/*
 * Base class for the mod's GeckoLib items, where each subclass supplies only its renderer.
 * GeckoLib asks the item for a render provider, and that provider builds the renderer lazily on
 * first request. GeckoLib also asks for the item's controllers; there is one, and it keeps playing
 * whatever animation is set on it. The per-item animation state lives in the instance cache, which
 * GeckoLib reads through getAnimatableInstanceCache.
 */
package net.lanvirel.item;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/** A single-stack GeckoLib item drawn by its own item renderer, with one always-playing controller. */
public abstract class LanvirelGeoItem extends Item implements GeoItem {
	/**
	 * Created in the field initializer, so it already exists when GeckoLib first asks for
	 * controllers or the cache.
	 */
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	/**
	 * Subclasses have no way to pass their own properties, so every one of them stacks to 1.
	 */
	protected LanvirelGeoItem() {
		super(new Item.Properties().stacksTo(1));
	}

	/** The item's renderer; called once, on the client, when the item is first drawn. */
	protected abstract BlockEntityWithoutLevelRenderer newRenderer();

	@Override
	public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
		consumer.accept(new GeoRenderProvider() {
			// Created on first use, on the client, and kept for the item's lifetime.
			private BlockEntityWithoutLevelRenderer renderer;

			@Override
			public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
				if (this.renderer == null)
					this.renderer = newRenderer();
				return this.renderer;
			}
		});
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// A transition length of 0 switches animations instantly. Because the predicate returns
		// CONTINUE on every frame, the controller never stops.
		controllers.add(new AnimationController<>(this, "controller", 0, state -> PlayState.CONTINUE));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}
}
