/*
 * A short-lived decoy of a PhantomVeilFoxEntity: configure links it to an owner and an optional
 * target by UUID, sets its lifetime and copies the owner's render scale, passing the owner's
 * m_146908_ to m_146922_. On the server each m_8119_ call counts the lifetime down and follows the
 * owner when no target resolves. Otherwise the clone walks to a shifting point on a circle around
 * the target and sometimes starts a harmless pounce, flagged through ATTACKING. Any accepted
 * damage breaks it apart at once, and the owner hears of it through onCloneDestroyed when the
 * damage source names an entity. Where f_46443_ is true the update only emits wisps, and the
 * animations follow ATTACKING and movement.
 */
package com.example.immortal_cultivation_mod.entity;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A lightweight illusion of the Phantom Veil Fox. It has its own target and
 * animation tree so the copies and the real fox do not appear to follow
 * identical scripts.
 */
public final class PhantomVeilFoxCloneEntity extends Monster implements GeoEntity {
    /**
     * Owner and target are stored only as UUIDs and resolved again on each use; an owner that
     * cannot be resolved makes the clone break apart on its next server update.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID =
            SynchedEntityData.m_135353_(PhantomVeilFoxCloneEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Optional<UUID>> TARGET_UUID =
            SynchedEntityData.m_135353_(PhantomVeilFoxCloneEntity.class, EntityDataSerializers.f_135041_);
    /**
     * Set for the 12 calls of a fake attack; registerControllers plays the pounce while it is
     * true.
     */
    private static final EntityDataAccessor<Boolean> ATTACKING =
            SynchedEntityData.m_135353_(PhantomVeilFoxCloneEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> RENDER_SCALE =
            SynchedEntityData.m_135353_(PhantomVeilFoxCloneEntity.class, EntityDataSerializers.f_135029_);

    private static final RawAnimation IDLE_ANIM = RawAnimation.begin().thenLoop("animation.phantom_veil_fox.idle");
    private static final RawAnimation WALK_ANIM = RawAnimation.begin().thenLoop("animation.phantom_veil_fox.walk");
    private static final RawAnimation RUN_ANIM = RawAnimation.begin().thenLoop("animation.phantom_veil_fox.run");
    private static final RawAnimation POUNCE_ANIM = RawAnimation.begin().thenPlay("animation.phantom_veil_fox.pounce");

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Decremented before the check, so a value of 80 ends the clone on its 80th server update and
     * a value of 1 on its first.
     */
    private int remainingLife = 80;
    private int fakeAttackTicks;
    /**
     * Starts at 0, so the first update that has a target picks an orbit point at once.
     */
    private int movementRefresh;
    // A random per-entity phase keeps the copies from orbiting in lockstep.
    private final double orbitPhase = Math.random() * Math.PI * 2.0D;

    public PhantomVeilFoxCloneEntity(EntityType<? extends PhantomVeilFoxCloneEntity> type, Level level) {
        super(type, level);
        // Illusions give no experience.
        this.f_21364_ = 0;
        this.f_19811_ = true;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 1.0D)
                .m_22268_(Attributes.f_22281_, 0.0D)
                .m_22268_(Attributes.f_22284_, 0.0D)
                .m_22268_(Attributes.f_22279_, 0.62D)
                .m_22268_(Attributes.f_22277_, 32.0D)
                .m_22268_(Attributes.f_22278_, 1.0D);
    }

    /**
     * The owner must not be null, because its UUID and realm tier are read directly. A null target
     * is filled from the owner later in resolveTarget, and a lifetime below 1 is raised to 1.
     */
    public void configure(PhantomVeilFoxEntity owner, LivingEntity target, int lifetimeTicks) {
        this.f_19804_.m_135381_(OWNER_UUID, Optional.of(owner.m_20148_()));
        this.f_19804_.m_135381_(TARGET_UUID, target == null ? Optional.empty() : Optional.of(target.m_20148_()));
        this.remainingLife = Math.max(1, lifetimeTicks);
        this.f_19804_.m_135381_(RENDER_SCALE, owner.realmTier().renderScale());
        this.m_146922_(owner.m_146908_());
    }

    public Optional<UUID> ownerUuid() {
        return this.f_19804_.m_135370_(OWNER_UUID);
    }

    public float renderScale() {
        return this.f_19804_.m_135370_(RENDER_SCALE);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(OWNER_UUID, Optional.empty());
        this.f_19804_.m_135372_(TARGET_UUID, Optional.empty());
        this.f_19804_.m_135372_(ATTACKING, false);
        this.f_19804_.m_135372_(RENDER_SCALE, 1.0F);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            // Wisps mark the clone as an illusion.
            if (this.f_19797_ % 5 == 0) {
                this.m_9236_().m_7106_(ParticleTypes.f_123771_,
                        this.m_20185_() + (this.f_19796_.m_188500_() - 0.5D) * 0.5D,
                        this.m_20186_() + 1.15D,
                        this.m_20189_() + (this.f_19796_.m_188500_() - 0.5D) * 0.5D,
                        0.0D, 0.01D, 0.0D);
            }
            return;
        }
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        PhantomVeilFoxEntity owner = this.owner(serverLevel);
        // The short-circuit order matters: a missing or dead owner ends the clone without counting
        // down. breakApart gets struck set to false here, so the owner is not notified.
        if (owner == null || !owner.m_6084_() || --this.remainingLife <= 0) {
            this.breakApart(serverLevel, false, null);
            return;
        }
        LivingEntity target = this.resolveTarget(serverLevel, owner);
        if (target == null || !target.m_6084_()) {
            // With no live target the clone moves toward its owner with factor 1.05 and skips both
            // orbiting and fake attacks.
            this.m_21573_().m_5624_(owner, 1.05D);
            return;
        }
        if (--this.movementRefresh <= 0) {
            // Goals are refreshed every 8 calls plus a random extra from m_188503_(5), not on
            // every call.
            this.movementRefresh = 8 + this.f_19796_.m_188503_(5);
            // orbitPhase plus 0.075 per f_19797_ goes once around the circle in about 84 of them;
            // the radius is 2.4 plus 1.8 times m_188500_().
            double angle = this.orbitPhase + this.f_19797_ * 0.075D;
            double radius = 2.4D + this.f_19796_.m_188500_() * 1.8D;
            // Give every clone an individual ground position rather than
            // letting the navigator collapse them onto one path line.
            double x = target.m_20185_() + Math.cos(angle) * radius;
            double z = target.m_20189_() + Math.sin(angle) * radius;
            this.m_21573_().m_26519_(x, target.m_20186_(), z, 1.18D);
        }
        this.m_21563_().m_24960_(target, 55.0F, 55.0F);
        // While an attack plays, the clone only counts down. ATTACKING clears on the call that
        // reaches zero, so a new attack never overlaps one already running.
        if (this.fakeAttackTicks > 0) {
            this.fakeAttackTicks--;
            if (this.fakeAttackTicks == 0) {
                this.f_19804_.m_135381_(ATTACKING, false);
            }
            return;
        }
        // Needs m_20280_ of at most 12.25, which is 3.5 squared, and m_188503_(22) returning 0.
        if (this.m_20280_(target) <= 12.25D && this.f_19796_.m_188503_(22) == 0) {
            this.fakeAttackTicks = 12;
            this.f_19804_.m_135381_(ATTACKING, true);
            this.m_6674_(this.m_7655_());
            // The burst appears at 0.55 of the target's m_20206_ above its base; no damage
            // follows, since m_7327_ returns false.
            serverLevel.m_8767_(ParticleTypes.f_123760_,
                    target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.55D, target.m_20189_(),
                    5, 0.25D, 0.35D, 0.25D, 0.02D);
        }
    }

    /**
     * Uses the stored target while it still resolves to a living entity. Otherwise it takes the
     * owner's m_5448_ and stores it for later calls; a null fallback leaves the old UUID in place
     * and returns null.
     */
    private LivingEntity resolveTarget(ServerLevel level, PhantomVeilFoxEntity owner) {
        Optional<UUID> uuid = this.f_19804_.m_135370_(TARGET_UUID);
        if (uuid.isPresent() && level.m_8791_(uuid.get()) instanceof LivingEntity target) {
            return target;
        }
        LivingEntity fallback = owner.m_5448_();
        if (fallback != null) {
            this.f_19804_.m_135381_(TARGET_UUID, Optional.of(fallback.m_20148_()));
        }
        return fallback;
    }

    private PhantomVeilFoxEntity owner(ServerLevel level) {
        Optional<UUID> uuid = this.ownerUuid();
        return uuid.isPresent() && level.m_8791_(uuid.get()) instanceof PhantomVeilFoxEntity fox ? fox : null;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Only a call on a ServerLevel can break the clone; anywhere else the damage is refused.
        if (this.m_9236_().f_46443_ || !(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return false;
        }
        PhantomVeilFoxEntity owner = this.owner(serverLevel);
        // The owner cannot break its own clones.
        if (owner != null && source.m_7639_() == owner) {
            return false;
        }
        // Any accepted damage, however small, ends the clone. struck is true only when m_7639_ is
        // non-null, so damage with no named source does not notify the owner.
        this.breakApart(serverLevel, source.m_7639_() != null, source.m_7639_());
        return true;
    }

    /**
     * Particles are spawned before m_146870_, at the clone's last position; onCloneDestroyed runs
     * only when the clone was struck and the owner still resolves.
     */
    private void breakApart(ServerLevel level, boolean struck, Entity attacker) {
        level.m_8767_(ParticleTypes.f_123771_,
                this.m_20185_(), this.m_20186_() + 0.7D, this.m_20189_(), 18, 0.5D, 0.65D, 0.5D, 0.05D);
        level.m_8767_(ParticleTypes.f_123789_,
                this.m_20185_(), this.m_20186_() + 0.7D, this.m_20189_(), 10, 0.4D, 0.5D, 0.4D, 0.04D);
        PhantomVeilFoxEntity owner = owner(level);
        if (struck && owner != null) {
            owner.onCloneDestroyed(attacker);
        }
        this.m_146870_();
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public boolean m_7327_(Entity target) {
        // Decorative clones may gesture, but deal no damage.
        return false;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        this.ownerUuid().ifPresent(uuid -> tag.m_128362_("Owner", uuid));
        this.f_19804_.m_135370_(TARGET_UUID).ifPresent(uuid -> tag.m_128362_("Target", uuid));
        // The remaining count is saved, so a reloaded clone resumes its countdown rather than
        // restarting at 80.
        tag.m_128405_("Life", this.remainingLife);
        tag.m_128350_("RenderScale", this.renderScale());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128403_("Owner")) {
            this.f_19804_.m_135381_(OWNER_UUID, Optional.of(tag.m_128342_("Owner")));
        }
        if (tag.m_128403_("Target")) {
            this.f_19804_.m_135381_(TARGET_UUID, Optional.of(tag.m_128342_("Target")));
        }
        // A Life of 0 or less becomes 1, so such a clone ends on its first server update.
        this.remainingLife = Math.max(1, tag.m_128451_("Life"));
        // Read only when m_128441_ reports the key; otherwise the default of 1 from m_8097_ stays.
        if (tag.m_128441_("RenderScale")) {
            this.f_19804_.m_135381_(RENDER_SCALE, tag.m_128457_("RenderScale"));
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // ATTACKING takes priority over movement; a moving clone picks RUN_ANIM when m_165925_ of
        // its velocity exceeds 0.08, and WALK_ANIM otherwise.
        controllers.add(new AnimationController<>(this, "main", 2, state -> {
            if (this.f_19804_.m_135370_(ATTACKING)) {
                return state.setAndContinue(POUNCE_ANIM);
            }
            if (!state.isMoving()) {
                return state.setAndContinue(IDLE_ANIM);
            }
            return state.setAndContinue(this.m_20184_().m_165925_() > 0.08D ? RUN_ANIM : WALK_ANIM);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }
}
