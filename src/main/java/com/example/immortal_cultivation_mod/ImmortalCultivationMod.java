package com.example.immortal_cultivation_mod;

import com.example.immortal_cultivation_mod.config.ModClientConfig;
import com.example.immortal_cultivation_mod.config.ModServerConfig;
import com.example.immortal_cultivation_mod.forgecompat.AddLootTableModifier;
import com.example.immortal_cultivation_mod.forgecompat.BackportedAttributes;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/** The mod's start: registers its configs and attaches its registers to the mod bus. */
@Mod(ImmortalCultivationMod.MOD_ID)
public class ImmortalCultivationMod {
    public static final String MOD_ID = "immortal_cultivation_mod";

    public ImmortalCultivationMod() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, ModServerConfig.SPEC);
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, ModClientConfig.SPEC);

        ModParticles.register(modBus);
        BackportedAttributes.register(modBus);
        AddLootTableModifier.register(modBus);

        // Every payload class registers its payloads with the one shared channel.
        modBus.addListener((FMLCommonSetupEvent event) -> modBus.post(new RegisterPayloadHandlersEvent()));
    }
}
