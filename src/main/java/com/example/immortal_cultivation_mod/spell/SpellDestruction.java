/*
 * Spreads spell and explosion block removal in each server level over several ticks, all under one
 * per-tick budget. Single-block calls go through remove while budget remains and otherwise queue a
 * Point. area, burst and explode queue a Job that walks a bounding box filtered by a shape
 * predicate. Once per server tick, tick drains each level's jobs, then its queued points, then
 * replays the neighbor updates that remove deferred, and it rotates which level goes first. All
 * counters are static and shared by every level, reset whenever the server tick count changes, and
 * every removal passes allowed for settings, hardness, protection and permission checks.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.event.DeadRuinProtection;
import com.example.immortal_cultivation_mod.event.SmallSectProtection;
import com.example.immortal_cultivation_mod.forgecompat.ExplosionDamageCalculator;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EntityBasedExplosionDamageCalculator;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge event bus so the static tick, unload and stop handlers run; the class
 * has no instance state and a private constructor.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class SpellDestruction {
    /**
     * MAX_BREAKS caps successful block changes per server tick and MAX_PROBES caps positions
     * examined; both limits are shared by all levels.
     */
    public static final int MAX_BREAKS = 16_384;
    public static final int MAX_PROBES = 65_536;
    /**
     * Per level, at most 128 area jobs may wait in the queue.
     */
    public static final int MAX_JOBS = 128;
    /**
     * Per level, at most 8,192 single blocks may wait in the queue.
     */
    private static final int MAX_POINTS = 8_192;
    /**
     * A budget of 12 ms of measured removal time per server tick.
     */
    private static final long MAX_WORK_NANOS = 12_000_000L;
    /**
     * One Work per level in insertion order; work creates entries on demand, unload removes one
     * and stop clears all.
     */
    private static final Map<ServerLevel, Work> WORLDS = new LinkedHashMap<>();
    /**
     * Counters for the current server tick; tick starts at Integer.MIN_VALUE so the first reset
     * clears them. drops caps loot-dropping removals at 24 per tick, particles caps particle
     * bursts at 8, dimensionTurn rotates level order, and completingImpact lifts every budget
     * limit while set.
     */
    private static int tick = Integer.MIN_VALUE, changes, probes, particles, drops; private static long spent; private static int dimensionTurn; private static boolean completingImpact;
    /**
     * A single block deferred by breakBlock; expected is the state seen when queued, so the later
     * removal is skipped if the block changed meanwhile.
     */
    private record Point(BlockPos pos, BlockState expected, Entity owner, Vec3 origin, boolean drops, boolean externalQi, BlockBreakingSettings.Source source) {}
    /**
     * A changed position and its state before the change, kept so tick can send the neighbor
     * updates that the change suppressed.
     */
    private record Neighbor(BlockPos pos, BlockState old) {}
    /**
     * Queues for one level, keyed by packed block position where keyed: a second neighbor entry
     * for a position replaces the first, while a second point is refused.
     */
    private static final class Work {
        final ArrayDeque<Job> jobs = new ArrayDeque<>(); final LinkedHashMap<Long, Point> points = new LinkedHashMap<>(); final LinkedHashMap<Long, Neighbor> neighbors = new LinkedHashMap<>();
    }
    /**
     * One queued area removal: remaining counts down from the accepted limit, broken counts
     * confirmed removals reported to onFinish, and expires is the game time after which the job
     * finishes without doing work.
     */
    private static final class Job {
        final Iterator<BlockPos> positions; final Predicate<BlockPos> shape; final Entity owner; final BlockBreakingSettings.Source source; final Vec3 origin; final float hardness; final Consumer<BlockPos> onBreak; final IntConsumer onFinish; final long expires; int remaining; int broken;
        Job(Iterator<BlockPos> positions, Predicate<BlockPos> shape, Entity owner, Vec3 origin, float hardness, int limit, long expires, Consumer<BlockPos> onBreak, IntConsumer onFinish, BlockBreakingSettings.Source source) { this.positions = positions; this.shape = shape; this.owner = owner; this.origin = origin; this.hardness = hardness; remaining = limit; this.expires = expires; this.onBreak = onBreak; this.onFinish = onFinish; this.source = source; }
    }
    private SpellDestruction() {}
    /**
     * Creates the level's queues on first use; stats also calls this, so querying a level
     * registers it.
     */
    private static Work work(ServerLevel level) { return WORLDS.computeIfAbsent(level, ignored -> new Work()); }
    /**
     * Counters clear only when the server's tick count differs from the stored one, so every level
     * processed in the same tick shares one budget.
     */
    private static void reset(ServerLevel level) { int now = level.m_7654_().m_129921_(); if (tick != now) { tick = now; changes = probes = particles = drops = 0; spent = 0L; } }
    /**
     * While completingImpact is set this is always true; otherwise all three limits must hold.
     * Example: 16,384 changes this tick makes it false even with probes and time left.
     */
    public static boolean hasBudget(ServerLevel level) { reset(level); return completingImpact || (changes < MAX_BREAKS && probes < MAX_PROBES && spent < MAX_WORK_NANOS); }
    /**
     * Resolves the acting entity from the spell settings, then swaps a projectile for its owner
     * when it has one, so permission checks apply to the shooter.
     */
    private static Entity caster(Entity entity) { Entity actor = BlockBreakingSettings.source(BlockBreakingSettings.Category.SPELLS, entity).actor(); return actor instanceof Projectile projectile && projectile.m_19749_() != null ? projectile.m_19749_() : actor; }
    private static boolean allowed(ServerLevel level, BlockPos pos, BlockState state, Entity owner, Vec3 origin, float hardness) { return allowed(level, pos, state, owner, origin, hardness, false); }

    /**
     * Requires breaking to be enabled for the actor and category, then that the block is not air,
     * has no block entity unless it is a mod block under external qi, is outside tag f_13069_
     * unless qi-breakable, has strength between zero and hardness (skipped for Blocks.f_49990_),
     * is not locked by either protection, and that the owner is in this level, mob owners need
     * game rule f_46132_, players may interact and use their main-hand item there, and no
     * forcefield blocks the route.
     */
    private static boolean allowed(ServerLevel level, BlockPos pos, BlockState state, Entity owner, Vec3 origin, float hardness, boolean externalQi) {
        BlockBreakingSettings.Source source = BlockBreakingSettings.source(externalQi ? BlockBreakingSettings.Category.EXTERNAL_QI : BlockBreakingSettings.Category.SPELLS, owner);
        if (!BlockBreakingSettings.enabled(source.actor(), source.category())) return false;
        // modBlock can be true only under external qi, when the block's registry namespace equals
        // this mod's id.
        boolean modBlock = externalQi && BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135827_().equals("immortal_cultivation_mod");
        boolean qiBreakable = externalQi && (modBlock || state.m_60713_(Blocks.f_50080_) || state.m_60713_(Blocks.f_50723_));
        if (state.m_60795_() || state.m_155947_() && !modBlock || state.m_204336_(BlockTags.f_13069_) && !qiBreakable) return false; float strength = state.m_60800_(level, pos);
        if ((!state.m_60713_(Blocks.f_49990_) && (strength < 0.0F || strength > hardness)) || SmallSectProtection.isLocked(level, pos) || DeadRuinProtection.isLocked(level, pos)) return false;
        // The owner is resolved through caster before the level check; a null owner skips all
        // owner checks below.
        owner = caster(owner); if (owner != null && owner.m_9236_() != level) return false;
        if (owner instanceof Mob && !level.m_46469_().m_46207_(GameRules.f_46132_)) return false;
        // The player comes from playerOwner, falling back to the owner itself when it is a Player.
        Player player = BlockBreakingSettings.playerOwner(owner); if (player == null && owner instanceof Player direct) player = direct;
        if (player != null && (!level.m_7966_(player, pos) || !player.m_36204_(pos, Direction.UP, player.m_21205_()))) return false;
        return !(owner instanceof LivingEntity living) || !CenterEffectSupport.isForcefieldRouteBlocked(living, origin, Vec3.m_82512_(pos));
    }

    /**
     * Breaks at once without queuing; remove still checks budget and allowed, so this returns
     * false once the tick budget is spent. With no owner the origin is the block center.
     */
    public static boolean breakNow(Level world, BlockPos position, boolean loot, Entity entity) { if (!(world instanceof ServerLevel level)) return false; Entity owner = caster(entity); return remove(level, position, loot, owner, owner == null ? Vec3.m_82512_(position) : owner.m_20182_(), Float.MAX_VALUE, null, false); }
    /**
     * Like breakNow without drops and with erase set, so the block becomes air even when it held a
     * fluid.
     */
    public static boolean eraseNow(ServerLevel level, BlockPos pos, Entity entity) { Entity owner = caster(entity); return remove(level, pos, false, owner, owner == null ? Vec3.m_82512_(pos) : owner.m_20182_(), Float.MAX_VALUE, null, true); }
    /**
     * Lifts the budget for this one removal and restores the previous flag in finally, so a call
     * made inside a running job keeps that job's bypass.
     */
    public static boolean eraseImpactBlockNow(ServerLevel level, BlockPos pos, LivingEntity owner) { boolean previous = completingImpact; completingImpact = true; try { return remove(level, pos, false, owner, owner.m_20182_(), Float.MAX_VALUE, null, true); } finally { completingImpact = previous; } }

    /**
     * Changes and counts nothing: checks loading, world border, build height and allowed with
     * unlimited hardness.
     */
    public static boolean canBreakBlock(ServerLevel level, BlockPos position, LivingEntity owner) { return level.m_46805_(position) && level.m_6857_().m_61937_(position) && !level.m_151570_(position) && allowed(level, position, level.m_8055_(position), owner, owner.m_20182_(), Float.MAX_VALUE); }
    /**
     * Same checks as canBreakBlock but in the external qi category.
     */
    public static boolean canExternalQiBreakBlock(ServerLevel level, BlockPos position, LivingEntity owner) { return level.m_46805_(position) && level.m_6857_().m_61937_(position) && !level.m_151570_(position) && allowed(level, position, level.m_8055_(position), owner, owner.m_20182_(), Float.MAX_VALUE, true); }
    public static boolean breakExternalQiBlock(Level world, BlockPos position, boolean loot, Entity entity) { return breakBlock(world, position, loot, entity, true); }
    public static boolean breakBlock(Level world, BlockPos position, boolean loot, Entity entity) { return breakBlock(world, position, loot, entity, false); }
    /**
     * Checks allowed before queuing so only permitted blocks are queued; remove checks again when
     * it runs.
     */
    private static boolean breakBlock(Level world, BlockPos position, boolean loot, Entity entity, boolean externalQi) { if (!(world instanceof ServerLevel level) || !level.m_46805_(position)) return false; Entity owner = caster(entity); Vec3 origin = owner == null ? Vec3.m_82512_(position) : owner.m_20182_(); if (!allowed(level, position, level.m_8055_(position), owner, origin, Float.MAX_VALUE, externalQi)) return false;
        // Runs immediately when budget remains and, for looting breaks, fewer than 24 drops
        // happened this tick; otherwise queues a Point and returns true, meaning accepted rather
        // than broken. An already queued position or a full queue returns false. The Point's
        // source is built from the original entity, not the resolved caster.
        if (hasBudget(level) && (!loot || drops < 24)) return remove(level, position, loot, owner, origin, Float.MAX_VALUE, null, false, false, externalQi); Work work = work(level); long key = position.m_121878_(); if (work.points.containsKey(key)) return false; if (work.points.size() >= MAX_POINTS) return false; work.points.put(key, new Point(position.m_7949_(), level.m_8055_(position), owner, origin, loot, externalQi, BlockBreakingSettings.source(externalQi ? BlockBreakingSettings.Category.EXTERNAL_QI : BlockBreakingSettings.Category.SPELLS, entity))); return true; }

    private static boolean remove(ServerLevel level, BlockPos pos, boolean loot, Entity owner, Vec3 origin, float hardness, BlockState expected, boolean erase) { return remove(level, pos, loot, owner, origin, hardness, expected, erase, false); }
    private static boolean remove(ServerLevel level, BlockPos pos, boolean loot, Entity owner, Vec3 origin, float hardness, BlockState expected, boolean erase, boolean drainOnly) { return remove(level, pos, loot, owner, origin, hardness, expected, erase, drainOnly, false); }
    /**
     * Returns true only when the block state actually changed. probes counts every call that
     * passes the budget check, and finally adds the elapsed time to spent even on early returns.
     */
    private static boolean remove(ServerLevel level, BlockPos pos, boolean loot, Entity owner, Vec3 origin, float hardness, BlockState expected, boolean erase, boolean drainOnly, boolean externalQi) { if (!hasBudget(level) || loot && drops >= 24) return false; long start = System.nanoTime(); probes++;
        // expected turns a deferred removal into a no-op when the current state is not the same
        // object as the queued one.
        try { if (!level.m_46805_(pos) || !level.m_6857_().m_61937_(pos) || level.m_151570_(pos)) return false; BlockState state = level.m_8055_(pos); if (expected != null && state != expected) return false; boolean water = state.m_60819_().m_205070_(FluidTags.f_13131_);
            // A block too hard for hardness may still be drained if it holds water and passes with
            // unlimited hardness. Replacement is air when erasing or when the block holds water,
            // otherwise the block state of its fluid; draining a waterlogged block clears only
            // that property, so the block stays, dry. A replacement equal to the current state
            // returns false.
            if (!allowed(level, pos, state, owner, origin, hardness, externalQi)) { if (!water || !allowed(level, pos, state, owner, origin, Float.MAX_VALUE, externalQi)) return false; drainOnly = true; } Work work = work(level); if (drainOnly && !water) return false; BlockState replacement = erase || water ? Blocks.f_50016_.m_49966_() : state.m_60819_().m_76188_(); if (drainOnly && state.m_61138_(BlockStateProperties.f_61362_)) replacement = state.m_61124_(BlockStateProperties.f_61362_, false); if (state == replacement) return false; ServerPlayer player = BlockBreakingSettings.playerOwner(owner);
            // A canceled Forge break event from a player owner stops the change. Flags 50 sync to
            // clients while skipping neighbor updates and drops; tick replays those updates later
            // from neighbors.
            if (player != null && MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player))) return false; if (!level.m_7731_(pos, replacement, 50)) return false; changes++;
            // Drops use no tool and count toward the 24-per-tick limit; a position changed twice
            // before tick runs keeps the latest old state.
            if (loot && !state.m_60713_(Blocks.f_49990_)) { drops++; Block.m_49881_(state, level, pos, null, owner, ItemStack.f_41583_); } work.neighbors.put(pos.m_121878_(), new Neighbor(pos.m_7949_(), state));
            // Particles fall on the 1st, 33rd, 65th and later changes of the tick, at most 8
            // times, and never for water cells.
            if (!water && particles < 8 && changes % 32 == 1) { particles++; level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, state), pos.m_123341_() + .5, pos.m_123342_() + .5, pos.m_123343_() + .5, 4, .3, .25, .3, .08); }
            return true; } finally { spent += System.nanoTime() - start; } }

    public static int area(ServerLevel level, Entity owner, AABB bounds, Vec3 origin, int limit, float hardness, Predicate<BlockPos> shape, Consumer<BlockPos> onBreak) { return area(level, owner, bounds, origin, limit, hardness, shape, onBreak, null); }
    /**
     * Returns the accepted limit capped at 131,072, not the number broken; the real count arrives
     * later through onFinish. Returns 0 without queuing for a non-positive limit, 128 waiting
     * jobs, or disabled spell breaking.
     */
    public static int area(ServerLevel level, Entity owner, AABB bounds, Vec3 origin, int limit, float hardness, Predicate<BlockPos> shape, Consumer<BlockPos> onBreak, IntConsumer onFinish) { Work work = work(level); if (limit <= 0 || work.jobs.size() >= MAX_JOBS) return 0;
        // The job expires 400 game ticks after creation, and each traversal gets a fresh random
        // seed.
        BlockBreakingSettings.Source source = BlockBreakingSettings.source(BlockBreakingSettings.Category.SPELLS, owner); if (!BlockBreakingSettings.enabled(source.actor(), source.category())) return 0; int accepted = Math.min(131_072, limit); work.jobs.add(new Job(new SpellFractureTraversal(bounds, level.f_46441_.m_188505_()), shape, caster(owner), origin, hardness, accepted, level.m_46467_() + 400L, onBreak, onFinish, source)); return accepted; }
    /**
     * Clamps radius to 0.5–48 and vertical to 0.5–96, then queues a box of those half-extents
     * whose shape uses one seed, so every test in the job sees the same crater.
     */
    public static int burst(ServerLevel level, Entity owner, Vec3 center, double radius, double vertical, int limit, float hardness) { double r = Math.max(.5, Math.min(48.0, radius)); double v = Math.max(.5, Math.min(96.0, vertical)); long seed = level.f_46441_.m_188505_(); return area(level, owner, new AABB(center, center).m_82377_(r, v, r), center, limit, hardness, pos -> fractured(pos, center, r, v, seed), null); }
    /**
     * Tests the block center against a noisy dome: horizontal distance is scaled by a wobbling
     * edge factor, and height must lie between a noisy floor and the dome top.
     */
    public static boolean fractured(BlockPos pos, Vec3 center, double radius, double vertical, long seed) { double x = pos.m_123341_() + .5 - center.f_82479_, z = pos.m_123343_() + .5 - center.f_82481_, y = pos.m_123342_() + .5 - center.f_82480_;
        // edge is 0.91 plus noise terms of up to ±0.085 and ±0.035, so the rim spans roughly 0.79
        // to 1.03 of radius. Example: radius 10, edge 1, a center 5 blocks out gives radial 0.25
        // and bowl 0.75.
        double edge = .91 + .085 * noise(x / (radius * .45), z / (radius * .45), seed) + .035 * noise(x / 2.7, z / 2.7, seed + 31); double radial = (x * x + z * z) / (radius * radius * edge * edge); if (radial >= 1.0) return false; double bowl = 1 - radial;
        // The floor falls to −0.65 × vertical at the center and rises to 0 at the rim, plus noise
        // up to min(1, 0.08 × vertical) scaled by bowl. Continuing with vertical 10 and bowl 0.75:
        // top ≈ 8.66, floor ≈ −5.3 ± 0.6.
        double floor = -vertical * .65 * Math.pow(bowl, .7) + Math.min(1.0, vertical * .08) * noise(x / 3.5, z / 3.5, seed + 79) * bowl; return y >= floor && y <= vertical * Math.sqrt(bowl); }
    /**
     * Value noise: blends the four lattice grains around (x, z) with smoothstep weights 3t² − 2t³,
     * so the result stays within the grains' range.
     */
    private static double noise(double x, double z, long seed) { int ix = (int) Math.floor(x), iz = (int) Math.floor(z); double tx = x - ix, tz = z - iz; tx = tx * tx * (3 - 2 * tx); tz = tz * tz * (3 - 2 * tz); double a = grain(ix, iz, seed), b = grain(ix + 1, iz, seed), c = grain(ix, iz + 1, seed), d = grain(ix + 1, iz + 1, seed); return (a + (b - a) * tx) * (1 - tz) + (c + (d - c) * tx) * tz; }
    /**
     * Mixes the coordinates and seed through two xor-shift multiply rounds, then maps the low 16
     * bits to −1 to 1: 0 gives −1 and 65,535 gives 1.
     */
    private static double grain(int x, int z, long seed) { long v = seed ^ x * 73856093L ^ z * 83492791L; v = (v ^ v >>> 30) * 0xBF58476D1CE4E5B9L; v = (v ^ v >>> 27) * 0x94D049BB133111EBL; return ((v ^ v >>> 31) & 0xFFFFL) / 32767.5 - 1; }

    /**
     * Acts only at END. Rotating a copy of the level list by a counter puts a different level
     * first each tick, so one busy level cannot always take the shared budget first.
     */
    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent event) { if (event.phase != TickEvent.Phase.END) return; ArrayList<ServerLevel> levels = new ArrayList<>(WORLDS.keySet()); if (levels.isEmpty()) return; Collections.rotate(levels, dimensionTurn++ % levels.size());
        for (ServerLevel level : levels) { reset(level); Work work = WORLDS.get(level);
            // Jobs are polled only while budget remains, but each polled job runs its whole
            // traversal with completingImpact set, so it is never split across ticks and always
            // calls onFinish; expired or disabled jobs finish without running. After remaining
            // hits zero, only water cells are visited, drain-only. A removal counts only while
            // remaining is positive, the cell was not Blocks.f_49990_, and it is now air.
            while (!work.jobs.isEmpty() && hasBudget(level)) { Job job = GameApi.removeFirst(work.jobs); if (job.expires < level.m_46467_()) { if (job.onFinish != null) job.onFinish.accept(job.broken); continue; } if (!BlockBreakingSettings.enabled(job.source.actor(), job.source.category())) { if (job.onFinish != null) job.onFinish.accept(job.broken); continue; } completingImpact = true; try { BlockBreakingSettings.runWithSource(job.source.category(), job.source.actor(), () -> { while (job.positions.hasNext()) { BlockPos p = job.positions.next(); probes++; if (!level.m_46805_(p) || !job.shape.test(p)) continue; BlockState state = level.m_8055_(p); boolean water = state.m_60819_().m_205070_(FluidTags.f_13131_); if (job.remaining <= 0 && !water) continue; boolean pureWater = state.m_60713_(Blocks.f_49990_); if (remove(level, p, false, job.owner, job.origin, job.hardness, null, false, job.remaining <= 0) && !pureWater && job.remaining > 0 && level.m_8055_(p).m_60795_()) { job.remaining--; job.broken++; if (job.onBreak != null) job.onBreak.accept(p.m_7949_()); } } }); } finally { completingImpact = false; } if (job.onFinish != null) job.onFinish.accept(job.broken); }
            // Points run in insertion order under their own source until budget runs out or a
            // dropping point meets the 24-drop limit; each is dequeued after one attempt, whether
            // or not it changed anything.
            Iterator<Map.Entry<Long, Point>> pointIterator = work.points.entrySet().iterator(); while (pointIterator.hasNext() && hasBudget(level)) { Point p = pointIterator.next().getValue(); if (p.drops && drops >= 24) break; BlockBreakingSettings.runWithSource(p.source.category(), p.source.actor(), () -> remove(level, p.pos, p.drops, p.owner, p.origin, Float.MAX_VALUE, p.expected, false, false, p.externalQi)); pointIterator.remove(); }
            // At most 256 entries and 2 ms per level per tick; the rest wait for later ticks. Each
            // replays shape updates for old and new states with flags 34 and depth 16, then
            // notifies neighbors with the old block; only that inner time counts toward spent.
            Iterator<Map.Entry<Long, Neighbor>> iterator = work.neighbors.entrySet().iterator(); int refreshed = 0; long started = System.nanoTime(); while (iterator.hasNext() && refreshed++ < 256 && System.nanoTime() - started < 2_000_000L) { Neighbor neighbor = iterator.next().getValue(); iterator.remove(); if (!level.m_46805_(neighbor.pos)) continue; long bodyStart = System.nanoTime(); int q = 34; BlockState updated = level.m_8055_(neighbor.pos); neighbor.old.m_60762_(level, neighbor.pos, q, 16); updated.m_60705_(level, neighbor.pos, q, 16); updated.m_60762_(level, neighbor.pos, q, 16); level.m_46672_(neighbor.pos, neighbor.old.m_60734_()); spent += System.nanoTime() - bodyStart; } }
    }
    /**
     * Removing the level drops its waiting jobs without calling their onFinish.
     */
    @SubscribeEvent public static void unload(LevelEvent.Unload event) { WORLDS.remove(event.getLevel()); }
    /**
     * Clears every queue and the tick marker so the next server start begins with fresh counters.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { WORLDS.clear(); tick = Integer.MIN_VALUE; completingImpact = false; }

    /**
     * broken and checked are this tick's counters across all levels, while the two queue sizes
     * belong to one level.
     */
    public record Stats(int broken, int checked, int queuedJobs, int queuedPoints) {}
    public static Stats stats(ServerLevel level) { Work work = work(level); return new Stats(changes, probes, work.jobs.size(), work.points.size()); }

    public static Explosion explode(Level world, Entity owner, double x, double y, double z, float power, Level.ExplosionInteraction interaction) { return explode(world, owner, x, y, z, power, false, interaction); }
    public static Explosion explode(Level world, Entity owner, double x, double y, double z, float power, boolean fire, Level.ExplosionInteraction interaction) { return explode(world, owner, null, null, new Vec3(x, y, z), power, fire, interaction); }
    /**
     * Client levels and explosions without block interaction go straight to the vanilla explosion.
     * Otherwise vanilla handles only entities, with no block interaction and no fire, and terrain
     * removal is queued as an area job.
     */
    public static Explosion explode(Level world, Entity owner, DamageSource damage, ExplosionDamageCalculator original, Vec3 center, float power, boolean fire, Level.ExplosionInteraction interaction) { if (!(world instanceof ServerLevel level) || interaction == Level.ExplosionInteraction.NONE) return world.m_254951_(owner, damage, original, center, power, fire, interaction);
        // rules supply entity damage, knockback and block resistance: the given calculator, else
        // one based on the owner, else a default.
        ExplosionDamageCalculator rules = original != null ? original : owner == null ? new ExplosionDamageCalculator() : new ExplosionDamageCalculator(new EntityBasedExplosionDamageCalculator(owner)); boolean[] started = {false};
        // quick reports unlimited resistance so the vanilla ray pass breaks nothing, and sets
        // started on its first query; entity handling is forwarded to rules.
        ExplosionDamageCalculator quick = new ExplosionDamageCalculator() { @Override public Optional<Float> m_6617_(Explosion e, BlockGetter g, BlockPos p, BlockState s, FluidState f) { started[0] = true; return Optional.of(Float.MAX_VALUE); } @Override public boolean shouldDamageEntity(Explosion e, Entity entity) { return rules.shouldDamageEntity(e, entity); } @Override public float getEntityDamageAmount(Explosion e, Entity entity) { return rules.getEntityDamageAmount(e, entity); } @Override public float getKnockbackMultiplier(Entity entity) { return rules.getKnockbackMultiplier(entity); } };
        // No terrain is removed if block resistance was never queried, or if a mob-interaction
        // explosion fails the Forge mob griefing event.
        Explosion explosion = world.m_254951_(owner, damage, quick, center, power, false, Level.ExplosionInteraction.NONE); if (!started[0] || interaction == Level.ExplosionInteraction.MOB && !ForgeEventFactory.getMobGriefingEvent(level, owner)) return explosion;
        // Radius is power × 1.35 clamped to 1–48, and the limit MAX_BREAKS × 8 equals area's cap
        // of 131,072. With fire, each broken cell has a 1 in 12 chance of fire if it is air and
        // the block below passes m_60804_, up to 24 fires per explosion.
        int[] fires = {0}; double radius = Math.max(1.0, Math.min(48.0, power * 1.35)); long seed = level.f_46441_.m_188505_();
        // The shape accepts water cells regardless of resistance, so they can be drained, unless
        // they are waterlogged blocks. Solid cells need an empty fluid state, resistance below
        // power × 6, and the rules' own break check; waterlogged blocks need the same resistance
        // (which includes the water's) and break check, and one that fails is only drained in
        // place. For example, power 4 allows resistance below 24, within a radius of 5.4.
        area(level, owner, new AABB(center, center).m_82400_(radius), center, MAX_BREAKS * 8, Float.MAX_VALUE, pos -> { if (!fractured(pos, center, radius, radius, seed) || !level.m_46805_(pos)) return false; BlockState state = level.m_8055_(pos); boolean water = state.m_60819_().m_205070_(FluidTags.f_13131_), drainable = water && state.m_61138_(BlockStateProperties.f_61362_); if (water && !drainable) return true; boolean breaks = (drainable || state.m_60819_().m_76178_()) && rules.m_6617_(explosion, level, pos, state, state.m_60819_()).orElse(0.0F) < power * 6.0F && rules.m_6714_(explosion, level, pos, state, power); if (!breaks && drainable) remove(level, pos, false, owner, center, Float.MAX_VALUE, null, false, true); return breaks; }, !fire ? null : pos -> { if (fires[0] < 24 && level.f_46441_.m_188503_(12) == 0 && level.m_8055_(pos).m_60795_() && level.m_8055_(pos.m_7495_()).m_60804_(level, pos.m_7495_())) { level.m_7731_(pos, BaseFireBlock.m_49245_(level, pos), 3); fires[0]++; } });
        // Returned before any terrain changes; blocks go on later ticks when the queued job runs.
        return explosion;
    }
}
