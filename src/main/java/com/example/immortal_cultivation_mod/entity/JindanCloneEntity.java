/*
 * Owner-bound fighter whose owner UUID lives in SynchedEntityData, where getGameProfile reads it.
 * Each server-side m_8119_ resolves that UUID through the ServerLevel and removes the clone once
 * f_19797_ reaches lifetime or the owner is absent or fails m_6084_. Otherwise it takes a target
 * from the owner, or with no target heads back toward the owner. Owner and lifetime round-trip
 * through the tag methods.
 */
package com.example.immortal_cultivation_mod.entity;

import com.mojang.authlib.GameProfile;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * A golden-core clone of its owner: it wears the owner's skin, fights whatever the owner fights or
 * whatever hurt the owner, and disperses when its time is up or its owner is gone.
 */
public class JindanCloneEntity extends PathfinderMob {
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.m_135353_(JindanCloneEntity.class, EntityDataSerializers.f_135041_);
    private int lifetime = 600;

    public JindanCloneEntity(EntityType<? extends JindanCloneEntity> type, Level level) {
        super(type, level);
        this.f_21364_ = 0;
    }

    public JindanCloneEntity(Level level, Player owner, int lifetime) {
        this(ModEntities.JINDAN_CLONE.get(), level);
        this.f_19804_.m_135381_(OWNER, Optional.of(owner.m_20148_()));
        // A request of 0 or less becomes 1; for example -5 stores 1, so the first m_8119_ where
        // f_19797_ reaches 1 removes the clone.
        this.lifetime = Math.max(1, lifetime);
        this.m_7678_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_(), owner.m_146908_(), 0.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 120.0D)
                .m_22268_(Attributes.f_22279_, 0.32D)
                .m_22268_(Attributes.f_22281_, 12.0D)
                .m_22268_(Attributes.f_22284_, 8.0D)
                .m_22268_(Attributes.f_22277_, 32.0D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(OWNER, Optional.empty());
    }

    public Optional<UUID> ownerUuid() {
        return this.f_19804_.m_135370_(OWNER);
    }

    public GameProfile getGameProfile() {
        // With no owner set, the clone's own m_20148_ stands in, so the profile id is never null.
        return new GameProfile(ownerUuid().orElse(this.m_20148_()), "");
    }

    @Override
    protected void m_8099_() {
        // Lower priorities take precedence, so 0, 2 and 7 put FloatGoal before MeleeAttackGoal and
        // both before RandomLookAroundGoal.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.2D, true));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
    }

    @Override
    public boolean m_6785_(double distanceSqr) {
        return false;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        // An empty OWNER and a UUID the level cannot resolve both yield null, which the next check
        // treats as a missing owner.
        Entity owner = ownerUuid().map(level::m_8791_).orElse(null);
        if (this.f_19797_ >= lifetime || !(owner instanceof LivingEntity living) || !living.m_6084_()) {
            this.m_146870_();
            return;
        }
        // The owner's m_21214_ result wins when it is a LivingEntity passing m_6084_; otherwise
        // m_21188_ is used if non-null and passing m_6084_; otherwise null.
        LivingEntity wanted = living.m_21214_() instanceof LivingEntity hit && hit.m_6084_() ? hit
                : living.m_21188_() != null && living.m_21188_().m_6084_() ? living.m_21188_() : null;
        // Skips null, the clone itself and an unchanged target, so m_6710_ runs only when the
        // choice changes.
        if (wanted != null && wanted != this && this.m_5448_() != wanted) this.m_6710_(wanted);
        // Only a clone without a target moves, and only when m_20280_(owner) exceeds 36.0D; it
        // moves at 1.2D, the same factor as its attack goal.
        if (this.m_5448_() == null && this.m_20280_(owner) > 36.0D) {
            this.m_21573_().m_26519_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_(), 1.2D);
        }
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
        lifetime = tag.m_128451_("Lifetime");
    }
}
