/*
 * Hooks the mod's client-only setup into NeoForge's mod event bus. It gives a long list of the
 * mod's entity types a renderer factory and gives one model layer its definition. The game fires
 * both registration events while setting up the client. Each static handler receives only its own
 * event type, so neither depends on the other running first within this class. Registration only
 * records factories and suppliers; the game calls them later, when it builds its renderers and
 * bakes model layers, so no renderer or model object is created while these methods run.
 */
package net.lanvirel.client;

import net.lanvirel.client.model.ModelSpiderMothEntity;
import net.lanvirel.client.renderer.*;
import net.lanvirel.client.renderer.AntArsonistAlateQueenRenderer;
import net.lanvirel.client.renderer.AntArsonistDroneRenderer;
import net.lanvirel.client.renderer.AntArsonistRenderer;
import net.lanvirel.client.renderer.AntArsonistSoldierRenderer;
import net.lanvirel.client.renderer.AntArsonistWorkerRenderer;
import net.lanvirel.client.renderer.ArachnoidShadowCloneRenderer;
import net.lanvirel.client.renderer.ArachnoidTimeCloneRenderer;
import net.lanvirel.client.renderer.ArachnoidTrisectorRenderer;
import net.lanvirel.client.renderer.ArthropleuraAbominationRenderer;
import net.lanvirel.client.renderer.BeetleBulwarkRenderer;
import net.lanvirel.client.renderer.BeetleTickMiteRenderer;
import net.lanvirel.client.renderer.BloodWormRenderer;
import net.lanvirel.client.renderer.ButterflyBewitcherGiantRenderer;
import net.lanvirel.client.renderer.ButterflyBewitcherRenderer;
import net.lanvirel.client.renderer.CaveWebRenderer;
import net.lanvirel.client.renderer.CentipedeEvictorLarvaeRenderer;
import net.lanvirel.client.renderer.CentipedeEvictorRenderer;
import net.lanvirel.client.renderer.CentipedeStalkerRenderer;
import net.lanvirel.client.renderer.CrabConstrictorRenderer;
import net.lanvirel.client.renderer.CrabLarvaeRenderer;
import net.lanvirel.client.renderer.DiabolosDecimatorCloneRenderer;
import net.lanvirel.client.renderer.DiabolosDecimatorRenderer;
import net.lanvirel.client.renderer.DiabolosShadowCloneRenderer;
import net.lanvirel.client.renderer.DraconicCloneRenderer;
import net.lanvirel.client.renderer.DraconicFlyStalkRenderer;
import net.lanvirel.client.renderer.DragonflyDreadnoughtRenderer;
import net.lanvirel.client.renderer.DwellerSleepSpawnerRenderer;
import net.lanvirel.client.renderer.EnormousSpiderHallucinationRenderer;
import net.lanvirel.client.renderer.EntropyConduitRenderer;
import net.lanvirel.client.renderer.FlyFestererRenderer;
import net.lanvirel.client.renderer.FlytrapRenderer;
import net.lanvirel.client.renderer.GiantEnemySpiderRenderer;
import net.lanvirel.client.renderer.GiantWebRenderer;
import net.lanvirel.client.renderer.HornetHarbingerGiantRenderer;
import net.lanvirel.client.renderer.HornetHarbingerRenderer;
import net.lanvirel.client.renderer.HornetProjectileRenderer;
import net.lanvirel.client.renderer.InvisibleStalkerRenderer;
import net.lanvirel.client.renderer.LocustLandscourgeRenderer;
import net.lanvirel.client.renderer.LongLegsFlyRenderer;
import net.lanvirel.client.renderer.LongLegsRenderer;
import net.lanvirel.client.renderer.LongLegsTinyRenderer;
import net.lanvirel.client.renderer.MaggotLarvaeRenderer;
import net.lanvirel.client.renderer.MantisMutilatorRenderer;
import net.lanvirel.client.renderer.MillipedeMarauderRenderer;
import net.lanvirel.client.renderer.MosquitoMorbidityRenderer;
import net.lanvirel.client.renderer.MothMoontrackerRenderer;
import net.lanvirel.client.renderer.MothShadowCloneRenderer;
import net.lanvirel.client.renderer.NemesisProjectileRenderer;
import net.lanvirel.client.renderer.PureStalkingRenderer;
import net.lanvirel.client.renderer.RoachRiverspawnRenderer;
import net.lanvirel.client.renderer.RushScareRenderer;
import net.lanvirel.client.renderer.ScarabSummonRenderer;
import net.lanvirel.client.renderer.ScorpioidBloodlusterRenderer;
import net.lanvirel.client.renderer.ScorpioidChaserHallucinationRenderer;
import net.lanvirel.client.renderer.ScorpioidCloneRenderer;
import net.lanvirel.client.renderer.ScorpioidInitialRenderer;
import net.lanvirel.client.renderer.ScorpioidShadowCloneRenderer;
import net.lanvirel.client.renderer.ScorpionImpalerRenderer;
import net.lanvirel.client.renderer.ScorpionStrikerRenderer;
import net.lanvirel.client.renderer.SegmentedBodyRenderer;
import net.lanvirel.client.renderer.SilverfishSpectreRenderer;
import net.lanvirel.client.renderer.SkyStalkerRenderer;
import net.lanvirel.client.renderer.SlowLookTestRenderer;
import net.lanvirel.client.renderer.SmallTormentSphereRenderer;
import net.lanvirel.client.renderer.SmallWebRenderer;
import net.lanvirel.client.renderer.SolifugeSkulkerRenderer;
import net.lanvirel.client.renderer.SpiderAmbusherRenderer;
import net.lanvirel.client.renderer.SpiderBroodRenderer;
import net.lanvirel.client.renderer.SpiderChaserHallucination2Renderer;
import net.lanvirel.client.renderer.SpiderChaserHallucination3Renderer;
import net.lanvirel.client.renderer.SpiderChaserHallucinationRenderer;
import net.lanvirel.client.renderer.SpiderColossusRenderer;
import net.lanvirel.client.renderer.SpiderFlatRenderer;
import net.lanvirel.client.renderer.SpiderFunnelRenderer;
import net.lanvirel.client.renderer.SpiderGoliathRenderer;
import net.lanvirel.client.renderer.SpiderInfestorRenderer;
import net.lanvirel.client.renderer.SpiderJumpRenderer;
import net.lanvirel.client.renderer.SpiderLarvaeRenderer;
import net.lanvirel.client.renderer.SpiderLarvaeTinyRenderer;
import net.lanvirel.client.renderer.SpiderLungerRenderer;
import net.lanvirel.client.renderer.SpiderLurkerRenderer;
import net.lanvirel.client.renderer.SpiderMatriarchLarvaeRenderer;
import net.lanvirel.client.renderer.SpiderMatriarchRenderer;
import net.lanvirel.client.renderer.SpiderMothDwellerRenderer;
import net.lanvirel.client.renderer.SpiderMothLarvaeRenderer;
import net.lanvirel.client.renderer.SpiderMothRenderer;
import net.lanvirel.client.renderer.SpiderMothSummonLarvaeRenderer;
import net.lanvirel.client.renderer.SpiderMothSummonRenderer;
import net.lanvirel.client.renderer.SpiderObstructerRenderer;
import net.lanvirel.client.renderer.SpiderProwlerRenderer;
import net.lanvirel.client.renderer.SpiderReaperRenderer;
import net.lanvirel.client.renderer.SpiderRecluseDisplayRenderer;
import net.lanvirel.client.renderer.SpiderRecluseRenderer;
import net.lanvirel.client.renderer.SpiderSinkerRenderer;
import net.lanvirel.client.renderer.SpiderSnatcherRenderer;
import net.lanvirel.client.renderer.StickBugRenderer;
import net.lanvirel.client.renderer.SummonSunBlastRenderer;
import net.lanvirel.client.renderer.SwarmSummonRenderer;
import net.lanvirel.client.renderer.TORMENTORRenderer;
import net.lanvirel.client.renderer.TamedTarantulaRenderer;
import net.lanvirel.client.renderer.TermiteTunnelerAlateRenderer;
import net.lanvirel.client.renderer.TermiteTunnelerKingRenderer;
import net.lanvirel.client.renderer.TermiteTunnelerQueenRenderer;
import net.lanvirel.client.renderer.TermiteTunnelerSoldierRenderer;
import net.lanvirel.client.renderer.TermiteTunnelerWorkerRenderer;
import net.lanvirel.client.renderer.TinyCentipedeBreacherRenderer;
import net.lanvirel.client.renderer.TormentorCaterpillarRenderer;
import net.lanvirel.client.renderer.TormentorFlashAnimRenderer;
import net.lanvirel.client.renderer.TormentorInitialRenderer;
import net.lanvirel.client.renderer.TormentorLarvaeRenderer;
import net.lanvirel.client.renderer.TormentorLaserRenderer;
import net.lanvirel.client.renderer.TormentorMothSummonRenderer;
import net.lanvirel.client.renderer.TormentorScorpioidSummonRenderer;
import net.lanvirel.client.renderer.TormentorShieldRenderer;
import net.lanvirel.client.renderer.TormentorSphereRenderer;
import net.lanvirel.client.renderer.TormentorSummonRenderer;
import net.lanvirel.client.renderer.TormentorT2Renderer;
import net.lanvirel.client.renderer.TormentorT3Renderer;
import net.lanvirel.client.renderer.TormentorT4Renderer;
import net.lanvirel.client.renderer.TormentorT5Renderer;
import net.lanvirel.client.renderer.TormentorTestRenderer;
import net.lanvirel.client.renderer.TormentorVoidlasherSummonRenderer;
import net.lanvirel.client.renderer.VenusFlytrapRenderer;
import net.lanvirel.client.renderer.VoidlasherShadowCloneRenderer;
import net.lanvirel.client.renderer.WaspNemesisRenderer;
import net.lanvirel.client.renderer.WebFunnelRenderer;
import net.lanvirel.init.LanvirelModEntities;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Dist.CLIENT keeps this subscriber from being registered on a dedicated server, where the client
 * renderer and model classes it references are absent. bus = MOD is required because both
 * EntityRenderersEvent subtypes are posted on the mod bus, so putting this class on the game bus
 * would leave both handlers uncalled. The modid ties the subscription to this mod's own bus.
 */
@EventBusSubscriber(modid = "lanvirel", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public class AnimatedEntityRenderers {

    @SubscribeEvent
    public static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each line pairs one entity type with a constructor reference acting as its
        // EntityRendererProvider. The constructor must accept an EntityRendererProvider.Context,
        // and the renderer's entity type parameter must fit the entity's class; the generic
        // signature checks this at compile time. Pairings follow the code, not the names:
        // DRACONIC_VOIDLASHER here is drawn by SpiderMothDwellerRenderer.
        event.registerEntityRenderer(LanvirelModEntities.DRACONIC_VOIDLASHER.get(), SpiderMothDwellerRenderer::new);
        // Every get() call must yield the registered EntityType when this handler runs. The
        // renderer event is fired after registries are filled, which is what makes resolving all
        // these entries inside the handler valid.
        event.registerEntityRenderer(LanvirelModEntities.SPIDER_MOTH_LARVAE.get(), SpiderMothLarvaeRenderer::new);
        // Providers are stored keyed by entity type, so the order of these lines does not change
        // the result. A second line for the same type would replace the first rather than add a
        // second renderer.
        event.registerEntityRenderer(LanvirelModEntities.MOTH_SHADOW_CLONE.get(), MothShadowCloneRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SPIDER_LARVAE.get(), SpiderLarvaeRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SPIDER_LARVAE_TINY.get(), SpiderLarvaeTinyRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.LONG_LEGS.get(), LongLegsRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.LONG_LEGS_TINY.get(), LongLegsTinyRenderer::new);
        // The factory is not run here. The game invokes it again each time it rebuilds its
        // renderers, for example on a resource reload, so a renderer constructor must cope with
        // being called more than once.
        event.registerEntityRenderer(LanvirelModEntities.DWELLER_SLEEP_SPAWNER.get(), DwellerSleepSpawnerRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.CENTIPEDE_STALKER.get(), CentipedeStalkerRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.BLOOD_WORM.get(), BloodWormRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.BEETLE_TICK_MITE.get(), BeetleTickMiteRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.PURE_STALKING.get(), PureStalkingRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.RUSH_SCARE.get(), RushScareRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SPIDER_BROOD.get(), SpiderBroodRenderer::new);
        // SPIDER_BROOD_PROJECTILE is the only type in this method given the vanilla
        // ThrownItemRenderer instead of one of the mod's renderers. That renderer draws the entity
        // as the flat item it supplies, facing the camera. Its generic bound therefore requires
        // the entity class to implement ItemSupplier, or this line would not compile.
        event.registerEntityRenderer(LanvirelModEntities.SPIDER_BROOD_PROJECTILE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SKY_STALKER.get(), SkyStalkerRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SPIDER_FLAT.get(), SpiderFlatRenderer::new);
        // CENTIPEDE_EVICTOR and its larvae are separate types with separate providers. Lookup is
        // by exact EntityType, not by entity class or superclass, so a larva does not inherit its
        // parent's renderer and needs its own entry.
        event.registerEntityRenderer(LanvirelModEntities.CENTIPEDE_EVICTOR.get(), CentipedeEvictorRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.CENTIPEDE_EVICTOR_LARVAE.get(), CentipedeEvictorLarvaeRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.TINY_CENTIPEDE_BREACHER.get(), TinyCentipedeBreacherRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SPIDER_LURKER.get(), SpiderLurkerRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.INVISIBLE_STALKER.get(), InvisibleStalkerRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SPIDER_FUNNEL.get(), SpiderFunnelRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.WEB_FUNNEL.get(), WebFunnelRenderer::new);
        // The Context passed to each constructor exposes the baked model set, the item and block
        // renderers and the font. A renderer therefore builds its models from that object rather
        // than holding any state from this class.
        event.registerEntityRenderer(LanvirelModEntities.SPIDER_GOLIATH.get(), SpiderGoliathRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SILVERFISH_SPECTRE.get(), SilverfishSpectreRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.TAMED_TARANTULA.get(), TamedTarantulaRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.HORNET_HARBINGER.get(), HornetHarbingerRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.HORNET_HARBINGER_GIANT.get(), HornetHarbingerGiantRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.MOSQUITO_MORBIDITY.get(), MosquitoMorbidityRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SPIDER_MOTH_SUMMON.get(), SpiderMothSummonRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.LONG_LEGS_FLY.get(), LongLegsFlyRenderer::new);
        // The chosen provider only affects how the client draws the type. Spawning, collision and
        // behaviour stay with the entity class, so swapping a renderer here cannot change gameplay
        // on the server.
        event.registerEntityRenderer(LanvirelModEntities.SCORPIOID_BLOODLUSTER.get(), ScorpioidBloodlusterRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SCORPIOID_CLONE.get(), ScorpioidCloneRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SCORPIOID_INITIAL.get(), ScorpioidInitialRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SPIDER_MOTH_SUMMON_LARVAE.get(), SpiderMothSummonLarvaeRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SCORPIOID_CHASER_HALLUCINATION.get(), ScorpioidChaserHallucinationRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.ANT_ARSONIST.get(), AntArsonistRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.LOCUST_LANDSCOURGE.get(), LocustLandscourgeRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SPIDER_PROWLER.get(), SpiderProwlerRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.GIANT_WEB.get(), GiantWebRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SPIDER_JUMP.get(), SpiderJumpRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.FLY_FESTERER.get(), FlyFestererRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SPIDER_MOTH.get(), SpiderMothRenderer::new);
        // Several clone types, such as SCORPIOID_CLONE, SCORPIOID_SHADOW_CLONE and the later
        // voidlasher, arachnoid and diabolos clones, each have their own renderer class. Restyling
        // one of them means editing only the class registered for it here.
        event.registerEntityRenderer(LanvirelModEntities.SCORPIOID_SHADOW_CLONE.get(), ScorpioidShadowCloneRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.BUTTERFLY_BEWITCHER_GIANT.get(), ButterflyBewitcherGiantRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.MILLIPEDE_MARAUDER.get(), MillipedeMarauderRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.MAGGOT_LARVAE.get(), MaggotLarvaeRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.ROACH_RIVERSPAWN.get(), RoachRiverspawnRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.DRACONIC_CLONE.get(), DraconicCloneRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.BUTTERFLY_BEWITCHER.get(), ButterflyBewitcherRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.DRAGONFLY_DREADNOUGHT.get(), DragonflyDreadnoughtRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.VOIDLASHER_SHADOW_CLONE.get(), VoidlasherShadowCloneRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SPIDER_SNATCHER.get(), SpiderSnatcherRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.CRAB_CONSTRICTOR.get(), CrabConstrictorRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.MOTH_MOONTRACKER.get(), MothMoontrackerRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SCORPION_STRIKER.get(), ScorpionStrikerRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SMALL_WEB.get(), SmallWebRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SOLIFUGE_SKULKER.get(), SolifugeSkulkerRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.ENORMOUS_SPIDER_HALLUCINATION.get(), EnormousSpiderHallucinationRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.CRAB_LARVAE.get(), CrabLarvaeRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.DRACONIC_FLY_STALK.get(), DraconicFlyStalkRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.BEETLE_BULWARK.get(), BeetleBulwarkRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SCARAB_SUMMON.get(), ScarabSummonRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SPIDER_REAPER.get(), SpiderReaperRenderer::new);
        // The ant castes, and the termite castes after them, each map to a distinct renderer
        // class. Any one caste can be given a different model or texture without touching its
        // siblings.
        event.registerEntityRenderer(LanvirelModEntities.ANT_ARSONIST_WORKER.get(), AntArsonistWorkerRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.ANT_ARSONIST_SOLDIER.get(), AntArsonistSoldierRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.ANT_ARSONIST_ALATE_QUEEN.get(), AntArsonistAlateQueenRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.ANT_ARSONIST_DRONE.get(), AntArsonistDroneRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.TERMITE_TUNNELER_WORKER.get(), TermiteTunnelerWorkerRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.TERMITE_TUNNELER_SOLDIER.get(), TermiteTunnelerSoldierRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.TERMITE_TUNNELER_ALATE.get(), TermiteTunnelerAlateRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.TERMITE_TUNNELER_KING.get(), TermiteTunnelerKingRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.TERMITE_TUNNELER_QUEEN.get(), TermiteTunnelerQueenRenderer::new);
        // The reference must match the class name TORMENTORRenderer exactly, capitals included,
        // because Java resolves constructor references by name at compile time.
        event.registerEntityRenderer(LanvirelModEntities.TORMENTOR.get(), TORMENTORRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.MANTIS_MUTILATOR.get(), MantisMutilatorRenderer::new);
        // The tormentor variants from here through SMALL_TORMENT_SPHERE, plus the later laser,
        // flash, shield and stage types, are all distinct entity types. Each needs its own
        // provider, even where they might share an entity class.
        event.registerEntityRenderer(LanvirelModEntities.TORMENTOR_INITIAL.get(), TormentorInitialRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.TORMENTOR_MOTH_SUMMON.get(), TormentorMothSummonRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.TORMENTOR_SCORPIOID_SUMMON.get(), TormentorScorpioidSummonRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.TORMENTOR_VOIDLASHER_SUMMON.get(), TormentorVoidlasherSummonRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.TORMENTOR_SUMMON.get(), TormentorSummonRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.TORMENTOR_SPHERE.get(), TormentorSphereRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.TORMENTOR_CATERPILLAR.get(), TormentorCaterpillarRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.TORMENTOR_LARVAE.get(), TormentorLarvaeRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SMALL_TORMENT_SPHERE.get(), SmallTormentSphereRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SPIDER_INFESTOR.get(), SpiderInfestorRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SUMMON_SUN_BLAST.get(), SummonSunBlastRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.WASP_NEMESIS.get(), WaspNemesisRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SEGMENTED_BODY.get(), SegmentedBodyRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.ARTHROPLEURA_ABOMINATION.get(), ArthropleuraAbominationRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.VENUS_FLYTRAP.get(), VenusFlytrapRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.FLYTRAP.get(), FlytrapRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SPIDER_AMBUSHER.get(), SpiderAmbusherRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SLOW_LOOK_TEST.get(), SlowLookTestRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.TORMENTOR_LASER.get(), TormentorLaserRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.GIANT_ENEMY_SPIDER.get(), GiantEnemySpiderRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SPIDER_RECLUSE.get(), SpiderRecluseRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.TORMENTOR_FLASH_ANIM.get(), TormentorFlashAnimRenderer::new);
        // The three chaser hallucination types are registered separately, with their 2 and 3
        // suffixes matching their renderer classes. Removing one line leaves only that type
        // without a provider and does not affect the other two.
        event.registerEntityRenderer(LanvirelModEntities.SPIDER_CHASER_HALLUCINATION.get(), SpiderChaserHallucinationRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SPIDER_CHASER_HALLUCINATION_2.get(), SpiderChaserHallucination2Renderer::new);
        event.registerEntityRenderer(LanvirelModEntities.CAVE_WEB.get(), CaveWebRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SPIDER_OBSTRUCTER.get(), SpiderObstructerRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.HORNET_PROJECTILE.get(), HornetProjectileRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.TORMENTOR_TEST.get(), TormentorTestRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SPIDER_CHASER_HALLUCINATION_3.get(), SpiderChaserHallucination3Renderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SPIDER_LUNGER.get(), SpiderLungerRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.STICK_BUG.get(), StickBugRenderer::new);
        // Stages T_2 through T_5 each get their own provider. One renderer class could also be
        // reused for several types whose entity classes fit its type parameter, since the compiler
        // only checks that fit.
        event.registerEntityRenderer(LanvirelModEntities.TORMENTOR_T_2.get(), TormentorT2Renderer::new);
        event.registerEntityRenderer(LanvirelModEntities.TORMENTOR_T_3.get(), TormentorT3Renderer::new);
        event.registerEntityRenderer(LanvirelModEntities.TORMENTOR_T_4.get(), TormentorT4Renderer::new);
        event.registerEntityRenderer(LanvirelModEntities.TORMENTOR_T_5.get(), TormentorT5Renderer::new);
        event.registerEntityRenderer(LanvirelModEntities.TORMENTOR_SHIELD.get(), TormentorShieldRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SPIDER_MATRIARCH.get(), SpiderMatriarchRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SPIDER_MATRIARCH_LARVAE.get(), SpiderMatriarchLarvaeRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.ARACHNOID_TRISECTOR.get(), ArachnoidTrisectorRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.DIABOLOS_DECIMATOR.get(), DiabolosDecimatorRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SPIDER_RECLUSE_DISPLAY.get(), SpiderRecluseDisplayRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.ARACHNOID_TIME_CLONE.get(), ArachnoidTimeCloneRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.ARACHNOID_SHADOW_CLONE.get(), ArachnoidShadowCloneRenderer::new);
        // NEMESIS_PROJECTILE uses a mod renderer rather than ThrownItemRenderer. Its entity class
        // therefore carries no ItemSupplier requirement from this registration.
        event.registerEntityRenderer(LanvirelModEntities.NEMESIS_PROJECTILE.get(), NemesisProjectileRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SPIDER_SINKER.get(), SpiderSinkerRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.DIABOLOS_DECIMATOR_CLONE.get(), DiabolosDecimatorCloneRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.ENTROPY_CONDUIT.get(), EntropyConduitRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.DIABOLOS_SHADOW_CLONE.get(), DiabolosShadowCloneRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SPIDER_COLOSSUS.get(), SpiderColossusRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SWARM_SUMMON.get(), SwarmSummonRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SCORPION_IMPALER.get(), ScorpionImpalerRenderer::new);
        // The renderer classes from here to the end have no single-class import and resolve
        // through the wildcard import of the renderer package. A same-named class in this package
        // or imported by exact name would take precedence over the wildcard.
        event.registerEntityRenderer(LanvirelModEntities.ANY_DIMENSION_SPAWNER.get(), AnyDimensionSpawnerRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.CRAWLING_RANDOM.get(), CrawlingRandomRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.DUNGEON_TRIGGER.get(), DungeonTriggerRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.INSANE_MODE_SPAWNS.get(), InsaneModeSpawnsRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.LANVIREL_DISPLAY_ENTITY.get(), LanvirelDisplayEntityRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.RANDOM_LANVI_REL.get(), RandomLanviRelRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.RANDOM_TERMITE.get(), RandomTermiteRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SINKHOLE_PORTAL.get(), SinkholePortalRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.TIME_DISTORTION_WAVE.get(), TimeDistortionWaveRenderer::new);
        // Even a type such as TORMENTOR_HITBOX is given its own provider. Everything registered
        // here gets a renderer instance when the game builds its renderers, whatever that renderer
        // chooses to draw.
        event.registerEntityRenderer(LanvirelModEntities.TORMENTOR_HITBOX.get(), TormentorHitboxRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.WARP_STAFF_DIRECTION.get(), WarpStaffDirectionRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.REPELLANT.get(), RepellantRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.WEB_HARNESS.get(), WebHarnessRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.WEB_HARNESS_DOWN.get(), WebHarnessDownRenderer::new);
        event.registerEntityRenderer(LanvirelModEntities.SPHERE_ANIM.get(), SphereAnimRenderer::new);
        // An entity type added to the mod gets its renderer by adding a line to this method, in
        // any position, since entries are keyed by type and order has no effect.
        event.registerEntityRenderer(LanvirelModEntities.ASCEND_SPHERE_ANIM.get(), AscendSphereAnimRenderer::new);
    }

    /**
     * Layer definitions registered here are baked into the game's model set. Renderer constructors
     * then read them through their Context by calling bakeLayer with the matching location.
     */
    @SubscribeEvent
    public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Only ModelSpiderMothEntity's layer is registered in this method. createBodyLayer is
        // passed as a supplier and runs when layer definitions are collected, not here. Any
        // renderer that bakes LAYER_LOCATION from its context depends on this entry, because
        // baking a location with no definition throws, which would stop that renderer from being
        // built.
        event.registerLayerDefinition(ModelSpiderMothEntity.LAYER_LOCATION, ModelSpiderMothEntity::createBodyLayer);
    }
}
