/*
 * Keeps one entity's model angles between a renderer's ticks and frames. Each game tick the
 * renderer checks needsSample, calls sample with pitch, yaw and roll, and may call
 * sampleTerrainPitch; each frame it reads blended angles through angles and withTerrainPitch.
 * Every angle keeps a previous and a latest value, so frames between ticks lerp across them. The
 * level and tick that sample stores also drive fresh, which decides whether new values follow the
 * old ones or snap.
 */
package net.lanvirel.client;

import java.lang.ref.WeakReference;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;

/**
 * Rotation state of one entity's model: pitch, yaw and roll handed in by the renderer, and a
 * terrain pitch probed from the ground under the body. Sampled at most once per game tick. Between
 * samples the angles are interpolated with partialTick.
 */
public class UltimateModelRotation {
	/** Angles in degrees. Terrain pitch turns about the origin, the others about the body pivot. */
	public record Angles(float pitch, float yaw, float roll, float terrainPitch) {
	}

	/** Body pivot in blocks, in the model's frame. */
	public record Pivot(double x, double y, double z) {
		public static final Pivot ZERO = new Pivot(0, 0, 0);
	}

	/** A gap of more ticks than this between samples snaps instead of interpolating. */
	private static final long MAX_GAP = 20;

	private WeakReference<Level> level = new WeakReference<>(null);
	private long tick = Long.MIN_VALUE;
	private float pitchO, pitch, yawO, yaw, rollO, roll;
	private float terrainO, terrain;

	/** True when no sample has been taken for this level and game tick yet. */
	public boolean needsSample(Level world, long gameTick) {
		return level.get() != world || tick != gameTick;
	}

	// Whether the next sample should start fresh rather than follow the last one.
	private boolean fresh(Level world, long gameTick) {
		// Snaps on a new level, on the first sample, when time goes backwards, or after a gap over
		// MAX_GAP. For example, last tick 100 and now 125 gives 25 > 20, so the old values are
		// dropped.
		return level.get() != world || tick == Long.MIN_VALUE || gameTick < tick || gameTick - tick > MAX_GAP;
	}

	/**
	 * Probes the ground along the body's facing, from reach blocks behind the entity to reach
	 * blocks ahead every step blocks, and fits a line through the ground heights found. Its slope
	 * is the target pitch (positive when the ground rises ahead), limited to maxPitch degrees; the
	 * pitch turns toward it by at most maxTurn degrees per sample. With groundOnly, an entity off
	 * the ground levels out, as it does when no line can be fitted.
	 */
	public void sampleTerrainPitch(Entity entity, Level world, long gameTick, double reach, double step, double maxPitch, double maxTurn, boolean groundOnly) {
		float target = 0;
		if (!groundOnly || entity.onGround()) {
			double slope = groundSlope(entity, world, reach, step);
			if (Double.isFinite(slope))
				target = (float) Mth.clamp(Math.toDegrees(Math.atan(slope)), -maxPitch, maxPitch);
		}
		// Only sample stores the level and tick checked here, so the terrain pitch follows its
		// last value only while sample is also being called.
		if (fresh(world, gameTick)) {
			terrainO = terrain = target;
		} else {
			terrainO = terrain;
			// Rate limit: with terrain 0, target 20 and maxTurn 5, this sample moves to 5 and the
			// next one to 10.
			terrain += (float) Mth.clamp(target - terrain, -maxTurn, maxTurn);
		}
	}

	// Least-squares slope of ground height over distance ahead; NaN without ground on both sides.
	private static double groundSlope(Entity entity, Level world, double reach, double step) {
		float yawDegrees = entity instanceof LivingEntity living ? living.yBodyRot : entity.getYRot();
		double yaw = Math.toRadians(yawDegrees);
		double forwardX = -Math.sin(yaw), forwardZ = Math.cos(yaw);
		double half = step / 2;
		double top = entity.getY() + reach;
		double drop = reach * 2;
		int n = 0;
		boolean ahead = false, behind = false;
		double sumD = 0, sumH = 0, sumDD = 0, sumDH = 0;
		// Offsets are whole steps within reach, e.g. reach 2 and step 1 probe at -2 to 2. A reach
		// below step leaves only 0, which fails the both-sides test.
		int samples = (int) Math.floor(reach / step);
		for (int i = -samples; i <= samples; i++) {
			double d = i * step;
			double px = entity.getX() + forwardX * d, pz = entity.getZ() + forwardZ * d;
			AABB probe = new AABB(px - half, top, pz - half, px + half, top + 0.01, pz + half);
			// Drops a thin box, step wide, from reach above the feet down by up to 2 × reach;
			// moved is how far it fell before meeting a block collision.
			double moved = Shapes.collide(Direction.Axis.Y, probe, world.getBlockCollisions(entity, probe.expandTowards(0, -drop, 0)), -drop);
			// The box fell the whole way without contact, so there is no ground in this window.
			if (moved <= -drop + 1e-7)
				continue;
			double h = top + moved - entity.getY();
			n++;
			ahead |= d > 0;
			behind |= d < 0;
			sumD += d;
			sumH += h;
			sumDD += d * d;
			sumDH += d * h;
		}
		double denominator = n * sumDD - sumD * sumD;
		// A line needs ground both ahead and behind; a near-zero denominator means the offsets are
		// too few or too alike to fit.
		if (!ahead || !behind || denominator <= 1e-9)
			return Double.NaN;
		// Least-squares slope. Ground rising 0.5 per block gives slope 0.5, about 26.6 degrees
		// after atan.
		return (n * sumDH - sumD * sumH) / denominator;
	}

	/** Stores this tick's pitch, yaw and roll in degrees; the previous sample is kept to lerp from. */
	public void sample(Level world, long gameTick, double newPitch, double newYaw, double newRoll) {
		boolean snap = fresh(world, gameTick);
		pitchO = snap ? (float) newPitch : pitch;
		yawO = snap ? (float) newYaw : yaw;
		rollO = snap ? (float) newRoll : roll;
		pitch = (float) newPitch;
		yaw = (float) newYaw;
		roll = (float) newRoll;
		level = new WeakReference<>(world);
		tick = gameTick;
	}

	/** Pitch, yaw and roll between the last two samples (or the latest one), terrain pitch zero. */
	public Angles angles(float partialTick, boolean interpolate) {
		if (!interpolate)
			return new Angles(pitch, yaw, roll, 0);
		// rotLerp takes the short way across the ±180 wrap for yaw; pitch and roll lerp straight.
		return new Angles(Mth.lerp(partialTick, pitchO, pitch), Mth.rotLerp(partialTick, yawO, yaw), Mth.lerp(partialTick, rollO, roll), 0);
	}

	/** The given angles with the terrain pitch between the last two samples added. */
	public Angles withTerrainPitch(Angles angles, float partialTick) {
		return new Angles(angles.pitch(), angles.yaw(), angles.roll(), Mth.lerp(partialTick, terrainO, terrain));
	}
}
