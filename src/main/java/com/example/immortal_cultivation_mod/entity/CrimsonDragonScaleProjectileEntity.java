/*
 * Defines a thrown projectile whose item is ModItems.CHI_LIN and that ends on its first hit.
 * m_5603_ decides what it may collide with. An entity hit passes through a forcefield check, then
 * deals DAMAGE and sets the target on fire for six seconds. A block hit may place Blocks.f_50083_
 * in the cell next to the struck face. Both hit paths end in finishImpact, which on a ServerLevel
 * spawns particles, plays a sound, removes the projectile and, for a flood-dragon owner, breaks
 * nearby blocks.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class CrimsonDragonScaleProjectileEntity extends ThrowableItemProjectile {
    /**
     * Fixed damage for a direct hit; the same value is passed to the forcefield check as the
     * strength of the attack.
     */
    private static final float DAMAGE = 280.0F;

    public CrimsonDragonScaleProjectileEntity(EntityType<? extends ThrowableItemProjectile> entityType, Level level) {
        super(entityType, level);
    }

    public CrimsonDragonScaleProjectileEntity(Level level, LivingEntity owner) {
        // Passes the owner to the superclass constructor together with the registered
        // CRIMSON_DRAGON_SCALE_PROJECTILE type.
        super(ModEntities.CRIMSON_DRAGON_SCALE_PROJECTILE.get(), owner, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.CHI_LIN.get();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // When f_46443_ is set, only particles are added; the other branch removes the projectile
        // once f_19797_ exceeds 80, so this lifetime cutoff only runs where the flag is clear.
        if (this.m_9236_().f_46443_) {
            // Embers move along the negated m_20184_ vector scaled by 0.12, so (1, 0, -2) gives
            // (-0.12, 0, 0.24) and the embers trail behind.
            this.m_9236_().m_7106_(ModParticles.DRAGON_EMBER.get(), this.m_20185_(), this.m_20186_(), this.m_20189_(), -this.m_20184_().f_82479_ * 0.12, -this.m_20184_().f_82480_ * 0.12, -this.m_20184_().f_82481_ * 0.12);
            // Sparks are added only on even values of f_19797_ (low bit clear), with a smaller
            // backward speed of 0.05.
            if ((this.f_19797_ & 1) == 0) {
                this.m_9236_().m_7106_(ModParticles.DRAGON_SCALE_SPARK.get(), this.m_20185_(), this.m_20186_(), this.m_20189_(), -this.m_20184_().f_82479_ * 0.05, -this.m_20184_().f_82480_ * 0.05, -this.m_20184_().f_82481_ * 0.05);
            }
        } else if (this.f_19797_ > 80) {
            this.m_146870_();
        }
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        // A bone part resolves to its parent entity, so the exclusions below apply to the whole
        // multipart body, not just to the part that was touched.
        Entity target = ModelBonePartEntity.resolveParent(entity);
        // Rejects the owner, flood dragons, flame lizards and escaped cores, then defers to the
        // superclass rule.
        return target != this.m_19749_()
                && !(target instanceof CrimsonSkyFlameFloodDragonEntity)
                && !(target instanceof CrimsonScaleFlameLizardEntity)
                && !(target instanceof EscapedYuanyingCoreEntity)
                && super.m_5603_(entity);
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        // resolveLiving can return null; in that case no damage is dealt, but finishImpact still
        // runs.
        LivingEntity target = ModelBonePartEntity.resolveLiving(result.m_82443_());
        if (!this.m_9236_().f_46443_ && target != null) {
            Entity owner = this.m_19749_();
            // Without an owner, the projectile itself stands in as the policy source and its own
            // position as the attack origin; otherwise the centre of the owner's bounding box is
            // used.
            Entity policySource = owner == null ? this : owner;
            Vec3 attackOrigin = owner == null ? this.m_20182_() : owner.m_20191_().m_82399_();
            // When the forcefield intercepts the path to the target's centre, damage and ignition
            // are skipped, but the impact effects and removal still happen.
            if (ForcefieldCenterBehavior.interceptAttackPath(policySource, attackOrigin, target.m_20191_().m_82399_(), DAMAGE)) {
                this.finishImpact(result);
                return;
            }
            target.m_6469_(this.m_269291_().m_269390_(this, this.m_19749_()), DAMAGE);
            GameApi.igniteForSeconds(target, 6.0F);
        }
        this.finishImpact(result);
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        // Fire is placed only when f_46443_ is clear and game rule f_46132_ is true; finishImpact
        // runs whatever the outcome.
        if (!this.m_9236_().f_46443_ && this.m_9236_().m_46469_().m_46207_(GameRules.f_46132_)) {
            Direction face = result.m_82434_();
            // The target cell is the neighbour on the struck face, i.e. the side the projectile
            // came from.
            BlockPos firePos = result.m_82425_().m_121945_(face);
            Entity owner = this.m_19749_();
            // Only a living owner has its route checked; with no owner, or an owner that is not
            // living, blocked stays false.
            boolean blocked = owner instanceof LivingEntity living
                    && CenterEffectSupport.isForcefieldRouteBlocked(living, living.m_20191_().m_82399_(), Vec3.m_82512_(firePos));
            // Also requires that the cell passes m_60795_ and that COMPANIONS block breaking is
            // enabled for the owner, or for the projectile when there is no owner.
            if (!blocked && this.m_9236_().m_8055_(firePos).m_60795_()
                    && BlockBreakingSettings.enabled(owner == null ? this : owner, BlockBreakingSettings.Category.COMPANIONS)) {
                this.m_9236_().m_46597_(firePos, Blocks.f_50083_.m_49966_());
            }
        }
        this.finishImpact(result);
    }

    /**
     * Only calls the superclass; the two hit handlers above do the work.
     */
    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
    }

    /**
     * Shared ending for both hit handlers; on a level that is not a ServerLevel it does nothing,
     * so the projectile is not removed there.
     */
    private void finishImpact(HitResult result) {
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            // Only a projectile fired by a flood dragon breaks terrain, through breakSphere at the
            // hit location.
            if (this.m_19749_() instanceof CrimsonSkyFlameFloodDragonEntity dragon) {
                BeastMoveBlockBreaker.breakSphere(serverLevel, dragon, result.m_82450_(), 1.3, 1.1, 16, 12.0F);
            }
            // A burst of 18 embers and 12 sparks at the hit location.
            serverLevel.m_8767_(ModParticles.DRAGON_EMBER.get(), result.m_82450_().f_82479_, result.m_82450_().f_82480_, result.m_82450_().f_82481_, 18, 0.34, 0.34, 0.34, 0.09);
            serverLevel.m_8767_(ModParticles.DRAGON_SCALE_SPARK.get(), result.m_82450_().f_82479_, result.m_82450_().f_82480_, result.m_82450_().f_82481_, 12, 0.26, 0.26, 0.26, 0.16);
            serverLevel.m_5594_(null, this.m_20183_(), SoundEvents.f_11874_, SoundSource.HOSTILE, 0.65F, 1.45F);
            this.m_146870_();
        }
    }
}
