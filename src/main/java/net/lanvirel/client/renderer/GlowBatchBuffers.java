/*
 * Registers a separate render buffer for each distinct glow render type while the client builds
 * its render buffers, so each of those types is batched on its own. register passes a fixed list
 * of texture names and modes to add. add turns each name into a texture location, picks the render
 * type and uses the shared seen set to skip repeats.
 */
package net.lanvirel.client.renderer;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterRenderBuffersEvent;

@EventBusSubscriber(
		modid = "lanvirel",
		bus = EventBusSubscriber.Bus.MOD,
		value = Dist.CLIENT
)
public final class GlowBatchBuffers {

    @SubscribeEvent
    public static void register(RegisterRenderBuffersEvent event) {
        // Repeated entries below register once, and names with or without ".png" resolve alike,
        // e.g. "widowglow" and "widowglow.png" both give lanvirel:textures/entities/widowglow.png.
        Set<RenderType> seen = new HashSet<>();

        add(event, seen, "draconicglow.png", "CUTOUT");
        add(event, seen, "horrormothglow.png", "CUTOUT");
        add(event, seen, "spiderlarvaeglow.png", "CUTOUT");
        add(event, seen, "spiderlarvaeglow.png", "CUTOUT");
        add(event, seen, "horrormothglow.png", "CUTOUT");
        add(event, seen, "horrormothglow.png", "CUTOUT");
        add(event, seen, "horrormothglow.png", "CUTOUT");
        add(event, seen, "spiderlarvaeglow.png", "CUTOUT");
        add(event, seen, "horrormothglow.png", "CUTOUT");
        add(event, seen, "widowglow.png", "CUTOUT");
        add(event, seen, "spiderlarvaeglow", "CUTOUT");
        add(event, seen, "invisible", "CUTOUT");
        add(event, seen, "invisible", "CUTOUT");
        add(event, seen, "invisible", "CUTOUT");
        add(event, seen, "invisible", "CUTOUT");
        add(event, seen, "spiderlarvaeglow.png", "CUTOUT");
        add(event, seen, "spiderlarvaeglow.png", "CUTOUT");
        add(event, seen, "spiderlarvaeglow.png", "CUTOUT");
        add(event, seen, "spiderlarvaeglow", "CUTOUT");
        add(event, seen, "spider_ambush_glow", "CUTOUT");
        add(event, seen, "widowglow", "CUTOUT");
        add(event, seen, "spider_ambush_glow", "CUTOUT");
        add(event, seen, "friendlyspidermoth.png", "CUTOUT");
        // ADDITIVE selects the eyes render type, so this texture gets an eyes buffer rather than a
        // cutout one.
        add(event, seen, "scorpioidglow.png", "ADDITIVE");
        add(event, seen, "friendlyspidermoth.png", "CUTOUT");
        add(event, seen, "antgiantglow.png", "CUTOUT");
        add(event, seen, "spiderlarvaeglow.png", "CUTOUT");
        add(event, seen, "spiderlarvaeglow.png", "CUTOUT");
        add(event, seen, "horrormothglow.png", "CUTOUT");
        add(event, seen, "draconicglow.png", "CUTOUT");
        add(event, seen, "widowglow.png", "CUTOUT");
        add(event, seen, "crab_glow.png", "CUTOUT");
        add(event, seen, "spiderlarvaeglow.png", "CUTOUT");
        add(event, seen, "crab_glow.png", "CUTOUT");
        add(event, seen, "draconicglow.png", "CUTOUT");
        add(event, seen, "spiderlarvaeglow.png", "CUTOUT");
        add(event, seen, "tormentmothglow.png", "CUTOUT");
        add(event, seen, "tormentscorpioidglow.png", "CUTOUT");
        add(event, seen, "tormenteddraconicglow.png", "CUTOUT");
        add(event, seen, "torment_neutron_sphere.png", "CUTOUT");
        add(event, seen, "minisphereglow.png", "CUTOUT");
        add(event, seen, "tormentsphere.png", "CUTOUT");
        add(event, seen, "spider_ambush_glow.png", "CUTOUT");
        add(event, seen, "spiderlarvaeglow.png", "CUTOUT");
        add(event, seen, "spider_ambush_glow.png", "CUTOUT");
        add(event, seen, "spiderlarvaeglow.png", "CUTOUT");
        add(event, seen, "spider_ambush_glow.png", "CUTOUT");
        add(event, seen, "lunger_glow.png", "CUTOUT");
        add(event, seen, "matriarch_glow.png", "CUTOUT");
        add(event, seen, "matriarch_larvae_glow.png", "CUTOUT");
        // trisector_glow.png and diabolos_glow.png appear in both modes, so each ends up with an
        // eyes buffer and a cutout buffer.
        add(event, seen, "trisector_glow.png", "ADDITIVE");
        add(event, seen, "diabolos_glow.png", "ADDITIVE");
        add(event, seen, "spider_ambush_glow.png", "CUTOUT");
        add(event, seen, "trisector_glow.png", "CUTOUT");
        add(event, seen, "trisector_glow.png", "CUTOUT");
        add(event, seen, "matriarch_larvae_glow.png", "CUTOUT");
        add(event, seen, "diabolos_glow.png", "CUTOUT");
        add(event, seen, "diabolos_glow.png", "CUTOUT");
        add(event, seen, "diabolos_glow.png", "CUTOUT");
        add(event, seen, "mega_goliath_glow.png", "CUTOUT");
    }

    /**
     * Skips blank names and "none" or "default" in any case, and stops adding once 128 distinct
     * types are recorded. Any mode other than exactly "ADDITIVE", including lowercase "additive",
     * gives entityCutoutNoCullZOffset.
     */
    private static void add(
            RegisterRenderBuffersEvent event,
            Set<RenderType> seen,
            String raw,
            String mode
    ) {
        if (raw.isBlank() || raw.equalsIgnoreCase("none") || raw.equalsIgnoreCase("default") || seen.size() >= 128) return;
        // For example, "crab_glow.png" becomes "lanvirel:textures/entities/crab_glow.png". Names
        // containing ':' are used unchanged, and names under "textures/" get only the namespace
        // added.
        String text = raw.contains(":")
                ? raw
                : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
        // The suffix is appended even to names given with a namespace, so
        // "lanvirel:textures/entities/x" also becomes ".../x.png".
        if (!text.endsWith(".png")) text += ".png";
        ResourceLocation texture = ResourceLocation.tryParse(text);
        // tryParse returns null for text that is not a valid resource location, such as a path
        // with uppercase letters, and that name is then skipped without a message.
        if (texture == null) return;
        RenderType type = mode.equals("ADDITIVE")
                ? RenderType.eyes(texture)
                : RenderType.entityCutoutNoCullZOffset(texture);
        // The vanilla factories memoise per texture, so a repeated texture and mode yields an
        // equal type, seen.add returns false and no second buffer is registered.
        if (seen.add(type)) event.registerRenderBuffer(type);
    }
}
