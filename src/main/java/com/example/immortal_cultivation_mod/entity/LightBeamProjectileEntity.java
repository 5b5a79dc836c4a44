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

/** One light ball of the light_beam_attack volley: a straight, gravity-free shot that hits once. */
public class LightBeamProjectileEntity extends ThrowableItemProjectile {
    private float baseDamage = 6.0F;

    public LightBeamProjectileEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
        m_20242_(true);
    }

    public LightBeamProjectileEntity(Level level, LivingEntity owner) {
        super(ModEntities.LIGHT_BEAM_PROJECTILE.get(), owner, level);
        m_20242_(true);
        NpcProfile.markNpcOwnedEffect(this, owner);
    }

    public void setBaseDamage(float damage) {
        this.baseDamage = Math.max(0.0F, damage);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42616_;
    }

    @Override
    public void m_8119_() {
        m_20242_(true);
        if (!this.m_9236_().f_46443_ && NpcProfile.isOrphanedNpcEffect(this, this.m_19749_())) {
            this.m_146870_();
            return;
        }
        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            this.m_9236_().m_7106_(ParticleTypes.f_123810_, this.m_20185_(), this.m_20186_(), this.m_20189_(), 0.0D, 0.0D, 0.0D);
        }
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        return NpcProfile.canNpcEffectHit(this, this.m_19749_(), entity) && super.m_5603_(entity);
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        if (this.m_9236_().f_46443_) return;
        Entity target = ModelBonePartEntity.resolveParent(result.m_82443_());
        float damage = SpellDamageHelper.damage(this.m_19749_(), baseDamage, ModSpells.get("light_beam_attack"));
        target.m_6469_(this.m_269291_().m_269390_(this, this.m_19749_()), damage);
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (this.m_9236_() instanceof ServerLevel level) {
            SpellImpactParticles.light(level, result.m_82450_());
            this.m_146870_();
        }
    }
}
