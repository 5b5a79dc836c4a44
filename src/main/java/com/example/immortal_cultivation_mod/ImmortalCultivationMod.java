/*
 * Sets the mod up once, when the loader constructs it. It registers three config specs, runs two
 * content initializers, and attaches every deferred register to the mod event bus. It also hooks
 * common setup so that a payload-registration event is posted on that same bus. Client-side bus
 * listeners are added only on the physical client, so a dedicated server never reaches that
 * branch.
 */
package com.example.immortal_cultivation_mod;

import com.example.immortal_cultivation_mod.alchemy.AlchemyContent;
import com.example.immortal_cultivation_mod.attribute.ModAttributes;
import com.example.immortal_cultivation_mod.block.ModBlockEntities;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.client.ModClientModBusEvents;
import com.example.immortal_cultivation_mod.config.ModClientConfig;
import com.example.immortal_cultivation_mod.config.ModServerConfig;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.externalpower.ExternalPowerConfig;
import com.example.immortal_cultivation_mod.fate.FateLootCondition;
import com.example.immortal_cultivation_mod.forgecompat.AddLootTableModifier;
import com.example.immortal_cultivation_mod.forgecompat.BackportedAttributes;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.hair.HairContent;
import com.example.immortal_cultivation_mod.item.FateSpellScrollItems;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.ModRecipeSerializers;
import com.example.immortal_cultivation_mod.item.ModTabs;
import com.example.immortal_cultivation_mod.particle.ModParticles;
import com.example.immortal_cultivation_mod.screen.ModScreens;
import com.example.immortal_cultivation_mod.sound.ModSounds;
import com.example.immortal_cultivation_mod.worldgen.ModFeatures;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

/** The mod's start: registers its configs and attaches its registers to the mod bus. */
@Mod(ImmortalCultivationMod.MOD_ID)
public class ImmortalCultivationMod {
    public static final String MOD_ID = "immortal_cultivation_mod";

    public ImmortalCultivationMod() {
        // The mod-specific event bus, not the global game bus. Every register and the common-setup
        // listener below hang off this bus.
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, ModServerConfig.SPEC);
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, ModClientConfig.SPEC);
        // A second SERVER config. It is given an explicit file name so it gets its own TOML file
        // instead of colliding with ModServerConfig on the default file name built from the mod id
        // and type.
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, ExternalPowerConfig.SPEC,
                "immortal_cultivation_mod-external-power.toml");

        AlchemyContent.init();
        HairContent.init();
        // DeferredRegister.register only subscribes the register to the bus's registry event. The
        // entries are created when that event fires, not at this line.
        ModBlocks.BLOCKS.register(modBus);
        ModBlockEntities.BLOCK_ENTITY_TYPES.register(modBus);
        ModItems.ITEMS.register(modBus);
        ModEntities.ENTITY_TYPES.register(modBus);
        ModEffects.MOB_EFFECTS.register(modBus);
        ModScreens.MENUS.register(modBus);
        ModTabs.CREATIVE_TABS.register(modBus);
        ModRecipeSerializers.RECIPE_SERIALIZERS.register(modBus);
        FateSpellScrollItems.register(modBus);
        // Written fully qualified because the magic-ritual package reuses the simple names
        // ModBlocks, ModItems, ModBlockEntities, ModEffects and ModTabs, which are already
        // imported here from other packages.
        com.example.immortal_cultivation_mod.magicritual.block.ModBlocks.BLOCKS.register(modBus);
        com.example.immortal_cultivation_mod.magicritual.item.ModItems.ITEMS.register(modBus);
        com.example.immortal_cultivation_mod.magicritual.block.custom.ModBlockEntities.BLOCK_ENTITIES.register(modBus);
        com.example.immortal_cultivation_mod.magicritual.ui.ModMenuTypes.MENUS.register(modBus);
        com.example.immortal_cultivation_mod.magicritual.effect.ModEffects.MOB_EFFECTS.register(modBus);
        com.example.immortal_cultivation_mod.magicritual.poi.ModPoiTypes.POI_TYPES.register(modBus);
        com.example.immortal_cultivation_mod.magicritual.ui.ModTabs.CREATIVE_TABS.register(modBus);
        ModFeatures.register(modBus);
        FateLootCondition.TYPES.register(modBus);
        ModParticles.register(modBus);
        ModAttributes.ATTRIBUTES.register(modBus);
        ModSounds.SOUND_EVENTS.register(modBus);
        BackportedAttributes.register(modBus);
        AddLootTableModifier.register(modBus);

        // Every payload class registers its payloads with the one shared channel.
        modBus.addListener((FMLCommonSetupEvent event) -> modBus.post(new RegisterPayloadHandlersEvent()));
        // The dist check keeps ModClientModBusEvents.register from running on a dedicated server.
        if (FMLEnvironment.dist.isClient()) {
            ModClientModBusEvents.register(modBus);
        }
    }
}
