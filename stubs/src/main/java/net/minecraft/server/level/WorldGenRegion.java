// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.WorldGenRegion (not the real class).
package net.minecraft.server.level;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.ticks.LevelTickAccess;
import net.minecraft.world.phys.AABB;

/**
 * The level as a chunk's features see it while it is decorated: the chunks within 8 of it count as there
 * (hasChunk), and blocks are written as generation writes them, with no block callbacks or neighbour updates.
 */
public class WorldGenRegion implements WorldGenLevel {
    /**
     * Reads, entities and chunk requests go straight to the level, unlike Minecraft's region,
     * which reads from its own chunks.
     */
    private static final int RANGE = 8;
    private final ServerLevel level;
    private final ChunkPos center;

    public WorldGenRegion(ServerLevel level, ChunkPos center) {
        this.level = level;
        this.center = center;
    }

    @Override
    public boolean m_7232_(int x, int z) {
        return Math.abs(x - this.center.f_45578_) <= RANGE && Math.abs(z - this.center.f_45579_) <= RANGE;
    }

    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        return this.level.setGeneratedBlock(pos, state);
    }

    @Override
    public boolean m_7471_(BlockPos pos, boolean isMoving) {
        return this.m_7731_(pos, this.m_6425_(pos).m_76188_(), 3);
    }

    @Override
    public boolean m_7740_(BlockPos pos, boolean drop, Entity breaker, int recursion) {
        // The drop flag and breaker are ignored here, so nothing drops; Minecraft drops the
        // block's resources when drop is true.
        return !this.m_8055_(pos).m_60795_() && this.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return this.level.m_8055_(pos);
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return this.level.m_7702_(pos);
    }

    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        return this.level.m_6924_(type, x, z);
    }

    @Override
    public ChunkAccess m_6522_(int x, int z, ChunkStatus status, boolean create) {
        // There is no range check here; Minecraft's region gives null or, with create true, throws
        // for a chunk outside it.
        return this.level.m_6522_(x, z, status, create);
    }

    @Override
    public boolean m_7967_(Entity entity) {
        return this.level.m_7967_(entity);
    }

    @Override
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        return this.level.m_6249_(except, box, filter);
    }

    @Override
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        return this.level.m_6443_(type, box, filter);
    }

    @Override
    public List<? extends Player> m_6907_() {
        return List.of();
    }

    @Override
    public ServerLevel m_6018_() {
        return this.level;
    }

    @Override
    public long m_7328_() {
        return this.level.m_7328_();
    }

    @Override
    public WorldBorder m_6857_() {
        return this.level.m_6857_();
    }

    @Override
    public LevelTickAccess<Block> m_183326_() {
        return this.level.m_183326_();
    }

    @Override
    public MinecraftServer m_7654_() {
        return this.level.m_7654_();
    }

    @Override
    public RandomSource m_213780_() {
        return this.level.m_213780_();
    }

    @Override
    public long m_46467_() {
        return this.level.m_46467_();
    }

    @Override
    public DimensionType m_6042_() {
        return this.level.m_6042_();
    }

    @Override
    public RegistryAccess m_9598_() {
        return this.level.m_9598_();
    }

    @Override
    public boolean m_5776_() {
        return false;
    }

    @Override
    public int m_5736_() {
        return this.level.m_5736_();
    }

    @Override
    public int m_141937_() {
        return this.level.m_141937_();
    }

    @Override
    public int m_141928_() {
        return this.level.m_141928_();
    }
}
