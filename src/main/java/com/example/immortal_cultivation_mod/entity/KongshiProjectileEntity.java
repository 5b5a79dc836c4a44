/*
 * A weightless bolt that leaves a particle trail. When a server player fires it into an
 * undead-servant-type living entity, it tames that entity for the caster. It is removed on any
 * entity hit, whether taming happened or not, and on any other kind of hit on the server side.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.spell.UndeadControl;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public class KongshiProjectileEntity extends ThrowableItemProjectile {
    public KongshiProjectileEntity(EntityType<? extends ThrowableItemProjectile> entityType, Level level) {
        super(entityType, level);
        this.m_20242_(true);
    }

    public KongshiProjectileEntity(Level level, LivingEntity shooter) {
        super(ModEntities.KONGSHI_PROJECTILE.get(), shooter, level);
        this.m_20242_(true);
    }

    protected Item m_7881_() {
        return Items.f_220224_;
    }

    public void m_8119_() {
        // Gravity is switched off at the start of every tick, so the flight stays straight
        // whichever constructor built the bolt.
        this.m_20242_(true);
        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            this.m_9236_().m_7106_(ParticleTypes.f_123745_, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    -this.m_20184_().f_82479_ * 0.02D, -this.m_20184_().f_82480_ * 0.02D, -this.m_20184_().f_82481_ * 0.02D);
            this.m_9236_().m_7106_(ParticleTypes.f_123771_, this.m_20185_() + (this.f_19796_.m_188500_() - 0.5D) * 0.14D,
                    this.m_20186_() + (this.f_19796_.m_188500_() - 0.5D) * 0.14D,
                    this.m_20189_() + (this.f_19796_.m_188500_() - 0.5D) * 0.14D, 0.0D, 0.0D, 0.0D);
        }
    }

    protected void m_5790_(EntityHitResult result) {
        Entity owner = this.m_19749_();
        // Taming needs all three conditions: the owner is a server player, the hit entity is
        // living, and UndeadControl accepts its type. A shot from a non-player owner or at any
        // other target does nothing.
        if (owner instanceof ServerPlayer caster
                && result.m_82443_() instanceof LivingEntity target
                && UndeadControl.isUndeadServantType(target)) {
            UndeadControl.tame(caster, target);
        }
        // Removal runs on every entity hit, so the bolt never passes through or strikes a second
        // target.
        this.m_146870_();
    }

    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // Entity hits are excluded here because the entity-hit method already removes the bolt.
        // Block hits and other non-entity results are removed on the server.
        if (!this.m_9236_().f_46443_ && !(result instanceof EntityHitResult)) {
            this.m_146870_();
        }
    }
}
