/*
 * Handles use-item key presses on the client by casting a ray along the player's look for a scaled
 * ding within block interaction range. The ray is capped just past any block or entity the normal
 * crosshair target already hit. On a hit it cancels normal handling, swings the hand and sends the
 * hit block and exact location to the server. register must run once to attach the listener, and
 * later calls do nothing.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.block.ScaledDingInteractionSupport;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.ScaledDingInteractionPayloads;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;

public final class ScaledDingInteractionClient {
    private static boolean registered;

    private ScaledDingInteractionClient() {
    }

    /**
     * The flag keeps repeated calls from adding the listener twice.
     */
    public static void register() {
        if (registered) return;
        registered = true;
        MinecraftForge.EVENT_BUS.addListener(ScaledDingInteractionClient::onInteractionKey);
    }

    private static void onInteractionKey(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isUseItem()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null ||
                minecraft.m_91403_() == null || minecraft.f_91080_ != null) return;
        Vec3 start = minecraft.f_91074_.m_146892_();
        Vec3 end = start.m_82549_(minecraft.f_91074_.m_20154_()
                .m_82490_(GameApi.blockInteractionRange(minecraft.f_91074_)));
        // The starting limit is the full squared reach along the look vector.
        double maximumDistanceSquared = start.m_82557_(end);
        HitResult vanillaHit = minecraft.f_91077_;
        if (vanillaHit != null && vanillaHit.m_6662_() != HitResult.Type.MISS) {
            // The 1.0E-6 slack lets a scaled ding exactly as far away as the normal target still
            // win, while anything behind that target is ignored.
            maximumDistanceSquared = Math.min(maximumDistanceSquared,
                    start.m_82557_(vanillaHit.m_82450_()) + 1.0E-6D);
        }
        BlockHitResult scaledHit = ScaledDingInteractionSupport.findNearestScaledDing(
                minecraft.f_91073_, start, end, CollisionContext.m_82750_(minecraft.f_91074_),
                maximumDistanceSquared);
        if (scaledHit == null) return;
        // Cancelling stops the normal use action, and ThoughtInputGuard is told the event was
        // handled.
        event.setCanceled(true);
        ThoughtInputGuard.handled(event);
        event.setSwingHand(true);
        Vec3 location = scaledHit.m_82450_();
        PacketDistributor.sendToServer(new ScaledDingInteractionPayloads.ServerboundUseScaledDingPayload(
                scaledHit.m_82425_(), location.f_82479_, location.f_82480_, location.f_82481_));
    }
}
