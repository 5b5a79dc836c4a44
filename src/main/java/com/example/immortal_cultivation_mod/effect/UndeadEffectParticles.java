/*
 * Spawns server-side particle bursts for undead-style effects. corpsePoison sends a stream from a
 * point just ahead of the entity plus five leaks spread over its body, and corpseBurn places a
 * ring of patches whose count, heights, colours and rise speed all switch on the drought flag.
 * Most particles go through directed, which spawns one particle moving at a given velocity. The
 * class holds only fixed dust colours and static methods, so callers just pass the server level
 * and the entity.
 */
package com.example.immortal_cultivation_mod.effect;

import com.example.immortal_cultivation_mod.particle.ModParticles;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class UndeadEffectParticles {
    /**
     * Each dust option pairs an RGB colour, with channels from 0 to 1, with a particle scale.
     */
    private static final DustParticleOptions CORPSE_GREEN = new DustParticleOptions(new Vector3f(0.150F, 0.380F, 0.120F), 0.75F);
    private static final DustParticleOptions CORPSE_BLACK = new DustParticleOptions(new Vector3f(0.018F, 0.026F, 0.021F), 0.78F);
    private static final DustParticleOptions COLD_CYAN = new DustParticleOptions(new Vector3f(0.180F, 0.720F, 0.670F), 0.62F);
    private static final DustParticleOptions DROUGHT_RED = new DustParticleOptions(new Vector3f(0.620F, 0.100F, 0.035F), 0.90F);

    private UndeadEffectParticles() {
    }

    static void corpsePoison(ServerLevel level, LivingEntity entity) {
        Vec3 forward = entity.m_20154_().m_82541_();
        // The mouth point sits 0.18 along forward from the m_146892_ position and 0.10 below it.
        Vec3 mouth = entity.m_146892_().m_82549_(forward.m_82490_(0.18D)).m_82520_(0.0D, -0.10D, 0.0D);
        // Black drifts forward and slightly down, while green starts 0.03 lower and drifts forward
        // more slowly and slightly up.
        directed(level, CORPSE_BLACK, mouth, forward.m_82490_(0.018D).m_82520_(0.0D, -0.008D, 0.0D));
        directed(level, CORPSE_GREEN, mouth.m_82520_(0.0D, -0.030D, 0.0D), forward.m_82490_(0.012D).m_82520_(0.0D, 0.006D, 0.0D));

        int leaks = 5;
        for (int i = 0; i < leaks; i++) {
            // Leaks alternate sides and cycle their width factor. For i = 0 to 4, side is -0.18,
            // +0.27, -0.36, +0.18 and -0.27 times the width. Heights run 0.25, 0.38, 0.51, 0.64
            // and 0.77 times the height, with random depth jitter of up to ±0.225 of the width.
            double side = (i % 2 == 0 ? -1.0D : 1.0D) * entity.m_20205_() * (0.18D + i % 3 * 0.09D);
            Vec3 wound = entity.m_20182_().m_82520_(side, entity.m_20206_() * (0.25D + i * 0.13D),
                    (level.f_46441_.m_188500_() - 0.5D) * entity.m_20205_() * 0.45D);
            // Even leaks use green dust and odd leaks use ash. Each drifts up at 0.012 to 0.028,
            // with sideways jitter of up to ±0.006.
            directed(level, i % 2 == 0 ? CORPSE_GREEN : ModParticles.BLACK_FLAME_ASH.get(),
                    wound, new Vec3((level.f_46441_.m_188500_() - 0.5D) * 0.012D,
                            0.012D + level.f_46441_.m_188500_() * 0.016D,
                            (level.f_46441_.m_188500_() - 0.5D) * 0.012D));
        }
    }

    static void corpseBurn(ServerLevel level, LivingEntity entity, boolean drought) {
        // Drought doubles the ring from four patches to eight.
        int patches = drought ? 8 : 4;
        for (int i = 0; i < patches; i++) {
            // Patches are evenly spaced around the circle and rotated by an offset from m_19879_.
            // Radius alternates between 0.18 and 0.36 of the width.
            double angle = Math.PI * 2.0D * i / patches + entity.m_19879_() * 0.41D;
            double radius = entity.m_20205_() * (0.18D + 0.18D * (i % 2));
            // Drought patches sit low, cycling 0.08, 0.135 and 0.19 of the height. Otherwise they
            // cycle 0.24, 0.38, 0.52 and 0.66.
            Vec3 patch = entity.m_20182_()
                    .m_82520_(Math.cos(angle) * radius,
                            entity.m_20206_() * (drought ? 0.08D + 0.055D * (i % 3) : 0.24D + 0.14D * (i % 4)),
                            Math.sin(angle) * radius);
            // With drought, patches 0, 3 and 6 are flame core and the rest are red. Otherwise core
            // and cyan alternate.
            ParticleOptions particle = drought
                    ? (i % 3 == 0 ? ModParticles.BLACK_FLAME_CORE.get() : DROUGHT_RED)
                    : (i % 2 == 0 ? ModParticles.BLACK_FLAME_CORE.get() : COLD_CYAN);
            directed(level, particle, patch, new Vec3(0.0D, drought ? 0.018D : 0.006D, 0.0D));
            // Even drought patches add a faster-rising particle on top.
            if (drought && i % 2 == 0) {
                directed(level, ParticleTypes.f_123796_, patch, new Vec3(0.0D, 0.045D, 0.0D));
            }
        }
        // Without drought, four black dust particles scatter around the mid-body, 0.52 of the
        // height up, with no speed.
        if (!drought) {
            level.m_8767_(CORPSE_BLACK, entity.m_20185_(), entity.m_20186_() + entity.m_20206_() * 0.52D,
                    entity.m_20189_(), 4, entity.m_20205_() * 0.24D, entity.m_20206_() * 0.22D,
                    entity.m_20205_() * 0.24D, 0.0D);
        }
    }

    // A count of 0 makes the offset arguments act as the particle's velocity.
    private static void directed(ServerLevel level, ParticleOptions particle, Vec3 position, Vec3 velocity) {
        // A speed of 1.0 leaves the velocity at the size it was given.
        level.m_8767_(particle, position.f_82479_, position.f_82480_, position.f_82481_, 0,
                velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, 1.0D);
    }
}
