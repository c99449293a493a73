package net.lanvirel.entity;

import java.util.UUID;

import net.lanvirel.client.animation.TotalAnimationController;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * What the GeckoLib creatures share. Everything the client-side renderers and models read is synced entity
 * data, saved and loaded under the NBT key named beside it, so it can be given at summon time.
 */
public abstract class LanvirelGeoMob extends Mob implements GeoEntity, MovementAnimationAccess, ControllerBoneMaskAccess {
	private static final EntityDataAccessor<String> DATA_TEXTURE = SynchedEntityData.defineId(LanvirelGeoMob.class, EntityDataSerializers.STRING);
	private static final EntityDataAccessor<String> DATA_MODEL_PROFILE = SynchedEntityData.defineId(LanvirelGeoMob.class, EntityDataSerializers.STRING);
	private static final EntityDataAccessor<String> DATA_PROFILE_TEXTURE = SynchedEntityData.defineId(LanvirelGeoMob.class, EntityDataSerializers.STRING);
	private static final EntityDataAccessor<Boolean> DATA_PREVIEW = SynchedEntityData.defineId(LanvirelGeoMob.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Boolean> DATA_PREVIEW_STATIC = SynchedEntityData.defineId(LanvirelGeoMob.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Float> DATA_PREVIEW_SCALE = SynchedEntityData.defineId(LanvirelGeoMob.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> DATA_VISUAL_SCALE = SynchedEntityData.defineId(LanvirelGeoMob.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Integer> DATA_TINT = SynchedEntityData.defineId(LanvirelGeoMob.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Float> DATA_SATURATION = SynchedEntityData.defineId(LanvirelGeoMob.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<String> DATA_GLOW_TEXTURE = SynchedEntityData.defineId(LanvirelGeoMob.class, EntityDataSerializers.STRING);
	private static final EntityDataAccessor<Integer> DATA_FACING_TARGET = SynchedEntityData.defineId(LanvirelGeoMob.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<String> DATA_ANIMATION = SynchedEntityData.defineId(LanvirelGeoMob.class, EntityDataSerializers.STRING);
	private static final EntityDataAccessor<CompoundTag> DATA_BONE_MASK = SynchedEntityData.defineId(LanvirelGeoMob.class, EntityDataSerializers.COMPOUND_TAG);
	private static final EntityDataAccessor<CompoundTag> DATA_BONE_MASK_CHILDREN = SynchedEntityData.defineId(LanvirelGeoMob.class, EntityDataSerializers.COMPOUND_TAG);
	private static final EntityDataAccessor<CompoundTag> DATA_MOVEMENT_ANIMATION = SynchedEntityData.defineId(LanvirelGeoMob.class, EntityDataSerializers.COMPOUND_TAG);
	private static final EntityDataAccessor<Boolean> DATA_CLIMBING_ALLOWED = SynchedEntityData.defineId(LanvirelGeoMob.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Boolean> DATA_AWC_SMOOTH = SynchedEntityData.defineId(LanvirelGeoMob.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Float> DATA_AWC_TURN_RATE = SynchedEntityData.defineId(LanvirelGeoMob.class, EntityDataSerializers.FLOAT);

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private final String animationPrefix;
	// Client side: the requested animation the procedure controller plays, and whether it must restart.
	private String procedureAnimation = "";
	private boolean procedureRestart;
	// Server side: a facing target saved by its UUID, until it is loaded.
	private UUID facingTargetUuid;

	/**
	 * The texture name is the one the entity's model uses by default; animations are looked up as
	 * "animation.<asset>.<name>".
	 */
	protected LanvirelGeoMob(EntityType<? extends LanvirelGeoMob> type, Level level, String defaultTexture, String asset) {
		super(type, level);
		this.animationPrefix = "animation." + asset + ".";
		this.entityData.set(DATA_TEXTURE, defaultTexture);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.3);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(DATA_TEXTURE, "");
		builder.define(DATA_MODEL_PROFILE, "");
		builder.define(DATA_PROFILE_TEXTURE, "");
		builder.define(DATA_PREVIEW, false);
		builder.define(DATA_PREVIEW_STATIC, false);
		builder.define(DATA_PREVIEW_SCALE, 1.0F);
		builder.define(DATA_VISUAL_SCALE, Float.NaN);
		builder.define(DATA_TINT, 0xFFFFFFFF);
		builder.define(DATA_SATURATION, 1.0F);
		builder.define(DATA_GLOW_TEXTURE, "");
		builder.define(DATA_FACING_TARGET, -1);
		builder.define(DATA_ANIMATION, "");
		builder.define(DATA_BONE_MASK, new CompoundTag());
		builder.define(DATA_BONE_MASK_CHILDREN, new CompoundTag());
		builder.define(DATA_MOVEMENT_ANIMATION, new CompoundTag());
		builder.define(DATA_CLIMBING_ALLOWED, true);
		builder.define(DATA_AWC_SMOOTH, false);
		builder.define(DATA_AWC_TURN_RATE, 180.0F);
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		tag.putString("Texture", getTexture());
		tag.putString("ModelProfile", getModelProfile());
		tag.putString("ProfileTexture", entityData.get(DATA_PROFILE_TEXTURE));
		tag.putBoolean("Preview", geckoPreviewActive());
		tag.putBoolean("PreviewStatic", geckoPreviewStatic());
		tag.putFloat("PreviewScale", geckoPreviewScale());
		tag.putFloat("VisualScale", entityData.get(DATA_VISUAL_SCALE));
		tag.putInt("Tint", tintArgb());
		tag.putFloat("Saturation", textureSaturation());
		tag.putString("GlowTexture", entityData.get(DATA_GLOW_TEXTURE));
		Entity facing = ultimateFacingTarget();
		UUID facingUuid = facing == null ? facingTargetUuid : facing.getUUID();
		if (facingUuid != null)
			tag.putUUID("FacingTarget", facingUuid);
		tag.putString("Animation", entityData.get(DATA_ANIMATION));
		tag.put("ControllerBoneMask", entityData.get(DATA_BONE_MASK).copy());
		tag.put("ControllerBoneMaskChildren", entityData.get(DATA_BONE_MASK_CHILDREN).copy());
		tag.put("MovementAnimation", entityData.get(DATA_MOVEMENT_ANIMATION).copy());
		tag.putBoolean("ClimbingAllowed", geckoClimbingAllowed());
		tag.putBoolean("AwcSmooth", geckoAwcSmooth());
		tag.putFloat("AwcTurnRate", geckoAwcTurnRate());
	}

	/** Only the keys present are read, so a summon gives just what differs from the defaults. */
	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		readString(tag, "Texture", DATA_TEXTURE);
		readString(tag, "ModelProfile", DATA_MODEL_PROFILE);
		readString(tag, "ProfileTexture", DATA_PROFILE_TEXTURE);
		readString(tag, "GlowTexture", DATA_GLOW_TEXTURE);
		readString(tag, "Animation", DATA_ANIMATION);
		if (tag.contains("Preview", Tag.TAG_ANY_NUMERIC))
			entityData.set(DATA_PREVIEW, tag.getBoolean("Preview"));
		if (tag.contains("PreviewStatic", Tag.TAG_ANY_NUMERIC))
			entityData.set(DATA_PREVIEW_STATIC, tag.getBoolean("PreviewStatic"));
		if (tag.contains("PreviewScale", Tag.TAG_ANY_NUMERIC))
			entityData.set(DATA_PREVIEW_SCALE, tag.getFloat("PreviewScale"));
		if (tag.contains("VisualScale", Tag.TAG_ANY_NUMERIC))
			entityData.set(DATA_VISUAL_SCALE, tag.getFloat("VisualScale"));
		if (tag.contains("Tint", Tag.TAG_ANY_NUMERIC))
			entityData.set(DATA_TINT, tag.getInt("Tint"));
		if (tag.contains("Saturation", Tag.TAG_ANY_NUMERIC))
			entityData.set(DATA_SATURATION, tag.getFloat("Saturation"));
		if (tag.hasUUID("FacingTarget"))
			facingTargetUuid = tag.getUUID("FacingTarget");
		else if (tag.contains("FacingTarget", Tag.TAG_ANY_NUMERIC))
			entityData.set(DATA_FACING_TARGET, tag.getInt("FacingTarget"));
		if (tag.contains("ControllerBoneMask", Tag.TAG_COMPOUND))
			entityData.set(DATA_BONE_MASK, tag.getCompound("ControllerBoneMask").copy());
		if (tag.contains("ControllerBoneMaskChildren", Tag.TAG_COMPOUND))
			entityData.set(DATA_BONE_MASK_CHILDREN, tag.getCompound("ControllerBoneMaskChildren").copy());
		if (tag.contains("MovementAnimation", Tag.TAG_COMPOUND))
			entityData.set(DATA_MOVEMENT_ANIMATION, tag.getCompound("MovementAnimation").copy());
		if (tag.contains("ClimbingAllowed", Tag.TAG_ANY_NUMERIC))
			entityData.set(DATA_CLIMBING_ALLOWED, tag.getBoolean("ClimbingAllowed"));
		if (tag.contains("AwcSmooth", Tag.TAG_ANY_NUMERIC))
			entityData.set(DATA_AWC_SMOOTH, tag.getBoolean("AwcSmooth"));
		if (tag.contains("AwcTurnRate", Tag.TAG_ANY_NUMERIC))
			entityData.set(DATA_AWC_TURN_RATE, tag.getFloat("AwcTurnRate"));
	}

	/** A change of ClimbingAllowed also swaps the movement controls of an AWC creature. */
	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
		super.onSyncedDataUpdated(accessor);
		if (accessor == DATA_CLIMBING_ALLOWED && this instanceof AwcEnabled awc)
			awc.geckoUpdateClimbingControls();
	}

	private void readString(CompoundTag tag, String key, EntityDataAccessor<String> accessor) {
		if (tag.contains(key, Tag.TAG_STRING))
			entityData.set(accessor, tag.getString(key));
	}

	/** The texture name the model resolves; never null. */
	public String getTexture() {
		return entityData.get(DATA_TEXTURE);
	}

	/** Selects alternative geo and animation files; "" for the defaults. Never null. */
	public String getModelProfile() {
		return entityData.get(DATA_MODEL_PROFILE);
	}

	/**
	 * The texture to use in place of the stock one under the current profile: the ProfileTexture value, else the
	 * profile's own name. Without a profile the stock texture stays.
	 */
	public String profileTexture(String stockTexture) {
		String profile = getModelProfile();
		if (profile.isBlank())
			return stockTexture;
		String texture = entityData.get(DATA_PROFILE_TEXTURE);
		return texture.isBlank() ? profile : texture;
	}

	public boolean geckoPreviewActive() {
		return entityData.get(DATA_PREVIEW);
	}

	public boolean geckoPreviewStatic() {
		return entityData.get(DATA_PREVIEW_STATIC);
	}

	/** 1 leaves the model at its size. */
	public float geckoPreviewScale() {
		return entityData.get(DATA_PREVIEW_SCALE);
	}

	/** The VisualScale value the visual-scale procedures return; the given scale while it is unset (NaN). */
	public double geckoVisualScale(double unset) {
		float scale = entityData.get(DATA_VISUAL_SCALE);
		return Float.isNaN(scale) ? unset : scale;
	}

	/** ARGB; white leaves the colour unchanged. */
	public int tintArgb() {
		return entityData.get(DATA_TINT);
	}

	/** 1 is the texture's own saturation. */
	public float textureSaturation() {
		return entityData.get(DATA_SATURATION);
	}

	/** The GlowTexture a creature whose glow layer follows getDynamicGlowResource starts with. */
	protected void setGlowTexture(String glow) {
		entityData.set(DATA_GLOW_TEXTURE, glow);
	}

	/** The GlowTexture value read by the texture rules ("x" is lanvirel:textures/entities/x.png); null for none. */
	public ResourceLocation getDynamicGlowResource() {
		String raw = entityData.get(DATA_GLOW_TEXTURE).trim();
		if (raw.isEmpty())
			return null;
		if (raw.contains(":"))
			return ResourceLocation.tryParse(raw);
		String path = raw.startsWith("textures/") ? raw : "textures/entities/" + raw;
		return ResourceLocation.tryParse("lanvirel:" + (path.endsWith(".png") ? path : path + ".png"));
	}

	/** The server finds a facing target saved by its UUID once it is loaded, and syncs its id. */
	@Override
	public void tick() {
		super.tick();
		ultimateFacingTarget();
	}

	/** The entity this one faces, by the synced id (a summon gives the id, a save the UUID); null for none. */
	public Entity ultimateFacingTarget() {
		Entity loaded = facingTargetUuid != null && level() instanceof ServerLevel server ? server.getEntity(facingTargetUuid) : null;
		if (loaded != null) {
			entityData.set(DATA_FACING_TARGET, loaded.getId());
			facingTargetUuid = null;
		}
		int id = entityData.get(DATA_FACING_TARGET);
		return id < 0 ? null : level().getEntity(id);
	}

	/**
	 * The body yaw to draw: toward the facing target, both positions taken at the partial tick, in the body-yaw
	 * convention (0 faces +z, 90 faces -x); without a target the vanilla yaw.
	 */
	public float ultimateSampleVisualYaw(float partialTick, float vanillaYaw) {
		Entity target = ultimateFacingTarget();
		if (target == null)
			return vanillaYaw;
		double dx = Mth.lerp(partialTick, target.xo, target.getX()) - Mth.lerp(partialTick, xo, getX());
		double dz = Mth.lerp(partialTick, target.zo, target.getZ()) - Mth.lerp(partialTick, zo, getZ());
		return (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
	}

	public boolean geckoClimbingAllowed() {
		return entityData.get(DATA_CLIMBING_ALLOWED);
	}

	public boolean geckoAwcSmooth() {
		return entityData.get(DATA_AWC_SMOOTH);
	}

	public float geckoAwcTurnRate() {
		return entityData.get(DATA_AWC_TURN_RATE);
	}

	@Override
	public String controllerBoneMask(String controllerName) {
		return entityData.get(DATA_BONE_MASK).getString(controllerName);
	}

	/** Children are included unless the controller's entry says otherwise. */
	@Override
	public boolean controllerBoneMaskChildren(String controllerName) {
		CompoundTag children = entityData.get(DATA_BONE_MASK_CHILDREN);
		return !children.contains(controllerName, Tag.TAG_ANY_NUMERIC) || children.getBoolean(controllerName);
	}

	/** The MovementAnimation entry for the animation; NaN when it has none. */
	@Override
	public double movementAnimationMultiplier(String animationName) {
		CompoundTag multipliers = entityData.get(DATA_MOVEMENT_ANIMATION);
		return multipliers.contains(animationName, Tag.TAG_ANY_NUMERIC) ? multipliers.getDouble(animationName) : Double.NaN;
	}

	/**
	 * Client side, before the tick: takes over the animation requested through the synced Animation value. A
	 * new request restarts the procedure controller on it; a dead entity drops its request.
	 */
	public void applyPortableBuiltinAnimation() {
		String requested = isAlive() ? entityData.get(DATA_ANIMATION) : "";
		if (!requested.equals(procedureAnimation)) {
			procedureAnimation = requested;
			procedureRestart = true;
		}
	}

	/** The full animation name: a bare name gets the entity's "animation.<asset>." prefix. */
	protected String animationName(String name) {
		return name.contains(".") ? name : animationPrefix + name;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		controllers.add(new TotalAnimationController<>(this, "movement", 4, this::movementState),
				new TotalAnimationController<>(this, "procedure", 4, this::procedureState));
	}

	/** Death is held on its last frame; otherwise walk while moving and idle when not. */
	private PlayState movementState(AnimationState<LanvirelGeoMob> state) {
		if (!isAlive())
			return state.setAndContinue(RawAnimation.begin().thenPlayAndHold(animationName("death")));
		return state.setAndContinue(RawAnimation.begin().thenLoop(animationName(state.isMoving() ? "walk" : "idle")));
	}

	/** The controller is cleared before a new request plays, so the same animation can start over. */
	private PlayState procedureState(AnimationState<LanvirelGeoMob> state) {
		if (procedureRestart) {
			TotalAnimationController.clear(state.getController());
			procedureRestart = false;
		}
		if (procedureAnimation.isEmpty())
			return PlayState.STOP;
		return state.setAndContinue(RawAnimation.begin().thenPlay(animationName(procedureAnimation)));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}
}
