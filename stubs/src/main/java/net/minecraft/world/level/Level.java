// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.Level (not the real class).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.ticks.LevelTickAccess;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.level.ExplosionEvent;

/**
 * A plain level: blocks over a flat terrain (stone, dirt, grass up to y 63), block entities made by
 * EntityBlock and ticked through their tickers, entities by id and UUID, scheduled block ticks,
 * random ticks, game and day time, weather and game rules.
 */
public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end"));
    public static final int SURFACE_Y = 63;

    public final boolean f_46443_;
    public final RandomSource f_46441_;
    protected float f_46438_;
    protected float f_46439_;
    protected float f_46440_;
    protected float f_46437_;
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Set<Long> forcedChunks = new HashSet<>();
    private final GameRules gameRules = new GameRules();
    private final WorldBorder worldBorder = new WorldBorder();
    private final BlockTicks blockTicks = new BlockTicks();
    private DamageSources damageSources;
    private int highestPlacedY = Integer.MIN_VALUE;
    protected long gameTime;
    protected long dayTime;
    private boolean tickingEntities;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide, long seed) {
        this(dimension, new DimensionType(-64, 384, true, false), isClientSide, seed);
    }

    protected Level(ResourceKey<Level> dimension, DimensionType type, boolean isClientSide, long seed) {
        this.dimension = dimension;
        this.dimensionType = type;
        this.f_46443_ = isClientSide;
        // Minecraft's level random is unseeded; here it is seeded, so levels made with one seed
        // draw the same numbers.
        this.f_46441_ = RandomSource.m_216335_(seed);
    }

    // ---- identity, time, weather, rules ----

    public ResourceKey<Level> m_46472_() {
        return this.dimension;
    }

    @Override
    public DimensionType m_6042_() {
        return this.dimensionType;
    }

    @Override
    public boolean m_5776_() {
        return this.f_46443_;
    }

    @Override
    public RandomSource m_213780_() {
        return this.f_46441_;
    }

    @Override
    public long m_46467_() {
        return this.gameTime;
    }

    public long m_46468_() {
        return this.dayTime;
    }

    public void setGameTime(long time) {
        this.gameTime = time;
    }

    public void setDayTimeValue(long time) {
        this.dayTime = time;
    }

    /** isDay */
    public boolean m_46461_() {
        long t = Math.floorMod(this.dayTime, 24000L);
        // Minecraft judges day by sky darkness, which rain and thunder also raise; this stub uses
        // the fixed window and ignores weather, so day time 30000 wraps to 6000 and is day.
        return !this.dimensionType.f_63857_() && (t < 12300L || t > 23850L);
    }

    /** isNight */
    public boolean m_46462_() {
        return !this.dimensionType.f_63857_() && !this.m_46461_();
    }

    public GameRules m_46469_() {
        return this.gameRules;
    }

    public Difficulty m_46791_() {
        // Always NORMAL here; Minecraft reads the difficulty from the level data.
        return Difficulty.NORMAL;
    }

    public float m_46722_(float partialTick) {
        return this.f_46438_ + (this.f_46439_ - this.f_46438_) * partialTick;
    }

    public float m_46661_(float partialTick) {
        return (this.f_46440_ + (this.f_46437_ - this.f_46440_) * partialTick) * this.m_46722_(partialTick);
    }

    public void m_46734_(float level) {
        this.f_46438_ = level;
        this.f_46439_ = level;
    }

    public void m_46707_(float level) {
        this.f_46440_ = level;
        this.f_46437_ = level;
    }

    public boolean m_46471_() {
        return this.m_46722_(1.0F) > 0.2F;
    }

    public boolean m_46470_() {
        return this.dimensionType.f_63856_() && !this.dimensionType.f_63857_() && this.m_46661_(1.0F) > 0.9F;
    }

    public boolean m_46758_(BlockPos pos) {
        // Minecraft also needs the biome at pos to give rain, not snow or nothing; this stub skips
        // that.
        return this.m_46471_() && this.m_45527_(pos)
                && this.m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_()) <= pos.m_123342_();
    }

    public abstract RegistryAccess m_9598_();

    public DamageSources m_269111_() {
        if (this.damageSources == null) {
            this.damageSources = new DamageSources(this.m_9598_());
        }
        return this.damageSources;
    }

    @Override
    public WorldBorder m_6857_() {
        return this.worldBorder;
    }

    @Override
    public int m_5736_() {
        return SURFACE_Y;
    }

    @Override
    public int m_141937_() {
        return this.dimensionType.f_156647_();
    }

    @Override
    public int m_141928_() {
        return this.dimensionType.f_156648_();
    }

    public boolean m_151570_(BlockPos pos) {
        return pos.m_123342_() < this.m_141937_() || pos.m_123342_() >= this.m_151558_();
    }

    public boolean m_46739_(BlockPos pos) {
        // With abs, an x or z of -30000000 is out of bounds here, though Minecraft accepts
        // -30000000 up to 30000000 exclusive.
        return !this.m_151570_(pos) && Math.abs(pos.m_123341_()) < 30000000 && Math.abs(pos.m_123343_()) < 30000000;
    }

    /** Where players spawn: the middle of the world, on top of the ground. */
    public BlockPos m_220360_() {
        return new BlockPos(0, this.m_6924_(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0);
    }

    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> m_204166_(BlockPos pos) {
        // One biome for every position here; Minecraft looks it up from the chunk.
        return net.minecraft.world.level.biome.Biomes.holder(net.minecraft.world.level.biome.Biomes.f_48202_.m_135782_());
    }

    private final Map<String, net.minecraft.world.level.saveddata.maps.MapItemSavedData> mapData = new HashMap<>();

    /** Map data by id ("map_N"); the server keeps it in the overworld's saved data, a client keeps what it was sent. */
    public net.minecraft.world.level.saveddata.maps.MapItemSavedData m_7489_(String id) {
        return this.mapData.get(id);
    }

    public void m_142325_(String id, net.minecraft.world.level.saveddata.maps.MapItemSavedData data) {
        this.mapData.put(id, data);
    }

    public int m_7354_() {
        // Minecraft returns and advances a stored counter; this is the number of stored maps, so
        // two calls with no map stored between them give the same id.
        return this.mapData.size();
    }

    // ---- blocks ----

    /** The flat terrain under everything placed: stone, three dirt, grass at y 63. */
    protected BlockState terrainAt(int x, int y, int z) {
        if (y < this.m_141937_() || y > SURFACE_Y) {
            return Blocks.f_50016_.m_49966_();
        }
        if (y == SURFACE_Y) {
            return Blocks.f_50440_.m_49966_();
        }
        if (y >= SURFACE_Y - 3) {
            return Blocks.f_50493_.m_49966_();
        }
        return Blocks.f_50069_.m_49966_();
    }

    /** The highest y the terrain under the placed blocks reaches. */
    protected int terrainTop() {
        return SURFACE_Y;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        if (this.m_151570_(pos)) {
            return Blocks.f_50016_.m_49966_();
        }
        BlockState placed = this.blocks.get(pos.m_121878_());
        return placed != null ? placed : this.terrainAt(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    /** The blocks placed over the terrain, by packed position (read-only). */
    public Map<Long, BlockState> placedBlocks() {
        return java.util.Collections.unmodifiableMap(this.blocks);
    }

    public boolean m_46597_(BlockPos pos, BlockState state) {
        return this.m_7731_(pos, state, 3);
    }

    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        return this.m_6933_(pos, state, flags, 512);
    }

    @Override
    public boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursion) {
        if (!this.m_46739_(pos)) {
            return false;
        }
        pos = pos.m_7949_();
        BlockState old = this.m_8055_(pos);
        if (old == state) {
            return false;
        }
        this.store(pos, state);
        boolean moving = (flags & 64) != 0;
        if (!this.f_46443_) {
            old.m_60753_(this, pos, state, moving);
        }
        this.replaceBlockEntity(pos, old, state);
        if (!this.f_46443_) {
            state.m_60696_(this, pos, old, moving);
        }
        if ((flags & 2) != 0) {
            this.m_7260_(pos, old, state, flags);
        }
        if ((flags & 1) != 0) {
            // Minecraft also updates comparators beside a block with an analog output signal at
            // this point; this stub does not.
            this.m_46672_(pos, old.m_60734_());
        }
        if ((flags & 16) == 0 && recursion > 0) {
            int next = flags & -34;
            old.m_60705_(this, pos, next, recursion - 1);
            state.m_60701_(this, pos, next, recursion - 1);
            state.m_60705_(this, pos, next, recursion - 1);
        }
        return true;
    }

    /** Sets a block as chunk generation writes it: the block and its block entity, without block callbacks or updates. */
    public boolean setGeneratedBlock(BlockPos pos, BlockState state) {
        if (!this.m_46739_(pos)) {
            return false;
        }
        pos = pos.m_7949_();
        BlockState old = this.m_8055_(pos);
        if (old == state) {
            return false;
        }
        this.store(pos, state);
        this.replaceBlockEntity(pos, old, state);
        return true;
    }

    private void store(BlockPos pos, BlockState state) {
        long key = pos.m_121878_();
        if (state == this.terrainAt(pos.m_123341_(), pos.m_123342_(), pos.m_123343_())) {
            this.blocks.remove(key);
        } else {
            this.blocks.put(key, state);
            if (!state.m_60795_()) {
                this.highestPlacedY = Math.max(this.highestPlacedY, pos.m_123342_());
            }
        }
        this.chunkAt(pos.m_123341_() >> 4, pos.m_123343_() >> 4).markUnsaved();
    }

    private void replaceBlockEntity(BlockPos pos, BlockState old, BlockState state) {
        Block newBlock = state.m_60734_();
        BlockEntity existing = this.blockEntities.get(pos.m_121878_());
        if (existing != null && (old.m_60734_() != newBlock || !state.m_155947_())) {
            this.m_46747_(pos);
            existing = null;
        }
        if (state.m_155947_() && newBlock instanceof EntityBlock entityBlock) {
            if (existing == null) {
                BlockEntity created = entityBlock.m_142194_(pos, state);
                if (created != null) {
                    this.m_151523_(created);
                }
            } else {
                existing.m_155250_(state);
            }
        }
    }

    @Override
    public boolean m_7471_(BlockPos pos, boolean isMoving) {
        BlockState fluidBlock = this.m_6425_(pos).m_76188_();
        return this.m_7731_(pos, fluidBlock, 3 | (isMoving ? 64 : 0));
    }

    @Override
    public boolean m_7740_(BlockPos pos, boolean drop, Entity breaker, int recursion) {
        BlockState state = this.m_8055_(pos);
        if (state.m_60795_()) {
            return false;
        }
        // Minecraft skips this event for fire blocks and sends a block-destroy game event after a
        // successful set; this stub does neither.
        this.m_46796_(2001, pos, Block.m_49956_(state));
        if (drop) {
            BlockEntity blockEntity = state.m_155947_() ? this.m_7702_(pos) : null;
            Block.m_49881_(state, this, pos, blockEntity, breaker, net.minecraft.world.item.ItemStack.f_41583_);
        }
        return this.m_6933_(pos, this.m_6425_(pos).m_76188_(), 3, recursion);
    }

    /** Tells the six neighbours that the block at pos changed. */
    public void m_46672_(BlockPos pos, Block changed) {
        // Neighbours are called at once in Direction.values() order; Minecraft uses west, east,
        // down, up, north, south and queues the calls through its neighbour updater.
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.m_121945_(direction);
            this.m_8055_(neighbor).m_60690_(this, neighbor, changed, pos, false);
        }
    }

    public void m_46590_(BlockPos pos, Block changed, Direction skip) {
        for (Direction direction : Direction.values()) {
            if (direction != skip) {
                BlockPos neighbor = pos.m_121945_(direction);
                this.m_8055_(neighbor).m_60690_(this, neighbor, changed, pos, false);
            }
        }
    }

    public void m_46717_(BlockPos pos, Block changed) {
        // Minecraft checks only the four horizontal sides and passes the change one block further
        // through a solid block; this stub notifies all six neighbours.
        this.m_46672_(pos, changed);
    }

    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        int top = Math.max(this.terrainTop(), this.highestPlacedY);
        top = Math.min(top, this.m_151558_() - 1);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = top; y >= this.m_141937_(); y--) {
            BlockState state = this.m_8055_(cursor.m_122178_(x, y, z));
            if (type.m_64299_().test(state)) {
                return y + 1;
            }
        }
        return this.m_141937_();
    }

    // ---- chunks (the terrain has no holes; a chunk here is the bookkeeping Minecraft code asks for) ----

    protected LevelChunk chunkAt(int x, int z) {
        return this.chunks.computeIfAbsent(ChunkPos.m_45589_(x, z), k -> new LevelChunk(this, new ChunkPos(x, z)));
    }

    @Override
    public ChunkAccess m_6522_(int x, int z, ChunkStatus status, boolean create) {
        long key = ChunkPos.m_45589_(x, z);
        LevelChunk chunk = this.chunks.get(key);
        if (chunk == null && create) {
            chunk = this.chunkAt(x, z);
            this.onChunkCreated(chunk);
        }
        return chunk;
    }

    protected void onChunkCreated(LevelChunk chunk) {
    }

    @Override
    public LevelChunk m_6325_(int x, int z) {
        return (LevelChunk) this.m_6522_(x, z, ChunkStatus.f_62326_, true);
    }

    public LevelChunk m_46745_(BlockPos pos) {
        return this.m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    @Override
    public boolean m_7232_(int x, int z) {
        // Every chunk counts as present here; in Minecraft only loaded ones do.
        return true;
    }

    public Map<Long, LevelChunk> loadedChunks() {
        return this.chunks;
    }

    public boolean m_8602_(int x, int z, boolean forced) {
        long key = ChunkPos.m_45589_(x, z);
        return forced ? this.forcedChunks.add(key) : this.forcedChunks.remove(key);
    }

    public Set<Long> forcedChunks() {
        return this.forcedChunks;
    }

    /**
     * The chunk's blocks as the chunk packet carries them: by 16-high section from the bottom of the level,
     * each indexed y, z, x (y slowest); null for a section of air only.
     */
    public BlockState[][] chunkSections(int chunkX, int chunkZ) {
        BlockState[][] sections = new BlockState[this.m_141928_() >> 4][];
        int top = Math.min(Math.max(this.terrainTop(), this.highestPlacedY), this.m_151558_() - 1);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = this.m_141937_(); y <= top; y++) {
            int index = y - this.m_141937_();
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    BlockState state = this.m_8055_(cursor.m_122178_((chunkX << 4) + x, y, (chunkZ << 4) + z));
                    if (!state.m_60795_()) {
                        if (sections[index >> 4] == null) {
                            sections[index >> 4] = new BlockState[4096];
                            java.util.Arrays.fill(sections[index >> 4], Blocks.f_50016_.m_49966_());
                        }
                        sections[index >> 4][(index & 15) << 8 | z << 4 | x] = state;
                    }
                }
            }
        }
        return sections;
    }

    /** Forgets the blocks placed in the chunk and its block entities (a client that gets the chunk anew or drops it). */
    protected void clearChunk(int chunkX, int chunkZ) {
        this.blocks.keySet().removeIf(key -> BlockPos.m_121983_(key) >> 4 == chunkX && BlockPos.m_122015_(key) >> 4 == chunkZ);
        for (BlockPos pos : new ArrayList<>(this.chunkAt(chunkX, chunkZ).blockEntityMap().keySet())) {
            this.m_46747_(pos);
        }
    }

    // ---- block entities ----

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        BlockEntity blockEntity = this.blockEntities.get(pos.m_121878_());
        if (blockEntity != null && blockEntity.m_58901_()) {
            this.blockEntities.remove(pos.m_121878_());
            return null;
        }
        return blockEntity;
    }

    public void m_151523_(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.m_58899_();
        if (!this.m_8055_(pos).m_155947_()) {
            return;
        }
        blockEntity.m_142339_(this);
        blockEntity.m_6339_();
        BlockEntity previous = this.blockEntities.put(pos.m_121878_(), blockEntity);
        if (previous != null && previous != blockEntity) {
            previous.m_7651_();
        }
        this.chunkAt(pos.m_123341_() >> 4, pos.m_123343_() >> 4).blockEntityMap().put(pos.m_7949_(), blockEntity);
    }

    public void m_46747_(BlockPos pos) {
        BlockEntity removed = this.blockEntities.remove(pos.m_121878_());
        if (removed != null) {
            removed.m_7651_();
            this.chunkAt(pos.m_123341_() >> 4, pos.m_123343_() >> 4).blockEntityMap().remove(pos.m_7949_());
        }
    }

    public List<BlockEntity> blockEntityList() {
        return new ArrayList<>(this.blockEntities.values());
    }

    public void m_151543_(BlockPos pos) {
        BlockEntity blockEntity = this.m_7702_(pos);
        if (blockEntity != null) {
            this.chunkAt(pos.m_123341_() >> 4, pos.m_123343_() >> 4).markUnsaved();
        }
    }

    /**
     * Does nothing here; in Minecraft a server level sends the change to players tracking the
     * chunk.
     */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    // ---- scheduled ticks ----

    @Override
    public LevelTickAccess<Block> m_183326_() {
        return this.blockTicks;
    }

    final class BlockTicks implements LevelTickAccess<Block> {
        private final PriorityQueue<ScheduledTick> queue = new PriorityQueue<>();
        private long order;

        @Override
        public void m_183393_(BlockPos pos, Block type, int delay) {
            if (!this.m_183582_(pos, type)) {
                this.queue.add(new ScheduledTick(pos.m_7949_(), type, Level.this.gameTime + Math.max(delay, 0), this.order++));
            }
        }

        @Override
        public boolean m_183582_(BlockPos pos, Block type) {
            for (ScheduledTick tick : this.queue) {
                if (tick.type == type && tick.pos.equals(pos)) {
                    return true;
                }
            }
            return false;
        }

        List<ScheduledTick> due(long now) {
            List<ScheduledTick> out = new ArrayList<>();
            // All due ticks are taken at once; Minecraft runs at most 65536 per level tick and
            // defers the rest.
            while (!this.queue.isEmpty() && this.queue.peek().time <= now) {
                out.add(this.queue.poll());
            }
            return out;
        }
    }

    record ScheduledTick(BlockPos pos, Block type, long time, long order) implements Comparable<ScheduledTick> {
        @Override
        public int compareTo(ScheduledTick o) {
            int c = Long.compare(this.time, o.time);
            // Minecraft compares tick priority between time and scheduling order; this stub has no
            // priority.
            return c != 0 ? c : Long.compare(this.order, o.order);
        }
    }

    // ---- entities ----

    @Override
    public boolean m_7967_(Entity entity) {
        if (entity == null || entity.m_213877_()) {
            return false;
        }
        if (this.entitiesByUuid.containsKey(entity.m_20148_())) {
            return false;
        }
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false))) {
            return false;
        }
        this.addEntityDirect(entity);
        return true;
    }

    /** Adds an entity without the join event (used by player joins that post their own). */
    public void addEntityDirect(Entity entity) {
        this.entitiesById.put(entity.m_19879_(), entity);
        this.entitiesByUuid.put(entity.m_20148_(), entity);
        entity.onAddedToWorld();
    }

    /** Takes an entity out of this level right away (dimension change, logout). */
    public void removeEntityDirect(Entity entity) {
        if (this.entitiesById.remove(entity.m_19879_()) != null) {
            this.entitiesByUuid.remove(entity.m_20148_());
            entity.onRemovedFromWorld();
        }
    }

    public Entity m_6815_(int id) {
        return this.entitiesById.get(id);
    }

    public Entity entityByUuid(UUID id) {
        return this.entitiesByUuid.get(id);
    }

    public List<Entity> entityList() {
        return new ArrayList<>(this.entitiesById.values());
    }

    @Override
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity entity : this.entitiesById.values()) {
            if (entity != except && !entity.m_213877_() && entity.m_20191_().m_82381_(box) && (filter == null || filter.test(entity))) {
                out.add(entity);
            }
        }
        return out;
    }

    @Override
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity entity : this.entitiesById.values()) {
            if (type.isInstance(entity) && !entity.m_213877_() && entity.m_20191_().m_82381_(box)) {
                T cast = type.cast(entity);
                if (filter == null || filter.test(cast)) {
                    out.add(cast);
                }
            }
        }
        return out;
    }

    @Override
    public List<Entity> entitiesForCollision(AABB box) {
        return this.m_6249_(null, box, e -> true);
    }

    @Override
    public List<? extends Player> m_6907_() {
        List<Player> out = new ArrayList<>();
        for (Entity entity : this.entitiesById.values()) {
            if (entity instanceof Player player && !player.m_213877_()) {
                out.add(player);
            }
        }
        return out;
    }

    /**
     * Does nothing here; a Minecraft server sends the event byte to players tracking the entity.
     */
    public void m_7605_(Entity entity, byte event) {
    }

    public boolean m_7966_(Player player, BlockPos pos) {
        // Always true here; a Minecraft server level refuses spawn-protected positions and those
        // outside the world border.
        return true;
    }

    public <T extends Entity> void m_46653_(Consumer<T> ticker, T entity) {
        try {
            ticker.accept(entity);
        } catch (RuntimeException e) {
            throw new IllegalStateException("Ticking entity " + entity, e);
        }
    }

    // ---- sounds and particles do nothing ----

    public void m_6263_(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void m_6269_(Player player, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    public void m_6493_(net.minecraft.core.particles.ParticleOptions particle, boolean force, double x, double y, double z,
            double dx, double dy, double dz) {
    }

    // ---- explosions ----

    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT
    }

    public Explosion m_254849_(Entity source, double x, double y, double z, float radius, Level.ExplosionInteraction interaction) {
        return this.m_254877_(source, null, null, x, y, z, radius, false, interaction, true);
    }

    public Explosion m_255391_(Entity source, double x, double y, double z, float radius, boolean fire, Level.ExplosionInteraction interaction) {
        return this.m_254877_(source, null, null, x, y, z, radius, fire, interaction, true);
    }

    public Explosion m_254951_(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator, Vec3 pos,
            float radius, boolean fire, Level.ExplosionInteraction interaction) {
        return this.m_254877_(source, damageSource, calculator, pos.f_82479_, pos.f_82480_, pos.f_82481_, radius, fire, interaction, true);
    }

    public Explosion m_254877_(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator, double x,
            double y, double z, float radius, boolean fire, Level.ExplosionInteraction interaction, boolean particles) {
        Explosion.BlockInteraction blocks = switch (interaction) {
            case NONE -> Explosion.BlockInteraction.KEEP;
            case BLOCK, TNT -> Explosion.BlockInteraction.DESTROY_WITH_DECAY;
            case MOB -> this.gameRules.m_46207_(GameRules.f_46132_) ? Explosion.BlockInteraction.DESTROY_WITH_DECAY : Explosion.BlockInteraction.KEEP;
        };
        Explosion explosion = new Explosion(this, source, damageSource, calculator, x, y, z, radius, fire, blocks);
        if (MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Start(this, explosion))) {
            return explosion;
        }
        explosion.m_46061_();
        explosion.m_46075_(particles);
        return explosion;
    }

    // ---- the tick ----

    /** One level tick: time, scheduled and random block ticks, entities, then block entities. */
    protected void tickLevel() {
        this.gameTime++;
        if (this.gameRules.m_46207_(GameRules.f_46140_)) {
            this.dayTime++;
        }
        // Minecraft's server tick also advances the weather and runs fluid ticks and block events;
        // this stub does none of these.
        if (!this.f_46443_) {
            for (ScheduledTick tick : this.blockTicks.due(this.gameTime)) {
                BlockState state = this.m_8055_(tick.pos());
                if (state.m_60713_(tick.type()) && this instanceof net.minecraft.server.level.ServerLevel server) {
                    state.m_222963_(server, tick.pos(), this.f_46441_);
                }
            }
            this.randomTicks();
        }
        this.tickingEntities = true;
        for (Entity entity : new ArrayList<>(this.entitiesById.values())) {
            if (entity.m_213877_() || entity.m_20159_()) {
                continue;
            }
            // Minecraft's level stores the old position and rotation and raises the tick count
            // before tick; this stub only calls tick.
            this.m_46653_(Entity::m_8119_, entity);
            if (!entity.m_213877_()) {
                this.checkInsideBlocks(entity);
            }
            this.tickPassengers(entity);
        }
        this.tickingEntities = false;
        for (BlockEntity blockEntity : new ArrayList<>(this.blockEntities.values())) {
            if (blockEntity.m_58901_()) {
                continue;
            }
            this.tickBlockEntity(blockEntity);
        }
        Iterator<Entity> it = this.entitiesById.values().iterator();
        while (it.hasNext()) {
            Entity entity = it.next();
            if (entity.m_213877_()) {
                it.remove();
                this.entitiesByUuid.remove(entity.m_20148_());
                entity.onRemovedFromWorld();
            }
        }
        this.blockEntities.values().removeIf(BlockEntity::m_58901_);
    }

    /** Riders tick after their vehicle, each then put on it (rideTick), and their own riders after them. */
    private void tickPassengers(Entity vehicle) {
        for (Entity passenger : vehicle.m_20197_()) {
            // Minecraft makes such a passenger stop riding; this stub just skips it.
            if (!passenger.m_213877_() && passenger.m_20202_() == vehicle) {
                this.m_46653_(Entity::m_6083_, passenger);
                this.tickPassengers(passenger);
            }
        }
    }

    /** Calls entityInside for every block the entity's box is in, as Minecraft does after an entity moves. */
    protected void checkInsideBlocks(Entity entity) {
        AABB box = entity.m_20191_().m_82406_(1.0E-7D);
        int x0 = (int) Math.floor(box.f_82288_);
        int y0 = (int) Math.floor(box.f_82289_);
        int z0 = (int) Math.floor(box.f_82290_);
        int x1 = (int) Math.floor(box.f_82291_);
        int y1 = (int) Math.floor(box.f_82292_);
        int z1 = (int) Math.floor(box.f_82293_);
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = this.m_8055_(pos);
                    if (!state.m_60795_()) {
                        state.m_60682_(this, pos, entity);
                        if (entity.m_213877_()) {
                            return;
                        }
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(T blockEntity) {
        BlockState state = this.m_8055_(blockEntity.m_58899_());
        // Minecraft makes one ticker per block entity when it is added and skips the tick when the
        // block entity's type does not fit the block now at its position; this stub asks the block
        // for a ticker every tick and checks only that the block is an EntityBlock.
        if (!(state.m_60734_() instanceof EntityBlock entityBlock)) {
            return;
        }
        BlockEntityTicker<T> ticker = entityBlock.m_142354_(this, state, (net.minecraft.world.level.block.entity.BlockEntityType<T>) blockEntity.m_58903_());
        if (ticker != null) {
            ticker.m_155252_(this, blockEntity.m_58899_(), state, blockEntity);
        }
    }

    /** Placed blocks that tick randomly get on average three random ticks per 4096 blocks per tick. */
    private void randomTicks() {
        if (!(this instanceof net.minecraft.server.level.ServerLevel server)) {
            return;
        }
        int speed = this.gameRules.m_46215_(GameRules.f_46143_);
        if (speed <= 0) {
            return;
        }
        List<Map.Entry<Long, BlockState>> ticking = new ArrayList<>();
        // Minecraft picks randomTickSpeed random positions in each 16-block cube section, so
        // terrain and fluids tick too; here only placed blocks count, each ticking with chance
        // speed/4096, 3/4096 at the default, and never more than once per tick.
        for (Map.Entry<Long, BlockState> entry : this.blocks.entrySet()) {
            if (entry.getValue().m_60823_()) {
                ticking.add(entry);
            }
        }
        for (Map.Entry<Long, BlockState> entry : ticking) {
            if (this.f_46441_.m_188503_(4096) < speed) {
                BlockPos pos = BlockPos.m_122022_(entry.getKey());
                BlockState state = this.m_8055_(pos);
                if (state.m_60823_()) {
                    state.m_222972_(server, pos, this.f_46441_);
                }
            }
        }
    }

    public boolean isTickingEntities() {
        return this.tickingEntities;
    }

    @Override
    public void close() throws java.io.IOException {
    }

    @Override
    public MinecraftServer m_7654_() {
        return null;
    }

    @Override
    public String toString() {
        return "Level[" + this.dimension.m_135782_() + "]";
    }
}
