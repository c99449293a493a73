/*
 * Lets a creature cling to walls. Each server tick it searches the four horizontal faces of its
 * box for a block within 0.25 blocks, remembering the face it last found. It sets a synced pose
 * flag when a wall is found, nothing holds it up from below, it is alive and it is not riding. The
 * flag makes onClimbable true unless the entity is AwcEnabled with gecko climbing allowed. A
 * second synced value can pin the wall face by name; it is saved and loaded as SpiderWallFace and
 * accepts only horizontal directions.
 */
package net.lanvirel.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;

/**
 * A creature that clings to walls. The server sets the synced wall-pose flag each tick while a wall is within
 * reach and nothing holds it up from below; the renderer then turns the model onto the wall.
 */
public abstract class LanvirelWallMob extends LanvirelGeoMob {
	private static final EntityDataAccessor<Boolean> DATA_WALL_POSE = SynchedEntityData.defineId(LanvirelWallMob.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<String> DATA_WALL_FACE = SynchedEntityData.defineId(LanvirelWallMob.class, EntityDataSerializers.STRING);
	/** How far from the box side a wall still counts as touched. */
	private static final double WALL_REACH = 0.25;
	private static final List<Direction> HORIZONTAL = List.of(Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);

	/**
	 * Server-side memory of the last face touched, fed back into the search as the preferred face;
	 * it is not saved.
	 */
	private Direction lastWallFace;

	/** A wall beside the entity: the face of the entity's box toward it, and the free gap between them. */
	public record SpiderWallContact(Direction direction, double gap) {
	}

	protected LanvirelWallMob(EntityType<? extends LanvirelWallMob> type, Level level, String defaultTexture, String asset) {
		super(type, level, defaultTexture, asset);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(DATA_WALL_POSE, false);
		builder.define(DATA_WALL_FACE, "");
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		tag.putString("SpiderWallFace", entityData.get(DATA_WALL_FACE));
	}

	/** SpiderWallFace ("north", "south", "west", "east") fixes the wall face; anything else leaves it to the search. */
	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		if (tag.contains("SpiderWallFace", Tag.TAG_STRING)) {
			Direction face = Direction.byName(tag.getString("SpiderWallFace"));
			// Up, down or an unknown name clears the pinned face rather than storing a vertical
			// one.
			entityData.set(DATA_WALL_FACE, face != null && HORIZONTAL.contains(face) ? face.getName() : "");
		}
	}

	public boolean isSpiderWallPoseActive() {
		return entityData.get(DATA_WALL_POSE);
	}

	/** The wall face fixed by data; null lets the client search for one. */
	public Direction syncedSpiderWallFace() {
		return Direction.byName(entityData.get(DATA_WALL_FACE));
	}

	/**
	 * The nearest wall within reach of the box's sides, the last face winning a tie; null when there is none.
	 */
	public SpiderWallContact findSpiderWallContact(Direction lastFace) {
		AABB box = getBoundingBox();
		List<Direction> faces = new ArrayList<>(HORIZONTAL);
		// remove returns false for a face not in the list, so only a horizontal lastFace is moved
		// first; because a later face must be strictly nearer to replace it, the first face wins
		// ties.
		if (lastFace != null && faces.remove(lastFace))
			faces.add(0, lastFace);
		SpiderWallContact nearest = null;
		for (Direction face : faces) {
			// A horizontal face has exactly one nonzero step, so reachX + reachZ is the signed
			// reach along its axis, for example -0.25 toward north.
			double reachX = face.getStepX() * WALL_REACH;
			double reachZ = face.getStepZ() * WALL_REACH;
			// Shapes.collide clips that reach against the blocks in the box stretched toward the
			// face and returns how far the box could move; the magnitude of that is the free gap.
			double free = Shapes.collide(face.getAxis(), box,
					level().getBlockCollisions(this, box.expandTowards(reachX, 0, reachZ)), reachX + reachZ);
			double gap = Math.abs(free);
			// A gap equal to the full reach means nothing was hit, and the 1e-7 slack keeps
			// rounding from counting open air. A wall 0.1 away gives gap 0.1 and is taken; nothing
			// in range gives 0.25 and is rejected.
			if (gap < WALL_REACH - 1.0E-7 && (nearest == null || gap < nearest.gap()))
				nearest = new SpiderWallContact(face, gap);
		}
		return nearest;
	}

	/** Before the entity moves, the server decides whether it clings to a wall this tick. */
	@Override
	public void tick() {
		// Only the server decides; clients just read the synced flag.
		if (!level().isClientSide()) {
			SpiderWallContact contact = findSpiderWallContact(lastWallFace);
			if (contact != null)
				lastWallFace = contact.direction();
			// lastWallFace is updated whenever a wall is found, even when support below or riding
			// keeps the pose off.
			entityData.set(DATA_WALL_POSE, contact != null && !supportedBelow() && isAlive() && !isPassenger());
		}
		// The flag is set before super.tick so that this tick's movement already sees the new
		// onClimbable result.
		super.tick();
	}

	private boolean supportedBelow() {
		AABB box = getBoundingBox();
		// The code tries to drop the box by 0.05. If blocks stop it at once, the result is near 0
		// and the entity is standing on something; in free air the result is -0.05, below the
		// -1e-7 threshold.
		return Shapes.collide(Direction.Axis.Y, box, level().getBlockCollisions(this, box.expandTowards(0, -0.05, 0)), -0.05) > -1.0E-7;
	}

	/** Clinging holds it on the wall, unless advanced climbing is in charge of this entity. */
	@Override
	public boolean onClimbable() {
		if (super.onClimbable())
			return true;
		// AwcEnabled entities whose geckoClimbingAllowed is true get no climbable state from the
		// wall pose.
		return isSpiderWallPoseActive() && !(this instanceof AwcEnabled awc && awc.geckoClimbingAllowed());
	}
}
