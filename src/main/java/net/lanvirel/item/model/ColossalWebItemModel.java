/*
 * Tells GeckoLib which geometry, animation and texture files to use for the Colossal Web item.
 * Geometry and animation are each found by probing GeckoLib's baked cache in a fixed order: the
 * item folder, then the entity folder, then the bare folder. The texture is one fixed path.
 */
package net.lanvirel.item.model;

import net.lanvirel.item.ColossalWebItem;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.model.GeoModel;

public class ColossalWebItemModel extends GeoModel<ColossalWebItem> {
    private static final ResourceLocation MODEL_ITEM   = ResourceLocation.parse("lanvirel:geo/item/colossal_web.geo.json");
    private static final ResourceLocation ANIM_ITEM    = ResourceLocation.parse("lanvirel:animations/item/colossal_web.animation.json");
    private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/colossal_web.geo.json");
    private static final ResourceLocation ANIM_ENTITY  = ResourceLocation.parse("lanvirel:animations/entity/colossal_web.animation.json");
    private static final ResourceLocation MODEL_FLAT   = ResourceLocation.parse("lanvirel:geo/colossal_web.geo.json");
    private static final ResourceLocation ANIM_FLAT    = ResourceLocation.parse("lanvirel:animations/colossal_web.animation.json");

    @Override public ResourceLocation getModelResource(ColossalWebItem animatable) {
        if (GeckoLibCache.getBakedModels().containsKey(MODEL_ITEM)) return MODEL_ITEM;
        if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY)) return MODEL_ENTITY;
        return MODEL_FLAT;
    }
    /**
     * This is resolved separately from getModelResource, so an item-folder model can pair with an
     * entity-folder animation when only those two are baked. If no candidate is baked, ANIM_FLAT
     * is returned unchecked.
     */
    @Override public ResourceLocation getAnimationResource(ColossalWebItem animatable) {
        if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ITEM)) return ANIM_ITEM;
        if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY)) return ANIM_ENTITY;
        return ANIM_FLAT;
    }
    /**
     * A new location is parsed on each call rather than kept in a constant like the other paths.
     */
    @Override public ResourceLocation getTextureResource(ColossalWebItem animatable) {
        return ResourceLocation.parse("lanvirel:textures/item/colossal_web.png");
    }
}
