/*
 * Creates a marker entity that sits on a target and runs one of two sword-technique effects. Mode,
 * owner, target, damage settings and the burst flag are kept in synced entity data. createCut and
 * createFate set a mark up and place it on the target. Each server update looks up the owner and
 * target by UUID, discards the mark if either one is gone or fails the checks, and moves it to
 * follow the target. A CUT mark deals one delayed, charge-scaled hit and ends at counter 7. A FATE
 * mark counts hits through setHitCount and starts a one-time final burst on the third hit;
 * otherwise it expires at counter 65.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.particle.ModParticles;
import com.example.immortal_cultivation_mod.spell.ElementalSpellVfx;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.SpellCharge;
import com.example.immortal_cultivation_mod.spell.SpellDamageHelper;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class SwordTechniqueMarkEntity extends Entity implements DefensePiercingProjectile {
    /**
     * Holds the Mode ordinal. It is read back through Mode.byId, which wraps any integer, so a bad
     * stored value still gives a valid mode.
     */
    private static final EntityDataAccessor<Integer> DATA_MODE =
            SynchedEntityData.m_135353_(SwordTechniqueMarkEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER =
            SynchedEntityData.m_135353_(SwordTechniqueMarkEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Optional<UUID>> DATA_TARGET =
            SynchedEntityData.m_135353_(SwordTechniqueMarkEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Float> DATA_ROLL =
            SynchedEntityData.m_135353_(SwordTechniqueMarkEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_BASE_DAMAGE =
            SynchedEntityData.m_135353_(SwordTechniqueMarkEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_CHARGE =
            SynchedEntityData.m_135353_(SwordTechniqueMarkEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_SHIELD_MULTIPLIER =
            SynchedEntityData.m_135353_(SwordTechniqueMarkEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DATA_DAMAGE_DELAY =
            SynchedEntityData.m_135353_(SwordTechniqueMarkEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_HIT_COUNT =
            SynchedEntityData.m_135353_(SwordTechniqueMarkEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_FINAL =
            SynchedEntityData.m_135353_(SwordTechniqueMarkEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> DATA_SPELL_KIND =
            SynchedEntityData.m_135353_(SwordTechniqueMarkEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Set only by createFate and by loading. It is not synced, and it is saved under "CastId" only
     * when it is not null.
     */
    private UUID castId;
    /**
     * Stops the CUT hit from landing more than once. It is saved, so reloading a mark after its
     * hit does not repeat the hit.
     */
    private boolean damageApplied;
    /**
     * -1 means the final burst has not started. Otherwise it holds the counter value at which the
     * burst began, and the burst and the despawn are timed from it.
     */
    private int finalStart = -1;

    public enum Mode {
        CUT,
        FATE;

        static Mode byId(int id) {
            Mode[] values = values();
            // floorMod wraps any id onto the two constants: 0 and 2 give CUT, while 1, 3 and -1
            // give FATE.
            return values[Math.floorMod(id, values.length)];
        }
    }

    public SwordTechniqueMarkEntity(EntityType<? extends SwordTechniqueMarkEntity> type, Level level) {
        super(type, level);
        this.m_20242_(true);
        this.f_19794_ = true;
        this.f_19811_ = true;
    }

    public static SwordTechniqueMarkEntity createCut(ServerLevel level, LivingEntity owner, LivingEntity target,
                                                     SwordTechniqueProjectileEntity.Kind spellKind,
                                                     float baseDamage, float chargeScale, float roll, int damageDelay,
                                                     float shieldDamageMultiplier) {
        // Both factories return null when the entity type gives no instance, so callers must check
        // for null before adding the mark.
        SwordTechniqueMarkEntity mark = ModEntities.SWORD_TECHNIQUE_MARK.get().m_20615_(level);
        if (mark == null) {
            return null;
        }
        // The mode is set before moveToTarget, because the height the mark is placed at depends on
        // the mode.
        mark.setMode(Mode.CUT);
        mark.setOwner(owner);
        mark.setTarget(target);
        mark.f_19804_.m_135381_(DATA_SPELL_KIND, spellKind.ordinal());
        // Bad inputs are clamped here: negative damage becomes 0, which later skips the hit but
        // keeps its effects. A negative delay becomes 0, and the shield multiplier is never below
        // 1.0.
        mark.f_19804_.m_135381_(DATA_BASE_DAMAGE, Math.max(0.0F, baseDamage));
        mark.f_19804_.m_135381_(DATA_CHARGE, SpellCharge.clamp(chargeScale));
        mark.f_19804_.m_135381_(DATA_ROLL, roll);
        mark.f_19804_.m_135381_(DATA_DAMAGE_DELAY, Math.max(0, damageDelay));
        mark.f_19804_.m_135381_(DATA_SHIELD_MULTIPLIER, Math.max(1.0F, shieldDamageMultiplier));
        mark.moveToTarget(target);
        NpcProfile.markNpcOwnedEffect(mark, owner);
        return mark;
    }

    public static SwordTechniqueMarkEntity createFate(ServerLevel level, LivingEntity owner, LivingEntity target, UUID castId) {
        SwordTechniqueMarkEntity mark = ModEntities.SWORD_TECHNIQUE_MARK.get().m_20615_(level);
        if (mark == null) {
            return null;
        }
        mark.setMode(Mode.FATE);
        mark.setOwner(owner);
        mark.setTarget(target);
        mark.castId = castId;
        // A fate mark starts at hit count 1. setHitCount raises the count later, and reaching 3
        // triggers the burst.
        mark.f_19804_.m_135381_(DATA_HIT_COUNT, 1);
        mark.moveToTarget(target);
        NpcProfile.markNpcOwnedEffect(mark, owner);
        return mark;
    }

    @Override
    protected void m_8097_() {
        // Unset fields fall back to these values. These are also the values a mark built by the
        // type's constructor alone starts with.
        this.f_19804_.m_135372_(DATA_MODE, Mode.CUT.ordinal());
        this.f_19804_.m_135372_(DATA_OWNER, Optional.empty());
        this.f_19804_.m_135372_(DATA_TARGET, Optional.empty());
        this.f_19804_.m_135372_(DATA_ROLL, 0.0F);
        this.f_19804_.m_135372_(DATA_BASE_DAMAGE, 0.0F);
        this.f_19804_.m_135372_(DATA_CHARGE, 1.0F);
        this.f_19804_.m_135372_(DATA_SHIELD_MULTIPLIER, 1.0F);
        this.f_19804_.m_135372_(DATA_DAMAGE_DELAY, 0);
        this.f_19804_.m_135372_(DATA_HIT_COUNT, 0);
        this.f_19804_.m_135372_(DATA_FINAL, false);
        this.f_19804_.m_135372_(DATA_SPELL_KIND, SwordTechniqueProjectileEntity.Kind.POKONG_JIANHEN.ordinal());
    }

    private void setMode(Mode mode) {
        // A null mode is stored as CUT.
        this.f_19804_.m_135381_(DATA_MODE, (mode == null ? Mode.CUT : mode).ordinal());
    }

    public Mode mode() {
        return Mode.byId(this.f_19804_.m_135370_(DATA_MODE));
    }

    private void setOwner(LivingEntity owner) {
        this.f_19804_.m_135381_(DATA_OWNER, owner == null ? Optional.empty() : Optional.of(owner.m_20148_()));
    }

    private void setTarget(LivingEntity target) {
        this.f_19804_.m_135381_(DATA_TARGET, target == null ? Optional.empty() : Optional.of(target.m_20148_()));
    }

    public float roll() {
        return this.f_19804_.m_135370_(DATA_ROLL);
    }

    public int hitCount() {
        return this.f_19804_.m_135370_(DATA_HIT_COUNT);
    }

    public boolean finalBurst() {
        return this.f_19804_.m_135370_(DATA_FINAL);
    }

    public UUID castId() {
        return castId;
    }

    public void setHitCount(int hitCount) {
        // The count is clamped to 1 through 3. For example, setHitCount(5) stores 3 and starts the
        // burst, and setHitCount(0) stores 1. This method never clears the final flag, and only
        // the first switch records finalStart.
        int resolved = Math.max(1, Math.min(3, hitCount));
        this.f_19804_.m_135381_(DATA_HIT_COUNT, resolved);
        // The third hit switches the mark into its final burst.
        if (resolved >= 3 && !this.f_19804_.m_135370_(DATA_FINAL)) {
            this.f_19804_.m_135381_(DATA_FINAL, true);
            finalStart = this.f_19797_;
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        this.m_20242_(true);
        this.f_19794_ = true;
        // Everything below runs only on the server. On the client the mark only runs the parent's
        // logic and the flags set above.
        if (!(m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }

        LivingEntity owner = resolve(serverLevel, DATA_OWNER);
        LivingEntity target = resolve(serverLevel, DATA_TARGET);
        if (owner == null || target == null
                || !target.m_6084_()
                || NpcProfile.isOrphanedNpcEffect(this, owner)) {
            this.m_146870_();
            return;
        }
        // The mark is tagged again and moved to the target on every update, so it keeps following
        // a moving target.
        NpcProfile.markNpcOwnedEffect(this, owner);
        moveToTarget(target);

        if (mode() == Mode.CUT) {
            // The damage check runs before the despawn check. With a delay of 3, the hit lands at
            // counter 3 and the mark is discarded at 7. A delay of 7 still lands its hit on the
            // last update.
            if (!damageApplied && this.f_19797_ >= this.f_19804_.m_135370_(DATA_DAMAGE_DELAY)) {
                damageApplied = true;
                applyDelayedCut(serverLevel, owner, target);
            }
            if (this.f_19797_ >= 7) {
                this.m_146870_();
            }
            return;
        }

        if (finalBurst()) {
            // If the final flag is set but no start was recorded, the current update becomes the
            // start.
            if (finalStart < 0) {
                finalStart = this.f_19797_;
            }
            // The burst fires only on the start update. For example, with a start of 20 the burst
            // fires at 20 and the mark is discarded at 29.
            if (this.f_19797_ == finalStart) {
                emitFinalBurst(serverLevel, target);
            }
            if (this.f_19797_ - finalStart >= 9) {
                this.m_146870_();
            }
        } else if (this.f_19797_ >= 65) {
            this.m_146870_();
        }
    }

    private void applyDelayedCut(ServerLevel level, LivingEntity owner, LivingEntity target) {
        float baseDamage = this.f_19804_.m_135370_(DATA_BASE_DAMAGE);
        // A base damage of 0 skips the hit, but the particles and sound below still play.
        if (baseDamage > 0.0F) {
            // Every kind other than POKONG_JIANHEN maps to the "sanjian_zhuiming" spell id.
            String spellId = spellKind() == SwordTechniqueProjectileEntity.Kind.POKONG_JIANHEN
                    ? "pokong_jianhen"
                    : "sanjian_zhuiming";
            // The base damage is first scaled by the stored charge. The spell helper then adjusts
            // the result for the owner and the spell.
            float damage = SpellDamageHelper.damage(
                    owner,
                    SpellCharge.damage(baseDamage, this.f_19804_.m_135370_(DATA_CHARGE)),
                    ModSpells.get(spellId));
            // The damage source is built from this mark together with the owner.
            target.m_6469_(this.m_269291_().m_269104_(this, owner), damage);
        }
        // The particles appear at 0.55 of the target's height, the same height a CUT mark sits at.
        level.m_8767_(ModParticles.METHOD_QI_METAL.get(), target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.55,
                target.m_20189_(), 22, 0.34, 0.38, 0.34, 0.13);
        level.m_8767_(ParticleTypes.f_175830_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.55,
                target.m_20189_(), 16, 0.30, 0.34, 0.30, 0.16);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12515_,
                SoundSource.PLAYERS, 0.85F, 1.85F);
    }

    private void emitFinalBurst(ServerLevel level, LivingEntity target) {
        // The three lines pass through the centre of the target's bounding box.
        Vec3Helper.emitThreeSwordLines(level, target.m_20191_().m_82399_());
        level.m_8767_(ParticleTypes.f_123747_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.55,
                target.m_20189_(), 2, 0.08, 0.08, 0.08, 0.0);
        level.m_8767_(ModParticles.METHOD_QI_METAL.get(), target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.55,
                target.m_20189_(), 52, 0.85, 0.80, 0.85, 0.24);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12317_,
                SoundSource.PLAYERS, 1.35F, 1.18F);
    }

    private SwordTechniqueProjectileEntity.Kind spellKind() {
        return SwordTechniqueProjectileEntity.Kind.byId(this.f_19804_.m_135370_(DATA_SPELL_KIND));
    }

    private LivingEntity resolve(ServerLevel level, EntityDataAccessor<Optional<UUID>> accessor) {
        Optional<UUID> uuid = this.f_19804_.m_135370_(accessor);
        // Returns null when the UUID is empty, when no entity is found, or when the entity found
        // is not a LivingEntity. Any of these makes the update discard the mark.
        return uuid.isPresent() && level.m_8791_(uuid.get()) instanceof LivingEntity living
                ? living
                : null;
    }

    private void moveToTarget(LivingEntity target) {
        // Fate marks float above the head; cut marks sit at chest height.
        double y = mode() == Mode.FATE
                ? target.m_20186_() + target.m_20206_() + 0.65
                : target.m_20186_() + target.m_20206_() * 0.55;
        this.m_6034_(target.m_20185_(), y, target.m_20189_());
    }

    @Override
    public float defenseBypass() {
        // Only CUT marks report a bypass, 0.10. FATE marks report 0.
        return mode() == Mode.CUT ? 0.10F : 0.0F;
    }

    @Override
    public float shieldDamageMultiplier() {
        // createCut floors this at 1.0 and the default is 1.0, but a value loaded from a tag is
        // not clamped.
        return this.f_19804_.m_135370_(DATA_SHIELD_MULTIPLIER);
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
    protected void m_7380_(CompoundTag tag) {
        // Saves every synced field along with damageApplied and finalStart. Owner, target and
        // castId are written only when they are present.
        tag.m_128405_("Mode", mode().ordinal());
        this.f_19804_.m_135370_(DATA_OWNER).ifPresent(uuid -> tag.m_128362_("Owner", uuid));
        this.f_19804_.m_135370_(DATA_TARGET).ifPresent(uuid -> tag.m_128362_("Target", uuid));
        tag.m_128350_("Roll", this.f_19804_.m_135370_(DATA_ROLL));
        tag.m_128350_("BaseDamage", this.f_19804_.m_135370_(DATA_BASE_DAMAGE));
        tag.m_128350_("Charge", this.f_19804_.m_135370_(DATA_CHARGE));
        tag.m_128350_("ShieldMultiplier", this.f_19804_.m_135370_(DATA_SHIELD_MULTIPLIER));
        tag.m_128405_("DamageDelay", this.f_19804_.m_135370_(DATA_DAMAGE_DELAY));
        tag.m_128405_("HitCount", this.f_19804_.m_135370_(DATA_HIT_COUNT));
        tag.m_128379_("Final", this.f_19804_.m_135370_(DATA_FINAL));
        tag.m_128405_("SpellKind", this.f_19804_.m_135370_(DATA_SPELL_KIND));
        tag.m_128379_("DamageApplied", damageApplied);
        tag.m_128405_("FinalStart", finalStart);
        if (castId != null) {
            tag.m_128362_("CastId", castId);
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // The saved ordinal goes through Mode.byId, so an out-of-range value wraps instead of
        // failing.
        setMode(Mode.byId(tag.m_128451_("Mode")));
        this.f_19804_.m_135381_(DATA_OWNER, tag.m_128403_("Owner") ? Optional.of(tag.m_128342_("Owner")) : Optional.empty());
        this.f_19804_.m_135381_(DATA_TARGET, tag.m_128403_("Target") ? Optional.of(tag.m_128342_("Target")) : Optional.empty());
        this.f_19804_.m_135381_(DATA_ROLL, tag.m_128457_("Roll"));
        this.f_19804_.m_135381_(DATA_BASE_DAMAGE, tag.m_128457_("BaseDamage"));
        // Only Charge and ShieldMultiplier fall back to 1.0 when missing, which matches their
        // synced defaults.
        this.f_19804_.m_135381_(DATA_CHARGE, tag.m_128441_("Charge") ? tag.m_128457_("Charge") : 1.0F);
        this.f_19804_.m_135381_(DATA_SHIELD_MULTIPLIER, tag.m_128441_("ShieldMultiplier")
                ? tag.m_128457_("ShieldMultiplier")
                : 1.0F);
        this.f_19804_.m_135381_(DATA_DAMAGE_DELAY, tag.m_128451_("DamageDelay"));
        // The count is written directly, without going through setHitCount. Its clamp and the
        // finalStart step are skipped, so the burst state comes only from the saved Final and
        // FinalStart.
        this.f_19804_.m_135381_(DATA_HIT_COUNT, tag.m_128451_("HitCount"));
        this.f_19804_.m_135381_(DATA_FINAL, tag.m_128471_("Final"));
        this.f_19804_.m_135381_(DATA_SPELL_KIND, tag.m_128451_("SpellKind"));
        damageApplied = tag.m_128471_("DamageApplied");
        finalStart = tag.m_128451_("FinalStart");
        castId = tag.m_128403_("CastId") ? tag.m_128342_("CastId") : null;
    }

    private static final class Vec3Helper {
        private static void emitThreeSwordLines(ServerLevel level, Vec3 center) {
            for (int line = 0; line < 3; line++) {
                double angle = Math.PI * 2.0 * line / 3.0 + 0.35;
                Vec3 direction = new Vec3(
                        Math.cos(angle),
                        line == 1 ? 0.42 : -0.22,
                        Math.sin(angle)).m_82541_();
                // Each line runs 1.7 out on both sides of the centre, so it is 3.4 long in total.
                ElementalSpellVfx.line(level, center.m_82546_(direction.m_82490_(1.7)),
                        center.m_82549_(direction.m_82490_(1.7)), ModParticles.METHOD_QI_METAL.get(), 0.09);
            }
        }
    }
}
