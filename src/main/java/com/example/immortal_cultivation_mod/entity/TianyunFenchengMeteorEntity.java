/*
 * Runs a charged meteor spell entity that waits above a target point, then falls to it on a
 * smoothstep curve and strikes. Before impact the server moves it each tick toward the target
 * height and checks forcefields and blocks, while the client only draws warning and approach
 * particles. Impact happens on the server: it hurts and throws nearby enemies, sets off an
 * explosion that only affects terrain, lights fires, and plays particles and sounds. After that
 * the entity stays where it hit, smoking and relighting the crater, until its linger time runs
 * out. Four synced values (target height, charge, impacted flag and impact tick) keep both sides
 * in step, and full charge enlarges every timing, radius and amount.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.forgecompat.ExplosionDamageCalculator;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.magicritual.center.ForcefieldInterceptable;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.particle.ModParticles;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.SpellCharge;
import com.example.immortal_cultivation_mod.spell.SpellDamageHelper;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class TianyunFenchengMeteorEntity extends Projectile implements ForcefieldInterceptable {
    /**
     * Times are measured on the age counter f_19797_, which is saved as Age. The FULL_ values and
     * a warning start of 0 apply when fullyCharged() is true.
     */
    public static final int NORMAL_IMPACT_TICK = 50;
    public static final int FULL_IMPACT_TICK = 60;
    public static final int NORMAL_WARNING_START = 10;
    public static final int NORMAL_LINGER_TICKS = 120;
    public static final int FULL_LINGER_TICKS = 220;

    /**
     * Synced values written by the server and read on the client to choose which visuals to draw.
     * DATA_IMPACT_TICK keeps -1 until impact() stores the age at which the strike happened.
     */
    private static final EntityDataAccessor<Float> DATA_TARGET_Y = SynchedEntityData.m_135353_(TianyunFenchengMeteorEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_CHARGE = SynchedEntityData.m_135353_(TianyunFenchengMeteorEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> DATA_IMPACTED = SynchedEntityData.m_135353_(TianyunFenchengMeteorEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> DATA_IMPACT_TICK = SynchedEntityData.m_135353_(TianyunFenchengMeteorEntity.class, EntityDataSerializers.f_135028_);

    private static final DustParticleOptions RED_ORANGE_DUST = new DustParticleOptions(new Vector3f(1.0F, 0.13F, 0.015F), 1.8F);
    private static final DustParticleOptions WHITE_CORE_DUST = new DustParticleOptions(new Vector3f(1.0F, 0.91F, 0.60F), 2.4F);

    /**
     * Explosion rules for impact(): entities take no damage and no knockback, so damageAndLaunch
     * alone decides who gets hurt and thrown. Block handling falls through to the default
     * calculator.
     */
    private static final ExplosionDamageCalculator TERRAIN_ONLY = new ExplosionDamageCalculator() {
        @Override
        public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
            return false;
        }

        @Override
        public float getKnockbackMultiplier(Entity entity) {
            return 0.0F;
        }

        @Override
        public boolean m_6714_(Explosion explosion, BlockGetter level, BlockPos pos, BlockState blockState, float power) {
            return super.m_6714_(explosion, level, pos, blockState, power);
        }
    };

    /**
     * Height the fall starts from, kept only on this side and in the save data. A value of 0 means
     * it is not known yet, and m_8119_ then works it out from the synced target height.
     */
    private double startY;

    /**
     * Constructor used when the entity is created from its type alone. It leaves startY at 0 so
     * the first tick can fill it in.
     */
    public TianyunFenchengMeteorEntity(EntityType<? extends TianyunFenchengMeteorEntity> type, Level level) {
        super(type, level);
        m_20242_(true);
        f_19794_ = true;
        f_19811_ = true;
    }

    /**
     * Server-side spawn. It places the meteor straight above the target, 36 blocks up, or 44 when
     * fully charged. For example, a target at y=64 with normal charge starts the meteor at y=100.
     */
    public TianyunFenchengMeteorEntity(ServerLevel level, LivingEntity owner, Vec3 target, float chargeScale) {
        this(ModEntities.TIANYUN_FENCHENG_METEOR.get(), level);
        m_5602_(owner);
        setChargeScale(chargeScale);
        setTargetY(target.f_82480_);
        this.startY = target.f_82480_ + (fullyCharged() ? 44.0D : 36.0D);
        m_6034_(target.f_82479_, startY, target.f_82481_);
        NpcProfile.markNpcOwnedEffect(this, owner);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_TARGET_Y, 0.0F);
        this.f_19804_.m_135372_(DATA_CHARGE, 1.0F);
        this.f_19804_.m_135372_(DATA_IMPACTED, false);
        this.f_19804_.m_135372_(DATA_IMPACT_TICK, -1);
    }

    /**
     * SpellCharge.clamp is applied both when the charge is read and when it is written, so values
     * loaded from a save or received by sync pass through the same limit.
     */
    public float chargeScale() {
        return SpellCharge.clamp(this.f_19804_.m_135370_(DATA_CHARGE));
    }

    public void setChargeScale(float chargeScale) {
        this.f_19804_.m_135381_(DATA_CHARGE, SpellCharge.clamp(chargeScale));
    }

    public boolean fullyCharged() {
        return SpellCharge.isFull(chargeScale());
    }

    public double targetY() {
        return this.f_19804_.m_135370_(DATA_TARGET_Y);
    }

    private void setTargetY(double targetY) {
        this.f_19804_.m_135381_(DATA_TARGET_Y, (float) targetY);
    }

    public boolean impacted() {
        return this.f_19804_.m_135370_(DATA_IMPACTED);
    }

    /**
     * Ticks since impact. It returns 0 while DATA_IMPACT_TICK is still -1, and Math.max keeps it
     * from going below 0 if the age counter is behind the stored tick. For example, an impact at
     * age 50 read at age 170 gives 120, which ends a normal-charge linger.
     */
    public int impactAge() {
        int impactTick = this.f_19804_.m_135370_(DATA_IMPACT_TICK);
        return impactTick < 0 ? 0 : Math.max(0, this.f_19797_ - impactTick);
    }

    public int impactTick() {
        return fullyCharged() ? FULL_IMPACT_TICK : NORMAL_IMPACT_TICK;
    }

    public int warningStartTick() {
        return fullyCharged() ? 0 : NORMAL_WARNING_START;
    }

    public float blastRadius() {
        return fullyCharged() ? 26.0F : 20.0F;
    }

    public float meteorRadius() {
        return fullyCharged() ? 3.6F : 2.8F;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        m_20242_(true);
        f_19794_ = true;
        // Fills in the start height on sides where it was never set, such as the client, using the
        // synced target height.
        if (this.startY == 0.0D) {
            this.startY = targetY() + (fullyCharged() ? 44.0D : 36.0D);
        }
        Entity owner = m_19749_();
        // On the server, an NPC-cast meteor whose caster counts as orphaned is removed before it
        // can move or strike.
        if (!m_9236_().f_46443_) {
            NpcProfile.markNpcOwnedEffect(this, owner);
            if (NpcProfile.isOrphanedNpcEffect(this, owner)) {
                m_146870_();
                return;
            }
        }
        // Once it has struck, the meteor holds still and only runs the linger effects. Only the
        // server removes it after 120 ticks, or 220 when fully charged.
        if (impacted()) {
            m_20256_(Vec3.f_82478_);
            tickLingeringEffects();
            if (!m_9236_().f_46443_ && impactAge() >= (fullyCharged() ? FULL_LINGER_TICKS : NORMAL_LINGER_TICKS)) {
                m_146870_();
            }
            return;
        }
        // Before impact the client never moves the meteor itself. It only draws particles and
        // relies on the server for position.
        if (m_9236_().f_46443_) {
            spawnClientApproachVfx();
            return;
        }

        int fallStart = warningStartTick();
        // Before the warning start, the meteor hovers at startY. Only normal charge has this
        // 10-tick delay.
        if (this.f_19797_ < fallStart) {
            m_20256_(Vec3.f_82478_);
            return;
        }

        // Fall progress goes from 0 to 1 between the warning start and the impact tick, and is
        // then eased with the smoothstep curve 3p²-2p³. With normal charge the span is 40 ticks.
        // At age 30, p = 21/40 = 0.525 and eased ≈ 0.538, so the meteor is about halfway down. At
        // age 49, p = 1 and the meteor has arrived. Math.max stops a division by zero.
        double progress = Mth.m_14008_((this.f_19797_ - fallStart + 1.0D) / Math.max(1.0D, impactTick() - fallStart), 0.0D, 1.0D);
        double eased = progress * progress * (3.0D - (2.0D * progress));
        // The meteor stops one meteor radius above the target height, so the bottom of its sphere
        // rests on the target height.
        double destinationY = targetY() + meteorRadius();
        Vec3 current = m_20182_();
        Vec3 desired = new Vec3(m_20185_(), Mth.m_14139_(eased, this.startY, destinationY), m_20189_());
        Vec3 movement = desired.m_82546_(current);
        m_20256_(movement);
        // Forcefield interception is checked before terrain. An intercepted meteor is removed and
        // never strikes.
        if (ForcefieldCenterBehavior.interceptProjectileImpact(this, desired)) {
            m_146870_();
            return;
        }
        // Sweeps the path from the current to the desired position. If a block is hit first, the
        // strike happens at the hit point, which may be above the target height.
        BlockHitResult blockHit = m_9236_().m_45547_(new ClipContext(current, desired, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (blockHit.m_6662_() == HitResult.Type.BLOCK) {
            impact(blockHit.m_82450_());
            return;
        }

        m_6034_(desired.f_82479_, desired.f_82480_, desired.f_82481_);
        this.f_19812_ = true;
        this.f_19864_ = true;
        // Strikes on schedule if no block was hit. The meteor already reached its resting height
        // one tick earlier, and the strike is centred on the target height itself.
        if (this.f_19797_ >= impactTick()) {
            impact(new Vec3(m_20185_(), targetY(), m_20189_()));
        }
    }

    /**
     * Runs once, on the server only. DATA_IMPACTED guards against a second strike from both the
     * block-hit path and the scheduled path. The meteor needs a living owner that is not orphaned,
     * otherwise it is removed and nothing happens. The synced flag and tick are set first so the
     * client switches to linger visuals.
     */
    private void impact(Vec3 center) {
        if (impacted() || !(m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (!(m_19749_() instanceof LivingEntity owner) || NpcProfile.isOrphanedNpcEffect(this, owner)) {
            m_146870_();
            return;
        }
        this.f_19804_.m_135381_(DATA_IMPACTED, true);
        this.f_19804_.m_135381_(DATA_IMPACT_TICK, this.f_19797_);
        m_6034_(center.f_82479_, center.f_82480_, center.f_82481_);
        m_20256_(Vec3.f_82478_);
        damageAndLaunch(level, owner, center);
        // Explosion power 18, or 24 when fully charged. TERRAIN_ONLY keeps it from harming
        // entities, since damageAndLaunch has already dealt with them.
        float explosionPower = fullyCharged() ? 24.0F : 18.0F;
        SpellDestruction.explode(level, owner, null, TERRAIN_ONLY, center, explosionPower, true, Level.ExplosionInteraction.BLOCK);
        igniteCrater(level, center, fullyCharged() ? 110 : 70);
        spawnImpactVfx(level, center);
        level.m_5594_(null, BlockPos.m_274446_(center), GameApi.soundValue(SoundEvents.f_11913_),
            SoundSource.PLAYERS, fullyCharged() ? 4.0F : 3.2F, fullyCharged() ? 0.52F : 0.62F);
        level.m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_12090_, SoundSource.PLAYERS,
            2.4F, 0.48F);
    }

    /**
     * Collects living enemies of the owner inside a box reaching the blast radius sideways and 18
     * blocks up and down. The owner and anything NpcProfile does not count as a combat enemy are
     * skipped.
     */
    private void damageAndLaunch(ServerLevel level, LivingEntity owner, Vec3 center) {
        float radius = blastRadius();
        float centerRadius = fullyCharged() ? 4.0F : 3.0F;
        float scale = chargeScale();
        AABB area = new AABB(center, center).m_82377_(radius, 18.0D, radius);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
            candidate -> candidate != owner && candidate.m_6084_() && NpcProfile.isCombatEnemy(owner, candidate))) {
            // Narrows the box to a horizontal circle. With radius 20, a target 12 and 16 blocks
            // away on each axis gives 144+256 = 400, which is not more than 400, so it is still
            // hit. Within 3 blocks, or 4 when fully charged, counts as central.
            double horizontalSqr = horizontalDistanceSqr(target.m_20182_(), center);
            if (horizontalSqr > radius * radius) {
                continue;
            }
            boolean central = horizontalSqr <= centerRadius * centerRadius;
            // Central hits use base damage 1600 and outer hits use 700, both scaled by charge
            // before SpellDamageHelper applies the owner's modifiers. At charge 0.5, a central hit
            // gives 800.
            float baseDamage = (central ? 1600.0F : 700.0F) * scale;
            float damage = SpellDamageHelper.damage(owner, baseDamage, ModSpells.get("tianyun_fencheng"));
            target.m_6469_(m_269291_().m_269104_(this, owner), damage);
            GameApi.igniteForSeconds(target, fullyCharged() ? 12.0F : 8.0F);

            // Direction pointing away from the centre, flattened to the horizontal. A target
            // almost exactly above the centre gets pushed along +X instead of normalising a zero
            // vector.
            Vec3 radial = new Vec3(target.m_20185_() - center.f_82479_, 0.0D, target.m_20189_() - center.f_82481_);
            radial = radial.m_82556_() < 1.0E-5D ? new Vec3(1.0D, 0.0D, 0.0D) : radial.m_82541_();
            // Keeps a quarter of the target's current motion and adds the outward push. A fully
            // charged central hit pushes with strength 2.7 × 1.3 = 3.51. Targets in the air or
            // more than 2 blocks above the centre are driven downward, and targets on the ground
            // are lifted.
            double strength = (central ? 2.7D : 1.75D) * (fullyCharged() ? 1.30D : 1.0D);
            boolean airborne = !target.m_20096_() || target.m_20186_() > center.f_82480_ + 2.0D;
            double vertical = airborne ? (fullyCharged() ? -3.0D : -2.2D)
                : (central ? 1.15D : 0.65D);
            target.m_20256_(target.m_20184_().m_82490_(0.25D).m_82549_(radial.m_82490_(strength)).m_82520_(0.0D, vertical, 0.0D));
            target.f_19812_ = true;
            target.f_19864_ = true;
            // Only central targets get DAZE: 34 ticks, or 50 when fully charged.
            if (central) {
                target.m_7292_(new MobEffectInstance(ModEffects.DAZE.get(), fullyCharged() ? 50 : 34, 0, false, true, true));
            }
        }
    }

    /**
     * Server-side burst scaled to the blast radius. The spread of most emitters is a fraction of
     * the radius, and two shock rings are drawn on the surface at the full radius.
     */
    private void spawnImpactVfx(ServerLevel level, Vec3 center) {
        float radius = blastRadius();
        level.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_ + 1.0D, center.f_82481_,
            fullyCharged() ? 7 : 5, 1.2D, 1.2D, 1.2D, 0.0D);
        level.m_8767_(ParticleTypes.f_123812_, center.f_82479_, center.f_82480_ + 0.5D, center.f_82481_,
            fullyCharged() ? 6 : 4, 2.0D, 1.0D, 2.0D, 0.0D);
        level.m_8767_(WHITE_CORE_DUST, center.f_82479_, center.f_82480_ + 0.8D, center.f_82481_,
            150, 2.4D, 2.4D, 2.4D, 0.22D);
        level.m_8767_(ModParticles.METHOD_QI_FIRE.get(), center.f_82479_, center.f_82480_ + 0.6D, center.f_82481_,
            fullyCharged() ? 440 : 320, radius * 0.45D, 3.4D, radius * 0.45D, 0.34D);
        level.m_8767_(ModParticles.METHOD_QI_EARTH.get(), center.f_82479_, center.f_82480_ + 0.3D, center.f_82481_,
            fullyCharged() ? 400 : 300, radius * 0.55D, 2.4D, radius * 0.55D, 0.30D);
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50450_.m_49966_()),
            center.f_82479_, center.f_82480_ + 1.2D, center.f_82481_,
            fullyCharged() ? 520 : 380, radius * 0.52D, 4.8D, radius * 0.52D, 0.55D);
        level.m_8767_(ParticleTypes.f_123755_, center.f_82479_, center.f_82480_ + 2.0D, center.f_82481_,
            fullyCharged() ? 260 : 200, radius * 0.50D, 5.4D, radius * 0.50D, 0.13D);
        SpellImpactParticles.shockRing(level, center.m_82520_(0.0D, 0.20D, 0.0D), ModParticles.METHOD_QI_FIRE.get(), radius, fullyCharged() ? 132 : 104, 0.48D);
        SpellImpactParticles.shockRing(level, center.m_82520_(0.0D, 0.10D, 0.0D), ParticleTypes.f_123796_, radius, fullyCharged() ? 148 : 116, 0.58D);
    }

    /**
     * Runs every tick after impact. The client draws its own ambient particles. The server sends
     * smoke every 8 ticks of impact age and tries to light the crater again every 20 ticks, using
     * fewer attempts than the strike itself did.
     */
    private void tickLingeringEffects() {
        if (m_9236_().f_46443_) {
            spawnClientLingeringVfx();
            return;
        }
        if (!(m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (impactAge() % 8 == 0) {
            level.m_8767_(ParticleTypes.f_123778_, m_20185_(), m_20186_() + 1.0D, m_20189_(),
                fullyCharged() ? 10 : 7, blastRadius() * 0.28D, 1.0D, blastRadius() * 0.28D, 0.035D);
        }
        if (impactAge() % 20 == 0) {
            igniteCrater(level, m_20182_(), fullyCharged() ? 24 : 15);
        }
    }

    /**
     * Does nothing unless block breaking by spells is enabled for the owner. Each attempt picks a
     * random point in a disc of the blast radius; the square root of the random distance spreads
     * the points evenly by area rather than bunching them at the centre.
     */
    private void igniteCrater(ServerLevel level, Vec3 center, int attempts) {
        if (!BlockBreakingSettings.enabled(m_19749_(), BlockBreakingSettings.Category.SPELLS)) {
            return;
        }
        double radius = blastRadius();
        for (int attempt = 0; attempt < attempts; attempt++) {
            double angle = this.f_19796_.m_188500_() * Math.PI * 2.0D;
            double distance = Math.sqrt(this.f_19796_.m_188500_()) * radius;
            int x = Mth.m_14107_(center.f_82479_ + Math.cos(angle) * distance);
            int z = Mth.m_14107_(center.f_82481_ + Math.sin(angle) * distance);
            // Starts 5 blocks above the centre height and walks down while the shape check on the
            // block holds. It never goes below the larger of m_141937_ and 12 blocks under the
            // centre, so the search stays bounded.
            BlockPos pos = new BlockPos(x, Mth.m_14107_(center.f_82480_) + 5, z);
            int floor = Math.max(level.m_141937_(), Mth.m_14107_(center.f_82480_) - 12);
            while (pos.m_123342_() > floor && level.m_8055_(pos).m_60812_(level, pos).m_83281_()) {
                pos = pos.m_7495_();
            }
            // Fire goes one block above where the walk stopped. It is set only where that block
            // passes the m_60795_ check and the fire state's m_60710_ placement check, so failed
            // attempts just place nothing.
            BlockPos firePos = pos.m_7494_();
            if (level.m_8055_(firePos).m_60795_() && Blocks.f_50083_.m_49966_().m_60710_(level, firePos)) {
                level.m_7731_(firePos, Blocks.f_50083_.m_49966_(), 3);
            }
        }
    }

    private void spawnClientApproachVfx() {
        // From the warning start, a ring of markers covers the ground circle at the target height,
        // and debris falls from 12 to 24 blocks above it, giving players a sign of where the
        // meteor will land.
        if (this.f_19797_ >= warningStartTick()) {
            double warningRadius = blastRadius();
            int warningParticles = fullyCharged() ? 18 : 14;
            for (int index = 0; index < warningParticles; index++) {
                double angle = this.f_19796_.m_188500_() * Math.PI * 2.0D;
                double distance = Math.sqrt(this.f_19796_.m_188500_()) * warningRadius;
                m_9236_().m_7106_(index % 3 == 0 ? RED_ORANGE_DUST : ModParticles.METHOD_QI_FIRE.get(),
                    m_20185_() + Math.cos(angle) * distance, targetY() + 0.08D, m_20189_() + Math.sin(angle) * distance,
                    0.0D, 0.02D, 0.0D);
            }
            for (int index = 0; index < 4; index++) {
                m_9236_().m_7106_(new BlockParticleOption(ParticleTypes.f_123814_,
                        index % 2 == 0 ? Blocks.f_50450_.m_49966_() : Blocks.f_50730_.m_49966_()),
                    m_20185_() + this.f_19796_.m_188583_() * blastRadius() * 0.45D,
                    targetY() + 12.0D + this.f_19796_.m_188500_() * 12.0D,
                    m_20189_() + this.f_19796_.m_188583_() * blastRadius() * 0.45D,
                    0.0D, -0.35D, 0.0D);
            }
        }

        // Places particles on the surface of a sphere around the meteor. It picks a height y in
        // [-r, r], then the radius of the circle at that height, sqrt(r² - y²). For r = 2.8 and y
        // = 1.4 that gives about 2.42.
        float meteorRadius = meteorRadius();
        for (int index = 0; index < 16; index++) {
            double angle = this.f_19796_.m_188500_() * Math.PI * 2.0D;
            double y = (this.f_19796_.m_188500_() * 2.0D - 1.0D) * meteorRadius;
            double ring = Math.sqrt(Math.max(0.0D, meteorRadius * meteorRadius - y * y));
            m_9236_().m_7106_(index % 3 == 0 ? ParticleTypes.f_123744_ : ModParticles.METHOD_QI_FIRE.get(),
                m_20185_() + Math.cos(angle) * ring, m_20186_() + y, m_20189_() + Math.sin(angle) * ring,
                0.0D, 0.04D, 0.0D);
        }
        m_9236_().m_7106_(ParticleTypes.f_123777_, m_20185_() + this.f_19796_.m_188583_() * 0.8D,
            m_20186_() + meteorRadius, m_20189_() + this.f_19796_.m_188583_() * 0.8D, 0.0D, 0.28D, 0.0D);
    }

    /**
     * Rising smoke appears only on even ticks. The ground embers use a plain random distance
     * rather than a square root, so they cluster toward the centre of the crater.
     */
    private void spawnClientLingeringVfx() {
        if ((this.f_19797_ & 1) == 0) {
            m_9236_().m_7106_(ParticleTypes.f_123778_, m_20185_() + this.f_19796_.m_188583_() * blastRadius() * 0.20D,
                m_20186_() + 0.4D + this.f_19796_.m_188500_() * 2.0D,
                m_20189_() + this.f_19796_.m_188583_() * blastRadius() * 0.20D,
                this.f_19796_.m_188583_() * 0.015D, 0.11D, this.f_19796_.m_188583_() * 0.015D);
        }
        for (int index = 0; index < 3; index++) {
            double angle = this.f_19796_.m_188500_() * Math.PI * 2.0D;
            double distance = this.f_19796_.m_188500_() * blastRadius();
            m_9236_().m_7106_(index == 0 ? RED_ORANGE_DUST : ModParticles.METHOD_QI_FIRE.get(),
                m_20185_() + Math.cos(angle) * distance, m_20186_() + 0.12D, m_20189_() + Math.sin(angle) * distance,
                0.0D, 0.012D, 0.0D);
        }
    }

    /**
     * Ignores height, so the damage circle in damageAndLaunch covers a vertical column.
     */
    private static double horizontalDistanceSqr(Vec3 first, Vec3 second) {
        double x = first.f_82479_ - second.f_82479_;
        double z = first.f_82481_ - second.f_82481_;
        return (x * x) + (z * z);
    }

    @Override
    public Entity forcefieldOwner() {
        return m_19749_();
    }

    @Override
    public Vec3 forcefieldMovement() {
        return m_20184_();
    }

    @Override
    public float forcefieldBarrierDamage() {
        // Damage to a forcefield barrier is twice the normal amount when fully charged.
        return fullyCharged() ? 3200.0F : 1600.0F;
    }

    @Override
    protected boolean m_5603_(Entity target) {
        return false;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6097_() {
        return false;
    }

    /**
     * Saves the age and start height along with the synced values, so a reloaded meteor continues
     * its fall or linger from the same point.
     */
    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("TargetY", (float) targetY());
        tag.m_128350_("Charge", chargeScale());
        tag.m_128379_("Impacted", impacted());
        tag.m_128405_("ImpactTick", this.f_19804_.m_135370_(DATA_IMPACT_TICK));
        tag.m_128405_("Age", this.f_19797_);
        tag.m_128347_("StartY", this.startY);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        setTargetY(tag.m_128457_("TargetY"));
        setChargeScale(tag.m_128457_("Charge"));
        this.f_19804_.m_135381_(DATA_IMPACTED, tag.m_128471_("Impacted"));
        this.f_19804_.m_135381_(DATA_IMPACT_TICK, tag.m_128451_("ImpactTick"));
        this.f_19797_ = tag.m_128451_("Age");
        // Saves without StartY get the same start height the spawn constructor would have chosen.
        this.startY = tag.m_128441_("StartY") ? tag.m_128459_("StartY") : targetY() + (fullyCharged() ? 44.0D : 36.0D);
    }
}
