// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerLevel (not the real class).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.world.RandomSequences;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.CustomSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.ServerLevelData;

/** The server's level: a Level with the server, saved data, chunk source, structure manager and the players' view. */
public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final long seed;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource;
    private final StructureManager structureManager;
    private final StructureTemplateManager structureTemplateManager;
    private final LevelStem stem;
    private final RandomSequences randomSequences;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        this(server, dimension, null, seed, new RandomSequences(seed));
    }

    /**
     * Every argument except server, dimension, stem, seed and randomSequences is ignored in this
     * stub, whereas the game's constructor uses the executor, storage access, level data, progress
     * listener, custom spawners and tickTime flag.
     */
    public ServerLevel(MinecraftServer server, Executor executor, LevelStorageSource.LevelStorageAccess storage,
            ServerLevelData levelData, ResourceKey<Level> dimension, LevelStem stem, ChunkProgressListener progress,
            boolean debug, long seed, List<CustomSpawner> spawners, boolean tickTime, RandomSequences randomSequences) {
        this(server, dimension, stem, seed, randomSequences);
    }

    private ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, LevelStem stem, long seed, RandomSequences randomSequences) {
        super(dimension, stem != null && stem.f_63975_() != null ? stem.f_63975_().m_203334_() : defaultType(), false, seed);
        this.server = server;
        this.seed = seed;
        this.stem = stem;
        this.randomSequences = randomSequences;
        ChunkGenerator generator = stem != null ? stem.f_63976_() : null;
        this.structureTemplateManager = new StructureTemplateManager();
        this.chunkSource = new ServerChunkCache(this, generator);
        this.structureManager = new StructureManager(this);
        this.dataStorage = new DimensionDataStorage(() -> server == null ? null : dataFolder(server, dimension));
    }

    /** The overworld keeps its data in <world>/data, other dimensions in <world>/dimensions/<namespace>/<path>/data. */
    private static java.nio.file.Path dataFolder(MinecraftServer server, ResourceKey<Level> dimension) {
        java.nio.file.Path world = server.worldDirectory();
        if (dimension == Level.f_46428_) {
            return world.resolve("data");
        }
        return world.resolve("dimensions").resolve(dimension.m_135782_().m_135827_()).resolve(dimension.m_135782_().m_135815_()).resolve("data");
    }

    /** Writes this level's dirty saved data to its data folder. */
    public void saveData() {
        this.dataStorage.m_78151_();
    }

        private static net.minecraft.world.level.dimension.DimensionType defaultType() {
        return new net.minecraft.world.level.dimension.DimensionType(-64, 384, true, false);
    }

    @Override
    protected net.minecraft.world.level.block.state.BlockState terrainAt(int x, int y, int z) {
        ChunkGenerator generator = this.chunkSource.m_8481_();
        return generator == null ? super.terrainAt(x, y, z) : generator.stateAt(x, y, z, this.chunkSource.m_214994_());
    }

    @Override
    protected int terrainTop() {
        ChunkGenerator generator = this.chunkSource.m_8481_();
        return generator == null ? super.terrainTop() : generator.terrainTop();
    }

    @Override
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> m_204166_(net.minecraft.core.BlockPos pos) {
        ChunkGenerator generator = this.chunkSource.m_8481_();
        return generator == null ? super.m_204166_(pos) : generator.biomeAt(pos, this.chunkSource.m_214994_());
    }

    /** The nearest placed start of a structure in the tag, within radius chunks, or null. */
    public net.minecraft.core.BlockPos m_215011_(net.minecraft.tags.TagKey<net.minecraft.world.level.levelgen.structure.Structure> tag,
            net.minecraft.core.BlockPos from, int radius, boolean skipKnown) {
        return this.structureManager.nearest(tag, from, radius);
    }

    @Override
    public MinecraftServer m_7654_() {
        return this.server;
    }

    @Override
    public ServerLevel m_6018_() {
        return this;
    }

    @Override
    public long m_7328_() {
        return this.seed;
    }

    @Override
    public RegistryAccess m_9598_() {
        return this.server.m_206579_();
    }

    /**
     * A new PoiManager is built on every call in this stub, unlike the game, which returns the
     * single manager held by its chunk source.
     */
    public net.minecraft.world.entity.ai.village.poi.PoiManager m_8904_() {
        return new net.minecraft.world.entity.ai.village.poi.PoiManager(this);
    }

    public DimensionDataStorage m_8895_() {
        return this.dataStorage;
    }

    public ServerChunkCache m_7726_() {
        return this.chunkSource;
    }

    public StructureManager m_215010_() {
        return this.structureManager;
    }

    public StructureTemplateManager m_215082_() {
        return this.structureTemplateManager;
    }

    public RandomSequences m_288231_() {
        return this.randomSequences;
    }

    public LevelStem stem() {
        return this.stem;
    }

    /** One server tick of this level: the chunks around each player are made (posting ChunkEvent.Load), mobs spawn around the players, then the level ticks. */
    public void m_8793_(BooleanSupplier hasTimeLeft) {
        for (ServerPlayer player : this.m_6907_()) {
            int cx = (int) Math.floor(player.m_20185_()) >> 4;
            int cz = (int) Math.floor(player.m_20189_()) >> 4;
            for (int dx = -CHUNK_RADIUS; dx <= CHUNK_RADIUS; dx++) {
                for (int dz = -CHUNK_RADIUS; dz <= CHUNK_RADIUS; dz++) {
                    this.m_6325_(cx + dx, cz + dz);
                }
            }
        }
        net.minecraft.world.level.NaturalSpawner.spawnAroundPlayers(this, CHUNK_RADIUS);
        this.tickLevel();
    }

    private static final int CHUNK_RADIUS = 2;

    /** A new chunk is generated (its features, then the structures starting in it) before it is announced as loaded. */
    @Override
    protected void onChunkCreated(net.minecraft.world.level.chunk.LevelChunk chunk) {
        ChunkGenerator generator = this.chunkSource.m_8481_();
        if (generator != null) {
            generator.m_213609_(new WorldGenRegion(this, chunk.m_7697_()), chunk);
            if (this.structureManager.m_220467_()) {
                generator.m_255037_(this, chunk.m_7697_());
            }
        }
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.ChunkEvent.Load(chunk, this, true));
    }

    /** Runs a feature at origin with this level's random, as chunk decoration does. */
    public <FC extends net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration> boolean placeFeature(
            net.minecraft.world.level.levelgen.feature.Feature<FC> feature, FC config, net.minecraft.core.BlockPos origin) {
        return feature.m_225028_(config, this, this.chunkSource.m_8481_(), this.f_46441_, origin);
    }

    /**
     * Generates a structure whose start is in the chunk: the start is kept in that chunk, every chunk
     * its box touches gets a reference, and its pieces are placed. Returns the start (INVALID if none).
     */
    public net.minecraft.world.level.levelgen.structure.StructureStart generateStructure(
            net.minecraft.world.level.levelgen.structure.Structure structure, net.minecraft.world.level.ChunkPos chunkPos) {
        return this.generateStructure(structure, chunkPos, biome -> true);
    }

    /** As above, the start only counting in a biome the predicate takes (chunk generation asks the structure's biomes). */
    public net.minecraft.world.level.levelgen.structure.StructureStart generateStructure(
            net.minecraft.world.level.levelgen.structure.Structure structure, net.minecraft.world.level.ChunkPos chunkPos,
            Predicate<net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> validBiome) {
        ChunkGenerator generator = this.chunkSource.m_8481_() != null ? this.chunkSource.m_8481_() : new ChunkGenerator();
        net.minecraft.world.level.levelgen.structure.StructureStart start = structure.m_226596_(this.m_9598_(), generator,
                generator.m_62218_(), this.chunkSource.m_214994_(), this.structureTemplateManager, this.seed, chunkPos, 0, this,
                validBiome);
        if (!start.m_73603_()) {
            return start;
        }
        net.minecraft.world.level.chunk.LevelChunk home = this.m_6325_(chunkPos.f_45578_, chunkPos.f_45579_);
        this.structureManager.m_220516_(null, structure, start, home);
        net.minecraft.world.level.levelgen.structure.BoundingBox box = start.m_73601_();
        for (int cx = box.m_162395_() >> 4; cx <= box.m_162399_() >> 4; cx++) {
            for (int cz = box.m_162398_() >> 4; cz <= box.m_162401_() >> 4; cz++) {
                net.minecraft.world.level.chunk.LevelChunk chunk = this.m_6325_(cx, cz);
                this.structureManager.m_220507_(null, structure, chunkPos.m_45588_(), chunk);
                net.minecraft.world.level.ChunkPos pos = chunk.m_7697_();
                start.m_226850_(this, this.structureManager, generator, this.f_46441_,
                        new net.minecraft.world.level.levelgen.structure.BoundingBox(pos.m_45604_(), this.m_141937_(), pos.m_45605_(),
                                pos.m_45608_(), this.m_151558_() - 1, pos.m_45609_()), pos);
            }
        }
        return start;
    }

    /** sendBlockUpdated: the players in this level who see the block's chunk are sent its state. */
    @Override
    public void m_7260_(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState oldState,
            net.minecraft.world.level.block.state.BlockState newState, int flags) {
        for (ServerPlayer player : this.server.m_6846_().m_11314_()) {
            if (player.m_9236_() == this && player.f_8906_ != null) {
                player.f_8906_.blockChanged(pos);
            }
        }
    }

    public void m_8615_(long time) {
        this.setDayTimeValue(time);
    }

    /**
     * clearTime and rainTime are ignored and the rain and thunder levels jump straight to 0 or 1
     * in this stub, whereas the game stores all four values in the level data and fades the levels
     * over later ticks.
     */
    public void m_8606_(int clearTime, int rainTime, boolean raining, boolean thundering) {
        this.m_46734_(raining ? 1.0F : 0.0F);
        this.m_46707_(thundering ? 1.0F : 0.0F);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ServerPlayer> m_6907_() {
        return (List<ServerPlayer>) (List<?>) super.m_6907_().stream().filter(p -> p instanceof ServerPlayer).toList();
    }

    public List<ServerPlayer> m_8795_(Predicate<? super ServerPlayer> filter) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : this.m_6907_()) {
            if (filter.test(player)) {
                out.add(player);
            }
        }
        return out;
    }

    public Entity m_8791_(UUID id) {
        return this.entityByUuid(id);
    }

    public Entity m_143317_(int id) {
        return this.m_6815_(id);
    }

    public Iterable<Entity> m_8583_() {
        return this.entityList();
    }

    /** A player entering this level (login or respawn): added without the fresh-entity join check. */
    public void m_8834_(ServerPlayer player) {
        this.addEntityDirect(player);
    }

    public void m_8845_(ServerPlayer player) {
        this.addEntityDirect(player);
    }

    /**
     * The removal reason is ignored in this stub, unlike the game, which marks the player removed
     * with that reason.
     */
    public void m_143261_(ServerPlayer player, Entity.RemovalReason reason) {
        this.removeEntityDirect(player);
    }

    public boolean m_143340_(net.minecraft.core.BlockPos pos) {
        return this.m_46749_(pos);
    }

    /** Particles do nothing here; the count of players that would see them is returned. */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        int seen = 0;
        for (ServerPlayer player : this.m_6907_()) {
            if (player.m_20275_(x, y, z) < 512.0D * 512.0D) {
                seen++;
            }
        }
        return seen;
    }

    /**
     * Only the level and distance check is made in this stub, and no packet is sent, unlike the
     * game, which sends the particle packet when the check passes.
     */
    public <T extends ParticleOptions> boolean m_8624_(ServerPlayer player, T particle, boolean force, double x, double y,
            double z, int count, double dx, double dy, double dz, double speed) {
        return player.m_9236_() == this && player.m_20275_(x, y, z) < (force ? 512.0D * 512.0D : 32.0D * 32.0D);
    }

    @Override
    public MapItemSavedData m_7489_(String id) {
        return this.server.m_129783_().m_8895_().m_164858_(MapItemSavedData::m_164807_, id);
    }

    @Override
    public void m_142325_(String id, MapItemSavedData data) {
        this.server.m_129783_().m_8895_().m_164855_(id, data);
    }

    @Override
    public int m_7354_() {
        return this.server.m_129783_().m_8895_().nextMapId();
    }

    /**
     * Only the world border is checked in this stub, unlike the game, which also refuses positions
     * under the server's spawn protection.
     */
    @Override
    public boolean m_7966_(Player player, net.minecraft.core.BlockPos pos) {
        return this.m_6857_().m_61937_(pos);
    }
}
