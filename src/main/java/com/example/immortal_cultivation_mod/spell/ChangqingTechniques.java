/*
 * Casts the two Changqing techniques, wanmu_sheng and qingteng_fu, for players and pathfinding
 * mobs. Players go through canCast, which requires the method and, for wanmu_sheng, that the
 * player owns no growth area nearby; mobs only need the method. wanmu_sheng spawns a growth area
 * on the surface under the caster, passing in the player's life force, or 60 for mobs. qingteng_fu
 * fires a trigger projectile that leaves a particle trail in tickTriggerProjectile, and
 * activateTriggeredSpell turns an impact point or hit target into a vine area on the surface below
 * it.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.entity.MethodTechniqueAreaEntity;
import com.example.immortal_cultivation_mod.entity.SpellTriggerProjectileEntity;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public final class ChangqingTechniques {
    /**
     * Holds normalized ids; every lookup normalizes the incoming id first.
     */
    private static final Set<String> SPELLS = Set.of(
            "wanmu_sheng",
            "qingteng_fu"
    );

    private ChangqingTechniques() {}

    public static boolean isTechnique(String spellId) {
        return SPELLS.contains(ModSpells.normalizeId(spellId));
    }

    public static boolean canCast(ServerPlayer player, String spellId) {
        if (!isTechnique(spellId)) {
            return false;
        }
        if (!ChangqingJue.hasMethod(player)) {
            player.m_5661_(Component.m_237115_(
                    "message.immortal_cultivation_mod.changqing_wrong_method"), true);
            return false;
        }
        // Casting fails while this player already owns a growth area inside their bounding box
        // grown by 10, so growth fields do not stack.
        if ("wanmu_sheng".equals(ModSpells.normalizeId(spellId))) {
            return player.m_284548_().m_6443_(MethodTechniqueAreaEntity.class,
                    player.m_20191_().m_82400_(10d),
                    area -> area.kind() == MethodTechniqueAreaEntity.Kind.CHANGQING_GROWTH
                            && area.forcefieldOwner() == player)
                    .isEmpty();
        }
        return true;
    }

    public static boolean cast(ServerPlayer player, String spellId, float chargeScale,
                               java.util.function.Consumer<Entity> projectileHook) {
        if (!canCast(player, spellId)) {
            return false;
        }
        return castActor(player, null, spellId, chargeScale, projectileHook);
    }

    /**
     * Mobs skip canCast, so neither the growth-area limit nor the wrong-method message applies to
     * them; the projectile hook does nothing.
     */
    public static boolean cast(PathfinderMob caster, LivingEntity target, String spellId) {
        return ChangqingJue.hasMethod(caster)
                && castActor(caster, target, spellId, 1f, entity -> {});
    }

    private static boolean castActor(LivingEntity caster, LivingEntity target, String spellId,
                                     float chargeScale,
                                     java.util.function.Consumer<Entity> projectileHook) {
        if (!(caster.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        String normalized = ModSpells.normalizeId(spellId);
        if ("wanmu_sheng".equals(normalized)) {
            // Searches from 3 blocks above the caster down 8 blocks for ground and places the
            // field on the block above it.
            BlockPos ground = findSurface(level, caster.m_20183_().m_6630_(3), 8);
            MethodTechniqueAreaEntity field = MethodTechniqueAreaEntity.create(level, caster,
                    MethodTechniqueAreaEntity.Kind.CHANGQING_GROWTH, Vec3.m_82512_(ground.m_7494_()),
                    caster.m_20154_(), chargeScale,
                    caster instanceof ServerPlayer player ? ChangqingJue.lifeForce(player) : 60f);
            if (field == null) {
                return false;
            }
            // The hook receives the field before the level adds it.
            projectileHook.accept(field);
            castingVfx(level, caster, true);
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_144057_,
                    SoundSource.PLAYERS, 1.1f, 0.82f);
            return level.m_7967_(field);
        }
        if ("qingteng_fu".equals(normalized)) {
            // Aims along the caster's look vector, or at the centre of the target's bounding box
            // when a target is given.
            Vec3 direction = target == null ? caster.m_20154_().m_82541_()
                    : target.m_20191_().m_82399_().m_82546_(caster.m_146892_()).m_82541_();
            SpellTriggerProjectileEntity projectile =
                    new SpellTriggerProjectileEntity(level, caster, normalized, chargeScale);
            // Starts 0.72 blocks ahead along the aim and launches at speed 1.85 with no spread.
            Vec3 start = caster.m_146892_().m_82549_(direction.m_82490_(0.72d));
            projectile.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
            projectile.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, 1.85f, 0f);
            projectileHook.accept(projectile);
            castingVfx(level, caster, false);
            return level.m_7967_(projectile);
        }
        return false;
    }

    public static void activateTriggeredSpell(ServerLevel level, LivingEntity caster, String spellId,
                                              Vec3 impact, LivingEntity hitTarget, float chargeScale) {
        if (!"qingteng_fu".equals(ModSpells.normalizeId(spellId))) {
            return;
        }
        // Vines go at the hit target's position if there is one, else at the impact point; the
        // surface search starts 3 blocks above and goes 9 down.
        Vec3 target = hitTarget == null ? impact : hitTarget.m_20182_();
        BlockPos ground = findSurface(level, BlockPos.m_274446_(target).m_6630_(3), 9);
        MethodTechniqueAreaEntity vines = MethodTechniqueAreaEntity.create(level, caster,
                MethodTechniqueAreaEntity.Kind.CHANGQING_VINES, Vec3.m_82512_(ground.m_7494_()),
                caster.m_20154_(), chargeScale, 1f);
        if (vines != null) {
            level.m_7967_(vines);
            level.m_5594_(null, ground, SoundEvents.f_144209_, SoundSource.PLAYERS,
                    1.0f, 0.74f);
        }
    }

    public static void tickTriggerProjectile(SpellTriggerProjectileEntity projectile) {
        if (!"qingteng_fu".equals(projectile.spellId()) || !(projectile.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Vec3 motion = projectile.m_20184_();
        // Falls back to +Z when the projectile is nearly still, and the side vector falls back to
        // +X when flight is straight up or down, where the cross product with up vanishes.
        Vec3 direction = motion.m_82556_() < 1.0e-6d ? new Vec3(0d, 0d, 1d) : motion.m_82541_();
        Vec3 side = direction.m_82537_(new Vec3(0d, 1d, 0d));
        if (side.m_82556_() < 1.0e-6d) {
            side = new Vec3(1d, 0d, 0d);
        } else {
            side = side.m_82541_();
        }
        // Three trails spaced 0.11 apart sideways drift against the flight direction, and the
        // outer two rise slightly faster.
        for (int i = -1; i <= 1; i++) {
            Vec3 point = projectile.m_20182_().m_82549_(side.m_82490_(i * 0.11d));
            // A count of 0 makes the offsets act as the particle's motion.
            level.m_8767_(ModParticles.METHOD_QI_WOOD.get(), point.f_82479_, point.f_82480_, point.f_82481_, 0,
                    -direction.f_82479_ * 0.018d, 0.004d + Math.abs(i) * 0.003d,
                    -direction.f_82481_ * 0.018d, 1.0d);
        }
    }

    /**
     * Only qingteng_fu deals barrier damage, from a base of 80 scaled by SpellCharge.damage with
     * the charge.
     */
    public static float triggerBarrierDamage(String spellId, float chargeScale) {
        return "qingteng_fu".equals(ModSpells.normalizeId(spellId))
                ? SpellCharge.damage(80f, chargeScale)
                : 0f;
    }

    private static BlockPos findSurface(ServerLevel level, BlockPos origin, int search) {
        // Scans top-down from the origin to search below, so the highest qualifying surface
        // wins; if none qualifies, the block under the origin is used.
        for (int offset = 0; offset >= -search; offset--) {
            BlockPos ground = origin.m_7918_(0, offset, 0);
            var state = level.m_8055_(ground);
            // A block qualifies when it is not air, holds no fluid and has a sturdy top face.
            if (!state.m_60795_()
                    && state.m_60819_().m_76178_()
                    && state.m_60783_(level, ground, Direction.UP)) {
                return ground;
            }
        }
        return origin.m_7495_();
    }

    /**
     * Growth casts get 30 wood particles plus 8 yang particles; projectile casts get only 16 wood
     * particles.
     */
    private static void castingVfx(ServerLevel level, LivingEntity caster, boolean growth) {
        Vec3 center = caster.m_20191_().m_82399_();
        level.m_8767_(ModParticles.METHOD_QI_WOOD.get(), center.f_82479_, center.f_82480_,
                center.f_82481_, growth ? 30 : 16, 0.55d, 0.75d, 0.55d, 0.045d);
        if (growth) {
            level.m_8767_(ModParticles.METHOD_QI_YANG.get(), center.f_82479_, center.f_82480_,
                    center.f_82481_, 8, 0.38d, 0.6d, 0.38d, 0.025d);
        }
    }
}
