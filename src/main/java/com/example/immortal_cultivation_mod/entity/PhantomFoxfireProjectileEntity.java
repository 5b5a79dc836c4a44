/*
 * A foxfire shot that steers toward a synced target: configure stores the target UUID, a cast id
 * and a curve sign, and each m_8119_ call first adjusts the velocity on the side where f_46443_ is
 * false, then runs the parent update and leaves a trail. The shot ends with impactParticles and
 * m_146870_ in three cases: on a block hit, on a hit against a living entity other than the owner
 * or a clone, or once f_19797_ passes 90. Damaging hits are reported to the owning fox together
 * with the cast id.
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Foxfire projectile. It keeps a target lock and receives mild steering,
 * giving the attack a homing or curved motion without a turning rate so
 * sharp that it could not be evaded.
 */
public final class PhantomFoxfireProjectileEntity extends ThrowableItemProjectile {
    /**
     * An empty Optional means no lock, so resolveTarget returns null and homeTowardTarget leaves
     * the velocity unchanged.
     */
    private static final EntityDataAccessor<Optional<UUID>> TARGET_UUID =
            SynchedEntityData.m_135353_(PhantomFoxfireProjectileEntity.class, EntityDataSerializers.f_135041_);

    /**
     * Passed to recordFoxfireHit; it may be null, in which case m_7380_ leaves out the Cast key.
     */
    private UUID castId;
    private int curveDirection;

    public PhantomFoxfireProjectileEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
        this.m_20242_(true);
    }

    public PhantomFoxfireProjectileEntity(Level level, PhantomVeilFoxEntity owner) {
        super(ModEntities.PHANTOM_FOXFIRE.get(), owner, level);
        this.m_20242_(true);
    }

    /**
     * Call this before the first m_8119_; a null target stores an empty lock. Integer.compare
     * keeps only the sign, so 5 becomes 1, -3 becomes -1 and 0 means no sideways push.
     */
    public void configure(LivingEntity target, UUID castId, int curveDirection) {
        this.f_19804_.m_135381_(TARGET_UUID, target == null ? Optional.empty() : Optional.of(target.m_20148_()));
        this.castId = castId;
        this.curveDirection = Integer.compare(curveDirection, 0);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(TARGET_UUID, Optional.empty());
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42613_;
    }

    @Override
    public void m_8119_() {
        // Reapplied on every call so the flag set in both constructors stays in force.
        this.m_20242_(true);
        if (!this.m_9236_().f_46443_) {
            this.homeTowardTarget();
        }
        super.m_8119_();
        this.spawnTrail();
        // Lifetime cap: a shot that hits nothing still bursts and ends once f_19797_ exceeds 90.
        if (!this.m_9236_().f_46443_ && this.f_19797_ > 90) {
            this.impactParticles();
            this.m_146870_();
        }
    }

    private void homeTowardTarget() {
        LivingEntity target = this.resolveTarget();
        if (target == null || !target.m_6084_()) {
            return;
        }
        Vec3 velocity = this.m_20184_();
        // Speed has a floor of 0.85, so a velocity length of 0.6 becomes 0.85 while 1.2 is kept.
        // The last line of this method rescales to that speed.
        double baseSpeed = Math.max(0.85D, velocity.m_82553_());
        // Seeking the target wins over the starting angle, but the start
        // direction still contributes enough to make the arc visible.
        Vec3 desired = target.m_146892_().m_82546_(this.m_20182_()).m_82541_();
        Vec3 perpendicular = new Vec3(-desired.f_82481_, 0.0D, desired.f_82479_);
        // Fades from 1 at f_19797_ 0 to 0 at 35. With curveDirection 1 the sideways term starts at
        // 0.22, drops to 0.11 at 17.5 and then disappears, leaving a straight chase.
        double initialInfluence = Math.max(0.0D, 1.0D - this.f_19797_ / 35.0D);
        Vec3 steering = perpendicular.m_82490_(this.curveDirection * initialInfluence * 0.22D);
        // A near-zero velocity has no heading to blend, so the target direction is taken outright.
        // Otherwise 0.82 of the current heading, 0.18 of the target direction and the sideways
        // term are summed, so the turn builds up over several calls.
        Vec3 steered = velocity.m_82556_() < 1.0E-5D
                ? desired
                : velocity.m_82541_().m_82490_(0.82D).m_82549_(desired.m_82490_(0.18D)).m_82549_(steering);
        this.m_20256_(steered.m_82541_().m_82490_(baseSpeed));
    }

    /**
     * Null when no UUID is stored, when the level is not a ServerLevel, or when the UUID does not
     * resolve to a living entity.
     */
    private LivingEntity resolveTarget() {
        Optional<UUID> targetUuid = this.f_19804_.m_135370_(TARGET_UUID);
        if (targetUuid.isEmpty() || !(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return null;
        }
        Entity target = serverLevel.m_8791_(targetUuid.get());
        return target instanceof LivingEntity living ? living : null;
    }

    private void spawnTrail() {
        Vec3 velocity = this.m_20184_();
        // Index 0 sits at the current position and index 1 is set back by 0.18 of the velocity;
        // both drift against the motion at 0.025 of it.
        for (int index = 0; index < 2; index++) {
            double distance = index * 0.18D;
            this.m_9236_().m_7106_(index == 0 ? ParticleTypes.f_123745_ : ParticleTypes.f_123771_,
                    this.m_20185_() - velocity.f_82479_ * distance,
                    this.m_20186_() - velocity.f_82480_ * distance,
                    this.m_20189_() - velocity.f_82481_ * distance,
                    -velocity.f_82479_ * 0.025D, -velocity.f_82480_ * 0.025D, -velocity.f_82481_ * 0.025D);
        }
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);
        Entity hit = result.m_82443_();
        Entity owner = this.m_19749_();
        // These hits return before the burst and m_5603_ below, so they do not end the shot;
        // m_5603_ also keeps owner and clones out.
        if (hit == owner || hit instanceof PhantomVeilFoxCloneEntity || !(hit instanceof LivingEntity target)) {
            return;
        }
        // Any other owner skips the damage step but still gets the burst and removal below.
        if (owner instanceof PhantomVeilFoxEntity fox) {
            boolean damaged = target.m_6469_(this.m_269291_().m_269104_(this, fox), fox.techniqueDamage(180.0F));
            // The cast id ties this hit to the technique that fired it.
            if (damaged) {
                fox.recordFoxfireHit(target, this.castId);
            }
        }
        this.impactParticles();
        this.m_146870_();
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        super.m_8060_(result);
        this.impactParticles();
        this.m_146870_();
    }

    private void impactParticles() {
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            // A fox of a high enough destructive realm scars the terrain around the impact.
            if (this.m_19749_() instanceof PhantomVeilFoxEntity fox
                    && BeastMoveBlockBreaker.destructiveRealm(fox) >= 3) {
                BeastMoveBlockBreaker.breakSphere(serverLevel, fox, this.m_20182_(), 1.5D, 1.2D, 24, 8.0F);
            }
            serverLevel.m_8767_(ParticleTypes.f_123745_, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    12, 0.3D, 0.3D, 0.3D, 0.04D);
            serverLevel.m_8767_(ParticleTypes.f_123771_, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    8, 0.25D, 0.25D, 0.25D, 0.03D);
        }
    }

    @Override
    protected boolean m_5603_(Entity target) {
        return target != this.m_19749_()
                && !(target instanceof PhantomVeilFoxCloneEntity)
                && super.m_5603_(target);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        this.f_19804_.m_135370_(TARGET_UUID).ifPresent(id -> tag.m_128362_("Target", id));
        if (this.castId != null) {
            tag.m_128362_("Cast", this.castId);
        }
        tag.m_128405_("Curve", this.curveDirection);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128403_("Target")) {
            this.f_19804_.m_135381_(TARGET_UUID, Optional.of(tag.m_128342_("Target")));
        }
        // A missing Cast key resets castId to null, while a missing Target key leaves the synced
        // lock untouched.
        this.castId = tag.m_128403_("Cast") ? tag.m_128342_("Cast") : null;
        this.curveDirection = tag.m_128451_("Curve");
    }
}
