/*
 * Decides, from world events, when and where to spawn a SpiritFlameEntity of each FlameKind:
 * deaths of certain mobs, newly generated chunks with earth vents or listed ruin structures,
 * lightning near mature spiritwood trees or heat blocks, and survived tribulations. Each source
 * gets a string key, and roll turns the level seed plus that key into a fixed yes or no, so the
 * same source always gives the same answer. Keys claimed in FlameAcquisitionData let most sources
 * fire at most once per level. Chunk and lightning events are only queued per level in PENDING
 * under its lock, and the level tick drains a few per tick before touching blocks.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.block.LingFireBlock;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.entity.CrimsonScaleFlameLizardEntity;
import com.example.immortal_cultivation_mod.entity.CrimsonSkyFlameFloodDragonEntity;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.spell.UndeadControl;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class FlameAcquisition {
    /**
     * Persistent-data keys that spawn stamps onto each flame: the source key and the FlameKind
     * name.
     */
    static final String SOURCE_KEY = "icmFlameSource";
    static final String SOURCE_KIND = "icmFlameSourceKind";
    /**
     * Set on a victim once its death has been rolled, so a second death event for the same entity
     * does not roll again.
     */
    private static final String DEATH_CHECKED = "icmFlameDeathChecked";
    /**
     * Caps each level's queued chunks and queued strikes separately; events beyond 256 are
     * dropped, not deferred.
     */
    private static final int MAX_PENDING = 256;
    /**
     * Chunks inspected per level tick; a full queue of 256 takes 128 ticks to drain, not counting
     * retries.
     */
    private static final int CHUNKS_PER_TICK = 2;
    /**
     * Per-level work queues filled by the event handlers and drained in onLevelTick; every access
     * is synchronized on this map.
     */
    private static final Map<ServerLevel, Pending> PENDING = new HashMap<>();

    private FlameAcquisition() {
    }

    /**
     * Returns the flame a victim may drop, or null. Cultivation NPCs need a realm index of at
     * least 3 and one of the two listed spirit root ids to give SOLAR, and undead servants need
     * the same realm index to give NETHER.
     */
    static FlameKind deathKind(LivingEntity victim) {
        if (victim instanceof CrimsonSkyFlameFloodDragonEntity) return FlameKind.DRAGON;
        if (victim instanceof CrimsonScaleFlameLizardEntity) return FlameKind.CRIMSON;
        if (victim instanceof CultivationNpc npc
                && CultivationLevels.getRealmIndex(npc.npcRealm()) >= 3) {
            var roots = NpcProfile.spiritRootIds(npc.asNpcMob(), npc.npcArchetype());
            if (roots.contains("金") || roots.contains("火")) return FlameKind.SOLAR;
        }
        return UndeadControl.isUndeadServantType(victim)
                && CultivationLevels.getRealmIndex(UndeadControl.levelFor(victim)) >= 3
                ? FlameKind.NETHER : null;
    }

    /**
     * The result is a roll denominator, so smaller means likelier: DRAGON 1 in 64, CRIMSON 1 in
     * 20, NETHER at or above the listed rank 1 in 10, and every other case, SOLAR or lower-rank
     * NETHER, 1 in 40.
     */
    static int deathChance(LivingEntity victim, FlameKind kind) {
        if (kind == FlameKind.DRAGON) return 64;
        if (kind == FlameKind.CRIMSON) return 20;
        return kind == FlameKind.NETHER && UndeadControl.isAtLeastRank(victim, "飞僵") ? 10 : 40;
    }

    /**
     * Lowest priority lets it see whether an earlier handler cancelled the death; only server
     * levels are handled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (!event.isCanceled() && event.getEntity().m_9236_() instanceof ServerLevel level) {
            LivingEntity victim = event.getEntity();
            FlameKind kind = deathKind(victim);
            if (kind != null && !victim.getPersistentData().m_128471_(DEATH_CHECKED)) {
                victim.getPersistentData().m_128379_(DEATH_CHECKED, true);
                // The key includes the victim's UUID, so each entity rolls independently yet
                // always gets the same result for the same seed.
                String key = "death:" + kind.name() + ":" + victim.m_20148_();
                if (roll(level.m_7328_(), key, deathChance(victim, kind))) {
                    spawn(level, victim.m_20182_().m_82520_(0.0, 0.3, 0.0), kind, key);
                }
            }
        }
    }

    /**
     * Only fresh bolts are queued, not ones reloaded from disk; the block search itself waits for
     * the level tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLightningJoined(EntityJoinLevelEvent event) {
        if (!event.isCanceled() && !event.loadedFromDisk()
                && event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof LightningBolt) {
            synchronized (PENDING) {
                var pending = PENDING.computeIfAbsent(level, ignored -> new Pending());
                if (pending.lightning.size() < MAX_PENDING) pending.lightning.add(event.getEntity().m_20182_());
            }
        }
    }

    @SubscribeEvent
    public static void onChunkLoaded(ChunkEvent.Load event) {
        // Queues new chunks in the two natural dimensions that pass the earth roll or hold any
        // structure start, since inspectNewChunk checks for both.
        if (event.isNewChunk() && event.getLevel() instanceof ServerLevel level && naturalDimension(level)) {
            ChunkPos pos = event.getChunk().m_7697_();
            if (roll(level.m_7328_(), chunkKey("earth", pos), 64)
                    || !event.getChunk().m_6633_().isEmpty()) {
                synchronized (PENDING) {
                    var pending = PENDING.computeIfAbsent(level, ignored -> new Pending());
                    // putIfAbsent keeps an already queued chunk's retry count; the stored value
                    // starts at 0 and counts requeues.
                    if (pending.chunks.size() < MAX_PENDING) pending.chunks.putIfAbsent(pos.m_45588_(), 0);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.level instanceof ServerLevel level)) return;
        LinkedHashMap<Long, Integer> batch = new LinkedHashMap<>();
        ArrayDeque<Vec3> strikes = new ArrayDeque<>();
        // The lock is held only while work is moved out of the queue; chunk reads and spawning run
        // after it is released.
        synchronized (PENDING) {
            Pending pending = PENDING.get(level);
            if (pending == null) return;
            Iterator<Map.Entry<Long, Integer>> iterator = pending.chunks.entrySet().iterator();
            // LinkedHashMap iteration yields the oldest queued chunks first; at most two chunks
            // and four strikes are taken per tick.
            while (iterator.hasNext() && batch.size() < CHUNKS_PER_TICK) {
                var entry = iterator.next(); batch.put(entry.getKey(), entry.getValue()); iterator.remove();
            }
            while (!pending.lightning.isEmpty() && strikes.size() < 4) strikes.add(pending.lightning.remove());
            // Removing the emptied entry keeps levels with no work out of the map; the handlers
            // recreate it on demand.
            if (pending.chunks.isEmpty() && pending.lightning.isEmpty()) PENDING.remove(level);
        }
        for (var entry : batch.entrySet()) {
            ChunkPos pos = new ChunkPos(entry.getKey());
            // Looks the chunk up without loading it; null means it is not available yet.
            LevelChunk chunk = level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
            if (chunk == null) {
                // Chunk not ready yet: requeue it a limited number of times
                if (entry.getValue() < 40) synchronized (PENDING) {
                    var retry = PENDING.computeIfAbsent(level, ignored -> new Pending());
                    if (retry.chunks.size() < MAX_PENDING) retry.chunks.putIfAbsent(entry.getKey(), entry.getValue() + 1);
                }
            } else inspectNewChunk(level, chunk);
        }
        // Strikes are processed after the chunk batch, outside the lock.
        strikes.forEach(strike -> onWoodLightning(level, strike));
    }

    @SubscribeEvent
    public static void onLevelUnloaded(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            synchronized (PENDING) { PENDING.remove(level); }
        }
    }

    /**
     * True only for the two dimension keys compared here; the earth, ruin and wood sources check
     * it.
     */
    private static boolean naturalDimension(ServerLevel level) {
        return level.m_46472_().equals(Level.f_46428_) || level.m_46472_().equals(Level.f_46429_);
    }

    /**
     * Rolls the earth source for the chunk, then scans its structure starts for qualifying ruins.
     * The earth roll repeats the one in onChunkLoaded with the same key, so it gives the same
     * result, and the claim makes the earth source fire at most once even if the chunk is
     * inspected again.
     */
    static void inspectNewChunk(ServerLevel level, LevelChunk chunk) {
        if (!naturalDimension(level)) return;
        String earthKey = chunkKey("earth", chunk.m_7697_());
        if (roll(level.m_7328_(), earthKey, 64)
                && FlameAcquisitionData.get(level).claim(earthKey)) {
            BlockPos vent = findEarthVent(level, chunk);
            if (vent != null) spawn(level, Vec3.m_82539_(vent).m_82520_(0.0, 0.2, 0.0), FlameKind.EARTH, earthKey);
        }
        Registry<Structure> structures = GameApi.registryAccess(level).m_175515_(Registries.f_256944_);
        for (var entry : chunk.m_6633_().entrySet()) {
            StructureStart start = entry.getValue();
            if (!start.m_73603_()) continue;
            ResourceLocation id = structures.m_7981_(entry.getKey());
            if (!isSolarRuin(id)) continue;
            // The key uses the structure's start chunk, so a ruin spanning several chunks is
            // claimed and rolled 1 in 16 only once.
            String key = "ruin:" + id + ":" + start.m_163625_().m_45588_();
            // Claiming happens before the roll, so a failed roll also uses up the ruin for good.
            if (!FlameAcquisitionData.get(level).claim(key)
                    || !roll(level.m_7328_(), key, 16)) continue;
            // Foreign structures only qualify when they hold both metal and a heat source
            boolean requireMetalFire = !id.m_135827_().equals("immortal_cultivation_mod");
            // The search covers only this chunk's part of the structure's bounding box.
            BlockPos room = findStructureRoom(chunk, start.m_73601_(), requireMetalFire);
            if (room != null) spawn(level, Vec3.m_82539_(room).m_82520_(0.0, 0.2, 0.0), FlameKind.SOLAR, key);
        }
    }

    /**
     * Qualifying ruins are ids in the minecraft namespace whose path starts with ruined_portal, or
     * two of this mod's structures matched by exact path; null never qualifies.
     */
    static boolean isSolarRuin(ResourceLocation id) {
        return id != null && ((id.m_135827_().equals("minecraft") && id.m_135815_().startsWith("ruined_portal"))
                || (id.m_135827_().equals("immortal_cultivation_mod")
                && (id.m_135815_().equals("dead_ruin1") || id.m_135815_().equals("daoist_temple"))));
    }

    /**
     * Tries 32 scattered columns. In each it scans upward from 8 above the bottom of the world,
     * through at most 112 layers and stopping 8 below sea level, for the listed block or a fluid
     * in the listed tag with air directly above, and returns that air cell. Failing that, the
     * column's surface block counts if it is the listed block, lies at least 24 above sea level
     * and has air above. Returns null if no column matches.
     */
    private static BlockPos findEarthVent(ServerLevel level, LevelChunk chunk) {
        int low = level.m_141937_() + 8;
        int high = Math.min(low + 111, level.m_5736_() - 8);
        for (int column = 0; column < 32; column++) {
            // Offsets are masked to 0..15. For column 3 the x offset is 15 and the z offset is
            // 21/16 + 9 = 10; for column 4 they are 4 and 1 + 12 = 13, spreading columns across
            // the chunk.
            int x = chunk.m_7697_().m_45604_() + (column * 5 & 15);
            int z = chunk.m_7697_().m_45605_() + (column * 7 / 16 + column * 3 & 15);
            for (int y = low; y <= high; y++) {
                BlockPos support = new BlockPos(x, y, z);
                if ((chunk.m_8055_(support).m_60713_(Blocks.f_50450_)
                        || chunk.m_8055_(support).m_60819_().m_205070_(FluidTags.f_13132_))
                        && chunk.m_8055_(support.m_7494_()).m_60795_()) return support.m_7494_();
            }
            // The heightmap takes chunk-local coordinates, hence the & 15 masks.
            int surface = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15);
            BlockPos support = new BlockPos(x, surface, z);
            if (surface >= level.m_5736_() + 24 && chunk.m_8055_(support).m_60713_(Blocks.f_50450_)
                    && chunk.m_8055_(support.m_7494_()).m_60795_()) return support.m_7494_();
        }
        return null;
    }

    /**
     * Clips the box to this chunk and to at most 48 layers from its lowest y, ending no higher
     * than two below the maximum build height. The room is the first cell in y, x, z order that is
     * air, with air above and a sturdy top face below. Scanning continues after a room is found,
     * so the flags for the three listed metal blocks and for any heat block cover the whole
     * clipped box. With requireMetalFire, both flags must be set or null is returned.
     */
    private static BlockPos findStructureRoom(LevelChunk chunk, BoundingBox bounds, boolean requireMetalFire) {
        int minX = Math.max(bounds.m_162395_(), chunk.m_7697_().m_45604_());
        int maxX = Math.min(bounds.m_162399_(), chunk.m_7697_().m_45608_());
        int minZ = Math.max(bounds.m_162398_(), chunk.m_7697_().m_45605_());
        int maxZ = Math.min(bounds.m_162401_(), chunk.m_7697_().m_45609_());
        int minY = Math.max(bounds.m_162396_(), chunk.m_141937_());
        int maxY = Math.min(Math.min(bounds.m_162400_(), minY + 47), chunk.m_151558_() - 2);
        BlockPos room = null; boolean metal = false; boolean heat = false;
        for (int y = minY; y <= maxY; y++) for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                BlockPos pos = new BlockPos(x, y, z); BlockState state = chunk.m_8055_(pos);
                metal |= state.m_60713_(Blocks.f_50074_) || state.m_60713_(Blocks.f_50075_)
                        || state.m_60713_(Blocks.f_152504_);
                heat |= isLightningHeat(state) || state.m_60713_(Blocks.f_50450_);
                if (room == null && state.m_60795_() && chunk.m_8055_(pos.m_7494_()).m_60795_()
                        && chunk.m_8055_(pos.m_7495_()).m_60783_(chunk, pos.m_7495_(), Direction.UP))
                    room = pos;
            }
        }
        return requireMetalFire && (!metal || !heat) ? null : room;
    }

    /**
     * Searches a 7 by 7 area from 2 above to 12 below the strike, top layer first, for a spirit
     * log on a mature tree. The first such log ends the search whatever happens next: no open air,
     * a wood key already claimed, or a failed 1 in 12 roll all return without trying other logs,
     * and the key stays claimed after a failed roll.
     */
    static void onWoodLightning(ServerLevel level, Vec3 strike) {
        if (!naturalDimension(level)) return;
        BlockPos origin = BlockPos.m_274446_(strike);
        for (int dy = 2; dy >= -12; dy--) for (int dx = -3; dx <= 3; dx++)
            for (int dz = -3; dz <= 3; dz++) {
                BlockPos log = origin.m_7918_(dx, dy, dz);
                if (loaded(level, log) && level.m_8055_(log).m_60713_(ModBlocks.LINGMU_LOG.get())
                        && matureSpiritwood(level, log)) {
                    BlockPos open = findOpenAirNear(level, log); if (open == null) return;
                    // One wood chance per chunk, keyed by the log's chunk rather than the
                    // strike's.
                    String key = chunkKey("wood", new ChunkPos(log));
                    if (!FlameAcquisitionData.get(level).claim(key)) return;
                    if (roll(level.m_7328_(), key, 12))
                        spawn(level, Vec3.m_82539_(open).m_82520_(0.0, 0.2, 0.0), FlameKind.WOOD, key);
                    return;
                }
            }
    }

    // A trunk of at least six logs crowned by enough non-persistent leaves
    static boolean matureSpiritwood(ServerLevel level, BlockPos log) {
        // Counts up to 12 contiguous logs below and 12 above, so a trunk of 2 below, this log and
        // 3 above reaches 6 and passes. Leaves are then counted in a 5 by 4 by 5 box from one
        // below to two above the top log, returning as soon as six are found. An unloaded cell
        // ends a log count and is skipped in the leaf count.
        int below = 0; while (below < 12 && loaded(level, log.m_6625_(below + 1))
                && level.m_8055_(log.m_6625_(below + 1)).m_60713_(ModBlocks.LINGMU_LOG.get())) below++;
        int above = 0; while (above < 12 && loaded(level, log.m_6630_(above + 1))
                && level.m_8055_(log.m_6630_(above + 1)).m_60713_(ModBlocks.LINGMU_LOG.get())) above++;
        if (below + above + 1 < 6) return false;
        BlockPos crown = log.m_6630_(above); int leaves = 0;
        for (BlockPos pos : BlockPos.m_121940_(crown.m_7918_(-2, -1, -2), crown.m_7918_(2, 2, 2))) {
            if (!loaded(level, pos)) continue; BlockState state = level.m_8055_(pos);
            if (state.m_60713_(ModBlocks.LINGMU_LEAVES.get())
                    && !state.m_61143_(LeavesBlock.f_54419_) && ++leaves >= 6) return true;
        }
        return false;
    }

    /**
     * Checks a 3 by 3 area from 2 below to 1 above the strike for a heat block, and the first one
     * found decides. If its position key is already recorded nothing happens; otherwise a THUNDER
     * flame is tried in nearby open air with no roll. The key is claimed only after spawn
     * succeeds, so a blocked spawn can be retried by a later strike.
     */
    public static void onWeaponLightning(ServerLevel level, Vec3 strike) {
        BlockPos origin = BlockPos.m_274446_(strike);
        for (int dy = -2; dy <= 1; dy++) for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos pos = origin.m_7918_(dx, dy, dz);
                if (!loaded(level, pos) || !isLightningHeat(level.m_8055_(pos))) continue;
                String key = "thunder:" + pos.m_121878_(); var data = FlameAcquisitionData.get(level);
                if (data.contains(key)) return; BlockPos open = findOpenAirNear(level, pos);
                if (open != null && spawn(level, Vec3.m_82539_(open).m_82520_(0.0, 0.2, 0.0), FlameKind.THUNDER, key))
                    data.claim(key);
                return;
            }
    }

    /**
     * Only a living, non-spectating owner with a trial id, an original tier of at least 3 and a
     * finite weapon power of at least 300 qualifies. The trial id is claimed before the 1 in 512
     * roll, so each trial gets exactly one roll.
     */
    public static void onPowerfulTribulationSurvived(ServerPlayer owner, Vec3 strike, UUID trialId, int originalTier, double weaponPower) {
        if (owner == null || !owner.m_6084_() || owner.m_5833_() || trialId == null
                || originalTier < 3 || !Double.isFinite(weaponPower) || weaponPower < 300.0) return;
        ServerLevel level = owner.m_284548_(); String key = "heavenly:" + trialId;
        var data = FlameAcquisitionData.get(level);
        if (!data.claim(key) || !roll(level.m_7328_(), key, 512)) return;
        BlockPos open = findOpenAirNear(level, BlockPos.m_274446_(strike));
        if (open != null) spawn(level, Vec3.m_82539_(open).m_82520_(0.0, 0.35, 0.0), FlameKind.HEAVENLY, key);
    }

    /**
     * Radius r covers 8r cells in each of 5 layers, so at most 1 + 40 + 80 + 120 = 241 cells are
     * tried. Radius is the outer loop, so a closer ring wins over any height in a farther one;
     * null means none is open.
     */
    static BlockPos findOpenAirNear(ServerLevel level, BlockPos origin) {
        BlockPos above = origin.m_7494_();
        if (openAir(level, above)) return above;
        // Search square rings of growing radius around the origin
        for (int radius = 1; radius <= 3; radius++) for (int dy = -1; dy <= 3; dy++)
            for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
                // Skips the interior cells already covered by smaller radii.
                if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                BlockPos candidate = origin.m_7918_(dx, dy, dz);
                if (openAir(level, candidate)) return candidate;
            }
        return null;
    }

    /**
     * A two-high air gap is needed, with both cells loaded before they are read.
     */
    private static boolean openAir(ServerLevel level, BlockPos pos) {
        return loaded(level, pos) && loaded(level, pos.m_7494_())
                && level.m_8055_(pos).m_60795_() && level.m_8055_(pos.m_7494_()).m_60795_();
    }

    /**
     * Heat for lightning and ruin checks: blocks in the listed block tag, any LingFireBlock, or a
     * fluid in the listed fluid tag.
     */
    static boolean isLightningHeat(BlockState state) {
        return state.m_204336_(BlockTags.f_13076_) || state.m_60734_() instanceof LingFireBlock
                || state.m_60819_().m_205070_(FluidTags.f_13132_);
    }

    /**
     * Guards every block read in this class: within build height, inside the world border, and in
     * a chunk already loaded, found without loading it; >> 4 turns block coordinates into chunk
     * coordinates.
     */
    private static boolean loaded(ServerLevel level, BlockPos pos) {
        return !level.m_151570_(pos) && level.m_6857_().m_61937_(pos)
                && level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) != null;
    }

    // Spawns only if no flame of the same kind is already within 8 blocks
    private static boolean spawn(ServerLevel level, Vec3 position, FlameKind kind, String key) {
        // The test box is a cube reaching 8 blocks from the position on each axis, and only flames
        // of the same kind block a spawn. Returns true only once the entity exists and is tagged;
        // onWeaponLightning relies on that to decide whether to claim.
        if (!loaded(level, BlockPos.m_274446_(position))
                || !level.m_6443_(SpiritFlameEntity.class, new AABB(position, position).m_82400_(8.0),
                candidate -> candidate.kind() == kind).isEmpty()) return false;
        var flame = SpiritFlameEntity.spawn(level, position, kind);
        if (flame == null) return false;
        flame.getPersistentData().m_128359_(SOURCE_KEY, key);
        flame.getPersistentData().m_128359_(SOURCE_KIND, kind.name());
        return true;
    }

    /**
     * For example, kind wood gives wood: followed by the chunk's packed long, so the same chunk
     * always maps to the same key.
     */
    static String chunkKey(String kind, ChunkPos chunk) {
        return kind + ":" + chunk.m_45588_();
    }

    // Deterministic per seed and key; succeeds with a chance of 1 in denominator
    static boolean roll(long seed, String key, int denominator) {
        // Folds each character of the key into the seed by xor and multiply, then mixes the bits
        // with shift-xor and multiply steps so that similar keys give unrelated values. The
        // unsigned remainder keeps negative values from skewing the result; a denominator of 1
        // always succeeds.
        long value = seed ^ 0x9E3779B97F4A7C15L;
        for (int i = 0; i < key.length(); i++) value = (value ^ key.charAt(i)) * 0x100000001B3L;
        value ^= value >>> 30; value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 27; value *= 0x94D049BB133111EBL;
        value ^= value >>> 31;
        return Long.remainderUnsigned(value, denominator) == 0L;
    }

    /**
     * Chunk positions packed as longs map to their retry count in insertion order; strike
     * positions are kept in arrival order.
     */
    private static final class Pending {
        final LinkedHashMap<Long, Integer> chunks = new LinkedHashMap<>();
        final ArrayDeque<Vec3> lightning = new ArrayDeque<>();
    }
}
