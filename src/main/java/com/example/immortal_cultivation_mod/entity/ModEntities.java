/*
 * Central table of the mod's custom entity types, each built lazily through register and handed to
 * the ENTITY_TYPES DeferredRegister under the mod id. Each RegistryObject field is the handle
 * other classes call get() on, as the owner constructors of JindanCloneEntity, JindanEntity and
 * the projectile classes do, so those constructors work only after registration has run. Most
 * types use a constructor reference as factory, while types sharing one class pass their extra
 * argument through a lambda. The builder supplier runs only when the register fires, and its id is
 * also the name given to m_20712_.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.flame.FlameShotEntity;
import com.example.immortal_cultivation_mod.flame.SpiritFlameEntity;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds only static registrations and is never instantiated.
 */
public final class ModEntities {
    /**
     * Nothing in this table reaches the game until ENTITY_TYPES is registered with the mod event
     * bus; every entry's key is this namespace plus the id passed to register.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.f_256939_, "immortal_cultivation_mod");

    /**
     * Factories for this entry and FLAME_SHOT come from the flame package, the rest from this
     * package; each must accept the (EntityType, Level) pair, as IceFxAnchorEntity's constructor
     * does.
     */
    public static final RegistryObject<EntityType<SpiritFlameEntity>> SPIRIT_FLAME = register("spirit_flame",
            () -> EntityType.Builder.<SpiritFlameEntity>m_20704_(SpiritFlameEntity::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20702_(8).m_20717_(1));
    /**
     * The only entry whose last builder argument is 10; most projectile entries use 1.
     */
    public static final RegistryObject<EntityType<FlameShotEntity>> FLAME_SHOT = register("flame_shot",
            () -> EntityType.Builder.<FlameShotEntity>m_20704_(FlameShotEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F).m_20702_(4).m_20717_(10));
    /**
     * One of six entries whose last builder argument is 20, alongside COSMIC_VOID_PORTAL,
     * TEMPORARY_TERRAIN, ICE_FX_ANCHOR, DUANLIU_KONGDUN_DOME and CULTIVATION_BEAST_FIRE_PATCH.
     */
    public static final RegistryObject<EntityType<BloodDropEntity>> BLOOD_DROP = register("blood_drop",
            () -> EntityType.Builder.<BloodDropEntity>m_20704_(BloodDropEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(20));
    /**
     * First of the fifteen entries with the extra m_20719_() call. The others are
     * BLACK_FLAME_DOMAIN, COSMIC_VOID_PORTAL, the two crimson projectiles, SOLAR_TECHNIQUE_MODEL,
     * XINLIAO_FIREBALL, TIANYUN_FENCHENG_METEOR, the crimson lizard and dragon,
     * ESCAPED_YUANYING_CORE, EMBER_FEATHER_FIRE_OWL, CULTIVATION_BEAST_FIRE_PATCH, PHANTOM_FOXFIRE
     * and JINDAN.
     */
    public static final RegistryObject<EntityType<AsteroidEntity>> ASTEROID = register("asteroid",
            () -> EntityType.Builder.<AsteroidEntity>m_20704_(AsteroidEntity::new, MobCategory.MISC).m_20699_(2.0F, 2.0F).m_20719_().m_20702_(16).m_20717_(1));
    /**
     * This entry and FIREBALL_TALISMAN_PROJECTILE use identical builder arguments and differ only
     * in class and id.
     */
    public static final RegistryObject<EntityType<FireballProjectileEntity>> FIREBALL_PROJECTILE = register("fireball_projectile",
            () -> EntityType.Builder.<FireballProjectileEntity>m_20704_(FireballProjectileEntity::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20702_(8).m_20717_(1));
    public static final RegistryObject<EntityType<FireballTalismanProjectileEntity>> FIREBALL_TALISMAN_PROJECTILE = register("fireball_talisman_projectile",
            () -> EntityType.Builder.<FireballTalismanProjectileEntity>m_20704_(FireballTalismanProjectileEntity::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20702_(8).m_20717_(1));
    public static final RegistryObject<EntityType<TalismanActivationEntity>> TALISMAN_ACTIVATION = register("talisman_activation",
            () -> EntityType.Builder.<TalismanActivationEntity>m_20704_(TalismanActivationEntity::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20702_(8).m_20717_(1));
    public static final RegistryObject<EntityType<BlackFlameDomainEntity>> BLACK_FLAME_DOMAIN = register("black_flame_domain",
            () -> EntityType.Builder.<BlackFlameDomainEntity>m_20704_(BlackFlameDomainEntity::new, MobCategory.MISC).m_20699_(1.0F, 1.0F).m_20719_().m_20702_(10).m_20717_(1));
    public static final RegistryObject<EntityType<SpiritualLightEntity>> SPIRITUAL_LIGHT = register("spiritual_light",
            () -> EntityType.Builder.<SpiritualLightEntity>m_20704_(SpiritualLightEntity::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20702_(8).m_20717_(1));
    public static final RegistryObject<EntityType<TalismanWardEntity>> TALISMAN_WARD = register("talisman_ward",
            () -> EntityType.Builder.<TalismanWardEntity>m_20704_(TalismanWardEntity::new, MobCategory.MISC).m_20699_(1.0F, 1.0F).m_20702_(10).m_20717_(1));
    public static final RegistryObject<EntityType<CosmicVoidPortalEntity>> COSMIC_VOID_PORTAL = register("cosmic_void_portal",
            () -> EntityType.Builder.<CosmicVoidPortalEntity>m_20704_(CosmicVoidPortalEntity::new, MobCategory.MISC).m_20699_(2.0F, 3.0F).m_20719_().m_20702_(10).m_20717_(20));
    public static final RegistryObject<EntityType<TalismanMessageEntity>> TALISMAN_MESSAGE = register("talisman_message",
            () -> EntityType.Builder.<TalismanMessageEntity>m_20704_(TalismanMessageEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(1));
    public static final RegistryObject<EntityType<CrimsonFlameFireballEntity>> CRIMSON_FLAME_FIREBALL = register("crimson_flame_fireball",
            () -> EntityType.Builder.<CrimsonFlameFireballEntity>m_20704_(CrimsonFlameFireballEntity::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20719_().m_20702_(8).m_20717_(1));
    public static final RegistryObject<EntityType<CrimsonDragonScaleProjectileEntity>> CRIMSON_DRAGON_SCALE_PROJECTILE = register("crimson_dragon_scale_projectile",
            () -> EntityType.Builder.<CrimsonDragonScaleProjectileEntity>m_20704_(CrimsonDragonScaleProjectileEntity::new, MobCategory.MISC).m_20699_(0.4F, 0.4F).m_20719_().m_20702_(8).m_20717_(1));
    public static final RegistryObject<EntityType<SpiritSilkProjectileEntity>> SPIRIT_SILK_PROJECTILE = register("spirit_silk_projectile",
            () -> EntityType.Builder.<SpiritSilkProjectileEntity>m_20704_(SpiritSilkProjectileEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(1));
    public static final RegistryObject<EntityType<IgniteFlareProjectileEntity>> IGNITE_FLARE_PROJECTILE = register("ignite_flare_projectile",
            () -> EntityType.Builder.<IgniteFlareProjectileEntity>m_20704_(IgniteFlareProjectileEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(1));
    /**
     * LightBeamProjectileEntity::new picks its (EntityType, Level) constructor; the class's owner
     * constructor calls LIGHT_BEAM_PROJECTILE.get(), so it needs this entry registered first.
     */
    public static final RegistryObject<EntityType<LightBeamProjectileEntity>> LIGHT_BEAM_PROJECTILE = register("light_beam_projectile",
            () -> EntityType.Builder.<LightBeamProjectileEntity>m_20704_(LightBeamProjectileEntity::new, MobCategory.MISC).m_20699_(0.3F, 0.3F).m_20702_(8).m_20717_(1));
    public static final RegistryObject<EntityType<LingzhiBulletProjectileEntity>> LINGZHI_BULLET_PROJECTILE = register("lingzhi_bullet_projectile",
            () -> EntityType.Builder.<LingzhiBulletProjectileEntity>m_20704_(LingzhiBulletProjectileEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(1));
    public static final RegistryObject<EntityType<JinmangChuanshaProjectileEntity>> JINMANG_CHUANSHA_PROJECTILE = register("jinmang_chuansha_projectile",
            () -> EntityType.Builder.<JinmangChuanshaProjectileEntity>m_20704_(JinmangChuanshaProjectileEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(1));
    public static final RegistryObject<EntityType<ElementalTechniqueProjectileEntity>> ELEMENTAL_TECHNIQUE_PROJECTILE = register("elemental_technique_projectile",
            () -> EntityType.Builder.<ElementalTechniqueProjectileEntity>m_20704_(ElementalTechniqueProjectileEntity::new, MobCategory.MISC).m_20699_(0.4F, 0.4F).m_20702_(8).m_20717_(1));
    public static final RegistryObject<EntityType<SpellTriggerProjectileEntity>> SPELL_TRIGGER_PROJECTILE = register("spell_trigger_projectile",
            () -> EntityType.Builder.<SpellTriggerProjectileEntity>m_20704_(SpellTriggerProjectileEntity::new, MobCategory.MISC).m_20699_(0.3F, 0.3F).m_20702_(8).m_20717_(1));
    public static final RegistryObject<EntityType<SolarTechniqueModelEntity>> SOLAR_TECHNIQUE_MODEL = register("solar_technique_model",
            () -> EntityType.Builder.<SolarTechniqueModelEntity>m_20704_(SolarTechniqueModelEntity::new, MobCategory.MISC).m_20699_(1.0F, 1.0F).m_20719_().m_20702_(10).m_20717_(1));
    /**
     * This entry and METHOD_TECHNIQUE_AREA share identical builder arguments.
     */
    public static final RegistryObject<EntityType<ElementalTechniqueAreaEntity>> ELEMENTAL_TECHNIQUE_AREA = register("elemental_technique_area",
            () -> EntityType.Builder.<ElementalTechniqueAreaEntity>m_20704_(ElementalTechniqueAreaEntity::new, MobCategory.MISC).m_20699_(1.0F, 0.5F).m_20702_(10).m_20717_(1));
    public static final RegistryObject<EntityType<MethodTechniqueAreaEntity>> METHOD_TECHNIQUE_AREA = register("method_technique_area",
            () -> EntityType.Builder.<MethodTechniqueAreaEntity>m_20704_(MethodTechniqueAreaEntity::new, MobCategory.MISC).m_20699_(1.0F, 0.5F).m_20702_(10).m_20717_(1));
    public static final RegistryObject<EntityType<TemporaryTerrainEntity>> TEMPORARY_TERRAIN = register("temporary_terrain",
            () -> EntityType.Builder.<TemporaryTerrainEntity>m_20704_(TemporaryTerrainEntity::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20702_(8).m_20717_(20));
    public static final RegistryObject<EntityType<XuanyanShieldPlateEntity>> XUANYAN_SHIELD_PLATE = register("xuanyan_shield_plate",
            () -> EntityType.Builder.<XuanyanShieldPlateEntity>m_20704_(XuanyanShieldPlateEntity::new, MobCategory.MISC).m_20699_(1.0F, 1.0F).m_20702_(8).m_20717_(1));
    public static final RegistryObject<EntityType<YaoguangFlashEntity>> YAOGUANG_FLASH = register("yaoguang_flash",
            () -> EntityType.Builder.<YaoguangFlashEntity>m_20704_(YaoguangFlashEntity::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20702_(8).m_20717_(1));
    public static final RegistryObject<EntityType<WantengVineEntity>> WANTENG_VINE = register("wanteng_vine",
            () -> EntityType.Builder.<WantengVineEntity>m_20704_(WantengVineEntity::new, MobCategory.MISC).m_20699_(0.8F, 2.0F).m_20702_(8).m_20717_(1));
    public static final RegistryObject<EntityType<ShanbengSealEntity>> SHANBENG_SEAL = register("shanbeng_seal",
            () -> EntityType.Builder.<ShanbengSealEntity>m_20704_(ShanbengSealEntity::new, MobCategory.MISC).m_20699_(2.0F, 1.0F).m_20702_(10).m_20717_(1));
    public static final RegistryObject<EntityType<WindBladeProjectileEntity>> WIND_BLADE_PROJECTILE = register("wind_blade_projectile",
            () -> EntityType.Builder.<WindBladeProjectileEntity>m_20704_(WindBladeProjectileEntity::new, MobCategory.MISC).m_20699_(0.3F, 0.3F).m_20702_(8).m_20717_(1));
    public static final RegistryObject<EntityType<SmokeProjectileEntity>> SMOKE_PROJECTILE = register("smoke_projectile",
            () -> EntityType.Builder.<SmokeProjectileEntity>m_20704_(SmokeProjectileEntity::new, MobCategory.MISC).m_20699_(0.3F, 0.3F).m_20702_(8).m_20717_(1));
    public static final RegistryObject<EntityType<SlidingWaterProjectileEntity>> SLIDING_WATER_PROJECTILE = register("sliding_water_projectile",
            () -> EntityType.Builder.<SlidingWaterProjectileEntity>m_20704_(SlidingWaterProjectileEntity::new, MobCategory.MISC).m_20699_(0.3F, 0.3F).m_20702_(8).m_20717_(1));
    public static final RegistryObject<EntityType<AbsorbCultivationProjectileEntity>> ABSORB_CULTIVATION_PROJECTILE = register("absorb_cultivation_projectile",
            () -> EntityType.Builder.<AbsorbCultivationProjectileEntity>m_20704_(AbsorbCultivationProjectileEntity::new, MobCategory.MISC).m_20699_(0.3F, 0.3F).m_20702_(8).m_20717_(1));
    public static final RegistryObject<EntityType<DingshenProjectileEntity>> DINGSHEN_PROJECTILE = register("dingshen_projectile",
            () -> EntityType.Builder.<DingshenProjectileEntity>m_20704_(DingshenProjectileEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(1));
    public static final RegistryObject<EntityType<KongshiProjectileEntity>> KONGSHI_PROJECTILE = register("kongshi_projectile",
            () -> EntityType.Builder.<KongshiProjectileEntity>m_20704_(KongshiProjectileEntity::new, MobCategory.MISC).m_20699_(0.3F, 0.3F).m_20702_(8).m_20717_(1));
    /**
     * The factory constructor leaves GREATER at its false default and chargeScale at 1.0F; only
     * the owner constructor can choose the greater variant.
     */
    public static final RegistryObject<EntityType<LightningProjectileEntity>> LIGHTNING_PROJECTILE = register("lightning_projectile",
            () -> EntityType.Builder.<LightningProjectileEntity>m_20704_(LightningProjectileEntity::new, MobCategory.MISC).m_20699_(0.3F, 0.3F).m_20702_(8).m_20717_(1));
    public static final RegistryObject<EntityType<FrostCryProjectileEntity>> FROST_CRY_PROJECTILE = register("frost_cry_projectile",
            () -> EntityType.Builder.<FrostCryProjectileEntity>m_20704_(FrostCryProjectileEntity::new, MobCategory.MISC).m_20699_(0.3F, 0.3F).m_20702_(8).m_20717_(1));
    /**
     * The owner constructor of LiuguangJianyingProjectileEntity calls this entry's get(), so it
     * also depends on registration having run.
     */
    public static final RegistryObject<EntityType<LiuguangJianyingProjectileEntity>> LIUGUANG_JIANYING_PROJECTILE = register("liuguang_jianying_projectile",
            () -> EntityType.Builder.<LiuguangJianyingProjectileEntity>m_20704_(LiuguangJianyingProjectileEntity::new, MobCategory.MISC).m_20699_(0.3F, 0.3F).m_20702_(8).m_20717_(1));
    public static final RegistryObject<EntityType<DuanliuKongdunProjectileEntity>> DUANLIU_KONGDUN_PROJECTILE = register("duanliu_kongdun_projectile",
            () -> EntityType.Builder.<DuanliuKongdunProjectileEntity>m_20704_(DuanliuKongdunProjectileEntity::new, MobCategory.MISC).m_20699_(0.3F, 0.3F).m_20702_(8).m_20717_(1));
    public static final RegistryObject<EntityType<YihenCiProjectileEntity>> YIHEN_CI_PROJECTILE = register("yihen_ci_projectile",
            () -> EntityType.Builder.<YihenCiProjectileEntity>m_20704_(YihenCiProjectileEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(1));
    public static final RegistryObject<EntityType<SuokongProjectileEntity>> SUOKONG_PROJECTILE = register("suokong_projectile",
            () -> EntityType.Builder.<SuokongProjectileEntity>m_20704_(SuokongProjectileEntity::new, MobCategory.MISC).m_20699_(0.3F, 0.3F).m_20702_(8).m_20717_(1));
    public static final RegistryObject<EntityType<XinliaoFireballEntity>> XINLIAO_FIREBALL = register("xinliao_fireball",
            () -> EntityType.Builder.<XinliaoFireballEntity>m_20704_(XinliaoFireballEntity::new, MobCategory.MISC).m_20699_(0.6F, 0.6F).m_20719_().m_20702_(8).m_20717_(1));
    public static final RegistryObject<EntityType<StarfallProjectileEntity>> STARFALL_PROJECTILE = register("starfall_projectile",
            () -> EntityType.Builder.<StarfallProjectileEntity>m_20704_(StarfallProjectileEntity::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20702_(10).m_20717_(1));
    public static final RegistryObject<EntityType<TianyunFenchengMeteorEntity>> TIANYUN_FENCHENG_METEOR = register("tianyun_fencheng_meteor",
            () -> EntityType.Builder.<TianyunFenchengMeteorEntity>m_20704_(TianyunFenchengMeteorEntity::new, MobCategory.MISC).m_20699_(1.5F, 1.5F).m_20719_().m_20702_(12).m_20717_(1));
    public static final RegistryObject<EntityType<PetalTechniqueEntity>> PETAL_TECHNIQUE = register("petal_technique",
            () -> EntityType.Builder.<PetalTechniqueEntity>m_20704_(PetalTechniqueEntity::new, MobCategory.MISC).m_20699_(0.3F, 0.3F).m_20702_(8).m_20717_(1));
    public static final RegistryObject<EntityType<SwordTechniqueProjectileEntity>> SWORD_TECHNIQUE_PROJECTILE = register("sword_technique_projectile",
            () -> EntityType.Builder.<SwordTechniqueProjectileEntity>m_20704_(SwordTechniqueProjectileEntity::new, MobCategory.MISC).m_20699_(0.4F, 0.4F).m_20702_(8).m_20717_(1));
    public static final RegistryObject<EntityType<SwordTechniqueMarkEntity>> SWORD_TECHNIQUE_MARK = register("sword_technique_mark",
            () -> EntityType.Builder.<SwordTechniqueMarkEntity>m_20704_(SwordTechniqueMarkEntity::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20702_(8).m_20717_(1));
    public static final RegistryObject<EntityType<FlyingSwordEntity>> FLYING_SWORD = register("flying_sword",
            () -> EntityType.Builder.<FlyingSwordEntity>m_20704_(FlyingSwordEntity::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20702_(8).m_20717_(1));
    public static final RegistryObject<EntityType<ThrowingKnifeEntity>> THROWING_KNIFE = register("throwing_knife",
            () -> EntityType.Builder.<ThrowingKnifeEntity>m_20704_(ThrowingKnifeEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(1));
    public static final RegistryObject<EntityType<FlyingNeedleEntity>> FLYING_NEEDLE = register("flying_needle",
            () -> EntityType.Builder.<FlyingNeedleEntity>m_20704_(FlyingNeedleEntity::new, MobCategory.MISC).m_20699_(0.2F, 0.2F).m_20702_(8).m_20717_(1));
    /**
     * IceFxAnchorEntity has only this (EntityType, Level) constructor, and each instance removes
     * itself once f_19797_ reaches its LIFETIME of 20.
     */
    public static final RegistryObject<EntityType<IceFxAnchorEntity>> ICE_FX_ANCHOR = register("ice_fx_anchor",
            () -> EntityType.Builder.<IceFxAnchorEntity>m_20704_(IceFxAnchorEntity::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20702_(8).m_20717_(20));
    public static final RegistryObject<EntityType<DuanliuKongdunDomeEntity>> DUANLIU_KONGDUN_DOME = register("duanliu_kongdun_dome",
            () -> EntityType.Builder.<DuanliuKongdunDomeEntity>m_20704_(DuanliuKongdunDomeEntity::new, MobCategory.MISC).m_20699_(1.0F, 1.0F).m_20702_(10).m_20717_(20));
    public static final RegistryObject<EntityType<ZhenshanPalmEntity>> ZHENSHAN_PALM = register("zhenshan_palm",
            () -> EntityType.Builder.<ZhenshanPalmEntity>m_20704_(ZhenshanPalmEntity::new, MobCategory.MISC).m_20699_(1.5F, 1.5F).m_20702_(10).m_20717_(1));
    /**
     * Last argument 2 here is shared with SOUL, SHIHUNFAN_GHOST, CRIMSON_SKY_FLAME_FLOOD_DRAGON,
     * JINDAN_CLONE and SYSTEM_MANIFEST.
     */
    public static final RegistryObject<EntityType<XuyingShadowEntity>> XUYING_SHADOW = register("xuying_shadow",
            () -> EntityType.Builder.<XuyingShadowEntity>m_20704_(XuyingShadowEntity::new, MobCategory.MISC).m_20699_(0.6F, 1.8F).m_20702_(10).m_20717_(2));
    public static final RegistryObject<EntityType<SoulEntity>> SOUL = register("soul",
            () -> EntityType.Builder.<SoulEntity>m_20704_(SoulEntity::new, MobCategory.MISC).m_20699_(0.5F, 0.8F).m_20702_(8).m_20717_(2));
    public static final RegistryObject<EntityType<ShihunfanEntity>> SHIHUNFAN = register("shihunfan",
            () -> EntityType.Builder.<ShihunfanEntity>m_20704_(ShihunfanEntity::new, MobCategory.MISC).m_20699_(0.6F, 1.6F).m_20702_(8).m_20717_(1));
    public static final RegistryObject<EntityType<ShihunfanSoulWaveEntity>> SHIHUNFAN_SOUL_WAVE = register("shihunfan_soul_wave",
            () -> EntityType.Builder.<ShihunfanSoulWaveEntity>m_20704_(ShihunfanSoulWaveEntity::new, MobCategory.MISC).m_20699_(1.0F, 1.0F).m_20702_(8).m_20717_(1));
    public static final RegistryObject<EntityType<ShihunfanGhostEntity>> SHIHUNFAN_GHOST = register("shihunfan_ghost",
            () -> EntityType.Builder.<ShihunfanGhostEntity>m_20704_(ShihunfanGhostEntity::new, MobCategory.MISC).m_20699_(0.6F, 1.8F).m_20702_(8).m_20717_(2));
    public static final RegistryObject<EntityType<FuchenBindingPlumeEntity>> FUCHEN_BINDING_PLUME = register("fuchen_binding_plume",
            () -> EntityType.Builder.<FuchenBindingPlumeEntity>m_20704_(FuchenBindingPlumeEntity::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20702_(8).m_20717_(1));
    public static final RegistryObject<EntityType<WeaponQiSlashEntity>> WEAPON_QI_SLASH = register("weapon_qi_slash",
            () -> EntityType.Builder.<WeaponQiSlashEntity>m_20704_(WeaponQiSlashEntity::new, MobCategory.MISC).m_20699_(1.0F, 0.3F).m_20702_(8).m_20717_(1));
    /**
     * CREATURE category, shared by the three cultivator types, FANREN_NPC, HOTEL_NPC and
     * AZURE_SPIRIT_SILKWORM; the category decides which natural spawn cap a type counts against.
     */
    public static final RegistryObject<EntityType<LianqiCultivatorEntity>> LIANQI_CULTIVATOR = register("lianqi_cultivator",
            () -> EntityType.Builder.<LianqiCultivatorEntity>m_20704_(LianqiCultivatorEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.8F).m_20702_(10).m_20717_(3));
    public static final RegistryObject<EntityType<ZhujiCultivatorEntity>> ZHUJI_CULTIVATOR = register("zhuji_cultivator",
            () -> EntityType.Builder.<ZhujiCultivatorEntity>m_20704_(ZhujiCultivatorEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.8F).m_20702_(10).m_20717_(3));
    public static final RegistryObject<EntityType<JindanCultivatorEntity>> JINDAN_CULTIVATOR = register("jindan_cultivator",
            () -> EntityType.Builder.<JindanCultivatorEntity>m_20704_(JindanCultivatorEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.8F).m_20702_(10).m_20717_(3));
    public static final RegistryObject<EntityType<FanrenNpcEntity>> FANREN_NPC = register("fanren_npc",
            () -> EntityType.Builder.<FanrenNpcEntity>m_20704_(FanrenNpcEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.8F).m_20702_(10).m_20717_(3));
    public static final RegistryObject<EntityType<HotelNpcEntity>> HOTEL_NPC = register("hotel_npc",
            () -> EntityType.Builder.<HotelNpcEntity>m_20704_(HotelNpcEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.8F).m_20702_(10).m_20717_(3));
    /**
     * First MONSTER entry. MONSTER is also used by the flood dragon, the ape general, the beetle,
     * badger and bear, all five bestiary beasts and PHANTOM_VEIL_FOX.
     */
    public static final RegistryObject<EntityType<CrimsonScaleFlameLizardEntity>> CRIMSON_SCALE_FLAME_LIZARD = register("crimson_scale_flame_lizard",
            () -> EntityType.Builder.<CrimsonScaleFlameLizardEntity>m_20704_(CrimsonScaleFlameLizardEntity::new, MobCategory.MONSTER).m_20699_(1.4F, 1.0F).m_20719_().m_20702_(10).m_20717_(3));
    public static final RegistryObject<EntityType<CrimsonSkyFlameFloodDragonEntity>> CRIMSON_SKY_FLAME_FLOOD_DRAGON = register("crimson_sky_flame_flood_dragon",
            () -> EntityType.Builder.<CrimsonSkyFlameFloodDragonEntity>m_20704_(CrimsonSkyFlameFloodDragonEntity::new, MobCategory.MONSTER).m_20699_(3.0F, 2.5F).m_20719_().m_20702_(16).m_20717_(2));
    public static final RegistryObject<EntityType<BloodApeDemonGeneralEntity>> BLOOD_APE_DEMON_GENERAL = register("blood_ape_demon_general",
            () -> EntityType.Builder.<BloodApeDemonGeneralEntity>m_20704_(BloodApeDemonGeneralEntity::new, MobCategory.MONSTER).m_20699_(1.6F, 3.0F).m_20702_(12).m_20717_(3));
    public static final RegistryObject<EntityType<XuanjinZhengEntity>> XUANJIN_ZHENG = register("xuanjin_zheng",
            () -> EntityType.Builder.<XuanjinZhengEntity>m_20704_(XuanjinZhengEntity::new, MobCategory.MISC).m_20699_(2.2F, 3.2F).m_20702_(10).m_20717_(3));
    public static final RegistryObject<EntityType<EscapedYuanyingCoreEntity>> ESCAPED_YUANYING_CORE = register("escaped_yuanying_core",
            () -> EntityType.Builder.<EscapedYuanyingCoreEntity>m_20704_(EscapedYuanyingCoreEntity::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20719_().m_20702_(12).m_20717_(1));
    public static final RegistryObject<EntityType<AzureSpiritSilkwormEntity>> AZURE_SPIRIT_SILKWORM = register("azure_spirit_silkworm",
            () -> EntityType.Builder.<AzureSpiritSilkwormEntity>m_20704_(AzureSpiritSilkwormEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 0.4F).m_20702_(8).m_20717_(3));
    public static final RegistryObject<EntityType<KongmingBeetleEntity>> KONGMING_BEETLE = register("kongming_beetle",
            () -> EntityType.Builder.<KongmingBeetleEntity>m_20704_(KongmingBeetleEntity::new, MobCategory.MONSTER).m_20699_(0.9F, 0.6F).m_20702_(8).m_20717_(3));
    public static final RegistryObject<EntityType<ThunderhornRockBadgerEntity>> THUNDERHORN_ROCK_BADGER = register("thunderhorn_rock_badger",
            () -> EntityType.Builder.<ThunderhornRockBadgerEntity>m_20704_(ThunderhornRockBadgerEntity::new, MobCategory.MONSTER).m_20699_(1.1F, 1.0F).m_20702_(10).m_20717_(3));
    public static final RegistryObject<EntityType<FrostspineCaveBearEntity>> FROSTSPINE_CAVE_BEAR = register("frostspine_cave_bear",
            () -> EntityType.Builder.<FrostspineCaveBearEntity>m_20704_(FrostspineCaveBearEntity::new, MobCategory.MONSTER).m_20699_(1.6F, 1.6F).m_20702_(10).m_20717_(3));
    /**
     * A lambda replaces a constructor reference because CultivationBestiaryBeastEntity also takes
     * a BestiaryBeastKind; the five bestiary entries share that class and differ in kind and
     * builder values. The kind constant matches the field name only for WIND_FEATHER_CLIFF_DEER
     * and EMBER_FEATHER_FIRE_OWL. Here SPIRIT_DEVOURING_RAT drops the prefix, so code must not
     * derive one from the other.
     */
    public static final RegistryObject<EntityType<CultivationBestiaryBeastEntity>> GREEN_PATTERNED_SPIRIT_DEVOURING_RAT = register("green_patterned_spirit_devouring_rat",
            () -> EntityType.Builder.<CultivationBestiaryBeastEntity>m_20704_((type, level) -> new CultivationBestiaryBeastEntity(type, level, BestiaryBeastKind.SPIRIT_DEVOURING_RAT), MobCategory.MONSTER).m_20699_(0.6F, 0.4F).m_20702_(8).m_20717_(3));
    public static final RegistryObject<EntityType<CultivationBestiaryBeastEntity>> RED_BACKED_IRON_SCALE_SCORPION = register("red_backed_iron_scale_scorpion",
            () -> EntityType.Builder.<CultivationBestiaryBeastEntity>m_20704_((type, level) -> new CultivationBestiaryBeastEntity(type, level, BestiaryBeastKind.IRON_SCALE_SCORPION), MobCategory.MONSTER).m_20699_(1.0F, 0.6F).m_20702_(8).m_20717_(3));
    public static final RegistryObject<EntityType<CultivationBestiaryBeastEntity>> WIND_FEATHER_CLIFF_DEER = register("wind_feather_cliff_deer",
            () -> EntityType.Builder.<CultivationBestiaryBeastEntity>m_20704_((type, level) -> new CultivationBestiaryBeastEntity(type, level, BestiaryBeastKind.WIND_FEATHER_CLIFF_DEER), MobCategory.MONSTER).m_20699_(0.9F, 1.5F).m_20702_(10).m_20717_(3));
    public static final RegistryObject<EntityType<CultivationBestiaryBeastEntity>> INK_ARMORED_STONE_DEVOURING_TORTOISE = register("ink_armored_stone_devouring_tortoise",
            () -> EntityType.Builder.<CultivationBestiaryBeastEntity>m_20704_((type, level) -> new CultivationBestiaryBeastEntity(type, level, BestiaryBeastKind.STONE_DEVOURING_TORTOISE), MobCategory.MONSTER).m_20699_(1.4F, 1.0F).m_20702_(10).m_20717_(3));
    /**
     * The only bestiary entry with the m_20719_() call.
     */
    public static final RegistryObject<EntityType<CultivationBestiaryBeastEntity>> EMBER_FEATHER_FIRE_OWL = register("ember_feather_fire_owl",
            () -> EntityType.Builder.<CultivationBestiaryBeastEntity>m_20704_((type, level) -> new CultivationBestiaryBeastEntity(type, level, BestiaryBeastKind.EMBER_FEATHER_FIRE_OWL), MobCategory.MONSTER).m_20699_(0.7F, 0.9F).m_20719_().m_20702_(10).m_20717_(3));
    public static final RegistryObject<EntityType<CultivationBeastProjectileEntity>> CULTIVATION_BEAST_PROJECTILE = register("cultivation_beast_projectile",
            () -> EntityType.Builder.<CultivationBeastProjectileEntity>m_20704_(CultivationBeastProjectileEntity::new, MobCategory.MISC).m_20699_(0.3F, 0.3F).m_20702_(8).m_20717_(1));
    public static final RegistryObject<EntityType<CultivationBeastFirePatchEntity>> CULTIVATION_BEAST_FIRE_PATCH = register("cultivation_beast_fire_patch",
            () -> EntityType.Builder.<CultivationBeastFirePatchEntity>m_20704_(CultivationBeastFirePatchEntity::new, MobCategory.MISC).m_20699_(1.0F, 0.2F).m_20719_().m_20702_(8).m_20717_(20));
    public static final RegistryObject<EntityType<PhantomVeilFoxEntity>> PHANTOM_VEIL_FOX = register("phantom_veil_fox",
            () -> EntityType.Builder.<PhantomVeilFoxEntity>m_20704_(PhantomVeilFoxEntity::new, MobCategory.MONSTER).m_20699_(0.9F, 1.0F).m_20702_(12).m_20717_(3));
    /**
     * Same builder arguments as PHANTOM_VEIL_FOX; only the category differs, MISC instead of
     * MONSTER.
     */
    public static final RegistryObject<EntityType<PhantomVeilFoxCloneEntity>> PHANTOM_VEIL_FOX_CLONE = register("phantom_veil_fox_clone",
            () -> EntityType.Builder.<PhantomVeilFoxCloneEntity>m_20704_(PhantomVeilFoxCloneEntity::new, MobCategory.MISC).m_20699_(0.9F, 1.0F).m_20702_(12).m_20717_(3));
    public static final RegistryObject<EntityType<PhantomFoxfireProjectileEntity>> PHANTOM_FOXFIRE = register("phantom_foxfire",
            () -> EntityType.Builder.<PhantomFoxfireProjectileEntity>m_20704_(PhantomFoxfireProjectileEntity::new, MobCategory.MISC).m_20699_(0.3F, 0.3F).m_20719_().m_20702_(8).m_20717_(1));
    public static final RegistryObject<EntityType<KongmingCrystalProjectileEntity>> KONGMING_CRYSTAL_PROJECTILE = register("kongming_crystal_projectile",
            () -> EntityType.Builder.<KongmingCrystalProjectileEntity>m_20704_(KongmingCrystalProjectileEntity::new, MobCategory.MISC).m_20699_(0.3F, 0.3F).m_20702_(8).m_20717_(1));
    public static final RegistryObject<EntityType<ThunderRockProjectileEntity>> THUNDER_ROCK_PROJECTILE = register("thunder_rock_projectile",
            () -> EntityType.Builder.<ThunderRockProjectileEntity>m_20704_(ThunderRockProjectileEntity::new, MobCategory.MISC).m_20699_(0.4F, 0.4F).m_20702_(8).m_20717_(1));
    public static final RegistryObject<EntityType<VaultSpiritSpikeEntity>> VAULT_SPIRIT_SPIKE = register("vault_spirit_spike",
            () -> EntityType.Builder.<VaultSpiritSpikeEntity>m_20704_(VaultSpiritSpikeEntity::new, MobCategory.MISC).m_20699_(0.3F, 0.3F).m_20702_(8).m_20717_(1));
    /**
     * Both vault guardian entries build VaultGuardianEntity through a lambda, passing false here
     * and true for JINDAN_VAULT_GUARDIAN. That flag is the only constructor-level difference
     * between the two types.
     */
    public static final RegistryObject<EntityType<VaultGuardianEntity>> ZHUJI_VAULT_GUARDIAN = register("zhuji_vault_guardian",
            () -> EntityType.Builder.<VaultGuardianEntity>m_20704_((type, level) -> new VaultGuardianEntity(type, level, false), MobCategory.MISC).m_20699_(1.2F, 2.6F).m_20702_(10).m_20717_(3));
    public static final RegistryObject<EntityType<VaultGuardianEntity>> JINDAN_VAULT_GUARDIAN = register("jindan_vault_guardian",
            () -> EntityType.Builder.<VaultGuardianEntity>m_20704_((type, level) -> new VaultGuardianEntity(type, level, true), MobCategory.MISC).m_20699_(1.4F, 3.0F).m_20702_(10).m_20717_(3));
    public static final RegistryObject<EntityType<CultivatorCorpseEntity>> CULTIVATOR_CORPSE = register("cultivator_corpse",
            () -> EntityType.Builder.<CultivatorCorpseEntity>m_20704_(CultivatorCorpseEntity::new, MobCategory.MISC).m_20699_(0.6F, 1.8F).m_20702_(10).m_20717_(3));
    /**
     * JindanCloneEntity's summoning constructor calls JINDAN_CLONE.get(), so clones can be made
     * that way only after registration. As a living entity type it also needs createAttributes
     * bound to it before one spawns.
     */
    public static final RegistryObject<EntityType<JindanCloneEntity>> JINDAN_CLONE = register("jindan_clone",
            () -> EntityType.Builder.<JindanCloneEntity>m_20704_(JindanCloneEntity::new, MobCategory.MISC).m_20699_(0.6F, 1.8F).m_20702_(10).m_20717_(2));
    /**
     * JindanEntity's owner constructor calls JINDAN.get() in the same way, and its
     * createAttributes must likewise be bound to this type.
     */
    public static final RegistryObject<EntityType<JindanEntity>> JINDAN = register("jindan",
            () -> EntityType.Builder.<JindanEntity>m_20704_(JindanEntity::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20719_().m_20702_(10).m_20717_(1));
    public static final RegistryObject<EntityType<SystemManifestEntity>> SYSTEM_MANIFEST = register("system_manifest",
            () -> EntityType.Builder.<SystemManifestEntity>m_20704_(SystemManifestEntity::new, MobCategory.MISC).m_20699_(0.6F, 1.8F).m_20702_(10).m_20717_(2));

    private ModEntities() {
    }

    /**
     * Wraps the builder supplier in a second supplier, so builder.get() and m_20712_ run only when
     * ENTITY_TYPES fires, not at class load. The same id names the registry entry and is passed to
     * m_20712_, so the two cannot drift apart, and DeferredRegister rejects a repeated id.
     */
    private static <T extends Entity> RegistryObject<EntityType<T>> register(
            String id, Supplier<EntityType.Builder<T>> builder) {
        return ENTITY_TYPES.register(id, () -> builder.get().m_20712_(id));
    }
}
