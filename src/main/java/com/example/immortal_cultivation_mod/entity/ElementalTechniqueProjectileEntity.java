/*
 * Drives a thrown projectile for five elemental technique kinds, each with its own damage, trail,
 * impact visuals and on-hit effects. The kind and charge scale live in synced entity data; the
 * other per-projectile state sits in fields that are written to and read back from NBT. Each tick
 * runs an ownership check, an optional hover delay before launch, steering for WANREN_CHUANXIN,
 * trail particles and a lifetime cut-off. m_5790_ applies damage and the kind's effect to a struck
 * entity, then m_6532_ decides whether the projectile detonates, passes on to one more target, or
 * is removed. Blades that share a cast id coordinate through the static BLADE_MARKS map, so
 * configureBlade must run before the first tick for delayed, steering blades.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.network.SpellRibbonPayload;
import com.example.immortal_cultivation_mod.particle.ModParticles;
import com.example.immortal_cultivation_mod.spell.ElementalSpellVfx;
import com.example.immortal_cultivation_mod.spell.HanlanNingyuanJing;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.SpellCharge;
import com.example.immortal_cultivation_mod.spell.SpellDamageHelper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Also implements DefensePiercingProjectile, whose two values come from the kind and whether the
 * projectile is fully charged.
 */
public final class ElementalTechniqueProjectileEntity extends ThrowableItemProjectile implements DefensePiercingProjectile {
    /**
     * 24 * 25 = 600; once f_19797_ passes this on the non-f_46443_ side, the projectile shows
     * impact particles and is removed.
     */
    private static final int MAX_LIFETIME_TICKS = 24 * 25;
    /**
     * Holds the kind's ordinal as an int. It is always read back through Kind.byId, so an
     * out-of-range value wraps instead of throwing.
     */
    private static final EntityDataAccessor<Integer> DATA_KIND =
            SynchedEntityData.m_135353_(ElementalTechniqueProjectileEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Every write and every read goes through SpellCharge.clamp, so values held here outside the
     * clamp range never take effect.
     */
    private static final EntityDataAccessor<Float> DATA_CHARGE_SCALE =
            SynchedEntityData.m_135353_(ElementalTechniqueProjectileEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Shared by every instance and keyed by cast id. Each Mark holds the last entity hit by that
     * cast, an expiry in m_46467_ units, and a running hit count. Entries are pruned on hits and
     * on failed lookups, and are never written to NBT.
     */
    private static final Map<UUID, Mark> BLADE_MARKS = new ConcurrentHashMap<>();

    /**
     * Entity chosen in configureBlade; it is read only once, by launchBlade, to aim the first
     * throw.
     */
    private UUID targetId;
    /**
     * Shared by all blades of one cast, so they read and update the same BLADE_MARKS entry.
     */
    private UUID castId;
    /**
     * Ticks left to hover. While it is above zero, velocity is zeroed each tick and m_5603_
     * rejects every entity.
     */
    private int launchDelay;
    /**
     * Stops detonate from running its area damage more than once.
     */
    private boolean detonated;

    /**
     * Ordinals are what get synced and saved, so reordering or inserting constants changes the
     * meaning of existing saved projectiles.
     */
    public enum Kind {
        JINFENG_ZHI,
        WANREN_CHUANXIN,
        YANBAO_DAN,
        SHUIREN_LIANZHAN,
        BINGZHUI_YU;

        /**
         * Example with 5 values: id 7 gives floorMod 2, which is YANBAO_DAN; id -1 gives 4, which
         * is BINGZHUI_YU.
         */
        static Kind byId(int id) {
            Kind[] values = values();
            return values[Math.floorMod(id, values.length)];
        }
    }

    /**
     * UUIDs of entities that this projectile has actually hurt. m_5603_ skips them, so a
     * penetrating shot cannot hit the same entity twice. They are not saved.
     */
    private final Set<UUID> hitEntities = new HashSet<>();
    /**
     * Only canPenetrateAnotherTarget reads this, and it allows a pass-through only while the count
     * is 0, which gives at most one extra target.
     */
    private int penetrationsUsed;

    /**
     * Kind and charge fall back to the defaults registered in m_8097_ until setKind or m_7378_
     * changes them.
     */
    public ElementalTechniqueProjectileEntity(
            EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
        m_20242_(true);
    }

    /**
     * setKind runs here so the shown item matches the kind from the first tick.
     */
    public ElementalTechniqueProjectileEntity(Level level, LivingEntity owner, Kind kind) {
        super(ModEntities.ELEMENTAL_TECHNIQUE_PROJECTILE.get(), owner, level);
        this.setKind(kind);
        m_20242_(true);
        NpcProfile.markNpcOwnedEffect(this, owner);
    }

    /**
     * Registers the synced defaults: JINFENG_ZHI with charge scale 1.0.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_KIND, Kind.JINFENG_ZHI.ordinal());
        this.f_19804_.m_135372_(DATA_CHARGE_SCALE, 1.0F);
    }

    /**
     * Falls back to JINFENG_ZHI while f_19804_ is still null, so callers never see null.
     */
    public Kind kind() {
        return this.f_19804_ == null ? Kind.JINFENG_ZHI
                : Kind.byId(this.f_19804_.m_135370_(DATA_KIND));
    }

    /**
     * A null kind is treated as JINFENG_ZHI. The item from visualItem is set along with the synced
     * kind, so the two stay in step.
     */
    public void setKind(Kind kind) {
        Kind resolved = kind == null ? Kind.JINFENG_ZHI : kind;
        this.f_19804_.m_135381_(DATA_KIND, resolved.ordinal());
        m_37446_(visualItem(resolved).m_7968_());
    }

    public void setChargeScale(float chargeScale) {
        this.f_19804_.m_135381_(DATA_CHARGE_SCALE, SpellCharge.clamp(chargeScale));
    }

    public float chargeScale() {
        return SpellCharge.clamp(this.f_19804_.m_135370_(DATA_CHARGE_SCALE));
    }

    /**
     * This flag picks speed, steering strength, penetration, bypass, ice area damage, blast radius
     * and burn time throughout the class.
     */
    public boolean fullyCharged() {
        return SpellCharge.isFull(chargeScale());
    }

    /**
     * Clears velocity so the blade hovers until launchDelay runs out. A negative delay is stored
     * as 0.
     */
    public void configureBlade(UUID sharedCastId, LivingEntity target, int delayTicks) {
        this.castId = sharedCastId;
        this.targetId = target == null ? null : target.m_20148_();
        this.launchDelay = Math.max(0, delayTicks);
        m_20256_(Vec3.f_82478_);
    }

    public int launchDelay() {
        return launchDelay;
    }

    /**
     * Default item before a kind is set; setKind replaces it with visualItem of the real kind.
     */
    protected Item m_7881_() {
        return visualItem(Kind.JINFENG_ZHI);
    }

    /**
     * The switch covers all five kinds, so adding a Kind constant requires a new case here and in
     * the other kind switches.
     */
    private static Item visualItem(Kind kind) {
        return switch (kind) {
            case JINFENG_ZHI -> ModItems.SPELL_MODEL_METAL_NEEDLE.get();
            case WANREN_CHUANXIN -> ModItems.SPELL_MODEL_METAL_BLADE.get();
            case SHUIREN_LIANZHAN -> ModItems.SPELL_MODEL_WATER_CRESCENT.get();
            case BINGZHUI_YU -> ModItems.SPELL_MODEL_ICE_SPIKE.get();
            case YANBAO_DAN -> Items.f_42613_;
        };
    }

    /**
     * The hover branch returns early, so steering, the forcefield check and the lifetime limit
     * apply only after launch.
     */
    @Override
    public void m_8119_() {
        // Set again every tick, matching both constructors.
        m_20242_(true);
        Entity owner = m_19749_();
        // The orphan check runs only on the non-f_46443_ side and removes the projectile before
        // any movement or damage.
        if (!m_9236_().f_46443_) {
            NpcProfile.markNpcOwnedEffect(this, owner);
            if (NpcProfile.isOrphanedNpcEffect(this, owner)) {
                m_146870_();
                return;
            }
        }
        // Velocity is zeroed before super.m_8119_() so the blade stays in place. Example: a delay
        // of 3 reaches 0 on the third tick, and launchBlade fires in that same tick.
        if (launchDelay > 0) {
            launchDelay--;
            m_20256_(Vec3.f_82478_);
            super.m_8119_();
            if (!m_9236_().f_46443_ && launchDelay == 0) {
                launchBlade();
            }
            spawnTrail();
            return;
        }
        // Steering runs before super.m_8119_() so this tick's movement already uses the blended
        // velocity.
        if (!m_9236_().f_46443_ && kind() == Kind.WANREN_CHUANXIN) {
            homeBlade();
        }
        super.m_8119_();
        // When the forcefield claims the impact, the trail and lifetime check are skipped for this
        // tick.
        if (!m_9236_().f_46443_ && m_6084_()
                && ForcefieldCenterBehavior.interceptProjectileImpact(this, m_20182_())) {
            return;
        }
        spawnTrail();
        if (!m_9236_().f_46443_ && this.f_19797_ > MAX_LIFETIME_TICKS) {
            impactParticles(m_20182_());
            m_146870_();
        }
    }

    /**
     * Aims along the unit vector from this projectile to the target's m_146892_ point. Without a
     * target it uses the owner's m_20154_, and with no owner it uses +Z. Speed is 2.65 when fully
     * charged and 2.25 otherwise.
     */
    private void launchBlade() {
        LivingEntity target = resolveTarget();
        Vec3 aim = target == null
                ? (m_19749_() == null ? new Vec3(0.0D, 0.0D, 1.0D) : m_19749_().m_20154_())
                : target.m_146892_().m_82546_(m_20182_()).m_82541_();
        m_6686_(aim.f_82479_, aim.f_82480_, aim.f_82481_,
                fullyCharged() ? 2.65F : 2.25F, 0.0F);
    }

    /**
     * Steers toward the target stored in the cast's shared Mark, not this blade's own targetId, so
     * every blade of a cast converges on whatever a sibling last hit. Full charge: new velocity =
     * normalize(0.62 × current + 0.38 × desired) × 2.65; otherwise 0.78/0.22 at 2.25.
     */
    private void homeBlade() {
        if (castId == null) return;
        Mark mark = BLADE_MARKS.get(castId);
        // A missing or expired mark stops steering. The blade keeps its current velocity, and the
        // stale entry is dropped.
        if (mark == null || mark.expiresAt() < m_9236_().m_46467_()) {
            BLADE_MARKS.remove(castId);
            return;
        }
        if (!(m_9236_() instanceof ServerLevel level)
                || !(level.m_8791_(mark.targetId()) instanceof LivingEntity target)
                || !target.m_6084_()) {
            return;
        }
        double speed = fullyCharged() ? 2.65D : 2.25D;
        double homing = fullyCharged() ? 0.38D : 0.22D;
        Vec3 desired = target.m_146892_().m_82546_(m_20182_()).m_82541_().m_82490_(speed);
        m_20256_(m_20184_().m_82490_(1.0D - homing).m_82549_(desired.m_82490_(homing))
                .m_82541_().m_82490_(speed));
    }

    /**
     * Returns null when there is no stored id, the level is not a ServerLevel, or the id does not
     * resolve to a LivingEntity.
     */
    private LivingEntity resolveTarget() {
        return targetId != null && m_9236_() instanceof ServerLevel level
                && level.m_8791_(targetId) instanceof LivingEntity living ? living : null;
    }

    /**
     * Emits trail particles only when f_46443_ is true. Impact visuals instead go through
     * ServerLevel in the methods below.
     */
    private void spawnTrail() {
        if (!m_9236_().f_46443_) {
            return;
        }
        ParticleOptions qi = switch (kind()) {
            case JINFENG_ZHI, WANREN_CHUANXIN -> ModParticles.METHOD_QI_METAL.get();
            case SHUIREN_LIANZHAN -> ModParticles.METHOD_QI_WATER.get();
            case BINGZHUI_YU -> ModParticles.METHOD_QI_ICE.get();
            case YANBAO_DAN -> ModParticles.METHOD_QI_FIRE.get();
        };
        Vec3 motion = m_20184_();
        // While a WANREN_CHUANXIN blade hovers, one jittered particle per tick drifts at speed
        // 0.035 along the line between the blade and the owner's m_146892_ point.
        if (launchDelay > 0 && kind() == Kind.WANREN_CHUANXIN) {
            Vec3 inward = m_20182_()
                    .m_82546_(m_19749_() == null ? m_20182_() : m_19749_().m_146892_())
                    .m_82541_().m_82490_(-0.035D);
            m_9236_().m_7106_(qi, m_20185_() + (f_19796_.m_188500_() - 0.5D) * 0.35D,
                    m_20186_() + (f_19796_.m_188500_() - 0.5D) * 0.35D,
                    m_20189_() + (f_19796_.m_188500_() - 0.5D) * 0.35D,
                    inward.f_82479_, inward.f_82480_, inward.f_82481_);
            return;
        }
        // A stationary projectile leaves no trail, which also avoids normalizing a near-zero
        // vector.
        if (motion.m_82556_() < 1.0E-5D) {
            return;
        }
        Vec3 backward = motion.m_82541_().m_82490_(-1.0D);
        // Trail length is points × spacing behind the projectile. Example: WANREN_CHUANXIN runs 7
        // × 0.22, reaching about 1.3 back; JINFENG_ZHI runs 4 × 0.12, about 0.5.
        int points = switch (kind()) {
            case JINFENG_ZHI -> 4;
            case WANREN_CHUANXIN -> 7;
            case SHUIREN_LIANZHAN -> 4;
            case BINGZHUI_YU -> 5;
            case YANBAO_DAN -> 5;
        };
        double spacing = switch (kind()) {
            case JINFENG_ZHI -> 0.12D;
            case WANREN_CHUANXIN -> 0.22D;
            case SHUIREN_LIANZHAN -> 0.18D;
            case BINGZHUI_YU -> 0.16D;
            case YANBAO_DAN -> 0.16D;
        };
        // Each trail particle moves backward at 0.8% of the projectile's velocity.
        for (int i = 0; i < points; i++) {
            Vec3 point = m_20182_().m_82549_(backward.m_82490_(i * spacing));
            m_9236_().m_7106_(qi, point.f_82479_, point.f_82480_, point.f_82481_,
                    -motion.f_82479_ * 0.008D, -motion.f_82480_ * 0.008D, -motion.f_82481_ * 0.008D);
        }
        // Extra particles per kind. The (f_19797_ & 1) == 0 checks emit only on even f_19797_
        // values, halving the rate.
        switch (kind()) {
            case JINFENG_ZHI -> {
                if ((f_19797_ & 1) == 0) {
                    Vec3 point = m_20182_().m_82549_(backward.m_82490_(0.25D));
                    m_9236_().m_7106_(ParticleTypes.f_175830_, point.f_82479_, point.f_82480_, point.f_82481_,
                            (f_19796_.m_188500_() - 0.5D) * 0.025D,
                            (f_19796_.m_188500_() - 0.5D) * 0.025D,
                            (f_19796_.m_188500_() - 0.5D) * 0.025D);
                }
            }
            case WANREN_CHUANXIN -> m_9236_().m_7106_(ParticleTypes.f_175830_,
                    m_20185_() + (f_19796_.m_188500_() - 0.5D) * 0.08D,
                    m_20186_() + (f_19796_.m_188500_() - 0.5D) * 0.08D,
                    m_20189_() + (f_19796_.m_188500_() - 0.5D) * 0.08D,
                    backward.f_82479_ * 0.025D, backward.f_82480_ * 0.025D, backward.f_82481_ * 0.025D);
            case SHUIREN_LIANZHAN -> m_9236_().m_7106_(ParticleTypes.f_123804_, m_20185_(), m_20186_(),
                    m_20189_(), backward.f_82479_ * 0.02D, -0.02D, backward.f_82481_ * 0.02D);
            case BINGZHUI_YU -> m_9236_().m_7106_(ParticleTypes.f_175821_, m_20185_(), m_20186_(),
                    m_20189_(), backward.f_82479_ * 0.015D, -0.015D, backward.f_82481_ * 0.015D);
            case YANBAO_DAN -> {
                m_9236_().m_7106_(ParticleTypes.f_123744_, m_20185_(), m_20186_(), m_20189_(),
                        -motion.f_82479_ * 0.035D, -motion.f_82480_ * 0.035D, -motion.f_82481_ * 0.035D);
                if ((f_19797_ & 1) == 0) {
                    m_9236_().m_7106_(ParticleTypes.f_123762_,
                            m_20185_() + backward.f_82479_ * 0.25D, m_20186_() + backward.f_82480_ * 0.25D,
                            m_20189_() + backward.f_82481_ * 0.25D,
                            backward.f_82479_ * 0.015D, 0.02D, backward.f_82481_ * 0.015D);
                }
            }
        }
    }

    /**
     * Rejects everything while hovering. Bone parts resolve to their parent, so a multi-part model
     * counts as one living target, and any entity already in hitEntities is skipped.
     */
    @Override
    protected boolean m_5603_(Entity entity) {
        if (launchDelay > 0) {
            return false;
        }
        Entity resolved = ModelBonePartEntity.resolveParent(entity);
        return resolved instanceof LivingEntity
                && !hitEntities.contains(resolved.m_20148_())
                && NpcProfile.canNpcEffectHit(this, m_19749_(), resolved)
                && super.m_5603_(entity);
    }

    /**
     * Damage pipeline: baseDamage, then SpellCharge.damage with the charge scale, then a guard
     * bonus for JINFENG_ZHI, then SpellDamageHelper with the owner and the spell. Example: a fully
     * charged needle against a guarded target takes its charge-scaled 28 × 1.5.
     */
    @Override
    protected void m_5790_(EntityHitResult result) {
        Entity resolved = ModelBonePartEntity.resolveParent(result.m_82443_());
        if (!(resolved instanceof LivingEntity target)) {
            return;
        }
        // Captured before the hit so the water branch can react to burning that the hit itself may
        // end.
        boolean wasBurning = target.m_6060_();
        // guarded is true when m_21254_ holds or m_21230_ is above 0; it drives both the needle
        // bonus and its extra impact particles.
        boolean guarded = target.m_21254_() || target.m_21230_() > 0;
        float chargedBaseDamage = SpellCharge.damage(baseDamage(), chargeScale());
        if (kind() == Kind.JINFENG_ZHI && guarded) {
            chargedBaseDamage *= fullyCharged() ? 1.5F : 1.25F;
        }
        float damage = SpellDamageHelper.damage(m_19749_(), chargedBaseDamage, ModSpells.get(spellId()));
        // For these kinds f_19802_ is cleared so rapid repeated hits all land. It is restored if
        // the hit fails, so a rejected hit leaves the target unchanged.
        boolean independentMultiHit = isIndependentMultiHit();
        int previousInvulnerability = target.f_19802_;
        if (independentMultiHit) {
            target.f_19802_ = 0;
        }
        boolean hurt = target.m_6469_(m_269291_().m_269390_(this, m_19749_()), damage);
        if (!hurt) {
            if (independentMultiHit) {
                target.f_19802_ = previousInvulnerability;
            }
            return;
        }
        // Recorded only after damage succeeds; a failed hit lets the entity be tried again later.
        hitEntities.add(target.m_20148_());
        switch (kind()) {
            case JINFENG_ZHI -> emitNeedleImpact(target, guarded);
            case WANREN_CHUANXIN -> {
                if (castId != null) {
                    // Expired marks from every cast are pruned first. compute then points the cast
                    // at this target, pushes expiry 100 units ahead and increments hits, so the
                    // third successful blade hit in a cast yields hits = 3. A null castId skips
                    // both the mark and the impact visuals.
                    BLADE_MARKS.entrySet().removeIf(entry ->
                            entry.getValue().expiresAt() < m_9236_().m_46467_());
                    Mark mark = BLADE_MARKS.compute(castId, (ignored, previous) -> new Mark(
                            target.m_20148_(), m_9236_().m_46467_() + 100L,
                            previous == null ? 1 : previous.hits() + 1));
                    emitBladeImpact(target, mark.hits());
                }
            }
            case SHUIREN_LIANZHAN -> {
                target.m_20095_();
                if (m_19749_() instanceof LivingEntity caster) {
                    HanlanNingyuanJing.applyDampFromWater(caster, target, 140);
                }
                // Extra particles appear only when the water hit lands on a target that was
                // burning beforehand.
                if (wasBurning && m_9236_() instanceof ServerLevel level) {
                    level.m_8767_(ParticleTypes.f_123796_, target.m_20185_(),
                            target.m_20186_() + target.m_20206_() * 0.55D,
                            target.m_20189_(), 18, 0.35D, 0.45D, 0.35D, 0.035D);
                }
            }
            case BINGZHUI_YU -> {
                applyIceSlow(target);
                // A fully charged ice spike also damages and slows nearby entities around the
                // direct target.
                if (fullyCharged()) {
                    applyChargedIceImpact(target);
                }
            }
            case YANBAO_DAN -> {
                GameApi.igniteForSeconds(target, fullyCharged() ? 5.0F : 3.0F);
            }
        }
    }

    /**
     * Builds a frame from the flight direction. side comes from m_82537_ of motion with world up,
     * replaced by the X axis when that result is near zero, and up comes from side and motion. It
     * then draws a cross of 0.68 length plus a line from 0.35 behind to 0.85 ahead of the target's
     * centre.
     */
    private void emitNeedleImpact(LivingEntity target, boolean guarded) {
        if (!(m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Vec3 center = target.m_20191_().m_82399_();
        Vec3 motion = m_20184_().m_82541_();
        Vec3 side = motion.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        side = side.m_82556_() < 1.0E-5D
                ? new Vec3(1.0D, 0.0D, 0.0D)
                : side.m_82541_();
        Vec3 up = side.m_82537_(motion).m_82541_();
        ElementalSpellVfx.line(level, center.m_82546_(side.m_82490_(0.34D)),
                center.m_82549_(side.m_82490_(0.34D)),
                ModParticles.METHOD_QI_METAL.get(), 0.07D);
        ElementalSpellVfx.line(level, center.m_82546_(up.m_82490_(0.34D)),
                center.m_82549_(up.m_82490_(0.34D)), ParticleTypes.f_123810_, 0.07D);
        ElementalSpellVfx.line(level, center.m_82546_(motion.m_82490_(0.35D)),
                center.m_82549_(motion.m_82490_(0.85D)),
                ModParticles.METHOD_QI_METAL.get(), 0.10D);
        // Guarded targets get two extra particle bursts, matching the damage bonus applied in
        // m_5790_.
        if (guarded) {
            level.m_8767_(ParticleTypes.f_175830_, center.f_82479_, center.f_82480_,
                    center.f_82481_, 14, 0.28D, 0.28D, 0.28D, 0.16D);
            level.m_8767_(ParticleTypes.f_123797_, center.f_82479_, center.f_82480_,
                    center.f_82481_, 10, 0.22D, 0.22D, 0.22D, 0.13D);
        }
    }

    /**
     * The first hit of a cast draws an 18-point ring of radius 0.68 and a diagonal line. Hits 2 to
     * 5 show only the burst, and hit 6 and later adds six lines converging from radius 1.8 at
     * alternating heights 0.8 and -0.4.
     */
    private void emitBladeImpact(LivingEntity target, int hits) {
        if (!(m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Vec3 center = target.m_20191_().m_82399_();
        level.m_8767_(ModParticles.METHOD_QI_METAL.get(), center.f_82479_, center.f_82480_,
                center.f_82481_, 13, 0.30D, 0.36D, 0.30D, 0.11D);
        if (hits == 1) {
            int points = 18;
            for (int i = 0; i < points; i++) {
                double angle = Math.PI * 2.0D * i / points;
                Vec3 point = center.m_82520_(Math.cos(angle) * 0.68D,
                        target.m_20206_() * 0.16D, Math.sin(angle) * 0.68D);
                level.m_8767_(ModParticles.METHOD_QI_METAL.get(), point.f_82479_,
                        point.f_82480_, point.f_82481_, 1, 0.005D, 0.005D, 0.005D, 0.0D);
            }
            ElementalSpellVfx.line(level, center.m_82520_(-0.26D, -0.44D, 0.0D),
                    center.m_82520_(0.26D, 0.44D, 0.0D), ParticleTypes.f_123810_, 0.10D);
        } else if (hits >= 6) {
            int blades = 6;
            for (int i = 0; i < blades; i++) {
                double angle = Math.PI * 2.0D * i / blades;
                Vec3 start = center.m_82520_(Math.cos(angle) * 1.8D,
                        i % 2 == 0 ? 0.8D : -0.4D, Math.sin(angle) * 1.8D);
                ElementalSpellVfx.line(level, start, center,
                        ModParticles.METHOD_QI_METAL.get(), 0.16D);
            }
            level.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_,
                    center.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * Stacks TECHNIQUE_SLOW as a percentage. Example: no current effect, no synergy, not charged
     * gives 0 + 5 = 5%, amplifier 4. A target already at 28% (amplifier 27) goes to min(30, 33) =
     * 30%, amplifier 29. The duration is at least 60 and keeps any longer remaining time.
     */
    private void applyIceSlow(LivingEntity target) {
        MobEffectInstance current = target.m_21124_(ModEffects.TECHNIQUE_SLOW.get());
        // Synergy needs a LivingEntity owner that has the method, plus a target that is damp or
        // standing in water.
        boolean dampSynergy = m_19749_() instanceof LivingEntity caster
                && (HanlanNingyuanJing.hasMethod(caster)
                && (HanlanNingyuanJing.isDamp(target)
                || HanlanNingyuanJing.isStandingInWater(target)));
        // Percent added per hit: 14 or 10 with synergy, otherwise 8 or 5, the larger value when
        // fully charged.
        int perHit = dampSynergy ? (fullyCharged() ? 14 : 10) : (fullyCharged() ? 8 : 5);
        // Caps: 50% with synergy, otherwise 40% charged or 30% uncharged.
        int maximum = dampSynergy ? 50 : (fullyCharged() ? 40 : 30);
        // 效果等級 = 減速百分比 - 1。
        int currentPercent = current == null ? 0 : current.m_19564_() + 1;
        int amplifier = Math.min(maximum, currentPercent + perHit) - 1;
        int duration = current == null ? 60 : Math.max(60, current.m_19557_());
        target.m_7292_(new MobEffectInstance(ModEffects.TECHNIQUE_SLOW.get(),
                duration, amplifier, false, true, true));
        // With synergy the target's m_146891_ rises by 20, capped at its m_146888_() plus 35.
        if (dampSynergy) {
            target.m_146917_(Math.min(target.m_146891_() + 20, target.m_146888_() + 35));
        }
    }

    /**
     * Box of half-size 1.35 around the direct target's centre. Each other living, alive,
     * NPC-permitted entity in it takes the same charge-scaled damage without any guard bonus, and
     * is slowed only if that damage lands.
     */
    private void applyChargedIceImpact(LivingEntity directTarget) {
        if (!(m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Vec3 center = directTarget.m_20191_().m_82399_();
        AABB area = new AABB(center, center).m_82400_(1.35D);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area, candidate ->
                candidate != directTarget && candidate.m_6084_()
                        && NpcProfile.canNpcEffectHit(this, m_19749_(), candidate))) {
            int previousInvulnerability = target.f_19802_;
            target.f_19802_ = 0;
            if (target.m_6469_(m_269291_().m_269390_(this, m_19749_()),
                    SpellDamageHelper.damage(m_19749_(), SpellCharge.damage(baseDamage(), chargeScale()),
                            ModSpells.get(spellId())))) {
                applyIceSlow(target);
            } else {
                target.f_19802_ = previousInvulnerability;
            }
        }
    }

    /**
     * The early return means the kind-specific follow-up runs only on the non-f_46443_ side and
     * only while the projectile is still alive.
     */
    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (m_9236_().f_46443_ || !m_6084_()) {
            return;
        }
        // The fire kind detonates on any hit type, entity or block, at the hit location.
        if (kind() == Kind.YANBAO_DAN) {
            detonate(result.m_82450_());
        } else if (result.m_6662_() == HitResult.Type.ENTITY && canPenetrateAnotherTarget()) {
            // 滿蓄時最多貫穿一個目標：稍微前移後繼續飛行。
            penetrationsUsed++;
            // Shifting 0.20 along the flight direction moves the projectile past the struck point
            // before it continues. The guard skips the shift when velocity is effectively zero.
            Vec3 motion = m_20184_();
            if (motion.m_82556_() > 1.0E-8D) {
                m_146884_(m_20182_().m_82549_(motion.m_82541_().m_82490_(0.20D)));
            }
            impactParticles(result.m_82450_());
        } else {
            // Every other hit ends the projectile: non-penetrating kinds, uncharged shots, block
            // hits, or a second entity after the one allowed pass-through.
            impactParticles(result.m_82450_());
            m_146870_();
        }
    }

    /**
     * Empty on purpose here; removal or detonation after a block hit is handled in m_6532_.
     */
    @Override
    protected void m_8060_(BlockHitResult result) {
    }

    /**
     * Radius is 4 when fully charged, 3 otherwise. Splash falls off linearly: 35 × (1 − d/r), so
     * at r = 3 and d = 1.5 the base is 17.5 before charge scaling, and at the edge it is 0 and
     * skipped. The owner is explicitly excluded.
     */
    private void detonate(Vec3 center) {
        if (detonated || !(m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Set before any damage so any later call returns at once.
        detonated = true;
        Entity owner = m_19749_();
        double radius = fullyCharged() ? 4.0D : 3.0D;
        AABB bounds = new AABB(center, center).m_82400_(radius);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, bounds, candidate ->
                candidate != owner && candidate.m_6084_()
                        && NpcProfile.canNpcEffectHit(this, owner, candidate))) {
            // The box reaches past the radius at its corners, so entities beyond the true distance
            // are skipped.
            double distance = target.m_20182_().m_82554_(center);
            if (distance > radius) {
                continue;
            }
            float splash = (float) (35.0D * Math.max(0.0D, 1.0D - distance / radius));
            if (splash > 0.0F) {
                int previousInvulnerability = target.f_19802_;
                target.f_19802_ = 0;
                if (target.m_6469_(m_269291_().m_269104_(this, owner),
                        SpellDamageHelper.damage(owner, SpellCharge.damage(splash, chargeScale()),
                                ModSpells.get("yanbao_dan")))) {
                    GameApi.igniteForSeconds(target, fullyCharged() ? 5.0F : 3.0F);
                    if (fullyCharged()) {
                        // Fully charged blasts push targets away horizontally at 1.15 with 0.28
                        // upward; a target exactly at the centre gets no push.
                        Vec3 away = target.m_20191_().m_82399_().m_82546_(center);
                        if (away.m_82556_() > 1.0E-5D) {
                            away = away.m_82541_();
                            target.m_5997_(away.f_82479_ * 1.15D, 0.28D, away.f_82481_ * 1.15D);
                        }
                    }
                } else {
                    target.f_19802_ = previousInvulnerability;
                }
            }
        }
        // Fire-sensitive areas are searched one block further out than the damage radius.
        ElementalTechniqueAreaEntity.damageFireSensitiveAreas(level, center, radius + 1.0D, 30);
        // Ribbon scale is max(0.8, r/3): 1.0 at radius 3 and about 1.33 at radius 4.
        SpellRibbonPayload.send(level, "fire_burst", center, new Vec3(0.0D, 0.0D, 1.0D),
                -1, 24, (float) Math.max(0.8D, radius / 3.0D));
        SpellImpactParticles.fireExplosion(level, center, radius);
        level.m_6263_(null, center.f_82479_, center.f_82480_,
                center.f_82481_, GameApi.soundValue(SoundEvents.f_11913_), SoundSource.PLAYERS,
                1.0F, 1.15F);
        m_146870_();
    }

    /**
     * YANBAO_DAN falls to the empty default because its visuals come from detonate.
     */
    private void impactParticles(Vec3 center) {
        if (!(m_9236_() instanceof ServerLevel level)) {
            return;
        }
        switch (kind()) {
            case JINFENG_ZHI, WANREN_CHUANXIN -> {
                level.m_8767_(ModParticles.METHOD_QI_METAL.get(), center.f_82479_, center.f_82480_,
                        center.f_82481_, 16, 0.18D, 0.18D, 0.18D, 0.08D);
                level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                        SoundEvents.f_12515_, SoundSource.PLAYERS, 0.7F, 1.8F);
            }
            case SHUIREN_LIANZHAN -> {
                SpellImpactParticles.waterSlash(level, center, m_20184_());
            }
            case BINGZHUI_YU -> {
                level.m_8767_(ParticleTypes.f_175821_, center.f_82479_, center.f_82480_,
                        center.f_82481_, 22, 0.32D, 0.28D, 0.32D, 0.09D);
                SpellImpactParticles.shockRing(level, center.m_82520_(0.0D, 0.06D, 0.0D),
                        ModParticles.METHOD_QI_ICE.get(), 0.9D, 18, 0.07D);
            }
            default -> {
            }
        }
    }

    /**
     * Values before charge scaling and SpellDamageHelper; YANBAO_DAN's splash uses its own base of
     * 35 in detonate.
     */
    private float baseDamage() {
        return switch (kind()) {
            case JINFENG_ZHI -> 28.0F;
            case WANREN_CHUANXIN -> 110.0F;
            case SHUIREN_LIANZHAN -> 12.0F;
            case BINGZHUI_YU -> 30.0F;
            case YANBAO_DAN -> 65.0F;
        };
    }

    /**
     * The kinds whose hits clear f_19802_ before damaging.
     */
    private boolean isIndependentMultiHit() {
        return kind() == Kind.WANREN_CHUANXIN || kind() == Kind.SHUIREN_LIANZHAN
                || kind() == Kind.BINGZHUI_YU;
    }

    /**
     * Lookup keys for ModSpells.get; detonate uses the same "yanbao_dan" literal directly.
     */
    public String spellId() {
        return switch (kind()) {
            case JINFENG_ZHI -> "jinfeng_zhi";
            case WANREN_CHUANXIN -> "wanren_chuanxin";
            case SHUIREN_LIANZHAN -> "shuiren_lianzhan";
            case BINGZHUI_YU -> "bingzhui_yu";
            case YANBAO_DAN -> "yanbao_dan";
        };
    }

    /**
     * Only the two metal kinds bypass defense; full charge raises the fraction from 0.10 to 0.20
     * and from 0.15 to 0.25.
     */
    @Override
    public float defenseBypass() {
        return switch (kind()) {
            case JINFENG_ZHI -> fullyCharged() ? 0.20F : 0.10F;
            case WANREN_CHUANXIN -> fullyCharged() ? 0.25F : 0.15F;
            default -> 0.0F;
        };
    }

    /**
     * Same 1.25 and 1.5 factors that m_5790_ applies to guarded needle targets.
     */
    @Override
    public float shieldDamageMultiplier() {
        return kind() == Kind.JINFENG_ZHI ? (fullyCharged() ? 1.5F : 1.25F) : 1.0F;
    }

    /**
     * hitEntities and BLADE_MARKS are not written, so after a reload a projectile can hit the same
     * entity again and blades lose their shared mark.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("TechniqueKind", kind().ordinal());
        tag.m_128405_("LaunchDelay", launchDelay);
        tag.m_128379_("Detonated", detonated);
        tag.m_128350_("ChargeScale", chargeScale());
        tag.m_128405_("PenetrationsUsed", penetrationsUsed);
        if (targetId != null) tag.m_128362_("Target", targetId);
        if (castId != null) tag.m_128362_("Cast", castId);
    }

    /**
     * Stored values are cleaned on load: the kind wraps through byId, negative counts become 0,
     * and a missing ChargeScale means 1.0. setKind also refreshes the shown item.
     */
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        setKind(Kind.byId(tag.m_128451_("TechniqueKind")));
        launchDelay = Math.max(0, tag.m_128451_("LaunchDelay"));
        detonated = tag.m_128471_("Detonated");
        setChargeScale(tag.m_128441_("ChargeScale") ? tag.m_128457_("ChargeScale") : 1.0F);
        penetrationsUsed = Math.max(0, tag.m_128451_("PenetrationsUsed"));
        targetId = tag.m_128403_("Target") ? tag.m_128342_("Target") : null;
        castId = tag.m_128403_("Cast") ? tag.m_128342_("Cast") : null;
    }

    /**
     * One record per cast: latest target, expiry game time, and successful hits so far.
     */
    private record Mark(UUID targetId, long expiresAt, int hits) {
    }

    /**
     * Only fully charged JINFENG_ZHI and SHUIREN_LIANZHAN may pass through, and only once.
     */
    private boolean canPenetrateAnotherTarget() {
        return fullyCharged()
                && penetrationsUsed < 1
                && (kind() == Kind.JINFENG_ZHI || kind() == Kind.SHUIREN_LIANZHAN);
    }
}
