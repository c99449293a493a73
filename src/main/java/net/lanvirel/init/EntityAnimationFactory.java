/*
 * Drives client-side animation for the mod's entities by hooking the per-entity tick event. Before
 * each entity ticks, NeoForge calls onEntityTick, which drops events from the logical server. It
 * then tests the ticking entity against a fixed list of entity classes and, for each class it
 * belongs to, calls that entity's own applyPortableBuiltinAnimation. The class holds no state: any
 * animation data lives in the entity objects, and this handler only decides which ones get the
 * call on a given tick. Registration comes from the annotation alone, so no setup call has to run
 * first.
 */
package net.lanvirel.init;

import net.lanvirel.entity.AntArsonistAlateQueenEntity;
import net.lanvirel.entity.AntArsonistDroneEntity;
import net.lanvirel.entity.AntArsonistEntity;
import net.lanvirel.entity.AntArsonistSoldierEntity;
import net.lanvirel.entity.AntArsonistWorkerEntity;
import net.lanvirel.entity.ArachnoidShadowCloneEntity;
import net.lanvirel.entity.ArachnoidTimeCloneEntity;
import net.lanvirel.entity.ArachnoidTrisectorEntity;
import net.lanvirel.entity.ArthropleuraAbominationEntity;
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
import net.lanvirel.entity.DiabolosDecimatorCloneEntity;
import net.lanvirel.entity.DiabolosDecimatorEntity;
import net.lanvirel.entity.DiabolosShadowCloneEntity;
import net.lanvirel.entity.DraconicCloneEntity;
import net.lanvirel.entity.DraconicFlyStalkEntity;
import net.lanvirel.entity.DragonflyDreadnoughtEntity;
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
import net.lanvirel.entity.InvisibleStalkerEntity;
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
import net.lanvirel.entity.SkyStalkerEntity;
import net.lanvirel.entity.SlowLookTestEntity;
import net.lanvirel.entity.SmallTormentSphereEntity;
import net.lanvirel.entity.SmallWebEntity;
import net.lanvirel.entity.SolifugeSkulkerEntity;
import net.lanvirel.entity.SpiderAmbusherEntity;
import net.lanvirel.entity.SpiderBroodEntity;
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
import net.lanvirel.entity.TinyCentipedeBreacherEntity;
import net.lanvirel.entity.TormentorCaterpillarEntity;
import net.lanvirel.entity.TormentorFlashAnimEntity;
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
import net.lanvirel.entity.WaspNemesisEntity;
import net.lanvirel.entity.WebFunnelEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * With no bus or side given, the annotation has NeoForge register the static handler on whatever
 * side the mod loads on, a dedicated server included. The client check inside the method is what
 * keeps the work client-only. No instance of the class is ever created for this.
 */
@EventBusSubscriber
public class EntityAnimationFactory {
	/**
	 * The method must stay public and static and take exactly one event parameter. Registration
	 * through the annotated class finds handlers by these traits, and the parameter type alone
	 * selects which event is delivered.
	 */
	@SubscribeEvent
	public static void onEntityTick(EntityTickEvent.Pre event) {
		// A null event or a null entity ends the method, and so does any tick on the logical
		// server, where level().isClientSide() is false. The null tests come first so that level()
		// is never called on a null entity. In single-player both sides run in one process, so an
		// entity's server copy is filtered here and only its client copy reaches the checks below.
		if (event == null || event.getEntity() == null || !event.getEntity().level().isClientSide())
			return;
		// Each check binds a pattern variable scoped to its own if body, so the name entity can be
		// reused in every branch. The tests are separate ifs rather than an else-if chain. An
		// entity that is an instance of two listed classes therefore gets the call once for each
		// match, in the order the branches appear.
		if (event.getEntity() instanceof SpiderMothDwellerEntity entity) {
			// The call is made through the concrete type bound by the pattern, so each class
			// supplies its own applyPortableBuiltinAnimation. The handler passes no arguments and
			// discards any return value.
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof SpiderMothLarvaeEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof MothShadowCloneEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof SpiderLarvaeEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof SpiderLarvaeTinyEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof LongLegsEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof LongLegsTinyEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof DwellerSleepSpawnerEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof CentipedeStalkerEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof BloodWormEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof BeetleTickMiteEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof PureStalkingEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof RushScareEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof SpiderBroodEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof SkyStalkerEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof SpiderFlatEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		// Every client tick of every entity, vanilla ones included, walks the whole list of
		// instanceof tests. An entity that matches none costs only the failed tests. Because the
		// list is flat, that cost grows by one test for each class added.
		if (event.getEntity() instanceof CentipedeEvictorEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof CentipedeEvictorLarvaeEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof TinyCentipedeBreacherEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof SpiderLurkerEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof InvisibleStalkerEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof SpiderFunnelEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof WebFunnelEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof SpiderGoliathEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof SilverfishSpectreEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof TamedTarantulaEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof HornetHarbingerEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof HornetHarbingerGiantEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof MosquitoMorbidityEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		// An object's runtime class never changes, so a call made in an earlier branch cannot
		// alter which later branches match the same entity.
		if (event.getEntity() instanceof SpiderMothSummonEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof LongLegsFlyEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof ScorpioidBloodlusterEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof ScorpioidCloneEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof ScorpioidInitialEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof SpiderMothSummonLarvaeEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof ScorpioidChaserHallucinationEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof AntArsonistEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof LocustLandscourgeEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof SpiderProwlerEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		// Each class named in a test must be a subtype of Entity, or an interface, for the
		// instanceof pattern to compile against getEntity()'s type. Whether the class is a mob
		// plays no part.
		if (event.getEntity() instanceof GiantWebEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof SpiderJumpEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof FlyFestererEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof SpiderMothEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof ScorpioidShadowCloneEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof ButterflyBewitcherGiantEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof MillipedeMarauderEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof MaggotLarvaeEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof RoachRiverspawnEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof DraconicCloneEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof ButterflyBewitcherEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof DragonflyDreadnoughtEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof VoidlasherShadowCloneEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof SpiderSnatcherEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof CrabConstrictorEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof MothMoontrackerEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof ScorpionStrikerEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof SmallWebEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof SolifugeSkulkerEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof EnormousSpiderHallucinationEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof CrabLarvaeEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof DraconicFlyStalkEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof BeetleBulwarkEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof ScarabSummonEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof SpiderReaperEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		// Several listed classes share name prefixes. If one extends another, the overlap rule
		// above applies and that entity gets the call twice per tick, so check the class hierarchy
		// before adding a branch for a subclass.
		if (event.getEntity() instanceof AntArsonistWorkerEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof AntArsonistSoldierEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof AntArsonistAlateQueenEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof AntArsonistDroneEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof TermiteTunnelerWorkerEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof TermiteTunnelerSoldierEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof TermiteTunnelerAlateEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof TermiteTunnelerKingEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof TermiteTunnelerQueenEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		// The name is matched exactly as written. Java type names are case-sensitive, so this test
		// is distinct from the Tormentor-prefixed classes around it.
		if (event.getEntity() instanceof TORMENTOREntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof MantisMutilatorEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof TormentorInitialEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof TormentorMothSummonEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof TormentorScorpioidSummonEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof TormentorVoidlasherSummonEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof TormentorSummonEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		// The handler keeps no reference to the entity after returning and re-tests from scratch
		// each tick. An entity gets calls from its first client tick and stops getting them once
		// it no longer ticks.
		if (event.getEntity() instanceof TormentorSphereEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof TormentorCaterpillarEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof TormentorLarvaeEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof SmallTormentSphereEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof SpiderInfestorEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof SummonSunBlastEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof WaspNemesisEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		// Adding a class here needs both an import above and a branch of this shape. The class
		// must also declare an accessible, no-argument applyPortableBuiltinAnimation, or this file
		// will not compile.
		if (event.getEntity() instanceof SegmentedBodyEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof ArthropleuraAbominationEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof VenusFlytrapEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof FlytrapEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof SpiderAmbusherEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof SlowLookTestEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof TormentorLaserEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof GiantEnemySpiderEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof SpiderRecluseEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof TormentorFlashAnimEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof SpiderChaserHallucinationEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof SpiderChaserHallucination2Entity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof CaveWebEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof SpiderObstructerEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		// Branch order matters only for an entity that matches several tests. For one that matches
		// a single test, moving its branch changes nothing, so new branches can simply be appended
		// at the end.
		if (event.getEntity() instanceof HornetProjectileEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof TormentorTestEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof SpiderChaserHallucination3Entity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof SpiderLungerEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof StickBugEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		// Each numbered variant gets its own test, because a pattern match covers only the named
		// class and its subclasses, never sibling classes.
		if (event.getEntity() instanceof TormentorT2Entity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof TormentorT3Entity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof TormentorT4Entity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof TormentorT5Entity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof TormentorShieldEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof SpiderMatriarchEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof SpiderMatriarchLarvaeEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof ArachnoidTrisectorEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof DiabolosDecimatorEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof SpiderRecluseDisplayEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof ArachnoidTimeCloneEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof ArachnoidShadowCloneEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		// Removing a branch means this handler no longer calls the method for that class, and
		// nothing else in this file makes the call instead.
		if (event.getEntity() instanceof NemesisProjectileEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof SpiderSinkerEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof DiabolosDecimatorCloneEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof EntropyConduitEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof DiabolosShadowCloneEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof SpiderColossusEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		if (event.getEntity() instanceof SwarmSummonEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
		// This is the final test. No branch returns early, so every test runs even after a match,
		// and an entity matching none leaves the handler with nothing done.
		if (event.getEntity() instanceof ScorpionImpalerEntity entity) {
			entity.applyPortableBuiltinAnimation();
		}
	}
}
