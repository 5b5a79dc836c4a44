/*
 * Keeps a per-player damage shield in a concurrent map keyed by UUID and mirrors every change to
 * PlayerShieldManager under one source name. Granting stacks onto any existing shield, and
 * absorbing drains it until it reaches zero, which clears both the map entry and the mirrored
 * shield.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.entity.DefensePiercingProjectile;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

public final class BloodQiShield {
    private static final String SHIELD_SOURCE = "blood_qi_pill";
    private static final Map<UUID, ShieldState> SHIELDS = new ConcurrentHashMap<>();

    private BloodQiShield() {
    }

    public static void grant(ServerPlayer player) {
        // Each grant adds 5% of max health, at least 1, to both remaining and max. Example: 40 max
        // health adds 2 to each.
        float added = Math.max(1.0F, player.m_21233_() * 0.05F);
        ShieldState existing = SHIELDS.get(player.m_20148_());
        float remaining = added;
        float max = added;
        if (existing != null) {
            remaining += existing.remaining();
            max += existing.max();
        }
        SHIELDS.put(player.m_20148_(), new ShieldState(remaining, max));
        PlayerShieldManager.set(player, SHIELD_SOURCE, remaining, max);
    }

    public static float absorb(ServerPlayer player, float damage) {
        return absorb(player, null, damage);
    }

    public static float absorb(ServerPlayer player, DamageSource source, float damage) {
        ShieldState state = SHIELDS.get(player.m_20148_());
        if (state == null || damage <= 0.0F) {
            return damage;
        }
        float multiplier = DefensePiercingProjectile.shieldMultiplier(source);
        // The multiplier sets how much shield a point of damage uses, and dividing by it turns the
        // used shield back into damage removed. Example: damage 10, multiplier 2, remaining 6
        // gives absorbed 6; the shield empties and clears, and 10 - 6/2 = 7 damage goes through.
        float absorbed = Math.min(damage * multiplier, state.remaining());
        float remaining = state.remaining() - absorbed;
        if (remaining <= 0.0F) {
            clear(player);
        } else {
            SHIELDS.put(player.m_20148_(), new ShieldState(remaining, state.max()));
            PlayerShieldManager.set(player, SHIELD_SOURCE, remaining, state.max());
        }
        return Math.max(0.0F, damage - (absorbed / multiplier));
    }

    public static void clear(ServerPlayer player) {
        SHIELDS.remove(player.m_20148_());
        PlayerShieldManager.clear(player, SHIELD_SOURCE);
    }

    private record ShieldState(float remaining, float max) {
    }
}
