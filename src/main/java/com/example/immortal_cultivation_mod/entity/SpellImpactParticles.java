/*
 * Server-side particle effects for spell impacts, one static method per element or effect, each
 * centred on a given point. Most methods make two or three bursts through m_8767_, each with a
 * particle type, the point, an integer and four decimal values that differ per effect.
 * fireExplosion, waterSlash and shockRing instead shape particles into a ring or arc, handing each
 * one with its own velocity to ElementalSpellVfx.directed. expandingRing spaces points evenly
 * around a horizontal circle and gives each an outward velocity; shockRing exposes it to other
 * classes. The class holds no state and cannot be instantiated.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.spell.ElementalSpellVfx;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public final class SpellImpactParticles {
    /**
     * Private so the class is only used through its static methods.
     */
    private SpellImpactParticles() {
    }

    public static void fire(ServerLevel level, Vec3 pos) {
        level.m_8767_(ParticleTypes.f_123744_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 28, 0.45, 0.35, 0.45, 0.08);
        level.m_8767_(ParticleTypes.f_123756_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 10, 0.35, 0.25, 0.35, 0.04);
        level.m_8767_(ParticleTypes.f_123762_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 18, 0.45, 0.30, 0.45, 0.05);
    }

    public static void fireExplosion(ServerLevel level, Vec3 pos, double radius) {
        // radius only shapes the two rings at the end; the bursts before them are the same size
        // whatever radius is passed.
        level.m_8767_(ParticleTypes.f_123747_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 2, 0.12, 0.12, 0.12, 0.0);
        level.m_8767_(ParticleTypes.f_123744_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 42, 0.55, 0.45, 0.55, 0.20);
        level.m_8767_(ParticleTypes.f_123744_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 36, 0.60, 0.50, 0.60, 0.23);
        level.m_8767_(ParticleTypes.f_123755_, pos.f_82479_, pos.f_82480_ + 0.15, pos.f_82481_, 18, 0.65, 0.38, 0.65, 0.075);
        // The second ring sits lower, uses 0.92 of the radius and fewer points; with radius 5 the
        // rings start 1.1 and 1.012 from the centre, since expandingRing uses radius times 0.22.
        expandingRing(level, pos.m_82520_(0, 0.12, 0), ParticleTypes.f_123744_, radius, 32, 0.22);
        expandingRing(level, pos.m_82520_(0, 0.07, 0), ParticleTypes.f_123796_, radius * 0.92, 28, 0.18);
    }

    public static void flare(ServerLevel level, Vec3 pos) {
        level.m_8767_(ParticleTypes.f_123745_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 8, 0.18, 0.15, 0.18, 0.035);
        level.m_8767_(ParticleTypes.f_175830_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 3, 0.14, 0.12, 0.14, 0.04);
    }

    public static void light(ServerLevel level, Vec3 pos) {
        level.m_8767_(ParticleTypes.f_123810_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 26, 0.45, 0.45, 0.45, 0.10);
        level.m_8767_(ParticleTypes.f_175830_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 35, 0.55, 0.45, 0.55, 0.14);
        level.m_8767_(ParticleTypes.f_123747_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0, 0, 0, 0);
    }

    public static void wood(ServerLevel level, Vec3 pos) {
        level.m_8767_(ParticleTypes.f_123797_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 22, 0.35, 0.35, 0.35, 0.16);
        level.m_8767_(ParticleTypes.f_123748_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 14, 0.30, 0.25, 0.30, 0.06);
    }

    public static void water(ServerLevel level, Vec3 pos) {
        level.m_8767_(ParticleTypes.f_123769_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 36, 0.55, 0.25, 0.55, 0.12);
        level.m_8767_(ParticleTypes.f_123804_, pos.f_82479_, pos.f_82480_ + 0.25, pos.f_82481_, 20, 0.45, 0.20, 0.45, 0.03);
    }

    public static void waterSlash(ServerLevel level, Vec3 pos, Vec3 direction) {
        // A near-zero direction falls back to +Z instead of being normalised.
        Vec3 forward = direction.m_82556_() < 1.0e-6
                ? new Vec3(0.0, 0.0, 1.0)
                : direction.m_82541_();
        // side is perpendicular to forward and straight up; when forward is vertical that result
        // is near zero, so +X is used instead.
        Vec3 side = forward.m_82537_(new Vec3(0.0, 1.0, 0.0));
        if (side.m_82556_() < 1.0e-6) {
            side = new Vec3(1.0, 0.0, 0.0);
        } else {
            side = side.m_82541_();
        }
        // Arc of particles across the slash, highest at the centre.
        for (int i = -5; i <= 5; i++) {
            // t runs from -1 to 1 in steps of 0.2: the ends sit 0.7 to each side and 0.11 above
            // pos, the centre 0.36 above; i = 2 gives t = 0.4, 0.28 sideways and 0.26 up.
            double t = i / 5.0;
            Vec3 point = pos.m_82549_(side.m_82490_(t * 0.7)).m_82520_(0.0, 0.36 - Math.abs(t) * 0.25, 0.0);
            // Even i, negatives included since -4 % 2 is 0, use one particle type and odd i the
            // other, so the types alternate along the arc; the sideways part of the velocity, t
            // times 0.035, fans the outer particles outward.
            ElementalSpellVfx.directed(
                    level,
                    (i % 2 == 0)
                            ? ParticleTypes.f_123769_
                            : ParticleTypes.f_123804_,
                    point,
                    forward.m_82490_(0.12).m_82549_(side.m_82490_(t * 0.035))
            );
        }
    }

    public static void smoke(ServerLevel level, Vec3 pos) {
        level.m_8767_(ParticleTypes.f_123755_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 30, 0.55, 0.40, 0.55, 0.05);
        level.m_8767_(ParticleTypes.f_123777_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 8, 0.40, 0.25, 0.40, 0.02);
    }

    public static void wind(ServerLevel level, Vec3 pos) {
        level.m_8767_(ParticleTypes.f_123766_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 5, 0.35, 0.20, 0.35, 0.0);
        level.m_8767_(ParticleTypes.f_123796_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 22, 0.50, 0.30, 0.50, 0.12);
    }

    /**
     * Passes straight through to expandingRing; zero or negative points draw nothing.
     */
    public static void shockRing(ServerLevel level, Vec3 pos, ParticleOptions particle, double radius, int points, double speed) {
        expandingRing(level, pos, particle, radius, points, speed);
    }

    public static void earth(ServerLevel level, Vec3 pos) {
        level.m_8767_(
                new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50493_.m_49966_()),
                pos.f_82479_,
                pos.f_82480_,
                pos.f_82481_,
                24,
                0.45,
                0.35,
                0.45,
                0.12
        );
        level.m_8767_(ParticleTypes.f_123759_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 10, 0.35, 0.25, 0.35, 0.05);
    }

    public static void lightning(ServerLevel level, Vec3 pos) {
        // Uses the largest spread and last-argument values in this class, so the strike scatters
        // wider and faster than any other effect here.
        level.m_8767_(ParticleTypes.f_175830_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 55, 1.0, 0.8, 1.0, 0.28);
        level.m_8767_(ParticleTypes.f_175829_, pos.f_82479_, pos.f_82480_ + 0.2, pos.f_82481_, 24, 0.75, 0.5, 0.75, 0.18);
        level.m_8767_(ParticleTypes.f_123747_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0, 0, 0, 0);
    }

    private static void expandingRing(
            ServerLevel level,
            Vec3 pos,
            ParticleOptions particle,
            double radius,
            int points,
            double speed
    ) {
        for (int i = 0; i < points; i++) {
            // Points are 2π/points apart starting on +X; with 32 points that is 11.25 degrees
            // each.
            double angle = Math.PI * 2.0 * i / points;
            Vec3 radial = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
            // Each particle starts radius times 0.22 out along its own radial and moves outward
            // along it at speed, so the ring grows from a small circle.
            ElementalSpellVfx.directed(
                    level,
                    particle,
                    pos.m_82549_(radial.m_82490_(radius * 0.22)),
                    radial.m_82490_(speed)
            );
        }
    }
}
