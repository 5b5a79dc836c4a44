/*
 * Stores one CombatAnimationLayers object per client player in the player-animation library's
 * per-player data under a fixed key, and tracks those players in an identity set. register
 * attaches the layers to an AnimationStack and records the player, find only reads the stored
 * value, and get registers on demand with the player's own animation layer. clean detaches and
 * forgets players that left the given level or for whom m_213877_ is true, and it forgets every
 * player when level is null.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.combat.CombatAnimationLayers;

import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

/**
 * 把 {@link CombatAnimationLayers} 附着到客户端玩家动画数据上的薄 facade。
 */
public final class PlayerCombatAnimations {
    private static final ResourceLocation KEY =
            new ResourceLocation("immortal_cultivation_mod", "combat_layers");
    /**
     * Identity-based, so players are compared by reference rather than by equals.
     */
    private static final Set<AbstractClientPlayer> PLAYERS =
            Collections.newSetFromMap(new IdentityHashMap<>());

    private PlayerCombatAnimations() {
    }

    public static void register(AbstractClientPlayer player, AnimationStack update) {
        PlayerAnimationAccess.PlayerAssociatedAnimationData data =
                PlayerAnimationAccess.getPlayerAssociatedData(player);
        // Reuses layers already stored under KEY, so a repeated register re-attaches the same
        // object instead of making a new one.
        CombatAnimationLayers layers = data.get(KEY) instanceof CombatAnimationLayers existing
                ? existing : new CombatAnimationLayers();
        layers.attach(update);
        data.set(KEY, layers);
        PLAYERS.add(player);
    }

    /**
     * Returns null when nothing is stored under KEY or when the stored value is of another type.
     */
    public static CombatAnimationLayers find(AbstractClientPlayer player) {
        return PlayerAnimationAccess.getPlayerAssociatedData(player).get(KEY)
                instanceof CombatAnimationLayers layers ? layers : null;
    }

    /** 尚未注册时按需挂载。 */
    public static CombatAnimationLayers get(AbstractClientPlayer player) {
        CombatAnimationLayers layers = find(player);
        if (layers == null) {
            register(player, PlayerAnimationAccess.getPlayerAnimLayer(player));
            layers = find(player);
        }
        return layers;
    }

    public static Set<AbstractClientPlayer> players() {
        // Returns a separate identity-based copy, so callers can iterate it while clean removes
        // entries from PLAYERS.
        Set<AbstractClientPlayer> result = Collections.newSetFromMap(new IdentityHashMap<>());
        result.addAll(PLAYERS);
        return result;
    }

    public static void clean(ClientLevel level) {
        PLAYERS.removeIf(player -> {
            // A null level matches every tracked player, so all of them are detached and removed.
            if (level == null || player.m_9236_() != level || player.m_213877_()) {
                CombatAnimationLayers layers = find(player);
                if (layers != null) {
                    layers.detach();
                }
                // Clearing the KEY entry means a later get builds fresh layers instead of reusing
                // the detached ones.
                PlayerAnimationAccess.getPlayerAssociatedData(player).set(KEY, null);
                return true;
            }
            return false;
        });
    }
}
