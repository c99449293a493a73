/*
 * Moves a player rider's rendered body, and optionally the camera, onto a seat point that the
 * mount's renderer samples at a named bone, and reports that seat's height to the server. seatFor
 * caches one sample per vehicle keyed by level, tick count, partial tick and bone name, so
 * repeated calls in a frame reuse one renderer query. beginFrame drops those caches. tickSeat
 * handles the local player's own mount and sends the height when it changes, when the mount
 * changes, or every 10 ticks of game time.
 */
package net.lanvirel.client;

import com.mojang.logging.LogUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;

import net.lanvirel.entity.RiderBoneMount;
import net.lanvirel.network.RiderSeatMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Applies seat-relative render offsets so riders follow the animated
 * position of a configured mount bone.
 */
public final class RiderBoneAttachment {

    private RiderBoneAttachment() {}

    private record Sample(Object level, int tick, float partialTick, String bone, Vec3 seat) {}

    /**
     * Samples are keyed by vehicle identity. A null seat is cached as well, so a failing bone is
     * not sampled again until the level, tick, partial tick or bone changes.
     */
    private static final IdentityHashMap<Entity, Sample> SAMPLES = new IdentityHashMap<>();
    /**
     * Holds vehicles whose renderer is being sampled right now, so a nested seatFor for the same
     * vehicle returns null instead of recursing.
     */
    private static final Set<Entity> PREPARING = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Holds type-and-bone keys that have already been logged, so each failing pair warns once.
     * beginFrame does not clear this set.
     */
    private static final Set<String> WARNED = new HashSet<>();
    private static Entity reportedSeatMount;

    public static void beginFrame() {
        SAMPLES.clear();
        PREPARING.clear();
    }

    /**
     * Returns the vector to add to a player rider's interpolated position so that it lands on the
     * bone seat. Returns null for non-players, when there is no usable seat, or when the result is
     * not finite.
     */
    public static Vec3 renderOffset(Entity rider, float partialTick) {
        if (!(rider instanceof Player)) return null;
        Vec3 boneSeat = seatFor(rider, partialTick);
        if (boneSeat == null) return null;
        Vec3 rendered = new Vec3(
                Mth.lerp(partialTick, rider.xOld, rider.getX()),
                Mth.lerp(partialTick, rider.yOld, rider.getY()),
                Mth.lerp(partialTick, rider.zOld, rider.getZ()));
        // A sitting player's origin lies below the seat by the scaled hip height.
        Entity vehicle = rider.getVehicle();
        if (vehicle != null && vehicle.shouldRiderSit()) {
            Player player = (Player) rider;
            // At a scale of 2, the origin is lowered about 1.408 below the seat.
            double hipAboveOrigin = 0.7040625F * player.getScale();
            boneSeat = boneSeat.add(0D, -hipAboveOrigin, 0D);
        }
        // The returned value is added to the rider's interpolated render position.
        Vec3 delta = boneSeat.subtract(rendered);
        return finite(delta) ? delta : null;
    }

    /**
     * Applies only when the mount enables camera follow. Unlike renderOffset, this interpolates
     * from xo rather than xOld.
     */
    public static Vec3 cameraOffset(Entity rider, float partialTick) {
        if (rider == null || !(rider.getVehicle() instanceof RiderBoneMount settings)
                || !settings.ultimateRiderCameraFollow()) {
            return null;
        }
        Vec3 seat = seatFor(rider, partialTick);
        if (seat == null) return null;
        // Offset of the sampled seat from the rider's interpolated position.
        Vec3 start = new Vec3(
                Mth.lerp(partialTick, rider.xo, rider.getX()),
                Mth.lerp(partialTick, rider.yo, rider.getY()),
                Mth.lerp(partialTick, rider.zo, rider.getZ()));
        Vec3 delta = seat.subtract(start);
        return finite(delta) ? delta : null;
    }

    private static Vec3 seatFor(Entity rider, float partialTick) {
        Entity vehicle = rider.getVehicle();
        // Only the first passenger of a living mount is attached. Other passengers keep the normal
        // ride position.
        if (!(vehicle instanceof RiderBoneMount settings)
                || vehicle.getFirstPassenger() != rider
                || !vehicle.isAlive()) {
            return null;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // Sampling goes through the client renderer, so both entities must be in the client's
        // current level.
        if (minecraft.level == null
                || vehicle.level() != minecraft.level
                || rider.level() != vehicle.level()) {
            return null;
        }

        String boneName = settings.ultimateRiderBone();
        if (boneName == null || boneName.isBlank()) return null;
        Sample sample = SAMPLES.get(vehicle);
        if (sample == null
                || sample.level() != vehicle.level()
                || sample.tick() != vehicle.tickCount
                || sample.partialTick() != partialTick
                || !sample.bone().equals(boneName)) {
            // Guards against re-entrant sampling of the same mount.
            if (!PREPARING.add(vehicle)) return null;
            Vec3 seat = null;
            try {
                seat = samplePivot(vehicle, boneName, partialTick);
            } catch (RuntimeException exception) {
                String warningKey = vehicle.getType() + ":" + boneName;
                if (WARNED.add(warningKey)) {
                    LogUtils.getLogger().warn(
                            "Rider bone '{}' could not be sampled for {}; using normal ride height",
                            boneName, vehicle.getType(), exception);
                }
            } finally {
                PREPARING.remove(vehicle);
            }
            sample = new Sample(vehicle.level(), vehicle.tickCount, partialTick,
                    boneName, seat);
            SAMPLES.put(vehicle, sample);
        }
        if (sample.seat() == null) return null;
        Vec3 best = sample.seat();
        return finite(best) ? best : null;
    }

    private static Vec3 samplePivot(Entity vehicle, String boneName, float partialTick) {
        Object renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(vehicle);
        // A mount whose renderer is not a RiderBoneRenderer yields no seat.
        if (!(renderer instanceof RiderBoneRenderer pivotRenderer)) return null;
        // Sample the seat from the mount's own renderer.
        Vec3 sampled = pivotRenderer.ultimateSampleSeat(vehicle, partialTick, boneName);
        return sampled == null || !finite(sampled) ? null : sampled;
    }

    // Reports the sampled seat height above the mount to the server and
    // predicts it locally on the mount.
    private static long reportedSeatTick = Long.MIN_VALUE;
    private static float reportedSeatHeight = Float.NaN;

    public static void tickSeat() {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        Entity vehicle = player == null ? null : player.getVehicle();
        if (minecraft.level == null || !(vehicle instanceof RiderBoneMount)
                || vehicle.getFirstPassenger() != player || !vehicle.isAlive()) {
            reportedSeatMount = null;
            reportedSeatTick = Long.MIN_VALUE;
            reportedSeatHeight = Float.NaN;
            return;
        }
        // While the game is paused, nothing is sent and the last report stays in place.
        if (minecraft.isPaused()) return;
        // NaN means no usable bone seat.
        Vec3 seat = seatFor(player, 0F);
        float height = seat == null ? Float.NaN : (float) (seat.y - vehicle.yOld);
        // An infinite height, or one beyond 256 in either direction, is sent as NaN, the same as
        // having no seat.
        if (Float.isInfinite(height) || (Float.isFinite(height) && Math.abs(height) > 256F)) {
            height = Float.NaN;
        }
        long now = minecraft.level.getGameTime();
        // A height counts as changed when it switches between NaN and a number, or moves by more
        // than 0.001. Two NaNs count as unchanged.
        boolean changed = Float.isNaN(height) != Float.isNaN(reportedSeatHeight)
                || (Float.isFinite(height) && Math.abs(height - reportedSeatHeight) > 0.001F);
        // Resend every 10 ticks, and immediately on a new mount or a changed height.
        if (reportedSeatMount != vehicle || changed
                || now < reportedSeatTick || now - reportedSeatTick >= 10L) {
            PacketDistributor.sendToServer(new RiderSeatMessage(vehicle.getId(), height));
            ((RiderBoneMount) vehicle).ultimatePredictSeatHeight(player, height);
            reportedSeatMount = vehicle;
            reportedSeatTick = now;
            reportedSeatHeight = height;
        }
    }

    private static boolean finite(Vec3 vector) {
        return Double.isFinite(vector.x)
                && Double.isFinite(vector.y)
                && Double.isFinite(vector.z);
    }
}
