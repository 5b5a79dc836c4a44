/*
 * Registers, during client setup, an item property on the seven-star sword named by
 * HigherWeaponItem.id("stars") whose value is SevenStarPattern.charges for the stack, so the
 * item's model can pick overrides by that number. The property function takes the stack, level,
 * entity and seed but reads only the stack.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.item.HigherWeaponItem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.SevenStarPattern;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class HigherWeaponItemProperties {
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork defers the registration until after the parallel setup dispatch, where it
        // runs on the main thread.
        event.enqueueWork(() -> ItemProperties.register(
                ModItems.SEVEN_STAR_SWORD.get(),
                HigherWeaponItem.id("stars"),
                (stack, level, entity, seed) -> SevenStarPattern.charges(stack)));
    }
}
