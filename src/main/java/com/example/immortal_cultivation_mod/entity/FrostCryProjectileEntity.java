/*
 * A gravity-free projectile shown as a vanilla item. On any hit it passes the impact point to
 * HantiBingqin.applyCryImpact when its owner is a server player, then removes itself on the
 * server.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.spell.HantiBingqin;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class FrostCryProjectileEntity extends ThrowableItemProjectile {
    public FrostCryProjectileEntity(EntityType<? extends ThrowableItemProjectile> entityType, Level level) {
        super(entityType, level);
        this.m_20242_(true);
    }

    public FrostCryProjectileEntity(Level level, LivingEntity thrower) {
        super(ModEntities.FROST_CRY_PROJECTILE.get(), thrower, level);
        this.m_20242_(true);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42452_;
    }

    @Override
    public void m_8119_() {
        // No-gravity is set again before the inherited update runs, so the projectile keeps flying
        // straight.
        this.m_20242_(true);
        super.m_8119_();
        // Particles appear only on the client, and the first drifts backward at 3% of the current
        // velocity.
        if (this.m_9236_().f_46443_) {
            this.m_9236_().m_7106_(
                    ParticleTypes.f_175821_,
                    this.m_20185_(),
                    this.m_20186_(),
                    this.m_20189_(),
                    -this.m_20184_().f_82479_ * 0.03,
                    -this.m_20184_().f_82480_ * 0.03,
                    -this.m_20184_().f_82481_ * 0.03
            );
            this.m_9236_().m_7106_(ParticleTypes.f_123796_, this.m_20185_(), this.m_20186_(), this.m_20189_(), 0, 0, 0);
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (!this.m_9236_().f_46443_) {
            Entity owner = this.m_19749_();
            if (owner instanceof ServerPlayer caster) {
                // ChargeScale comes from the persistent data with a floor of 1, so a missing key,
                // which reads as 0, still gives a scale of 1.
                HantiBingqin.applyCryImpact(caster, result.m_82450_(), Math.max(1f, this.getPersistentData().m_128457_("ChargeScale")));
            }
            // Removal happens on the server even when the owner is not a player and no impact is
            // applied.
            this.m_146870_();
        }
    }
}
