/*
 * Runs the server side of three water-and-ice techniques. Players enter through cast(ServerPlayer,
 * …) and mobs through cast(PathfinderMob, …), and both lead to castActor, which aims the cast and
 * spawns either a trigger projectile or an area entity. activateTriggeredSpell resolves the
 * projectile technique's hit: it freezes nearby water when the spot is wet, then damages, slows
 * and chills enemies in a box and plays impact effects. tickTriggerProjectile draws that
 * projectile's trail. triggerBarrierDamage and qiCostMultiplier give other code a per-technique
 * damage figure and an environment-scaled cost. The only shared state is the immutable id set.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.MethodTechniqueAreaEntity;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.entity.SpellImpactParticles;
import com.example.immortal_cultivation_mod.entity.SpellTriggerProjectileEntity;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * HanlanNingyuanJing 功法三招的服务端行为。第一招命中后负责冻结水面与范围减速。
 */
public final class HanlanTechniques {
    /**
     * Lookups compare against ModSpells.normalizeId output, so entries must already be in
     * normalized form; Set.of throws at class initialization if an entry is duplicated.
     */
    private static final Set<String> SPELLS = Set.of(
            "dongliu_suo",
            "cangyuan_hongliu",
            "hanyuan_fengjie"
    );

    private HanlanTechniques() {
    }

    /**
     * Normalizes the raw id itself, so callers may pass any spelling that normalizeId accepts.
     */
    public static boolean isTechnique(String id) {
        return SPELLS.contains(ModSpells.normalizeId(id));
    }

    /**
     * An unknown id fails silently, but a known id with the wrong active cultivation method also
     * sends the player the wrong-method message before returning false.
     */
    public static boolean canCast(ServerPlayer player, String rawId) {
        if (!isTechnique(rawId)) {
            return false;
        }
        if (!CultivationMethods.isHanlanNingyuanJing(ModAttachments.getData(player).activeCultivationMethod())) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.hanlan_wrong_method"), true);
            return false;
        }
        return true;
    }

    /**
     * Player entry point: after canCast passes, it casts with no notify target, so the aim comes
     * from the player's own facing; register sees the new entity before it is added to the level.
     */
    public static boolean cast(ServerPlayer player, String rawId, float power,
                               Consumer<Entity> register) {
        if (!canCast(player, rawId)) {
            return false;
        }
        return castActor(player, null, rawId, power, register);
    }

    /**
     * Mob entry point: gated by HanlanNingyuanJing.hasMethod rather than canCast, so no message is
     * sent; power is fixed at 1.0, register is a no-op and the target sets the aim.
     */
    public static boolean cast(PathfinderMob caster, LivingEntity target,
                               String rawId) {
        return HanlanNingyuanJing.hasMethod(caster)
                && castActor(caster, target, rawId, 1.0F, entity -> {
        });
    }

    /**
     * Returns the level's add-entity result, or false for an unknown id, a non-server level or a
     * null area entity; register and casting particles always run before the entity is added.
     */
    private static boolean castActor(LivingEntity caster, LivingEntity notifyTarget,
                                     String rawId, float power,
                                     Consumer<Entity> register) {
        String id = ModSpells.normalizeId(rawId);
        if (!SPELLS.contains(id) || !(caster.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        // With a target, the aim runs from the caster's eye to the centre of the target's bounding
        // box, normalized; without one it is the caster's normalized facing vector.
        Vec3 direction = notifyTarget == null
                ? caster.m_20154_().m_82541_()
                : notifyTarget.m_20191_().m_82399_()
                .m_82546_(caster.m_146892_())
                .m_82541_();
        // Sampled at the caster's block and passed only to the two area entities; the projectile
        // branch does not use it.
        float environmental = HanlanNingyuanJing.environmentalStrength(
                level, caster.m_20183_());
        if ("dongliu_suo".equals(id)) {
            SpellTriggerProjectileEntity frost = new SpellTriggerProjectileEntity(
                    level,
                    caster,
                    id,
                    power
            );
            // Spawns 0.72 blocks ahead of the eye along the aim and launches at speed 2.15 with
            // zero inaccuracy.
            Vec3 spawn = caster.m_146892_().m_82549_(direction.m_82490_(0.72));
            frost.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
            frost.m_6686_(
                    direction.f_82479_,
                    direction.f_82480_,
                    direction.f_82481_,
                    2.15F,
                    0.0F
            );
            register.accept(frost);
            castingVfx(level, caster, false);
            return level.m_7967_(frost);
        }
        if ("cangyuan_hongliu".equals(id)) {
            // Drops the vertical part so the torrent travels along the ground; an aim straight up
            // or down flattens to a squared length below 1e-6, e.g. (0,1,0) becomes (0,0,0), and
            // falls back to +Z.
            Vec3 flatDirection = new Vec3(
                    direction.f_82479_,
                    0.0,
                    direction.f_82481_
            );
            if (flatDirection.m_82556_() < 1.0E-6) {
                flatDirection = new Vec3(0.0, 0.0, 1.0);
            } else {
                flatDirection = flatDirection.m_82541_();
            }
            // Starts 3 above the caster with a range of 8, so blocks from caster+11 down to
            // caster-5 are scanned top-down; the origin is the centre of the block above the found
            // surface, pushed 1.25 blocks along the flat direction.
            BlockPos surface = findSurface(
                    level,
                    caster.m_20183_().m_6630_(3),
                    8
            );
            Vec3 origin = Vec3.m_82512_(surface.m_7494_())
                    .m_82549_(flatDirection.m_82490_(1.25));
            MethodTechniqueAreaEntity torrent = MethodTechniqueAreaEntity.create(
                    level,
                    caster,
                    MethodTechniqueAreaEntity.Kind.CANGYUAN_FLOOD,
                    origin,
                    flatDirection,
                    power,
                    environmental
            );
            // A null from create means nothing is registered, shown or spawned.
            if (torrent == null) {
                return false;
            }
            register.accept(torrent);
            castingVfx(level, caster, false);
            level.m_5594_(
                    null,
                    caster.m_20183_(),
                    SoundEvents.f_11778_,
                    SoundSource.PLAYERS,
                    1.15F,
                    0.72F
            );
            return level.m_7967_(torrent);
        }
        if (!"hanyuan_fengjie".equals(id)) {
            return false;
        }
        // Starts 4 above the caster with a range of 10, so caster+14 down to caster-6 is scanned;
        // the domain gets the full aim vector, not a flattened one.
        BlockPos surface = findSurface(
                level,
                caster.m_20183_().m_6630_(4),
                10
        );
        MethodTechniqueAreaEntity domain = MethodTechniqueAreaEntity.create(
                level,
                caster,
                MethodTechniqueAreaEntity.Kind.HANYUAN_DOMAIN,
                Vec3.m_82512_(surface.m_7494_()),
                direction,
                power,
                environmental
        );
        if (domain == null) {
            return false;
        }
        register.accept(domain);
        // Passing true adds the larger particle counts and the ground ring.
        castingVfx(level, caster, true);
        level.m_5594_(
                null,
                caster.m_20183_(),
                SoundEvents.f_11983_,
                SoundSource.PLAYERS,
                1.2F,
                0.62F
        );
        return level.m_7967_(domain);
    }

    /**
     * Only the first technique reacts; the impact centre is the hit target's position when there
     * is one, otherwise the reported hit position.
     */
    public static void activateTriggeredSpell(ServerLevel level, LivingEntity caster,
                                              String spellId, Vec3 hitPosition,
                                              LivingEntity directTarget,
                                              float power) {
        String id = ModSpells.normalizeId(spellId);
        if (!"dongliu_suo".equals(id)) {
            return;
        }
        Vec3 center = directTarget == null ? hitPosition
                : directTarget.m_20182_();
        BlockPos lock = BlockPos.m_274446_(center);
        // Because && binds tighter than ||, the hit counts as drenched if a present target stands
        // in water, or if the centre block or the block below it holds water.
        boolean drenched = directTarget != null
                && HanlanNingyuanJing.isStandingInWater(directTarget)
                || level.m_6425_(lock).m_205070_(FluidTags.f_13131_)
                || level.m_6425_(lock.m_7495_()).m_205070_(FluidTags.f_13131_);
        if (drenched) {
            // Freezes water within radius 4 of the target's block, or of the impact block when no
            // target was hit.
            HanlanNingyuanJing.freezeWaterAround(
                    level,
                    caster,
                    directTarget == null ? lock : directTarget.m_20183_(),
                    4
            );
        }
        // Half-extents are 4.5, 3, 4.5 when drenched and 2, 3, 2 otherwise, e.g. a dry hit
        // searches a 4 by 6 by 4 box.
        AABB area = new AABB(center, center)
                .m_82377_(
                        drenched ? 4.5 : 2.0,
                        3.0,
                        drenched ? 4.5 : 2.0
                );
        // The caster and non-enemies are excluded; when not drenched only the direct target
        // qualifies, so a dry hit with no target damages nobody but still plays the effects below.
        for (LivingEntity target : level.m_6443_(
                LivingEntity.class,
                area,
                victim -> victim != caster
                        && NpcProfile.isCombatEnemy(caster, victim)
                        && (victim == directTarget || drenched)
        )) {
            // A target whose straight path from the caster's eyes is intercepted by a forcefield
            // is skipped entirely, with no damage, effects or particles.
            if (ForcefieldCenterBehavior.interceptAttackPath(
                    caster,
                    caster.m_146892_(),
                    target.m_20191_().m_82399_(),
                    320.0F
            )) {
                continue;
            }
            // Standing in water counts as damp, so submerged is a stronger case of damp.
            boolean submerged = HanlanNingyuanJing.isStandingInWater(target);
            boolean damp = HanlanNingyuanJing.isDamp(target) || submerged;
            // Base damage is 320 when damp and 220 otherwise, scaled by SpellCharge.damage for
            // power and then passed through SpellDamageHelper for this spell.
            target.m_6469_(
                    level.m_269111_().m_269104_(caster, caster),
                    SpellDamageHelper.damage(caster,
                            SpellCharge.damage(damp ? 320.0F : 220.0F, power),
                            ModSpells.get("dongliu_suo")
                    )
            );
            // Damp targets get 80 ticks at amplifier 69, others 60 ticks at amplifier 44; the
            // flags give a non-ambient, visible effect with an icon.
            target.m_147207_(
                    new MobEffectInstance(
                            ModEffects.TECHNIQUE_SLOW.get(),
                            damp ? 80 : 60,
                            damp ? 69 : 44,
                            false,
                            true,
                            true
                    ),
                    caster
            );
            // Adds 20 to the frozen-tick counter, capped at the freeze threshold plus 80 when damp
            // or plus 35 when dry; e.g. counter 100, threshold 140, dry gives min(120, 175) = 120.
            target.m_146917_(Math.min(
                    target.m_146891_() + 20,
                    target.m_146888_() + (damp ? 80 : 35)
            ));
            // Damp targets are also frozen, for 30 ticks when submerged and 20 ticks otherwise.
            if (damp) {
                target.m_147207_(
                        new MobEffectInstance(
                                ModEffects.FROZEN.get(),
                                submerged ? 30 : 20,
                                0,
                                false,
                                true,
                                true
                        ),
                        caster
                );
            }
            level.m_8767_(
                    ModParticles.METHOD_QI_ICE.get(),
                    target.m_20185_(),
                    target.m_20186_() + target.m_20206_() * 0.35,
                    target.m_20189_(),
                    30,
                    0.32,
                    target.m_20206_() * 0.42,
                    0.32,
                    0.06
            );
            emitFreezeClimb(level, target, damp, submerged);
        }
        // The ring and burst play once per hit whether or not any target was affected, and they
        // are larger when drenched.
        SpellImpactParticles.shockRing(
                level,
                center.m_82520_(0, 0.1, 0),
                ModParticles.METHOD_QI_ICE.get(),
                0.7D,
                drenched ? 52 : 32,
                0.22D
        );
        level.m_8767_(
                ParticleTypes.f_175821_,
                center.f_82479_,
                center.f_82480_ + 0.4,
                center.f_82481_,
                drenched ? 65 : 38,
                drenched ? 2.8 : 1.1,
                0.8,
                drenched ? 2.8 : 1.1,
                0.08
        );
        level.m_5594_(
                null,
                BlockPos.m_274446_(center),
                SoundEvents.f_11983_,
                SoundSource.PLAYERS,
                1.0F,
                1.42F
        );
    }

    /**
     * Draws rising spirals of particles around one target; the three wetness tiers (submerged,
     * damp, dry) set the ring, vein count, climb height and step count.
     */
    private static void emitFreezeClimb(ServerLevel level, LivingEntity target,
                                        boolean damp, boolean submerged) {
        Vec3 base = target.m_20182_().m_82520_(0, 0.08, 0);
        SpellImpactParticles.shockRing(
                level,
                base,
                submerged
                        ? ModParticles.METHOD_QI_WATER.get()
                        : ModParticles.METHOD_QI_ICE.get(),
                submerged ? 1.35D : damp ? 0.82D : 0.52D,
                submerged ? 44 : damp ? 32 : 22,
                0.08D
        );
        // Dry targets get 4 veins, damp ones 7 and submerged ones 9, rising to 46%, 72% and 90% of
        // the target's height.
        int veins = submerged ? 9 : damp ? 7 : 4;
        double climbHeight = target.m_20206_()
                * (submerged ? 0.9 : damp ? 0.72 : 0.46);
        for (int vein = 0; vein < veins; vein++) {
            // Veins are spaced evenly round the circle plus 0.23 radians each, e.g. with 4 veins
            // vein 1 starts at π/2 + 0.23; odd veins sit 0.1 of the width further out.
            double yaw = vein * Math.PI * 2 / veins
                    + vein * 0.23;
            double radius = target.m_20205_()
                    * (0.38 + (vein & 1) * 0.1);
            int steps = submerged ? 9 : 6;
            for (int step = 0; step < steps; step++) {
                // Progress runs from 0 at the feet to 1 at the top; the Math.max keeps the
                // division valid if steps were ever 1.
                double progress = step / (double) Math.max(
                        1,
                        steps - 1
                );
                double swirl = yaw + progress
                        * (damp ? 0.55 : 0.25);
                // The radius shrinks to 66% at the top while the angle twists by up to 0.55
                // radians when damp or 0.25 when dry.
                Vec3 node = base.m_82520_(
                        Math.cos(swirl)
                                * radius
                                * (1.0 - progress * 0.34),
                        climbHeight * progress,
                        Math.sin(swirl)
                                * radius
                                * (1.0 - progress * 0.34)
                );
                // Every third node uses the vanilla particle and the rest use the ice particle.
                level.m_8767_(
                        step % 3 == 0
                                ? ParticleTypes.f_175821_
                                : ModParticles.METHOD_QI_ICE.get(),
                        node.f_82479_,
                        node.f_82480_,
                        node.f_82481_,
                        1,
                        0,
                        0,
                        0,
                        0
                );
            }
        }
        // Damp targets get an extra burst centred at 55% of the climb height.
        if (damp) {
            level.m_8767_(
                    ParticleTypes.f_123754_,
                    target.m_20185_(),
                    target.m_20186_()
                            + climbHeight * 0.55,
                    target.m_20189_(),
                    submerged ? 34 : 20,
                    target.m_20205_() * 0.42,
                    climbHeight * 0.38,
                    target.m_20205_() * 0.42,
                    0.08
            );
        }
    }

    /**
     * For the projectile technique only, it emits five particles across the flight path, 0.12
     * blocks apart, with the ice particle on the centre lane.
     */
    public static void tickTriggerProjectile(SpellTriggerProjectileEntity projectile) {
        if (!"dongliu_suo".equals(projectile.spellId())
                || !(projectile.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Vec3 velocity = projectile.m_20184_();
        // A near-zero velocity falls back to +Z so the trail direction is always defined.
        Vec3 direction = velocity.m_82556_() < 1.0E-6
                ? new Vec3(0, 0, 1)
                : velocity.m_82541_();
        // The side vector is the flight direction crossed with up; vertical flight makes it near
        // zero, and it then falls back to +X.
        Vec3 side = direction.m_82537_(new Vec3(0, 1, 0));
        side = side.m_82556_() < 1.0E-6
                ? new Vec3(1, 0, 0)
                : side.m_82541_();
        for (int lane = -2; lane <= 2; lane++) {
            Vec3 point = projectile.m_20182_()
                    .m_82549_(side.m_82490_(lane * 0.12));
            level.m_8767_(
                    lane == 0
                            ? ModParticles.METHOD_QI_ICE.get()
                            : ParticleTypes.f_175821_,
                    point.f_82479_,
                    point.f_82480_,
                    point.f_82481_,
                    1,
                    -direction.f_82479_ * 0.02,
                    -0.005,
                    -direction.f_82481_ * 0.02,
                    0
            );
        }
    }

    /**
     * Bases are 320, 420 and 180 for the three ids and 0 for any other, all scaled by
     * SpellCharge.damage, so an unknown id yields whatever that helper returns for a base of 0.
     */
    public static float triggerBarrierDamage(String rawId, float power) {
        String id = ModSpells.normalizeId(rawId);
        float base;
        if ("dongliu_suo".equals(id)) {
            base = 320.0F;
        } else if ("cangyuan_hongliu".equals(id)) {
            base = 420.0F;
        } else if ("hanyuan_fengjie".equals(id)) {
            base = 180.0F;
        } else {
            base = 0.0F;
        }
        return SpellCharge.damage(base, power);
    }

    /**
     * Tiered discount from environmental strength: at least 0.80 gives 0.70, at least 0.40 gives
     * 0.80, at least 0.15 gives 0.90, else 1.0, e.g. 0.5 gives 0.80; a non-server level always
     * gives 1.0.
     */
    public static float qiCostMultiplier(LivingEntity caster) {
        if (!(caster.m_9236_() instanceof ServerLevel level)) {
            return 1.0F;
        }
        float environmental = HanlanNingyuanJing.environmentalStrength(
                level, caster.m_20183_());
        if (environmental >= 0.80F) {
            return 0.70F;
        }
        if (environmental >= 0.40F) {
            return 0.80F;
        }
        if (environmental >= 0.15F) {
            return 0.90F;
        }
        return 1.0F;
    }

    /**
     * Scans 2*verticalSearch+1 blocks from the top down and returns the first one that is not air,
     * holds no fluid and has a sturdy top face, which is the highest such block in range; if none
     * is found it returns the block below start.
     */
    private static BlockPos findSurface(ServerLevel level, BlockPos start,
                                        int verticalSearch) {
        for (int dy = verticalSearch; dy >= -verticalSearch; dy--) {
            BlockPos candidate = start.m_7918_(0, dy, 0);
            BlockState state = level.m_8055_(candidate);
            if (!state.m_60795_()
                    && state.m_60819_().m_76178_()
                    && state.m_60783_(level, candidate, Direction.UP)) {
                return candidate;
            }
        }
        return start.m_7495_();
    }

    /**
     * Bursts water and ice particles at the centre of the caster's bounding box, with 16 and 18
     * particles normally or 30 and 38 for the domain, plus a ring at the caster's feet for the
     * domain.
     */
    private static void castingVfx(ServerLevel level, LivingEntity caster,
                                   boolean domain) {
        Vec3 center = caster.m_20191_().m_82399_();
        level.m_8767_(
                ModParticles.METHOD_QI_WATER.get(),
                center.f_82479_,
                center.f_82480_,
                center.f_82481_,
                domain ? 30 : 16,
                0.52,
                0.75,
                0.52,
                0.05
        );
        level.m_8767_(
                ModParticles.METHOD_QI_ICE.get(),
                center.f_82479_,
                center.f_82480_,
                center.f_82481_,
                domain ? 38 : 18,
                0.58,
                0.85,
                0.58,
                0.055
        );
        if (domain) {
            SpellImpactParticles.shockRing(
                    level,
                    caster.m_20182_().m_82520_(0, 0.1, 0),
                    ModParticles.METHOD_QI_ICE.get(),
                    0.8D,
                    50,
                    0.28
            );
        }
    }
}
