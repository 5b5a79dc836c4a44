/*
 * Keeps a decorative, gravity-free marker 0.03 blocks above an ElementalTechniqueAreaEntity of
 * kind SHANBENG_YIN and plays a looping hover animation on it. create stores the parent's UUID and
 * network id in synced data. Each server tick resolves the parent through parentEntity, moves the
 * seal to it, and discards the seal once the parent is gone, dead or of another kind. Only the
 * UUID is saved; the network id is a per-session cache that load resets to -1, so the next lookup
 * falls back to the UUID.
 */
package com.example.immortal_cultivation_mod.entity;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class ShanbengSealEntity extends Entity implements GeoEntity {
    private static final RawAnimation HOVER = RawAnimation.begin().thenLoop("animation.shanbeng_seal.hover");
    /**
     * Saved and synced parent identity; when it is empty and the id does not resolve, the seal is
     * discarded on its first server tick.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_PARENT_UUID = SynchedEntityData.m_135353_(
            ShanbengSealEntity.class, EntityDataSerializers.f_135041_);
    /**
     * Parent network id, synced so clients can find the parent with an int lookup; -1 means not
     * yet resolved.
     */
    private static final EntityDataAccessor<Integer> DATA_PARENT_ID = SynchedEntityData.m_135353_(ShanbengSealEntity.class, EntityDataSerializers.f_135028_);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public ShanbengSealEntity(EntityType<? extends ShanbengSealEntity> type, Level level) {
        super(type, level);
        // These flags are set here and again on load, and tick reapplies the first two every tick.
        m_20242_(true);
        f_19794_ = true;
        f_19811_ = true;
    }

    public static ShanbengSealEntity create(ServerLevel level, ElementalTechniqueAreaEntity parent) {
        // Returns null when the type cannot create an entity, so callers must check before adding
        // it to the level.
        ShanbengSealEntity seal = ModEntities.SHANBENG_SEAL.get().m_20615_(level);
        if (seal == null) {
            return null;
        }
        seal.f_19804_.m_135381_(DATA_PARENT_UUID, Optional.of(parent.m_20148_()));
        seal.f_19804_.m_135381_(DATA_PARENT_ID, parent.m_19879_());
        seal.m_7678_(parent.m_20185_(), parent.m_20186_() + 0.03D, parent.m_20189_(), 0.0F, 0.0F);
        return seal;
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(DATA_PARENT_UUID, Optional.empty());
        f_19804_.m_135372_(DATA_PARENT_ID, -1);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        m_20242_(true);
        f_19794_ = true;
        // Zeroing motion each tick keeps the seal from drifting between the repositioning done
        // further down.
        m_20256_(Vec3.f_82478_);

        // Clients only hold the pose; parent checks and discarding happen on the server.
        if (!(m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        Entity parent = parentEntity();
        if (!(parent instanceof ElementalTechniqueAreaEntity area) || !area.m_6084_()
                || area.kind() != ElementalTechniqueAreaEntity.Kind.SHANBENG_YIN) {
            m_146870_();
            return;
        }
        // Written back each tick so clients receive the id that parentEntity may just have
        // re-resolved by UUID.
        f_19804_.m_135381_(DATA_PARENT_ID, area.m_19879_());
        m_7678_(area.m_20185_(), area.m_20186_() + 0.03D, area.m_20189_(), 0.0F, 0.0F);
    }

    public Entity parentEntity() {
        // An id of -1 or a stale id yields null here, and on clients that null is returned as it
        // is.
        Entity parent = m_9236_().m_6815_(f_19804_.m_135370_(DATA_PARENT_ID));
        UUID uuid = parentUuid();
        // The cached network id may be stale after a reload; fall back to the UUID on the server.
        if (parent == null && m_9236_() instanceof ServerLevel serverLevel && uuid != null) {
            parent = serverLevel.m_8791_(uuid);
            if (parent != null) {
                f_19804_.m_135381_(DATA_PARENT_ID, parent.m_19879_());
            }
        }
        return parent;
    }

    public UUID parentUuid() {
        return f_19804_.m_135370_(DATA_PARENT_UUID).orElse(null);
    }

    public boolean belongsTo(UUID uuid) {
        // A null argument, or a seal with no stored parent, gives false.
        return uuid != null && uuid.equals(parentUuid());
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        UUID uuid = parentUuid();
        if (uuid != null) {
            tag.m_128362_("Parent", uuid);
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        f_19804_.m_135381_(DATA_PARENT_UUID, tag.m_128403_("Parent") ? Optional.of(tag.m_128342_("Parent")) : Optional.empty());
        // Network ids do not survive a reload, so the id is cleared and the next server lookup
        // resolves the parent by UUID.
        f_19804_.m_135381_(DATA_PARENT_ID, -1);
        m_20242_(true);
        f_19794_ = true;
        f_19811_ = true;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6097_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_5829_() {
        return false;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A transition length of 0 starts the hover loop at once, and setAndContinue keeps it
        // playing on every animation tick.
        controllers.add(new AnimationController<>(this, "main", 0, state -> state.setAndContinue(HOVER)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
