/*
 * Places the mod's cave structure near the overworld spawn once per world. When the spawn position
 * is first created, a flag in saved data marks placement as pending. At server start, ensure tries
 * starts in chunks on three rings around spawn and rejects any start that leaves the range, the
 * build height or the world border. It scores the rest by corner height spread, biome tag and low
 * corners, then places the best-scoring start directly into the loaded chunks. The saved State
 * keeps pending, placed and the cave position between runs, so placement happens at most once and
 * is retried on later starts while it is still pending.
 */
package com.example.immortal_cultivation_mod.worldgen;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class StartingCaveManager {
    /**
     * Every X/Z corner of a start's bounds must lie within this straight-line horizontal distance
     * of spawn.
     */
    static final int RANGE = 1_000;
    static final ResourceLocation CAVE = new ResourceLocation("immortal_cultivation_mod", "cave");
    /**
     * A start whose center biome lacks this tag still qualifies but is penalised by 100.
     */
    private static final TagKey<Biome> CAVE_BIOMES = TagKey.m_203882_(
            Registries.f_256952_, new ResourceLocation("immortal_cultivation_mod", "has_structure/cave"));
    /**
     * This is the key the State is saved under, so renaming it would drop the pending and placed
     * flags of existing worlds.
     */
    private static final String DATA_NAME = "immortal_cultivation_starting_cave";

    private StartingCaveManager() {}

    @SubscribeEvent
    public static void onInitialSpawn(LevelEvent.CreateSpawnPosition event) {
        // Only the overworld server level counts, and only when m_215010_().m_220467_() holds.
        if (event.getLevel() instanceof ServerLevel level
                && level.m_46472_() == Level.f_46428_
                && level.m_215010_().m_220467_()) {
            State state = state(level);
            // Only the flag is set here; the placement itself waits for onServerStarted.
            state.pending = true;
            state.m_77762_();
        }
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        ServerLevel overworld = event.getServer().m_129783_();
        if (overworld != null && overworld.m_215010_().m_220467_()) {
            ensure(overworld, overworld.m_220360_(), state(overworld));
        }
    }

    static void ensure(ServerLevel overworld, BlockPos spawn, State state) {
        // This check makes ensure safe to call on every server start, since it does nothing once
        // placed or when nothing is pending.
        if (!state.pending || state.placed) {
            return;
        }

        Structure cave = GameApi.registryAccess(overworld).m_175515_(Registries.f_256944_).m_7745_(CAVE);
        // A missing cave registry entry leaves pending set, so the next server start retries.
        if (cave == null) {
            LogUtils.getLogger().warn("Starting cave could not be placed: cave structure is missing");
            return;
        }

        ChunkGenerator generator = overworld.m_7726_().m_8481_();
        RandomState randomState = overworld.m_7726_().m_214994_();
        List<Candidate> candidates = new ArrayList<>();
        for (ChunkPos candidateChunk : candidateChunks(spawn, overworld.m_7328_())) {
            // The biome predicate accepts every biome, so the biome affects only the score and
            // never whether a candidate is kept.
            StructureStart start = cave.m_226596_(
                    GameApi.registryAccess(overworld), generator, generator.m_62218_(), randomState,
                    overworld.m_215082_(), overworld.m_7328_(), candidateChunk, 0, overworld, biome -> true);
            if (!start.m_73603_() || !withinRange(spawn, start.m_73601_())) {
                continue;
            }

            BoundingBox bounds = start.m_73601_();
            // The start is rejected if any piece box reaches below m_141937_ or at or above
            // m_151558_, or if either corner of the overall box fails the m_6857_ check.
            if (start.m_73602_().stream().anyMatch(piece ->
                    piece.m_73547_().m_162396_() < overworld.m_141937_()
                            || piece.m_73547_().m_162400_() >= overworld.m_151558_())
                    || !overworld.m_6857_().m_61937_(new BlockPos(
                            bounds.m_162395_(), bounds.m_162396_(), bounds.m_162398_()))
                    || !overworld.m_6857_().m_61937_(new BlockPos(
                            bounds.m_162399_(), bounds.m_162400_(), bounds.m_162401_()))) {
                continue;
            }

            // Samples the OCEAN_FLOOR_WG height at the four corners of the box to measure how
            // uneven the ground is.
            int lowest = Integer.MAX_VALUE;
            int highest = Integer.MIN_VALUE;
            for (int x : new int[]{bounds.m_162395_(), bounds.m_162399_()}) {
                for (int z : new int[]{bounds.m_162398_(), bounds.m_162401_()}) {
                    int height = generator.m_223235_(
                            x, z, Heightmap.Types.OCEAN_FLOOR_WG, overworld, randomState);
                    lowest = Math.min(lowest, height);
                    highest = Math.max(highest, height);
                }
            }
            BlockPos center = bounds.m_162394_();
            // Shifting by 2 divides each block coordinate by 4 for the biome lookup at the box
            // center.
            Holder<Biome> biome = generator.m_62218_().m_203407_(
                    center.m_123341_() >> 2, center.m_123342_() >> 2, center.m_123343_() >> 2,
                    randomState.m_224579_());
            boolean inCaveBiome = biome.m_203656_(CAVE_BIOMES);
            // A lower score is better. For example, corners at heights 60 to 66 inside the tag,
            // with no corner below m_6337_() - 1, score 24. The same site outside the tag scores
            // 124, and a low corner adds 10,000.
            int score = (lowest < generator.m_6337_() - 1 ? 10_000 : 0)
                    + (inCaveBiome ? 0 : 100)
                    + (highest - lowest) * 4;
            candidates.add(new Candidate(start, score));
        }
        // List.sort is stable, so among equal scores the inner rings, which were added first, stay
        // ahead.
        candidates.sort(Comparator.comparingInt(Candidate::score));

        for (int candidateIndex = 0; candidateIndex < candidates.size(); candidateIndex++) {
            Candidate candidate = candidates.get(candidateIndex);
            StructureStart start = candidate.start();
            BoundingBox bounds = start.m_73601_();
            // Shifting by 4 turns block X/Z into chunk coordinates, giving every chunk the box
            // touches.
            List<ChunkPos> sectionChunks = ChunkPos.m_45599_(
                    new ChunkPos(bounds.m_162395_() >> 4, bounds.m_162398_() >> 4),
                    new ChunkPos(bounds.m_162399_() >> 4, bounds.m_162401_() >> 4)).toList();
            for (ChunkPos sectionChunk : sectionChunks) {
                overworld.m_6325_(sectionChunk.f_45578_, sectionChunk.f_45579_);
            }

            ChunkAccess startChunk = overworld.m_6325_(
                    start.m_163625_().f_45578_, start.m_163625_().f_45579_);
            // If the start chunk already holds a valid cave within range, that cave is adopted and
            // nothing new is placed.
            StructureStart existing = startChunk.m_213652_(cave);
            if (existing != null && existing.m_73603_() && withinRange(spawn, existing.m_73601_())) {
                state.complete(existing.m_73601_().m_162394_());
                return;
            }
            // A candidate whose box meets any valid existing start in its chunks is skipped,
            // except the last candidate, which is placed even when it overlaps.
            boolean overlaps = sectionChunks.stream().anyMatch(chunk -> overworld.m_6325_(
                    chunk.f_45578_, chunk.f_45579_).m_6633_().values().stream()
                    .anyMatch(value -> value.m_73603_() && value.m_73601_().m_71049_(bounds)));
            if (overlaps && candidateIndex + 1 < candidates.size()) {
                continue;
            }
            // Each chunk's placement is clipped to that chunk's full column, from m_141937_ to
            // m_151558_() - 1.
            for (ChunkPos sectionChunk : sectionChunks) {
                start.m_226850_(overworld, overworld.m_215010_(), generator,
                        overworld.m_213780_(), new BoundingBox(
                                sectionChunk.m_45604_(), overworld.m_141937_(), sectionChunk.m_45605_(),
                                sectionChunk.m_45608_(), overworld.m_151558_() - 1,
                                sectionChunk.m_45609_()), sectionChunk);
            }
            ChunkPos startChunkPos = start.m_163625_();
            overworld.m_215010_().m_220516_(
                    SectionPos.m_123196_(startChunkPos, 0), cave, start,
                    overworld.m_6325_(startChunkPos.f_45578_, startChunkPos.f_45579_));
            // Every covered chunk gets an entry that points to the start chunk's packed position.
            for (ChunkPos sectionChunk : sectionChunks) {
                overworld.m_215010_().m_220507_(
                        SectionPos.m_123196_(sectionChunk, 0), cave, startChunkPos.m_45588_(),
                        overworld.m_6325_(sectionChunk.f_45578_, sectionChunk.f_45579_));
            }
            state.complete(bounds.m_162394_());
            LogUtils.getLogger().info("Starting cave placed within {} blocks of world spawn at {}",
                    RANGE, state.position);
            return;
        }
        // Pending stays true, so the next server start searches again.
        LogUtils.getLogger().warn(
                "No safe starting cave site within {} blocks of world spawn; placement remains pending", RANGE);
    }

    /**
     * Builds 24 chunks: radii 192, 448 and 768, each with 8 directions 45 degrees apart, all
     * turned by one angle derived from the seed. The same seed and spawn always give the same
     * list. For example, at an offset of 0, radius 192 and direction 0 give spawn plus 192 on X.
     */
    static List<ChunkPos> candidateChunks(BlockPos spawn, long seed) {
        ArrayList<ChunkPos> result = new ArrayList<>();
        double angleOffset = RandomSource.m_216335_(seed ^ 0x53544152544341_56L).m_188500_() * Math.PI * 2D;
        for (int radius : new int[]{192, 448, 768}) {
            for (int direction = 0; direction < 8; direction++) {
                double angle = angleOffset + direction * Math.PI / 4D;
                result.add(new ChunkPos(new BlockPos(
                        spawn.m_123341_() + (int) Math.round(Math.cos(angle) * radius), 0,
                        spawn.m_123343_() + (int) Math.round(Math.sin(angle) * radius))));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Uses longs so that large coordinates cannot overflow when squared. For example, a corner at
     * dx 800 and dz 700 gives 1,130,000, which is more than 1,000,000, so the result is false.
     */
    static boolean withinRange(BlockPos spawn, BoundingBox bounds) {
        for (int x : new int[]{bounds.m_162395_(), bounds.m_162399_()}) {
            for (int z : new int[]{bounds.m_162398_(), bounds.m_162401_()}) {
                long dx = (long) x - spawn.m_123341_();
                long dz = (long) z - spawn.m_123343_();
                if (dx * dx + dz * dz > (long) RANGE * RANGE) {
                    return false;
                }
            }
        }
        return true;
    }

    private static State state(ServerLevel level) {
        // When nothing is saved yet, a new State starts with both flags false and position
        // f_121853_.
        return level.m_8895_().m_164861_(State::load, State::new, DATA_NAME);
    }

    private record Candidate(StructureStart start, int score) {}

    static final class State extends SavedData {
        boolean pending;
        boolean placed;
        BlockPos position = BlockPos.f_121853_;

        void complete(BlockPos placedAt) {
            // Along with setting the flags, this calls m_77762_, as onInitialSpawn does after it
            // changes pending.
            this.position = placedAt.m_7949_();
            this.placed = true;
            this.pending = false;
            m_77762_();
        }

        static State load(CompoundTag tag) {
            State state = new State();
            state.pending = tag.m_128471_("Pending");
            state.placed = tag.m_128471_("Placed");
            // The position is stored as one packed long, written by m_121878_ and read back by
            // m_122022_.
            state.position = BlockPos.m_122022_(tag.m_128454_("Position"));
            return state;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128379_("Pending", pending);
            tag.m_128379_("Placed", placed);
            tag.m_128356_("Position", position.m_121878_());
            return tag;
        }
    }
}
