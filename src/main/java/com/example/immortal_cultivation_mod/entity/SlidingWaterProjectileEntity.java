/*
 * Flies a water projectile with gravity turned off that leaves puddles where it lands. On the
 * server each tick refreshes its NPC ownership marking and removes it if NpcProfile reports it
 * orphaned; on the client it trails two particle types. A block hit creates a puddle on the block
 * above the hit block; an entity hit applies damp from the caster for 140 ticks and creates a
 * puddle at the target. Every impact then shows water particles and removes the projectile on the
 * server. Puddle size comes from the persistent "ChargeScale" value, floored at 1.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.spell.HanlanNingyuanJing;
import com.example.immortal_cultivation_mod.spell.SlidingWater;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public class SlidingWaterProjectileEntity extends ThrowableItemProjectile {
    public SlidingWaterProjectileEntity(EntityType<? extends ThrowableItemProjectile> entityType, Level level) {
        super(entityType, level);
        this.m_20242_(true);
    }

    /**
     * Marks NPC ownership as soon as it is fired from a shooter, before its first tick.
     */
    public SlidingWaterProjectileEntity(Level level, LivingEntity shooter) {
        super(ModEntities.SLIDING_WATER_PROJECTILE.get(), shooter, level);
        NpcProfile.markNpcOwnedEffect(this, shooter);
        this.m_20242_(true);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42447_;
    }

    @Override
    public void m_8119_() {
        // Gravity is turned off again every tick as well as in both constructors.
        this.m_20242_(true);
        if (!this.m_9236_().f_46443_) {
            // Ownership is re-marked before the orphan check so a projectile whose owner changed
            // or vanished is judged on current data.
            Entity owner = m_19749_();
            NpcProfile.markNpcOwnedEffect(this, owner);
            if (NpcProfile.isOrphanedNpcEffect(this, owner)) {
                this.m_146870_();
                return;
            }
        }
        // The base update runs only after the orphan check, so a removed projectile neither moves
        // nor collides.
        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            this.m_9236_().m_7106_(ParticleTypes.f_123769_,
                    this.m_20185_(), this.m_20186_(), this.m_20189_(), -this.m_20184_().f_82479_ * 0.04, -this.m_20184_().f_82480_ * 0.04, -this.m_20184_().f_82481_ * 0.04);
            this.m_9236_().m_7106_(ParticleTypes.f_123804_,
                    this.m_20185_() + (this.f_19796_.m_188500_() - 0.5) * 0.12, this.m_20186_() + (this.f_19796_.m_188500_() - 0.5) * 0.12, this.m_20189_() + (this.f_19796_.m_188500_() - 0.5) * 0.12,
                    0.0, 0.0, 0.0);
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        // The base call dispatches to the block or entity handler below, so puddles and damp
        // happen before the impact particles and removal.
        super.m_6532_(result);
        if (!this.m_9236_().f_46443_) {
            if (this.m_9236_() instanceof ServerLevel serverLevel) {
                SpellImpactParticles.water(serverLevel, result.m_82450_());
            }
            this.m_146870_();
        }
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        // The NPC rule is checked first and the default target rule second; both must allow the
        // hit.
        return NpcProfile.canNpcEffectHit(this, m_19749_(), entity) && super.m_5603_(entity);
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            // Puddle goes one block above the hit block; a missing ChargeScale reads as 0 and
            // becomes scale 1.
            SlidingWater.createPuddle(serverLevel, result.m_82425_().m_7494_(), Math.max(1.0F, this.getPersistentData().m_128457_("ChargeScale")), m_19749_());
        }
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        // Hits on a model bone part resolve to a living entity; when nothing resolves, neither
        // damp nor a puddle is applied.
        LivingEntity target = ModelBonePartEntity.resolveLiving(result.m_82443_());
        if (this.m_9236_() instanceof ServerLevel serverLevel && target != null) {
            if (m_19749_() instanceof LivingEntity caster) {
                // Damp needs a living caster, but the puddle below is made for any owner,
                // including none.
                HanlanNingyuanJing.applyDampFromWater(caster, target, 140);
            }
            SlidingWater.createPuddle(serverLevel, target.m_20183_(), Math.max(1.0F, this.getPersistentData().m_128457_("ChargeScale")), m_19749_());
        }
    }
}
