// Stand-in client: the MixinCommands commands of the stand-in game client (see Main).
package net.minecraft.client.main;

import com.mojang.blaze3d.vertex.PoseStack;
import com.nyfaria.awcapi.entity.IAdvancedClimber;
import com.nyfaria.awcapi.entity.movement.ClimberMoveController;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import net.lanvirel.entity.VelocityInterferenceProtection;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * walk &lt;id&gt; &lt;yaw&gt; [forward] · awc &lt;id&gt; · attack &lt;id&gt; &lt;enchantment&gt; &lt;level&gt; ·
 * boost &lt;id&gt; &lt;vx&gt; &lt;vy&gt; &lt;vz&gt; &lt;ticks&gt; · motion &lt;id&gt; &lt;vx&gt; &lt;vy&gt; &lt;vz&gt;
 */
public final class MixinCommands {
    private MixinCommands() {
    }

    /** Runs one command; returns false when the command is not one of these. */
    public static boolean run(String name, List<String> args) {
        switch (name) {
            case "walk" -> walk(args);
            case "awc" -> awc(args);
            case "attack" -> attack(args);
            case "boost" -> boost(args);
            case "motion" -> motion(args);
            default -> {
                return false;
            }
        }
        return true;
    }

    /** The server creature turns to the yaw and walks forward with this input (1 when left out) from now on. */
    private static void walk(List<String> args) {
        LivingEntity entity = (LivingEntity) entity(args, false);
        float yaw = Float.parseFloat(args.get(1));
        entity.setYRot(yaw);
        entity.yBodyRot = yaw;
        entity.zza = args.size() > 2 ? Float.parseFloat(args.get(2)) : 1.0F;
        System.out.println("#" + entity.getId() + " walks at yaw " + yaw + " input " + entity.zza);
    }

    /**
     * A climbing creature: on the server its controls, ground side, the block it stands on and the AWC data it
     * saves; on the client its ground side, whether GeckoLib counts it as moving and which way its model's up
     * points once its renderer has rotated it.
     */
    private static void awc(List<String> args) {
        Entity entity = entity(args, false);
        if (!(entity instanceof Mob mob) || !(entity instanceof IAdvancedClimber climber)) {
            System.out.println("#" + entity.getId() + " does not climb");
            return;
        }
        CompoundTag saved = entity.saveWithoutId(new CompoundTag());
        System.out.println("#" + entity.getId() + " controls " + (mob.getMoveControl() instanceof ClimberMoveController ? "climber" : "vanilla")
                + " (" + name(mob.getMoveControl()) + ", " + name(mob.getLookControl()) + ", " + name(mob.getJumpControl()) + ", "
                + name(mob.getNavigation()) + ") ground " + climber.getGroundSide().getName() + " on " + text(entity.getOnPos())
                + " saved GeckoRendererAWC=" + (saved.contains("GeckoRendererAWC") ? saved.get("GeckoRendererAWC").getAsString() : "none"));
        Entity copy = entity(args, true);
        if (copy instanceof IAdvancedClimber copyClimber && copy instanceof GeoAnimatable animatable) {
            boolean moving = new AnimationState<>(animatable, 0, 0, 1.0F, false).isMoving();
            System.out.println("client #" + copy.getId() + " ground " + copyClimber.getGroundSide().getName() + " moving " + moving
                    + " model up " + modelUp(copy));
        }
    }

    /** The up direction of the model after the entity's renderer applied its rotations (at partial tick 1). */
    private static String modelUp(Entity entity) {
        EntityRenderer<? super Entity> renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity);
        if (!(renderer instanceof GeoEntityRenderer<?>)) return "(no GeckoLib renderer)";
        PoseStack poseStack = new PoseStack();
        float yaw = entity instanceof LivingEntity living ? living.yBodyRot : entity.getYRot();
        float scale = entity instanceof LivingEntity living ? living.getScale() : 1.0F;
        try {
            Method applyRotations = GeoEntityRenderer.class.getDeclaredMethod("applyRotations", Entity.class, PoseStack.class,
                    float.class, float.class, float.class, float.class);
            applyRotations.setAccessible(true);
            applyRotations.invoke(renderer, entity, poseStack, entity.tickCount + 1.0F, yaw, 1.0F, scale);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot apply the renderer's rotations", e);
        }
        Vector3f up = poseStack.last().pose().transformDirection(new Vector3f(0, 1, 0)).normalize();
        return String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", up.x, up.y, up.z);
    }

    /**
     * The player hits the creature with a sword carrying the enchantment: its health and velocity after the hit,
     * then each entity the hit set burning.
     */
    private static void attack(List<String> args) {
        LivingEntity target = (LivingEntity) entity(args, false);
        ServerPlayer player = WorldCommands.serverPlayer();
        player.setItemInHand(InteractionHand.MAIN_HAND,
                EnchantmentHelper.enchant(new ItemStack(new Item(new Item.Properties())), args.get(1), Integer.parseInt(args.get(2))));
        player.attack(target);
        StringBuilder burning = new StringBuilder();
        for (Entity entity : WorldCommands.serverLevel().getAllEntities())
            if (entity.getRemainingFireTicks() > 0) burning.append(" #").append(entity.getId()).append(' ').append(entity.getRemainingFireTicks()).append(" ticks");
        System.out.println(String.format(Locale.ROOT, "hit #%d with %s %s: health %.1f velocity %s, burning:%s", target.getId(), args.get(1), args.get(2),
                target.getHealth(), text(target.getDeltaMovement()), burning.length() == 0 ? " none" : burning));
    }

    /** On the client the local player's mount gets this velocity and keeps it protected for that many ticks. */
    private static void boost(List<String> args) {
        Entity mount = entity(args, true);
        mount.setDeltaMovement(vector(args));
        int ticks = Integer.parseInt(args.get(4));
        ((VelocityInterferenceProtection) mount).geckoProtectVelocity(Minecraft.getInstance().player.getId(), mount.tickCount, ticks);
        System.out.println("client #" + mount.getId() + " boosted to " + text(mount.getDeltaMovement()) + ", protected for " + ticks
                + " ticks from tick " + mount.tickCount);
    }

    /** The server's velocity update for the entity reaches its client copy. */
    private static void motion(List<String> args) {
        Entity copy = entity(args, true);
        Vec3 motion = vector(args);
        copy.lerpMotion(motion.x, motion.y, motion.z);
        System.out.println("client #" + copy.getId() + " at tick " + copy.tickCount + " got velocity " + text(motion) + ", has "
                + text(copy.getDeltaMovement()));
    }

    private static Entity entity(List<String> args, boolean client) {
        int id = Integer.parseInt(args.get(0));
        Entity entity = (client ? WorldCommands.clientLevel() : WorldCommands.serverLevel()).getEntity(id);
        if (entity == null) throw new IllegalArgumentException("no entity #" + id + (client ? " on the client" : ""));
        return entity;
    }

    private static Vec3 vector(List<String> args) {
        return new Vec3(Double.parseDouble(args.get(1)), Double.parseDouble(args.get(2)), Double.parseDouble(args.get(3)));
    }

    private static String name(Object object) {
        return object == null ? "none" : object.getClass().getName().substring(object.getClass().getName().lastIndexOf('.') + 1);
    }

    private static String text(Vec3 vector) {
        return String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", vector.x, vector.y, vector.z);
    }

    private static String text(BlockPos pos) {
        return pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }
}
