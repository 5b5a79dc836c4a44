/*
 * Drives client-side accent particles for spirit flames. Flame blocks are reported through
 * observeBlock. The end-of-tick handler collects the reachable flame entities and the recently
 * observed flame blocks into a list of sources. It then emits particle shapes for each source on
 * fixed tick cycles that depend on the flame kind. Every spawn passes through admitParticle, which
 * limits how many particles are admitted in one game tick and thins them according to the particle
 * setting. All state is static, and resetForLevel wipes it whenever the client level object
 * changes; each entry point calls resetForLevel first.
 */
package com.example.immortal_cultivation_mod.client.flame;

import com.example.immortal_cultivation_mod.block.QiFireBlock;
import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.example.immortal_cultivation_mod.flame.SpiritFlameBlock;
import com.example.immortal_cultivation_mod.flame.SpiritFlameEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleGroup;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class FlameClientEffects {
    static final ParticleGroup PARTICLE_GROUP = new ParticleGroup(384);

    /**
     * Hard limit on particles admitted within one game tick, shared by every caller of
     * admitParticle, including spawn.
     */
    private static final int MAX_EMISSIONS_PER_TICK = 24;
    /**
     * Upper size of BLOCKS; when an insert pushes it past this, the entry observed longest ago is
     * evicted.
     */
    private static final int MAX_TRACKED_BLOCKS = 96;
    /**
     * Limits both how many entity sources are gathered and how many sources are visited per tick.
     */
    private static final int MAX_SOURCES_PER_TICK = 64;
    /**
     * Squared 48-block radius, compared against squared distances so no square root is needed.
     */
    private static final double NEAR_DISTANCE_SQUARED = 48.0 * 48.0;
    /**
     * Keyed by the packed block position; insertion order is kept, so the first key is always the
     * least recently observed block.
     */
    private static final Map<Long, ObservedBlock> BLOCKS = new LinkedHashMap<>();

    /**
     * Level that the static state belongs to, compared by identity.
     */
    private static ClientLevel activeLevel;
    /**
     * Game time that the admitted count refers to; MIN_VALUE guarantees that the first admission
     * after a reset starts a fresh count.
     */
    private static long budgetTick = Long.MIN_VALUE;
    private static int admitted;
    /**
     * Running counter used for density thinning; it carries across ticks and resets only on a
     * level change.
     */
    private static int densitySequence;

    private FlameClientEffects() {
    }

    /**
     * Ignored when there is no level or player, when either level/client guard check fails, or
     * when the block centre lies farther than 48 blocks from the camera position.
     */
    public static void observeBlock(BlockPos position, FlameKind kind) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        resetForLevel(level);
        if (level == null || minecraft.f_91074_ == null || minecraft.m_91104_() || !level.m_46805_(position)
                || minecraft.f_91063_.m_109153_().m_90583_().m_82557_(Vec3.m_82512_(position)) > NEAR_DISTANCE_SQUARED) {
            return;
        }
        long key = position.m_121878_();
        BLOCKS.remove(key); // Refresh insertion order to make eviction usage-based.
        // lastSeen is the current game time; tick drops the entry after 10 ticks unless it is
        // observed again.
        BLOCKS.put(key, new ObservedBlock(position.m_7949_(), kind, level.m_46467_()));
        if (BLOCKS.size() > MAX_TRACKED_BLOCKS) {
            // The iterator's first key is the oldest insertion, so the least recently observed
            // block is evicted.
            BLOCKS.remove(BLOCKS.keySet().iterator().next());
        }
    }

    /**
     * Returns true and counts one admission only if the point is within 48 blocks and both the
     * density stride and the per-tick budget allow it.
     */
    static boolean admitParticle(double x, double y, double z) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        resetForLevel(level);
        if (level == null || minecraft.f_91074_ == null || minecraft.m_91104_()) {
            return false;
        }
        if (minecraft.f_91063_.m_109153_().m_90583_().m_82531_(x, y, z) > NEAR_DISTANCE_SQUARED) {
            return false;
        }
        long time = level.m_46467_();
        // The budget resets lazily, on the first call made in a new game time.
        if (time != budgetTick) {
            budgetTick = time;
            admitted = 0;
        }

        ParticleStatus density = minecraft.f_91066_.m_231929_().m_231551_();
        // MINIMAL keeps one call in six, DECREASED one in two, and every other setting keeps all
        // calls.
        int stride = density == ParticleStatus.MINIMAL ? 6 : density == ParticleStatus.DECREASED ? 2 : 1;
        // The counter advances on every call that reaches here, including rejected ones; with
        // stride 2, calls 0,1,2,3 admit only 0 and 2. floorMod keeps the remainder non-negative if
        // the counter wraps.
        if (Math.floorMod(densitySequence++, stride) != 0 || admitted >= MAX_EMISSIONS_PER_TICK) {
            return false;
        }
        admitted++;
        return true;
    }

    /**
     * Any change of level object, including to or from null, clears tracked blocks and budgets so
     * nothing carries over between worlds.
     */
    private static void resetForLevel(ClientLevel level) {
        if (activeLevel == level) {
            return;
        }
        activeLevel = level;
        BLOCKS.clear();
        budgetTick = Long.MIN_VALUE;
        admitted = 0;
        densitySequence = 0;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Running only in the END phase makes the handler act once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        resetForLevel(level);
        if (level == null || minecraft.f_91074_ == null || minecraft.m_91104_()) {
            return;
        }

        long time = level.m_46467_();
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        // 160 equals 64 entity sources plus 96 tracked blocks, the largest list this method can
        // build.
        List<Source> sources = new ArrayList<>(160);
        for (var entity : level.m_104735_()) {
            if (entity instanceof SpiritFlameEntity flame && flame.m_6084_()
                    && camera.m_82557_(flame.m_20182_()) <= NEAR_DISTANCE_SQUARED) {
                // Entity sources are raised 0.65 on Y and seeded by flame.m_19879_().
                sources.add(new Source(flame.m_20182_().m_82520_(0.0, 0.65, 0.0), flame.kind(), flame.m_19879_()));
                if (sources.size() >= MAX_SOURCES_PER_TICK) {
                    break;
                }
            }
        }

        // Drops blocks not observed in the last 10 ticks, blocks whose lastSeen is ahead of the
        // current time, blocks failing the level check, blocks whose block no longer matches the
        // recorded kind, and blocks now beyond 48 blocks.
        BLOCKS.values().removeIf(observed -> time - observed.lastSeen() > 10
                || time < observed.lastSeen()
                || !level.m_46805_(observed.position()) || !matchesBlock(level, observed)
                || camera.m_82557_(Vec3.m_82512_(observed.position())) > NEAR_DISTANCE_SQUARED);
        for (ObservedBlock block : BLOCKS.values()) {
            // Block sources sit at the block's horizontal centre, 0.6 up, and are seeded by the
            // packed position.
            sources.add(new Source(Vec3.m_82528_(block.position()).m_82520_(0.5, 0.6, 0.5), block.kind(), block.position().m_121878_()));
        }
        if (sources.isEmpty()) {
            return;
        }

        // Rotate the starting source each tick so sources late in the list
        // are not permanently starved by the per-tick budget.
        int start = Math.floorMod(time * 7L, sources.size());
        // Example: with 5 sources at time 3, start is 21 mod 5 = 1, so sources 1,2,3,4,0 are
        // visited; at most 64 are visited however long the list is.
        for (int i = 0; i < Math.min(MAX_SOURCES_PER_TICK, sources.size()); i++) {
            // admitted only counts toward this tick once admitParticle has run at this time; the
            // loop stops once 24 particles are in.
            if (budgetTick == time && admitted >= MAX_EMISSIONS_PER_TICK) {
                break;
            }
            Source source = sources.get((start + i) % sources.size());
            emitSource(level, source, time);
        }
    }

    private static void emitSource(ClientLevel level, Source source, long time) {
        // Offsetting by the seed mod 157 staggers sources of one kind. Example: at time 100, seed
        // 10 gives phase 110 (no MORTAL ember, since 110 % 3 = 2), while seed 11 gives 111
        // (ember). floorMod keeps the offset non-negative for negative seeds.
        long phase = time + Math.floorMod(source.seed(), 157);
        switch (source.kind()) {
            case MORTAL, CRIMSON -> {
                if (phase % 3 == 0) {
                    spawn(level, source, FlameAccentParticle.Shape.EMBER);
                }
                if (phase % 31 == 0) {
                    // Each spawn is admitted separately, so the second burst can be refused if the
                    // budget runs out between the two.
                    spawn(level, source, FlameAccentParticle.Shape.BURST);
                    spawn(level, source, FlameAccentParticle.Shape.BURST);
                }
            }
            case EARTH -> {
                if (phase % 7 == 0) {
                    spawn(level, source, FlameAccentParticle.Shape.MOLTEN);
                }
                if (phase % 17 == 0) {
                    spawn(level, source, FlameAccentParticle.Shape.SMOKE);
                }
            }
            case WOOD -> {
                if (phase % 5 == 0) {
                    spawn(level, source, FlameAccentParticle.Shape.MOTE);
                }
                if (phase % 23 == 0) {
                    spawn(level, source, FlameAccentParticle.Shape.LEAF);
                }
            }
            case SOLAR -> {
                if (phase % 13 == 0) {
                    // Four sparks are requested every 13 ticks; the shared budget may admit fewer.
                    for (int i = 0; i < 4; i++) {
                        spawn(level, source, FlameAccentParticle.Shape.SOLAR_SPARK);
                    }
                }
            }
            case NETHER -> {
                if (phase % 9 == 0) {
                    spawn(level, source, FlameAccentParticle.Shape.GHOST);
                }
                if (phase % 17 == 0) {
                    spawn(level, source, FlameAccentParticle.Shape.SOUL);
                }
                if (phase % 29 == 0) {
                    spawn(level, source, FlameAccentParticle.Shape.MIST);
                }
            }
            case THUNDER -> {
                if (phase % 4 == 0) {
                    spawn(level, source, FlameAccentParticle.Shape.CHARGED);
                }
                if (phase % 11 == 0) {
                    spawn(level, source, FlameAccentParticle.Shape.ELECTRIC);
                }
            }
            case DRAGON -> {
                if (phase % 4 == 0) {
                    spawn(level, source, FlameAccentParticle.Shape.SCALE);
                }
                if (phase % 7 == 0) {
                    spawn(level, source, FlameAccentParticle.Shape.EMBER);
                }
                if (phase % 37 == 0) {
                    spawn(level, source, FlameAccentParticle.Shape.BURST);
                }
            }
            case HEAVENLY -> {
                if (phase % 7 == 0) {
                    spawn(level, source, FlameAccentParticle.Shape.STAR);
                }
                if (phase % 43 == 0) {
                    spawn(level, source, FlameAccentParticle.Shape.PULSE);
                }
            }
        }
    }

    private static boolean matchesBlock(ClientLevel level, ObservedBlock observed) {
        var block = level.m_8055_(observed.position()).m_60734_();
        if (block instanceof SpiritFlameBlock flame) {
            return flame.kind() == observed.kind();
        }
        // Only MORTAL sources also match a QiFireBlock; any other block makes tick drop the
        // observation.
        return block instanceof QiFireBlock && observed.kind() == FlameKind.MORTAL;
    }

    /**
     * Spawns one particle at the source centre if admitParticle allows it; MORTAL flames pass
     * 0x73EDFF as the last argument and every other kind passes -1.
     */
    private static void spawn(ClientLevel level, Source source, FlameAccentParticle.Shape shape) {
        Vec3 center = source.center();
        if (!admitParticle(center.f_82479_, center.f_82480_, center.f_82481_)) {
            return;
        }
        Minecraft.m_91087_().f_91061_.m_107344_(new FlameAccentParticle(
                level, center, source.kind(), shape, source.kind() == FlameKind.MORTAL ? 0x73EDFF : -1));
    }

    private record ObservedBlock(BlockPos position, FlameKind kind, long lastSeen) {
    }

    /**
     * seed only staggers emission timing in emitSource.
     */
    private record Source(Vec3 center, FlameKind kind, long seed) {
    }
}
