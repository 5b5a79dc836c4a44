/*
 * Runs two sword-technique projectiles that hover, launch after a delay and then fly without
 * gravity. The scar kind flies fast in a straight line and passes its damage to a cut mark for up
 * to two struck targets. A pursuit sword is one of three sharing a cast ID: it holds a formation
 * slot beside its owner, launches on a staggered delay, homes briefly, deals its own damage and
 * feeds a fate mark kept in a static map. Everything clients need for trails lives in synced
 * entity data, which the factory methods fill in before returning. The tick method then steps
 * through launch, homing, movement, the scar sweep and the trail in a fixed order.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.magicritual.center.ForcefieldInterceptable;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.particle.ModParticles;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.SpellCharge;
import com.example.immortal_cultivation_mod.spell.SpellDamageHelper;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Serves the forcefield interface through forcefieldOwner, forcefieldMovement and
 * forcefieldBarrierDamage, and the defense-piercing interface through defenseBypass.
 */
public final class SwordTechniqueProjectileEntity extends ThrowableItemProjectile implements DefensePiercingProjectile, ForcefieldInterceptable {
    /**
     * Counted in flightTicks, which only advance after launch, so the projectile shows its miss
     * effect and is discarded on flight tick 601.
     */
    private static final int MAX_LIFETIME_TICKS = 600;

    /**
     * Stored in synced data as its ordinal.
     */
    public enum Kind {
        POKONG_JIANHEN,
        SANJIAN_ZHUIMING;

        /**
         * Wraps any int into range with floorMod, so a stray saved value never throws: 3 maps to 3
         * mod 2 = 1 (SANJIAN_ZHUIMING), and -1 also maps to 1.
         */
        static Kind byId(int id) {
            Kind[] values = values();
            return values[Math.floorMod(id, values.length)];
        }
    }

    /**
     * Per-cast fate progress: the first target struck, the marker entity spawned on it, a hit
     * count capped at 3, and the game time after which the entry is dropped.
     */
    private record FateState(UUID targetId, UUID markerId, int hits, long expiresAt) {
    }

    /**
     * Synced fields hold the kind ordinal, the formation index 0..2, charge, launch delay in
     * ticks, the launch flag and visual roll. They also hold the planned unit direction as three
     * floats, optional target and cast UUIDs, and whether the fate mark has locked this sword on.
     */
    private static final EntityDataAccessor<Integer> DATA_KIND = SynchedEntityData.m_135353_(
            SwordTechniqueProjectileEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_INDEX = SynchedEntityData.m_135353_(
            SwordTechniqueProjectileEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_CHARGE = SynchedEntityData.m_135353_(
            SwordTechniqueProjectileEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DATA_LAUNCH_DELAY = SynchedEntityData.m_135353_(
            SwordTechniqueProjectileEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_LAUNCHED = SynchedEntityData.m_135353_(
            SwordTechniqueProjectileEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> DATA_ROLL = SynchedEntityData.m_135353_(
            SwordTechniqueProjectileEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_DIRECTION_X = SynchedEntityData.m_135353_(
            SwordTechniqueProjectileEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_DIRECTION_Y = SynchedEntityData.m_135353_(
            SwordTechniqueProjectileEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_DIRECTION_Z = SynchedEntityData.m_135353_(
            SwordTechniqueProjectileEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Optional<UUID>> DATA_TARGET = SynchedEntityData.m_135353_(
            SwordTechniqueProjectileEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Optional<UUID>> DATA_CAST_ID = SynchedEntityData.m_135353_(
            SwordTechniqueProjectileEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Boolean> DATA_MARKED = SynchedEntityData.m_135353_(
            SwordTechniqueProjectileEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Static, so every projectile instance shares it; keyed by cast ID, written only from
     * recordFateHit and pruned of expired entries there.
     */
    private static final Map<UUID, FateState> FATE_MARKS = new HashMap<>();
    /**
     * UUIDs of resolved parent entities this projectile has struck; it gates canHitEntity, drops
     * repeat hits and caps the scar at two targets. Not saved.
     */
    private final Set<UUID> hitTargets = new HashSet<>();
    /**
     * Ticks flown since launch; drives the 18-tick homing window and the lifetime limit.
     */
    private int flightTicks;

    /**
     * Gravity is turned off here and again at the start of every tick.
     */
    public SwordTechniqueProjectileEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
        m_20242_(true);
    }

    /**
     * The scar launches 3 ticks after spawning, from 0.85 blocks in front of the owner's eyes. It
     * aims at the target's eyes, or along the owner's look when there is no target, and its
     * velocity stays zero until launch.
     */
    public static SwordTechniqueProjectileEntity createPokong(
            ServerLevel level, LivingEntity owner, LivingEntity target, float chargeScale, float roll
    ) {
        SwordTechniqueProjectileEntity scar = new SwordTechniqueProjectileEntity(
                ModEntities.SWORD_TECHNIQUE_PROJECTILE.get(), level);
        scar.m_5602_(owner);
        scar.setKind(Kind.POKONG_JIANHEN);
        scar.setChargeScale(chargeScale);
        scar.f_19804_.m_135381_(DATA_INDEX, 0);
        scar.f_19804_.m_135381_(DATA_LAUNCH_DELAY, 3);
        scar.f_19804_.m_135381_(DATA_ROLL, roll);
        scar.setTarget(target);
        Vec3 start = owner.m_146892_().m_82549_(owner.m_20154_().m_82490_(0.85));
        scar.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        Vec3 aim = target == null ? owner.m_20154_() : target.m_146892_().m_82546_(start);
        scar.setPlannedDirection(aim);
        scar.m_20256_(Vec3.f_82478_);
        NpcProfile.markNpcOwnedEffect(scar, owner);
        return scar;
    }

    /**
     * Builds one of the three swords of a cast. The index picks formation slot, launch delay, roll
     * and launch speed, and the shared castId ties the three together for the fate mark.
     */
    public static SwordTechniqueProjectileEntity createPursuitSword(
            ServerLevel level, LivingEntity owner, LivingEntity target, float chargeScale, UUID castId, int index
    ) {
        SwordTechniqueProjectileEntity sword = new SwordTechniqueProjectileEntity(
                ModEntities.SWORD_TECHNIQUE_PROJECTILE.get(), level);
        sword.m_5602_(owner);
        sword.setKind(Kind.SANJIAN_ZHUIMING);
        sword.setChargeScale(chargeScale);
        // The stored index is clamped to 0..2; the delay and roll below use the index argument as
        // given.
        sword.f_19804_.m_135381_(DATA_INDEX, Mth.m_14045_(index, 0, 2));
        // Staggered launches: index 0 at tick 5, index 1 at tick 12, any other value at tick 18.
        sword.f_19804_.m_135381_(DATA_LAUNCH_DELAY, switch (index) {
            case 0 -> 5;
            case 1 -> 12;
            default -> 18;
        });
        sword.f_19804_.m_135381_(DATA_ROLL, index == 1 ? -24.0F : (index == 2 ? 22.0F : 0.0F));
        sword.setTarget(target);
        sword.f_19804_.m_135381_(DATA_CAST_ID, Optional.of(castId));
        // Puts the sword in its formation slot and sets its planned direction before the first
        // tick.
        sword.followFormation(owner);
        sword.m_20256_(Vec3.f_82478_);
        NpcProfile.markNpcOwnedEffect(sword, owner);
        return sword;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(DATA_KIND, Kind.POKONG_JIANHEN.ordinal());
        f_19804_.m_135372_(DATA_INDEX, 0);
        f_19804_.m_135372_(DATA_CHARGE, 1.0F);
        f_19804_.m_135372_(DATA_LAUNCH_DELAY, 0);
        f_19804_.m_135372_(DATA_LAUNCHED, false);
        f_19804_.m_135372_(DATA_ROLL, 0.0F);
        f_19804_.m_135372_(DATA_DIRECTION_X, 0.0F);
        f_19804_.m_135372_(DATA_DIRECTION_Y, 0.0F);
        f_19804_.m_135372_(DATA_DIRECTION_Z, 1.0F);
        f_19804_.m_135372_(DATA_TARGET, Optional.empty());
        f_19804_.m_135372_(DATA_CAST_ID, Optional.empty());
        f_19804_.m_135372_(DATA_MARKED, false);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42383_;
    }

    /**
     * Null falls back to POKONG_JIANHEN.
     */
    private void setKind(Kind kind) {
        f_19804_.m_135381_(DATA_KIND, (kind == null ? Kind.POKONG_JIANHEN : kind).ordinal());
    }

    public Kind kind() {
        return Kind.byId(f_19804_.m_135370_(DATA_KIND));
    }

    /**
     * Clamped again on read, so a bad synced value cannot select a slot outside the three
     * formation cases.
     */
    public int swordIndex() {
        return Mth.m_14045_(f_19804_.m_135370_(DATA_INDEX), 0, 2);
    }

    public int launchDelay() {
        return Math.max(0, f_19804_.m_135370_(DATA_LAUNCH_DELAY));
    }

    public boolean launched() {
        return f_19804_.m_135370_(DATA_LAUNCHED);
    }

    public float roll() {
        return f_19804_.m_135370_(DATA_ROLL);
    }

    public boolean marked() {
        return f_19804_.m_135370_(DATA_MARKED);
    }

    /**
     * Charge passes through SpellCharge.clamp both when written and when read.
     */
    public float chargeScale() {
        return SpellCharge.clamp(f_19804_.m_135370_(DATA_CHARGE));
    }

    private void setChargeScale(float chargeScale) {
        f_19804_.m_135381_(DATA_CHARGE, SpellCharge.clamp(chargeScale));
    }

    private void setTarget(LivingEntity target) {
        f_19804_.m_135381_(DATA_TARGET, target == null ? Optional.empty() : Optional.of(target.m_20148_()));
    }

    /**
     * Stores a unit vector. A null or near-zero direction (squared length under 1e-6) becomes +Z,
     * so plannedDirection never yields zero.
     */
    private void setPlannedDirection(Vec3 direction) {
        Vec3 resolved = direction == null || direction.m_82556_() < 1.0e-6
                ? new Vec3(0.0, 0.0, 1.0)
                : direction.m_82541_();
        f_19804_.m_135381_(DATA_DIRECTION_X, (float) resolved.f_82479_);
        f_19804_.m_135381_(DATA_DIRECTION_Y, (float) resolved.f_82480_);
        f_19804_.m_135381_(DATA_DIRECTION_Z, (float) resolved.f_82481_);
    }

    /**
     * Renormalizes to undo float rounding in the synced components; a zero vector read back yields
     * +Z.
     */
    public Vec3 plannedDirection() {
        Vec3 direction = new Vec3(
                f_19804_.m_135370_(DATA_DIRECTION_X),
                f_19804_.m_135370_(DATA_DIRECTION_Y),
                f_19804_.m_135370_(DATA_DIRECTION_Z));
        return direction.m_82556_() < 1.0e-6 ? new Vec3(0.0, 0.0, 1.0) : direction.m_82541_();
    }

    /**
     * Per-tick order: orphan check, pre-launch hold, re-launch if stalled, pursuit homing, base
     * movement and collision, forcefield interception, scar sweep, trail, lifetime check. Both
     * sides run the base step, but launching, homing and hits happen only on the server.
     */
    @Override
    public void m_8119_() {
        m_20242_(true);
        Entity ownerEntity = m_19749_();
        if (!m_9236_().f_46443_) {
            NpcProfile.markNpcOwnedEffect(this, ownerEntity);
            // On the server, a projectile is removed at once if its owner is gone, is not living,
            // or is flagged orphaned by NpcProfile.
            if (!(ownerEntity instanceof LivingEntity owner) || NpcProfile.isOrphanedNpcEffect(this, owner)) {
                m_146870_();
                return;
            }
        }
        if (!launched() && !m_9236_().f_46443_) {
            // Launch waits until the entity's age in ticks reaches the delay, for example tick 12
            // for sword index 1. Until then pursuit swords re-snap to their slot beside the owner
            // each tick and velocity is held at zero.
            if (f_19797_ >= launchDelay()) {
                launch();
                // The flag is synced, so clients switch from the hover sparkle to the flight
                // trail.
                f_19804_.m_135381_(DATA_LAUNCHED, true);
            } else {
                if (kind() == Kind.SANJIAN_ZHUIMING && ownerEntity instanceof LivingEntity owner) {
                    followFormation(owner);
                }
                m_20256_(Vec3.f_82478_);
            }
        }
        // Clients before the synced flag arrives, and the server during the hold, take the base
        // tick and return before any flight-only step.
        if (!launched()) {
            super.m_8119_();
            spawnClientTrail();
            return;
        }
        // A launched projectile whose velocity has dropped near zero is launched again.
        if (!m_9236_().f_46443_ && m_20184_().m_82556_() < 1.0e-6) {
            launch();
        }
        if (!m_9236_().f_46443_ && kind() == Kind.SANJIAN_ZHUIMING) {
            homePursuitSword();
        }
        // Position before the base step moves it; the scar sweep uses it as the start of this
        // tick's segment.
        Vec3 previous = m_20182_();
        super.m_8119_();
        // The base step may already have discarded it through onHit.
        if (m_213877_()) {
            return;
        }
        flightTicks++;
        // The forcefield check at the new position removes the projectile when it reports an
        // interception.
        if (!m_9236_().f_46443_ && ForcefieldCenterBehavior.interceptProjectileImpact(this, m_20182_())) {
            m_146870_();
            return;
        }
        // The scar sweeps the whole segment just travelled for further targets, up to two in
        // total.
        if (!m_9236_().f_46443_ && kind() == Kind.POKONG_JIANHEN) {
            hitAdditionalTargets(previous, m_20182_());
        }
        spawnClientTrail();
        // Strictly greater than, so the limit is passed on flight tick 601.
        if (!m_9236_().f_46443_ && flightTicks > MAX_LIFETIME_TICKS) {
            emitMissVfx();
            m_146870_();
        }
    }

    /**
     * The scar keeps its planned direction at 4.2 blocks per tick. A pursuit sword re-aims at its
     * target's eyes from where it stands, then bends by index. With direction (0,0,1) and right
     * (-1,0,0), index 1 gives 0.72*(0,0,1) + 0.72*(1,0,0) = (0.72,0,0.72), normalized to about
     * (0.707,0,0.707) at speed 1.72. Index 2 tilts mostly upward, and index 0 flies straight at
     * 2.25.
     */
    private void launch() {
        Vec3 direction = plannedDirection();
        if (kind() == Kind.POKONG_JIANHEN) {
            m_20256_(direction.m_82490_(4.2));
        } else {
            LivingEntity owner = m_19749_() instanceof LivingEntity living ? living : null;
            LivingEntity target = resolveTarget();
            if (target != null) {
                direction = target.m_146892_().m_82546_(m_20182_()).m_82541_();
            }
            // The sideways axis is the owner's look crossed with world up. Without an owner, or
            // when a vertical look makes the cross product vanish, +X is used.
            Vec3 right = owner == null ? new Vec3(1.0, 0.0, 0.0) : owner.m_20154_().m_82537_(new Vec3(0.0, 1.0, 0.0));
            right = right.m_82556_() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : right.m_82541_();
            direction = switch (swordIndex()) {
                case 1 -> direction.m_82490_(0.72).m_82549_(right.m_82490_(-0.72));
                case 2 -> direction.m_82490_(0.70).m_82520_(0.0, 0.92, 0.0).m_82549_(right.m_82490_(0.18));
                default -> direction;
            };
            direction = direction.m_82541_();
            // The bent direction is stored so homing, the miss effect and saving all start from
            // it.
            setPlannedDirection(direction);
            m_20256_(direction.m_82490_(swordIndex() == 0 ? 2.25 : 1.72));
        }
        // Marks the new velocity as changed so it is sent to clients.
        this.f_19812_ = true;
        this.f_19864_ = true;
        // Launch particle and sound play only on the server; the pitch differs by kind.
        if (m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123747_, m_20185_(), m_20186_(), m_20189_(),
                    1, 0.0, 0.0, 0.0, 0.0);
            level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_12520_,
                    SoundSource.PLAYERS, 0.8F, kind() == Kind.POKONG_JIANHEN ? 1.75F : 1.48F);
        }
    }

    /**
     * Builds an owner-relative frame from look, right (look x up) and up (right x look), then
     * places the sword at the owner's eyes plus a slot offset. Index 0 sits high on one side and
     * slightly back, index 1 on the other side further back, any other index above and behind. The
     * planned direction then points from the slot to the target's eyes, or along the look when
     * there is no target.
     */
    private void followFormation(LivingEntity owner) {
        Vec3 look = owner.m_20154_().m_82541_();
        Vec3 right = look.m_82537_(new Vec3(0.0, 1.0, 0.0));
        right = right.m_82556_() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : right.m_82541_();
        Vec3 up = right.m_82537_(look).m_82541_();
        Vec3 offset = switch (swordIndex()) {
            case 0 -> right.m_82490_(0.92).m_82549_(up.m_82490_(0.48)).m_82549_(look.m_82490_(-0.18));
            case 1 -> right.m_82490_(-1.04).m_82549_(up.m_82490_(0.06)).m_82549_(look.m_82490_(-0.58));
            default -> up.m_82490_(1.22).m_82549_(look.m_82490_(-0.78)).m_82549_(right.m_82490_(0.18));
        };
        Vec3 position = owner.m_146892_().m_82549_(offset);
        m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        LivingEntity target = resolveTarget();
        setPlannedDirection(target == null ? look : target.m_146892_().m_82546_(position));
    }

    private void homePursuitSword() {
        // Homing runs only in the first 18 flight ticks; after that the sword flies straight.
        if (flightTicks >= 18) {
            return;
        }
        LivingEntity target = resolveTarget();
        // A missing or dead target, or a stalled sword, leaves the velocity unchanged.
        if (target == null || !target.m_6084_()) {
            return;
        }
        Vec3 velocity = m_20184_();
        if (velocity.m_82556_() < 1.0e-6) {
            return;
        }
        // Leads the target by 0.28 of its current velocity.
        Vec3 aimPoint = target.m_146892_().m_82549_(target.m_20184_().m_82490_(0.28));
        Vec3 desired = aimPoint.m_82546_(m_20182_()).m_82541_();
        Vec3 current = velocity.m_82541_();
        // Targets behind the sword are not chased
        if (current.m_82526_(desired) < -0.15) {
            return;
        }
        // Per-tick blend weight: a marked sword turns much harder (0.20 for index 0, otherwise
        // 0.31) than an unmarked one (0.045, 0.13). Example: current (0,0,1), desired (1,0,0) and
        // weight 0.13 give (0.13,0,0.87). That normalizes to about (0.148,0,0.989) and scales to
        // (0.254,0,1.701) at speed 1.72.
        double strength = marked() ? (swordIndex() == 0 ? 0.20 : 0.31) : (swordIndex() == 0 ? 0.045 : 0.13);
        // Speed is reset to the launch speed each tick, so homing turns the sword without slowing
        // it.
        double speed = swordIndex() == 0 ? 2.25 : 1.72;
        Vec3 corrected = current.m_82490_(1.0 - strength).m_82549_(desired.m_82490_(strength))
                .m_82541_().m_82490_(speed);
        m_20256_(corrected);
        setPlannedDirection(corrected);
    }

    /**
     * Part entities are resolved to their parent first, so a multi-part body counts as one target.
     * A parent already in hitTargets is refused, which lets the scar pass through someone it has
     * just struck.
     */
    @Override
    protected boolean m_5603_(Entity entity) {
        Entity resolved = ModelBonePartEntity.resolveParent(entity);
        return resolved instanceof LivingEntity
                && !hitTargets.contains(resolved.m_20148_())
                && NpcProfile.canNpcEffectHit(this, m_19749_(), resolved)
                && super.m_5603_(entity);
    }

    /**
     * The base call dispatches to the entity or block handler first, so hitTargets already
     * includes this hit when its size is checked. A block hit and any pursuit-sword hit end the
     * projectile; the scar ends on its second target.
     */
    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (m_9236_().f_46443_) {
            return;
        }
        if (result.m_6662_() == HitResult.Type.BLOCK || kind() == Kind.SANJIAN_ZHUIMING || hitTargets.size() >= 2) {
            m_146870_();
        } else if (result.m_6662_() == HitResult.Type.ENTITY) {
            // Pierce: push past the struck entity so the next one can be hit
            Vec3 direction = m_20184_().m_82541_();
            m_146884_(m_20182_().m_82549_(direction.m_82490_(0.34)));
        }
    }

    /**
     * Both the base collision and the scar sweep feed this method; adding to hitTargets first
     * turns a repeat call for the same parent into a no-op.
     */
    @Override
    protected void m_5790_(EntityHitResult result) {
        Entity resolved = ModelBonePartEntity.resolveParent(result.m_82443_());
        if (!(resolved instanceof LivingEntity target) || !hitTargets.add(target.m_20148_())) {
            return;
        }
        // Needs a server level and a living owner; otherwise the hit is recorded but does nothing
        // else.
        if (!(m_9236_() instanceof ServerLevel level) || !(m_19749_() instanceof LivingEntity owner)) {
            return;
        }
        if (kind() == Kind.POKONG_JIANHEN) {
            // Scar damage is handed to a cut mark rather than dealt here. It is 75 for the first
            // target and 60 for the second, times 1.25 against a blocking target, e.g. 60*1.25 =
            // 75.
            int hitNumber = hitTargets.size();
            float baseDamage = hitNumber == 1 ? 75.0F : 60.0F;
            boolean blocking = target.m_21254_();
            if (blocking) {
                baseDamage *= 1.25F;
            }
            SwordTechniqueMarkEntity mark = SwordTechniqueMarkEntity.createCut(
                    level, owner, target, kind(), baseDamage, chargeScale(), roll(),
                    2, blocking ? 1.25F : 1.0F);
            if (mark != null) {
                level.m_7967_(mark);
            }
            if (hitTargets.size() >= 2) {
                m_146870_();
            }
            return;
        }

        // Each pursuit sword ignores the invulnerability left by the previous one
        int priorInvulnerability = target.f_19802_;
        target.f_19802_ = 0;
        // 100 base damage scaled by charge through SpellCharge, then adjusted by SpellDamageHelper
        // for the owner and the spell.
        float damage = SpellDamageHelper.damage(owner, SpellCharge.damage(100.0F, chargeScale()), ModSpells.get("sanjian_zhuiming"));
        boolean hurt = target.m_6469_(m_269291_().m_269390_(this, owner), damage);
        // If the hurt call is refused, the old invulnerability is restored; only a landed hit
        // advances the fate mark.
        if (!hurt) {
            target.f_19802_ = priorInvulnerability;
        } else {
            recordFateHit(level, owner, target);
        }
        // A cut mark with zero base damage spawns whether or not the hit landed.
        SwordTechniqueMarkEntity cut = SwordTechniqueMarkEntity.createCut(
                level, owner, target, kind(), 0.0F, chargeScale(), roll(), 0, 1.0F);
        if (cut != null) {
            level.m_7967_(cut);
        }
    }

    /**
     * Only effects at the hit point; removal for block hits happens in onHit after this returns.
     */
    @Override
    protected void m_8060_(BlockHitResult result) {
        if (!(m_9236_() instanceof ServerLevel level)) {
            return;
        }
        level.m_8767_(ModParticles.METHOD_QI_METAL.get(),
                result.m_82450_().f_82479_, result.m_82450_().f_82480_, result.m_82450_().f_82481_,
                20, 0.22, 0.22, 0.22, 0.09);
        level.m_8767_(ParticleTypes.f_175830_, result.m_82450_().f_82479_, result.m_82450_().f_82480_,
                result.m_82450_().f_82481_, 12, 0.20, 0.20, 0.20, 0.12);
        level.m_5594_(null, result.m_82425_(), SoundEvents.f_12515_, SoundSource.BLOCKS, 0.75F, 1.72F);
    }

    /**
     * Sweeps from 0.72 blocks behind the previous position to the current one, cut short at the
     * first solid block. It collects living entities that pass canHitEntity and whose boxes, grown
     * by 0.16, the segment crosses. They are hit nearest entry point first until the projectile
     * dies or two targets are reached.
     */
    private void hitAdditionalTargets(Vec3 start, Vec3 uncappedEnd) {
        if (!m_6084_() || m_20184_().m_82556_() < 1.0e-6) {
            return;
        }
        Vec3 direction = m_20184_().m_82541_();
        // Starting behind the previous position also catches a target already touching the
        // segment's start.
        Vec3 extendedStart = start.m_82546_(direction.m_82490_(0.72));
        Vec3 end = uncappedEnd;
        BlockHitResult blockHit = m_9236_().m_45547_(new ClipContext(
                extendedStart, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (blockHit.m_6662_() == HitResult.Type.BLOCK) {
            end = blockHit.m_82450_();
        }
        // Broad phase uses the segment's bounding box grown by 0.14; the filter below does the
        // exact ray test.
        AABB path = new AABB(extendedStart, end).m_82400_(0.14);
        Vec3 finalEnd = end;
        List<LivingEntity> targets = m_9236_().m_6443_(LivingEntity.class, path, this::m_5603_).stream()
                .filter(hitTarget -> hitTarget.m_20191_().m_82400_(0.16)
                        .m_82371_(extendedStart, finalEnd).isPresent())
                .sorted(Comparator.comparingDouble(hitTarget -> hitTarget.m_20191_().m_82400_(0.16)
                        .m_82371_(extendedStart, finalEnd)
                        .orElse(finalEnd).m_82557_(extendedStart)))
                .toList();
        for (LivingEntity target : targets) {
            if (!m_6084_() || hitTargets.size() >= 2) {
                break;
            }
            // Falls back to the box centre if the clip misses.
            Vec3 hit = target.m_20191_().m_82400_(0.16).m_82371_(extendedStart, finalEnd)
                    .orElse(target.m_20191_().m_82399_());
            // Calls the entity handler directly, so onHit's pierce nudge is not applied to these
            // hits.
            m_5790_(new EntityHitResult(target, hit));
        }
    }

    private void recordFateHit(ServerLevel level, LivingEntity owner, LivingEntity target) {
        // Only swords carrying a cast ID take part.
        Optional<UUID> cast = f_19804_.m_135370_(DATA_CAST_ID);
        if (cast.isEmpty()) {
            return;
        }
        long now = level.m_46467_();
        // Purges every expired cast, not just this one.
        FATE_MARKS.entrySet().removeIf(entry -> entry.getValue().expiresAt() < now);
        UUID castId = cast.get();
        FateState state = FATE_MARKS.get(castId);
        // The first landed hit for a cast, or the first after expiry, spawns a fate marker on the
        // struck target and lasts 70 game ticks. If the marker cannot spawn, nothing is recorded
        // and no sword is retargeted.
        if (state == null || state.expiresAt() < now) {
            SwordTechniqueMarkEntity marker = SwordTechniqueMarkEntity.createFate(level, owner, target, castId);
            if (marker == null || !level.m_7967_(marker)) {
                return;
            }
            state = new FateState(target.m_20148_(), marker.m_20148_(), 1, now + 70L);
            FATE_MARKS.put(castId, state);
        } else if (state.targetId().equals(target.m_20148_())) {
            state = new FateState(state.targetId(), state.markerId(), Math.min(3, state.hits() + 1), now + 70L);
            FATE_MARKS.put(castId, state);
        }
        // Remaining swords of the same cast lock onto the marked target
        LivingEntity markedTarget = level.m_8791_(state.targetId()) instanceof LivingEntity living ? living : target;
        // Searches 40 blocks out in every direction for other swords of the same cast; setting
        // marked also raises their homing weight.
        for (SwordTechniqueProjectileEntity sword : level.m_6443_(SwordTechniqueProjectileEntity.class,
                new AABB(m_20182_(), m_20182_()).m_82400_(40.0),
                candidate -> candidate != this && candidate.f_19804_.m_135370_(DATA_CAST_ID).filter(castId::equals).isPresent())) {
            sword.setTarget(markedTarget);
            sword.f_19804_.m_135381_(DATA_MARKED, true);
        }
        // The marker shows the hit count if it still exists.
        if (level.m_8791_(state.markerId()) instanceof SwordTechniqueMarkEntity marker) {
            marker.setHitCount(state.hits());
        }
    }

    /**
     * Lookup works only on the server; on the client this always returns null.
     */
    private LivingEntity resolveTarget() {
        Optional<UUID> targetId = f_19804_.m_135370_(DATA_TARGET);
        return targetId.isPresent() && m_9236_() instanceof ServerLevel level
                && level.m_8791_(targetId.get()) instanceof LivingEntity living ? living : null;
    }

    /**
     * Client only. Before launch it spawns one jittered sparkle per tick. After launch it lays a
     * line behind the projectile, 9 points for the scar and 5 for a sword, 0.24 blocks apart, each
     * drifting slightly backward. Every third point, starting with the first, uses a different
     * particle type.
     */
    private void spawnClientTrail() {
        if (!m_9236_().f_46443_) {
            return;
        }
        if (!launched()) {
            m_9236_().m_7106_(ModParticles.METHOD_QI_METAL.get(), m_20185_() + f_19796_.m_188583_() * 0.14,
                    m_20186_() + f_19796_.m_188583_() * 0.14, m_20189_() + f_19796_.m_188583_() * 0.14, 0, 0, 0);
            return;
        }
        Vec3 motion = m_20184_();
        Vec3 backward = motion.m_82556_() < 1.0e-6 ? Vec3.f_82478_ : motion.m_82541_().m_82548_();
        int trail = kind() == Kind.POKONG_JIANHEN ? 9 : 5;
        for (int index = 0; index < trail; index++) {
            Vec3 point = m_20182_().m_82549_(backward.m_82490_(index * 0.24));
            m_9236_().m_7106_(index % 3 == 0 ? ParticleTypes.f_123810_ : ModParticles.METHOD_QI_METAL.get(),
                    point.f_82479_, point.f_82480_, point.f_82481_,
                    backward.f_82479_ * 0.012, backward.f_82480_ * 0.012, backward.f_82481_ * 0.012);
        }
    }

    /**
     * Five puffs across the flight path, from -0.26 to 0.26 blocks sideways, using the planned
     * direction when velocity is zero.
     */
    private void emitMissVfx() {
        if (!(m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Vec3 motion = m_20184_().m_82556_() < 1.0e-6 ? plannedDirection() : m_20184_().m_82541_();
        Vec3 side = motion.m_82537_(new Vec3(0.0, 1.0, 0.0));
        side = side.m_82556_() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : side.m_82541_();
        for (int thread = -2; thread <= 2; thread++) {
            Vec3 point = m_20182_().m_82549_(side.m_82490_(thread * 0.13));
            level.m_8767_(ModParticles.METHOD_QI_METAL.get(), point.f_82479_, point.f_82480_, point.f_82481_,
                    4, 0.03, 0.03, 0.03, 0.015);
        }
    }

    /**
     * Fixed at 0.10 for both kinds.
     */
    @Override
    public float defenseBypass() {
        return 0.10F;
    }

    @Override
    public Entity forcefieldOwner() {
        return m_19749_();
    }

    @Override
    public Vec3 forcefieldMovement() {
        return m_20184_();
    }

    /**
     * Matches each kind's base damage, 75 for the scar and 100 for a sword, scaled by charge.
     */
    @Override
    public float forcefieldBarrierDamage() {
        return SpellCharge.damage(kind() == Kind.POKONG_JIANHEN ? 75.0F : 100.0F, chargeScale());
    }

    /**
     * Writes every synced field plus flightTicks; hitTargets and the static fate map are not
     * saved.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Kind", kind().ordinal());
        tag.m_128405_("Index", swordIndex());
        tag.m_128350_("Charge", chargeScale());
        tag.m_128405_("LaunchDelay", launchDelay());
        tag.m_128379_("Launched", launched());
        tag.m_128350_("Roll", roll());
        Vec3 direction = plannedDirection();
        tag.m_128347_("DirectionX", direction.f_82479_);
        tag.m_128347_("DirectionY", direction.f_82480_);
        tag.m_128347_("DirectionZ", direction.f_82481_);
        f_19804_.m_135370_(DATA_TARGET).ifPresent(uuid -> tag.m_128362_("Target", uuid));
        f_19804_.m_135370_(DATA_CAST_ID).ifPresent(uuid -> tag.m_128362_("CastId", uuid));
        tag.m_128379_("Marked", marked());
        tag.m_128405_("FlightTicks", flightTicks);
    }

    /**
     * Every value is re-clamped as in the setters: index 0..2, charge 1.0 when missing, delay and
     * flightTicks at least 0, and the direction renormalized with +Z for a zero vector.
     */
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        setKind(Kind.byId(tag.m_128451_("Kind")));
        f_19804_.m_135381_(DATA_INDEX, Mth.m_14045_(tag.m_128451_("Index"), 0, 2));
        setChargeScale(tag.m_128441_("Charge") ? tag.m_128457_("Charge") : 1.0F);
        f_19804_.m_135381_(DATA_LAUNCH_DELAY, Math.max(0, tag.m_128451_("LaunchDelay")));
        // Without a "Launched" key, any recorded travel counts as launched
        f_19804_.m_135381_(DATA_LAUNCHED, tag.m_128441_("Launched")
                ? tag.m_128471_("Launched")
                : (tag.m_128459_("Travelled") > 0.0 || tag.m_128451_("FlightTicks") > 0));
        f_19804_.m_135381_(DATA_ROLL, tag.m_128457_("Roll"));
        setPlannedDirection(new Vec3(tag.m_128459_("DirectionX"), tag.m_128459_("DirectionY"),
                tag.m_128459_("DirectionZ")));
        f_19804_.m_135381_(DATA_TARGET, tag.m_128403_("Target")
                ? Optional.of(tag.m_128342_("Target")) : Optional.empty());
        f_19804_.m_135381_(DATA_CAST_ID, tag.m_128403_("CastId")
                ? Optional.of(tag.m_128342_("CastId")) : Optional.empty());
        f_19804_.m_135381_(DATA_MARKED, tag.m_128471_("Marked"));
        flightTicks = Math.max(0, tag.m_128451_("FlightTicks"));
    }
}
