/*
 * Spawns server-side particle shapes for elemental spell casts. `cast` picks an impact point and
 * passes it to `castAtImpact`. `castAtImpact` builds a forward/side/up frame from the caster and a
 * muzzle point just ahead of the eye. It then dispatches on the spell id to one shape routine per
 * spell. The shape routines compute positions and velocities from rings, lines and random offsets,
 * and all emit through `line`, `directed` or direct `m_8767_` calls. No state is kept between
 * calls apart from the level's random source.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.particle.ModParticles;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side particle effects for elemental spell casts. Particles are sent from the server
 * level to the clients.
 */
public final class ElementalSpellVfx {
    /**
     * Static-only helper; the private constructor prevents instances.
     */
    private ElementalSpellVfx() {}

    /**
     * With no target the effect lands 8 units ahead of the caster's eye. With a target it lands at
     * the target's position raised by 0.45 of `m_20206_`, capped at 1.2. For example, 1.8 gives
     * 0.81 and 3.0 gives 1.2.
     */
    public static void cast(ServerLevel level, LivingEntity caster, LivingEntity target, String spellId) {
        Vec3 direction = caster.m_20154_().m_82541_();
        Vec3 impact = target == null
                ? caster.m_146892_().m_82549_(direction.m_82490_(8.0))
                : target.m_20182_().m_82520_(0, Math.min(target.m_20206_() * 0.45, 1.2), 0);
        castAtImpact(level, caster, impact, spellId);
    }

    /** Plays the cast effect of a spell, anchored at the caster's palm or at the given impact point. */
    public static void castAtImpact(ServerLevel level, LivingEntity caster, Vec3 impact, String spellId) {
        Vec3 forward = caster.m_20154_().m_82541_();
        Vec3 worldUp = new Vec3(0, 1, 0);
        Vec3 side = forward.m_82537_(worldUp);
        // When the first side vector is almost zero, a fixed x axis is used instead, so the frame
        // stays defined.
        side = side.m_82556_() < 1e-6 ? new Vec3(1, 0, 0) : side.m_82541_();
        Vec3 up = side.m_82537_(forward).m_82541_();
        // The muzzle sits 0.52 ahead of the eye and 0.16 toward the negative side, and is shared
        // by the needle and fireball casts.
        Vec3 muzzle = caster.m_146892_().m_82549_(forward.m_82490_(0.52)).m_82549_(side.m_82490_(-0.16));
        // Ids with no case fall to the empty default and show nothing. Note that hanyu_fengdi
        // centres on the caster rather than the impact, and bingzhui_yu raises its mist 6 above
        // the impact.
        switch (ModSpells.normalizeId(spellId)) {
            case "jinfeng_zhi" -> metalNeedleCast(level, caster, muzzle, forward, side, up);
            case "wanren_chuanxin" -> bladeFormationCast(level, caster, forward, side, up);
            case "jingji_tusheng" -> inwardGroundMotes(level, impact, ModParticles.METHOD_QI_WOOD.get(), 1.4, 12);
            case "wanteng_jiaosha" -> inwardGroundMotes(level, impact, ModParticles.METHOD_QI_WOOD.get(), 4.5, 18);
            case "yanbao_dan" -> fireballCast(level, muzzle, forward, side, up);
            case "chiyan_longjuan" -> groundSpiral(level, impact, ModParticles.METHOD_QI_FIRE.get(), 2.0, 18);
            case "diyan_qiang" -> inwardGroundMotes(level, impact, ModParticles.METHOD_QI_EARTH.get(), 1.2, 12);
            case "shanbeng_yin" -> groundSpiral(level, impact, ModParticles.METHOD_QI_EARTH.get(), 5.8, 24);
            case "shuiren_lianzhan" -> waterBladeCast(level, caster, forward, side, up);
            case "canglang_chong" -> waveCast(level, caster, forward, side);
            case "leishan" -> lightningGather(level, caster);
            case "wulei_hongding" -> groundSpiral(level, impact, ModParticles.METHOD_QI_THUNDER.get(), 1.8, 18);
            case "bingzhui_yu" -> coldMist(level, impact.m_82520_(0, 6.0, 0), 2.8, 20);
            case "hanyu_fengdi" -> groundSpiral(level, caster.m_20182_(), ModParticles.METHOD_QI_ICE.get(), 6.8, 28);
            case "yaoguang_shan" -> lightOrbCast(level, caster, forward, side, up);
            case "tianguang_guansha" -> groundSpiral(level, impact, ModParticles.METHOD_QI_YANG.get(), 1.9, 20);
            case "yingxi" -> shadowGather(level, caster);
            case "tianfeng_zhui" -> windCompression(level, impact);
            default -> {
            }
        }
    }

    private static void metalNeedleCast(
            ServerLevel level, LivingEntity caster, Vec3 muzzle, Vec3 forward, Vec3 side, Vec3 up
    ) {
        // The needle line starts 0.42 behind the muzzle and ends 0.25 ahead of it.
        Vec3 wrist = muzzle.m_82546_(forward.m_82490_(0.42));
        line(level, wrist, muzzle.m_82549_(forward.m_82490_(0.25)), ModParticles.METHOD_QI_METAL.get(), 0.09);
        // Nine motes on a ring of radius 0.24 around the muzzle each move inward toward the muzzle
        // at a fixed scale of 0.1.
        for (int i = 0; i < 9; i++) {
            double angle = Math.PI * 2.0 * i / 9.0;
            Vec3 profile = muzzle.m_82549_(side.m_82490_(Math.cos(angle) * 0.24)).m_82549_(up.m_82490_(Math.sin(angle) * 0.24));
            directed(level, ModParticles.METHOD_QI_METAL.get(), profile, muzzle.m_82546_(profile).m_82541_().m_82490_(0.1));
        }
        line(level, muzzle, muzzle.m_82549_(forward.m_82490_(0.42)), ParticleTypes.f_123810_, 0.08);
        level.m_8767_(ParticleTypes.f_175830_, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_, 4, 0.06, 0.06, 0.06, 0.01);
    }

    private static void bladeFormationCast(
            ServerLevel level, LivingEntity caster, Vec3 forward, Vec3 side, Vec3 up
    ) {
        // A hexagon of radius 1.35, centred 0.25 ahead of the eye.
        Vec3 center = caster.m_146892_().m_82549_(forward.m_82490_(0.25));
        Vec3[] points = new Vec3[6];
        for (int i = 0; i < points.length; i++) {
            double angle = Math.PI * 2.0 * i / points.length;
            points[i] = center.m_82549_(side.m_82490_(Math.cos(angle) * 1.35)).m_82549_(up.m_82490_(Math.sin(angle) * 1.35));
            // Three motes per vertex start within ±0.25 along both axes and drift back toward
            // their vertex at 0.18 of the offset.
            for (int mote = 0; mote < 3; mote++) {
                Vec3 jitter = side.m_82490_((level.f_46441_.m_188500_() - 0.5) * 0.5)
                        .m_82549_(up.m_82490_((level.f_46441_.m_188500_() - 0.5) * 0.5));
                Vec3 origin = points[i].m_82549_(jitter);
                directed(level, ModParticles.METHOD_QI_METAL.get(), origin, points[i].m_82546_(origin).m_82490_(0.18));
            }
        }
        // The modulo closes the outline, so vertex 5 is joined back to vertex 0.
        for (int i = 0; i < points.length; i++) {
            line(level, points[i], points[(i + 1) % points.length], ModParticles.METHOD_QI_METAL.get(), 0.28);
        }
    }

    private static void fireballCast(ServerLevel level, Vec3 muzzle, Vec3 forward, Vec3 side, Vec3 up) {
        Vec3 center = muzzle.m_82549_(forward.m_82490_(0.12));
        for (int i = 0; i < 18; i++) {
            double angle = Math.PI * 2.0 * i / 18.0;
            // The radius cycles 0.42, 0.36, 0.30 across consecutive i, layering the ring three
            // deep.
            double radius = 0.42 - (i % 3) * 0.06;
            Vec3 source = center.m_82549_(side.m_82490_(Math.cos(angle) * radius)).m_82549_(up.m_82490_(Math.sin(angle) * radius));
            // The tangent is perpendicular to the ring radius at this angle. Adding 0.035 of it to
            // the inward pull of 0.16 makes the motes swirl as they converge.
            Vec3 tangent = side.m_82490_(-Math.sin(angle)).m_82549_(up.m_82490_(Math.cos(angle)));
            // The vanilla particle is used for i divisible by 3, that is 6 of the 18 motes.
            directed(level, i % 3 == 0 ? ParticleTypes.f_123744_ : ModParticles.METHOD_QI_FIRE.get(),
                    source, center.m_82546_(source).m_82490_(0.16).m_82549_(tangent.m_82490_(0.035)));
        }
        level.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_, center.f_82481_, 1, 0, 0, 0, 0);
    }

    private static void waterBladeCast(
            ServerLevel level, LivingEntity caster, Vec3 forward, Vec3 side, Vec3 up
    ) {
        Vec3 center = caster.m_146892_().m_82549_(forward.m_82490_(0.38));
        // Three rings, for blade = -1, 0 and 1, offset by -0.48, 0 and 0.48 along the side axis.
        for (int blade = -1; blade <= 1; blade++) {
            Vec3 bladeCenter = center.m_82549_(side.m_82490_(blade * 0.48));
            orientedRing(level, bladeCenter, side, up, ModParticles.METHOD_QI_WATER.get(), 0.26, 10);
            level.m_8767_(ParticleTypes.f_123804_, bladeCenter.f_82479_, bladeCenter.f_82480_, bladeCenter.f_82481_,
                    3, 0.12, 0.12, 0.12, 0.015);
        }
    }

    private static void waveCast(ServerLevel level, LivingEntity caster, Vec3 forward, Vec3 side) {
        Vec3 base = caster.m_20182_().m_82549_(forward.m_82490_(0.9));
        // Nine points 0.34 apart span ±1.36 sideways. The upward speed grows with distance from
        // centre, from 0.12 at i = 0 to 0.16 at i = ±4.
        for (int i = -4; i <= 4; i++) {
            Vec3 point = base.m_82549_(side.m_82490_(i * 0.34));
            directed(level, ModParticles.METHOD_QI_WATER.get(), point, forward.m_82490_(0.1).m_82520_(0, 0.12 + Math.abs(i) * 0.01, 0));
            // The bit test holds for negative i as well, so the even values -4, -2, 0, 2 and 4
            // each add a second particle.
            if ((i & 1) == 0) directed(level, ParticleTypes.f_123769_, point, forward.m_82490_(0.08).m_82520_(0, 0.09, 0));
        }
    }

    private static void lightningGather(ServerLevel level, LivingEntity caster) {
        Vec3 center = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.52, 0);
        for (int i = 0; i < 18; i++) {
            // Sources fall in a box ±0.7 horizontally and ±0.6 times `m_20206_` vertically around
            // the centre. Each moves toward the centre at the same fixed scale of 0.15.
            Vec3 source = center.m_82520_((level.f_46441_.m_188500_() - 0.5) * 1.4, (level.f_46441_.m_188500_() - 0.5) * caster.m_20206_() * 1.2,
                    (level.f_46441_.m_188500_() - 0.5) * 1.4);
            directed(level, i % 3 == 0 ? ParticleTypes.f_175830_ : ModParticles.METHOD_QI_THUNDER.get(), source, center.m_82546_(source).m_82541_().m_82490_(0.15));
        }
        level.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_, center.f_82481_, 1, 0, 0, 0, 0);
    }

    private static void lightOrbCast(ServerLevel level, LivingEntity caster, Vec3 forward, Vec3 side, Vec3 up) {
        Vec3 center = caster.m_146892_().m_82549_(forward.m_82490_(0.55));
        // A ring of 16 points at radius 0.30, plus 8 spokes at 45 degree steps. Each spoke runs
        // from 0.12 to 0.58 out from the centre.
        orientedRing(level, center, side, up, ModParticles.METHOD_QI_YANG.get(), 0.30, 16);
        for (int i = 0; i < 8; i++) {
            double angle = Math.PI * 2.0 * i / 8.0;
            Vec3 direction = side.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
            line(level, center.m_82549_(direction.m_82490_(0.12)), center.m_82549_(direction.m_82490_(0.58)), ParticleTypes.f_123810_, 0.12);
        }
    }

    private static void shadowGather(ServerLevel level, LivingEntity caster) {
        Vec3 feet = caster.m_20182_().m_82520_(0, 0.08, 0);
        for (int i = 0; i < 18; i++) {
            double angle = Math.PI * 2.0 * i / 18.0;
            // The radius cycles 0.35, 0.45, 0.55, 0.65. The height rises by 1/18 of `m_20206_` per
            // step, giving a climbing spiral that ends at 17/18 of it.
            double radius = 0.35 + (i % 4) * 0.10;
            Vec3 source = feet.m_82520_(Math.cos(angle) * radius, i * caster.m_20206_() / 18.0, Math.sin(angle) * radius);
            // Each mote drifts at 0.06 of its offset toward a point 0.45 of `m_20206_` above the
            // feet.
            directed(level, ModParticles.METHOD_QI_YIN.get(), source, feet.m_82520_(0, caster.m_20206_() * 0.45, 0).m_82546_(source).m_82490_(0.06));
        }
        level.m_8767_(ParticleTypes.f_123755_, feet.f_82479_, feet.f_82480_ + 0.25, feet.f_82481_, 8, 0.35, 0.10, 0.35, 0.015);
    }

    private static void windCompression(ServerLevel level, Vec3 impact) {
        // The rings stack at heights 4.0, 5.25 and 6.5 with radii 2.7, 2.15 and 1.6. The negative
        // outward value makes each ring contract.
        for (int ring = 0; ring < 3; ring++) {
            Vec3 center = impact.m_82520_(0, 4.0 + ring * 1.25, 0);
            double radius = 2.7 - ring * 0.55;
            groundRing(level, center, ModParticles.METHOD_QI_WIND.get(), radius, 16, -0.18);
        }
        level.m_8767_(ParticleTypes.f_123796_, impact.f_82479_, impact.f_82480_ + 5.0, impact.f_82481_, 8, 1.8, 1.2, 1.8, 0.025);
    }

    /**
     * Motes start 0.18 above the ring and aim at a point 0.12 below the centre, so they sink
     * inward as they converge.
     */
    private static void inwardGroundMotes(ServerLevel level, Vec3 center, ParticleOptions particle, double radius, int count) {
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0 * i / count;
            Vec3 origin = center.m_82520_(Math.cos(angle) * radius, 0.18, Math.sin(angle) * radius);
            Vec3 velocity = center.m_82520_(0, -0.12, 0).m_82546_(origin).m_82541_().m_82490_(0.07);
            directed(level, particle, origin, velocity);
        }
    }

    /**
     * Despite its name, this emits one flat ring, 0.12 above the centre. Each mote moves along the
     * ring's tangent at 0.08 with a slight rise, so the ring appears to rotate.
     */
    private static void groundSpiral(ServerLevel level, Vec3 center, ParticleOptions particle, double radius, int count) {
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0 * i / count;
            Vec3 point = center.m_82520_(Math.cos(angle) * radius, 0.12, Math.sin(angle) * radius);
            Vec3 tangent = new Vec3(-Math.sin(angle), 0.02, Math.cos(angle)).m_82490_(0.08);
            directed(level, particle, point, tangent);
        }
    }

    /**
     * A positive outward value pushes each mote away from the centre along its radial, and a
     * negative value pulls it inward.
     */
    private static void groundRing(
            ServerLevel level, Vec3 center, ParticleOptions particle, double radius, int count, double outward
    ) {
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0 * i / count;
            Vec3 radial = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            directed(level, particle, center.m_82549_(radial.m_82490_(radius)), radial.m_82490_(outward));
        }
    }

    private static void coldMist(ServerLevel level, Vec3 center, double radius, int count) {
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0 * i / count;
            // Taking the square root of a uniform random value spreads points evenly over the
            // disc's area instead of bunching them near the centre. The angles are still evenly
            // spaced.
            double r = radius * Math.sqrt(level.f_46441_.m_188500_());
            // Sources vary ±0.4 vertically and all sink at 0.035. Every third mote uses the
            // vanilla particle.
            Vec3 source = center.m_82520_(Math.cos(angle) * r, (level.f_46441_.m_188500_() - 0.5) * 0.8, Math.sin(angle) * r);
            directed(level, i % 3 == 0 ? ParticleTypes.f_175821_ : ModParticles.METHOD_QI_ICE.get(), source, new Vec3(0, -0.035, 0));
        }
    }

    private static void orientedRing(
            ServerLevel level, Vec3 center, Vec3 axisA, Vec3 axisB, ParticleOptions particle, double radius, int count
    ) {
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0 * i / count;
            Vec3 point = center.m_82549_(axisA.m_82490_(Math.cos(angle) * radius)).m_82549_(axisB.m_82490_(Math.sin(angle) * radius));
            // One particle per point, with a 0.005 spread and zero speed, so the ring holds its
            // shape.
            level.m_8767_(particle, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.005, 0.005, 0.005, 0.0);
        }
    }

    /**
     * A segment shorter than 1e-5 emits nothing. Otherwise points are placed every `step` from the
     * start, including the start itself. For example, length 0.67 with step 0.09 gives 8 points,
     * the last at 0.63.
     */
    public static void line(ServerLevel level, Vec3 start, Vec3 end, ParticleOptions particle, double step) {
        Vec3 delta = end.m_82546_(start);
        double length = delta.m_82553_();
        if (length < 1e-5) return;
        Vec3 direction = delta.m_82541_();
        for (double distance = 0; distance <= length; distance += step) {
            Vec3 point = start.m_82549_(direction.m_82490_(distance));
            level.m_8767_(particle, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.005, 0.005, 0.005, 0.0);
        }
    }

    /**
     * The final 1.0 applies the velocity unscaled, so callers pass the motion they want directly.
     */
    public static void directed(ServerLevel level, ParticleOptions particle, Vec3 pos, Vec3 velocity) {
        // A count of 0 makes the offset values act as the particle's velocity.
        level.m_8767_(particle, pos.f_82479_, pos.f_82480_, pos.f_82481_, 0, velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, 1.0);
    }
}
