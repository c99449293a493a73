/*
 * Registers the mod's four items under its namespace through one deferred register: a plain
 * single-stack item and three GeckoLib items whose classes build their own properties. The holders
 * resolve only after this register has run on the mod event bus.
 */
package net.lanvirel.init;

import net.lanvirel.LanvirelMod;
import net.lanvirel.item.AscendedTormentItem;
import net.lanvirel.item.ColossalWebItem;
import net.lanvirel.item.SingularityScytheItem;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class LanvirelModItems {
	/**
	 * Each name passed to register becomes the item's registry path under LanvirelMod.MODID.
	 */
	public static final DeferredRegister<Item> REGISTRY = DeferredRegister.create(BuiltInRegistries.ITEM, LanvirelMod.MODID);
	/** Holds two waypoints in its custom data; the Coord procedures teleport its holder to them. */
	public static final DeferredHolder<Item, Item> WARP_WAYFINDER = REGISTRY.register("warp_wayfinder", () -> new Item(new Item.Properties().stacksTo(1)));
	/**
	 * A constructor reference is enough here because LanvirelGeoItem's constructor already sets
	 * the single-stack properties.
	 */
	public static final DeferredHolder<Item, AscendedTormentItem> ASCENDED_TORMENT = REGISTRY.register("ascended_torment", AscendedTormentItem::new);
	public static final DeferredHolder<Item, SingularityScytheItem> SINGULARITY_SCYTHE = REGISTRY.register("singularity_scythe", SingularityScytheItem::new);
	public static final DeferredHolder<Item, ColossalWebItem> COLOSSAL_WEB = REGISTRY.register("colossal_web", ColossalWebItem::new);
}
