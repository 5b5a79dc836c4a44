/*
 * Shows a player's outer system as a mob that follows its owner. initialize stores the owner's
 * UUID and the system type's name and places the mob at an anchor point beside the owner. Each
 * server tick, it looks up the owner by UUID, moves toward or jumps to that anchor, and copies the
 * owner's yaw. If no owner is found, the mob is removed once it is older than 40 ticks. When it
 * dies on the server, it is passed to OuterSystemManager.destroySystem, and the owner UUID and
 * type name are saved under Owner and SystemType.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.system.OuterSystemManager;
import com.example.immortal_cultivation_mod.system.OuterSystemType;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The visible form of a player's outer system: a panel floating beside its owner. Only cultivators
 * of 化神 and above can see it, and destroying it removes the system for good.
 */
public class SystemManifestEntity extends Mob {
    private UUID ownerId;
    /**
     * Holds the enum constant's name, or an empty string when no type was given.
     */
    private String systemType = "";

    public SystemManifestEntity(EntityType<? extends SystemManifestEntity> type, Level level) {
        super(type, level);
        m_20242_(true);
        this.f_19794_ = true;
        m_21557_(true);
        m_21530_();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 200.0D)
                .m_22268_(Attributes.f_22284_, 10.0D)
                .m_22268_(Attributes.f_22278_, 1.0D);
    }

    public void initialize(ServerPlayer owner, OuterSystemType type) {
        this.ownerId = owner.m_20148_();
        // A null type is stored as an empty string, so the save always has a SystemType string to
        // write.
        this.systemType = type == null ? "" : type.name();
        Vec3 spot = anchor(owner);
        this.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, owner.m_146908_(), 0.0F);
    }

    public Optional<UUID> ownerId() {
        return Optional.ofNullable(ownerId);
    }

    private static Vec3 anchor(Player owner) {
        // The offset comes from the owner's yaw turned by 90 degrees and scaled by 1.2; the result
        // is then lifted 1.2 on y.
        Vec3 side = Vec3.m_82498_(0.0F, owner.m_146908_() + 90.0F).m_82490_(1.2D);
        return owner.m_20182_().m_82549_(side).m_82520_(0.0D, 1.2D, 0.0D);
    }

    @Override
    public boolean m_6785_(double distanceSqr) {
        // Answers false for every distance passed in.
        return false;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        // A missing UUID and an owner not found in this level are treated the same way.
        Player owner = ownerId == null ? null : level.m_46003_(ownerId);
        if (owner == null) {
            // Removal waits until f_19797_ passes 40, so an owner absent only during the first
            // ticks does not remove the mob.
            if (this.f_19797_ > 40) this.m_146870_();
            return;
        }
        Vec3 spot = anchor(owner);
        Vec3 step = spot.m_82546_(this.m_20182_());
        // A gap whose m_82556_ is above 64 is closed at once with m_6034_; otherwise the gap is
        // scaled by 0.3 and passed to m_20256_, so a gap of 2.0 on one axis gives 0.6.
        if (step.m_82556_() > 64.0D) this.m_6034_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
        else this.m_20256_(step.m_82490_(0.3D));
        this.m_146922_(owner.m_146908_());
    }

    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        // Runs after the parent's death handling and only on the server, so clients never destroy
        // the system themselves.
        if (!this.m_9236_().f_46443_) OuterSystemManager.destroySystem(this);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Owner is written only when known; on load an absent tag gives null, and the tick loop
        // later removes such a mob.
        if (ownerId != null) tag.m_128362_("Owner", ownerId);
        tag.m_128359_("SystemType", systemType);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        ownerId = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        // SystemType is always written, so an empty type reads back as an empty string.
        systemType = tag.m_128461_("SystemType");
    }
}
