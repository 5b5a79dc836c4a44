/*
 * A thrown silk projectile that leaves a client-side particle trail, damages and applies an effect
 * to the living entity it hits, and vanishes on its first impact or after 80 ticks. Block hits
 * from an AzureSpiritSilkwormEntity owner also break a sphere of blocks. Every ending goes through
 * discardWithParticles, which bursts particles on the server and then removes the entity.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.magicritual.item.ModItems;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public final class SpiritSilkProjectileEntity extends ThrowableItemProjectile {
    public SpiritSilkProjectileEntity(EntityType<? extends ThrowableItemProjectile> entityType, Level level) { super(entityType, level); }
    public SpiritSilkProjectileEntity(Level level, LivingEntity owner) { super(ModEntities.SPIRIT_SILK_PROJECTILE.get(), owner, level); }
    @Override protected Item m_7881_() { return ModItems.SPIRIT_SILKWORM_SILK.get(); }
    /**
     * Clients spawn one trail particle per tick at the projectile's position. The server removes
     * the projectile once f_19797_ passes 80.
     */
    @Override public void m_8119_() { super.m_8119_(); if (m_9236_().f_46443_) m_9236_().m_7106_(ParticleTypes.f_123809_,m_20185_(),m_20186_(),m_20189_(),0,0,0); if (!m_9236_().f_46443_ && f_19797_ > 80) m_146870_(); }
    /**
     * m_5603_ resolves model bone parts to their parent, so the owner can't be hit through any of
     * its parts. m_5790_ deals 8 damage and applies a 120-tick effect at amplifier 2 to a living
     * target on the server. It calls discardWithParticles whether or not a living target was
     * found.
     */
    @Override protected boolean m_5603_(Entity entity) { return ModelBonePartEntity.resolveParent(entity) != m_19749_() && super.m_5603_(entity); }    @Override protected void m_5790_(EntityHitResult result) { LivingEntity target = ModelBonePartEntity.resolveLiving(result.m_82443_()); if (!m_9236_().f_46443_ && target != null) { target.m_6469_(m_269291_().m_269390_(this,m_19749_()),8F); target.m_7292_(new MobEffectInstance(MobEffects.f_19597_,120,2,false,true,true)); } discardWithParticles(result); }
    /**
     * Only a silkworm owner breaks blocks. The sphere is centred on the hit point and uses radius
     * and strength arguments fixed here.
     */
    @Override protected void m_8060_(BlockHitResult result) { super.m_8060_(result); if (m_9236_() instanceof ServerLevel serverLevel && m_19749_() instanceof AzureSpiritSilkwormEntity beast) BeastMoveBlockBreaker.breakSphere(serverLevel, beast, result.m_82450_(), 1.1, 1.0, 6, 2F); }
    /**
     * Entity hits already reach discardWithParticles through m_5790_, so this override handles
     * only the other hit types.
     */
    @Override protected void m_6532_(HitResult result) { super.m_6532_(result); if (result.m_6662_() != HitResult.Type.ENTITY) discardWithParticles(result); }
    /**
     * Bursts 18 particles at the hit location and removes the entity, both only on the server.
     */
    private void discardWithParticles(HitResult result) { if (!m_9236_().f_46443_ && m_9236_() instanceof ServerLevel serverLevel) serverLevel.m_8767_(ParticleTypes.f_123809_,result.m_82450_().f_82479_,result.m_82450_().f_82480_,result.m_82450_().f_82481_,18,.25,.25,.25,.04); if (!m_9236_().f_46443_) m_146870_(); }
}
