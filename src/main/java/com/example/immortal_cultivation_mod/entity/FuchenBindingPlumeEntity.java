/*
 * A visual-only entity with no physics or gravity that rides on a living target, playing a wrap
 * animation and then looping an idle one. create links it to an owner and a target twice over: by
 * UUID, which is saved, and by network id, which is synced to clients. Each tick the plume snaps
 * to the target's position and yaw, while the server counts down its lifetime and removes it when
 * the count ends or the target is missing or dead. The two getters try the synced id first; on the
 * server they fall back to a UUID lookup and re-sync the id they find, which restores the link
 * after loading.
 */
package com.example.immortal_cultivation_mod.entity;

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
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class FuchenBindingPlumeEntity extends Entity implements GeoEntity {
    /**
     * Lifetime used when create never set one, such as for a plume built by the type constructor.
     */
    private static final int FALLBACK_LIFETIME_TICKS = 65;
    private static final RawAnimation WRAP_AND_HOLD = RawAnimation.begin()
            .thenPlay("animation.fuchen_binding_plume.wrap")
            .thenLoop("animation.fuchen_binding_plume.idle");
    /**
     * Both synced ids default to -1, so until create or a UUID lookup fills them, the id lookup
     * finds no entity.
     */
    private static final EntityDataAccessor<Integer> OWNER_ID =
            SynchedEntityData.m_135353_(FuchenBindingPlumeEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> TARGET_ID =
            SynchedEntityData.m_135353_(FuchenBindingPlumeEntity.class, EntityDataSerializers.f_135028_);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private UUID ownerUuid;
    private UUID targetUuid;
    private int lifetimeTicks = FALLBACK_LIFETIME_TICKS;

    public FuchenBindingPlumeEntity(EntityType<? extends FuchenBindingPlumeEntity> entityType, Level level) {
        super(entityType, level);
        this.m_20242_(true);
        this.f_19794_ = true;
    }

    /**
     * Returns null when the entity type cannot create an instance. Lifetime is floored at 1, so 0
     * or a negative value gives one tick, and the plume starts at the target's position and yaw
     * with pitch 0.
     */
    public static FuchenBindingPlumeEntity create(ServerLevel level, LivingEntity owner, LivingEntity target, int lifetimeTicks) {
        FuchenBindingPlumeEntity plume = ModEntities.FUCHEN_BINDING_PLUME.get().m_20615_(level);
        if (plume == null) {
            return null;
        }
        plume.ownerUuid = owner.m_20148_();
        plume.targetUuid = target.m_20148_();
        plume.f_19804_.m_135381_(OWNER_ID, owner.m_19879_());
        plume.f_19804_.m_135381_(TARGET_ID, target.m_19879_());
        plume.lifetimeTicks = Math.max(1, lifetimeTicks);
        plume.m_7678_(target.m_20185_(), target.m_20186_(), target.m_20189_(), target.m_146908_(), 0.0f);
        return plume;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(OWNER_ID, -1);
        this.f_19804_.m_135372_(TARGET_ID, -1);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        this.m_20242_(true);
        this.f_19794_ = true;
        // Velocity is zeroed every tick, so the plume moves only by being snapped onto its target.
        this.m_20256_(Vec3.f_82478_);

        Entity target = this.getTargetEntity();
        if (target instanceof LivingEntity living && living.m_6084_()) {
            this.m_7678_(living.m_20185_(), living.m_20186_(), living.m_20189_(), living.m_146908_(), 0.0f);
            this.m_146922_(living.m_146908_());
            this.f_19859_ = living.f_19859_;
            // The countdown runs only on the server: with lifetime 3 and a live target, the plume
            // is removed on its third tick.
            if (!this.m_9236_().f_46443_) {
                this.lifetimeTicks--;
                if (this.lifetimeTicks <= 0) {
                    this.m_146870_();
                }
            }
            return;
        }

        // A missing or dead target ends the plume at once on the server, while the client just
        // waits for the server to remove it.
        if (!this.m_9236_().f_46443_) {
            this.m_146870_();
        }
    }

    public Entity getOwnerEntity() {
        Entity owner = this.m_9236_().m_6815_(this.f_19804_.m_135370_(OWNER_ID));
        // The UUID fallback works only on the server and only when a UUID was stored; a successful
        // lookup writes the found id back to the synced data so later calls and clients resolve it
        // directly.
        if (owner == null && this.m_9236_() instanceof ServerLevel serverLevel && this.ownerUuid != null) {
            owner = serverLevel.m_8791_(this.ownerUuid);
            if (owner != null) {
                this.f_19804_.m_135381_(OWNER_ID, owner.m_19879_());
            }
        }
        return owner;
    }

    public Entity getTargetEntity() {
        Entity target = this.m_9236_().m_6815_(this.f_19804_.m_135370_(TARGET_ID));
        if (target == null && this.m_9236_() instanceof ServerLevel serverLevel && this.targetUuid != null) {
            target = serverLevel.m_8791_(this.targetUuid);
            if (target != null) {
                this.f_19804_.m_135381_(TARGET_ID, target.m_19879_());
            }
        }
        return target;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // Network ids are not saved, since they change between sessions; only the UUIDs and the
        // remaining lifetime persist.
        if (this.ownerUuid != null) {
            tag.m_128362_("Owner", this.ownerUuid);
        }
        if (this.targetUuid != null) {
            tag.m_128362_("Target", this.targetUuid);
        }
        tag.m_128405_("Lifetime", this.lifetimeTicks);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.ownerUuid = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        this.targetUuid = tag.m_128403_("Target") ? tag.m_128342_("Target") : null;
        // A missing or zero Lifetime loads as 1, so a plume with damaged data lasts one more tick
        // at most once its target is found.
        this.lifetimeTicks = Math.max(1, tag.m_128451_("Lifetime"));
        this.m_20242_(true);
        this.f_19794_ = true;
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
        // A single controller "main" with no transition time keeps requesting WRAP_AND_HOLD, so
        // the wrap plays once and the idle then loops.
        controllers.add(new AnimationController<>(this, "main", 0, state -> state.setAndContinue(WRAP_AND_HOLD)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
