/*
 * Sets the default maximum durability at common setup for each higher-weapon spec and for three
 * fixed items.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.forgecompat.DefaultDurability;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class WeaponDurability {

    private WeaponDurability() {}

    @SubscribeEvent
    public static void modifyDefaults(FMLCommonSetupEvent event) {
        // Each change is queued with enqueueWork so that it runs on the main thread after parallel
        // mod setup, not at the same time as other mods.
        for (HigherWeaponSpec spec : HigherWeaponSpec.values())
            event.enqueueWork(() -> DefaultDurability.set(HigherWeaponRecipes.item(spec.id), spec.durability));
        // These three items share a fixed durability of 2031.
        event.enqueueWork(() -> DefaultDurability.set(ModItems.TIEGU_SHAN.get(), 2031));
        event.enqueueWork(() -> DefaultDurability.set(ModItems.FUCHEN.get(), 2031));
        event.enqueueWork(() -> DefaultDurability.set(ModItems.WHIP.get(), 2031));
    }
}
