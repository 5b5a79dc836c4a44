/*
 * A rock thrown by a ThunderhornRockBadgerEntity that deals fixed damage and a brief daze to a
 * living target, then bursts into particles and a sound on any impact. When predictive, it steers
 * toward where its target is expected to be during its early ticks. The server handles steering,
 * hits and an 80-tick lifetime, while the client only draws trail particles. The target is kept as
 * a UUID and looked up each tick, so tracking survives saving and loading.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ThunderRockProjectileEntity extends ThrowableItemProjectile {
    /**
     * Used both as the hit damage and as the strength checked against forcefields.
     */
    private static final float DAMAGE = 32.0f;

    /**
     * Null means no steering target.
     */
    private UUID trackingTarget;
    private boolean predictive;

    public ThunderRockProjectileEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public ThunderRockProjectileEntity(Level level, ThunderhornRockBadgerEntity owner, LivingEntity target, boolean predictive) {
        super(ModEntities.THUNDER_ROCK_PROJECTILE.get(), owner, level);
        this.trackingTarget = target == null ? null : target.m_20148_();
        this.predictive = predictive;
    }

    @Override
    protected Item m_7881_() {
        return ModItems.THUNDER_PATTERNED_ROCK_PLATE.get();
    }

    @Override
    public void m_8119_() {
        // Steering runs only on the server and only on ticks 4 through 21.
        if (!m_9236_().f_46443_ && predictive && f_19797_ > 3 && f_19797_ < 22) {
            LivingEntity target = resolveTarget();
            if (target != null && target.m_6084_()) {
                // The aim point is the target's box centre plus five ticks of its current
                // velocity.
                Vec3 predicted = target.m_20191_().m_82399_().m_82549_(target.m_20184_().m_82490_(5.0D));
                Vec3 aim = predicted.m_82546_(m_20182_());
                if (aim.m_82556_() > 0.01D) {
                    // The speed is at least 0.9; at speed 1.2 the new heading is 0.91 × velocity
                    // plus 0.108 along the aim, rescaled back to 1.2, so the turn is gradual and
                    // speed is kept.
                    double speed = Math.max(0.9D, m_20184_().m_82553_());
                    Vec3 steered = m_20184_().m_82490_(0.91D).m_82549_(aim.m_82541_().m_82490_(speed * 0.09D));
                    m_20256_(steered.m_82541_().m_82490_(speed));
                    this.f_19812_ = true;
                }
            }
        }

        super.m_8119_();

        // The client draws an earth trail every tick and a second particle on even ticks, both
        // drifting against the motion.
        if (m_9236_().f_46443_) {
            Vec3 motion = m_20184_();
            m_9236_().m_7106_(ModParticles.METHOD_QI_EARTH.get(),
                    m_20185_(), m_20186_(), m_20189_(),
                    -motion.f_82479_ * 0.03D,
                    -motion.f_82480_ * 0.03D,
                    -motion.f_82481_ * 0.03D);
            if ((f_19797_ & 1) == 0) {
                m_9236_().m_7106_(ParticleTypes.f_175830_,
                        m_20185_(), m_20186_(), m_20189_(),
                        -motion.f_82479_ * 0.02D,
                        -motion.f_82480_ * 0.02D,
                        -motion.f_82481_ * 0.02D);
            }
        } else if (f_19797_ > 80) {
            m_146870_();
        }
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        // The owner and every badger, including hits on their model parts, are excluded before the
        // inherited check runs.
        Entity resolved = ModelBonePartEntity.resolveParent(entity);
        return resolved != m_19749_() && !(resolved instanceof ThunderhornRockBadgerEntity) && super.m_5603_(entity);
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        if (!(m_9236_() instanceof ServerLevel level)) {
            return;
        }
        LivingEntity target = ModelBonePartEntity.resolveLiving(result.m_82443_());
        // The forcefield check can block the damage, but the impact effects and removal still
        // happen either way.
        if (target != null && canDamage(target)) {
            target.m_6469_(m_269291_().m_269390_(this, m_19749_()), DAMAGE);
            // The daze lasts 4 ticks at amplifier 0 and is credited to the owner.
            target.m_147207_(new MobEffectInstance(ModEffects.DAZE.get(), 4, 0, false, true, true), m_19749_());
        }
        impact(level, result.m_82450_());
        m_146870_();
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        if (m_9236_() instanceof ServerLevel level) {
            impact(level, result.m_82450_());
        }
        m_146870_();
    }

    private boolean canDamage(LivingEntity target) {
        Entity owner = m_19749_();
        Entity source = owner == null ? this : owner;
        // The attack path is traced from the owner's box centre, or from the rock when it has no
        // owner, to the target's box centre.
        Vec3 origin = owner == null ? m_20182_() : owner.m_20191_().m_82399_();
        return !ForcefieldCenterBehavior.interceptAttackPath(source, origin, target.m_20191_().m_82399_(), DAMAGE);
    }

    private LivingEntity resolveTarget() {
        if (trackingTarget == null || !(m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        // Any entity that is not living, or a UUID not found in this level, yields no target.
        return level.m_8791_(trackingTarget) instanceof LivingEntity living ? living : null;
    }

    private void impact(ServerLevel level, Vec3 point) {
        level.m_8767_(ParticleTypes.f_175830_, point.f_82479_, point.f_82480_, point.f_82481_,
                9, 0.25D, 0.25D, 0.25D, 0.1D);
        level.m_8767_(ModParticles.METHOD_QI_EARTH.get(), point.f_82479_, point.f_82480_, point.f_82481_,
                12, 0.28D, 0.28D, 0.28D, 0.08D);
        // The sound pitch varies between 1.08 and 1.28 per impact.
        level.m_5594_(null, m_20183_(), SoundEvents.f_12442_, SoundSource.HOSTILE,
                0.75F, 1.08F + f_19796_.m_188501_() * 0.2F);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("Predictive", predictive);
        if (trackingTarget != null) {
            // The UUID is written only when one exists; loading treats an absent key as no target.
            tag.m_128362_("TrackingTarget", trackingTarget);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        predictive = tag.m_128471_("Predictive");
        trackingTarget = tag.m_128403_("TrackingTarget") ? tag.m_128342_("TrackingTarget") : null;
    }
}
