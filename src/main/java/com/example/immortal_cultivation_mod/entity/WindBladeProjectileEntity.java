/*
 * Flies a wind blade projectile that spawns a particle trail on the client and deals spell-scaled
 * damage to entities it hits. On each server update it first re-marks itself as an NPC-owned
 * effect of its current owner and despawns if NpcProfile reports it as orphaned. Which entities it
 * may hit is decided by NpcProfile.canNpcEffectHit together with the base check. Every hit plays
 * wind impact particles on the server and removes the blade.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.SpellDamageHelper;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class WindBladeProjectileEntity extends ThrowableItemProjectile {
    public WindBladeProjectileEntity(EntityType<? extends ThrowableItemProjectile> entityType, Level level) {
        super(entityType, level);
        this.m_20242_(true);
    }

    public WindBladeProjectileEntity(Level level, LivingEntity shooter) {
        super(ModEntities.WIND_BLADE_PROJECTILE.get(), shooter, level);
        // Marking at construction means the NPC ownership rules apply from the very first hit
        // check.
        NpcProfile.markNpcOwnedEffect(this, shooter);
        this.m_20242_(true);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42383_;
    }

    @Override
    public void m_8119_() {
        this.m_20242_(true);
        if (!this.m_9236_().f_46443_) {
            Entity owner = this.m_19749_();
            // Re-marking before the orphan check ties the decision to whatever owner m_19749_
            // returns now.
            NpcProfile.markNpcOwnedEffect(this, owner);
            if (NpcProfile.isOrphanedNpcEffect(this, owner)) {
                this.m_146870_();
                return;
            }
        }
        super.m_8119_();

        // Particle trail for the wind blade
        if (this.m_9236_().f_46443_) {
            Vec3 v = this.m_20184_();
            this.m_9236_().m_7106_(ParticleTypes.f_123766_, this.m_20185_(), this.m_20186_(), this.m_20189_(), v.f_82479_ * 0.02, v.f_82480_ * 0.02, v.f_82481_ * 0.02);
            this.m_9236_().m_7106_(ParticleTypes.f_123796_, this.m_20185_() - v.f_82479_ * 0.16, this.m_20186_() - v.f_82480_ * 0.16, this.m_20189_() - v.f_82481_ * 0.16, v.f_82479_ * 0.01, v.f_82480_ * 0.01, v.f_82481_ * 0.01);
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        // The superclass handling runs first, so the hit is processed before the blade removes
        // itself.
        super.m_6532_(result);
        if (!this.m_9236_().f_46443_) {
            if (this.m_9236_() instanceof ServerLevel sl) {
                SpellImpactParticles.wind(sl, result.m_82450_());
            }
            this.m_146870_(); // Disappear on impact
        }
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        // Both the NpcProfile rule and the base projectile check have to allow the entity.
        return NpcProfile.canNpcEffectHit(this, this.m_19749_(), entity) && super.m_5603_(entity);
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        // Bone parts are resolved to their parent, so the damage lands on the whole entity.
        Entity entity = ModelBonePartEntity.resolveParent(result.m_82443_());
        // A base of 8.0 is scaled by SpellDamageHelper using the owner and the wind_blade spell.
        float damage = SpellDamageHelper.damage(this.m_19749_(), 8.0F, ModSpells.get("wind_blade"));
        entity.m_6469_(this.m_269291_().m_269390_(this, this.m_19749_()), damage);
    }
}
