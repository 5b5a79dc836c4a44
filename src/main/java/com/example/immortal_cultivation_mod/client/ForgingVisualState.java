/*
 * Tracks on the client which players the server reports as forging, so isForging can answer
 * render-time queries. receive stores each source under its player, forge dimension and forge
 * position with an expiry 30 game ticks ahead, or removes it when the payload is inactive, so a
 * source that stops being refreshed lapses by itself. Every public call goes through level, which
 * empties the map whenever the client level object changes and prunes expired entries, so entries
 * from one level never answer queries in another.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.network.ForgingVisualPayload;
import com.example.immortal_cultivation_mod.screen.DingScreen;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public final class ForgingVisualState {
    private ForgingVisualState() {}

    private record Source(UUID player, ResourceLocation dimension, BlockPos pos) {}

    // Active forging sources mapped to the game time at which they expire
    private static final Map<Source, Long> ACTIVE = new HashMap<>();
    private static ClientLevel world;

    private static ClientLevel level() {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        if (current != world) {
            ACTIVE.clear();
            world = current;
        }
        // An entry counts as expired once its expiry time is less than or equal to the current
        // game time.
        if (current != null) ACTIVE.values().removeIf(until -> until <= current.m_46467_());
        return current;
    }

    public static void receive(ForgingVisualPayload payload) {
        ClientLevel current = level();
        // Payloads for a dimension other than the current level's are ignored; the key instead
        // uses the forge's own dimension.
        if (current == null || !current.m_46472_().m_135782_().equals(payload.dimension())) return;
        Source key = new Source(payload.player(), payload.forgeDimension(), payload.forge());
        // Example: an active payload at game time 1000 keeps the source until 1030, and the first
        // level call at 1030 or later removes it.
        if (payload.active()) ACTIVE.put(key, current.m_46467_() + 30L);
        else ACTIVE.remove(key);
    }

    public static boolean isForging(Player player) {
        ClientLevel current = level();
        Minecraft minecraft = Minecraft.m_91087_();
        // The local player counts as forging only while a DingScreen is open whose m_6262_()
        // result reports forging; otherwise the result is false whatever the map holds.
        if (player == minecraft.f_91074_
                && !(minecraft.f_91080_ instanceof DingScreen screen && screen.m_6262_().forging())) {
            return false;
        }
        // Other players must be in the current level, pass m_6084_ and have at least one source
        // under their UUID.
        return current != null && player.m_9236_() == current && player.m_6084_()
                && ACTIVE.keySet().stream().anyMatch(key -> key.player.equals(player.m_20148_()));
    }

    /**
     * Drops every source held for the player, across all forges; a null player is ignored.
     */
    public static void clear(Player player) {
        if (player != null) {
            ACTIVE.keySet().removeIf(key -> key.player.equals(player.m_20148_()));
        }
    }
}
