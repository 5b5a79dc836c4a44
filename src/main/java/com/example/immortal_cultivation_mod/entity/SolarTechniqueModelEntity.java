/*
 * Spawns and maintains a visual model that follows a player while one of two solar states is
 * active: a held sun in front of the eyes or a halo behind the back. spawnAttached discards any
 * matching model near the owner, then creates a new one with the owner's UUID and mode in synced
 * data before adding it to the level. Each server tick looks the owner up again by UUID and
 * discards the model when the owner is missing, fails either status check, or DariBatiJue no
 * longer reports the state for its mode; otherwise attachTo moves it to its offset. Owner and mode
 * persist in NBT under "Owner" and "Mode".
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.spell.DariBatiJue;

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
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class SolarTechniqueModelEntity extends Entity {
    /**
     * The two mode values kept in DATA_MODE; spawning and loading turn any other number into
     * HELD_SUN.
     */
    public static final int HELD_SUN = 0;
    public static final int EXTREME_HALO = 1;
    /**
     * Stays empty until spawnAttached or loading sets it, and the server tick discards a model
     * whose owner is empty.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER_UUID =
            SynchedEntityData.m_135353_(
                    SolarTechniqueModelEntity.class,
                    EntityDataSerializers.f_135041_
            );
    private static final EntityDataAccessor<Integer> DATA_MODE =
            SynchedEntityData.m_135353_(
                    SolarTechniqueModelEntity.class,
                    EntityDataSerializers.f_135028_
            );

    public SolarTechniqueModelEntity(
            EntityType<? extends SolarTechniqueModelEntity> type,
            Level level
    ) {
        super(type, level);
        m_20242_(true);
        f_19794_ = true;
        f_19811_ = true;
    }

    /**
     * The search box is the owner's bounding box grown by 4.0 on every side, so older models
     * outside it are not discarded here.
     */
    public static void spawnAttached(ServerLevel level, ServerPlayer owner, int mode) {
        // Only one model per owner and mode: remove any previous one nearby.
        for (SolarTechniqueModelEntity existing : level.m_6443_(
                SolarTechniqueModelEntity.class,
                owner.m_20191_().m_82400_(4.0),
                candidate -> candidate.mode() == mode
                        && candidate.ownerUuid().filter(owner.m_20148_()::equals).isPresent()
        )) {
            existing.m_146870_();
        }
        SolarTechniqueModelEntity model = new SolarTechniqueModelEntity(
                ModEntities.SOLAR_TECHNIQUE_MODEL.get(),
                level
        );
        // Owner and mode must be written before attachTo, because attachTo reads mode() to pick
        // the offset; with the default mode a halo would be placed like a held sun.
        model.f_19804_.m_135381_(DATA_OWNER_UUID, Optional.of(owner.m_20148_()));
        model.f_19804_.m_135381_(DATA_MODE, mode == EXTREME_HALO ? EXTREME_HALO : HELD_SUN);
        model.attachTo(owner);
        level.m_7967_(model);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        m_20242_(true);
        f_19794_ = true;
        if (m_9236_().f_46443_) return;

        // The owner is resolved by UUID through the server on every tick instead of being kept as
        // a reference, so a player who can no longer be found yields null.
        ServerPlayer owner = ownerUuid()
                .map(uuid -> ((ServerLevel) m_9236_()).m_7654_().m_6846_().m_11259_(uuid))
                .orElse(null);
        if (owner == null || !owner.m_6084_() || owner.m_213877_()) {
            m_146870_();
            return;
        }
        // Any mode other than HELD_SUN is checked as the halo, which covers the only other value
        // that spawning and loading allow.
        final boolean active = mode() == HELD_SUN
                ? DariBatiJue.isHoldingSun(owner)
                : DariBatiJue.isExtreme(owner);
        if (!active) {
            m_146870_();
            return;
        }
        attachTo(owner);
    }

    private void attachTo(ServerPlayer owner) {
        // The held sun floats in front of the eyes; the halo sits behind the back.
        final Vec3 position;
        // Held sun: eye position plus 0.70 along the look vector, then 0.48 up; a player looking
        // along +Z with eyes at y 65.62 gets the sun at z + 0.70, y 66.10.
        if (mode() == HELD_SUN) {
            position = owner.m_146892_()
                    .m_82549_(owner.m_20154_().m_82490_(0.70))
                    .m_82520_(0.0, 0.48, 0.0);
        } else {
            // The halo direction comes from f_20883_ alone with zero pitch, so it stays level when
            // the head tilts; it sits 0.38 behind the feet position at 0.72 of m_20206_, which for
            // 1.8 is 1.296 up.
            Vec3 forward = Vec3.m_82498_(0.0f, owner.f_20883_);
            position = owner.m_20182_()
                    .m_82549_(forward.m_82490_(-0.38))
                    .m_82520_(0.0, owner.m_20206_() * 0.72, 0.0);
        }
        m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        m_146922_(owner.f_20883_);
        f_19859_ = owner.f_20883_;
    }

    @Override
    protected void m_8097_() {
        // Defaults are no owner and HELD_SUN, which attachTo would use until spawnAttached writes
        // the real mode.
        f_19804_.m_135372_(DATA_OWNER_UUID, Optional.empty());
        f_19804_.m_135372_(DATA_MODE, HELD_SUN);
    }

    public Optional<UUID> ownerUuid() {
        return f_19804_.m_135370_(DATA_OWNER_UUID);
    }

    public int mode() {
        return f_19804_.m_135370_(DATA_MODE);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Without an Owner tag the owner stays empty, so the first server tick after loading
        // discards the model.
        f_19804_.m_135381_(
                DATA_OWNER_UUID,
                tag.m_128403_("Owner") ? Optional.of(tag.m_128342_("Owner")) : Optional.empty()
        );
        f_19804_.m_135381_(
                DATA_MODE,
                tag.m_128451_("Mode") == EXTREME_HALO ? EXTREME_HALO : HELD_SUN
        );
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        ownerUuid().ifPresent(uuid -> tag.m_128362_("Owner", uuid));
        tag.m_128405_("Mode", mode());
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6097_() {
        return false;
    }
}
