// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.NaturalSpawner (not the real class); biomes get their
// spawners from Forge 47's forge:add_spawns biome modifiers.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.world.ForgeBiomeModifiers;
import net.minecraftforge.common.world.ForgeBiomeModifiers.SpawnerData;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Spawns mobs around the players each tick: in every chunk the level keeps around a player, each mob category under
 * its cap gets one attempt at a random position (y between the build floor and the surface). Up to three groups try
 * there, wandering a few blocks per mob, from a weighted pick of the biome's spawners of that category; a mob needs
 * 24 blocks from the nearest player and from the world spawn, its placement type's ground, the SpawnPlacements
 * predicate (which posts Forge's SpawnPlacementCheck), room, and its own spawn rules; then it is finalized as NATURAL
 * and added. Creatures try only every 400 ticks, monsters not on Peaceful, nothing without doMobSpawning.
 * A biome's spawners are those the forge:add_spawns biome modifiers (data/ns/forge/biome_modifier) give it.
 */
public final class NaturalSpawner {
    private static final double MIN_DISTANCE_SQR = 24.0D * 24.0D;
    /** Mob's default maximum spawn cluster size (no mob of the mod changes it). */
    private static final int MAX_CLUSTER = 4;

    private NaturalSpawner() {
    }

    /** The spawning step of the level's tick (ServerChunkCache.tickChunks), over the chunks within radius of players. */
    public static void spawnAroundPlayers(ServerLevel level, int radius) {
        List<ServerPlayer> players = level.m_6907_().stream().filter(p -> !p.m_5833_()).toList();
        if (players.isEmpty() || !level.m_46469_().m_46207_(GameRules.f_46134_)) {
            return;
        }
        boolean enemies = level.m_46791_() != Difficulty.PEACEFUL;
        boolean persistent = level.m_46467_() % 400L == 0L;
        // Each player brings one cap's worth; mobs that never despawn are not counted.
        Map<MobCategory, Integer> counts = new EnumMap<>(MobCategory.class);
        for (Entity entity : level.entityList()) {
            if (entity instanceof Mob mob && !mob.m_213877_() && !mob.m_21532_() && !mob.m_8023_()) {
                counts.merge(mob.m_6095_().m_20674_(), 1, Integer::sum);
            }
        }
        Set<Long> chunks = new LinkedHashSet<>();
        for (ServerPlayer player : players) {
            int cx = (int) Math.floor(player.m_20185_()) >> 4;
            int cz = (int) Math.floor(player.m_20189_()) >> 4;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    chunks.add(ChunkPos.m_45589_(cx + dx, cz + dz));
                }
            }
        }
        for (long packed : chunks) {
            ChunkPos chunk = new ChunkPos(packed);
            for (MobCategory category : MobCategory.values()) {
                int cap = cap(category);
                // Minecraft scales each cap by spawnable chunks over 289, not by the number of
                // players as here.
                if (cap <= 0 || category == MobCategory.MONSTER && !enemies || category == MobCategory.CREATURE && !persistent
                        || counts.getOrDefault(category, 0) >= cap * players.size()) {
                    continue;
                }
                RandomSource random = level.f_46441_;
                int x = chunk.f_45578_ * 16 + random.m_188503_(16);
                int z = chunk.f_45579_ * 16 + random.m_188503_(16);
                int top = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
                int y = level.m_141937_() + random.m_188503_(top - level.m_141937_() + 1);
                if (y >= level.m_141937_() + 1) {
                    counts.merge(category, spawnCategoryForPosition(category, level, new BlockPos(x, y, z)), Integer::sum);
                }
            }
        }
    }

    /** Minecraft's per-category mob caps; MISC never spawns naturally. */
    private static int cap(MobCategory category) {
        return switch (category) {
            case MONSTER -> 70;
            case CREATURE -> 10;
            case AMBIENT -> 15;
            case WATER_AMBIENT -> 20;
            case AXOLOTLS, UNDERGROUND_WATER_CREATURE, WATER_CREATURE -> 5;
            case MISC -> 0;
        };
    }

    private static int spawnCategoryForPosition(MobCategory category, ServerLevel level, BlockPos pos) {
        if (level.m_8055_(pos).m_60838_(level, pos)) {
            return 0;
        }
        RandomSource random = level.f_46441_;
        BlockPos worldSpawn = level.m_220360_();
        int y = pos.m_123342_();
        int spawned = 0;
        for (int group = 0; group < 3; group++) {
            int x = pos.m_123341_();
            int z = pos.m_123343_();
            SpawnerData spawner = null;
            SpawnGroupData groupData = null;
            int size = (int) Math.ceil(random.m_188501_() * 4.0F);
            for (int i = 0; i < size; i++) {
                x += random.m_188503_(6) - random.m_188503_(6);
                z += random.m_188503_(6) - random.m_188503_(6);
                BlockPos at = new BlockPos(x, y, z);
                double px = x + 0.5D;
                double pz = z + 0.5D;
                double nearest = Double.MAX_VALUE;
                for (ServerPlayer player : level.m_6907_()) {
                    if (!player.m_5833_()) {
                        nearest = Math.min(nearest, player.m_20275_(px, y, pz));
                    }
                }
                if (nearest <= MIN_DISTANCE_SQR || worldSpawn.m_203198_(px - 0.5D, y - 0.5D, pz - 0.5D) < MIN_DISTANCE_SQR) {
                    continue;
                }
                if (spawner == null) {
                    spawner = randomSpawner(level, category, at, random);
                    if (spawner == null) {
                        break;
                    }
                    size = spawner.minCount() + random.m_188503_(1 + spawner.maxCount() - spawner.minCount());
                }
                if (!isValidSpawnPosition(level, category, spawner, at, px, pz, random)) {
                    continue;
                }
                if (!(spawner.type().m_20615_(level) instanceof Mob mob)) {
                    return spawned;
                }
                mob.m_7678_(px, y, pz, random.m_188501_() * 360.0F, 0.0F);
                if (mob.m_5545_(level, MobSpawnType.NATURAL) && mob.m_6914_(level)) {
                    groupData = mob.m_6518_(level, new DifficultyInstance(level.m_46791_(), level.m_46468_(), 0L, 0.0F),
                            MobSpawnType.NATURAL, groupData, null);
                    spawned++;
                    level.m_47205_(mob);
                    if (spawned >= MAX_CLUSTER) {
                        return spawned;
                    }
                }
            }
        }
        return spawned;
    }

    private static boolean isValidSpawnPosition(ServerLevel level, MobCategory category, SpawnerData spawner, BlockPos at,
            double px, double pz, RandomSource random) {
        EntityType<?> type = spawner.type();
        return spawners(level, level.m_204166_(at), category).contains(spawner)
                && isSpawnPositionOk(SpawnPlacements.m_21752_(type), level, at)
                && SpawnPlacements.m_217074_(type, level, MobSpawnType.NATURAL, at, random)
                && level.m_45772_(type.m_20680_().m_20384_(px, at.m_123342_(), pz));
    }

    /** The placement type's test: solid ground under two free blocks, or the fluid the type lives in. */
    private static boolean isSpawnPositionOk(SpawnPlacements.Type placement, ServerLevel level, BlockPos pos) {
        if (!level.m_6857_().m_61937_(pos)) {
            return false;
        }
        BlockPos below = pos.m_7495_();
        BlockPos above = pos.m_7494_();
        return switch (placement) {
            case ON_GROUND -> level.m_8055_(below).m_60783_(level, below, Direction.UP)
                    && isEmptySpawnBlock(level, pos) && isEmptySpawnBlock(level, above);
            case IN_WATER -> level.m_6425_(pos).m_205070_(FluidTags.f_13131_) && level.m_6425_(above).m_205070_(FluidTags.f_13131_)
                    && !level.m_8055_(above).m_60838_(level, above);
            case IN_LAVA -> level.m_6425_(pos).m_205070_(FluidTags.f_13132_);
            case NO_RESTRICTIONS -> true;
        };
    }

    private static boolean isEmptySpawnBlock(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return !state.m_60838_(level, pos) && state.m_60819_().m_76178_();
    }

    private static SpawnerData randomSpawner(ServerLevel level, MobCategory category, BlockPos pos, RandomSource random) {
        List<SpawnerData> list = spawners(level, level.m_204166_(pos), category);
        int total = list.stream().mapToInt(SpawnerData::weight).sum();
        if (total <= 0) {
            return null;
        }
        int roll = random.m_188503_(total);
        for (SpawnerData spawner : list) {
            roll -= spawner.weight();
            if (roll < 0) {
                return spawner;
            }
        }
        return null;
    }

    /** The biome's spawners of the category: those of every add_spawns modifier whose biomes include it. */
    private static List<SpawnerData> spawners(ServerLevel level, Holder<Biome> biome, MobCategory category) {
        List<SpawnerData> out = new ArrayList<>();
        // Minecraft reads the biome's own mob settings with structure spawn overrides, while this
        // stub rebuilds the list from the modifier registry on every call.
        for (ForgeBiomeModifiers.BiomeModifier each : level.m_9598_().m_175515_(ForgeRegistries.Keys.BIOME_MODIFIERS)) {
            if (each instanceof ForgeBiomeModifiers.AddSpawnsBiomeModifier modifier && modifier.appliesTo(biome)) {
                for (SpawnerData spawner : modifier.spawners()) {
                    if (spawner.type().m_20674_() == category) {
                        out.add(spawner);
                    }
                }
            }
        }
        return out;
    }
}
