// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerChunkCache (not the real class).
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache {
    public final ChunkMap f_8325_;
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final Map<Long, Integer> tickets = new HashMap<>();
    private final net.minecraft.world.level.lighting.LevelLightEngine lightEngine;

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        this.level = level;
        this.f_8325_ = new ChunkMap(level);
        this.generator = generator;
        this.randomState = new RandomState(level.m_7328_());
        this.lightEngine = new net.minecraft.world.level.lighting.LevelLightEngine();
    }

    public LevelChunk m_7131_(int x, int z) {
        return (LevelChunk) this.level.m_6522_(x, z, net.minecraft.world.level.chunk.ChunkStatus.f_62326_, false);
    }

    /**
     * Empty here; the real cache records the change so that clients get the updated block.
     */
    public void m_8450_(BlockPos pos) {
    }

    /**
     * Ignores type, distance and value: it counts tickets per chunk and loads only that chunk,
     * where a real ticket covers a radius.
     */
    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int distance, T value) {
        this.tickets.merge(pos.m_45588_(), 1, Integer::sum);
        this.level.m_6325_(pos.f_45578_, pos.f_45579_);
    }

    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int distance, T value) {
        this.tickets.computeIfPresent(pos.m_45588_(), (k, v) -> v <= 1 ? null : v - 1);
    }

    public boolean hasTicket(ChunkPos pos) {
        return this.tickets.containsKey(pos.m_45588_());
    }

    public net.minecraft.world.level.lighting.LevelLightEngine m_7827_() {
        return this.lightEngine;
    }

    public ChunkGenerator m_8481_() {
        return this.generator;
    }

    public RandomState m_214994_() {
        return this.randomState;
    }

    public ServerLevel getLevel() {
        return this.level;
    }
}
