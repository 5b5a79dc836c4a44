/*
 * Creates and tracks per-player Jindan pocket dimensions at runtime. A pocket key combines the
 * owner's UUID with a generation number from the player's persistent data, so a new generation
 * points the player at a fresh pocket. getOrCreate builds a ServerLevel from the template
 * dimension's level stem, registers it in the server's world map and posts the Forge level load
 * event. The active generation is recorded in JindanPocketWorldData so loadSavedPockets can
 * rebuild these levels at startup. migrateLegacyPocket copies chunks around a player's old anchor
 * in the shared template dimension into the pocket, once per pocket id.
 */
package com.example.immortal_cultivation_mod.world;

import com.example.immortal_cultivation_mod.entity.JindanEntity;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.mixin.MinecraftServerAccessor;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.progress.LoggerChunkProgressListener;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.BorderChangeListener;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.LevelEvent;

public final class JindanPocketWorlds {
    public static final ResourceKey<Level> TEMPLATE_DIMENSION = ResourceKey.m_135785_(
            Registries.f_256858_,
            new ResourceLocation("immortal_cultivation_mod", "jindan")
    );

    private static final String POCKET_PREFIX = "jindan_pockets/";

    private static final String GENERATION_TAG = "ImmortalCultivationJindanAnchorGeneration";

    private JindanPocketWorlds() {
    }

    public static ResourceKey<Level> keyFor(ServerPlayer player) {
        return keyFor(player.m_20148_(), generation(player));
    }

    public static ResourceKey<Level> keyFor(UUID owner, int generation) {
        // Owner u at generation 2 gives the path jindan_pockets/u/2; a negative generation maps to
        // 0.
        return ResourceKey.m_135785_(
                Registries.f_256858_,
                new ResourceLocation("immortal_cultivation_mod",
                        POCKET_PREFIX + owner + "/" + Math.max(0, generation))
        );
    }

    /**
     * Checks only the namespace and path prefix, so the template dimension itself is not a pocket.
     */
    public static boolean isPocketDimension(ResourceKey<Level> dimension) {
        ResourceLocation id = dimension.m_135782_();
        return "immortal_cultivation_mod".equals(id.m_135827_())
                && id.m_135815_().startsWith(POCKET_PREFIX);
    }

    public static boolean isJindanDimension(ResourceKey<Level> dimension) {
        return TEMPLATE_DIMENSION.equals(dimension) || isPocketDimension(dimension);
    }

    /**
     * Compares against the player's current generation, so a pocket from an earlier generation of
     * the same player does not match.
     */
    public static boolean isOwnersPocket(ServerPlayer player, ResourceKey<Level> dimension) {
        return keyFor(player).equals(dimension);
    }

    public static ServerLevel getOrCreate(ServerPlayer player) {
        int generation = generation(player);
        // Remember the active generation so the pocket is loaded again on server start.
        JindanPocketWorldData.get(player.f_8924_).setActiveGeneration(player.m_20148_(), generation);
        return getOrCreate(player.f_8924_, keyFor(player.m_20148_(), generation));
    }

    public static void setActiveGeneration(ServerPlayer player, int generation) {
        // Records a generation without building its level; the pocket is created on the next
        // getOrCreate or server start.
        JindanPocketWorldData.get(player.f_8924_)
                .setActiveGeneration(player.m_20148_(), Math.max(0, generation));
    }

    public static void loadSavedPockets(MinecraftServer server) {
        for (Map.Entry<UUID, Integer> entry : JindanPocketWorldData.get(server)
                .activeGenerations().entrySet()) {
            // The stored map has one generation per owner, so startup rebuilds at most one pocket
            // per player.
            getOrCreate(server, keyFor(entry.getKey(), entry.getValue()));
        }
    }

    public static ServerLevel getOrCreate(MinecraftServer server, ResourceKey<Level> key) {
        // An already loaded level is returned before the pocket check, so a loaded non-pocket key
        // is returned without an exception.
        ServerLevel existing = server.m_129880_(key);
        if (existing != null) {
            return existing;
        }
        if (!isPocketDimension(key)) {
            throw new IllegalArgumentException("Not a Jindan pocket dimension: " + key.m_135782_());
        }

        Registry<LevelStem> stems = GameApi.registryAccess(server).m_175515_(Registries.f_256862_);
        // Every pocket reuses the template dimension's level stem, so that stem must be
        // registered.
        LevelStem template = stems.m_7745_(TEMPLATE_DIMENSION.m_135782_());
        if (template == null) {
            throw new IllegalStateException("Missing Jindan level stem " + TEMPLATE_DIMENSION.m_135782_());
        }
        MinecraftServerAccessor accessor = (MinecraftServerAccessor) server;

        // Each pocket is a separate server level built from the Jindan template stem.
        ServerLevel level = new ServerLevel(
                server,
                accessor.immortalCultivation$getExecutor(),
                accessor.immortalCultivation$getStorageSource(),
                new DerivedLevelData(server.m_129910_(), server.m_129910_().m_5996_()),
                key,
                template,
                new LoggerChunkProgressListener(0),
                server.m_129910_().m_7513_(),
                BiomeManager.m_47877_(server.m_129910_().m_246337_().m_245499_()),
                List.of(),
                false,
                server.m_129783_().m_288231_()
        );
        // The overworld's border changes are forwarded to the pocket's border, so the pocket
        // follows the overworld border.
        server.m_129783_().m_6857_().m_61929_(
                new BorderChangeListener.DelegateBorderChangeListener(level.m_6857_())
        );
        // The level is built outside the lock; if another call registered the same key in the
        // meantime, the new level is closed and the registered one is returned.
        synchronized (server) {
            ServerLevel raced = server.m_129880_(key);
            if (raced != null) {
                try {
                    level.close();
                } catch (Exception ignored) {
                    // Closing a duplicate level is best-effort cleanup.
                }
                return raced;
            }
            server.forgeGetWorldMap().put(key, level);
            server.markWorldsDirty();
        }
        // The load event is posted outside the lock and only for the level that was actually
        // registered.
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
        return level;
    }

    public static void migrateLegacyPocket(
            ServerPlayer player,
            ServerLevel privateLevel,
            BlockPos anchor,
            boolean hadLegacyAnchor
    ) {
        JindanPocketWorldData savedData = JindanPocketWorldData.get(player.f_8924_);
        // The migration marker is the full dimension id, so each generation of a pocket migrates
        // separately.
        String pocketId = privateLevel.m_46472_().m_135782_().toString();
        if (savedData.isMigrated(pocketId)) {
            return;
        }

        ServerLevel legacy = player.f_8924_.m_129880_(TEMPLATE_DIMENSION);
        // Copying happens only if the player had a legacy anchor, the template level is loaded,
        // and it is not the destination; the pocket is marked migrated either way.
        if (hadLegacyAnchor && legacy != null && legacy != privateLevel) {
            // Copy the chunks generated around the player's anchor into the private pocket.
            int chunkCount = Math.max(1, JindanEntity.generatedChunkCount(player));
            ChunkPos origin = new ChunkPos(anchor);
            for (int index = 0; index < chunkCount; index++) {
                ChunkOffset offset = spiralOffset(index);
                // Source and destination coordinates are the same, so the terrain keeps its world
                // position inside the pocket.
                copyChunk(legacy, privateLevel,
                        origin.f_45578_ + offset.x(), origin.f_45579_ + offset.z(),
                        origin.f_45578_ + offset.x(), origin.f_45579_ + offset.z());
            }
        }
        savedData.markMigrated(pocketId);
    }

    private static int generation(ServerPlayer player) {
        // Generation 0 is the floor; a negative stored value is treated as 0.
        return Math.max(0, player.getPersistentData().m_128451_(GENERATION_TAG));
    }

    private static void copyChunk(
            ServerLevel source,
            ServerLevel destination,
            int sourceChunkX,
            int sourceChunkZ,
            int destinationChunkX,
            int destinationChunkZ
    ) {
        // Both chunks are fetched first, so reads and writes below hit loaded chunks.
        source.m_6325_(sourceChunkX, sourceChunkZ);
        destination.m_6325_(destinationChunkX, destinationChunkZ);
        // Only the height range both levels share is copied; maxY is exclusive.
        int minY = Math.max(source.m_141937_(), destination.m_141937_());
        int maxY = Math.min(source.m_151558_(), destination.m_151558_());
        BlockPos.MutableBlockPos sourcePos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos destinationPos = new BlockPos.MutableBlockPos();
        for (int localX = 0; localX < 16; localX++) {
            int sourceX = (sourceChunkX << 4) + localX;
            int destinationX = (destinationChunkX << 4) + localX;
            for (int localZ = 0; localZ < 16; localZ++) {
                int sourceZ = (sourceChunkZ << 4) + localZ;
                int destinationZ = (destinationChunkZ << 4) + localZ;
                for (int y = minY; y < maxY; y++) {
                    sourcePos.m_122178_(sourceX, y, sourceZ);
                    destinationPos.m_122178_(destinationX, y, destinationZ);
                    BlockState state = source.m_8055_(sourcePos);
                    // Flag 2 sends the change to clients without triggering neighbour updates.
                    destination.m_7731_(destinationPos, state, 2);
                    BlockEntity sourceEntity = source.m_7702_(sourcePos);
                    if (sourceEntity != null) {
                        CompoundTag entityTag = sourceEntity.m_187480_();
                        // The saved block entity tag gets destination coordinates, so the copy is
                        // created at the new position.
                        entityTag.m_128405_("x", destinationX);
                        entityTag.m_128405_("y", y);
                        entityTag.m_128405_("z", destinationZ);
                        // m_7949_ takes a fixed copy of the reused mutable position for the new
                        // block entity.
                        BlockEntity copied = BlockEntity.m_155241_(destinationPos.m_7949_(), state, entityTag);
                        if (copied != null) {
                            destination.m_151523_(copied);
                        }
                    }
                }
            }
        }
    }

    // Maps an index to a chunk offset on a square spiral around the origin.
    private static ChunkOffset spiralOffset(int index) {
        if (index <= 0) {
            return new ChunkOffset(0, 0);
        }
        // Ring number for the index: indices 1 to 8 fall on ring 1 and 9 to 24 on ring 2.
        int ring = (int) Math.ceil((Math.sqrt(index + 1.0) - 1.0) / 2.0);
        int side = ring * 2;
        // The last index on the ring: 8 for ring 1, 24 for ring 2.
        int max = (ring * 2 + 1) * (ring * 2 + 1) - 1;
        // Counts back from the ring's last index and walks its four sides of length 2 * ring;
        // index 8 gives offset 0 and (1, -1), and index 1 gives offset 7, which after three sides
        // leaves 1 and gives (1, 0).
        int offset = max - index;
        if (offset < side) {
            return new ChunkOffset(ring - offset, -ring);
        }
        offset -= side;
        if (offset < side) {
            return new ChunkOffset(-ring, -ring + offset);
        }
        offset -= side;
        if (offset < side) {
            return new ChunkOffset(-ring + offset, ring);
        }
        offset -= side;
        return new ChunkOffset(ring, ring - offset);
    }

    private record ChunkOffset(int x, int z) {
    }
}
