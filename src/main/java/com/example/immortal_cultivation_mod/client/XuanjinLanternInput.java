/*
 * Turns attack triggers while holding the Xuanjin seal into Cast packets: attack cancels each such
 * trigger and its swing but sends Cast only while attackHeld is clear, and the start-of-tick
 * handler clears attackHeld when there is no player, mc.f_91080_ is non-null, the f_92096_ check
 * fails or the seal is not in hand.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.network.XuanjinPayloads;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Converts attack input while holding the Xuanjin seal into one cast request per press. */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class XuanjinLanternInput {
    private static boolean attackHeld;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null || !mc.f_91066_.f_92096_.m_90857_()
                || !mc.f_91074_.m_21205_().m_150930_(ModItems.XUANJIN_SEAL.get())) attackHeld = false;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void attack(InputEvent.InteractionKeyMappingTriggered event) {
        var mc = Minecraft.m_91087_();
        if (!event.isAttack() || mc.f_91080_ != null || mc.f_91074_ == null || mc.f_91074_.m_5833_()
                || !mc.f_91074_.m_21205_().m_150930_(ModItems.XUANJIN_SEAL.get())) return;
        event.setCanceled(true);
        event.setSwingHand(false);
        ThoughtInputGuard.handled(event);
        // Repeated triggers within one press stay cancelled here without sending again.
        if (attackHeld) return;
        attackHeld = true;
        PacketDistributor.sendToServer(new XuanjinPayloads.Cast());
    }
}
