/*
 * Bolt whose variant comes from the synced GREATER flag and whose strength comes from an unsynced
 * chargeScale of at least 1.0F. An entity hit passes the target through
 * ModelBonePartEntity.resolveParent and deals SpellDamageHelper damage from a base of 16.0F or
 * 8.0F times chargeScale, using the matching ModSpells entry. A LivingEntity target also gets DAZE
 * for 30 or 15 ticks times chargeScale. On a ServerLevel every impact then spawns lightning
 * particles and removes the bolt, and both values are written to and read from the tag.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.SpellDamageHelper;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Thunder bolt of yinlei_jue, or of wulei_zhengfa when greater: the greater bolt hits harder and
 * stuns longer. Damage and stun scale with the charge.
 */
public class LightningProjectileEntity extends SpellProjectileEntity {
    /**
     * Synced so both sides can read isGreater; it defaults to false in m_8097_ and is set only by
     * the three-argument constructor and m_7378_.
     */
    private static final EntityDataAccessor<Boolean> GREATER =
            SynchedEntityData.m_135353_(LightningProjectileEntity.class, EntityDataSerializers.f_135035_);
    private float chargeScale = 1.0F;

    public LightningProjectileEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public LightningProjectileEntity(Level level, LivingEntity owner, boolean greater) {
        super(ModEntities.LIGHTNING_PROJECTILE.get(), level, owner);
        this.f_19804_.m_135381_(GREATER, greater);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(GREATER, false);
    }

    public boolean isGreater() {
        return this.f_19804_.m_135370_(GREATER);
    }

    /**
     * Values below 1.0F are raised to 1.0F, so a charge can only strengthen the bolt;
     * setChargeScale(0.5F) stores 1.0F.
     */
    public void setChargeScale(float scale) {
        this.chargeScale = Math.max(1.0F, scale);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42616_;
    }

    @Override
    protected void trail() {
        this.m_9236_().m_7106_(ParticleTypes.f_123810_, this.m_20185_(), this.m_20186_(), this.m_20189_(), 0.0D, 0.0D, 0.0D);
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        if (this.m_9236_().f_46443_) return;
        Entity target = ModelBonePartEntity.resolveParent(result.m_82443_());
        boolean greater = isGreater();
        // Greater with chargeScale 1.5F gives a base of 16.0F * 1.5F = 24.0F, handed to
        // SpellDamageHelper.damage with the owner and the wulei_zhengfa entry; lesser gives 12.0F
        // with yinlei_jue.
        float damage = SpellDamageHelper.damage(this.m_19749_(), (greater ? 16.0F : 8.0F) * chargeScale,
                ModSpells.get(greater ? "wulei_zhengfa" : "yinlei_jue"));
        target.m_6469_(this.m_269291_().m_269390_(this, this.m_19749_()), damage);
        if (target instanceof LivingEntity living) {
            // Math.round keeps the duration an int: lesser at chargeScale 1.5F gives round(22.5F)
            // = 23 ticks, and greater gives 45.
            living.m_7292_(new MobEffectInstance(ModEffects.DAZE.get(), Math.round((greater ? 30 : 15) * chargeScale), 0));
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (this.m_9236_() instanceof ServerLevel level) {
            SpellImpactParticles.lightning(level, result.m_82450_());
            this.m_146870_();
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("Greater", isGreater());
        tag.m_128350_("ChargeScale", chargeScale);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.f_19804_.m_135381_(GREATER, tag.m_128471_("Greater"));
        // Same 1.0F floor as setChargeScale, so a stored value below 1.0F never comes back lower.
        this.chargeScale = Math.max(1.0F, tag.m_128457_("ChargeScale"));
    }
}
