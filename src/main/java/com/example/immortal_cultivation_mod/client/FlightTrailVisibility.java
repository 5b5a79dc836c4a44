/*
 * Cancels first-person hand and arm rendering whenever
 * CultivationFlightTrailRenderer.shouldHidePlayer says the player should be hidden. Both handlers
 * run at the highest priority, so the event is cancelled before lower-priority listeners handle
 * it.
 */
package com.example.immortal_cultivation_mod.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class FlightTrailVisibility {
    private FlightTrailVisibility() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hideHands(RenderHandEvent event) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // The local player is read from the client; when there is none, nothing is cancelled.
        if (player != null && CultivationFlightTrailRenderer.shouldHidePlayer(player)) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hideArms(RenderArmEvent event) {
        // The arm event supplies its own player, which is checked directly.
        if (CultivationFlightTrailRenderer.shouldHidePlayer(event.getPlayer())) event.setCanceled(true);
    }
}
