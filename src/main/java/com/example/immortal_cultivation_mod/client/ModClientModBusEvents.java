/*
 * Wires the mod's client-side visuals into Forge's startup: entity and block-entity renderers,
 * particle providers, HUD layers, menu screens, a dimension's sky effects, block render layers and
 * Curios accessory renderers. register attaches every handler to the mod event bus. Two bridging
 * listeners turn Forge's overlay and client-setup events into the compat events
 * RegisterGuiLayersEvent and RegisterMenuScreensEvent, which are posted back on the same bus for
 * registerGuiLayers and registerMenuScreens. onClientSetup then attaches game-bus listeners, among
 * them a per-tick handler for combat, poses and the spell-wheel key, and a pause-screen hook that
 * adds a settings button. No state is kept here; every table it fills lives in Forge, vanilla or
 * Curios registries.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.block.ModBlockEntities;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.client.flame.FlameShotRenderer;
import com.example.immortal_cultivation_mod.client.flame.SpiritFlameBlockRenderer;
import com.example.immortal_cultivation_mod.client.flame.SpiritFlameRenderer;
import com.example.immortal_cultivation_mod.client.flame.VesselFlameParticle;
import com.example.immortal_cultivation_mod.client.hud.DaoGuidanceOverlay;
import com.example.immortal_cultivation_mod.client.hud.JindanTribulationOverlay;
import com.example.immortal_cultivation_mod.client.hud.MysteriousRingDialogueOverlay;
import com.example.immortal_cultivation_mod.client.hud.QiBarOverlay;
import com.example.immortal_cultivation_mod.client.particle.BlackFlameVfxParticles;
import com.example.immortal_cultivation_mod.client.particle.DingGoldenSteamParticle;
import com.example.immortal_cultivation_mod.client.particle.DragonVfxParticles;
import com.example.immortal_cultivation_mod.client.particle.EnvironmentParticle;
import com.example.immortal_cultivation_mod.client.particle.JindanShockwaveParticles;
import com.example.immortal_cultivation_mod.client.particle.MethodQiParticle;
import com.example.immortal_cultivation_mod.client.particle.SolarVfxParticles;
import com.example.immortal_cultivation_mod.client.renderer.AsteroidRenderer;
import com.example.immortal_cultivation_mod.client.renderer.AzureSpiritSilkwormRenderer;
import com.example.immortal_cultivation_mod.client.renderer.BlackFlameDomainRenderer;
import com.example.immortal_cultivation_mod.client.renderer.BlackTortoiseHeartguardMirrorCurioRenderer;
import com.example.immortal_cultivation_mod.client.renderer.Blindfold2CurioRenderer;
import com.example.immortal_cultivation_mod.client.renderer.BlindfoldCurioRenderer;
import com.example.immortal_cultivation_mod.client.renderer.BloodApeDemonGeneralRenderer;
import com.example.immortal_cultivation_mod.client.renderer.ClothSheathCurioRenderer;
import com.example.immortal_cultivation_mod.client.renderer.CoffinCurioRenderer;
import com.example.immortal_cultivation_mod.client.renderer.CoinMaskCurioRenderer;
import com.example.immortal_cultivation_mod.client.renderer.CosmicVoidPortalRenderer;
import com.example.immortal_cultivation_mod.client.renderer.CrimsonScaleFlameLizardRenderer;
import com.example.immortal_cultivation_mod.client.renderer.CrimsonSkyFlameFloodDragonRenderer;
import com.example.immortal_cultivation_mod.client.renderer.CultivationBestiaryBeastRenderer;
import com.example.immortal_cultivation_mod.client.renderer.CultivationGarmentRenderer;
import com.example.immortal_cultivation_mod.client.renderer.CultivatorCorpseRenderer;
import com.example.immortal_cultivation_mod.client.renderer.DaofuCurioRenderer;
import com.example.immortal_cultivation_mod.client.renderer.DeadSkeletonBlockRenderer;
import com.example.immortal_cultivation_mod.client.renderer.DisguiseMaskCurioRenderer;
import com.example.immortal_cultivation_mod.client.renderer.ElementalTechniqueAreaRenderer;
import com.example.immortal_cultivation_mod.client.renderer.ElementalTechniqueProjectileRenderer;
import com.example.immortal_cultivation_mod.client.renderer.EmptyEntityRenderer;
import com.example.immortal_cultivation_mod.client.renderer.FanrenNpcRenderer;
import com.example.immortal_cultivation_mod.client.renderer.FireballTalismanProjectileRenderer;
import com.example.immortal_cultivation_mod.client.renderer.FlagCurioRenderer;
import com.example.immortal_cultivation_mod.client.renderer.FlyingNeedleRenderer;
import com.example.immortal_cultivation_mod.client.renderer.FlyingSwordRenderer;
import com.example.immortal_cultivation_mod.client.renderer.FortuneCharmCurioRenderer;
import com.example.immortal_cultivation_mod.client.renderer.FrostspineCaveBearRenderer;
import com.example.immortal_cultivation_mod.client.renderer.FuchenBindingPlumeRenderer;
import com.example.immortal_cultivation_mod.client.renderer.GeoRockBlockRenderer;
import com.example.immortal_cultivation_mod.client.renderer.HotelNpcRenderer;
import com.example.immortal_cultivation_mod.client.renderer.JadePendantCurioRenderer;
import com.example.immortal_cultivation_mod.client.renderer.JindanCloneRenderer;
import com.example.immortal_cultivation_mod.client.renderer.JindanCultivatorRenderer;
import com.example.immortal_cultivation_mod.client.renderer.JindanEntityRenderer;
import com.example.immortal_cultivation_mod.client.renderer.KongmingBeetleRenderer;
import com.example.immortal_cultivation_mod.client.renderer.LianqiCultivatorRenderer;
import com.example.immortal_cultivation_mod.client.renderer.MagicRitualGlyphRenderer;
import com.example.immortal_cultivation_mod.client.renderer.MedicineCabinetRenderer;
import com.example.immortal_cultivation_mod.client.renderer.MethodTechniqueAreaRenderer;
import com.example.immortal_cultivation_mod.client.renderer.NoobHatCurioRenderer;
import com.example.immortal_cultivation_mod.client.renderer.PetalTechniqueRenderer;
import com.example.immortal_cultivation_mod.client.renderer.PhantomVeilFoxCloneRenderer;
import com.example.immortal_cultivation_mod.client.renderer.PhantomVeilFoxRenderer;
import com.example.immortal_cultivation_mod.client.renderer.ProtectiveJadePendantCurioRenderer;
import com.example.immortal_cultivation_mod.client.renderer.RestrictionTableRenderer;
import com.example.immortal_cultivation_mod.client.renderer.RigidSheathCurioRenderer;
import com.example.immortal_cultivation_mod.client.renderer.ScaledFireballRenderer;
import com.example.immortal_cultivation_mod.client.renderer.ShanbengSealRenderer;
import com.example.immortal_cultivation_mod.client.renderer.ShihunfanGhostRenderer;
import com.example.immortal_cultivation_mod.client.renderer.ShihunfanRenderer;
import com.example.immortal_cultivation_mod.client.renderer.SolarTechniqueModelRenderer;
import com.example.immortal_cultivation_mod.client.renderer.SoulRenderer;
import com.example.immortal_cultivation_mod.client.renderer.SpellTriggerProjectileRenderer;
import com.example.immortal_cultivation_mod.client.renderer.SpiritualLightRenderer;
import com.example.immortal_cultivation_mod.client.renderer.StrawHatCurioRenderer;
import com.example.immortal_cultivation_mod.client.renderer.SwordCaseCurioRenderer;
import com.example.immortal_cultivation_mod.client.renderer.SwordTechniqueMarkRenderer;
import com.example.immortal_cultivation_mod.client.renderer.SwordTechniqueProjectileRenderer;
import com.example.immortal_cultivation_mod.client.renderer.SystemManifestRenderer;
import com.example.immortal_cultivation_mod.client.renderer.TalismanActivationRenderer;
import com.example.immortal_cultivation_mod.client.renderer.TalismanDrawingTableRenderer;
import com.example.immortal_cultivation_mod.client.renderer.TalismanWardRenderer;
import com.example.immortal_cultivation_mod.client.renderer.ThrowingKnifeRenderer;
import com.example.immortal_cultivation_mod.client.renderer.ThunderhornRockBadgerRenderer;
import com.example.immortal_cultivation_mod.client.renderer.TianyunFenchengMeteorRenderer;
import com.example.immortal_cultivation_mod.client.renderer.VaultGuardianRenderer;
import com.example.immortal_cultivation_mod.client.renderer.WantengVineRenderer;
import com.example.immortal_cultivation_mod.client.renderer.XiujianCurioRenderer;
import com.example.immortal_cultivation_mod.client.renderer.XuanjinZhengRenderer;
import com.example.immortal_cultivation_mod.client.renderer.XuyingShadowRenderer;
import com.example.immortal_cultivation_mod.client.renderer.YaoguangFlashRenderer;
import com.example.immortal_cultivation_mod.client.renderer.YinhunGongCurioRenderer;
import com.example.immortal_cultivation_mod.client.renderer.ZhenhunBellCurioRenderer;
import com.example.immortal_cultivation_mod.client.renderer.ZhenshanPalmRenderer;
import com.example.immortal_cultivation_mod.client.renderer.ZhongyiCurioRenderer;
import com.example.immortal_cultivation_mod.client.renderer.ZhujiCultivatorRenderer;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.example.immortal_cultivation_mod.forgecompat.RegisterGuiLayersEvent;
import com.example.immortal_cultivation_mod.forgecompat.RegisterMenuScreensEvent;
import com.example.immortal_cultivation_mod.forgecompat.VanillaGuiLayers;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.particle.ModParticles;
import com.example.immortal_cultivation_mod.screen.CultivationGuiButton;
import com.example.immortal_cultivation_mod.screen.CultivationSettingsScreen;
import com.example.immortal_cultivation_mod.screen.DebugWeaponEditorScreen;
import com.example.immortal_cultivation_mod.screen.DingScreen;
import com.example.immortal_cultivation_mod.screen.MedicineDrawerScreen;
import com.example.immortal_cultivation_mod.screen.ModScreens;
import com.example.immortal_cultivation_mod.screen.QiPouchScreen;
import com.example.immortal_cultivation_mod.screen.RestrictionTableScreen;
import com.example.immortal_cultivation_mod.screen.SpellWheelScreen;
import com.example.immortal_cultivation_mod.screen.TalismanDrawingScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import top.theillusivec4.curios.api.client.CuriosRendererRegistry;

/**
 * Holds only static handlers; nothing is instantiated, and all wiring starts from register.
 */
public class ModClientModBusEvents {

    /**
     * Must be given the mod event bus before Forge fires its client registration events, otherwise
     * none of the handlers below ever run. Each listener is typed by its lambda or method
     * parameter, so it receives only its own event class. Calling this twice would attach every
     * handler twice, and each would then run twice per event.
     */
    public static void register(IEventBus modEventBus) {
        // Bridges Forge's overlay event into the compat RegisterGuiLayersEvent by wrapping it and
        // posting the wrapper back on this same bus; registerGuiLayers, added below, is the
        // listener that receives it. Posting is synchronous, so the layer registrations happen
        // while the Forge event is still being handled.
        modEventBus.addListener((RegisterGuiOverlaysEvent event) -> modEventBus.post(new com.example.immortal_cultivation_mod.forgecompat.RegisterGuiLayersEvent(event)));
        // Same bridge for menu screens: on client setup it queues work that posts a fresh
        // RegisterMenuScreensEvent, so registerMenuScreens runs on the main thread after the
        // parallel setup phase instead of on a worker thread. onClientSetup also listens to
        // FMLClientSetupEvent, so both react to the same event.
        modEventBus.addListener((FMLClientSetupEvent event) -> event.enqueueWork(() -> modEventBus.post(new com.example.immortal_cultivation_mod.forgecompat.RegisterMenuScreensEvent())));
        // The order of these addListener calls does not affect the bridges, since the compat
        // events are only posted later, when Forge fires its own events.
        modEventBus.addListener(ModClientModBusEvents::registerGuiLayers);
        modEventBus.addListener(ModClientModBusEvents::registerRenderers);
        modEventBus.addListener(ModClientModBusEvents::registerParticleProviders);
        modEventBus.addListener(ModClientModBusEvents::registerMenuScreens);
        modEventBus.addListener(ModClientModBusEvents::onClientSetup);
        // Dimension effects are registered through Forge's own event directly, with no compat
        // bridge.
        modEventBus.addListener(ModClientModBusEvents::registerDimensionSpecialEffects);
    }

    /**
     * 注册虚空维度特殊效果（渲染层，客户端 Mod 总线）。
     */
    private static void registerDimensionSpecialEffects(RegisterDimensionSpecialEffectsEvent event) {
        // The key must equal the effects location named by the dimension type for vanilla to use
        // these effects when rendering that dimension; a mismatched namespace or path makes
        // vanilla fall back to its overworld effects.
        event.register(
                new ResourceLocation("immortal_cultivation_mod", "cosmic_void"),
                new CosmicVoidDimensionEffects());
    }

    /**
     * 注册 content layers。
     */
    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        // The qi bar is anchored above the vanilla food-level layer, so it draws after that layer;
        // the other three are placed above every layer, registered after the qi bar in call order.
        event.registerAbove(VanillaGuiLayers.FOOD_LEVEL, QiBarOverlay.HUD_ID, QiBarOverlay.INSTANCE);
        event.registerAboveAll(MysteriousRingDialogueOverlay.HUD_ID, MysteriousRingDialogueOverlay.INSTANCE);
        event.registerAboveAll(JindanTribulationOverlay.HUD_ID, JindanTribulationOverlay.INSTANCE);
        event.registerAboveAll(DaoGuidanceOverlay.HUD_ID, DaoGuidanceOverlay.INSTANCE);
    }

    /**
     * Forge calls this once while building renderers. Each factory is invoked per entity or
     * block-entity type during that build, so a class registered for several types gets a separate
     * instance for each.
     */
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Spirit flame exists both as an entity and as a block entity, so it needs a renderer on
        // each side; the two SPIRIT_FLAME names belong to two different registries.
        event.registerEntityRenderer(ModEntities.SPIRIT_FLAME.get(), SpiritFlameRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.SPIRIT_FLAME.get(), SpiritFlameBlockRenderer::new);
        event.registerEntityRenderer(ModEntities.FLAME_SHOT.get(), FlameShotRenderer::new);
        // Blood drops reuse vanilla's item-entity renderer through a lambda. This compiles only
        // because the blood-drop entity class is ItemEntity or a subclass of it, which is what the
        // renderer's type parameter demands.
        event.registerEntityRenderer(ModEntities.BLOOD_DROP.get(), pContext -> new ItemEntityRenderer(pContext));
        event.registerEntityRenderer(ModEntities.ASTEROID.get(), AsteroidRenderer::new);
        event.registerEntityRenderer(ModEntities.FIREBALL_PROJECTILE.get(), ScaledFireballRenderer::new);
        event.registerEntityRenderer(ModEntities.FIREBALL_TALISMAN_PROJECTILE.get(), FireballTalismanProjectileRenderer::new);
        event.registerEntityRenderer(ModEntities.TALISMAN_ACTIVATION.get(), TalismanActivationRenderer::new);
        event.registerEntityRenderer(ModEntities.BLACK_FLAME_DOMAIN.get(), BlackFlameDomainRenderer::new);
        event.registerEntityRenderer(ModEntities.SPIRITUAL_LIGHT.get(), SpiritualLightRenderer::new);
        event.registerEntityRenderer(ModEntities.TALISMAN_WARD.get(), TalismanWardRenderer::new);
        event.registerEntityRenderer(ModEntities.COSMIC_VOID_PORTAL.get(), CosmicVoidPortalRenderer::new);
        // ThrownItemRenderer draws the entity as a flat item sprite. Its generic bound requires
        // the entity class to implement vanilla's ItemSupplier, so every type paired with it in
        // this method must supply an item stack for display.
        event.registerEntityRenderer(ModEntities.TALISMAN_MESSAGE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRIMSON_FLAME_FIREBALL.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRIMSON_DRAGON_SCALE_PROJECTILE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.SPIRIT_SILK_PROJECTILE.get(), ThrownItemRenderer::new);
        // Vanilla checks, when it builds renderers, that every entity type except the player has
        // one, and throws if any is missing. Entities that should show nothing themselves
        // therefore still need an entry, such as EmptyEntityRenderer here.
        event.registerEntityRenderer(ModEntities.IGNITE_FLARE_PROJECTILE.get(), EmptyEntityRenderer::new);
        // The light beam uses vanilla's NoopRenderer, which draws nothing; the other invisible
        // types in this method use the mod's EmptyEntityRenderer instead.
        event.registerEntityRenderer(ModEntities.LIGHT_BEAM_PROJECTILE.get(), NoopRenderer::new);
        // The three-argument ThrownItemRenderer constructor sets the item scale to 0.32 instead of
        // the default 1.0 and turns on full brightness, so the sprite is small and stays lit in
        // the dark. The same two settings repeat for the wind blade, dingshen, lightning, duanliu
        // kongdun and yihen ci projectiles.
        event.registerEntityRenderer(ModEntities.LINGZHI_BULLET_PROJECTILE.get(),
                context -> new ThrownItemRenderer(context, 0.32F, true));
        event.registerEntityRenderer(ModEntities.JINMANG_CHUANSHA_PROJECTILE.get(), EmptyEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.ELEMENTAL_TECHNIQUE_PROJECTILE.get(), ElementalTechniqueProjectileRenderer::new);
        event.registerEntityRenderer(ModEntities.SPELL_TRIGGER_PROJECTILE.get(), SpellTriggerProjectileRenderer::new);
        event.registerEntityRenderer(ModEntities.SOLAR_TECHNIQUE_MODEL.get(), SolarTechniqueModelRenderer::new);
        event.registerEntityRenderer(ModEntities.ELEMENTAL_TECHNIQUE_AREA.get(), ElementalTechniqueAreaRenderer::new);
        event.registerEntityRenderer(ModEntities.METHOD_TECHNIQUE_AREA.get(), MethodTechniqueAreaRenderer::new);
        event.registerEntityRenderer(ModEntities.TEMPORARY_TERRAIN.get(), EmptyEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.XUANYAN_SHIELD_PLATE.get(), EmptyEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.YAOGUANG_FLASH.get(), YaoguangFlashRenderer::new);
        event.registerEntityRenderer(ModEntities.WANTENG_VINE.get(), WantengVineRenderer::new);
        event.registerEntityRenderer(ModEntities.SHANBENG_SEAL.get(), ShanbengSealRenderer::new);
        event.registerEntityRenderer(ModEntities.WIND_BLADE_PROJECTILE.get(),
                context -> new ThrownItemRenderer(context, 0.32F, true));
        event.registerEntityRenderer(ModEntities.SMOKE_PROJECTILE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.SLIDING_WATER_PROJECTILE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.ABSORB_CULTIVATION_PROJECTILE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.DINGSHEN_PROJECTILE.get(),
                context -> new ThrownItemRenderer(context, 0.32F, true));
        event.registerEntityRenderer(ModEntities.KONGSHI_PROJECTILE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.LIGHTNING_PROJECTILE.get(),
                context -> new ThrownItemRenderer(context, 0.32F, true));
        event.registerEntityRenderer(ModEntities.FROST_CRY_PROJECTILE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.LIUGUANG_JIANYING_PROJECTILE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.DUANLIU_KONGDUN_PROJECTILE.get(),
                context -> new ThrownItemRenderer(context, 0.32F, true));
        event.registerEntityRenderer(ModEntities.YIHEN_CI_PROJECTILE.get(),
                context -> new ThrownItemRenderer(context, 0.32F, true));
        event.registerEntityRenderer(ModEntities.SUOKONG_PROJECTILE.get(), EmptyEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.XINLIAO_FIREBALL.get(), EmptyEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.STARFALL_PROJECTILE.get(), EmptyEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.TIANYUN_FENCHENG_METEOR.get(), TianyunFenchengMeteorRenderer::new);
        event.registerEntityRenderer(ModEntities.PETAL_TECHNIQUE.get(), PetalTechniqueRenderer::new);
        event.registerEntityRenderer(ModEntities.SWORD_TECHNIQUE_PROJECTILE.get(), SwordTechniqueProjectileRenderer::new);
        event.registerEntityRenderer(ModEntities.SWORD_TECHNIQUE_MARK.get(), SwordTechniqueMarkRenderer::new);
        event.registerEntityRenderer(ModEntities.FLYING_SWORD.get(), FlyingSwordRenderer::new);
        event.registerEntityRenderer(ModEntities.THROWING_KNIFE.get(), ThrowingKnifeRenderer::new);
        event.registerEntityRenderer(ModEntities.FLYING_NEEDLE.get(), FlyingNeedleRenderer::new);
        event.registerEntityRenderer(ModEntities.ICE_FX_ANCHOR.get(), EmptyEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.DUANLIU_KONGDUN_DOME.get(), EmptyEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.ZHENSHAN_PALM.get(), ZhenshanPalmRenderer::new);
        event.registerEntityRenderer(ModEntities.XUYING_SHADOW.get(), XuyingShadowRenderer::new);
        event.registerEntityRenderer(ModEntities.SOUL.get(), SoulRenderer::new);
        event.registerEntityRenderer(ModEntities.SHIHUNFAN.get(), ShihunfanRenderer::new);
        event.registerEntityRenderer(ModEntities.SHIHUNFAN_SOUL_WAVE.get(), EmptyEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.SHIHUNFAN_GHOST.get(), ShihunfanGhostRenderer::new);
        event.registerEntityRenderer(ModEntities.FUCHEN_BINDING_PLUME.get(), FuchenBindingPlumeRenderer::new);
        event.registerEntityRenderer(ModEntities.WEAPON_QI_SLASH.get(), EmptyEntityRenderer::new);
        // Lianqi, zhuji and jindan cultivators each have their own renderer class, unlike the
        // shared beast renderer further down.
        event.registerEntityRenderer(ModEntities.LIANQI_CULTIVATOR.get(), LianqiCultivatorRenderer::new);
        event.registerEntityRenderer(ModEntities.ZHUJI_CULTIVATOR.get(), ZhujiCultivatorRenderer::new);
        event.registerEntityRenderer(ModEntities.JINDAN_CULTIVATOR.get(), JindanCultivatorRenderer::new);
        event.registerEntityRenderer(ModEntities.FANREN_NPC.get(), FanrenNpcRenderer::new);
        event.registerEntityRenderer(ModEntities.HOTEL_NPC.get(), HotelNpcRenderer::new);
        event.registerEntityRenderer(ModEntities.CRIMSON_SCALE_FLAME_LIZARD.get(), CrimsonScaleFlameLizardRenderer::new);
        event.registerEntityRenderer(ModEntities.CRIMSON_SKY_FLAME_FLOOD_DRAGON.get(), CrimsonSkyFlameFloodDragonRenderer::new);
        event.registerEntityRenderer(ModEntities.BLOOD_APE_DEMON_GENERAL.get(), BloodApeDemonGeneralRenderer::new);
        event.registerEntityRenderer(ModEntities.XUANJIN_ZHENG.get(), XuanjinZhengRenderer::new);
        event.registerEntityRenderer(ModEntities.ESCAPED_YUANYING_CORE.get(), EmptyEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.AZURE_SPIRIT_SILKWORM.get(), AzureSpiritSilkwormRenderer::new);
        event.registerEntityRenderer(ModEntities.KONGMING_BEETLE.get(), KongmingBeetleRenderer::new);
        event.registerEntityRenderer(ModEntities.THUNDERHORN_ROCK_BADGER.get(), ThunderhornRockBadgerRenderer::new);
        event.registerEntityRenderer(ModEntities.FROSTSPINE_CAVE_BEAR.get(), FrostspineCaveBearRenderer::new);
        // Five different beasts share CultivationBestiaryBeastRenderer. The factory receives only
        // the context and is run once per type, so each beast gets its own instance, and anything
        // that differs between beasts has to come from the entity passed in at render time.
        event.registerEntityRenderer(ModEntities.GREEN_PATTERNED_SPIRIT_DEVOURING_RAT.get(), CultivationBestiaryBeastRenderer::new);
        event.registerEntityRenderer(ModEntities.RED_BACKED_IRON_SCALE_SCORPION.get(), CultivationBestiaryBeastRenderer::new);
        event.registerEntityRenderer(ModEntities.WIND_FEATHER_CLIFF_DEER.get(), CultivationBestiaryBeastRenderer::new);
        event.registerEntityRenderer(ModEntities.INK_ARMORED_STONE_DEVOURING_TORTOISE.get(), CultivationBestiaryBeastRenderer::new);
        event.registerEntityRenderer(ModEntities.EMBER_FEATHER_FIRE_OWL.get(), CultivationBestiaryBeastRenderer::new);
        // The beast projectile uses ThrownItemRenderer at its default settings, so its entity must
        // also supply an item stack.
        event.registerEntityRenderer(ModEntities.CULTIVATION_BEAST_PROJECTILE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CULTIVATION_BEAST_FIRE_PATCH.get(), EmptyEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.PHANTOM_VEIL_FOX.get(), PhantomVeilFoxRenderer::new);
        event.registerEntityRenderer(ModEntities.PHANTOM_VEIL_FOX_CLONE.get(), PhantomVeilFoxCloneRenderer::new);
        event.registerEntityRenderer(ModEntities.PHANTOM_FOXFIRE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.KONGMING_CRYSTAL_PROJECTILE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.THUNDER_ROCK_PROJECTILE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.VAULT_SPIRIT_SPIKE.get(), ThrownItemRenderer::new);
        // Zhuji and jindan vault guardians share one renderer class in the same way as the beasts
        // above.
        event.registerEntityRenderer(ModEntities.ZHUJI_VAULT_GUARDIAN.get(), VaultGuardianRenderer::new);
        event.registerEntityRenderer(ModEntities.JINDAN_VAULT_GUARDIAN.get(), VaultGuardianRenderer::new);
        event.registerEntityRenderer(ModEntities.CULTIVATOR_CORPSE.get(), CultivatorCorpseRenderer::new);
        event.registerEntityRenderer(ModEntities.JINDAN_CLONE.get(), JindanCloneRenderer::new);
        event.registerEntityRenderer(ModEntities.JINDAN.get(), JindanEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.SYSTEM_MANIFEST.get(), SystemManifestRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.GEO_ROCK.get(), GeoRockBlockRenderer::new);
        // The ding block entity is drawn with GeoRockBlockRenderer, the same factory used for
        // GEO_ROCK just above.
        event.registerBlockEntityRenderer(ModBlockEntities.DING.get(), GeoRockBlockRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.RESTRICTION_TABLE.get(), RestrictionTableRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.TALISMAN_DRAWING_TABLE.get(), TalismanDrawingTableRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.MEDICINE_CABINET.get(), MedicineCabinetRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.DEAD_SKELETON.get(), DeadSkeletonBlockRenderer::new);
        // BERs for magic circle & magic center glyphs
        event.registerBlockEntityRenderer(com.example.immortal_cultivation_mod.magicritual.block.custom.ModBlockEntities.MAGIC_CENTER_BE.get(), MagicRitualGlyphRenderer::new);
        event.registerBlockEntityRenderer(com.example.immortal_cultivation_mod.magicritual.block.custom.ModBlockEntities.MAGIC_CIRCLE_BE.get(), MagicRitualGlyphRenderer::new);
    }

    /**
     * registerSpriteSet hands each particle type's sprite set to the factory given here. A type
     * therefore needs a matching particle definition with textures, or its provider receives a set
     * with no sprites.
     */
    public static void registerParticleProviders(RegisterParticleProvidersEvent event) {
        // All eight vessel-flame types share one Provider class, and the FlameKind passed in is
        // the only thing that tells them apart; for example VESSEL_FLAME_SOLAR gets
        // FlameKind.SOLAR.
        event.registerSpriteSet(ModParticles.VESSEL_FLAME_CRIMSON.get(), sprites -> new VesselFlameParticle.Provider(sprites, FlameKind.CRIMSON));
        event.registerSpriteSet(ModParticles.VESSEL_FLAME_EARTH.get(), sprites -> new VesselFlameParticle.Provider(sprites, FlameKind.EARTH));
        event.registerSpriteSet(ModParticles.VESSEL_FLAME_WOOD.get(), sprites -> new VesselFlameParticle.Provider(sprites, FlameKind.WOOD));
        event.registerSpriteSet(ModParticles.VESSEL_FLAME_SOLAR.get(), sprites -> new VesselFlameParticle.Provider(sprites, FlameKind.SOLAR));
        event.registerSpriteSet(ModParticles.VESSEL_FLAME_NETHER.get(), sprites -> new VesselFlameParticle.Provider(sprites, FlameKind.NETHER));
        event.registerSpriteSet(ModParticles.VESSEL_FLAME_THUNDER.get(), sprites -> new VesselFlameParticle.Provider(sprites, FlameKind.THUNDER));
        event.registerSpriteSet(ModParticles.VESSEL_FLAME_DRAGON.get(), sprites -> new VesselFlameParticle.Provider(sprites, FlameKind.DRAGON));
        event.registerSpriteSet(ModParticles.VESSEL_FLAME_HEAVENLY.get(), sprites -> new VesselFlameParticle.Provider(sprites, FlameKind.HEAVENLY));
        // These two classes register their own providers against the same event, so their particle
        // types are wired inside those classes rather than here.
        EnvironmentParticle.register(event);
        DingGoldenSteamParticle.register(event);
        // Twelve method-qi types share MethodQiParticle.Provider and differ only in the int passed
        // as the color; a new element needs its own particle type and its own line here.
        registerMethodQiParticle(event, ModParticles.METHOD_QI_METAL.get(), 0xF4D35E);
        registerMethodQiParticle(event, ModParticles.METHOD_QI_WOOD.get(), 0x55C96B);
        registerMethodQiParticle(event, ModParticles.METHOD_QI_WATER.get(), 0x3D9CFF);
        registerMethodQiParticle(event, ModParticles.METHOD_QI_FIRE.get(), 0xFF572E);
        registerMethodQiParticle(event, ModParticles.METHOD_QI_EARTH.get(), 0xC58A3A);
        registerMethodQiParticle(event, ModParticles.METHOD_QI_THUNDER.get(), 0xA967FF);
        registerMethodQiParticle(event, ModParticles.METHOD_QI_ICE.get(), 0x9BEFFF);
        registerMethodQiParticle(event, ModParticles.METHOD_QI_WIND.get(), 0x9CE7BD);
        registerMethodQiParticle(event, ModParticles.METHOD_QI_YANG.get(), 0xFFF4B0);
        registerMethodQiParticle(event, ModParticles.METHOD_QI_YIN.get(), 0x6D3A91);
        registerMethodQiParticle(event, ModParticles.METHOD_QI_BLOOD.get(), 0xD71920);
        registerMethodQiParticle(event, ModParticles.METHOD_QI_NEUTRAL.get(), 0xFFD66B);
        // 龙族火路径粒子
        event.registerSpriteSet(ModParticles.DRAGON_EMBER.get(), DragonVfxParticles.EmberProvider::new);
        event.registerSpriteSet(ModParticles.DRAGON_SCALE_SPARK.get(), DragonVfxParticles.ScaleSparkProvider::new);
        event.registerSpriteSet(ModParticles.DRAGON_FIRE_SIGIL.get(), DragonVfxParticles.FireSigilProvider::new);
        event.registerSpriteSet(ModParticles.SOLAR_EMBER.get(), SolarVfxParticles.SolarEmberProvider::new);
        event.registerSpriteSet(ModParticles.SOLAR_CORE.get(), SolarVfxParticles.SolarCoreProvider::new);
        event.registerSpriteSet(ModParticles.SOLAR_SIGIL.get(), SolarVfxParticles.SolarSigilProvider::new);
        event.registerSpriteSet(ModParticles.BLACK_FLAME_CORE.get(), BlackFlameVfxParticles.CoreProvider::new);
        event.registerSpriteSet(ModParticles.BLACK_FLAME_EDGE.get(), BlackFlameVfxParticles.EdgeProvider::new);
        event.registerSpriteSet(ModParticles.BLACK_FLAME_ASH.get(), BlackFlameVfxParticles.AshProvider::new);
        event.registerSpriteSet(ModParticles.BLACK_FLAME_SPARK.get(), BlackFlameVfxParticles.SparkProvider::new);
        event.registerSpriteSet(ModParticles.JINDAN_SONIC_RING.get(), JindanShockwaveParticles.SonicRingProvider::new);
        event.registerSpriteSet(ModParticles.JINDAN_SMASH_RING.get(), JindanShockwaveParticles.SmashRingProvider::new);
    }

    /**
     * Captures color in the factory lambda, so each registered type keeps its own value. For
     * example, the call for METHOD_QI_WATER yields a factory that always builds
     * MethodQiParticle.Provider(sprites, 0x3D9CFF).
     */
    private static void registerMethodQiParticle(RegisterParticleProvidersEvent event, SimpleParticleType type, int color) {
        event.registerSpriteSet(type, sprites -> new MethodQiParticle.Provider(sprites, color));
    }

    /**
     * Reached only through the bridge in register, which posts RegisterMenuScreensEvent from
     * queued client-setup work. Each menu type from ModScreens is paired with the constructor of
     * the screen that shows it.
     */
    public static void registerMenuScreens(RegisterMenuScreensEvent event) {
        event.register(ModScreens.DEBUG_WEAPON_EDITOR.get(), DebugWeaponEditorScreen::new);
        event.register(ModScreens.QI_POUCH.get(), QiPouchScreen::new);
        event.register(ModScreens.DING.get(), DingScreen::new);
        event.register(ModScreens.RESTRICTION_TABLE.get(), RestrictionTableScreen::new);
        event.register(ModScreens.TALISMAN_DRAWING.get(), TalismanDrawingScreen::new);
        event.register(ModScreens.MEDICINE_DRAWER.get(), MedicineDrawerScreen::new);
    }

    /**
     * Forge runs this once during client setup, and that phase may run off the main thread. The
     * listener registrations and register() calls happen right away, while the render-layer and
     * Curios work is deferred through enqueueWork to the main thread.
     */
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Client parts that hook their own game-bus listeners, and game-bus handlers no subscriber carries.
        BlackFlameClient.register();
        ClientCombatController.register();
        JindanFlightEffects.register();
        TemporalSlowflowClient.register();
        SpiritualSenseClient.register();
        OverworldCosmicSkyRenderer.register();
        ScaledDingInteractionClient.register();
        SwordComboAnimations.register();
        // These listeners go on MinecraftForge.EVENT_BUS, the game bus, and not on the mod bus
        // passed to register, because screen and tick events are fired on the game bus.
        MinecraftForge.EVENT_BUS.addListener(CreativeSubtabs::onScreenInit);
        MinecraftForge.EVENT_BUS.addListener(CreativeSubtabs::onScreenRenderPre);
        MinecraftForge.EVENT_BUS.addListener(InventorySystemTab::onScreenInit);
        MinecraftForge.EVENT_BUS.addListener(InventorySystemTab::onScreenRender);
        MinecraftForge.EVENT_BUS.addListener(ClientScreenFade::onOpening);
        MinecraftForge.EVENT_BUS.addListener(ClientScreenFade::onRenderPost);
        // This class's own tick and pause-screen handlers are added here rather than in register
        // for the same reason.
        MinecraftForge.EVENT_BUS.addListener(ModClientModBusEvents::onClientTick);
        MinecraftForge.EVENT_BUS.addListener(ModClientModBusEvents::onPauseScreenInit);
        // The block render-layer map and the Curios registry are written inside enqueueWork on the
        // main thread, so these writes do not race other setup work running in parallel.
        event.enqueueWork(() -> {
            // Eight of the blocks in this list share one render type; only LINGMU_LEAVES, below,
            // takes a different one.
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.LIUJIN_SAND.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.NUOMI_PLANT.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.LINGMU.get(), RenderType.m_110463_());
            // The leaves are the only block here given a different render type from the rest of
            // the list.
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.LINGMU_LEAVES.get(), RenderType.m_110457_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.NUOMI_DUST.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.MODOU_LINE.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.LING_FIRE.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.ZHEN_FIRE.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.STAR_MARK.get(), RenderType.m_110463_());
            // CuriosRendererRegistry stores each supplier and calls it later, so the renderers are
            // not built here. An item with no line here gets none of these renderers when worn.
            CuriosRendererRegistry.register(ModItems.COFFIN.get(), CoffinCurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.FLAG.get(), FlagCurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.CLOTH_SHEATH.get(), ClothSheathCurioRenderer::new);
            // Sword and dao sheaths share RigidSheathCurioRenderer, while the cloth sheath above
            // has its own class.
            CuriosRendererRegistry.register(ModItems.SWORD_SHEATH.get(), RigidSheathCurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.DAO_SHEATH.get(), RigidSheathCurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.SWORD_CASE.get(), SwordCaseCurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.XIUJIAN.get(), XiujianCurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.COIN_MASK.get(), CoinMaskCurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.BLINDFOLD.get(), BlindfoldCurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.BLINDFOLD2.get(), Blindfold2CurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.STRAW_HAT.get(), StrawHatCurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.NOOB_HAT.get(), NoobHatCurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.JADE_PENDANT.get(), JadePendantCurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.DAOFU_CHESTPLATE.get(), DaofuCurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.ZHONGYI.get(), ZhongyiCurioRenderer::new);
            // Sixteen garments share CultivationGarmentRenderer, and the string passed in is what
            // tells them apart. In every case it is the item constant's name in lower case; for
            // example ModItems.WUSHA_HAT gets "wusha_hat". A new garment needs its own line with
            // its own key.
            CuriosRendererRegistry.register(ModItems.DOUPENG.get(), () -> new CultivationGarmentRenderer("doupeng"));
            CuriosRendererRegistry.register(ModItems.SHENYI.get(), () -> new CultivationGarmentRenderer("shenyi"));
            CuriosRendererRegistry.register(ModItems.HECHANG.get(), () -> new CultivationGarmentRenderer("hechang"));
            CuriosRendererRegistry.register(ModItems.YUNJIAN.get(), () -> new CultivationGarmentRenderer("yunjian"));
            CuriosRendererRegistry.register(ModItems.CULTIVATION_FAPAO.get(), () -> new CultivationGarmentRenderer("cultivation_fapao"));
            CuriosRendererRegistry.register(ModItems.YUANLING_PAO.get(), () -> new CultivationGarmentRenderer("yuanling_pao"));
            CuriosRendererRegistry.register(ModItems.HUFU.get(), () -> new CultivationGarmentRenderer("hufu"));
            CuriosRendererRegistry.register(ModItems.JIANGPA.get(), () -> new CultivationGarmentRenderer("jiangpa"));
            CuriosRendererRegistry.register(ModItems.FUTOU.get(), () -> new CultivationGarmentRenderer("futou"));
            CuriosRendererRegistry.register(ModItems.WUSHA_HAT.get(), () -> new CultivationGarmentRenderer("wusha_hat"));
            CuriosRendererRegistry.register(ModItems.SONG_WUSHA_HAT.get(), () -> new CultivationGarmentRenderer("song_wusha_hat"));
            CuriosRendererRegistry.register(ModItems.CHANFU_JIN.get(), () -> new CultivationGarmentRenderer("chanfu_jin"));
            CuriosRendererRegistry.register(ModItems.EMBROIDERED_FOREHEAD_BAND.get(), () -> new CultivationGarmentRenderer("embroidered_forehead_band"));
            CuriosRendererRegistry.register(ModItems.VEILED_DOULI.get(), () -> new CultivationGarmentRenderer("veiled_douli"));
            CuriosRendererRegistry.register(ModItems.FANGKOU_QIAOJIAN_LV.get(), () -> new CultivationGarmentRenderer("fangkou_qiaojian_lv"));
            CuriosRendererRegistry.register(ModItems.MIANSHA.get(), () -> new CultivationGarmentRenderer("miansha"));
            CuriosRendererRegistry.register(ModItems.DISGUISE_MASK.get(), DisguiseMaskCurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.PROTECTIVE_JADE_PENDANT.get(), ProtectiveJadePendantCurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.BLACK_TORTOISE_HEARTGUARD_MIRROR.get(), BlackTortoiseHeartguardMirrorCurioRenderer::new);
            // Six items share FortuneCharmCurioRenderer: the fortune guard coin, both tribulation
            // dolls, the two pearls and the enlightenment leaf.
            CuriosRendererRegistry.register(ModItems.FORTUNE_GUARD_COIN.get(), FortuneCharmCurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.TRIBULATION_DOLL.get(), FortuneCharmCurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.PURIFIED_TRIBULATION_DOLL.get(), FortuneCharmCurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.WATER_AVOIDING_PEARL.get(), FortuneCharmCurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.SOUL_ANCHOR_PEARL.get(), FortuneCharmCurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.ENLIGHTENMENT_LEAF.get(), FortuneCharmCurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.ZHENHUN_BELL.get(), ZhenhunBellCurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.YINHUN_GONG.get(), YinhunGongCurioRenderer::new);
        });
    }

    /**
     * The client tick event fires twice per tick, once for the START phase and once for END. The
     * guard limits the body to the END phase; without it, combat ticking, pose updates and the key
     * check would each run twice per tick.
     */
    private static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // Combat control is ticked before the binding poses are updated, and both happen before
        // the spell-wheel key is checked.
        ClientCombatController.tick(minecraft);
        SwordComboAnimations.tickBindingPoses();
        // The loop repeats for as long as the call on the spell-wheel key mapping returns true. On
        // each pass a new SpellWheelScreen is handed to the client only when the first field
        // tested is non-null and the second is null; otherwise that pass opens nothing.
        while (ModKeyMappings.OPEN_SPELL_WHEEL.get().m_90859_()) {
            if (minecraft.f_91074_ != null && minecraft.f_91080_ == null) minecraft.m_91152_(new SpellWheelScreen());
        }
    }

    /** The pause menu leads to the mod's settings. */
    private static void onPauseScreenInit(ScreenEvent.Init.Post event) {
        // ScreenEvent.Init.Post fires after every screen's init, so this check limits the button
        // to pause screens. A screen's widgets are cleared and rebuilt on each init, so the button
        // is added again each time instead of piling up.
        if (event.getScreen() instanceof PauseScreen) {
            // The button is created with the numbers 4, 4, 98 and 20 and a label built from the
            // key "screen.immortal_cultivation_mod.settings". Its action builds a fresh
            // CultivationSettingsScreen on every click and hands it to the client through the same
            // call used to open the spell wheel.
            event.addListener(new CultivationGuiButton(4, 4, 98, 20, Component.m_237115_("screen.immortal_cultivation_mod.settings"),
                    () -> Minecraft.m_91087_().m_91152_(new CultivationSettingsScreen())));
        }
    }
}
