/*
 * Registers entity setup on the mod event bus: default attribute sets for the mod's living entity
 * types, ground spawn placement rules, and an extra GRUDGE attribute on five vanilla entity types.
 * Each static handler reacts to one Forge registration event. ModEntities supplies the registered
 * types, and each entity class supplies its attribute builder. Beast spawn rules are handed to
 * BeastSpawnRules so they join the same placement event.
 */
package com.example.immortal_cultivation_mod.event;

import com.example.immortal_cultivation_mod.attribute.ModAttributes;
import com.example.immortal_cultivation_mod.entity.AzureSpiritSilkwormEntity;
import com.example.immortal_cultivation_mod.entity.BeastSpawnRules;
import com.example.immortal_cultivation_mod.entity.BloodApeDemonGeneralEntity;
import com.example.immortal_cultivation_mod.entity.CrimsonScaleFlameLizardEntity;
import com.example.immortal_cultivation_mod.entity.CrimsonSkyFlameFloodDragonEntity;
import com.example.immortal_cultivation_mod.entity.CultivationBestiaryBeastEntity;
import com.example.immortal_cultivation_mod.entity.CultivatorCorpseEntity;
import com.example.immortal_cultivation_mod.entity.EscapedYuanyingCoreEntity;
import com.example.immortal_cultivation_mod.entity.FanrenNpcEntity;
import com.example.immortal_cultivation_mod.entity.FrostspineCaveBearEntity;
import com.example.immortal_cultivation_mod.entity.HotelNpcEntity;
import com.example.immortal_cultivation_mod.entity.JindanCloneEntity;
import com.example.immortal_cultivation_mod.entity.JindanCultivatorEntity;
import com.example.immortal_cultivation_mod.entity.JindanEntity;
import com.example.immortal_cultivation_mod.entity.KongmingBeetleEntity;
import com.example.immortal_cultivation_mod.entity.LianqiCultivatorEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.entity.PhantomVeilFoxCloneEntity;
import com.example.immortal_cultivation_mod.entity.PhantomVeilFoxEntity;
import com.example.immortal_cultivation_mod.entity.PhantomVeilFoxTier;
import com.example.immortal_cultivation_mod.entity.ShihunfanGhostEntity;
import com.example.immortal_cultivation_mod.entity.SoulEntity;
import com.example.immortal_cultivation_mod.entity.SystemManifestEntity;
import com.example.immortal_cultivation_mod.entity.ThunderhornRockBadgerEntity;
import com.example.immortal_cultivation_mod.entity.VaultGuardianEntity;
import com.example.immortal_cultivation_mod.entity.XuanjinZhengEntity;
import com.example.immortal_cultivation_mod.entity.XuyingShadowEntity;
import com.example.immortal_cultivation_mod.entity.ZhujiCultivatorEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD)
public class ModEntityEvents {
    /**
     * Pairs each registered entity type with the attribute builder from its own class, finishing
     * the builder with the call on it before handing it to the event. A type left out here gets no
     * default attribute set from this handler.
     */
    @SubscribeEvent
    public static void registerAttributes(EntityAttributeCreationEvent event) {
        event.put(ModEntities.XUANJIN_ZHENG.get(), XuanjinZhengEntity.createAttributes().m_22265_());
        event.put(ModEntities.LIANQI_CULTIVATOR.get(), LianqiCultivatorEntity.createAttributes().m_22265_());
        event.put(ModEntities.ZHUJI_CULTIVATOR.get(), ZhujiCultivatorEntity.createAttributes().m_22265_());
        event.put(ModEntities.JINDAN_CULTIVATOR.get(), JindanCultivatorEntity.createAttributes().m_22265_());
        event.put(ModEntities.FANREN_NPC.get(), FanrenNpcEntity.createAttributes().m_22265_());
        event.put(ModEntities.HOTEL_NPC.get(), HotelNpcEntity.createAttributes().m_22265_());
        event.put(ModEntities.CRIMSON_SCALE_FLAME_LIZARD.get(), CrimsonScaleFlameLizardEntity.createAttributes().m_22265_());
        event.put(ModEntities.CRIMSON_SKY_FLAME_FLOOD_DRAGON.get(), CrimsonSkyFlameFloodDragonEntity.createAttributes().m_22265_());
        event.put(ModEntities.BLOOD_APE_DEMON_GENERAL.get(), BloodApeDemonGeneralEntity.createAttributes().m_22265_());
        // Two entity types share VaultGuardianEntity but use different factories, so the Zhuji and
        // Jindan guardians get separate attribute sets from one class.
        event.put(ModEntities.ZHUJI_VAULT_GUARDIAN.get(), VaultGuardianEntity.createZhujiAttributes().m_22265_());
        event.put(ModEntities.JINDAN_VAULT_GUARDIAN.get(), VaultGuardianEntity.createJindanAttributes().m_22265_());
        event.put(ModEntities.ESCAPED_YUANYING_CORE.get(), EscapedYuanyingCoreEntity.createAttributes().m_22265_());
        event.put(ModEntities.AZURE_SPIRIT_SILKWORM.get(), AzureSpiritSilkwormEntity.createAttributes().m_22265_());
        event.put(ModEntities.KONGMING_BEETLE.get(), KongmingBeetleEntity.createAttributes().m_22265_());
        event.put(ModEntities.THUNDERHORN_ROCK_BADGER.get(), ThunderhornRockBadgerEntity.createAttributes().m_22265_());
        event.put(ModEntities.FROSTSPINE_CAVE_BEAR.get(), FrostspineCaveBearEntity.createAttributes().m_22265_());
        // Five bestiary types share CultivationBestiaryBeastEntity, and each calls its own named
        // factory, so another beast of this class needs its own factory call here.
        event.put(ModEntities.GREEN_PATTERNED_SPIRIT_DEVOURING_RAT.get(), CultivationBestiaryBeastEntity.ratAttributes().m_22265_());
        event.put(ModEntities.RED_BACKED_IRON_SCALE_SCORPION.get(), CultivationBestiaryBeastEntity.scorpionAttributes().m_22265_());
        event.put(ModEntities.WIND_FEATHER_CLIFF_DEER.get(), CultivationBestiaryBeastEntity.deerAttributes().m_22265_());
        event.put(ModEntities.INK_ARMORED_STONE_DEVOURING_TORTOISE.get(), CultivationBestiaryBeastEntity.tortoiseAttributes().m_22265_());
        event.put(ModEntities.EMBER_FEATHER_FIRE_OWL.get(), CultivationBestiaryBeastEntity.owlAttributes().m_22265_());
        // The fox type's defaults are taken at the YUANYING tier, while the clone type uses its
        // own class's factory.
        event.put(ModEntities.PHANTOM_VEIL_FOX.get(), PhantomVeilFoxEntity.createAttributes(PhantomVeilFoxTier.YUANYING).m_22265_());
        event.put(ModEntities.PHANTOM_VEIL_FOX_CLONE.get(), PhantomVeilFoxCloneEntity.createAttributes().m_22265_());
        event.put(ModEntities.CULTIVATOR_CORPSE.get(), CultivatorCorpseEntity.createAttributes().m_22265_());
        event.put(ModEntities.XUYING_SHADOW.get(), XuyingShadowEntity.createAttributes().m_22265_());
        event.put(ModEntities.SOUL.get(), SoulEntity.createAttributes().m_22265_());
        event.put(ModEntities.SHIHUNFAN_GHOST.get(), ShihunfanGhostEntity.createAttributes().m_22265_());
        event.put(ModEntities.JINDAN_CLONE.get(), JindanCloneEntity.createAttributes().m_22265_());
        event.put(ModEntities.JINDAN.get(), JindanEntity.createAttributes().m_22265_());
        event.put(ModEntities.SYSTEM_MANIFEST.get(), SystemManifestEntity.createAttributes().m_22265_());
    }

    /**
     * Places three cultivator types and two NPC types on the ground using the
     * MOTION_BLOCKING_NO_LEAVES heightmap. REPLACE makes these rules take the place of any
     * placement already registered for each type.
     */
    @SubscribeEvent
    public static void registerSpawnPlacements(SpawnPlacementRegisterEvent event) {
        // Cultivators share the Mob predicate referenced here as their spawn check.
        event.register(ModEntities.LIANQI_CULTIVATOR.get(), SpawnPlacements.Type.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mob::m_217057_,
                SpawnPlacementRegisterEvent.Operation.REPLACE);
        event.register(ModEntities.ZHUJI_CULTIVATOR.get(), SpawnPlacements.Type.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mob::m_217057_,
                SpawnPlacementRegisterEvent.Operation.REPLACE);
        event.register(ModEntities.JINDAN_CULTIVATOR.get(), SpawnPlacements.Type.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mob::m_217057_,
                SpawnPlacementRegisterEvent.Operation.REPLACE);
        // The two NPC types use a predicate that returns true for every level, spawn type,
        // position and random source, so only the placement type and heightmap constrain them.
        event.register(ModEntities.FANREN_NPC.get(), SpawnPlacements.Type.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (type, level, spawnType, pos, random) -> true,
                SpawnPlacementRegisterEvent.Operation.REPLACE);
        event.register(ModEntities.HOTEL_NPC.get(), SpawnPlacements.Type.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (type, level, spawnType, pos, random) -> true,
                SpawnPlacementRegisterEvent.Operation.REPLACE);
        // Passes the same event on so that beast placements are registered in this one pass.
        BeastSpawnRules.register(event);
    }

    /**
     * Adds the mod's GRUDGE attribute to five vanilla entity types. No value is given, so each
     * uses the attribute's own default.
     */
    @SubscribeEvent
    public static void addAttributes(EntityAttributeModificationEvent event) {
        // GRUDGE is resolved through get() while the event is handled, which relies on the
        // attribute already being registered by then.
        event.add(EntityType.f_20532_, ModAttributes.GRUDGE.get());
        event.add(EntityType.f_20501_, ModAttributes.GRUDGE.get());
        event.add(EntityType.f_20530_, ModAttributes.GRUDGE.get());
        event.add(EntityType.f_20458_, ModAttributes.GRUDGE.get());
        event.add(EntityType.f_20562_, ModAttributes.GRUDGE.get());
    }
}
