/*
 * Drives a homing projectile that looks up its target by UUID on the server each tick and steers
 * toward it. When that target is gone, it takes as its new target whoever newly hurt the owner.
 * With no target it stops and hovers, and flight time counts only while it is chasing. Collisions
 * are limited to the tracked target: an entity hit applies the effect and burning, then any hit
 * bursts particles and ends the projectile. The target, the hurt timestamp and the flight counter
 * persist through save data, and a synced visual scale sizes the client particle ring.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.spell.ThoughtDamageHelper;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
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
import net.minecraft.world.phys.Vec3;

public class XinliaoFireballEntity extends ThrowableItemProjectile {
    /**
     * Synced float, defaulting to 1.0 in m_8097_, clamped to [1, 2] in both setVisualScale and
     * visualScale, so no out-of-range value is ever used.
     */
    private static final EntityDataAccessor<Float> VISUAL_SCALE =
            SynchedEntityData.m_135353_(XinliaoFireballEntity.class, EntityDataSerializers.f_135029_);
    private static final int EFFECT_TICKS = 600;
    /**
     * Compared against activeFlightTicks, which grows only while a target exists, so an idle
     * fireball is never removed by this limit.
     */
    private static final int MAX_LIFETIME_TICKS = 400;
    private static final double BASE_SPEED = 1.35D;
    private UUID targetUuid;
    /**
     * Set from the owner at construction, so hurts from before launch never count as new
     * attackers.
     */
    private int observedHurtTimestamp;
    private int activeFlightTicks;

    /**
     * Used when the entity is built without an owner or target; the fields stay null or zero until
     * m_7378_ restores them.
     */
    public XinliaoFireballEntity(EntityType<? extends ThrowableItemProjectile> entityType, Level level) {
        super(entityType, level);
        m_20242_(true);
    }

    public XinliaoFireballEntity(Level level, LivingEntity owner, LivingEntity target) {
        super(ModEntities.XINLIAO_FIREBALL.get(), owner, level);
        // A null target is allowed: the fireball then hovers until the owner is hurt.
        this.targetUuid = target == null ? null : target.m_20148_();
        this.observedHurtTimestamp = owner.m_21213_();
        m_20242_(true);
    }

    protected Item m_7881_() {
        return Items.f_41852_;
    }

    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(VISUAL_SCALE, 1.0F);
    }

    public void m_8119_() {
        m_20242_(true);
        // All targeting runs on the server only; the client just runs the inherited tick and draws
        // particles.
        if (!this.m_9236_().f_46443_) {
            if (!(this.m_19749_() instanceof LivingEntity owner) || !owner.m_6084_() || owner.m_9236_() != this.m_9236_()) {
                m_146870_();
                return;
            }
            LivingEntity target = this.resolveTarget();
            if (target == null || !target.m_6084_() || target.m_9236_() != this.m_9236_()) {
                // The UUID is cleared first so that m_5603_ rejects every entity until a new
                // target is set.
                this.targetUuid = null;
                target = this.acquireNewAttacker(owner);
            }
            if (target == null) {
                // Zero velocity makes it hover in place, and the flight counter is not advanced.
                m_20256_(Vec3.f_82478_);
            } else {
                this.steerToward(target);
                this.activeFlightTicks++;
                // It is removed on tick 401 of a chase; acquireNewAttacker resets the counter, so
                // each retarget gets a fresh 400 ticks.
                if (this.activeFlightTicks > MAX_LIFETIME_TICKS) {
                    m_146870_();
                    return;
                }
            }
        }
        super.m_8119_();
        if (this.m_9236_().f_46443_ && !this.m_213877_()) this.spawnClientFireball();
    }

    // Picks up whoever last hurt the owner, but only once per new hurt event.
    private LivingEntity acquireNewAttacker(LivingEntity owner) {
        int hurtTimestamp = owner.m_21213_();
        // The hurt timestamp only increases on a new hurt, so an attacker already seen, or any
        // hurt from before launch (the timestamp is captured at construction), never retargets the
        // fireball.
        // A timestamp below the observed one means the owner's tick count restarted (reload or
        // relog), so the observed value follows it down.
        if (hurtTimestamp < this.observedHurtTimestamp) this.observedHurtTimestamp = hurtTimestamp;
        if (hurtTimestamp <= this.observedHurtTimestamp) return null;
        this.observedHurtTimestamp = hurtTimestamp;
        // The timestamp is already consumed here, so a rejected attacker is not retried until the
        // owner is hurt again.
        LivingEntity attacker = owner.m_21188_();
        if (attacker == null || attacker == owner || !attacker.m_6084_() || attacker.m_9236_() != this.m_9236_()) {
            return null;
        }
        this.targetUuid = attacker.m_20148_();
        // The new chase gets a full lifetime.
        this.activeFlightTicks = 0;
        return attacker;
    }

    private LivingEntity resolveTarget() {
        // Returns null on the client or when no UUID is held; a UUID that matches a non-living
        // entity also yields null.
        if (this.targetUuid != null && this.m_9236_() instanceof ServerLevel serverLevel) {
            Entity entity = serverLevel.m_8791_(this.targetUuid);
            return entity instanceof LivingEntity living ? living : null;
        }
        return null;
    }

    private void steerToward(LivingEntity target) {
        // Aims at 55% of the target's height, e.g. 0.99 above the feet for a height of 1.8.
        Vec3 targetPoint = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.55D, 0.0D);
        Vec3 toTarget = targetPoint.m_82546_(this.m_20182_());
        // Within about 0.03 blocks (squared length < 0.001) the current velocity is kept, which
        // avoids normalizing a near-zero vector.
        if (toTarget.m_82556_() < 1.0E-3D) return;
        // Speeds up with distance, 0.025 per block with the bonus capped at 0.65: 10 blocks gives
        // 1.6, and 26 or more gives 2.0.
        double speed = BASE_SPEED + Math.min(0.65D, Math.sqrt(toTarget.m_82556_()) * 0.025D);
        Vec3 desired = toTarget.m_82541_().m_82490_(speed);
        Vec3 current = this.m_20184_();
        // Blends 68% of the current velocity with 32% of the desired one for a curved turn; from
        // rest it takes the desired velocity directly.
        Vec3 steered = current.m_82556_() < 1.0E-3D ? desired : current.m_82490_(0.68D).m_82549_(desired.m_82490_(0.32D));
        // Renormalizing keeps the blend from slowing the fireball below the computed speed.
        if (steered.m_82556_() > 1.0E-3D) steered = steered.m_82541_().m_82490_(speed);
        this.m_20256_(steered);
        this.f_19812_ = true;
    }

    private void spawnClientFireball() {
        Vec3 motion = this.m_20184_();
        // Rotates the ring by 0.55 radians per tick.
        double phase = this.f_19797_ * 0.55D;
        float scale = visualScale();
        // The ring scales with visual scale: 1.0 gives 10 particles, 1.5 gives 15, 2.0 gives 20.
        int particleCount = Math.max(10, Math.round(10.0F * scale));
        for (int i = 0; i < particleCount; i++) {
            double angle = phase + (Math.PI * 2.0D) * i / particleCount;
            double radius = 0.28D * scale;
            double x = this.m_20185_() + Math.cos(angle) * radius;
            // The vertical wobble runs at 1.7 times the ring angle, so points bob out of phase.
            double y = this.m_20186_() + Math.sin(angle * 1.7D) * 0.22D * scale;
            double z = this.m_20189_() + Math.sin(angle) * radius;
            // A small velocity opposite to the motion makes the ring trail behind.
            this.m_9236_().m_7106_(ParticleTypes.f_123744_, x, y, z, -motion.f_82479_ * 0.025D, -motion.f_82480_ * 0.025D, -motion.f_82481_ * 0.025D);
        }
        this.m_9236_().m_7106_(ParticleTypes.f_123744_, this.m_20185_(), this.m_20186_(), this.m_20189_(), 0.0D, 0.0D, 0.0D);
        // Placed 0.2 of the motion vector behind the center.
        this.m_9236_().m_7106_(ParticleTypes.f_123762_, this.m_20185_() - motion.f_82479_ * 0.2D, this.m_20186_() - motion.f_82480_ * 0.2D, this.m_20189_() - motion.f_82481_ * 0.2D, 0.0D, 0.0D, 0.0D);
        if (this.f_19797_ % 3 == 0) this.m_9236_().m_7106_(ParticleTypes.f_123756_, this.m_20185_(), this.m_20186_(), this.m_20189_(), 0.0D, 0.0D, 0.0D);
    }

    // Only the tracked target (or one of its bone parts) can be hit.
    protected boolean m_5603_(Entity entity) {
        // resolveParent maps a bone part to its owner entity, so hits on parts count; with a null
        // UUID nothing can be hit.
        return this.targetUuid != null && this.targetUuid.equals(ModelBonePartEntity.resolveParent(entity).m_20148_()) && super.m_5603_(entity);
    }

    protected void m_5790_(EntityHitResult result) {
        LivingEntity target = ModelBonePartEntity.resolveLiving(result.m_82443_());
        // A hit on something that resolves to no living entity applies nothing, but m_6532_ still
        // bursts and ends the projectile.
        if (this.m_9236_().f_46443_ || target == null) return;
        int thoughtDamageBonus = ThoughtDamageHelper.bonus(this.m_19749_());
        // The effect lasts 600 ticks, and its amplifier is the thought-damage bonus taken from the
        // owner.
        target.m_147207_(new MobEffectInstance(ModEffects.XINLIAO.get(), EFFECT_TICKS, thoughtDamageBonus, false, true, true), this.m_19749_());
        GameApi.igniteForSeconds(target, 30.0F);
    }

    protected void m_6532_(HitResult result) {
        // The parent handling runs first; the client returns here, so only the server reaches
        // m_146870_ below.
        super.m_6532_(result);
        if (this.m_9236_().f_46443_) return;
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123744_, result.m_82450_().f_82479_, result.m_82450_().f_82480_, result.m_82450_().f_82481_, 90, 0.65D, 0.65D, 0.65D, 0.12D);
            serverLevel.m_8767_(ParticleTypes.f_123756_, result.m_82450_().f_82479_, result.m_82450_().f_82480_, result.m_82450_().f_82481_, 20, 0.45D, 0.45D, 0.45D, 0.08D);
            serverLevel.m_8767_(ParticleTypes.f_123755_, result.m_82450_().f_82479_, result.m_82450_().f_82480_, result.m_82450_().f_82481_, 32, 0.55D, 0.55D, 0.55D, 0.06D);
            // Uses a radius of 5.0 around the impact point.
            ElementalTechniqueAreaEntity.damageFireSensitiveAreas(serverLevel, result.m_82450_(), 5.0D, 50);
        }
        m_146870_();
    }

    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Written only when set, so a load without the key restores a null target.
        if (this.targetUuid != null) tag.m_128362_("Target", this.targetUuid);
        tag.m_128350_("VisualScale", visualScale());
        tag.m_128405_("ObservedHurtTimestamp", this.observedHurtTimestamp);
        tag.m_128405_("ActiveFlightTicks", this.activeFlightTicks);
    }

    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.targetUuid = tag.m_128403_("Target") ? tag.m_128342_("Target") : null;
        // Routed through the setter so that a loaded value lands in [1, 2].
        setVisualScale(tag.m_128457_("VisualScale"));
        // If the owner's tick count later restarts lower, acquireNewAttacker moves this value down
        // to match.
        this.observedHurtTimestamp = tag.m_128451_("ObservedHurtTimestamp");
        this.activeFlightTicks = tag.m_128451_("ActiveFlightTicks");
    }

    public void setVisualScale(float scale) {
        this.f_19804_.m_135381_(VISUAL_SCALE, Mth.m_14036_(scale, 1.0F, 2.0F));
    }

    public float visualScale() {
        // Clamped again on read as well as on write.
        return Mth.m_14036_(this.f_19804_.m_135370_(VISUAL_SCALE), 1.0F, 2.0F);
    }
}
