/*
 * Guards each generated ruin of one structure until its skeleton block is opened. Every entry
 * point finds the valid structure start that covers a position. It runs ensureConfigured so the
 * instance gets a trap magic center and seeded skeleton loot, then checks per-instance state in
 * DeadRuinData. That saved data is keyed by instanceKey and records which ruins are configured,
 * which are unlocked, and which blocks players placed inside a locked ruin, so those placed blocks
 * stay breakable. Configuration runs with SETTING_UP raised, so isLocked lets the class's own
 * block edits through.
 */
package com.example.immortal_cultivation_mod.event;

import com.example.immortal_cultivation_mod.block.DeadSkeletonBlockEntity;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.magicritual.block.ModBlocks;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlock;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlockEntity;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterTypeRegistry;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

public final class DeadRuinProtection {
    private static final ResourceLocation DEAD_RUIN_ID = new ResourceLocation("immortal_cultivation_mod", "dead_ruin1");
    private static final ResourceLocation DEAD_RUIN_LOOT = new ResourceLocation("immortal_cultivation_mod", "chests/dead_ruin1");
    private static final String GUARDED_MESSAGE = "message.immortal_cultivation_mod.dead_ruin_guarded";
    private static final String UNLOCKED_MESSAGE = "message.immortal_cultivation_mod.dead_ruin_unlocked";
    /**
     * Template footprint in blocks; transform uses it to mirror local X and Z when the piece is
     * rotated.
     */
    private static final int TEMPLATE_SIZE_X = 40;
    private static final int TEMPLATE_SIZE_Z = 41;
    // Template-local coordinates of the skeleton and magic center; rotated and offset into world space at runtime.
    private static final BlockPos SKELETON_LOCAL = new BlockPos(18, 4, 21);
    private static final BlockPos MAGIC_CENTER_LOCAL = new BlockPos(18, 1, 21);
    // Radius in chunks around the player that is searched for ruin instances.
    private static final int DISCOVERY_CHUNK_RADIUS = 2;
    /**
     * Radius given to the trap both as a block-state property and in the block entity config;
     * ensureConfigured reapplies the trap when the stored radius differs.
     */
    private static final int TRAP_RADIUS = 21;
    private static final int AMPLIFIER_FLAGS = 4;
    /**
     * The trap type for each instance is picked from this list by key hash, so the order of
     * entries decides which ruin gets which type.
     */
    private static final List<ResourceLocation> TRAP_TYPES = List.of(
            MagicCenterTypeRegistry.FROST,
            MagicCenterTypeRegistry.DECAY,
            MagicCenterTypeRegistry.SCORCHING,
            MagicCenterTypeRegistry.THUNDER);
    /**
     * Per-thread flag raised only around the configure calls; isLocked returns false while it is
     * set. Each set is paired with a reset in finally, so an exception can't leave the thread
     * stuck unlocked.
     */
    private static final ThreadLocal<Boolean> SETTING_UP = ThreadLocal.withInitial(() -> false);

    private DeadRuinProtection() {
    }

    /**
     * Scans the 5 by 5 chunks centred on the player (radius 2 each way) and configures each valid
     * ruin start found there. A ruin spanning several chunks is reported once per chunk, so the
     * visited set of instance keys configures it only once per call. Returns at once when the
     * structure is absent from the registry.
     */
    public static void ensureNear(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        Structure structure = deadRuinStructure(level);
        if (structure == null) {
            return;
        }
        ChunkPos centerChunk = new ChunkPos(player.m_20183_());
        Set<String> visited = new HashSet<>();
        for (int chunkX = centerChunk.f_45578_ - DISCOVERY_CHUNK_RADIUS; chunkX <= centerChunk.f_45578_ + DISCOVERY_CHUNK_RADIUS; chunkX++) {
            for (int chunkZ = centerChunk.f_45579_ - DISCOVERY_CHUNK_RADIUS; chunkZ <= centerChunk.f_45579_ + DISCOVERY_CHUNK_RADIUS; chunkZ++) {
                // Chunks failing this level check are skipped rather than queried for starts.
                if (!level.m_7232_(chunkX, chunkZ)) {
                    continue;
                }
                for (StructureStart start : level.m_215010_().m_220477_(
                        new ChunkPos(chunkX, chunkZ), candidate -> candidate == structure)) {
                    String key = instanceKey(level, start);
                    // Invalid starts, and instances already handled in this scan (add returns
                    // false for a duplicate key), are skipped.
                    if (!start.m_73603_() || !visited.add(key)) {
                        continue;
                    }
                    ensureConfigured(level, start);
                }
            }
        }
    }

    /**
     * A position is locked when it lies in a valid ruin that hasn't been unlocked and the block
     * there wasn't recorded as player-placed. Positions outside any ruin, and every check made
     * while SETTING_UP is raised on this thread, return false.
     */
    public static boolean isLocked(ServerLevel level, BlockPos pos) {
        if (SETTING_UP.get()) {
            return false;
        }
        StructureStart start = findDeadRuin(level, pos);
        if (start == null) {
            return false;
        }
        DeadRuinData data = DeadRuinData.get(level);
        String key = instanceKey(level, start);
        return !data.isUnlocked(key) && !data.isPlaced(key, pos);
    }

    /**
     * Records a block a player put inside a locked ruin so isLocked later lets it be broken.
     * Nothing is recorded outside a ruin, when the state now at pos passes the m_60795_ check, or
     * once the ruin is unlocked, since unlocking already frees the whole ruin.
     */
    public static void recordPlacedBlock(ServerLevel level, BlockPos pos) {
        StructureStart start = findDeadRuin(level, pos);
        if (start == null || level.m_8055_(pos).m_60795_()) {
            return;
        }
        DeadRuinData data = DeadRuinData.get(level);
        String key = instanceKey(level, start);
        if (!data.isUnlocked(key)) {
            data.markPlaced(key, pos);
        }
    }

    /**
     * Returns true and shows the guarded message when the break should be cancelled. Configuration
     * runs first, so a ruin never reached by ensureNear still gets its trap before the lock is
     * judged; player-placed blocks pass through isLocked.
     */
    public static boolean preventBreaking(ServerLevel level, BlockPos pos, ServerPlayer player) {
        StructureStart start = findDeadRuin(level, pos);
        if (start == null) {
            return false;
        }
        ensureConfigured(level, start);
        if (!isLocked(level, pos)) {
            return false;
        }
        player.m_5661_(Component.m_237115_(GUARDED_MESSAGE), true);
        return true;
    }

    /**
     * Guards containers and the magic center in a locked ruin. The skeleton position is exempt
     * because opening it is what unlocks the ruin; other blocks are allowed, as is everything once
     * unlocked or when no placement can be computed. Unlike preventBreaking, placed-block records
     * aren't consulted here.
     */
    public static boolean preventProtectedInteraction(ServerLevel level, BlockPos pos, ServerPlayer player) {
        StructureStart start = findDeadRuin(level, pos);
        if (start == null) {
            return false;
        }
        ensureConfigured(level, start);
        DeadRuinPlacement placement = placement(start);
        if (placement == null || DeadRuinData.get(level).isUnlocked(instanceKey(level, start)) || pos.equals(placement.skeleton())) {
            return false;
        }
        BlockState state = level.m_8055_(pos);
        BlockEntity blockEntity = level.m_7702_(pos);
        // Any block entity implementing Container counts, not only chests; the magic center counts
        // by its block type.
        boolean protectedInteraction = blockEntity instanceof Container || state.m_60713_(ModBlocks.MAGIC_CENTER_BLOCK.get());
        if (!protectedInteraction) {
            return false;
        }
        player.m_5661_(Component.m_237115_(GUARDED_MESSAGE), true);
        return true;
    }

    /**
     * Unlocks the ruin when its skeleton is opened, then removes the trap center. Only the
     * computed skeleton position holding a DeadSkeletonBlockEntity counts. breakMagicCenter runs
     * on every open, so a trap present again is still removed; the sound and message play only
     * when markUnlocked reports a change.
     */
    public static void skeletonOpened(ServerLevel level, BlockPos pos, ServerPlayer player) {
        StructureStart start = findDeadRuin(level, pos);
        if (start == null) {
            return;
        }
        ensureConfigured(level, start);
        DeadRuinPlacement placement = placement(start);
        if (placement == null
                || !placement.skeleton().equals(pos)
                || !(level.m_7702_(pos) instanceof DeadSkeletonBlockEntity)) {
            return;
        }
        String key = instanceKey(level, start);
        // markUnlocked also drops this instance's placed-block records, which no longer matter
        // once the whole ruin is open.
        boolean firstUnlock = DeadRuinData.get(level).markUnlocked(key);
        breakMagicCenter(level, placement.magicCenter());
        if (firstUnlock) {
            level.m_5594_(null, pos, GameApi.soundValue(SoundEvents.f_12377_),
                    SoundSource.BLOCKS, 1.0F, 0.75F);
            player.m_5661_(Component.m_237115_(UNLOCKED_MESSAGE), true);
        }
    }

    /**
     * Configures one ruin instance and reports whether it counts as configured. On the first
     * attempt it needs a placement and both positions loaded, then places the trap center and
     * seeds the loot. The instance is marked initialized only if both block entities exist
     * afterwards, so a failed attempt is retried on the next call. Later calls only repair the
     * trap while the ruin is locked, and always return true.
     */
    private static boolean ensureConfigured(ServerLevel level, StructureStart start) {
        String key = instanceKey(level, start);
        DeadRuinData data = DeadRuinData.get(level);
        DeadRuinPlacement placement = placement(start);
        if (data.isInitialized(key)) {
            // Reapply the trap if the magic center is missing or no longer configured as the structure trap.
            if (!data.isUnlocked(key)
                    && placement != null
                    && positionsLoaded(level, placement)
                    && (!(level.m_7702_(placement.magicCenter()) instanceof MagicCenterBlockEntity center)
                    || !center.isStructureTrap()
                    || center.getRadius() != TRAP_RADIUS)) {
                SETTING_UP.set(true);
                try {
                    configureMagicCenter(level, placement.magicCenter(), key);
                } finally {
                    SETTING_UP.set(false);
                }
            }
            return true;
        }
        // Nothing is written in this case, leaving the instance uninitialized for a later call.
        if (placement == null || !positionsLoaded(level, placement)) {
            return false;
        }
        boolean configured = false;
        SETTING_UP.set(true);
        try {
            configureMagicCenter(level, placement.magicCenter(), key);
            configureLoot(level, placement.skeleton(), key);
            configured = level.m_7702_(placement.skeleton()) instanceof DeadSkeletonBlockEntity
                    && level.m_7702_(placement.magicCenter()) instanceof MagicCenterBlockEntity;
        } finally {
            SETTING_UP.set(false);
        }
        if (configured) {
            data.markInitialized(key);
        }
        return configured;
    }

    /**
     * Makes pos a magic center with radius TRAP_RADIUS and configures its block entity as a
     * structure trap. A different block is replaced with flags 3. The same block in another state,
     * such as another radius, is updated with flags 2. A matching state is left as is.
     */
    private static void configureMagicCenter(ServerLevel level, BlockPos pos, String key) {
        BlockState state = ModBlocks.MAGIC_CENTER_BLOCK.get().m_49966_()
                .m_61124_(MagicCenterBlock.RADIUS, TRAP_RADIUS);
        if (!level.m_8055_(pos).m_60713_(state.m_60734_())) {
            level.m_7731_(pos, state, 3);
        } else if (!level.m_8055_(pos).equals(state)) {
            level.m_7731_(pos, state, 2);
        }
        if (level.m_7702_(pos) instanceof MagicCenterBlockEntity center) {
            // floorMod keeps the index in 0..3 even for negative hashes: a hash of -5 gives
            // floorMod(-5, 4) = 3, THUNDER, where % would give -1. The same key always yields the
            // same type, so a repair reapplies the type the ruin first got.
            ResourceLocation type = TRAP_TYPES.get(Math.floorMod(key.hashCode(), TRAP_TYPES.size()));
            center.configureStructureTrap(type, TRAP_RADIUS, AMPLIFIER_FLAGS);
        }
    }

    /**
     * Positions without a DeadSkeletonBlockEntity are left untouched.
     */
    private static void configureLoot(ServerLevel level, BlockPos pos, String key) {
        if (!(level.m_7702_(pos) instanceof DeadSkeletonBlockEntity skeleton)) {
            return;
        }
        // Clear the loot table and contents before assigning the seeded loot table.
        skeleton.m_59626_(null, 0L);
        skeleton.m_6211_();
        // The seed depends on the world seed and the instance key, so each ruin rolls its own loot
        // and the same ruin in the same world rolls the same loot.
        skeleton.m_59626_(DEAD_RUIN_LOOT, mixSeed(level.m_7328_(), key));
        skeleton.m_6596_();
    }

    /**
     * Breaks the block without drops, but only while it is still a structure-trap magic center, so
     * a center already gone or reconfigured is left alone.
     */
    private static void breakMagicCenter(ServerLevel level, BlockPos pos) {
        if (level.m_7702_(pos) instanceof MagicCenterBlockEntity center && center.isStructureTrap()) {
            level.m_46961_(pos, false);
        }
    }

    /**
     * Xorshift-mixes the key's int hash, sign-extended to long, and XORs in the world seed. For a
     * hash of 1: 1 ^ (1 << 21) = 2097153; the >>> 35 step yields 0 and changes nothing; 2097153 ^
     * (2097153 << 4) = 35651601, which is then XORed with worldSeed.
     */
    private static long mixSeed(long worldSeed, String key) {
        long hash = key.hashCode();
        hash ^= hash << 21;
        hash ^= hash >>> 35;
        hash ^= hash << 4;
        return worldSeed ^ hash;
    }

    /**
     * Both target positions must pass the level's m_46805_ check before either is read or written.
     */
    private static boolean positionsLoaded(ServerLevel level, DeadRuinPlacement placement) {
        return level.m_46805_(placement.skeleton()) && level.m_46805_(placement.magicCenter());
    }

    /**
     * Computes the world positions of skeleton and magic center from the first pool-element piece
     * of the start, using its bounding box and rotation; returns null when the start has no such
     * piece.
     */
    @Nullable
    private static DeadRuinPlacement placement(StructureStart start) {
        PoolElementStructurePiece poolPiece = null;
        for (StructurePiece piece : start.m_73602_()) {
            if (piece instanceof PoolElementStructurePiece candidate) {
                poolPiece = candidate;
                break;
            }
        }
        if (poolPiece == null) {
            return null;
        }
        BoundingBox bounds = poolPiece.m_73547_();
        Rotation rotation = poolPiece.m_6830_();
        return new DeadRuinPlacement(
                transform(bounds, rotation, SKELETON_LOCAL),
                transform(bounds, rotation, MAGIC_CENTER_LOCAL));
    }

    /**
     * Maps a template-local position into world space: the X and Z offsets are chosen by rotation
     * and added to the piece box's minimum corner, while Y is minY plus local Y. With no rotation
     * SKELETON_LOCAL (18, 4, 21) lands at min + (18, 4, 21); with CLOCKWISE_180 the X and Z
     * offsets become 39 - 18 = 21 and 40 - 21 = 19.
     */
    private static BlockPos transform(BoundingBox bounds, Rotation rotation, BlockPos local) {
        int offsetX = switch (rotation) {
            case CLOCKWISE_90 -> TEMPLATE_SIZE_X - local.m_123343_();
            case CLOCKWISE_180 -> (TEMPLATE_SIZE_X - 1) - local.m_123341_();
            case COUNTERCLOCKWISE_90 -> local.m_123343_();
            default -> local.m_123341_();
        };
        int offsetZ = switch (rotation) {
            case CLOCKWISE_90 -> local.m_123341_();
            case CLOCKWISE_180 -> (TEMPLATE_SIZE_Z - 1) - local.m_123343_();
            case COUNTERCLOCKWISE_90 -> (TEMPLATE_SIZE_X - 1) - local.m_123341_();
            default -> local.m_123343_();
        };
        return new BlockPos(bounds.m_162395_() + offsetX, bounds.m_162396_() + local.m_123342_(), bounds.m_162398_() + offsetZ);
    }

    @Nullable
    private static StructureStart findDeadRuin(ServerLevel level, BlockPos pos) {
        Structure structure = deadRuinStructure(level);
        if (structure == null) {
            return null;
        }
        StructureStart start = level.m_215010_().m_220524_(pos, structure);
        return start.m_73603_() ? start : null;
    }

    @Nullable
    private static Structure deadRuinStructure(ServerLevel level) {
        return GameApi.registryAccess(level).m_175515_(Registries.f_256944_).m_7745_(DEAD_RUIN_ID);
    }

    /**
     * Identity of one ruin instance: the dimension id plus the start's six bounding-box bounds,
     * e.g. minecraft:overworld|100,60,200,139,75,240. The same ruin yields the same key whichever
     * chunk it was found from, and this key indexes every DeadRuinData set.
     */
    private static String instanceKey(ServerLevel level, StructureStart start) {
        BoundingBox bounds = start.m_73601_();
        return level.m_46472_().m_135782_() + "|"
                + bounds.m_162395_() + ',' + bounds.m_162396_() + ',' + bounds.m_162398_() + ','
                + bounds.m_162399_() + ',' + bounds.m_162400_() + ',' + bounds.m_162401_();
    }

    /**
     * World positions of the two blocks that drive the lock; they are computed from the structure
     * piece on each call and never stored.
     */
    private record DeadRuinPlacement(BlockPos skeleton, BlockPos magicCenter) {
    }

    /**
     * Saved state of all ruins as three string sets keyed by instanceKey; placed-block entries use
     * instanceKey@packed position.
     */
    private static final class DeadRuinData extends SavedData {
        private static final String DATA_NAME = "immortal_cultivation_dead_ruins";

        private final Set<String> initialized = new HashSet<>();
        private final Set<String> unlocked = new HashSet<>();
        private final Set<String> placedBlocks = new HashSet<>();

        /**
         * Always fetched from the storage reached through the server's m_129783_ level, whichever
         * level is passed in, so one store serves every dimension; this is why keys carry the
         * dimension id.
         */
        private static DeadRuinData get(ServerLevel level) {
            return level.m_7654_().m_129783_().m_8895_().m_164861_(DeadRuinData::load, DeadRuinData::new, DATA_NAME);
        }

        private static DeadRuinData load(CompoundTag tag) {
            DeadRuinData data = new DeadRuinData();
            loadSet(tag.m_128469_("Initialized"), data.initialized);
            loadSet(tag.m_128469_("Unlocked"), data.unlocked);
            loadSet(tag.m_128469_("PlacedBlocks"), data.placedBlocks);
            return data;
        }

        /**
         * Each set is saved as a compound of key to true. Only keys whose boolean reads true are
         * restored, and a missing compound yields an empty set.
         */
        private static void loadSet(CompoundTag tag, Set<String> target) {
            for (String key : tag.m_128431_()) {
                if (tag.m_128471_(key)) {
                    target.add(key);
                }
            }
        }

        private boolean isInitialized(String key) {
            return initialized.contains(key);
        }

        private boolean isUnlocked(String key) {
            return unlocked.contains(key);
        }

        private boolean isPlaced(String instanceKey, BlockPos pos) {
            return placedBlocks.contains(placedKey(instanceKey, pos));
        }

        /**
         * The mark methods flag the data dirty only when a set actually changed, so repeated calls
         * don't force a save.
         */
        private void markInitialized(String key) {
            if (initialized.add(key)) {
                m_77762_();
            }
        }

        private void markPlaced(String instanceKey, BlockPos pos) {
            if (placedBlocks.add(placedKey(instanceKey, pos))) {
                m_77762_();
            }
        }

        /**
         * Returns true when the unlock set gained the key or any placed-block entries were
         * removed. The '@' in the prefix stops a key from also matching a longer key it is a
         * prefix of, e.g. one ending in ,24 versus one ending in ,240.
         */
        private boolean markUnlocked(String key) {
            boolean changed = unlocked.add(key);
            changed |= placedBlocks.removeIf(placed -> placed.startsWith(key + '@'));
            if (changed) {
                m_77762_();
            }
            return changed;
        }

        private static String placedKey(String instanceKey, BlockPos pos) {
            // The position is packed into one long, so each entry names exactly one block.
            return instanceKey + '@' + pos.m_121878_();
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128365_("Initialized", saveSet(initialized));
            tag.m_128365_("Unlocked", saveSet(unlocked));
            tag.m_128365_("PlacedBlocks", saveSet(placedBlocks));
            return tag;
        }

        private static CompoundTag saveSet(Set<String> values) {
            CompoundTag tag = new CompoundTag();
            values.forEach(value -> tag.m_128379_(value, true));
            return tag;
        }
    }
}
