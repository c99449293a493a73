// Stand-in client: the ApiCommands commands of the stand-in game client (see Main), calling the mod's public API
// on a client entity as another mod or a debug tool would.
package net.minecraft.client.main;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import net.lanvirel.client.renderer.AnimationGroundSupport;
import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.client.renderer.CurrentAnimationSupport;
import net.lanvirel.client.renderer.GeckoRendererBoneFrame;
import net.lanvirel.client.renderer.GeckoRendererBoneSource;
import net.lanvirel.client.renderer.GeckoRendererSources;
import net.lanvirel.client.renderer.ModelBoundsSupport;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * bones &lt;id&gt; [bone...] · bounds &lt;id&gt; [axes] · markers &lt;id&gt; [bone...] · animation &lt;id&gt; &lt;controller&gt; ·
 * pose &lt;id&gt; &lt;bone&gt; &lt;rx&gt; &lt;ry&gt; &lt;rz&gt; [px py pz [sx sy sz]]
 */
public final class ApiCommands {
    private static final float PARTIAL_TICK = 1.0F;

    private ApiCommands() {
    }

    /** Runs one command; returns false when the command is not one of these. */
    public static boolean run(String name, List<String> args) {
        if (!List.of("bones", "bounds", "markers", "animation", "pose").contains(name)) return false;
        Entity entity = args.isEmpty() ? null : WorldCommands.clientLevel().getEntity(Integer.parseInt(args.get(0)));
        if (entity == null) {
            System.out.println("no entity #" + (args.isEmpty() ? "" : args.get(0)) + " on the client");
            return true;
        }
        List<String> rest = args.subList(1, args.size());
        switch (name) {
            case "bones" -> bones(entity, rest);
            case "bounds" -> System.out.println(String.format(Locale.ROOT, "#%d bounds %s %.4f", entity.getId(),
                    rest.isEmpty() ? "xyz" : rest.get(0), ModelBoundsSupport.value(entity, rest.isEmpty() ? "xyz" : rest.get(0))));
            case "markers" -> {
                AnimationGroundSupport.mark(entity, rest);
                System.out.println("#" + entity.getId() + " markers " + (rest.isEmpty() ? "off" : String.join(" ", rest)));
            }
            case "animation" -> System.out.println("#" + entity.getId() + " " + rest.get(0) + " animation \""
                    + CurrentAnimationSupport.animation(entity, rest.get(0)) + "\"");
            default -> pose(entity, rest);
        }
        return true;
    }

    /** Asks the renderer for these bones (none: all) and prints each world frame it returns. */
    private static void bones(Entity entity, List<String> bones) {
        GeckoRendererSources.request(entity, bones.isEmpty() ? null : bones);
        if (!(Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity) instanceof GeckoRendererBoneSource source)) {
            System.out.println("#" + entity.getId() + " has no bone frames");
            return;
        }
        Map<String, GeckoRendererBoneFrame> frames = new TreeMap<>(source.geckoRendererBones(entity, PARTIAL_TICK));
        System.out.println("#" + entity.getId() + " " + frames.size() + " frames");
        frames.forEach((bone, frame) -> System.out.println("  " + bone + " origin " + text(frame.origin()) + " x " + text(frame.x())
                + " y " + text(frame.y()) + " z " + text(frame.z())));
    }

    /** Sets the bone's override: rotation in degrees, then position offset and scale; NaN leaves a component. */
    private static void pose(Entity entity, List<String> args) {
        float[] v = {Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN};
        for (int i = 1; i < args.size() && i <= v.length; i++)
            v[i - 1] = Float.parseFloat(args.get(i)) * (i <= 3 ? (float) (Math.PI / 180) : 1);
        BonePoseSupport.set(entity, args.get(0), new BonePoseSupport.Pose(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8]));
        System.out.println("#" + entity.getId() + " pose " + String.join(" ", args));
    }

    /**
     * The markers the entity's last draw handed to debugDraw, one line each, then the centre of each
     * 24-vertex box of the draw's lines pass, camera-relative (render prints them).
     */
    public static void printMarkers(Entity entity, float[] lines) {
        AnimationGroundSupport.markers(entity).forEach((bone, marker) -> System.out.println("  marker " + bone + " " + text(marker.position())));
        for (int box = 0; box + 24 * 12 <= lines.length; box += 24 * 12) {
            double[] sum = new double[3];
            for (int v = 0; v < 24; v++)
                for (int axis = 0; axis < 3; axis++) sum[axis] += lines[box + v * 12 + axis] / 24.0;
            System.out.println("  lines box " + text(new Vec3(sum[0], sum[1], sum[2])));
        }
    }

    private static String text(Vec3 v) {
        return String.format(Locale.ROOT, "(%.4f, %.4f, %.4f)", v.x, v.y, v.z);
    }
}
