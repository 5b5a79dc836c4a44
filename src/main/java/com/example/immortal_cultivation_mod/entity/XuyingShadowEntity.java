/*
 * Spawns a decoy mob at its owner's position and facing, and uses it to draw hostile mobs away
 * from that owner. On each server tick it checks its age against its lifetime and checks that the
 * owner can still be found alive in the same level; if either check fails, it discards itself. On
 * every tenth tick it retargets nearby mobs that are aimed at the owner onto itself. The owner's
 * UUID is kept in synced entity data, so clients can read it through ownerUuid. The owner and the
 * lifetime are both written to the save tag and read back from it.
 */
package com.example.immortal_cultivation_mod.entity;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * A translucent decoy in its owner's shape: enemies near it that were hunting the owner switch to
 * the shadow, which vanishes when struck or when its time runs out.
 */
public class XuyingShadowEntity extends PathfinderMob {
    /**
     * Synced, so clients also know the owner. It stays empty until the owner constructor or a
     * loaded tag sets it.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.m_135353_(XuyingShadowEntity.class, EntityDataSerializers.f_135041_);
    /**
     * Lifetime in ticks, compared with the entity's tick count. It is 200 unless the constructor
     * or save data sets it.
     */
    private int lifetime = 200;

    public XuyingShadowEntity(EntityType<? extends XuyingShadowEntity> type, Level level) {
        super(type, level);
        // Killing the shadow grants no experience.
        this.f_21364_ = 0;
    }

    public XuyingShadowEntity(Level level, LivingEntity owner, int lifetime) {
        this(ModEntities.XUYING_SHADOW.get(), level);
        this.f_19804_.m_135381_(OWNER, Optional.of(owner.m_20148_()));
        // Floored at 1. A shadow given a lifetime of 1 or less is discarded on its first server
        // tick, because the tick count already reaches 1 there.
        this.lifetime = Math.max(1, lifetime);
        this.m_7678_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_(), owner.m_146908_(), owner.m_146909_());
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Max health 1 and movement speed 0.3. Health hardly matters, since any positive hit
        // removes the shadow.
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 1.0D)
                .m_22268_(Attributes.f_22279_, 0.3D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(OWNER, Optional.empty());
    }

    public Optional<UUID> ownerUuid() {
        return this.f_19804_.m_135370_(OWNER);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 1.0D));
        this.f_21345_.m_25352_(6, new RandomLookAroundGoal(this));
    }

    @Override
    public boolean m_6785_(double distanceSqr) {
        // The shadow never despawns for being far from players. Only its lifetime, its owner or a
        // hit remove it.
        return false;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        // The owner lookup searches only this server level. An owner in another dimension, logged
        // out or dead gives null or not alive, and the shadow ends.
        Entity owner = ownerUuid().map(level::m_8791_).orElse(null);
        if (this.f_19797_ >= lifetime || owner == null || !owner.m_6084_()) {
            this.m_146870_();
            return;
        }
        if (this.f_19797_ % 10 == 0) {
            // The box is the shadow's block inflated 16 blocks each way, 33 blocks wide. Only mobs
            // whose current target is the owner are pulled onto the shadow.
            for (Mob mob : level.m_6443_(Mob.class, new AABB(this.m_20183_()).m_82400_(16.0D),
                    mob -> mob.m_5448_() == owner)) {
                mob.m_6710_(this);
            }
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Client-side calls and zero or negative amounts are ignored. Any positive hit removes the
        // shadow at once, without going through health.
        if (this.m_9236_().f_46443_ || amount <= 0.0F) return false;
        this.m_146870_();
        return true;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        ownerUuid().ifPresent(id -> tag.m_128362_("Owner", id));
        tag.m_128405_("Lifetime", lifetime);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.f_19804_.m_135381_(OWNER, tag.m_128403_("Owner") ? Optional.of(tag.m_128342_("Owner")) : Optional.empty());
        // A tag without Lifetime reads as 0, so such a shadow is discarded on its first server
        // tick.
        lifetime = tag.m_128451_("Lifetime");
    }
}
