/*
 * Runs two spell effects as one projectile entity, with the synced kind choosing which one. The
 * two factory methods build and place an entity. Each server tick then checks the owner and hands
 * off to one of two routines by kind, while the client tick only draws particles. The first kind
 * rests at the caster's palm, curves toward a living target, then locks onto it and strikes four
 * timed waves. The second stays in place, pulls and slows enemies within a 6-block field, and
 * strikes eight waves. Kind, charge, target id, orbit start and last wave are synced to both
 * sides; the launch point and orbit anchor live only on the server and in saved data.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.magicritual.center.ForcefieldInterceptable;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.particle.ModParticles;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.SpellCharge;
import com.example.immortal_cultivation_mod.spell.SpellDamageHelper;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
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
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Implements the forcefield interface so barriers can read this entity's owner, motion and barrier
 * damage when they test an interception.
 */
public final class PetalTechniqueEntity extends Projectile implements ForcefieldInterceptable {
    /**
     * Holds the Kind ordinal; it is synced so client particles can pick the right pattern.
     */
    private static final EntityDataAccessor<Integer> DATA_KIND = SynchedEntityData.m_135353_(PetalTechniqueEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_CHARGE = SynchedEntityData.m_135353_(PetalTechniqueEntity.class, EntityDataSerializers.f_135029_);
    /**
     * UUID of the locked target, empty for the field kind or when none was given; it is resolved
     * against the server level each tick.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_TARGET = SynchedEntityData.m_135353_(PetalTechniqueEntity.class, EntityDataSerializers.f_135041_);
    /**
     * Tick count at which the orbit began, or -1 while not orbiting; effectAge measures waves from
     * it.
     */
    private static final EntityDataAccessor<Integer> DATA_ORBIT_START = SynchedEntityData.m_135353_(PetalTechniqueEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Highest wave number already fired, so a wave whose tick comes round again is not repeated.
     */
    private static final EntityDataAccessor<Integer> DATA_LAST_WAVE = SynchedEntityData.m_135353_(PetalTechniqueEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Dust colours shared by the server wave bursts and the client particle loops.
     */
    private static final DustParticleOptions PINK = new DustParticleOptions(new Vector3f(1.0F, 0.48F, 0.72F), 1.15F);
    private static final DustParticleOptions PALE_PINK = new DustParticleOptions(new Vector3f(1.0F, 0.84F, 0.91F), 0.92F);
    private static final DustParticleOptions PALE_PURPLE = new DustParticleOptions(new Vector3f(0.78F, 0.56F, 1.0F), 0.92F);
    private static final DustParticleOptions WHITE = new DustParticleOptions(new Vector3f(1.0F, 1.0F, 0.94F), 0.88F);

    /**
     * Launch point for the 14-block range limit; not synced, so only server logic may read it.
     */
    private double launchX;
    private double launchY;
    private double launchZ;
    /**
     * Target position captured when the orbit begins: x and z from the box centre, y from the
     * feet.
     */
    private double orbitAnchorX;
    private double orbitAnchorY;
    private double orbitAnchorZ;

    /**
     * Turns gravity off and sets two engine flags; tick re-applies the gravity setting and the
     * first flag every tick.
     */
    public PetalTechniqueEntity(EntityType<? extends PetalTechniqueEntity> type, Level level) {
        super(type, level);
        m_20242_(true);
        f_19794_ = true;
        f_19811_ = true;
    }

    /**
     * Returns null when the entity type cannot create an instance, so callers must check before
     * adding it to the level.
     */
    public static PetalTechniqueEntity createLuohua(ServerLevel level, LivingEntity caster,
                                                    LivingEntity target, float charge) {
        PetalTechniqueEntity entity = ModEntities.PETAL_TECHNIQUE.get().m_20615_(level);
        if (entity == null) return null;
        entity.m_5602_(caster);
        entity.setKind(Kind.LUOHUA_CHANSHEN);
        entity.setChargeScale(charge);
        entity.setTarget(target);
        // Side axis is the look vector crossed with up, e.g. look (0,0,1) gives (-1,0,0); when the
        // caster looks straight up or down the cross product is near zero and +X is used instead.
        Vec3 side = caster.m_20154_().m_82537_(new Vec3(0.0, 1.0, 0.0));
        side = side.m_82556_() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : side.m_82541_();
        // Palm point: eye position, 0.55 forward, 0.32 along the side axis and 0.28 down;
        // followCasterPalm repeats the same formula.
        Vec3 origin = caster.m_146892_()
                .m_82549_(caster.m_20154_().m_82490_(0.55))
                .m_82549_(side.m_82490_(0.32))
                .m_82520_(0.0, -0.28, 0.0);
        entity.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        // Provisional launch point; followCasterPalm overwrites it on each tick of the hold phase.
        entity.setLaunchOrigin(origin);
        NpcProfile.markNpcOwnedEffect(entity, caster);
        return entity;
    }

    /**
     * Field kind: no target is set and the entity stays at the given centre for its whole life.
     */
    public static PetalTechniqueEntity createBaihua(ServerLevel level, LivingEntity caster,
                                                    Vec3 center, float charge) {
        PetalTechniqueEntity entity = ModEntities.PETAL_TECHNIQUE.get().m_20615_(level);
        if (entity == null) return null;
        entity.m_5602_(caster);
        entity.setKind(Kind.BAIHUA_ZANG);
        entity.setChargeScale(charge);
        entity.m_6034_(center.f_82479_, center.f_82480_, center.f_82481_);
        entity.setLaunchOrigin(center);
        NpcProfile.markNpcOwnedEffect(entity, caster);
        return entity;
    }

    /**
     * Defaults describe a non-orbiting first-kind entity at full charge with no target and no
     * waves fired.
     */
    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_KIND, Kind.LUOHUA_CHANSHEN.ordinal());
        this.f_19804_.m_135372_(DATA_CHARGE, 1.0F);
        this.f_19804_.m_135372_(DATA_TARGET, Optional.empty());
        this.f_19804_.m_135372_(DATA_ORBIT_START, -1);
        this.f_19804_.m_135372_(DATA_LAST_WAVE, 0);
    }

    /**
     * byId wraps any stored integer, so a bad value maps to some kind instead of throwing.
     */
    public Kind kind() { return Kind.byId(this.f_19804_.m_135370_(DATA_KIND)); }
    private void setKind(Kind kind) { this.f_19804_.m_135381_(DATA_KIND, (kind == null ? Kind.LUOHUA_CHANSHEN : kind).ordinal()); }

    /**
     * Charge is clamped on both write and read, so a value loaded from save data is bounded too.
     */
    public float chargeScale() { return SpellCharge.clamp(this.f_19804_.m_135370_(DATA_CHARGE)); }
    private void setChargeScale(float charge) { this.f_19804_.m_135381_(DATA_CHARGE, SpellCharge.clamp(charge)); }

    private void setTarget(LivingEntity target) {
        this.f_19804_.m_135381_(DATA_TARGET, target == null ? Optional.empty() : Optional.of(target.m_20148_()));
    }

    public boolean orbiting() { return this.f_19804_.m_135370_(DATA_ORBIT_START) >= 0; }
    /**
     * For the first kind, once orbiting, age counts from the orbit start (never below 0); e.g.
     * orbit start 20 and tick 31 give age 11, which is wave 2. In every other case it is the full
     * tick count.
     */
    public int effectAge() {
        int orbitStart = this.f_19804_.m_135370_(DATA_ORBIT_START);
        return kind() == Kind.LUOHUA_CHANSHEN && orbitStart >= 0 ? Math.max(0, this.f_19797_ - orbitStart) : this.f_19797_;
    }
    public int lastWave() { return this.f_19804_.m_135370_(DATA_LAST_WAVE); }
    public float fieldRadius() { return 6.0F; }

    /**
     * Server and client share this entry point; the side flag decides whether game logic or
     * particles run.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        m_20242_(true);
        f_19794_ = true;
        Entity owner = m_19749_();
        if (!m_9236_().f_46443_) {
            NpcProfile.markNpcOwnedEffect(this, owner);
            // Losing a living owner removes the entity straight away, with no scatter burst.
            if (!(owner instanceof LivingEntity living) || NpcProfile.isOrphanedNpcEffect(this, living)) {
                m_146870_();
                return;
            }
            if (kind() == Kind.LUOHUA_CHANSHEN) tickLuohuaServer((ServerLevel) m_9236_(), living);
            else tickBaihuaServer((ServerLevel) m_9236_(), living);
        } else {
            spawnClientVfx();
        }
    }

    /**
     * Three phases in order: hold at the palm for ticks 0–7, curved flight, then orbit on the
     * target; a missing or dead target scatters the effect in any phase.
     */
    private void tickLuohuaServer(ServerLevel level, LivingEntity caster) {
        LivingEntity target = resolveTarget(level);
        if (target == null || !target.m_6084_()) { scatterAndDiscard(level); return; }
        if (orbiting()) {
            // 36 is 6 squared, so the effect ends once the target's feet are more than 6 blocks
            // from where the orbit began.
            if (target.m_20182_().m_82531_(orbitAnchorX, orbitAnchorY, orbitAnchorZ) > 36.0) { scatterAndDiscard(level); return; }
            // Snaps to the target's box centre each tick with zero velocity, so the entity rides
            // along with it.
            Vec3 center = target.m_20191_().m_82399_();
            m_6034_(center.f_82479_, center.f_82480_, center.f_82481_);
            m_20256_(Vec3.f_82478_);
            // The slow lasts 40 ticks and is re-applied every tick, so it holds for as long as the
            // orbit does.
            target.m_7292_(new MobEffectInstance(ModEffects.TECHNIQUE_SLOW.get(), 40, 19, false, true, true));
            int age = effectAge();
            // Waves fall at orbit ages 3, 11, 19 and 31; every other age gives 0, which never
            // beats the stored value, so nothing fires.
            int nextWave = switch (age) { case 3 -> 1; case 11 -> 2; case 19 -> 3; case 31 -> 4; default -> 0; };
            if (nextWave > this.f_19804_.m_135370_(DATA_LAST_WAVE)) {
                this.f_19804_.m_135381_(DATA_LAST_WAVE, nextWave);
                damageWave(level, caster, target, 25.0F, "luohua_chanshen");
                emitLuohuaWave(level, target, nextWave);
                // The last wave pushes the target 0.48 horizontally away from the caster and 0.08
                // up; if the two stand vertically aligned the horizontal vector is zero and no
                // push is applied.
                if (nextWave == 4) {
                    Vec3 away = horizontal(target.m_20182_().m_82546_(caster.m_20182_()));
                    if (away.m_82556_() > 1.0E-6) {
                        away = away.m_82541_();
                        target.m_5997_(away.f_82479_ * 0.48, 0.08, away.f_82481_ * 0.48);
                        target.f_19864_ = true;
                    }
                }
            }
            // Ends 40 ticks into the orbit, nine ticks after the last wave.
            if (age >= 40) scatterAndDiscard(level);
            return;
        }
        // Hold phase: the sound plays once on tick 1 and the entity does not move under its own
        // velocity.
        if (f_19797_ < 8) {
            followCasterPalm(caster);
            m_20256_(Vec3.f_82478_);
            if (f_19797_ == 1) {
                level.m_5594_(null, m_20183_(), SoundEvents.f_144243_,
                        SoundSource.PLAYERS, 0.65F, 1.62F);
            }
            return;
        }
        Vec3 targetCenter = target.m_20191_().m_82399_();
        Vec3 toTarget = targetCenter.m_82546_(m_20182_());
        // 2.1025 is 1.45 squared: within 1.45 blocks of the target centre the flight stops and the
        // orbit begins.
        if (toTarget.m_82556_() < 2.1025) { beginOrbit(target); return; }
        Vec3 desired = toTarget.m_82541_();
        // On the first flight tick there is no velocity yet, so the heading starts straight at the
        // target.
        Vec3 current = m_20184_().m_82556_() < 1.0E-6 ? desired : m_20184_().m_82541_();
        // Blends 78% current heading with 22% toward the target, then renormalises; e.g. heading
        // (1,0,0) and target direction (0,0,1) give about (0.962,0,0.271), a turn of roughly 16
        // degrees per tick at 1.28 blocks per tick.
        Vec3 curved = current.m_82490_(0.78).m_82549_(desired.m_82490_(0.22)).m_82541_();
        Vec3 nextVelocity = curved.m_82490_(1.28);
        Vec3 nextPosition = m_20182_().m_82549_(nextVelocity);
        m_20256_(nextVelocity);
        // A forcefield interception removes the entity without the scatter burst and before any
        // block test.
        if (ForcefieldCenterBehavior.interceptProjectileImpact(this, nextPosition)) {
            m_146870_();
            return;
        }
        // Ray-casts the whole step so the entity cannot pass through a block at 1.28 blocks per
        // tick.
        BlockHitResult block = level.m_45547_(new ClipContext(m_20182_(), nextPosition,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (block.m_6662_() == HitResult.Type.BLOCK) { scatterAndDiscard(level); return; }
        m_6034_(nextPosition.f_82479_, nextPosition.f_82480_, nextPosition.f_82481_);
        f_19812_ = true;
        // 14 blocks is measured from the palm point at the end of the hold phase; the tick limit
        // of 48 stops a target that keeps out of reach.
        if (distanceFromLaunchSqr() > 14.0 * 14.0 || f_19797_ > 48) scatterAndDiscard(level);
    }

    /**
     * Timeline by tick count: sound at 1, shock ring at 24, pull and slow from 24 to 100, damage
     * waves every 10 ticks from 30 to 100, removal at 140 without the scatter burst.
     */
    private void tickBaihuaServer(ServerLevel level, LivingEntity caster) {
        if (f_19797_ == 1) {
            level.m_5594_(null, m_20183_(), SoundEvents.f_144243_,
                    SoundSource.PLAYERS, 1.1F, 1.32F);
        }
        if (f_19797_ == 24) {
            SpellImpactParticles.shockRing(level, m_20182_().m_82520_(0.0, 0.15, 0.0),
                    ModParticles.METHOD_QI_WIND.get(), 5.5, 72, 0.2);
            level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_11913_,
                    SoundSource.PLAYERS, 1.4F, 0.82F);
        }
        if (f_19797_ >= 24 && f_19797_ <= 100) {
            // Each tick of the pull window, targets with a clear line and no interception get a
            // 10-tick slow; those more than 0.4 blocks away horizontally (0.16 is 0.4 squared) are
            // pushed 0.055 toward the centre.
            for (LivingEntity target : flowerFieldTargets(level, caster)) {
                Vec3 source = m_20182_().m_82520_(0.0, 0.55, 0.0);
                if (!hasClearPath(level, source, target.m_20191_().m_82399_())) continue;
                if (ForcefieldCenterBehavior.interceptAttackPath(caster, source, target.m_20191_().m_82399_(), 1.0F)) continue;
                target.m_7292_(new MobEffectInstance(ModEffects.TECHNIQUE_SLOW.get(), 10, 29, false, false, true));
                Vec3 pull = horizontal(m_20182_().m_82546_(target.m_20182_()));
                if (pull.m_82556_() > 0.16) {
                    pull = pull.m_82541_().m_82490_(0.055);
                    target.m_5997_(pull.f_82479_, 0.0, pull.f_82481_);
                    target.f_19864_ = true;
                }
            }
        }
        // The wave check runs every tick, but baihuaWaveAt returns a value above the stored one
        // only at the eight listed ages.
        int nextWave = baihuaWaveAt(f_19797_);
        if (nextWave > this.f_19804_.m_135370_(DATA_LAST_WAVE)) {
            this.f_19804_.m_135381_(DATA_LAST_WAVE, nextWave);
            for (LivingEntity target : flowerFieldTargets(level, caster)) {
                damageWave(level, caster, target, 80.0F, "baihua_zang");
            }
            emitBaihuaWave(level, nextWave);
        }
        if (f_19797_ >= 140) m_146870_();
    }

    /**
     * Maps exact tick counts to wave numbers 1–8; every other tick gives 0.
     */
    private static int baihuaWaveAt(int age) {
        return switch (age) {
            case 30 -> 1;
            case 40 -> 2;
            case 50 -> 3;
            case 60 -> 4;
            case 70 -> 5;
            case 80 -> 6;
            case 90 -> 7;
            case 100 -> 8;
            default -> 0;
        };
    }

    /**
     * Line of sight runs from 0.5 above the entity to the target's box centre; a blocked line or a
     * forcefield interception (sent the unscaled base damage) skips the hit.
     */
    private void damageWave(ServerLevel level, LivingEntity caster, LivingEntity target,
                            float baseDamage, String spellId) {
        Vec3 source = m_20182_().m_82520_(0.0, 0.5, 0.0);
        Vec3 point = target.m_20191_().m_82399_();
        if (!hasClearPath(level, source, point)) return;
        if (ForcefieldCenterBehavior.interceptAttackPath(caster, source, point, baseDamage)) return;
        // Clear the hit cooldown so every wave lands; restore it if the hit is rejected.
        int oldInvulnerability = target.f_19802_;
        target.f_19802_ = 0;
        // Damage is scaled twice: first by the charge, then by the caster and the spell entry
        // named by spellId.
        float boosted = SpellCharge.damage(baseDamage, chargeScale());
        float scaled = SpellDamageHelper.damage(caster, boosted, ModSpells.get(spellId));
        if (!target.m_6469_(m_269291_().m_269104_(this, caster), scaled)) {
            target.f_19802_ = oldInvulnerability;
        }
    }

    /**
     * Selects candidates in a box 6 wide and 4 tall around the entity, then keeps only those in a
     * horizontal circle; e.g. an offset of (5,0,5) lies in the box but 50 > 36, so it is dropped.
     */
    private List<LivingEntity> flowerFieldTargets(ServerLevel level, LivingEntity caster) {
        double radius = fieldRadius();
        AABB box = new AABB(m_20182_(), m_20182_()).m_82377_(radius, 4.0, radius);
        return level.m_6443_(LivingEntity.class, box, target -> target != caster
                        && target.m_6084_() && NpcProfile.isCombatEnemy(caster, target)).stream()
                .filter(target -> horizontal(target.m_20182_().m_82546_(m_20182_())).m_82556_()
                        <= radius * radius)
                .toList();
    }

    /**
     * Stores the current tick count as orbit start; the anchor takes y from the feet so it matches
     * the feet position tested in the range check.
     */
    private void beginOrbit(LivingEntity target) {
        this.f_19804_.m_135381_(DATA_ORBIT_START, f_19797_);
        Vec3 center = target.m_20191_().m_82399_();
        orbitAnchorX = center.f_82479_;
        orbitAnchorY = target.m_20186_();
        orbitAnchorZ = center.f_82481_;
        m_6034_(center.f_82479_, center.f_82480_, center.f_82481_);
        m_20256_(Vec3.f_82478_);
    }

    /**
     * Keeps the entity at the caster's palm during the hold phase and moves the launch point with
     * it, so range counts from where flight actually starts.
     */
    private void followCasterPalm(LivingEntity caster) {
        Vec3 side = caster.m_20154_().m_82537_(new Vec3(0.0, 1.0, 0.0));
        side = side.m_82556_() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : side.m_82541_();
        Vec3 palm = caster.m_146892_()
                .m_82549_(caster.m_20154_().m_82490_(0.55))
                .m_82549_(side.m_82490_(0.32))
                .m_82520_(0.0, -0.28, 0.0);
        m_6034_(palm.f_82479_, palm.f_82480_, palm.f_82481_);
        setLaunchOrigin(palm);
    }

    /**
     * Waves 1–3 burst 22 pink dust; wave 4 shows a single vanilla particle with zero speed. Pitch
     * rises 0.09 per wave, from 1.44 at wave 1 to 1.71 at wave 4.
     */
    private void emitLuohuaWave(ServerLevel level, LivingEntity target, int wave) {
        Vec3 center = target.m_20191_().m_82399_();
        level.m_8767_(wave == 4 ? ParticleTypes.f_123747_ : PINK,
                center.f_82479_, center.f_82480_, center.f_82481_, wave == 4 ? 1 : 22, 0.55, 0.75, 0.55,
                wave == 4 ? 0.0 : 0.12);
        level.m_8767_(ModParticles.METHOD_QI_WIND.get(), center.f_82479_, center.f_82480_, center.f_82481_,
                18, 0.65, 0.55, 0.65, 0.13);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12317_,
                SoundSource.PLAYERS, wave == 4 ? 1.2F : 0.72F, 1.35F + wave * 0.09F);
    }

    /**
     * Wave 8 swaps in a larger ring, a different particle and a low, loud sound; earlier waves
     * rise in pitch, e.g. 1.285 at wave 1 and 1.495 at wave 7.
     */
    private void emitBaihuaWave(ServerLevel level, int wave) {
        double radius = fieldRadius();
        level.m_8767_(wave == 8 ? ParticleTypes.f_123747_ : PINK, m_20185_(), m_20186_() + 1.2, m_20189_(),
                wave == 8 ? 3 : 70, radius * 0.65, 1.7, radius * 0.65,
                wave == 8 ? 0.0 : 0.18);
        SpellImpactParticles.shockRing(level, m_20182_().m_82520_(0.0, 0.35, 0.0),
                wave == 8 ? ModParticles.METHOD_QI_WOOD.get() : ModParticles.METHOD_QI_WIND.get(),
                radius, wave == 8 ? 96 : 56, wave == 8 ? 0.4 : 0.23);
        level.m_5594_(null, m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS,
                wave == 8 ? 1.7F : 0.9F, wave == 8 ? 0.72F : 1.25F + wave * 0.035F);
    }

    /**
     * Burst size follows the kind: the field kind spreads 120 particles over about 4 blocks, the
     * other 34 over 0.8.
     */
    private void scatterAndDiscard(ServerLevel level) {
        level.m_8767_(PALE_PINK, m_20185_(), m_20186_(), m_20189_(), kind() == Kind.BAIHUA_ZANG ? 120 : 34,
                kind() == Kind.BAIHUA_ZANG ? 4.0 : 0.8,
                kind() == Kind.BAIHUA_ZANG ? 2.0 : 0.8,
                kind() == Kind.BAIHUA_ZANG ? 4.0 : 0.8, 0.08);
        m_146870_();
    }

    /**
     * Client only. The first kind circles 3 petals at radius 0.28 before orbiting and 5 at 0.85
     * while orbiting, spaced evenly by 2π/count and advancing 0.31 radians per tick.
     */
    private void spawnClientVfx() {
        if (kind() == Kind.LUOHUA_CHANSHEN) {
            int count = orbiting() ? 5 : 3;
            for (int i = 0; i < count; i++) {
                double phase = f_19797_ * 0.31 + i * Math.PI * 2.0 / count;
                double radius = orbiting() ? 0.85 : 0.28;
                m_9236_().m_7106_(i % 2 == 0 ? PINK : PALE_PINK,
                        m_20185_() + Math.cos(phase) * radius,
                        m_20186_() + Math.sin(phase * 1.7) * (orbiting() ? 0.75 : 0.24),
                        m_20189_() + Math.sin(phase) * radius, 0.0, 0.012, 0.0);
            }
            m_9236_().m_7106_(ModParticles.METHOD_QI_WIND.get(), m_20185_(), m_20186_(), m_20189_(),
                    0.0, 0.015, 0.0);
            return;
        }
        // Field particles scale with age: 5 low ones before tick 24, 12 up to 4.4 blocks high
        // until 100, then 6 falling ones.
        int age = effectAge();
        int count = age < 24 ? 5 : age <= 100 ? 12 : 6;
        for (int i = 0; i < count; i++) {
            double angle = f_19796_.m_188500_() * Math.PI * 2.0;
            // Taking the square root of the random value spreads points evenly over the disc's
            // area instead of bunching them at the centre.
            double radius = Math.sqrt(f_19796_.m_188500_()) * fieldRadius();
            double height;
            if (age < 24) height = 0.12 + f_19796_.m_188500_() * 0.65;
            else if (age <= 100) height = 0.2 + f_19796_.m_188500_() * 4.2;
            else height = 2.0 + f_19796_.m_188500_() * 4.0;
            // Colours cycle with the loop index, so every colour appears once the count reaches 4.
            DustParticleOptions particle = switch (i % 4) {
                case 0 -> PINK;
                case 1 -> PALE_PINK;
                case 2 -> PALE_PURPLE;
                default -> WHITE;
            };
            // The velocity (-sin, cos) is tangent to the circle, giving a swirl; after tick 100
            // particles sink instead of rising.
            m_9236_().m_7106_(particle, m_20185_() + Math.cos(angle) * radius,
                    m_20186_() + height, m_20189_() + Math.sin(angle) * radius,
                    -Math.sin(angle) * 0.018, age > 100 ? -0.035 : 0.012, Math.cos(angle) * 0.018);
        }
        // On every even tick a ground-level particle is placed with a gaussian spread of 2.5
        // blocks.
        if ((f_19797_ & 1) == 0) {
            m_9236_().m_7106_(ModParticles.METHOD_QI_WOOD.get(),
                    m_20185_() + f_19796_.m_188583_() * 2.5, m_20186_() + 0.08,
                    m_20189_() + f_19796_.m_188583_() * 2.5, 0.0, 0.018, 0.0);
        }
    }

    /**
     * Yields null when no id is stored, the entity is not found in this level, or it is not
     * living.
     */
    private LivingEntity resolveTarget(ServerLevel level) {
        Optional<UUID> id = this.f_19804_.m_135370_(DATA_TARGET);
        return id.isPresent() && level.m_8791_(id.get()) instanceof LivingEntity living ? living : null;
    }

    // A path counts as clear when nothing is hit or the hit lies right at the end point.
    private boolean hasClearPath(ServerLevel level, Vec3 start, Vec3 end) {
        BlockHitResult block = level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        // E.g. a hit 0.3 blocks short of the end point gives 0.09 < 0.1225, so the path still
        // counts as clear.
        return block.m_6662_() == HitResult.Type.MISS
                || block.m_82450_().m_82557_(end) < 0.35 * 0.35;
    }

    private void setLaunchOrigin(Vec3 origin) { launchX = origin.f_82479_; launchY = origin.f_82480_; launchZ = origin.f_82481_; }
    private double distanceFromLaunchSqr() { return m_20182_().m_82531_(launchX, launchY, launchZ); }
    /**
     * Drops y so pushes and field distances act only in the horizontal plane.
     */
    private static Vec3 horizontal(Vec3 value) { return new Vec3(value.f_82479_, 0.0, value.f_82481_); }

    @Override
    public Entity forcefieldOwner() { return m_19749_(); }

    @Override
    public Vec3 forcefieldMovement() { return m_20184_(); }

    /**
     * Barrier damage uses its own bases, 640 for the field kind and 100 otherwise, scaled by the
     * charge like wave damage.
     */
    @Override
    public float forcefieldBarrierDamage() {
        float base = kind() == Kind.BAIHUA_ZANG ? 640.0F : 100.0F;
        return SpellCharge.damage(base, chargeScale());
    }

    /**
     * Returning false stops the base projectile logic from hitting any entity; damage comes only
     * from damageWave.
     */
    @Override
    protected boolean m_5603_(Entity target) { return false; }

    /**
     * Launch point and orbit anchor are written because they are not synced; the target key is
     * left out when no target is stored.
     */
    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Kind", kind().ordinal());
        tag.m_128350_("Charge", chargeScale());
        this.f_19804_.m_135370_(DATA_TARGET).ifPresent(id -> tag.m_128362_("Target", id));
        tag.m_128405_("OrbitStart", this.f_19804_.m_135370_(DATA_ORBIT_START));
        tag.m_128405_("LastWave", this.f_19804_.m_135370_(DATA_LAST_WAVE));
        tag.m_128347_("LaunchX", launchX);
        tag.m_128347_("LaunchY", launchY);
        tag.m_128347_("LaunchZ", launchZ);
        tag.m_128347_("OrbitAnchorX", orbitAnchorX);
        tag.m_128347_("OrbitAnchorY", orbitAnchorY);
        tag.m_128347_("OrbitAnchorZ", orbitAnchorZ);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        setKind(Kind.byId(tag.m_128451_("Kind")));
        // A missing charge key loads as full charge 1.0 rather than 0, and is clamped again on the
        // way in.
        setChargeScale(tag.m_128441_("Charge") ? tag.m_128457_("Charge") : 1.0F);
        this.f_19804_.m_135381_(DATA_TARGET,
                tag.m_128403_("Target") ? Optional.of(tag.m_128342_("Target")) : Optional.empty());
        this.f_19804_.m_135381_(DATA_ORBIT_START, tag.m_128451_("OrbitStart"));
        this.f_19804_.m_135381_(DATA_LAST_WAVE, tag.m_128451_("LastWave"));
        launchX = tag.m_128459_("LaunchX");
        launchY = tag.m_128459_("LaunchY");
        launchZ = tag.m_128459_("LaunchZ");
        orbitAnchorX = tag.m_128459_("OrbitAnchorX");
        orbitAnchorY = tag.m_128459_("OrbitAnchorY");
        orbitAnchorZ = tag.m_128459_("OrbitAnchorZ");
    }

    @Override
    public boolean m_6087_() { return false; }

    @Override
    public boolean m_6097_() { return false; }

    /**
     * Ordinals are stored in synced data and save tags, so changing the order of the constants
     * changes the meaning of stored values.
     */
    public enum Kind {
        LUOHUA_CHANSHEN,
        BAIHUA_ZANG;

        /**
         * floorMod wraps any integer onto the constants, e.g. 2 becomes 0 and -1 becomes 1.
         */
        static Kind byId(int id) {
            Kind[] values = values();
            return values[Math.floorMod(id, values.length)];
        }
    }
}
