package com.example.immortal_cultivation_mod.spell;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

/**
 * The absorb shields each player currently holds, by source name. Every shield keeps its own
 * state and absorbs damage in its own damage hook; it reports here what remains, so the total
 * can be shown and read by other systems.
 */
public final class PlayerShieldManager {
    public record Shield(float amount, float max) {}

    /**
     * Keyed by player UUID. An inner map is removed once it empties, so any entry present holds at
     * least one shield. Every accessor synchronizes on the class, which guards this map.
     */
    private static final Map<UUID, Map<String, Shield>> SHIELDS = new HashMap<>();

    private PlayerShieldManager() {}

    /** Records the source's remaining amount and capacity; an amount of zero or less removes it. */
    public static synchronized void set(Player player, String source, float amount, float max) {
        if (player == null || source == null) {
            return;
        }
        // The negated comparison also treats NaN as empty, so a NaN amount clears the source
        // instead of being stored.
        if (!(amount > 0.0F)) {
            clear(player, source);
            return;
        }
        // Capacity is raised to at least the amount, so amount never exceeds max: set(p, "x", 30,
        // 20) stores (30, 30).
        SHIELDS.computeIfAbsent(player.m_20148_(), id -> new LinkedHashMap<>())
                .put(source, new Shield(amount, Math.max(amount, max)));
    }

    public static synchronized void clear(Player player, String source) {
        if (player == null) {
            return;
        }
        Map<String, Shield> shields = SHIELDS.get(player.m_20148_());
        if (shields != null) {
            shields.remove(source);
            if (shields.isEmpty()) {
                SHIELDS.remove(player.m_20148_());
            }
        }
    }

    public static synchronized void clearAll(Player player) {
        if (player != null) {
            SHIELDS.remove(player.m_20148_());
        }
    }

    public static synchronized float totalAmount(Player player) {
        float total = 0.0F;
        for (Shield shield : shields(player).values()) {
            total += shield.amount();
        }
        return total;
    }

    /** A copy of the player's shields by source, in the order they were first set. */
    public static synchronized Map<String, Shield> shields(Player player) {
        Map<String, Shield> shields = player == null ? null : SHIELDS.get(player.m_20148_());
        // Callers get a copy and can iterate it outside the lock. With no shields the result is an
        // immutable empty map.
        return shields == null ? Map.of() : new LinkedHashMap<>(shields);
    }
}
