/*
 * At the end of each tick of the cosmic_void level on a ServerLevel, it removes naturally spawned
 * asteroids and occasionally spawns a new one near a player. Cleanup runs every 20 ticks and
 * discards natural asteroids whose block position fails m_143340_. Every 100 ticks, if fewer than
 * 12 asteroids of any origin exist and activePlayers finds someone, a 35% roll picks one player as
 * anchor and tries up to four random positions around them. At most one asteroid is added per
 * interval.
 */
package com.example.immortal_cultivation_mod.event;

import com.example.immortal_cultivation_mod.entity.AsteroidEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class AsteroidSpawnEvents {
    public static final ResourceKey<Level> COSMIC_VOID = ResourceKey.m_135785_(
            Registries.f_256858_,
            new ResourceLocation("immortal_cultivation_mod", "cosmic_void")
    );

    /**
     * The cap counts every AsteroidEntity in the level, not only natural ones. At a 0.35 chance
     * per 100-tick check, spawns average about one per 286 ticks, provided an attempt succeeds.
     */
    public static final int MAX_NATURAL_ASTEROIDS = 12;
    public static final int SPAWN_INTERVAL_TICKS = 100;
    public static final float SPAWN_CHANCE = 0.35F;
    public static final double MIN_SPAWN_DISTANCE = 72.0D;
    public static final double MAX_SPAWN_DISTANCE = 128.0D;
    public static final double MAX_VERTICAL_OFFSET = 48.0D;
    public static final int SPAWN_ATTEMPTS = 4;
    /**
     * Cleanup keeps its own 20-tick schedule; on ticks that are multiples of 100 it runs before
     * the spawn check, so discarded asteroids free slots under the cap straight away.
     */
    private static final int CLEANUP_INTERVAL_TICKS = 20;
    /**
     * Keeps spawn heights 32 blocks inside the range from m_141937_() to m_151558_().
     */
    private static final int BUILD_HEIGHT_MARGIN = 32;

    private AsteroidSpawnEvents() {
    }

    @SubscribeEvent
    public static void onLevelTickPost(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!(event.level instanceof ServerLevel level) || !level.m_46472_().equals(COSMIC_VOID)) {
            return;
        }

        if (level.m_46467_() % CLEANUP_INTERVAL_TICKS == 0L) {
            discardInactiveNaturalAsteroids(level);
        }

        if (level.m_46467_() % SPAWN_INTERVAL_TICKS != 0L) {
            return;
        }

        // The cap is checked before players are gathered or any random value is drawn.
        if (countAsteroids(level) >= MAX_NATURAL_ASTEROIDS) {
            return;
        }

        List<ServerPlayer> players = activePlayers(level);
        if (players.isEmpty()) {
            return;
        }

        // One RandomSource, taken from the first listed player, drives the chance roll, the anchor
        // choice and every position in the attempts.
        RandomSource random = players.get(0).m_217043_();
        if (random.m_188501_() >= SPAWN_CHANCE) {
            return;
        }

        // The anchor is picked once, so all four attempts circle the same player.
        ServerPlayer anchor = players.get(random.m_188503_(players.size()));
        for (int attempt = 0; attempt < SPAWN_ATTEMPTS; attempt++) {
            Vec3 spawnPosition = randomSpawnPosition(level, anchor, random);
            BlockPos spawnBlock = BlockPos.m_274446_(spawnPosition);
            // A position failing either check uses up an attempt without creating an entity.
            if (!level.m_46805_(spawnBlock) || !level.m_143340_(spawnBlock)) {
                continue;
            }

            AsteroidEntity asteroid = AsteroidEntity.createRandom(level, spawnPosition, random);
            // createRandom may return null; the first asteroid that passes m_45786_ is added and
            // the method returns, so a failed candidate simply moves on to the next attempt.
            if (asteroid != null && level.m_45786_(asteroid)) {
                level.m_7967_(asteroid);
                return;
            }
        }
    }

    /**
     * Counting stops at MAX_NATURAL_ASTEROIDS because callers only compare against the cap, so the
     * result never exceeds 12.
     */
    public static int countAsteroids(ServerLevel level) {
        int count = 0;
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof AsteroidEntity) {
                count++;
                if (count >= MAX_NATURAL_ASTEROIDS) {
                    return count;
                }
            }
        }
        return count;
    }

    private static void discardInactiveNaturalAsteroids(ServerLevel level) {
        // Matches are collected first and discarded afterwards, so the entity list is not changed
        // while it is being iterated.
        List<AsteroidEntity> inactive = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof AsteroidEntity asteroid
                    && asteroid.isNaturalSpawn()
                    && !level.m_143340_(asteroid.m_20183_())) {
                inactive.add(asteroid);
            }
        }
        inactive.forEach(Entity::m_146870_);
    }

    private static List<ServerPlayer> activePlayers(ServerLevel level) {
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_6084_() && !player.m_5833_()) {
                players.add(player);
            }
        }
        return players;
    }

    public static Vec3 randomSpawnPosition(ServerLevel level, ServerPlayer anchor, RandomSource random) {
        // Example: with a level from -64 to 320, an anchor at y 100 and a vertical random of 0.75,
        // requestedY is 100 + 0.5 * 48 = 124, inside the clamp range of -32 to 288; the horizontal
        // distance runs between 72 and 128.
        double angle = random.m_188500_() * Math.PI * 2.0D;
        double distance = Mth.m_14139_(random.m_188500_(), MIN_SPAWN_DISTANCE, MAX_SPAWN_DISTANCE);
        double x = anchor.m_20185_() + Math.cos(angle) * distance;
        double z = anchor.m_20189_() + Math.sin(angle) * distance;
        double requestedY = anchor.m_20186_() + (random.m_188500_() * 2.0D - 1.0D) * MAX_VERTICAL_OFFSET;
        double minY = level.m_141937_() + BUILD_HEIGHT_MARGIN;
        double maxY = level.m_151558_() - BUILD_HEIGHT_MARGIN;
        double y = Mth.m_14008_(requestedY, minY, maxY);
        return new Vec3(x, y, z);
    }
}
