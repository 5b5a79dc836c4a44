/*
 * Fires a gravity-free smoke projectile whose entity hit applies a timed effect. On the server
 * each tick refreshes its NPC ownership marking and removes it if NpcProfile reports it orphaned,
 * before the base update can move it. On the client it emits four jittered smoke particles plus
 * one more particle at its centre each tick. Any impact shows smoke particles and removes it on
 * the server; only entity hits have an extra effect, while block hits just end the flight.
 */
package com.example.immortal_cultivation_mod.entity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public class SmokeProjectileEntity extends ThrowableItemProjectile {
    public SmokeProjectileEntity(EntityType<? extends ThrowableItemProjectile> entityType, Level level) {
        super(entityType, level);
        this.m_20242_(true);
    }

    /**
     * Marks NPC ownership at firing time, before the first tick.
     */
    public SmokeProjectileEntity(Level level, LivingEntity shooter) {
        super(ModEntities.SMOKE_PROJECTILE.get(), shooter, level);
        NpcProfile.markNpcOwnedEffect(this, shooter);
        this.m_20242_(true);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42403_;
    }

    @Override
    public void m_8119_() {
        this.m_20242_(true);
        // Ownership checks run only on the server; the client only draws particles.
        if (!this.m_9236_().f_46443_) {
            Entity owner = m_19749_();
            NpcProfile.markNpcOwnedEffect(this, owner);
            if (NpcProfile.isOrphanedNpcEffect(this, owner)) {
                this.m_146870_();
                return;
            }
        }
        // The base update runs after the orphan check, so an orphaned projectile is gone before it
        // can move or hit.
        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            // Each particle is offset by up to ±0.175 on every axis and drifts upward at 0.01.
            for (int i = 0; i < 4; i++) {
                this.m_9236_().m_7106_(ParticleTypes.f_123755_,
                        this.m_20185_() + (this.f_19796_.m_188500_() - 0.5) * 0.35,
                        this.m_20186_() + (this.f_19796_.m_188500_() - 0.5) * 0.35,
                        this.m_20189_() + (this.f_19796_.m_188500_() - 0.5) * 0.35,
                        0.0, 0.01, 0.0);
            }
            this.m_9236_().m_7106_(ParticleTypes.f_123777_,
                    this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    0.0, 0.01, 0.0);
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        // The base call runs the entity handler first, then the server shows impact smoke and
        // removes the projectile.
        super.m_6532_(result);
        if (!this.m_9236_().f_46443_) {
            if (this.m_9236_() instanceof ServerLevel serverLevel) {
                SpellImpactParticles.smoke(serverLevel, result.m_82450_());
            }
            this.m_146870_();
        }
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        // Hits need both the NPC ownership rule and the default target rule to allow the entity.
        return NpcProfile.canNpcEffectHit(this, m_19749_(), entity) && super.m_5603_(entity);
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        // A hit that does not resolve to a living entity applies no effect.
        LivingEntity living = ModelBonePartEntity.resolveLiving(result.m_82443_());
        if (living != null) {
            // 200 ticks is 10 seconds at the standard 20 ticks per second; amplifier 0 is the
            // effect's lowest level.
            living.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 200, 0));
        }
    }
}
