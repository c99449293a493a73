/*
 * Declares every entity type in the mod on one DeferredRegister and gives each registered type its
 * default attributes. Each constant calls register, which files a supplier under its id; the
 * EntityType itself is built only when NeoForge fires the entity registry event. A holder's get()
 * can therefore be called only after REGISTRY has been attached to the mod event bus and that
 * event has run. registerAttributes walks the same registry entries and gives every type except
 * the brood projectile the shared attribute set from LanvirelGeoMob.
 */
package net.lanvirel.init;

import net.lanvirel.entity.AntArsonistAlateQueenEntity;
import net.lanvirel.entity.AntArsonistDroneEntity;
import net.lanvirel.entity.AntArsonistEntity;
import net.lanvirel.entity.AntArsonistSoldierEntity;
import net.lanvirel.entity.AntArsonistWorkerEntity;
import net.lanvirel.entity.AnyDimensionSpawnerEntity;
import net.lanvirel.entity.ArachnoidShadowCloneEntity;
import net.lanvirel.entity.ArachnoidTimeCloneEntity;
import net.lanvirel.entity.ArachnoidTrisectorEntity;
import net.lanvirel.entity.ArthropleuraAbominationEntity;
import net.lanvirel.entity.AscendSphereAnimEntity;
import net.lanvirel.entity.BeetleBulwarkEntity;
import net.lanvirel.entity.BeetleTickMiteEntity;
import net.lanvirel.entity.BloodWormEntity;
import net.lanvirel.entity.ButterflyBewitcherEntity;
import net.lanvirel.entity.ButterflyBewitcherGiantEntity;
import net.lanvirel.entity.CaveWebEntity;
import net.lanvirel.entity.CentipedeEvictorEntity;
import net.lanvirel.entity.CentipedeEvictorLarvaeEntity;
import net.lanvirel.entity.CentipedeStalkerEntity;
import net.lanvirel.entity.CrabConstrictorEntity;
import net.lanvirel.entity.CrabLarvaeEntity;
import net.lanvirel.entity.CrawlingRandomEntity;
import net.lanvirel.entity.DiabolosDecimatorCloneEntity;
import net.lanvirel.entity.DiabolosDecimatorEntity;
import net.lanvirel.entity.DiabolosShadowCloneEntity;
import net.lanvirel.entity.DraconicCloneEntity;
import net.lanvirel.entity.DraconicFlyStalkEntity;
import net.lanvirel.entity.DragonflyDreadnoughtEntity;
import net.lanvirel.entity.DungeonTriggerEntity;
import net.lanvirel.entity.DwellerSleepSpawnerEntity;
import net.lanvirel.entity.EnormousSpiderHallucinationEntity;
import net.lanvirel.entity.EntropyConduitEntity;
import net.lanvirel.entity.FlyFestererEntity;
import net.lanvirel.entity.FlytrapEntity;
import net.lanvirel.entity.GiantEnemySpiderEntity;
import net.lanvirel.entity.GiantWebEntity;
import net.lanvirel.entity.HornetHarbingerEntity;
import net.lanvirel.entity.HornetHarbingerGiantEntity;
import net.lanvirel.entity.HornetProjectileEntity;
import net.lanvirel.entity.InsaneModeSpawnsEntity;
import net.lanvirel.entity.InvisibleStalkerEntity;
import net.lanvirel.entity.LanvirelDisplayEntityEntity;
import net.lanvirel.entity.LocustLandscourgeEntity;
import net.lanvirel.entity.LongLegsEntity;
import net.lanvirel.entity.LongLegsFlyEntity;
import net.lanvirel.entity.LongLegsTinyEntity;
import net.lanvirel.entity.MaggotLarvaeEntity;
import net.lanvirel.entity.MantisMutilatorEntity;
import net.lanvirel.entity.MillipedeMarauderEntity;
import net.lanvirel.entity.MosquitoMorbidityEntity;
import net.lanvirel.entity.MothMoontrackerEntity;
import net.lanvirel.entity.MothShadowCloneEntity;
import net.lanvirel.entity.NemesisProjectileEntity;
import net.lanvirel.entity.PureStalkingEntity;
import net.lanvirel.entity.RandomLanviRelEntity;
import net.lanvirel.entity.RandomTermiteEntity;
import net.lanvirel.entity.RepellantEntity;
import net.lanvirel.entity.RoachRiverspawnEntity;
import net.lanvirel.entity.RushScareEntity;
import net.lanvirel.entity.ScarabSummonEntity;
import net.lanvirel.entity.ScorpioidBloodlusterEntity;
import net.lanvirel.entity.ScorpioidChaserHallucinationEntity;
import net.lanvirel.entity.ScorpioidCloneEntity;
import net.lanvirel.entity.ScorpioidInitialEntity;
import net.lanvirel.entity.ScorpioidShadowCloneEntity;
import net.lanvirel.entity.ScorpionImpalerEntity;
import net.lanvirel.entity.ScorpionStrikerEntity;
import net.lanvirel.entity.SegmentedBodyEntity;
import net.lanvirel.entity.SilverfishSpectreEntity;
import net.lanvirel.entity.SinkholePortalEntity;
import net.lanvirel.entity.SkyStalkerEntity;
import net.lanvirel.entity.SlowLookTestEntity;
import net.lanvirel.entity.SmallTormentSphereEntity;
import net.lanvirel.entity.SmallWebEntity;
import net.lanvirel.entity.SolifugeSkulkerEntity;
import net.lanvirel.entity.SphereAnimEntity;
import net.lanvirel.entity.SpiderAmbusherEntity;
import net.lanvirel.entity.SpiderBroodEntity;
import net.lanvirel.entity.SpiderBroodProjectileEntity;
import net.lanvirel.entity.SpiderChaserHallucination2Entity;
import net.lanvirel.entity.SpiderChaserHallucination3Entity;
import net.lanvirel.entity.SpiderChaserHallucinationEntity;
import net.lanvirel.entity.SpiderColossusEntity;
import net.lanvirel.entity.SpiderFlatEntity;
import net.lanvirel.entity.SpiderFunnelEntity;
import net.lanvirel.entity.SpiderGoliathEntity;
import net.lanvirel.entity.SpiderInfestorEntity;
import net.lanvirel.entity.SpiderJumpEntity;
import net.lanvirel.entity.SpiderLarvaeEntity;
import net.lanvirel.entity.SpiderLarvaeTinyEntity;
import net.lanvirel.entity.SpiderLungerEntity;
import net.lanvirel.entity.SpiderLurkerEntity;
import net.lanvirel.entity.SpiderMatriarchEntity;
import net.lanvirel.entity.SpiderMatriarchLarvaeEntity;
import net.lanvirel.entity.SpiderMothDwellerEntity;
import net.lanvirel.entity.SpiderMothEntity;
import net.lanvirel.entity.SpiderMothLarvaeEntity;
import net.lanvirel.entity.SpiderMothSummonEntity;
import net.lanvirel.entity.SpiderMothSummonLarvaeEntity;
import net.lanvirel.entity.SpiderObstructerEntity;
import net.lanvirel.entity.SpiderProwlerEntity;
import net.lanvirel.entity.SpiderReaperEntity;
import net.lanvirel.entity.SpiderRecluseDisplayEntity;
import net.lanvirel.entity.SpiderRecluseEntity;
import net.lanvirel.entity.SpiderSinkerEntity;
import net.lanvirel.entity.SpiderSnatcherEntity;
import net.lanvirel.entity.StickBugEntity;
import net.lanvirel.entity.SummonSunBlastEntity;
import net.lanvirel.entity.SwarmSummonEntity;
import net.lanvirel.entity.TORMENTOREntity;
import net.lanvirel.entity.TamedTarantulaEntity;
import net.lanvirel.entity.TermiteTunnelerAlateEntity;
import net.lanvirel.entity.TermiteTunnelerKingEntity;
import net.lanvirel.entity.TermiteTunnelerQueenEntity;
import net.lanvirel.entity.TermiteTunnelerSoldierEntity;
import net.lanvirel.entity.TermiteTunnelerWorkerEntity;
import net.lanvirel.entity.TimeDistortionWaveEntity;
import net.lanvirel.entity.TinyCentipedeBreacherEntity;
import net.lanvirel.entity.TormentorCaterpillarEntity;
import net.lanvirel.entity.TormentorFlashAnimEntity;
import net.lanvirel.entity.TormentorHitboxEntity;
import net.lanvirel.entity.TormentorInitialEntity;
import net.lanvirel.entity.TormentorLarvaeEntity;
import net.lanvirel.entity.TormentorLaserEntity;
import net.lanvirel.entity.TormentorMothSummonEntity;
import net.lanvirel.entity.TormentorScorpioidSummonEntity;
import net.lanvirel.entity.TormentorShieldEntity;
import net.lanvirel.entity.TormentorSphereEntity;
import net.lanvirel.entity.TormentorSummonEntity;
import net.lanvirel.entity.TormentorT2Entity;
import net.lanvirel.entity.TormentorT3Entity;
import net.lanvirel.entity.TormentorT4Entity;
import net.lanvirel.entity.TormentorT5Entity;
import net.lanvirel.entity.TormentorTestEntity;
import net.lanvirel.entity.TormentorVoidlasherSummonEntity;
import net.lanvirel.entity.VenusFlytrapEntity;
import net.lanvirel.entity.VoidlasherShadowCloneEntity;
import net.lanvirel.entity.WarpStaffDirectionEntity;
import net.lanvirel.entity.WaspNemesisEntity;
import net.lanvirel.entity.WebFunnelEntity;
import net.lanvirel.entity.WebHarnessDownEntity;
import net.lanvirel.entity.WebHarnessEntity;
import net.lanvirel.LanvirelMod;
import net.lanvirel.entity.LanvirelGeoMob;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The mod's entity types; each id is its field name in lower case. */
public class LanvirelModEntities {
	/**
	 * This must stay above every holder: static fields initialise from top to bottom, so a holder
	 * declared before it would call register while REGISTRY is still null and throw
	 * NullPointerException.
	 */
	public static final DeferredRegister<EntityType<?>> REGISTRY = DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, LanvirelMod.MODID);
	/**
	 * The id draconic_voidlasher builds a SpiderMothDwellerEntity, so looking up this id gives
	 * that class.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderMothDwellerEntity>> DRACONIC_VOIDLASHER = register("draconic_voidlasher",
			EntityType.Builder.<SpiderMothDwellerEntity>of(SpiderMothDwellerEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderMothLarvaeEntity>> SPIDER_MOTH_LARVAE = register("spider_moth_larvae",
			EntityType.Builder.<SpiderMothLarvaeEntity>of(SpiderMothLarvaeEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<MothShadowCloneEntity>> MOTH_SHADOW_CLONE = register("moth_shadow_clone",
			EntityType.Builder.<MothShadowCloneEntity>of(MothShadowCloneEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	/**
	 * Drawn with SpiderLarvaeLayer, whose glow image is the one shared with SPIDER_LARVAE_TINY,
	 * SPIDER_JUMP and the tarantula's spiderwander profile.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderLarvaeEntity>> SPIDER_LARVAE = register("spider_larvae",
			EntityType.Builder.<SpiderLarvaeEntity>of(SpiderLarvaeEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	/**
	 * Uses the same 0.8 box as SPIDER_LARVAE.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderLarvaeTinyEntity>> SPIDER_LARVAE_TINY = register("spider_larvae_tiny",
			EntityType.Builder.<SpiderLarvaeTinyEntity>of(SpiderLarvaeTinyEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<LongLegsEntity>> LONG_LEGS = register("long_legs",
			EntityType.Builder.<LongLegsEntity>of(LongLegsEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	/**
	 * Uses the same 0.8 by 0.8 box as LONG_LEGS.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<LongLegsTinyEntity>> LONG_LEGS_TINY = register("long_legs_tiny",
			EntityType.Builder.<LongLegsTinyEntity>of(LongLegsTinyEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	/**
	 * A MONSTER type like the mobs around it, and like them it receives default attributes in
	 * registerAttributes.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<DwellerSleepSpawnerEntity>> DWELLER_SLEEP_SPAWNER = register("dweller_sleep_spawner",
			EntityType.Builder.<DwellerSleepSpawnerEntity>of(DwellerSleepSpawnerEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<CentipedeStalkerEntity>> CENTIPEDE_STALKER = register("centipede_stalker",
			EntityType.Builder.<CentipedeStalkerEntity>of(CentipedeStalkerEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<BloodWormEntity>> BLOOD_WORM = register("blood_worm",
			EntityType.Builder.<BloodWormEntity>of(BloodWormEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<BeetleTickMiteEntity>> BEETLE_TICK_MITE = register("beetle_tick_mite",
			EntityType.Builder.<BeetleTickMiteEntity>of(BeetleTickMiteEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<PureStalkingEntity>> PURE_STALKING = register("pure_stalking",
			EntityType.Builder.<PureStalkingEntity>of(PureStalkingEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<RushScareEntity>> RUSH_SCARE = register("rush_scare",
			EntityType.Builder.<RushScareEntity>of(RushScareEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderBroodEntity>> SPIDER_BROOD = register("spider_brood",
			EntityType.Builder.<SpiderBroodEntity>of(SpiderBroodEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	/**
	 * The only type with a 0.25 box and the only one skipped by registerAttributes. That check
	 * compares this holder by identity, so renaming the field means updating the check as well.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderBroodProjectileEntity>> SPIDER_BROOD_PROJECTILE = register("spider_brood_projectile",
			EntityType.Builder.<SpiderBroodProjectileEntity>of(SpiderBroodProjectileEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
	public static final DeferredHolder<EntityType<?>, EntityType<SkyStalkerEntity>> SKY_STALKER = register("sky_stalker",
			EntityType.Builder.<SkyStalkerEntity>of(SkyStalkerEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderFlatEntity>> SPIDER_FLAT = register("spider_flat",
			EntityType.Builder.<SpiderFlatEntity>of(SpiderFlatEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<CentipedeEvictorEntity>> CENTIPEDE_EVICTOR = register("centipede_evictor",
			EntityType.Builder.<CentipedeEvictorEntity>of(CentipedeEvictorEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<CentipedeEvictorLarvaeEntity>> CENTIPEDE_EVICTOR_LARVAE = register("centipede_evictor_larvae",
			EntityType.Builder.<CentipedeEvictorLarvaeEntity>of(CentipedeEvictorLarvaeEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<TinyCentipedeBreacherEntity>> TINY_CENTIPEDE_BREACHER = register("tiny_centipede_breacher",
			EntityType.Builder.<TinyCentipedeBreacherEntity>of(TinyCentipedeBreacherEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderLurkerEntity>> SPIDER_LURKER = register("spider_lurker",
			EntityType.Builder.<SpiderLurkerEntity>of(SpiderLurkerEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<InvisibleStalkerEntity>> INVISIBLE_STALKER = register("invisible_stalker",
			EntityType.Builder.<InvisibleStalkerEntity>of(InvisibleStalkerEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderFunnelEntity>> SPIDER_FUNNEL = register("spider_funnel",
			EntityType.Builder.<SpiderFunnelEntity>of(SpiderFunnelEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	/**
	 * Rendered with WebFunnelModel, which takes its texture from the entity's own texture string
	 * and falls back to the webfunnel image.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<WebFunnelEntity>> WEB_FUNNEL = register("web_funnel",
			EntityType.Builder.<WebFunnelEntity>of(WebFunnelEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderGoliathEntity>> SPIDER_GOLIATH = register("spider_goliath",
			EntityType.Builder.<SpiderGoliathEntity>of(SpiderGoliathEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<SilverfishSpectreEntity>> SILVERFISH_SPECTRE = register("silverfish_spectre",
			EntityType.Builder.<SilverfishSpectreEntity>of(SilverfishSpectreEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	/**
	 * Its glow is chosen by model profile in TamedTarantulaLayer; the profile names
	 * "spider_ambusher" and "spider_recluse" match the ids of SPIDER_AMBUSHER and SPIDER_RECLUSE
	 * registered here.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<TamedTarantulaEntity>> TAMED_TARANTULA = register("tamed_tarantula",
			EntityType.Builder.<TamedTarantulaEntity>of(TamedTarantulaEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<HornetHarbingerEntity>> HORNET_HARBINGER = register("hornet_harbinger",
			EntityType.Builder.<HornetHarbingerEntity>of(HornetHarbingerEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	/**
	 * Registered with the same 0.8 box as HORNET_HARBINGER.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<HornetHarbingerGiantEntity>> HORNET_HARBINGER_GIANT = register("hornet_harbinger_giant",
			EntityType.Builder.<HornetHarbingerGiantEntity>of(HornetHarbingerGiantEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<MosquitoMorbidityEntity>> MOSQUITO_MORBIDITY = register("mosquito_morbidity",
			EntityType.Builder.<MosquitoMorbidityEntity>of(MosquitoMorbidityEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderMothSummonEntity>> SPIDER_MOTH_SUMMON = register("spider_moth_summon",
			EntityType.Builder.<SpiderMothSummonEntity>of(SpiderMothSummonEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<LongLegsFlyEntity>> LONG_LEGS_FLY = register("long_legs_fly",
			EntityType.Builder.<LongLegsFlyEntity>of(LongLegsFlyEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<ScorpioidBloodlusterEntity>> SCORPIOID_BLOODLUSTER = register("scorpioid_bloodluster",
			EntityType.Builder.<ScorpioidBloodlusterEntity>of(ScorpioidBloodlusterEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	/**
	 * Like every id here, scorpioid_clone has to be unique on REGISTRY, because a second register
	 * call with the same name throws.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<ScorpioidCloneEntity>> SCORPIOID_CLONE = register("scorpioid_clone",
			EntityType.Builder.<ScorpioidCloneEntity>of(ScorpioidCloneEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<ScorpioidInitialEntity>> SCORPIOID_INITIAL = register("scorpioid_initial",
			EntityType.Builder.<ScorpioidInitialEntity>of(ScorpioidInitialEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderMothSummonLarvaeEntity>> SPIDER_MOTH_SUMMON_LARVAE = register("spider_moth_summon_larvae",
			EntityType.Builder.<SpiderMothSummonLarvaeEntity>of(SpiderMothSummonLarvaeEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<ScorpioidChaserHallucinationEntity>> SCORPIOID_CHASER_HALLUCINATION = register("scorpioid_chaser_hallucination",
			EntityType.Builder.<ScorpioidChaserHallucinationEntity>of(ScorpioidChaserHallucinationEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<AntArsonistEntity>> ANT_ARSONIST = register("ant_arsonist",
			EntityType.Builder.<AntArsonistEntity>of(AntArsonistEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<LocustLandscourgeEntity>> LOCUST_LANDSCOURGE = register("locust_landscourge",
			EntityType.Builder.<LocustLandscourgeEntity>of(LocustLandscourgeEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderProwlerEntity>> SPIDER_PROWLER = register("spider_prowler",
			EntityType.Builder.<SpiderProwlerEntity>of(SpiderProwlerEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<GiantWebEntity>> GIANT_WEB = register("giant_web",
			EntityType.Builder.<GiantWebEntity>of(GiantWebEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	/**
	 * Drawn with SpiderJumpLayer, which casts its renderer to SpiderJumpRenderer.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderJumpEntity>> SPIDER_JUMP = register("spider_jump",
			EntityType.Builder.<SpiderJumpEntity>of(SpiderJumpEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<FlyFestererEntity>> FLY_FESTERER = register("fly_festerer",
			EntityType.Builder.<FlyFestererEntity>of(FlyFestererEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderMothEntity>> SPIDER_MOTH = register("spider_moth",
			EntityType.Builder.<SpiderMothEntity>of(SpiderMothEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	/**
	 * Ids may only use lowercase letters, digits, underscores and the other characters a resource
	 * path allows; anything else makes the register call throw when the class loads.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<ScorpioidShadowCloneEntity>> SCORPIOID_SHADOW_CLONE = register("scorpioid_shadow_clone",
			EntityType.Builder.<ScorpioidShadowCloneEntity>of(ScorpioidShadowCloneEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	/**
	 * Registered with the same 0.8 box as BUTTERFLY_BEWITCHER.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<ButterflyBewitcherGiantEntity>> BUTTERFLY_BEWITCHER_GIANT = register("butterfly_bewitcher_giant",
			EntityType.Builder.<ButterflyBewitcherGiantEntity>of(ButterflyBewitcherGiantEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<MillipedeMarauderEntity>> MILLIPEDE_MARAUDER = register("millipede_marauder",
			EntityType.Builder.<MillipedeMarauderEntity>of(MillipedeMarauderEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<MaggotLarvaeEntity>> MAGGOT_LARVAE = register("maggot_larvae",
			EntityType.Builder.<MaggotLarvaeEntity>of(MaggotLarvaeEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<RoachRiverspawnEntity>> ROACH_RIVERSPAWN = register("roach_riverspawn",
			EntityType.Builder.<RoachRiverspawnEntity>of(RoachRiverspawnEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<DraconicCloneEntity>> DRACONIC_CLONE = register("draconic_clone",
			EntityType.Builder.<DraconicCloneEntity>of(DraconicCloneEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<ButterflyBewitcherEntity>> BUTTERFLY_BEWITCHER = register("butterfly_bewitcher",
			EntityType.Builder.<ButterflyBewitcherEntity>of(ButterflyBewitcherEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<DragonflyDreadnoughtEntity>> DRAGONFLY_DREADNOUGHT = register("dragonfly_dreadnought",
			EntityType.Builder.<DragonflyDreadnoughtEntity>of(DragonflyDreadnoughtEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<VoidlasherShadowCloneEntity>> VOIDLASHER_SHADOW_CLONE = register("voidlasher_shadow_clone",
			EntityType.Builder.<VoidlasherShadowCloneEntity>of(VoidlasherShadowCloneEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderSnatcherEntity>> SPIDER_SNATCHER = register("spider_snatcher",
			EntityType.Builder.<SpiderSnatcherEntity>of(SpiderSnatcherEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<CrabConstrictorEntity>> CRAB_CONSTRICTOR = register("crab_constrictor",
			EntityType.Builder.<CrabConstrictorEntity>of(CrabConstrictorEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<MothMoontrackerEntity>> MOTH_MOONTRACKER = register("moth_moontracker",
			EntityType.Builder.<MothMoontrackerEntity>of(MothMoontrackerEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<ScorpionStrikerEntity>> SCORPION_STRIKER = register("scorpion_striker",
			EntityType.Builder.<ScorpionStrikerEntity>of(ScorpionStrikerEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<SmallWebEntity>> SMALL_WEB = register("small_web",
			EntityType.Builder.<SmallWebEntity>of(SmallWebEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<SolifugeSkulkerEntity>> SOLIFUGE_SKULKER = register("solifuge_skulker",
			EntityType.Builder.<SolifugeSkulkerEntity>of(SolifugeSkulkerEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<EnormousSpiderHallucinationEntity>> ENORMOUS_SPIDER_HALLUCINATION = register("enormous_spider_hallucination",
			EntityType.Builder.<EnormousSpiderHallucinationEntity>of(EnormousSpiderHallucinationEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<CrabLarvaeEntity>> CRAB_LARVAE = register("crab_larvae",
			EntityType.Builder.<CrabLarvaeEntity>of(CrabLarvaeEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<DraconicFlyStalkEntity>> DRACONIC_FLY_STALK = register("draconic_fly_stalk",
			EntityType.Builder.<DraconicFlyStalkEntity>of(DraconicFlyStalkEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<BeetleBulwarkEntity>> BEETLE_BULWARK = register("beetle_bulwark",
			EntityType.Builder.<BeetleBulwarkEntity>of(BeetleBulwarkEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<ScarabSummonEntity>> SCARAB_SUMMON = register("scarab_summon",
			EntityType.Builder.<ScarabSummonEntity>of(ScarabSummonEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderReaperEntity>> SPIDER_REAPER = register("spider_reaper",
			EntityType.Builder.<SpiderReaperEntity>of(SpiderReaperEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<AntArsonistWorkerEntity>> ANT_ARSONIST_WORKER = register("ant_arsonist_worker",
			EntityType.Builder.<AntArsonistWorkerEntity>of(AntArsonistWorkerEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<AntArsonistSoldierEntity>> ANT_ARSONIST_SOLDIER = register("ant_arsonist_soldier",
			EntityType.Builder.<AntArsonistSoldierEntity>of(AntArsonistSoldierEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<AntArsonistAlateQueenEntity>> ANT_ARSONIST_ALATE_QUEEN = register("ant_arsonist_alate_queen",
			EntityType.Builder.<AntArsonistAlateQueenEntity>of(AntArsonistAlateQueenEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<AntArsonistDroneEntity>> ANT_ARSONIST_DRONE = register("ant_arsonist_drone",
			EntityType.Builder.<AntArsonistDroneEntity>of(AntArsonistDroneEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<TermiteTunnelerWorkerEntity>> TERMITE_TUNNELER_WORKER = register("termite_tunneler_worker",
			EntityType.Builder.<TermiteTunnelerWorkerEntity>of(TermiteTunnelerWorkerEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<TermiteTunnelerSoldierEntity>> TERMITE_TUNNELER_SOLDIER = register("termite_tunneler_soldier",
			EntityType.Builder.<TermiteTunnelerSoldierEntity>of(TermiteTunnelerSoldierEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<TermiteTunnelerAlateEntity>> TERMITE_TUNNELER_ALATE = register("termite_tunneler_alate",
			EntityType.Builder.<TermiteTunnelerAlateEntity>of(TermiteTunnelerAlateEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<TermiteTunnelerKingEntity>> TERMITE_TUNNELER_KING = register("termite_tunneler_king",
			EntityType.Builder.<TermiteTunnelerKingEntity>of(TermiteTunnelerKingEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<TermiteTunnelerQueenEntity>> TERMITE_TUNNELER_QUEEN = register("termite_tunneler_queen",
			EntityType.Builder.<TermiteTunnelerQueenEntity>of(TermiteTunnelerQueenEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	/**
	 * The entity class is named TORMENTOREntity, while the id is the lowercase tormentor.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<TORMENTOREntity>> TORMENTOR = register("tormentor",
			EntityType.Builder.<TORMENTOREntity>of(TORMENTOREntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<MantisMutilatorEntity>> MANTIS_MUTILATOR = register("mantis_mutilator",
			EntityType.Builder.<MantisMutilatorEntity>of(MantisMutilatorEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<TormentorInitialEntity>> TORMENTOR_INITIAL = register("tormentor_initial",
			EntityType.Builder.<TormentorInitialEntity>of(TormentorInitialEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<TormentorMothSummonEntity>> TORMENTOR_MOTH_SUMMON = register("tormentor_moth_summon",
			EntityType.Builder.<TormentorMothSummonEntity>of(TormentorMothSummonEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<TormentorScorpioidSummonEntity>> TORMENTOR_SCORPIOID_SUMMON = register("tormentor_scorpioid_summon",
			EntityType.Builder.<TormentorScorpioidSummonEntity>of(TormentorScorpioidSummonEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<TormentorVoidlasherSummonEntity>> TORMENTOR_VOIDLASHER_SUMMON = register("tormentor_voidlasher_summon",
			EntityType.Builder.<TormentorVoidlasherSummonEntity>of(TormentorVoidlasherSummonEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<TormentorSummonEntity>> TORMENTOR_SUMMON = register("tormentor_summon",
			EntityType.Builder.<TormentorSummonEntity>of(TormentorSummonEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	/**
	 * Drawn with TormentorSphereLayer, which casts its renderer to TormentorSphereRenderer.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<TormentorSphereEntity>> TORMENTOR_SPHERE = register("tormentor_sphere",
			EntityType.Builder.<TormentorSphereEntity>of(TormentorSphereEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<TormentorCaterpillarEntity>> TORMENTOR_CATERPILLAR = register("tormentor_caterpillar",
			EntityType.Builder.<TormentorCaterpillarEntity>of(TormentorCaterpillarEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<TormentorLarvaeEntity>> TORMENTOR_LARVAE = register("tormentor_larvae",
			EntityType.Builder.<TormentorLarvaeEntity>of(TormentorLarvaeEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	/**
	 * A separate type from TORMENTOR_SPHERE, and TormentorSphereLayer is typed only for
	 * TormentorSphereEntity.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SmallTormentSphereEntity>> SMALL_TORMENT_SPHERE = register("small_torment_sphere",
			EntityType.Builder.<SmallTormentSphereEntity>of(SmallTormentSphereEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderInfestorEntity>> SPIDER_INFESTOR = register("spider_infestor",
			EntityType.Builder.<SpiderInfestorEntity>of(SpiderInfestorEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<SummonSunBlastEntity>> SUMMON_SUN_BLAST = register("summon_sun_blast",
			EntityType.Builder.<SummonSunBlastEntity>of(SummonSunBlastEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<WaspNemesisEntity>> WASP_NEMESIS = register("wasp_nemesis",
			EntityType.Builder.<WaspNemesisEntity>of(WaspNemesisEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<SegmentedBodyEntity>> SEGMENTED_BODY = register("segmented_body",
			EntityType.Builder.<SegmentedBodyEntity>of(SegmentedBodyEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<ArthropleuraAbominationEntity>> ARTHROPLEURA_ABOMINATION = register("arthropleura_abomination",
			EntityType.Builder.<ArthropleuraAbominationEntity>of(ArthropleuraAbominationEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<VenusFlytrapEntity>> VENUS_FLYTRAP = register("venus_flytrap",
			EntityType.Builder.<VenusFlytrapEntity>of(VenusFlytrapEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<FlytrapEntity>> FLYTRAP = register("flytrap",
			EntityType.Builder.<FlytrapEntity>of(FlytrapEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	/**
	 * Its id is also the tamed tarantula profile name that selects AMBUSH_GLOW.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderAmbusherEntity>> SPIDER_AMBUSHER = register("spider_ambusher",
			EntityType.Builder.<SpiderAmbusherEntity>of(SpiderAmbusherEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<SlowLookTestEntity>> SLOW_LOOK_TEST = register("slow_look_test",
			EntityType.Builder.<SlowLookTestEntity>of(SlowLookTestEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<TormentorLaserEntity>> TORMENTOR_LASER = register("tormentor_laser",
			EntityType.Builder.<TormentorLaserEntity>of(TormentorLaserEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<GiantEnemySpiderEntity>> GIANT_ENEMY_SPIDER = register("giant_enemy_spider",
			EntityType.Builder.<GiantEnemySpiderEntity>of(GiantEnemySpiderEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	/**
	 * Its id is also a tamed tarantula profile name; that profile shares AMBUSH_GLOW with
	 * spider_ambusher.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderRecluseEntity>> SPIDER_RECLUSE = register("spider_recluse",
			EntityType.Builder.<SpiderRecluseEntity>of(SpiderRecluseEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<TormentorFlashAnimEntity>> TORMENTOR_FLASH_ANIM = register("tormentor_flash_anim",
			EntityType.Builder.<TormentorFlashAnimEntity>of(TormentorFlashAnimEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderChaserHallucinationEntity>> SPIDER_CHASER_HALLUCINATION = register("spider_chaser_hallucination",
			EntityType.Builder.<SpiderChaserHallucinationEntity>of(SpiderChaserHallucinationEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	/**
	 * The digit stays in the id, so the type is spider_chaser_hallucination_2.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderChaserHallucination2Entity>> SPIDER_CHASER_HALLUCINATION_2 = register("spider_chaser_hallucination_2",
			EntityType.Builder.<SpiderChaserHallucination2Entity>of(SpiderChaserHallucination2Entity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<CaveWebEntity>> CAVE_WEB = register("cave_web",
			EntityType.Builder.<CaveWebEntity>of(CaveWebEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderObstructerEntity>> SPIDER_OBSTRUCTER = register("spider_obstructer",
			EntityType.Builder.<SpiderObstructerEntity>of(SpiderObstructerEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	/**
	 * Despite the name, this holder is built with MONSTER and a 0.8 box, and registerAttributes
	 * gives it default attributes.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<HornetProjectileEntity>> HORNET_PROJECTILE = register("hornet_projectile",
			EntityType.Builder.<HornetProjectileEntity>of(HornetProjectileEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<TormentorTestEntity>> TORMENTOR_TEST = register("tormentor_test",
			EntityType.Builder.<TormentorTestEntity>of(TormentorTestEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderChaserHallucination3Entity>> SPIDER_CHASER_HALLUCINATION_3 = register("spider_chaser_hallucination_3",
			EntityType.Builder.<SpiderChaserHallucination3Entity>of(SpiderChaserHallucination3Entity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	/**
	 * Drawn with SpiderLungerLayer, which has its own lunger glow texture.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderLungerEntity>> SPIDER_LUNGER = register("spider_lunger",
			EntityType.Builder.<SpiderLungerEntity>of(SpiderLungerEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<StickBugEntity>> STICK_BUG = register("stick_bug",
			EntityType.Builder.<StickBugEntity>of(StickBugEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	/**
	 * Ids for the numbered tiers keep an underscore before the digit, as in tormentor_t_2,
	 * following the field name.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<TormentorT2Entity>> TORMENTOR_T_2 = register("tormentor_t_2",
			EntityType.Builder.<TormentorT2Entity>of(TormentorT2Entity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<TormentorT3Entity>> TORMENTOR_T_3 = register("tormentor_t_3",
			EntityType.Builder.<TormentorT3Entity>of(TormentorT3Entity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<TormentorT4Entity>> TORMENTOR_T_4 = register("tormentor_t_4",
			EntityType.Builder.<TormentorT4Entity>of(TormentorT4Entity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<TormentorT5Entity>> TORMENTOR_T_5 = register("tormentor_t_5",
			EntityType.Builder.<TormentorT5Entity>of(TormentorT5Entity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<TormentorShieldEntity>> TORMENTOR_SHIELD = register("tormentor_shield",
			EntityType.Builder.<TormentorShieldEntity>of(TormentorShieldEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderMatriarchEntity>> SPIDER_MATRIARCH = register("spider_matriarch",
			EntityType.Builder.<SpiderMatriarchEntity>of(SpiderMatriarchEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	/**
	 * Drawn with SpiderMatriarchLarvaeLayer, whose glow texture is separate from the smaller
	 * larvae's.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderMatriarchLarvaeEntity>> SPIDER_MATRIARCH_LARVAE = register("spider_matriarch_larvae",
			EntityType.Builder.<SpiderMatriarchLarvaeEntity>of(SpiderMatriarchLarvaeEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<ArachnoidTrisectorEntity>> ARACHNOID_TRISECTOR = register("arachnoid_trisector",
			EntityType.Builder.<ArachnoidTrisectorEntity>of(ArachnoidTrisectorEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<DiabolosDecimatorEntity>> DIABOLOS_DECIMATOR = register("diabolos_decimator",
			EntityType.Builder.<DiabolosDecimatorEntity>of(DiabolosDecimatorEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	/**
	 * Registered as MONSTER with a 0.8 box, unlike LANVIREL_DISPLAY_ENTITY below, which is MISC
	 * with a 0.5 box.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderRecluseDisplayEntity>> SPIDER_RECLUSE_DISPLAY = register("spider_recluse_display",
			EntityType.Builder.<SpiderRecluseDisplayEntity>of(SpiderRecluseDisplayEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<ArachnoidTimeCloneEntity>> ARACHNOID_TIME_CLONE = register("arachnoid_time_clone",
			EntityType.Builder.<ArachnoidTimeCloneEntity>of(ArachnoidTimeCloneEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<ArachnoidShadowCloneEntity>> ARACHNOID_SHADOW_CLONE = register("arachnoid_shadow_clone",
			EntityType.Builder.<ArachnoidShadowCloneEntity>of(ArachnoidShadowCloneEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	/**
	 * Built the same way as HORNET_PROJECTILE: MONSTER, a 0.8 box, and default attributes from
	 * registerAttributes.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<NemesisProjectileEntity>> NEMESIS_PROJECTILE = register("nemesis_projectile",
			EntityType.Builder.<NemesisProjectileEntity>of(NemesisProjectileEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderSinkerEntity>> SPIDER_SINKER = register("spider_sinker",
			EntityType.Builder.<SpiderSinkerEntity>of(SpiderSinkerEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<DiabolosDecimatorCloneEntity>> DIABOLOS_DECIMATOR_CLONE = register("diabolos_decimator_clone",
			EntityType.Builder.<DiabolosDecimatorCloneEntity>of(DiabolosDecimatorCloneEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<EntropyConduitEntity>> ENTROPY_CONDUIT = register("entropy_conduit",
			EntityType.Builder.<EntropyConduitEntity>of(EntropyConduitEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<DiabolosShadowCloneEntity>> DIABOLOS_SHADOW_CLONE = register("diabolos_shadow_clone",
			EntityType.Builder.<DiabolosShadowCloneEntity>of(DiabolosShadowCloneEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<SpiderColossusEntity>> SPIDER_COLOSSUS = register("spider_colossus",
			EntityType.Builder.<SpiderColossusEntity>of(SpiderColossusEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<SwarmSummonEntity>> SWARM_SUMMON = register("swarm_summon",
			EntityType.Builder.<SwarmSummonEntity>of(SwarmSummonEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	public static final DeferredHolder<EntityType<?>, EntityType<ScorpionImpalerEntity>> SCORPION_IMPALER = register("scorpion_impaler",
			EntityType.Builder.<ScorpionImpalerEntity>of(ScorpionImpalerEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F));
	/**
	 * From here to the end every type is MISC with a 0.5 by 0.5 box. registerAttributes casts
	 * these to living types too, since only the brood projectile is skipped.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<AnyDimensionSpawnerEntity>> ANY_DIMENSION_SPAWNER = register("any_dimension_spawner",
			EntityType.Builder.<AnyDimensionSpawnerEntity>of(AnyDimensionSpawnerEntity::new, MobCategory.MISC).sized(0.5F, 0.5F));
	public static final DeferredHolder<EntityType<?>, EntityType<CrawlingRandomEntity>> CRAWLING_RANDOM = register("crawling_random",
			EntityType.Builder.<CrawlingRandomEntity>of(CrawlingRandomEntity::new, MobCategory.MISC).sized(0.5F, 0.5F));
	public static final DeferredHolder<EntityType<?>, EntityType<DungeonTriggerEntity>> DUNGEON_TRIGGER = register("dungeon_trigger",
			EntityType.Builder.<DungeonTriggerEntity>of(DungeonTriggerEntity::new, MobCategory.MISC).sized(0.5F, 0.5F));
	public static final DeferredHolder<EntityType<?>, EntityType<InsaneModeSpawnsEntity>> INSANE_MODE_SPAWNS = register("insane_mode_spawns",
			EntityType.Builder.<InsaneModeSpawnsEntity>of(InsaneModeSpawnsEntity::new, MobCategory.MISC).sized(0.5F, 0.5F));
	/**
	 * The id is lanvirel_display_entity, with the repeated "entity" from the class name.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<LanvirelDisplayEntityEntity>> LANVIREL_DISPLAY_ENTITY = register("lanvirel_display_entity",
			EntityType.Builder.<LanvirelDisplayEntityEntity>of(LanvirelDisplayEntityEntity::new, MobCategory.MISC).sized(0.5F, 0.5F));
	/**
	 * The class name is written RandomLanviRelEntity, and its id keeps an underscore at that
	 * break.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<RandomLanviRelEntity>> RANDOM_LANVI_REL = register("random_lanvi_rel",
			EntityType.Builder.<RandomLanviRelEntity>of(RandomLanviRelEntity::new, MobCategory.MISC).sized(0.5F, 0.5F));
	public static final DeferredHolder<EntityType<?>, EntityType<RandomTermiteEntity>> RANDOM_TERMITE = register("random_termite",
			EntityType.Builder.<RandomTermiteEntity>of(RandomTermiteEntity::new, MobCategory.MISC).sized(0.5F, 0.5F));
	public static final DeferredHolder<EntityType<?>, EntityType<SinkholePortalEntity>> SINKHOLE_PORTAL = register("sinkhole_portal",
			EntityType.Builder.<SinkholePortalEntity>of(SinkholePortalEntity::new, MobCategory.MISC).sized(0.5F, 0.5F));
	public static final DeferredHolder<EntityType<?>, EntityType<TimeDistortionWaveEntity>> TIME_DISTORTION_WAVE = register("time_distortion_wave",
			EntityType.Builder.<TimeDistortionWaveEntity>of(TimeDistortionWaveEntity::new, MobCategory.MISC).sized(0.5F, 0.5F));
	/**
	 * A separate MISC type from TORMENTOR, with its own 0.5 box.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<TormentorHitboxEntity>> TORMENTOR_HITBOX = register("tormentor_hitbox",
			EntityType.Builder.<TormentorHitboxEntity>of(TormentorHitboxEntity::new, MobCategory.MISC).sized(0.5F, 0.5F));
	public static final DeferredHolder<EntityType<?>, EntityType<WarpStaffDirectionEntity>> WARP_STAFF_DIRECTION = register("warp_staff_direction",
			EntityType.Builder.<WarpStaffDirectionEntity>of(WarpStaffDirectionEntity::new, MobCategory.MISC).sized(0.5F, 0.5F));
	public static final DeferredHolder<EntityType<?>, EntityType<RepellantEntity>> REPELLANT = register("repellant",
			EntityType.Builder.<RepellantEntity>of(RepellantEntity::new, MobCategory.MISC).sized(0.5F, 0.5F));
	/**
	 * WEB_HARNESS and WEB_HARNESS_DOWN are distinct types with distinct classes, even though both
	 * share the same MISC category and 0.5 box.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<WebHarnessEntity>> WEB_HARNESS = register("web_harness",
			EntityType.Builder.<WebHarnessEntity>of(WebHarnessEntity::new, MobCategory.MISC).sized(0.5F, 0.5F));
	public static final DeferredHolder<EntityType<?>, EntityType<WebHarnessDownEntity>> WEB_HARNESS_DOWN = register("web_harness_down",
			EntityType.Builder.<WebHarnessDownEntity>of(WebHarnessDownEntity::new, MobCategory.MISC).sized(0.5F, 0.5F));
	public static final DeferredHolder<EntityType<?>, EntityType<SphereAnimEntity>> SPHERE_ANIM = register("sphere_anim",
			EntityType.Builder.<SphereAnimEntity>of(SphereAnimEntity::new, MobCategory.MISC).sized(0.5F, 0.5F));
	/**
	 * The last declaration; any new holder added below it still registers, provided it comes after
	 * REGISTRY.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<AscendSphereAnimEntity>> ASCEND_SPHERE_ANIM = register("ascend_sphere_anim",
			EntityType.Builder.<AscendSphereAnimEntity>of(AscendSphereAnimEntity::new, MobCategory.MISC).sized(0.5F, 0.5F));

	/**
	 * The id and the builder are both captured in the supplier, so build runs only when the
	 * registry event fires. The name is handed to build as well, which keeps the two values
	 * identical.
	 */
	private static <T extends Entity> DeferredHolder<EntityType<?>, EntityType<T>> register(String name, EntityType.Builder<T> builder) {
		return REGISTRY.register(name, () -> builder.build(name));
	}

	/** Every type but the projectile is a mob, and a living type needs default attributes to be created. */
	@SuppressWarnings("unchecked")
	public static void registerAttributes(EntityAttributeCreationEvent event) {
		// A fresh attribute set is built for each entry rather than shared. entry.get() is safe
		// here because NeoForge fires the attribute event after entity registration.
		for (DeferredHolder<EntityType<?>, ? extends EntityType<?>> entry : REGISTRY.getEntries())
			if (entry != SPIDER_BROOD_PROJECTILE)
				event.put((EntityType<? extends LivingEntity>) entry.get(), LanvirelGeoMob.createAttributes().build());
	}
}
