/*
 * Implements two thunder-and-wind spells that can only be cast while the Gangting Xiaokong Lu
 * method is active: a fast piercing bolt and a slower bolt that opens an area domain. The cast
 * path is canCast, then cast, then castLeixiao or castDomain, each of which spawns a
 * SpellTriggerProjectileEntity that stores the charge and the caster's momentum at cast time. That
 * projectile calls back into tickTriggerProjectile each tick for its trail, and into
 * hitPiercingProjectile or activateTriggeredSpell on impact. Damage, branching and pierce limits
 * all read the stored momentum snapshot, not the caster's current momentum.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatFeedbackEvents;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.ElementalTechniqueAreaEntity;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.entity.SpellImpactParticles;
import com.example.immortal_cultivation_mod.entity.SpellTriggerProjectileEntity;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Runtime mechanics for the Gangting Xiaokong Lu techniques: one piercing thunder
 * projectile and one area domain.
 */
public final class GangtingTechniques {
    /**
     * Holds normalized ids, so every lookup below passes its id through ModSpells.normalizeId
     * before comparing.
     */
    private static final Set<String> SPELLS = Set.of("leixiao_guanyun", "jiuxiao_fenglei_yu");

    private GangtingTechniques() {}

    public static boolean isTechnique(String spellId) {
        return SPELLS.contains(ModSpells.normalizeId(spellId));
    }

    public static boolean isPiercingProjectile(String spellId) {
        return "leixiao_guanyun".equals(ModSpells.normalizeId(spellId));
    }

    /**
     * Returns false without a message for ids outside SPELLS. For a Gangting id cast under any
     * other active method, it sends the player a translated message and refuses.
     */
    public static boolean canCast(ServerPlayer player, String spellId) {
        String normalized = ModSpells.normalizeId(spellId);
        if (!SPELLS.contains(normalized)) return false;
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (!CultivationMethods.isGangtingXiaokongLu(data.activeCultivationMethod())) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.gangting_wrong_method"), true);
            return false;
        }
        return true;
    }

    /**
     * Momentum is read before the spell is spawned, so the projectile snapshots the value the
     * caster had at cast time. Only the domain spends momentum here (35), and only after its
     * entity was actually added; the bolt spends none in this method.
     */
    public static boolean cast(ServerPlayer player, String spellId, float chargeScale, Consumer<Entity> projectileHook) {
        String normalized = ModSpells.normalizeId(spellId);
        if (!canCast(player, normalized)) return false;
        float charge = SpellCharge.clamp(chargeScale);
        float momentum = GangtingXiaokongLu.momentum(player);
        boolean cast = switch (normalized) {
            case "leixiao_guanyun" -> castLeixiao(player, charge, momentum, projectileHook);
            case "jiuxiao_fenglei_yu" -> castDomain(player, charge, momentum, projectileHook);
            default -> false;
        };
        if (!cast) return false;
        if ("jiuxiao_fenglei_yu".equals(normalized)) {
            GangtingXiaokongLu.consumeMomentum(player, 35.0f);
        }
        return true;
    }

    /**
     * The bolt starts 0.75 blocks ahead of the eyes along the normalized look vector. It flies at
     * speed 4.2 when the charge counts as full, otherwise 3.55, with zero spread. The hook sees
     * the projectile before the corridor particles and before it is added to the level. The result
     * reports whether the level accepted the entity.
     */
    private static boolean castLeixiao(ServerPlayer player, float charge, float momentum,
                                        Consumer<Entity> projectileHook) {
        ServerLevel level = player.m_284548_();
        Vec3 look = player.m_20154_().m_82541_();
        Vec3 start = player.m_146892_().m_82549_(look.m_82490_(0.75));
        SpellTriggerProjectileEntity projectile = new SpellTriggerProjectileEntity(
                level, player, "leixiao_guanyun", charge);
        projectile.setMomentumSnapshot(momentum);
        projectile.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        projectile.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_,
                SpellCharge.isFull(charge) ? 4.2f : 3.55f, 0.0f);
        projectileHook.accept(projectile);
        emitCastingCorridor(level, start, look, 0.58, momentum);
        level.m_5594_(null, player.m_20183_(), GameApi.soundValue(SoundEvents.f_12520_), SoundSource.PLAYERS,
                1.0f, 1.75f);
        return level.m_7967_(projectile);
    }

    /**
     * When player.m_6144_() is true, the domain is placed at the player's own position with no
     * projectile. Otherwise a slow projectile (speed 1.8) carries it, and the domain opens on
     * impact through activateTriggeredSpell.
     */
    private static boolean castDomain(ServerPlayer player, float charge, float momentum,
                                       Consumer<Entity> projectileHook) {
        if (player.m_6144_()) {
            return spawnDomain(player.m_284548_(), player, player.m_20182_(), charge, momentum);
        }
        ServerLevel level = player.m_284548_();
        Vec3 look = player.m_20154_().m_82541_();
        Vec3 start = player.m_146892_().m_82549_(look.m_82490_(0.72));
        SpellTriggerProjectileEntity projectile = new SpellTriggerProjectileEntity(
                level, player, "jiuxiao_fenglei_yu", charge);
        projectile.setMomentumSnapshot(momentum);
        projectile.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        projectile.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, 1.8f, 0.0f);
        projectileHook.accept(projectile);
        emitDomainCasting(level, start, look, momentum);
        level.m_5594_(null, player.m_20183_(), GameApi.soundValue(SoundEvents.f_12521_), SoundSource.PLAYERS,
                0.85f, 1.45f);
        return level.m_7967_(projectile);
    }

    /**
     * Only the domain reacts to a triggered impact; the piercing bolt is handled per target by
     * hitPiercingProjectile. A struck entity's position takes precedence over the raw impact
     * point.
     */
    public static void activateTriggeredSpell(ServerLevel level, LivingEntity caster, String spellId,
                                               Vec3 impact, LivingEntity hitTarget, float chargeScale, float momentum) {
        if ("jiuxiao_fenglei_yu".equals(ModSpells.normalizeId(spellId))) {
            Vec3 center = hitTarget == null ? impact : hitTarget.m_20182_();
            spawnDomain(level, caster, center, chargeScale, momentum);
        }
    }

    /**
     * ElementalTechniqueAreaEntity.create may return null, in which case no particles are sent and
     * the cast counts as failed, so cast does not consume momentum.
     */
    private static boolean spawnDomain(ServerLevel level, LivingEntity caster, Vec3 center,
                                        float chargeScale, float momentum) {
        ElementalTechniqueAreaEntity domain = ElementalTechniqueAreaEntity.create(level, caster,
                ElementalTechniqueAreaEntity.Kind.JIUXIAO_FENGLEI_YU, center, caster.m_20154_(),
                null, chargeScale);
        if (domain == null) return false;
        domain.setMomentumSnapshot(momentum);
        SpellImpactParticles.shockRing(level, center.m_82520_(0.0, 0.12, 0.0),
                ModParticles.METHOD_QI_WIND.get(), 0.85, 38, 0.24);
        level.m_8767_(ModParticles.METHOD_QI_THUNDER.get(), center.f_82479_, center.f_82480_ + 1.0,
                center.f_82481_, 35, 1.2, 1.0, 1.2, 0.10);
        return level.m_7967_(domain);
    }

    /**
     * Runs for both spells. Each tick it draws a rotating ring of particle arms perpendicular to
     * the flight direction.
     */
    public static void tickTriggerProjectile(SpellTriggerProjectileEntity projectile) {
        String spellId = projectile.spellId();
        if (!isTechnique(spellId) || !(projectile.m_9236_() instanceof ServerLevel level)) return;
        Vec3 motion = projectile.m_20184_();
        // A near-zero motion falls back to +Z. A purely vertical direction makes the cross product
        // with world-up vanish, so right falls back to +X; together these keep the frame
        // non-degenerate.
        Vec3 direction = motion.m_82556_() < 1.0E-6 ? new Vec3(0, 0, 1) : motion.m_82541_();
        Vec3 right = direction.m_82537_(new Vec3(0, 1, 0));
        if (right.m_82556_() < 1.0E-6) right = new Vec3(1, 0, 0);
        else right = right.m_82541_();
        Vec3 up = right.m_82537_(direction).m_82541_();
        int arms = "leixiao_guanyun".equals(spellId) ? 3 : 6;
        double radius = "leixiao_guanyun".equals(spellId) ? 0.24 : 0.48;
        // The phase advances 0.58 radians per tick, so the arms spin. With 3 arms, arm i sits at
        // phase + i·120°; even-indexed arms are wind and odd-indexed arms are thunder.
        double phase = projectile.f_19797_ * 0.58;
        for (int i = 0; i < arms; i++) {
            double angle = phase + Math.PI * 2.0 * i / arms;
            Vec3 point = projectile.m_20182_()
                    .m_82549_(right.m_82490_(Math.cos(angle) * radius))
                    .m_82549_(up.m_82490_(Math.sin(angle) * radius));
            level.m_8767_(i % 2 == 0 ? ModParticles.METHOD_QI_WIND.get()
                            : ModParticles.METHOD_QI_THUNDER.get(),
                    point.f_82479_, point.f_82480_, point.f_82481_, 1, 0, 0, 0, 0);
        }
        // A snapshot of 75 or more triples this per-tick burst (3 particles instead of 1).
        level.m_8767_(ParticleTypes.f_175830_, projectile.m_20185_(), projectile.m_20186_(),
                projectile.m_20189_(), projectile.momentumSnapshot() >= 75.0f ? 3 : 1,
                0.08, 0.08, 0.08, 0.035);
        if ("jiuxiao_fenglei_yu".equals(spellId) && projectile.f_19797_ % 3 == 0) {
            level.m_8767_(ParticleTypes.f_123796_, projectile.m_20185_(), projectile.m_20186_(),
                    projectile.m_20189_(), 1, 0.10, 0.10, 0.10, 0.0);
        }
    }

    /**
     * Damage falls off by 0.82 for each target already pierced. Index 0 gives 520, index 1 gives
     * 426.4 and index 2 about 349.6, before charge and momentum scaling.
     */
    public static void hitPiercingProjectile(ServerLevel level, LivingEntity caster,
                                              SpellTriggerProjectileEntity projectile, LivingEntity target,
                                              int penetrationIndex) {
        float base = 520.0f * (float) Math.pow(0.82, penetrationIndex);
        float adjusted = damageWithSnapshot(caster, base, "leixiao_guanyun",
                projectile.chargeScale(), projectile.momentumSnapshot());
        // If the hit is not applied, the method returns at once: no effects, particles, branch,
        // gust or sound.
        if (!target.m_6469_(level.m_269111_().m_269104_(projectile, caster), adjusted)) return;
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20, 1, false, true, true));
        target.m_7292_(new MobEffectInstance(ModEffects.DAZE.get(), 8, 0, false, true, true));
        Vec3 center = target.m_20191_().m_82399_();
        level.m_8767_(ModParticles.METHOD_QI_THUNDER.get(), center.f_82479_, center.f_82480_,
                center.f_82481_, 22, 0.32, target.m_20206_() * 0.36, 0.32, 0.14);
        level.m_8767_(ParticleTypes.f_175830_, center.f_82479_, center.f_82480_,
                center.f_82481_, 18, 0.30, target.m_20206_() * 0.34, 0.30, 0.16);
        level.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_,
                center.f_82481_, 1, 0, 0, 0, 0);
        level.m_8767_(ParticleTypes.f_123762_, center.f_82479_, center.f_82480_,
                center.f_82481_, 10, target.m_20205_() * 0.22, target.m_20206_() * 0.3,
                target.m_20205_() * 0.22, 0.015);
        emitAxisRing(level, center, projectile.m_20184_(), 0.95, 30,
                ModParticles.METHOD_QI_WIND.get(), 0.09);
        maybeBranch(level, caster, target, projectile, adjusted);
        // Only a full snapshot (100 or more) adds the 3.2-block knockback gust dealing 40 damage
        // around the struck target.
        if (projectile.momentumSnapshot() >= 100.0f) {
            thunderGust(level, caster, center, 3.2, 0.34, 40.0f);
        }
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12514_, SoundSource.PLAYERS, 0.90f, 1.70f);
    }

    /**
     * Branches one chained hit from the struck target to the nearest other enemy within 5 blocks
     * of its box, for 55% of the primary damage.
     */
    private static void maybeBranch(ServerLevel level, LivingEntity caster, LivingEntity struck,
                                     SpellTriggerProjectileEntity projectile, float primaryDamage) {
        float momentum = projectile.momentumSnapshot();
        if (momentum < 50.0f) return;
        // The chance tiers are 30% from 50, 65% from 75 and certain from 100. Because the roll
        // returns when the random float exceeds the chance, momentum 60 branches about 30% of the
        // time.
        float chance = momentum >= 100.0f ? 1.0f : momentum >= 75.0f ? 0.65f : 0.30f;
        if (level.f_46441_.m_188501_() > chance) return;
        // A candidate is dropped when ForcefieldCenterBehavior.interceptAttackPath returns true
        // for the line from the struck target to it. The same check is run on each candidate as
        // the list is built.
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class,
                struck.m_20191_().m_82400_(5.0),
                target -> target != caster && target != struck && target.m_6084_()
                        && NpcProfile.isCombatEnemy(caster, target)
                        && !ForcefieldCenterBehavior.interceptAttackPath(caster,
                                struck.m_20191_().m_82399_(), target.m_20191_().m_82399_(),
                                primaryDamage * 0.55f));
        LivingEntity branch = candidates.stream()
                .min(Comparator.comparingDouble(struck::m_20280_)).orElse(null);
        if (branch == null) return;
        branch.m_6469_(level.m_269111_().m_269104_(projectile, caster), primaryDamage * 0.55f);
        emitWindSpiral(level, struck.m_20191_().m_82399_(), branch.m_20191_().m_82399_());
        ElementalSpellVfx.line(level, struck.m_20191_().m_82399_(), branch.m_20191_().m_82399_(),
                ParticleTypes.f_175830_, 0.18);
        ElementalSpellVfx.line(level, struck.m_20191_().m_82399_(), branch.m_20191_().m_82399_(),
                ModParticles.METHOD_QI_THUNDER.get(), 0.28);
    }

    /**
     * Momentum 100 or more allows 6 targets, 75 to 99 allows 5, and anything lower allows 4.
     */
    public static int maximumPiercedTargets(float momentum) {
        return momentum >= 100.0f ? 6 : momentum >= 75.0f ? 5 : 4;
    }

    /**
     * The domain id uses base 650 and any other id falls back to the bolt's 520; both are scaled
     * only by charge.
     */
    public static float triggerBarrierDamage(String spellId, float chargeScale) {
        float base = "jiuxiao_fenglei_yu".equals(ModSpells.normalizeId(spellId)) ? 650.0f : 520.0f;
        return SpellCharge.damage(base, chargeScale);
    }

    /**
     * Applies charge, then the shared spell damage helper, then a snapshot tier: 1.25 at 100, 1.15
     * at 75 and 1.0 otherwise. The result is divided by the caster's current thunder multiplier,
     * floored at 1. For example, snapshot 80 with a live multiplier of 1.2 gives damage × 1.15 /
     * 1.2, and a live multiplier below 1 leaves the damage undivided.
     */
    public static float damageWithSnapshot(LivingEntity caster, float base, String spellId,
                                            float chargeScale, float momentumSnapshot) {
        float damage = SpellDamageHelper.damage(caster, SpellCharge.damage(base, chargeScale),
                ModSpells.get(spellId));
        float liveMultiplier = GangtingXiaokongLu.thunderPowerMultiplier(caster);
        float snapshotMultiplier = momentumSnapshot >= 100.0f ? 1.25f
                : momentumSnapshot >= 75.0f ? 1.15f : 1.0f;
        return damage * snapshotMultiplier / Math.max(1.0f, liveMultiplier);
    }

    public static void thunderGust(ServerLevel level, LivingEntity caster, Vec3 center,
                                    double radius, double strength, float damage) {
        SpellImpactParticles.shockRing(level, center.m_82520_(0.0, 0.10, 0.0),
                ModParticles.METHOD_QI_WIND.get(), 0.65, 34, 0.30);
        // The search box is a cube of half-width radius around the point, not a sphere, so corner
        // targets farther than radius are included.
        for (LivingEntity target : level.m_6443_(LivingEntity.class,
                new AABB(center, center).m_82400_(radius),
                target -> target != caster && NpcProfile.isCombatEnemy(caster, target))) {
            // An intercepted target receives neither damage nor knockback.
            if (ForcefieldCenterBehavior.interceptAttackPath(caster, center,
                    target.m_20191_().m_82399_(), damage)) continue;
            // With zero damage the gust only pushes.
            if (damage > 0.0f) {
                CombatFeedbackEvents.hurtWithFlags(target, level.m_269111_().m_269104_(caster, caster), damage, 8);
            }
            Vec3 away = target.m_20182_().m_82546_(center);
            // A target standing exactly on the center has no direction away from it, so it is
            // pushed along +Z.
            if (away.m_82556_() < 1.0E-5) away = new Vec3(0, 0, 1);
            away = away.m_82541_();
            // The push is horizontal along the away direction, scaled by strength, with a fixed
            // upward component of 0.18.
            target.m_5997_(away.f_82479_ * strength, 0.18, away.f_82481_ * strength);
            target.f_19864_ = true;
        }
    }

    private static void emitCastingCorridor(ServerLevel level, Vec3 center, Vec3 axis,
                                            double radius, float momentum) {
        axis = axis.m_82556_() < 1.0E-6 ? new Vec3(0, 0, 1) : axis.m_82541_();
        Vec3 right = axis.m_82537_(new Vec3(0, 1, 0));
        if (right.m_82556_() < 1.0E-6) right = new Vec3(1, 0, 0);
        else right = right.m_82541_();
        Vec3 up = right.m_82537_(axis).m_82541_();
        // These are distances along the look axis for eight rings. The first three rings use 22
        // points and the rest use 16, and the radius grows per ring: with radius 0.58, ring 0 is
        // about 0.30 and ring 7 about 0.52.
        double[] corridor = {0.35, 1.5, 3.1, 5.3, 8.2, 11.8, 16.0, 20.5};
        for (int ring = 0; ring < corridor.length; ring++) {
            Vec3 ringCenter = center.m_82549_(axis.m_82490_(corridor[ring]));
            int points = ring < 3 ? 22 : 16;
            double ringRadius = radius * (0.52 + ring * 0.055);
            for (int i = 0; i < points; i++) {
                // Each ring is rotated by 0.42 radians more than the previous one. The particle
                // velocity is the negative radial direction times 0.035, so the corridor particles
                // drift inward toward the axis.
                double angle = Math.PI * 2.0 * i / points + ring * 0.42;
                Vec3 point = ringCenter.m_82549_(right.m_82490_(Math.cos(angle) * ringRadius))
                        .m_82549_(up.m_82490_(Math.sin(angle) * ringRadius));
                level.m_8767_((i + ring) % 3 == 0 ? ModParticles.METHOD_QI_THUNDER.get()
                                : ModParticles.METHOD_QI_WIND.get(),
                        point.f_82479_, point.f_82480_, point.f_82481_, 1,
                        -right.f_82479_ * Math.cos(angle) * 0.035 - up.f_82479_ * Math.sin(angle) * 0.035,
                        -right.f_82480_ * Math.cos(angle) * 0.035 - up.f_82480_ * Math.sin(angle) * 0.035,
                        -right.f_82481_ * Math.cos(angle) * 0.035 - up.f_82481_ * Math.sin(angle) * 0.035,
                        0.0);
            }
        }
        // The spark count is 8 + round(momentum / 10), clamped to 8..18; momentum 35 gives 8 + 4 =
        // 12.
        level.m_8767_(ParticleTypes.f_175830_, center.f_82479_, center.f_82480_, center.f_82481_,
                Mth.m_14045_(8 + Math.round(momentum / 10.0f), 8, 18),
                radius * 0.55, radius * 0.55, radius * 0.55, 0.12);
    }

    /**
     * Draws three rings stepping 0.22 along the axis with radii 0.42, 0.62 and 0.82. Only the
     * middle ring is thunder. The sparks number 6 + round(momentum / 15), clamped to 6..14, so
     * momentum 60 gives 10.
     */
    private static void emitDomainCasting(ServerLevel level, Vec3 center, Vec3 axis, float momentum) {
        for (int ring = 0; ring < 3; ring++) {
            emitAxisRing(level, center.m_82549_(axis.m_82541_().m_82490_(ring * 0.22)), axis,
                    0.42 + ring * 0.20, 24, ring == 1 ? ModParticles.METHOD_QI_THUNDER.get()
                            : ModParticles.METHOD_QI_WIND.get(), 0.025);
        }
        level.m_8767_(ParticleTypes.f_175830_, center.f_82479_, center.f_82480_, center.f_82481_,
                Mth.m_14045_(6 + Math.round(momentum / 15.0f), 6, 14),
                0.44, 0.44, 0.44, 0.09);
    }

    /**
     * Public end-of-flight burst for the bolt: four widening wind rings that push outward faster
     * as they grow. The burst is 28 sparks when momentum is 75 or more and 18 otherwise.
     */
    public static void finishLeixiao(ServerLevel level, Vec3 center, Vec3 axis, float momentum) {
        for (int ring = 0; ring < 4; ring++) {
            emitAxisRing(level, center.m_82549_(axis.m_82490_(ring * 0.14)), axis,
                    0.45 + ring * 0.28, 26, ModParticles.METHOD_QI_WIND.get(), 0.10 + ring * 0.025);
        }
        level.m_8767_(ParticleTypes.f_175830_, center.f_82479_, center.f_82480_, center.f_82481_,
                momentum >= 75.0f ? 28 : 18, 0.42, 0.42, 0.42, 0.14);
        level.m_5594_(null, BlockPos.m_274446_(center), GameApi.soundValue(SoundEvents.f_12521_),
                SoundSource.PLAYERS, 1.15f, 1.55f);
    }

    /**
     * Shared ring helper. It uses the same frame fallbacks as the trail, and each particle moves
     * along its own radial direction at outwardSpeed.
     */
    private static void emitAxisRing(ServerLevel level, Vec3 center, Vec3 axis, double radius,
                                      int points, ParticleOptions particle, double outwardSpeed) {
        Vec3 direction = axis.m_82556_() < 1.0E-6 ? new Vec3(0, 0, 1) : axis.m_82541_();
        Vec3 right = direction.m_82537_(new Vec3(0, 1, 0));
        if (right.m_82556_() < 1.0E-6) right = new Vec3(1, 0, 0);
        else right = right.m_82541_();
        Vec3 up = right.m_82537_(direction).m_82541_();
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2.0 * i / points;
            Vec3 radial = right.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
            Vec3 point = center.m_82549_(radial.m_82490_(radius));
            level.m_8767_(particle, point.f_82479_, point.f_82480_, point.f_82481_, 1,
                    radial.f_82479_ * outwardSpeed, radial.f_82480_ * outwardSpeed,
                    radial.f_82481_ * outwardSpeed, 0.0);
        }
    }

    /**
     * Endpoints closer than 1.0E-4 produce nothing, which avoids normalizing a zero vector.
     */
    private static void emitWindSpiral(ServerLevel level, Vec3 start, Vec3 end) {
        Vec3 line = end.m_82546_(start);
        double length = line.m_82553_();
        if (length < 1.0E-4) return;
        Vec3 axis = line.m_82541_();
        Vec3 right = axis.m_82537_(new Vec3(0, 1, 0));
        if (right.m_82556_() < 1.0E-6) right = new Vec3(1, 0, 0);
        else right = right.m_82541_();
        Vec3 up = right.m_82537_(axis).m_82541_();
        // There is roughly one sample per 0.18 blocks, with at least 12; a 3-block gap gives 17
        // samples and 18 points. The spiral makes 2.5 turns and its radius tapers from 0.18 at the
        // start to 0.081 at the end.
        int samples = Math.max(12, (int) Math.ceil(length / 0.18));
        for (int i = 0; i <= samples; i++) {
            double t = (double) i / samples;
            double angle = t * Math.PI * 5.0;
            double radius = 0.18 * (1.0 - t * 0.55);
            Vec3 point = start.m_82549_(line.m_82490_(t))
                    .m_82549_(right.m_82490_(Math.cos(angle) * radius))
                    .m_82549_(up.m_82490_(Math.sin(angle) * radius));
            level.m_8767_(ModParticles.METHOD_QI_WIND.get(), point.f_82479_, point.f_82480_,
                    point.f_82481_, 1, 0, 0, 0, 0);
        }
    }
}
