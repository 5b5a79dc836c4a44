/*
 * Defines a fireball that ignores gravity, expires after MAX_LIFETIME and explodes on any hit. The
 * explosion finds living entities within EXPLOSION_RADIUS and scales damage by distance. Each
 * target is checked against the forcefield on its own, then damaged, ignited and knocked back.
 * When the owner is a flame lizard, blocks around the blast are broken, and the fireball then
 * shows particles, plays a sound and removes itself.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class CrimsonFlameFireballEntity extends ThrowableItemProjectile {
    /**
     * Used for the box query, for the spherical distance cutoff and for the damage falloff.
     */
    private static final double EXPLOSION_RADIUS = 2.6D;
    private static final float CENTER_DAMAGE = 150.0F;
    /**
     * Value of f_19797_ past which the fireball removes itself where f_46443_ is clear.
     */
    private static final int MAX_LIFETIME = 120;

    public CrimsonFlameFireballEntity(EntityType<? extends ThrowableItemProjectile> entityType, Level level) {
        super(entityType, level);
        this.m_20242_(true);
    }

    public CrimsonFlameFireballEntity(Level level, LivingEntity owner) {
        super(ModEntities.CRIMSON_FLAME_FIREBALL.get(), owner, level);
        this.m_20242_(true);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42613_;
    }

    @Override
    public void m_8119_() {
        // Set again on every update before the superclass runs, not only in the constructors.
        this.m_20242_(true);
        super.m_8119_();
        if (!this.m_9236_().f_46443_ && this.f_19797_ > MAX_LIFETIME) {
            this.m_146870_();
            return;
        }
        if (this.m_9236_().f_46443_) {
            Vec3 movement = this.m_20184_();
            this.m_9236_().m_7106_(ParticleTypes.f_123744_, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    -movement.f_82479_ * 0.05D, -movement.f_82480_ * 0.05D, -movement.f_82481_ * 0.05D);
            // A second particle is offset back along the motion by 0.15 and given no velocity.
            this.m_9236_().m_7106_(ParticleTypes.f_123762_, this.m_20185_() - movement.f_82479_ * 0.15D,
                    this.m_20186_() - movement.f_82480_ * 0.15D, this.m_20189_() - movement.f_82481_ * 0.15D, 0.0D, 0.0D, 0.0D);
            // A third particle type appears when f_19797_ is a multiple of 3.
            if (this.f_19797_ % 3 == 0) {
                this.m_9236_().m_7106_(ParticleTypes.f_123756_, this.m_20185_(), this.m_20186_(), this.m_20189_(), 0.0D, 0.0D, 0.0D);
            }
        }
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        Entity target = ModelBonePartEntity.resolveParent(entity);
        // Unlike the dragon scale, only the owner and flame lizards are excluded, so flood dragons
        // can be hit.
        return target != this.m_19749_() && !(target instanceof CrimsonScaleFlameLizardEntity) && super.m_5603_(entity);
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // Returns early on a level that is not a ServerLevel, or when m_6084_ reports false.
        if (!(this.m_9236_() instanceof ServerLevel serverLevel) || !this.m_6084_()) {
            return;
        }
        Vec3 center = result.m_82450_();
        // A cube with half-width EXPLOSION_RADIUS around the hit point; the distance check below
        // trims its corners off to a sphere.
        AABB area = new AABB(center, center).m_82400_(EXPLOSION_RADIUS);
        Entity owner = this.m_19749_();
        for (LivingEntity target : serverLevel.m_6443_(LivingEntity.class, area,
                living -> living.m_6084_() && living != owner && !(living instanceof CrimsonScaleFlameLizardEntity))) {
            // Distance is measured from the target's mid-height (position raised by half of
            // m_20206_) to the blast centre.
            double distance = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D).m_82554_(center);
            if (distance > EXPLOSION_RADIUS) {
                continue;
            }
            // Damage falls off with distance from the blast center, down to a quarter.
            float distanceScale = (float) Math.max(0.25D, 1.0D - distance / EXPLOSION_RADIUS);
            // At distance 1.3 the scale is 1 - 1.3/2.6 = 0.5, giving 75 damage; at 2.2 the scale
            // is about 0.15, raised to 0.25, giving 37.5 damage.
            float damage = CENTER_DAMAGE * distanceScale;
            Entity policySource = owner == null ? this : owner;
            Vec3 attackOrigin = owner == null ? center : owner.m_20191_().m_82399_();
            // An intercepted target is skipped, while the loop goes on to the other targets.
            if (ForcefieldCenterBehavior.interceptAttackPath(policySource, attackOrigin, target.m_20191_().m_82399_(), damage)) {
                continue;
            }
            target.m_6469_(this.m_269291_().m_269390_(this, owner), damage);
            GameApi.igniteForSeconds(target, 5.0F);
            Vec3 away = target.m_20182_().m_82546_(center);
            // Strength is 0.9 times the same scale (0.45 at half scale), with the negated x and z
            // of the offset from the centre to the target.
            target.m_147240_(0.9D * distanceScale, -away.f_82479_, -away.f_82481_);
        }
        if (owner instanceof CrimsonScaleFlameLizardEntity lizard) {
            // Blocks are broken only when the owner is a flame lizard, after all damage has been
            // applied.
            BeastMoveBlockBreaker.breakSphere(serverLevel, lizard, center, 2.4D, 1.8D, 24, 6.0F);
        }
        serverLevel.m_8767_(ParticleTypes.f_123812_, center.f_82479_, center.f_82480_, center.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        serverLevel.m_8767_(ParticleTypes.f_123744_, center.f_82479_, center.f_82480_, center.f_82481_, 48, 0.85D, 0.85D, 0.85D, 0.12D);
        serverLevel.m_8767_(ParticleTypes.f_123756_, center.f_82479_, center.f_82480_, center.f_82481_, 18, 0.65D, 0.65D, 0.65D, 0.08D);
        serverLevel.m_5594_(null, this.m_20183_(), GameApi.soundValue(SoundEvents.f_11913_), SoundSource.HOSTILE, 0.9F, 1.25F);
        this.m_146870_();
    }
}
