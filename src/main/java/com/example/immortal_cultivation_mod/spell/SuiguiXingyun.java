/*
 * Casts a two-stage spell. The cast overloads create a trigger projectile tagged "suigui_xingyun"
 * that carries the charge scale. activateTriggeredSpell is the entry at the impact position and
 * hands off to castAt, which plays particle effects at the caster and at the impact and then
 * spawns starfall projectiles. Their landing points follow a golden-angle spiral around the
 * impact, turned by the caster's yaw, so the same caster yaw, centre, charge and world height
 * always give the same pattern with no randomness. Any path returns false when the caster is not
 * in a ServerLevel.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.entity.SpellTriggerProjectileEntity;
import com.example.immortal_cultivation_mod.entity.StarfallProjectileEntity;

import java.util.function.Consumer;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * 碎鬼星陨 — fires a trigger projectile; where it lands, a charge-scaled number of starfall
 * projectiles rain down in a deterministic golden-angle spiral around the impact point.
 */
public final class SuiguiXingyun {
    /** Maximum horizontal distance of a starfall impact from the center. */
    private static final double IMPACT_SPREAD = 18.0;
    private static final DustParticleOptions GOLD_DUST =
        new DustParticleOptions(new Vector3f(1.0F, 0.72F, 0.12F), 1.35F);
    private static final DustParticleOptions WHITE_DUST =
        new DustParticleOptions(new Vector3f(0.92F, 0.96F, 1.0F), 0.90F);

    private SuiguiXingyun() {
    }

    public static boolean cast(ServerPlayer player, float chargeScale) {
        // Passes a no-op consumer, so callers that have no need to track the projectile can skip
        // one.
        return cast(player, null, chargeScale, projectile -> {});
    }

    public static boolean cast(ServerPlayer player, float chargeScale, Consumer<Entity> registerCast) {
        return cast(player, null, chargeScale, registerCast);
    }

    /** Aims at the center of {@code target}, or along the caster's look direction when there is none. */
    public static boolean cast(LivingEntity caster, LivingEntity target, float chargeScale,
                               Consumer<Entity> registerCast) {
        if (!(caster.m_9236_() instanceof ServerLevel level)) return false;
        Vec3 eye = caster.m_146892_();
        Vec3 start = eye.m_82549_(caster.m_20154_().m_82490_(0.65D));
        // With a target, the aim vector runs from the spawn point to the centre of the target's
        // bounding box. Without one, it follows the caster's look vector. m_6686_ then launches it
        // with 2.2 and 0.0.
        Vec3 aim = target == null ? caster.m_20154_()
                : target.m_20191_().m_82399_().m_82546_(start);
        SpellTriggerProjectileEntity gout = new SpellTriggerProjectileEntity(
                level, caster, "suigui_xingyun", chargeScale);
        gout.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        gout.m_6686_(aim.f_82479_, aim.f_82480_, aim.f_82481_, 2.2F, 0.0F);
        // The consumer gets the projectile before it is added to the level, so the caller can
        // record the cast before the projectile ever ticks.
        registerCast.accept(gout);
        return level.m_7967_(gout);
    }

    /** Triggered-spell entry point; casts at the impact position. */
    public static boolean activateTriggeredSpell(ServerLevel level, LivingEntity caster, Vec3 center,
                                                 float chargeScale) {
        return castAt(caster, center, chargeScale);
    }

    /** Spawns the effects and the starfall projectiles aimed around {@code center}. */
    public static boolean castAt(LivingEntity caster, Vec3 center, float chargeScale) {
        if (!(caster.m_9236_() instanceof ServerLevel level)) return false;
        float scale = Mth.m_14036_(chargeScale, 1.0F, 2.0F);
        // The charge is clamped to 1–2 before counting, so scale 1 gives 5 projectiles, 1.5 gives
        // 5 + round(2.5) = 8, and 2 gives 10.
        int count = 5 + Math.round((scale - 1.0F) * 5.0F);
        Vec3 impact = new Vec3(center.f_82479_, center.f_82480_ + 0.2D, center.f_82481_);
        spawnCompressionVfx(level, caster);
        spawnTargetVfx(level, impact, scale);
        // This is the golden angle in radians, about 2.4. Stepping by it keeps successive landing
        // points from lining up on any spoke.
        double golden = Math.PI * (3.0D - Math.sqrt(5.0D));
        for (int i = 0; i < count; i++) {
            // The square-root radius spreads the points evenly by area rather than bunching them
            // near the centre. Index 0 lands on the impact itself and the last one at the full 18
            // blocks. When the count is 1, Math.max avoids a division by zero.
            double rank = i == 0 ? 0.0D : Math.sqrt((double) i / Math.max(1, count - 1));
            double spread = IMPACT_SPREAD * rank;
            // The caster's yaw, converted from degrees to radians, turns the whole spiral so it
            // follows the direction the caster faces.
            double angle = i * golden + caster.m_146908_() * 0.017453292F;
            double x = impact.f_82479_ + Math.cos(angle) * spread;
            double z = impact.f_82481_ + Math.sin(angle) * spread;
            // The shallow offset separates otherwise identical source trajectories without adding
            // RNG; the actual starting points and velocities remain deterministic.
            double spawnY = Math.min(level.m_151558_() - 3.0D,
                    Math.max(impact.f_82480_ + 42.0D, caster.m_20186_() + 34.0D) + (i % 3) * 2.5D);
            // Each body starts 14 blocks from its landing point, on the side facing the impact
            // centre and at the height computed above, so it falls outward and down onto its
            // point.
            double direction = angle + Math.PI;
            Vec3 start = new Vec3(x + Math.cos(direction) * 14.0D, spawnY,
                    z + Math.sin(direction) * 14.0D);
            Vec3 point = new Vec3(x, impact.f_82480_, z);
            // Every projectile moves at the same speed of 2.25 along its own normalised line to
            // its landing point.
            Vec3 velocity = point.m_82546_(start).m_82541_().m_82490_(2.25D);
            StarfallProjectileEntity body = new StarfallProjectileEntity(level, caster);
            body.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
            body.m_20256_(velocity);
            level.m_7967_(body);
        }
        return true;
    }

    private static void spawnCompressionVfx(ServerLevel level, LivingEntity caster) {
        Vec3 center = caster.m_20182_().m_82520_(0.0D, caster.m_20206_() * 0.58D, 0.0D);
        // Three rings of 24 points each, with radii 1.25, 1.80 and 2.35, sit at heights 0.42
        // below, at and 0.42 above the centre, and each ring is turned by a further 0.38 rad. Only
        // the middle ring uses gold dust. Every third point also gets a particle whose offset
        // arguments hold a vector of length 0.16 pointing back toward the centre.
        for (int ring = 0; ring < 3; ring++) {
            double radius = 1.25D + ring * 0.55D;
            double y = center.f_82480_ + (ring - 1) * 0.42D;
            for (int point = 0; point < 24; point++) {
                double angle = Math.PI * 2.0D * point / 24.0D + ring * 0.38D;
                double x = center.f_82479_ + Math.cos(angle) * radius;
                double z = center.f_82481_ + Math.sin(angle) * radius;
                Vec3 pull = center.m_82492_(x, y, z).m_82541_().m_82490_(0.16D);
                level.m_8767_(ring == 1 ? GOLD_DUST : WHITE_DUST, x, y, z,
                        1, 0.0D, 0.0D, 0.0D, 0.0D);
                if (point % 3 == 0) {
                    level.m_8767_(ParticleTypes.f_123810_, x, y, z, 1,
                            pull.f_82479_, pull.f_82480_, pull.f_82481_, 0.15D);
                }
            }
        }
        level.m_8767_(ParticleTypes.f_175827_, center.f_82479_, center.f_82480_, center.f_82481_,
                55, 0.90D, 1.0D, 0.90D, 0.12D);
        level.m_8767_(ParticleTypes.f_175830_, center.f_82479_, center.f_82480_, center.f_82481_,
                42, 0.75D, 0.95D, 0.75D, 0.18D);
        level.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_, center.f_82481_,
                2, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    /**
     * The scale passed in is already clamped by castAt, so the two counts run from 70 and 38 at
     * scale 1 up to 140 and 76 at scale 2.
     */
    private static void spawnTargetVfx(ServerLevel level, Vec3 center, float chargeScale) {
        level.m_8767_(GOLD_DUST, center.f_82479_, center.f_82480_ + 0.2D, center.f_82481_,
                Math.round(70.0F * chargeScale), 7.5D, 0.25D, 7.5D, 0.0D);
        level.m_8767_(ParticleTypes.f_123810_, center.f_82479_, center.f_82480_ + 0.35D,
                center.f_82481_, Math.round(38.0F * chargeScale), 6.0D, 0.40D, 6.0D, 0.06D);
    }
}
