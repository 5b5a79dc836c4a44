/*
 * A crystal shard that only hurts players and cultivation NPCs. It damages them directly and in a
 * small splash, and each blow is checked against forcefields. An entity hit deals direct damage
 * and a daze, splashes the nearby targets, and removes the shard at once. A block hit first asks
 * whether a forcefield blocks the owner's route to the impact point. If it does, the shard
 * fizzles. If not, it splashes, then sticks to the face for 45 ticks and is removed. A shard still
 * in flight is removed after more than 100 ticks.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class KongmingCrystalProjectileEntity extends ThrowableItemProjectile {
    private static final float DIRECT_DAMAGE = 85.0F;
    private static final float SPLASH_DAMAGE = 55.0F;
    /**
     * Used both for the query box (3.3 blocks across) and for the exact check on squared distance,
     * 1.65² = 2.7225.
     */
    private static final double SPLASH_RADIUS = 1.65D;
    private static final int STUCK_LIFETIME = 45;

    /**
     * While this is set, the tick skips all movement and collision, and the shard only stays in
     * place and counts down.
     */
    private boolean stuck;
    private int stuckTicks;

    public KongmingCrystalProjectileEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public KongmingCrystalProjectileEntity(Level level, LivingEntity shooter) {
        super(ModEntities.KONGMING_CRYSTAL_PROJECTILE.get(), shooter, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.KONGMING_STONE.get();
    }

    @Override
    public void m_8119_() {
        // A stuck shard is frozen each tick: no gravity, no physics, and no motion. This keeps it
        // from drifting off the face it landed on.
        if (this.stuck) {
            this.m_20242_(true);
            this.f_19794_ = true;
            this.m_20256_(Vec3.f_82478_);
            // Only the server counts and removes the shard, so removal happens on the 45th stuck
            // tick.
            if (!this.m_9236_().f_46443_ && ++this.stuckTicks >= STUCK_LIFETIME) {
                this.m_146870_();
            }
            return;
        }

        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            this.m_9236_().m_7106_(ModParticles.METHOD_QI_YIN.get(), this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    0.0D, -0.015D, 0.0D);
            // The second particle type is spawned only on even tick counts, which halves how often
            // it appears.
            if ((this.f_19797_ & 1) == 0) {
                this.m_9236_().m_7106_(ParticleTypes.f_123760_, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                        (this.f_19796_.m_188500_() - 0.5D) * 0.08D, 0.01D,
                        (this.f_19796_.m_188500_() - 0.5D) * 0.08D);
            }
        } else if (this.f_19797_ > 100) {
            // The server alone enforces the 100-tick limit on flight. This branch is never reached
            // once the shard is stuck, because that path returns earlier.
            this.m_146870_();
        }
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        // The shard ignores its own owner and any KongmingBeetleEntity, and otherwise collides
        // only with players and CultivationNpc entities, judged on the resolved parent.
        Entity resolved = ModelBonePartEntity.resolveParent(entity);
        return resolved != this.m_19749_()
                && !(resolved instanceof KongmingBeetleEntity)
                && (resolved instanceof Player || resolved instanceof CultivationNpc)
                && super.m_5603_(entity);
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        // Entity hits are handled only on the server. The client copy waits for the server to
        // remove the shard.
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        LivingEntity direct = ModelBonePartEntity.resolveLiving(result.m_82443_());
        Vec3 impact = result.m_82450_();
        // Direct damage of 85 and a 10-tick daze are applied only if no forcefield intercepts the
        // owner's attack path. The splash and the removal happen either way.
        if (direct != null && canDamage(level, direct, DIRECT_DAMAGE)) {
            direct.m_6469_(this.m_269291_().m_269390_(this, this.m_19749_()), DIRECT_DAMAGE);
            direct.m_7292_(new MobEffectInstance(ModEffects.DAZE.get(), 10, 0, false, true, true));
        }
        // The direct target is passed in so the splash skips it and it is not hit twice.
        this.damageSplash(level, impact, direct);
        this.finishImpact(level, impact);
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        // On the client the shard only sticks, so that its local copy freezes at the same spot
        // while the server handles damage and effects.
        if (!(this.m_9236_() instanceof ServerLevel level)) {
            this.stickAt(result);
            return;
        }
        Vec3 impact = result.m_82450_();
        // If a forcefield blocks the route from the owner's centre to the impact point, the shard
        // shows the blocked effect and is removed without splashing or sticking.
        if (this.routeBlocked(impact)) {
            blockedImpact(level, impact);
            this.m_146870_();
            return;
        }
        this.damageSplash(level, impact, null);
        impactParticles(level, impact);
        level.m_5594_(null, result.m_82425_(), SoundEvents.f_144245_, SoundSource.HOSTILE, 0.8F,
                0.65F + this.f_19796_.m_188501_() * 0.2F);
        this.stickAt(result);
    }

    private void damageSplash(ServerLevel level, Vec3 impact, LivingEntity direct) {
        // The box query is only a quick first pass. The loop then keeps only targets whose
        // bounding box comes within SPLASH_RADIUS of the impact point.
        AABB area = new AABB(impact, impact).m_82400_(SPLASH_RADIUS);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area, candidate ->
                candidate != direct && candidate != this.m_19749_()
                        && (candidate instanceof Player || candidate instanceof CultivationNpc))) {
            // Distance is measured to the nearest point of the target's box rather than to its
            // feet, so large bodies at the edge of the area are still caught.
            if (target.m_20191_().m_272282_(impact) > SPLASH_RADIUS * SPLASH_RADIUS) continue;
            if (canDamage(level, target, SPLASH_DAMAGE)) {
                target.m_6469_(this.m_269291_().m_269390_(this, this.m_19749_()), SPLASH_DAMAGE);
                Vec3 away = target.m_20182_().m_82546_(impact);
                // Passing the negated offset makes the knockback push the target away from the
                // impact point, with a strength of 0.55.
                target.m_147240_(0.55D, -away.f_82479_, -away.f_82481_);
            }
        }
    }

    private boolean canDamage(ServerLevel level, LivingEntity target, float damage) {
        Entity owner = this.m_19749_();
        // Without an owner, the shard itself becomes the attack source.
        Entity source = owner != null ? owner : this;
        // With no owner, the attack origin is taken as the shard's position minus one tick of
        // velocity, which is roughly where it was on the previous tick.
        Vec3 origin = owner != null ? owner.m_20191_().m_82399_() : this.m_20182_().m_82546_(this.m_20184_());
        return !ForcefieldCenterBehavior.interceptAttackPath(source, origin, target.m_20191_().m_82399_(), damage);
    }

    private boolean routeBlocked(Vec3 destination) {
        // False whenever the owner is missing or not a living entity, so such shards never fizzle
        // this way.
        return this.m_19749_() instanceof LivingEntity owner && CenterEffectSupport.isForcefieldRouteBlocked(owner, owner.m_20191_().m_82399_(), destination);
    }

    private void stickAt(BlockHitResult result) {
        // The shard is moved 0.06 blocks out along the hit face's normal, so it rests just outside
        // the block instead of inside it.
        Vec3 normal = Vec3.m_82528_(result.m_82434_().m_122436_()).m_82490_(0.06D);
        Vec3 position = result.m_82450_().m_82549_(normal);
        this.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        this.m_20256_(Vec3.f_82478_);
        this.m_20242_(true);
        this.f_19794_ = true;
        this.stuck = true;
        this.stuckTicks = 0;
    }

    /**
     * Plays the impact particles and sound at the shard's block position, then removes the shard.
     * Only entity hits use this path.
     */
    private void finishImpact(ServerLevel level, Vec3 impact) {
        impactParticles(level, impact);
        level.m_5594_(null, this.m_20183_(), SoundEvents.f_144050_, SoundSource.HOSTILE, 1.0F,
                0.72F + this.f_19796_.m_188501_() * 0.2F);
        this.m_146870_();
    }

    private void blockedImpact(ServerLevel level, Vec3 impact) {
        level.m_8767_(ParticleTypes.f_123789_, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                10, 0.2D, 0.2D, 0.2D, 0.05D);
        level.m_5594_(null, this.m_20183_(), GameApi.soundValue(SoundEvents.f_12377_), SoundSource.HOSTILE,
                0.45F, 1.65F);
    }

    private void impactParticles(ServerLevel level, Vec3 impact) {
        level.m_8767_(ModParticles.METHOD_QI_YIN.get(), impact.f_82479_, impact.f_82480_, impact.f_82481_,
                24, 0.65D, 0.35D, 0.65D, 0.055D);
        level.m_8767_(ParticleTypes.f_123760_, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                30, 0.75D, 0.45D, 0.75D, 0.18D);
        level.m_8767_(ParticleTypes.f_123810_, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                8, 0.35D, 0.25D, 0.35D, 0.045D);
    }
}
