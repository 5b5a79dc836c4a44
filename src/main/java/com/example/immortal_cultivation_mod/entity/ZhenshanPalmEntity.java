/*
 * Spawns a spell hitbox in front of its caster that travels in a straight line along a fixed unit
 * direction at 0.9 blocks a tick, for about 24 ticks. Direction and scale are synced data, so the
 * client moves the palm the same way. Only the server looks up the owner, ends the palm and
 * strikes. Each server tick, strike builds a right axis and an up axis from the direction and lays
 * the palm shape's collision points around the current position at the visual scale. Any living
 * entity whose slightly enlarged box contains one of those points is damaged and launched, and the
 * struck set holds each entity to one hit per palm.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.SpellDamageHelper;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The mountain-shaking palm: a giant palm that slides forward for a second, striking and throwing
 * back every enemy its outline passes through, each one once.
 */
public class ZhenshanPalmEntity extends Entity implements GeoEntity {
    /**
     * Scale and the unit direction are synced entity data, so client rendering and client-side
     * movement match the server.
     */
    private static final EntityDataAccessor<Float> SCALE =
            SynchedEntityData.m_135353_(ZhenshanPalmEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DIR_X =
            SynchedEntityData.m_135353_(ZhenshanPalmEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DIR_Y =
            SynchedEntityData.m_135353_(ZhenshanPalmEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DIR_Z =
            SynchedEntityData.m_135353_(ZhenshanPalmEntity.class, EntityDataSerializers.f_135029_);
    /**
     * The server discards the palm once its tick count passes 24, giving 24 striking ticks. At 0.9
     * blocks a tick that is about 21.6 blocks of travel.
     */
    static final int LIFETIME = 24;
    static final double SPEED = 0.9D;
    private static final float BASE_DAMAGE = 14.0F;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * UUIDs already hit by this palm. The set lives only in memory; the save methods do not write
     * it.
     */
    private final Set<UUID> struck = new HashSet<>();
    private UUID ownerId;

    public ZhenshanPalmEntity(EntityType<? extends ZhenshanPalmEntity> type, Level level) {
        super(type, level);
        // No block collision and no gravity: the palm moves only by having its position set
        // directly each tick.
        this.f_19794_ = true;
        m_20242_(true);
    }

    public ZhenshanPalmEntity(Level level, LivingEntity caster, float scale) {
        this(ModEntities.ZHENSHAN_PALM.get(), level);
        this.ownerId = caster.m_20148_();
        Vec3 forward = caster.m_20154_();
        setForward(forward);
        // A scale below 1 is raised to 1, so damage, reach and shape never fall below the base
        // size.
        this.f_19804_.m_135381_(SCALE, Math.max(1.0F, scale));
        // Starts 1.5 blocks ahead of the caster's eyes along the look direction, and half a block
        // lower.
        Vec3 start = caster.m_146892_().m_82549_(forward.m_82490_(1.5D)).m_82520_(0.0D, -0.5D, 0.0D);
        this.m_7678_(start.f_82479_, start.f_82480_, start.f_82481_, caster.m_146908_(), caster.m_146909_());
        NpcProfile.markNpcOwnedEffect(this, caster);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(SCALE, 1.0F);
        this.f_19804_.m_135372_(DIR_X, 0.0F);
        this.f_19804_.m_135372_(DIR_Y, 0.0F);
        this.f_19804_.m_135372_(DIR_Z, 1.0F);
    }

    private void setForward(Vec3 forward) {
        // A near-zero vector (squared length under 1e-6) falls back to +Z, so the stored direction
        // is always a unit vector.
        Vec3 normal = forward.m_82556_() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : forward.m_82541_();
        this.f_19804_.m_135381_(DIR_X, (float) normal.f_82479_);
        this.f_19804_.m_135381_(DIR_Y, (float) normal.f_82480_);
        this.f_19804_.m_135381_(DIR_Z, (float) normal.f_82481_);
    }

    public Vec3 forward() {
        return new Vec3(this.f_19804_.m_135370_(DIR_X), this.f_19804_.m_135370_(DIR_Y), this.f_19804_.m_135370_(DIR_Z));
    }

    public float visualScale() {
        return this.f_19804_.m_135370_(SCALE);
    }

    public Entity owner() {
        // Null on the client or when no owner id is set. On the server it is also null when the
        // owner is not an entity in this level.
        return ownerId != null && this.m_9236_() instanceof ServerLevel level ? level.m_8791_(ownerId) : null;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Movement comes before the client-side return, so both sides advance the palm 0.9 blocks
        // along the synced direction each tick.
        Vec3 step = forward().m_82490_(SPEED);
        this.m_6034_(this.m_20185_() + step.f_82479_, this.m_20186_() + step.f_82480_, this.m_20189_() + step.f_82481_);
        if (this.m_9236_().f_46443_) return;
        Entity owner = owner();
        // Ends after LIFETIME ticks, or as soon as NpcProfile reports the effect orphaned for this
        // owner.
        if (this.f_19797_ > LIFETIME || NpcProfile.isOrphanedNpcEffect(this, owner)) {
            this.m_146870_();
            return;
        }
        strike(owner);
    }

    /** Samples the palm outline (model units scaled to blocks) and hits what stands on those points. */
    private void strike(Entity owner) {
        Vec3 forward = forward();
        Vec3 right = ZhenshanPalmShape.right(forward);
        // up is right crossed with forward, normalized. Together with right it spans the plane
        // across the direction of travel, where the shape's 2D points are laid out.
        Vec3 up = right.m_82537_(forward).m_82541_();
        // Blocks per shape unit, scaled by the visual scale. At scale 2 the outline covers twice
        // the distance.
        double unit = ZhenshanPalmShape.UNITS_TO_BLOCKS * visualScale();
        Vec3 center = this.m_20182_();
        // A coarse pre-filter: only entities in a cube of 4 blocks per scale around the palm are
        // tested point by point. At scale 2 that is 8 blocks each way.
        double reach = 4.0D * visualScale();
        // Base 14 per scale, so scale 2 asks SpellDamageHelper for 28 before its own adjustments.
        // The owner may be null here.
        float damage = SpellDamageHelper.damage(owner, BASE_DAMAGE * visualScale(), ModSpells.get("zhenshan_palm"));
        for (LivingEntity living : this.m_9236_().m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(reach),
                candidate -> candidate != owner && candidate.m_6084_() && !struck.contains(candidate.m_20148_())
                        && NpcProfile.canNpcEffectHit(this, owner, candidate))) {
            // The target box is grown by 0.3 on every side, so an entity standing between sample
            // points is still caught.
            AABB box = living.m_20191_().m_82400_(0.3D);
            for (double[] point : ZhenshanPalmShape.collisionPoints()) {
                Vec3 world = center.m_82549_(right.m_82490_(point[0] * unit)).m_82549_(up.m_82490_(point[1] * unit));
                if (box.m_82390_(world)) {
                    struck.add(living.m_20148_());
                    living.m_6469_(this.m_269291_().m_269104_(this, owner), damage);
                    // Adds 1.2 blocks a tick along the palm's direction plus 0.35 upward to the
                    // current motion. Marking the entity hurt makes the server send this new
                    // velocity to clients.
                    living.m_20256_(living.m_20184_().m_82549_(forward.m_82490_(1.2D)).m_82520_(0.0D, 0.35D, 0.0D));
                    living.f_19864_ = true;
                    // Stops at the first point inside the box, so an entity touched by many points
                    // is still hit once.
                    break;
                }
            }
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128403_("Owner")) ownerId = tag.m_128342_("Owner");
        // A missing Scale reads as 0 and is raised to 1. Missing DirX, DirY and DirZ read as 0 and
        // become +Z in setForward.
        this.f_19804_.m_135381_(SCALE, Math.max(1.0F, tag.m_128457_("Scale")));
        setForward(new Vec3(tag.m_128459_("DirX"), tag.m_128459_("DirY"), tag.m_128459_("DirZ")));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (ownerId != null) tag.m_128362_("Owner", ownerId);
        tag.m_128350_("Scale", visualScale());
        Vec3 forward = forward();
        tag.m_128347_("DirX", forward.f_82479_);
        tag.m_128347_("DirY", forward.f_82480_);
        tag.m_128347_("DirZ", forward.f_82481_);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
