/*
 * Creates up to three shield plates, with no gravity and no physics, that circle a player.
 * ensurePlates() tops each owner up to one plate per index 0..2 and discards duplicates. Each tick
 * re-places a plate on its orbit around the owner. The server discards a plate once its owner is
 * gone or dead, or once CultivationShieldSpells reports no more plates than its index, e.g. a
 * count of 2 keeps plates 0 and 1.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.spell.CultivationShieldSpells;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class XuanyanShieldPlateEntity extends Entity {
    /**
     * Synced to clients so they can place the plate on the owner's orbit themselves.
     */
    private static final EntityDataAccessor<java.util.Optional<UUID>> DATA_OWNER;
    private static final EntityDataAccessor<Integer> DATA_INDEX;

    static {
        DATA_OWNER = SynchedEntityData.m_135353_(XuanyanShieldPlateEntity.class, EntityDataSerializers.f_135041_);
        DATA_INDEX = SynchedEntityData.m_135353_(XuanyanShieldPlateEntity.class, EntityDataSerializers.f_135028_);
    }

    public XuanyanShieldPlateEntity(final EntityType<? extends XuanyanShieldPlateEntity> type, final Level level) {
        super(type, level);
        // Gravity and physics are turned off here and again every tick, so the plate stays
        // wherever updateOrbit() puts it.
        this.m_20242_(true);
        this.f_19794_ = true;
    }

    protected void m_8097_() { this.f_19804_.m_135372_(DATA_OWNER, java.util.Optional.empty()); this.f_19804_.m_135372_(DATA_INDEX, 0); }
    public UUID ownerId() { return this.f_19804_.m_135370_(DATA_OWNER).orElse(null); }
    /**
     * Clamped on read as well, so any stored value maps to a slot from 0 to 2.
     */
    public int plateIndex() { return Math.max(0, Math.min(2, this.f_19804_.m_135370_(DATA_INDEX))); }

    /**
     * Places the plate on its orbit at once, so it spawns in position rather than at the origin.
     */
    private void configure(final ServerPlayer owner, final int index) {
        this.f_19804_.m_135381_(DATA_OWNER, java.util.Optional.of(owner.m_20148_()));
        this.f_19804_.m_135381_(DATA_INDEX, Math.max(0, Math.min(2, index)));
        this.updateOrbit(owner);
    }

    public void m_8119_() {
        super.m_8119_();
        this.m_20242_(true);
        this.f_19794_ = true;
        final UUID ownerId = this.ownerId();
        final Player owner = (ownerId == null) ? null : this.m_9236_().m_46003_(ownerId);
        // Removal is decided only on the server; a client without the owner loaded keeps the plate
        // and skips the orbit update.
        if (!this.m_9236_().f_46443_ && (owner == null || !owner.m_6084_() || CultivationShieldSpells.xuanyanPlateCount(ownerId) <= this.plateIndex())) {
            this.m_146870_();
            return;
        }
        if (owner != null) {
            this.updateOrbit(owner);
        }
    }

    /**
     * Every plate uses the same game-time phase, so all three turn together while keeping their
     * spacing.
     */
    private void updateOrbit(final Player owner) {
        // The angle grows by 0.045 radians per tick, and each index is offset by 120 degrees, e.g.
        // index 2 starts 240 degrees ahead of index 0.
        final double angle = this.m_9236_().m_46467_() * 0.045 + this.plateIndex() * 3.141592653589793 * 2.0 / 3.0;
        final Vec3 radial = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
        // The orbit is centered at 52% of the owner's height, with a radius of 1.15 blocks.
        final Vec3 center = owner.m_20182_().m_82520_(0.0, owner.m_20206_() * 0.52, 0.0);
        final Vec3 point = center.m_82549_(radial.m_82490_(1.15));
        this.m_6034_(point.f_82479_, point.f_82480_, point.f_82481_);
        // The yaw is computed from the outward direction, so each plate keeps the same facing
        // relative to the owner as it goes round.
        this.m_146922_((float)Math.toDegrees(Math.atan2(-radial.f_82479_, radial.f_82481_)));
    }

    /**
     * Only plates within 6 blocks of the owner's bounding box are counted, so a plate further away
     * is missed and a second plate is spawned for its index.
     */
    public static void ensurePlates(final ServerPlayer owner) {
        final ServerLevel level = owner.m_284548_();
        final AABB search = owner.m_20191_().m_82400_(6.0);
        final List<XuanyanShieldPlateEntity> existing = level.m_6443_(XuanyanShieldPlateEntity.class, search, entity -> owner.m_20148_().equals(entity.ownerId()));
        boolean[] found = new boolean[3];
        for (XuanyanShieldPlateEntity plate : existing) {
            int index = plate.plateIndex();
            // The first plate found for an index is kept and any later one with the same index is
            // discarded.
            if (found[index]) {
                plate.m_146870_();
                continue;
            }
            found[index] = true;
        }
        for (int index = 0; index < 3; ++index) {
            if (!found[index]) {
                // Spawned only for indices left empty; if the entity type cannot create an
                // instance, that slot is skipped.
                XuanyanShieldPlateEntity plate = (XuanyanShieldPlateEntity)((EntityType)ModEntities.XUANYAN_SHIELD_PLATE.get()).m_20615_(level);
                if (plate != null) {
                    plate.configure(owner, index);
                    level.m_7967_(plate);
                }
            }
        }
    }

    /**
     * A missing index reads as 0 and out-of-range values are clamped to 0..2.
     */
    protected void m_7378_(final CompoundTag tag) {
        this.f_19804_.m_135381_(DATA_OWNER, tag.m_128403_("Owner") ? java.util.Optional.of(tag.m_128342_("Owner")) : java.util.Optional.empty());
        this.f_19804_.m_135381_(DATA_INDEX, Math.max(0, Math.min(2, tag.m_128451_("PlateIndex"))));
    }

    protected void m_7380_(final CompoundTag tag) {
        final UUID ownerId = this.ownerId();
        if (ownerId != null) tag.m_128362_("Owner", ownerId);
        tag.m_128405_("PlateIndex", this.plateIndex());
    }

    /**
     * Both overrides return false, so the plate opts out of these two entity interactions.
     */
    public boolean m_6087_() { return false; }
    public boolean m_6097_() { return false; }
}
