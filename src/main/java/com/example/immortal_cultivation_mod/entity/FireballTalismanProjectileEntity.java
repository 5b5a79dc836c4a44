/*
 * Flies a homing talisman along a curved path to a locked point or living target, then switches
 * into a frozen "impacted" state that plays effects for a set number of ticks before the entity is
 * removed. On the server, tick calls steer before the base movement, and steer bends the flight
 * along a cubic Bezier pushed out by the outward offset. Arrival, entity collisions and block
 * collisions all lead to hitEntity or explodeAndDiscard and then to beginImpact, which stores the
 * impact flag and tick in synced data so clients can run the impact visuals. The synced attack
 * type selects direct damage, status effects, area explosions and damage, knockback, sealing or a
 * domain spawn. Spark and binding hits write counters and expiry game times into the target's
 * persistent data, and the static tickTalismanEffects reads them to draw marks, slow the target
 * and shed strands.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.forgecompat.ExplosionDamageCalculator;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.magicritual.center.ForcefieldInterceptable;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.particle.ModParticles;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;
import com.example.immortal_cultivation_mod.spell.SpiritSealSystem;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Implements ForcefieldInterceptable so that steer can hand an arriving projectile to
 * ForcefieldCenterBehavior before it hits anything, and the forcefield can read the owner, motion
 * and barrier damage.
 */
public class FireballTalismanProjectileEntity extends ThrowableItemProjectile implements ForcefieldInterceptable {
    /**
     * Default length of the impacted phase in ticks, and the fade denominator for the spark and
     * black flame visuals; blast wind uses 27 instead (see impactVfxTicks).
     */
    public static final int IMPACT_VFX_TICKS = 14;

    /**
     * Radius of the secondary seal area around a spirit seal impact, compared squared against each
     * candidate's bounding box centre.
     */
    private static final double SPIRIT_SEAL_IMPACT_RADIUS = 3.0D;

    /**
     * Number of steer ticks over which the curve phase runs from 0 to 1; from tick 20 on the
     * projectile flies straight at the target.
     */
    private static final double CURVE_DURATION_TICKS = 20.0D;
    /**
     * Length that configure scales the outward vector to; the first Bezier control point is offset
     * by all of it, the second by 0.35 of it (2.8 blocks).
     */
    private static final double OUTWARD_CURVE_BLOCKS = 8.0D;
    /**
     * Keys in the target's persistent data: the spark hit count, the game time when the current
     * combo window ends, and the game time when the star mark expires.
     */
    private static final String SPARK_COUNT = "immortal_cultivation_mod:spark_talisman_count";
    private static final String SPARK_WINDOW = "immortal_cultivation_mod:spark_talisman_window";
    private static final String SPARK_MARK_UNTIL = "immortal_cultivation_mod:spark_talisman_mark_until";
    /**
     * Binding keys: the current strand count (kept between 1 and 6) and the game time when the
     * binding expires.
     */
    private static final String BINDING_STRANDS = "immortal_cultivation_mod:binding_talisman_strands";
    private static final String BINDING_UNTIL = "immortal_cultivation_mod:binding_talisman_until";
    private static final DustParticleOptions SILVER_GREEN = new DustParticleOptions(new Vector3f(0.65F, 1.0F, 0.78F), 0.75F);
    /**
     * Impact flag, impact tick and attack type are synced so the client knows when to stop the
     * trail, how old the impact is for visuals, and which colour and item to use; the impact tick
     * is -1 until impact.
     */
    private static final EntityDataAccessor<Boolean> DATA_IMPACTED = SynchedEntityData.m_135353_(FireballTalismanProjectileEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> DATA_IMPACT_TICK = SynchedEntityData.m_135353_(FireballTalismanProjectileEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_ATTACK_TYPE = SynchedEntityData.m_135353_(FireballTalismanProjectileEntity.class, EntityDataSerializers.f_135028_);

    // Explosion that only breaks terrain: no entity damage and no knockback.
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
        public boolean m_6714_(Explosion explosion, BlockGetter level, BlockPos pos, BlockState state, float power) {
            return super.m_6714_(explosion, level, pos, state, power);
        }
    };

    /**
     * Launch point, taken from the entity position when configure runs; it is the first point of
     * the Bezier curve.
     */
    private double startX;
    private double startY;
    private double startZ;
    /**
     * Aim point; currentTargetPosition overwrites it every steer tick while the locked entity
     * lives, so it keeps the last known position after the target dies or leaves.
     */
    private double targetX;
    private double targetY;
    private double targetZ;
    /**
     * Outward bend vector, always 8 blocks long after configure.
     */
    private double outwardX;
    private double outwardY;
    private double outwardZ;
    /**
     * Largest distance moved per tick; defaults to 1.45, and configure raises anything below 0.5
     * to 0.5.
     */
    private double speed;
    /**
     * UUID of the locked living target, looked up again on every use so a despawned target simply
     * stops updating the aim point.
     */
    private Optional<UUID> targetEntity = Optional.empty();
    /**
     * Server ticks the projectile hovers in place before steering begins.
     */
    private int launchDelayTicks;
    /**
     * Counts steer calls; it drives the curve phase, allows the arrival check only after 12 ticks,
     * and ends the flight after 100.
     */
    private int flightTicks;
    /**
     * Makes sure the delayed barrier breaker or blast wind effect fires only once; it is saved so
     * a reload does not fire it again.
     */
    private boolean delayedImpactApplied;

    /**
     * Registry constructor. Both constructors turn gravity off because steer supplies all motion;
     * tick and load set the same flag again.
     */
    public FireballTalismanProjectileEntity(EntityType<? extends ThrowableItemProjectile> entityType, Level level) {
        super(entityType, level);
        this.speed = 1.45D;
        this.m_20242_(true);
        this.f_19811_ = true;
    }

    /**
     * Shooter constructor; the base class records the shooter as owner, and damage sources and
     * exclusions use that owner later.
     */
    public FireballTalismanProjectileEntity(Level level, LivingEntity shooter) {
        super(ModEntities.FIREBALL_TALISMAN_PROJECTILE.get(), shooter, level);
        this.speed = 1.45D;
        this.m_20242_(true);
        this.f_19811_ = true;
    }

    /**
     * The item returned depends on the synced attack type, so it follows setAttackType on both
     * sides; FIREBALL falls to the default branch.
     */
    @Override
    protected Item m_7881_() {
        return switch (attackType()) {
            case SPARK -> ModItems.XINGHUO_TALISMAN.get();
            case WIND_BLADE -> ModItems.FENGREN_TALISMAN.get();
            case BINDING_SILK -> ModItems.CHANSI_KUN_TALISMAN.get();
            case FIVE_THUNDER -> ModItems.WULEI_XIAOFA_TALISMAN.get();
            case FIRE_PRISON -> ModItems.HUOYU_FENXIE_TALISMAN.get();
            case BARRIER_BREAKER -> ModItems.POZHANG_KAISHAN_TALISMAN.get();
            case BLAST_WIND -> ModItems.BAOFENG_TALISMAN.get();
            case SPIRIT_SEAL -> ModItems.FENGLING_TALISMAN.get();
            case BLACK_FLAME -> ModItems.XUANYAN_FENJIE_TALISMAN.get();
            default -> ModItems.FIREBALL_TALISMAN.get();
        };
    }

    /**
     * Synced defaults: not impacted, impact tick -1 (impactAge then reports 0), and FIREBALL as
     * the type until configure or load sets another.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_IMPACTED, false);
        this.f_19804_.m_135372_(DATA_IMPACT_TICK, -1);
        this.f_19804_.m_135372_(DATA_ATTACK_TYPE, AttackType.FIREBALL.ordinal());
    }

    /**
     * Order matters: the impacted branch comes first so a frozen projectile never steers; the
     * launch delay comes next; then steer sets velocity before the base tick moves and collides.
     */
    @Override
    public void m_8119_() {
        this.m_20242_(true);
        // While impacted, velocity is held at zero and physics is off so the entity stays at the
        // impact point; the base tick still runs so tick count and age advance.
        if (this.impacted()) {
            this.m_20256_(Vec3.f_82478_);
            this.f_19794_ = true;
            super.m_8119_();
            if (this.m_9236_().f_46443_) {
                spawnImpactVfx();
                return;
            }
            // Delayed area effects fire at the frozen impact point: barrier breaker 6 ticks after
            // impact, blast wind 15 ticks after, when its client visual switches from suction to
            // burst. For example, a blast wind impact at tick 100 releases at 115 and is removed
            // at 127.
            if (attackType() == AttackType.BARRIER_BREAKER && !this.delayedImpactApplied && impactAge() >= 6) {
                this.delayedImpactApplied = true;
                applyImpactEffect(this.m_20182_(), null);
            }
            if (attackType() == AttackType.BLAST_WIND && !this.delayedImpactApplied && impactAge() >= 15) {
                this.delayedImpactApplied = true;
                applyImpactEffect(this.m_20182_(), null);
            }
            if (impactAge() >= impactVfxTicks()) {
                this.m_146870_();
            }
            return;
        }
        // Only the server counts the delay down; the projectile is held still, and clients just
        // tick the motionless entity.
        if (!this.m_9236_().f_46443_ && this.launchDelayTicks > 0) {
            this.launchDelayTicks--;
            this.m_20256_(Vec3.f_82478_);
            super.m_8119_();
            return;
        }
        // Steer can hit the target or discard the projectile, so the tick stops there rather than
        // moving a removed or frozen entity.
        if (!this.m_9236_().f_46443_) {
            steer();
            if (this.m_213877_() || this.impacted()) {
                return;
            }
        }
        super.m_8119_();
        // The base tick may have collided and called beginImpact, in which case no trail is drawn.
        if (this.impacted()) {
            return;
        }
        if (this.m_9236_().f_46443_) {
            spawnFlightQiVfx();
        }
    }

    /**
     * Arrival needs more than 12 steer ticks and a squared distance below 1.25 (about 1.12
     * blocks). A forcefield that intercepts ends the call without a hit; otherwise hitLockedTarget
     * applies the effects.
     */
    private void steer() {
        this.flightTicks++;
        Vec3 target = currentTargetPosition();
        if (this.flightTicks > 12 && this.m_20182_().m_82557_(target) < 1.25D) {
            if (ForcefieldCenterBehavior.interceptProjectileImpact(this, target)) {
                return;
            }
            hitLockedTarget();
            return;
        }

        // Example: at flightTicks 10 the phase is 0.5 and the projectile heads for the curve point
        // halfway along; spirit seal skips the curve and heads straight at the target.
        double phase = Math.min(1.0D, this.flightTicks / CURVE_DURATION_TICKS);
        Vec3 desired = attackType() == AttackType.SPIRIT_SEAL
                ? target.m_82546_(this.m_20182_())
                : curvePoint(target, phase).m_82546_(this.m_20182_());
        // Once the curve is finished, or the curve point sits on the current position, the
        // projectile aims directly at the target.
        if (phase >= 1.0D || desired.m_82556_() < 0.001D) {
            desired = target.m_82546_(this.m_20182_());
        }
        if (desired.m_82556_() > 0.001D) {
            // The step is the remaining distance clamped between 0.08 and speed, so the projectile
            // slows near the target instead of overshooting: 0.6 blocks away with speed 1.45 gives
            // a step of 0.6.
            double stepSpeed = Math.min(this.speed, Math.max(0.08D, desired.m_82553_()));
            this.m_20256_(desired.m_82541_().m_82490_(stepSpeed));
        }
        // Lifetime cap: after 100 steer ticks the projectile is discarded without any impact
        // effect.
        if (this.flightTicks > 100) {
            this.m_146870_();
        }
    }

    // Cubic Bezier from the launch point, bending outward, to the target.
    private Vec3 curvePoint(Vec3 target, double phase) {
        Vec3 start = new Vec3(this.startX, this.startY, this.startZ);
        Vec3 outward = new Vec3(this.outwardX, this.outwardY, this.outwardZ);
        // Phase 0 gives the start and phase 1 the target. At phase 0.5 the weights are 0.125,
        // 0.375, 0.375 and 0.125, so the point is the midpoint of start and target moved 0.375×8 +
        // 0.375×2.8 = 4.05 blocks along the outward direction.
        Vec3 firstControl = start.m_82549_(outward);
        Vec3 secondControl = target.m_82549_(outward.m_82490_(0.35D));
        double inverse = 1.0D - phase;
        return start.m_82490_(inverse * inverse * inverse)
                .m_82549_(firstControl.m_82490_(3.0D * inverse * inverse * phase))
                .m_82549_(secondControl.m_82490_(3.0D * inverse * phase * phase))
                .m_82549_(target.m_82490_(phase * phase * phase));
    }

    /**
     * Aims at 55% of the live target's height and stores that point in the target fields. On the
     * client, or with no living target, it returns the stored fields unchanged.
     */
    private Vec3 currentTargetPosition() {
        if (this.m_9236_() instanceof ServerLevel serverLevel && this.targetEntity.isPresent()) {
            Entity target = serverLevel.m_8791_(this.targetEntity.get());
            if (target instanceof LivingEntity living && living.m_6084_()) {
                Vec3 pos = living.m_20182_().m_82520_(0.0D, living.m_20206_() * 0.55D, 0.0D);
                this.targetX = pos.f_82479_;
                this.targetY = pos.f_82480_;
                this.targetZ = pos.f_82481_;
            }
        }
        return new Vec3(this.targetX, this.targetY, this.targetZ);
    }

    /**
     * Used when arrival is detected by distance rather than by collision: it hits the entity if it
     * is alive and not the owner, and otherwise bursts at the stored aim point.
     */
    private void hitLockedTarget() {
        if (this.m_9236_() instanceof ServerLevel serverLevel && this.targetEntity.isPresent()) {
            Entity target = serverLevel.m_8791_(this.targetEntity.get());
            if (target instanceof LivingEntity living && living.m_6084_() && living != this.m_19749_()) {
                hitEntity(living);
                return;
            }
        }
        explodeAndDiscard(new Vec3(this.targetX, this.targetY, this.targetZ));
    }

    /**
     * Collisions with model part entities are resolved to their living owner first; if none
     * resolves, or it is the owner, the projectile is discarded with no effect.
     */
    @Override
    protected void m_5790_(EntityHitResult result) {
        if (!this.m_9236_().f_46443_) {
            LivingEntity living = ModelBonePartEntity.resolveLiving(result.m_82443_());
            if (living != null && living != this.m_19749_()) {
                hitEntity(living);
            } else {
                this.m_146870_();
            }
        }
    }

    /**
     * Types whose damage comes from an area effect or a spawned effect take 0 direct damage here,
     * so the target is not damaged twice. Direct damage applies only to SPARK (30), WIND_BLADE
     * (11), BINDING_SILK (1) and FIVE_THUNDER (40).
     */
    private void hitEntity(LivingEntity target) {
        AttackType type = attackType();
        float damage = (type == AttackType.FIREBALL || type == AttackType.FIRE_PRISON
                || type == AttackType.BARRIER_BREAKER || type == AttackType.BLAST_WIND
                || type == AttackType.SPIRIT_SEAL
                || type == AttackType.BLACK_FLAME) ? 0.0F : type.damage();
        if (damage > 0.0F) {
            target.m_6469_(this.m_269291_().m_269390_(this, this.m_19749_()), damage);
        }
        switch (type) {
            case SPARK -> {
                GameApi.igniteForSeconds(target, 4.0F);
                recordSparkHit(target);
            }
            case WIND_BLADE -> {
                // Knockback follows the flight direction at 1.15 strength with a fixed 0.18 upward
                // lift.
                Vec3 push = this.m_20184_().m_82541_().m_82490_(1.15D);
                target.m_5997_(push.f_82479_, 0.18D, push.f_82481_);
            }
            case BINDING_SILK -> addBindingStrand(target);
            // Five thunder slows the target at amplifier 2 for 35 ticks; barrier breaker applies
            // amplifier 1 for 12 ticks.
            case FIVE_THUNDER -> target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 35, 2));
            case FIRE_PRISON -> GameApi.igniteForSeconds(target, 8.0F);
            case BARRIER_BREAKER -> target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 12, 1));
            case SPIRIT_SEAL -> {
                if (this.m_19749_() instanceof LivingEntity caster) {
                    SpiritSealSystem.apply(caster, target);
                }
            }
            case FIREBALL -> GameApi.igniteForSeconds(target, 4.0F);
            default -> {
            }
        }
        // The impact point is the target's mid height. Barrier breaker and blast wind skip the
        // immediate effect because tick applies it later at this same point, where beginImpact has
        // placed the entity.
        Vec3 impact = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);
        if (type != AttackType.BARRIER_BREAKER
                && type != AttackType.BLAST_WIND) {
            applyImpactEffect(impact, target);
        }
        beginImpact(impact);
    }

    /**
     * The impacted check turns a second hit, such as a block collision after arrival, into a
     * no-op. Despite the name, removal happens later in tick once the impact visuals have run.
     */
    private void explodeAndDiscard(Vec3 position) {
        if (this.impacted()) {
            return;
        }
        if (attackType() != AttackType.BARRIER_BREAKER
                && attackType() != AttackType.BLAST_WIND) {
            applyImpactEffect(position, null);
        }
        beginImpact(position);
    }

    /**
     * directTarget is used only by spirit seal, to avoid sealing the target hitEntity already
     * sealed. Blast radius and area damage radius match: 10 for fire prison, 20 for barrier
     * breaker, 2.4 for fireball; only barrier breaker does not ignite.
     */
    private void applyImpactEffect(Vec3 position, LivingEntity directTarget) {
        switch (attackType()) {
            case FIVE_THUNDER -> {
                spawnVisualLightning(position);
                if (this.m_9236_() instanceof ServerLevel serverLevel) {
                    TalismanWardEntity.spawnLightningStain(serverLevel, groundPosition(serverLevel, position));
                }
            }
            case FIRE_PRISON -> {
                terrainExplosion(position, 10.0F);
                if (this.m_9236_() instanceof ServerLevel serverLevel) {
                    damageArea(serverLevel, position, 10.0D, AttackType.FIRE_PRISON.damage(), true);
                }
            }
            case BARRIER_BREAKER -> {
                terrainExplosion(position, 20.0F);
                if (this.m_9236_() instanceof ServerLevel serverLevel) {
                    damageArea(serverLevel, position, 20.0D, AttackType.BARRIER_BREAKER.damage(), false);
                }
            }
            case BLAST_WIND -> {
                if (this.m_9236_() instanceof ServerLevel serverLevel) {
                    releaseBlastWind(serverLevel, position);
                }
            }
            case SPIRIT_SEAL -> {
                if (this.m_9236_() instanceof ServerLevel serverLevel
                        && this.m_19749_() instanceof LivingEntity caster) {
                    applySpiritSealArea(serverLevel, caster, position, directTarget);
                }
            }
            case BLACK_FLAME -> {
                if (this.m_9236_() instanceof ServerLevel serverLevel) {
                    BlackFlameDomainEntity.spawn(serverLevel,
                            this.m_19749_() instanceof LivingEntity living ? living : null,
                            position);
                }
            }
            case FIREBALL -> {
                terrainExplosion(position, 2.4F);
                if (this.m_9236_() instanceof ServerLevel serverLevel) {
                    damageArea(serverLevel, position, 2.4D, AttackType.FIREBALL.damage(), true);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Box query first, then an exact sphere test on each bounding box centre; the caster, the
     * direct target and dead entities are left out.
     */
    private void applySpiritSealArea(ServerLevel level, LivingEntity caster, Vec3 center,
            LivingEntity directTarget) {
        double radiusSqr = SPIRIT_SEAL_IMPACT_RADIUS * SPIRIT_SEAL_IMPACT_RADIUS;
        AABB area = new AABB(center, center).m_82400_(SPIRIT_SEAL_IMPACT_RADIUS);
        for (LivingEntity living : level.m_6443_(LivingEntity.class, area, target ->
                target != caster && target != directTarget && target.m_6084_()
                        && target.m_20191_().m_82399_().m_82557_(center) <= radiusSqr)) {
            SpiritSealSystem.apply(caster, living);
        }
    }

    /**
     * Within 4 blocks of the centre, each living non-owner is pushed out from the centre based on
     * its distance from a point at 35% of its height. Near 1.5: 3.15 horizontal and 0.9 up; near
     * 3: 2.05 and 0.58; beyond: 1.15 and 0.32. All values are scaled by blastResistance.
     */
    private void releaseBlastWind(ServerLevel level, Vec3 center) {
        final double radius = 4.0D;
        AABB area = new AABB(center, center).m_82400_(radius);
        for (LivingEntity living : level.m_6443_(LivingEntity.class, area,
                target -> target != this.m_19749_() && target.m_6084_()
                        && target.m_20182_().m_82557_(center) <= radius * radius)) {
            Vec3 away = living.m_20182_()
                    .m_82520_(0.0D, living.m_20206_() * 0.35D, 0.0D)
                    .m_82546_(center);
            double distance = Math.max(0.05D, away.m_82553_());
            Vec3 horizontal = new Vec3(away.f_82479_, 0.0D, away.f_82481_);
            // An entity directly above or below the centre has no horizontal direction, so a
            // random one is chosen.
            if (horizontal.m_82556_() < 0.001D) {
                horizontal = new Vec3(level.f_46441_.m_188500_() - 0.5D, 0.0D,
                        level.f_46441_.m_188500_() - 0.5D);
            }
            horizontal = horizontal.m_82541_();
            double strength = distance <= 1.5D ? 3.15D : distance <= 3.0D ? 2.05D : 1.15D;
            double upward = distance <= 1.5D ? 0.9D : distance <= 3.0D ? 0.58D : 0.32D;
            double resistance = blastResistance(living);
            Vec3 current = living.m_20184_();
            // Keeps 15% of the current velocity. Vertically the larger of the damped current value
            // and the lift wins, so a fast upward motion is not cut short.
            living.m_20334_(current.f_82479_ * 0.15D + horizontal.f_82479_ * strength * resistance,
                    Math.max(current.f_82480_ * 0.15D, upward * resistance),
                    current.f_82481_ * 0.15D + horizontal.f_82481_ * strength * resistance);
            // Marks the entity so the forced velocity change is sent to the client.
            living.f_19864_ = true;
            living.m_6469_(this.m_269291_().m_269390_(this, this.m_19749_()),
                    AttackType.BLAST_WIND.damage());
            // Daze lasts ceil(12 × resistance) ticks, at least 4; for example, resistance 0.65
            // gives ceil(7.8) = 8 ticks.
            living.m_7292_(new MobEffectInstance(ModEffects.DAZE.get(), Math.max(4,
                    Mth.m_14165_(12.0D * resistance)), 0, false, false, true));

            // Players stop sprinting and lose any spell preparation; cultivation NPCs end their
            // current cast.
            if (living instanceof ServerPlayer player) {
                player.m_6858_(false);
                CombatStateManager.interruptSpellPreparation(player);
            } else if (living instanceof CultivationNpc npc) {
                npc.endNpcCast();
            }
        }

        // Other projectiles within the radius are turned to fly straight away from the centre at
        // their own speed, clamped to 0.65–2.1; one sitting at the centre gets a random direction
        // with a slight upward tilt.
        for (Projectile projectile : level.m_6443_(Projectile.class, area,
                other -> other != this && other.m_6084_()
                        && other.m_20182_().m_82557_(center) <= radius * radius)) {
            Vec3 away = projectile.m_20182_().m_82546_(center);
            if (away.m_82556_() < 0.01D) {
                away = new Vec3(level.f_46441_.m_188500_() - 0.5D, 0.15D,
                        level.f_46441_.m_188500_() - 0.5D);
            }
            double retained = Math.min(2.1D,
                    Math.max(0.65D, projectile.m_20184_().m_82553_()));
            projectile.m_20256_(away.m_82541_().m_82490_(retained));
            projectile.f_19864_ = true;
        }
        emitBlastWindRelease(level, center);
    }

    /**
     * Targets with max health of at least 1000 or armor of at least 40 take 0.42 of the push.
     * Players with the 土 root take ×0.65 and players using xuanyue_suifeng_jue take ×0.55; the
     * factors multiply, down to about 0.150.
     */
    private static double blastResistance(LivingEntity target) {
        double multiplier = target.m_21233_() >= 1000.0F || target.m_21230_() >= 40 ? 0.42D : 1.0D;
        if (target instanceof Player player) {
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            if (data.spiritRoots() != null && data.spiritRoots().contains("土")) {
                multiplier *= 0.65D;
            }
            if ("xuanyue_suifeng_jue".equals(data.activeCultivationMethod())) {
                multiplier *= 0.55D;
            }
        }
        return multiplier;
    }

    /**
     * Three flat dust rings of radius 1.5, 2.7 and 3.9 with 32, 44 and 56 points, each slightly
     * higher and drifting outward, plus two broad particle bursts at the centre.
     */
    private static void emitBlastWindRelease(ServerLevel level, Vec3 center) {
        DustParticleOptions cyan = new DustParticleOptions(new Vector3f(0.46F, 0.94F, 1.0F), 0.82F);
        for (int ring = 0; ring < 3; ring++) {
            double radius = 1.5D + ring * 1.2D;
            int points = 32 + ring * 12;
            for (int i = 0; i < points; i++) {
                double angle = 6.2831855F * i / points;
                level.m_8767_(cyan,
                        center.f_82479_ + Math.cos(angle) * radius,
                        center.f_82480_ + 0.08D + ring * 0.07D,
                        center.f_82481_ + Math.sin(angle) * radius,
                        1, Math.cos(angle) * 0.03D, 0.02D, Math.sin(angle) * 0.03D, 0.12D);
            }
        }
        level.m_8767_(ParticleTypes.f_123759_, center.f_82479_, center.f_82480_, center.f_82481_,
                70, 2.6D, 0.35D, 2.6D, 0.22D);
        level.m_8767_(ParticleTypes.f_123796_, center.f_82479_, center.f_82480_ + 0.2D, center.f_82481_,
                45, 1.8D, 0.7D, 1.8D, 0.25D);
    }

    /**
     * Runs the explosion under the SPECIAL_ITEMS block breaking settings for the owner.
     * TERRAIN_ONLY stops it from hurting or pushing entities, so damage comes only from
     * damageArea.
     */
    private void terrainExplosion(Vec3 position, float radius) {
        BlockBreakingSettings.runWithSource(BlockBreakingSettings.Category.SPECIAL_ITEMS, this.m_19749_(),
                () -> SpellDestruction.explode(this.m_9236_(), this, null, TERRAIN_ONLY,
                        position, radius, false, Level.ExplosionInteraction.BLOCK));
    }

    /**
     * Sphere of the given radius around the point; every living entity except the owner takes the
     * same thrown damage source, and with ignite set it burns for 8 seconds.
     */
    private void damageArea(ServerLevel level, Vec3 position, double radius, float damage,
            boolean ignite) {
        for (LivingEntity living : level.m_6443_(LivingEntity.class,
                new AABB(position, position).m_82400_(radius),
                candidate -> candidate != this.m_19749_() && candidate.m_6084_()
                        && candidate.m_20182_().m_82557_(position) <= radius * radius)) {
            living.m_6469_(this.m_269291_().m_269390_(this, this.m_19749_()), damage);
            if (ignite) {
                GameApi.igniteForSeconds(living, 8.0F);
            }
        }
    }

    /**
     * Walks down up to 8 blocks and returns the Y of the first block that sits on a non-air block,
     * that is, the surface; with no ground within 8 it keeps the original point.
     */
    private static Vec3 groundPosition(ServerLevel level, Vec3 position) {
        BlockPos cursor = BlockPos.m_274446_(position);
        for (int down = 0; down < 8; down++) {
            if (!level.m_8055_(cursor.m_7495_()).m_60795_()) {
                return new Vec3(position.f_82479_, cursor.m_123342_(), position.f_82481_);
            }
            cursor = cursor.m_7495_();
        }
        return position;
    }

    /**
     * A combo window of 14 ticks is renewed on each hit. A hit inside the window adds to the
     * count, and a later hit restarts it at 1. Example: hits at game time 100 and 110 give count
     * 2, and the star mark lasts until 134.
     */
    private void recordSparkHit(LivingEntity target) {
        if (!(this.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        CompoundTag data = target.getPersistentData();
        long now = level.m_46467_();
        int count = data.m_128454_(SPARK_WINDOW) >= now ? data.m_128451_(SPARK_COUNT) : 0;
        count++;
        data.m_128405_(SPARK_COUNT, count);
        data.m_128356_(SPARK_WINDOW, now + 14L);
        if (count >= 2) {
            data.m_128356_(SPARK_MARK_UNTIL, now + 24L);
            emitStarFireMark(level, target);
        }
    }

    /**
     * Each hit adds one strand, up to 6, and resets the binding expiry to 100 ticks from now.
     */
    private void addBindingStrand(LivingEntity target) {
        if (!(this.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        CompoundTag data = target.getPersistentData();
        int strands = Math.min(6, Math.max(0, data.m_128451_(BINDING_STRANDS)) + 1);
        data.m_128405_(BINDING_STRANDS, strands);
        data.m_128356_(BINDING_UNTIL, level.m_46467_() + 100L);
        emitBindingThreads(level, target, strands);
    }

    /**
     * Static, so it works from the target's stored keys alone. It draws the star mark every other
     * tick while active, and clears the three spark keys once after expiry; the non-zero check
     * stops the cleanup from repeating.
     */
    public static void tickTalismanEffects(LivingEntity target) {
        if (!(target.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        CompoundTag data = target.getPersistentData();
        long now = level.m_46467_();
        long starUntil = data.m_128454_(SPARK_MARK_UNTIL);
        if (starUntil > now) {
            if ((target.f_19797_ & 1) == 0) {
                emitStarFireMark(level, target);
            }
        } else if (starUntil != 0L) {
            data.m_128473_(SPARK_MARK_UNTIL);
            data.m_128473_(SPARK_COUNT);
            data.m_128473_(SPARK_WINDOW);
        }

        // When the binding expires its keys are removed once. Until then, short effects are
        // renewed every call so they end soon after the binding does.
        long bindingUntil = data.m_128454_(BINDING_UNTIL);
        if (bindingUntil <= now) {
            if (bindingUntil != 0L) {
                data.m_128473_(BINDING_UNTIL);
                data.m_128473_(BINDING_STRANDS);
            }
            return;
        }
        int strands = Mth.m_14045_(data.m_128451_(BINDING_STRANDS), 1, 6);
        // The slow amplifier is strands − 1, capped at 4, so one strand gives amplifier 0 and 5 or
        // 6 strands give 4.
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 8,
                Math.min(4, Math.max(0, strands - 1)), false, false, true));
        // From 4 strands the target is also pinned by DINGSHEN and its velocity damped to 18%
        // horizontally and 20% vertically.
        if (strands >= 4) {
            target.m_7292_(new MobEffectInstance(ModEffects.DINGSHEN.get(), 5, 0, false, false, true));
            target.m_20256_(target.m_20184_().m_82542_(0.18D, 0.2D, 0.18D));
        }
        if ((target.f_19797_ & 1) == 0) {
            emitBindingThreads(level, target, strands);
        }
        // Tough targets shed one strand per second.
        boolean strong = target.m_21233_() >= 100.0F || target.m_21230_() >= 20;
        // Runs on ticks divisible by 20. Example: a strong target bound with 4 strands drops to 3
        // and is no longer pinned; at 0 strands the binding is removed.
        if (strong && target.f_19797_ % 20 == 0) {
            strands--;
            level.m_8767_(ParticleTypes.f_123810_, target.m_20185_(),
                    target.m_20186_() + target.m_20206_() * 0.55D, target.m_20189_(), 9,
                    0.55D, 0.55D, 0.55D, 0.06D);
            if (strands <= 0) {
                data.m_128473_(BINDING_UNTIL);
                data.m_128473_(BINDING_STRANDS);
            } else {
                data.m_128405_(BINDING_STRANDS, strands);
            }
        }
    }

    /**
     * Strands are spaced evenly around the body, rotated by 0.19 × entity id so that nearby
     * targets differ; attachment heights cycle through 0.22, 0.51 and 0.80 of body height.
     */
    private static void emitBindingThreads(ServerLevel level, LivingEntity target, int strands) {
        double bodyRadius = Math.max(0.22D, target.m_20205_() * 0.42D);
        for (int strand = 0; strand < strands; strand++) {
            double bodyAngle = 6.2831855F * strand / Math.max(1, strands) + target.m_19879_() * 0.19D;
            double bodyY = target.m_20186_() + target.m_20206_()
                    * (0.22D + 0.58D * (strand % 3 / 2.0D));
            Vec3 body = new Vec3(target.m_20185_() + Math.cos(bodyAngle) * bodyRadius, bodyY,
                    target.m_20189_() + Math.sin(bodyAngle) * bodyRadius);
            // Each anchor is turned 1.1 or 0.2 radians from its body point, lies 1.1 + 0.08 ×
            // strand blocks out, and is dropped to the ground.
            double anchorAngle = bodyAngle + 0.65D + (strand % 2 == 0 ? 0.45D : -0.45D);
            Vec3 anchor = new Vec3(target.m_20185_() + Math.cos(anchorAngle) * (1.1D + strand * 0.08D),
                    target.m_20186_() + 0.06D,
                    target.m_20189_() + Math.sin(anchorAngle) * (1.1D + strand * 0.08D));
            anchor = bindingGroundAnchor(level, anchor);
            // Eight particles per strand; the sag peaks mid-thread at 0.18 down and 0.12 outward,
            // while both ends stay on the body point and the anchor.
            for (int segment = 0; segment <= 7; segment++) {
                double t = segment / 7.0D;
                Vec3 point = body.m_165921_(anchor, t).m_82520_(
                        Math.cos(bodyAngle) * Math.sin(Math.PI * t) * 0.12D,
                        -Math.sin(Math.PI * t) * 0.18D,
                        Math.sin(bodyAngle) * Math.sin(Math.PI * t) * 0.12D);
                level.m_8767_(SILVER_GREEN, point.f_82479_, point.f_82480_, point.f_82481_,
                        1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }
    }

    /**
     * Like groundPosition but searches only 7 blocks and lifts the anchor 0.04 above the surface.
     */
    private static Vec3 bindingGroundAnchor(ServerLevel level, Vec3 candidate) {
        BlockPos cursor = BlockPos.m_274446_(candidate);
        for (int down = 0; down < 7; down++) {
            if (!level.m_8055_(cursor.m_7495_()).m_60795_()) {
                return new Vec3(candidate.f_82479_, cursor.m_123342_() + 0.04D, candidate.f_82481_);
            }
            cursor = cursor.m_7495_();
        }
        return candidate;
    }

    // Draws a five-pointed star in front of the target.
    private static void emitStarFireMark(ServerLevel level, LivingEntity target) {
        // The five points start straight up and are 72° apart in a world X-Y plane 0.03 in front
        // on Z, so the star does not turn with the target. The order 0,2,4,1,3,0 joins every
        // second point into a pentagram of 5 edges with 5 samples each.
        double centerY = target.m_20186_() + target.m_20206_() * 0.58D;
        double outer = Math.max(0.42D, target.m_20205_() * 0.58D);
        DustParticleOptions starDust = new DustParticleOptions(new Vector3f(1.0F, 0.28F, 0.045F), 0.9F);
        Vec3[] points = new Vec3[5];
        for (int point = 0; point < 5; point++) {
            double angle = -Math.PI / 2.0D + 6.2831855F * point / 5.0D;
            points[point] = new Vec3(target.m_20185_() + Math.cos(angle) * outer,
                    centerY + Math.sin(angle) * outer, target.m_20189_() + 0.03D);
        }
        int[] order = {0, 2, 4, 1, 3, 0};
        for (int edge = 0; edge < order.length - 1; edge++) {
            Vec3 from = points[order[edge]];
            Vec3 to = points[order[edge + 1]];
            for (int step = 0; step <= 4; step++) {
                Vec3 point = from.m_165921_(to, step / 4.0D);
                level.m_8767_(starDust, point.f_82479_, point.f_82480_, point.f_82481_,
                        1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }
    }

    /**
     * Runs every other tick and only while moving. It places particles 0.22 behind along the
     * motion, drifting backward; black flame alternates core and edge particles, and other types
     * use their own colour.
     */
    private void spawnFlightQiVfx() {
        if ((this.f_19797_ & 1) != 0 || this.m_20184_().m_82556_() < 0.01D) {
            return;
        }
        Vec3 back = this.m_20184_().m_82541_().m_82490_(-0.22D);
        ParticleOptions trail = attackType() == AttackType.BLACK_FLAME
                ? (this.f_19797_ % 4 == 0
                        ? (ParticleOptions) ModParticles.BLACK_FLAME_CORE.get()
                        : (ParticleOptions) ModParticles.BLACK_FLAME_EDGE.get())
                : coloredDust(0.72F);
        this.m_9236_().m_7106_(
                trail,
                this.m_20185_() + back.f_82479_,
                this.m_20186_() + back.f_82480_,
                this.m_20189_() + back.f_82481_,
                back.f_82479_ * 0.06D, back.f_82480_ * 0.06D, back.f_82481_ * 0.06D);
    }

    private DustParticleOptions coloredDust(float scale) {
        return new DustParticleOptions(new Vector3f(trailRed(), trailGreen(), trailBlue()), scale);
    }

    /**
     * A dust column of 25 particles rises 15.6 blocks (24 × 0.65), a burst spreads at ground
     * level, then a visual-only bolt is spawned unless the entity factory returns null.
     */
    private void spawnVisualLightning(Vec3 position) {
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        DustParticleOptions thread = new DustParticleOptions(new Vector3f(0.72F, 0.88F, 1.0F), 0.72F);
        for (int step = 0; step <= 24; step++) {
            serverLevel.m_8767_(thread, position.f_82479_, position.f_82480_ + step * 0.65D, position.f_82481_,
                    1, 0.012D, 0.0D, 0.012D, 0.0D);
        }
        serverLevel.m_8767_(ParticleTypes.f_175830_, position.f_82479_, position.f_82480_ + 0.12D,
                position.f_82481_, 34, 2.4D, 0.1D, 2.4D, 0.12D);
        LightningBolt lightning = EntityType.f_20465_.m_20615_(serverLevel);
        if (lightning == null) {
            return;
        }
        lightning.m_6027_(position.f_82479_, position.f_82480_, position.f_82481_);
        lightning.m_20874_(true);
        serverLevel.m_7967_(lightning);
    }

    /**
     * Moves the entity to the impact point, freezes it, and records the current tick count as the
     * impact tick; the impacted check keeps the first impact point and tick.
     */
    private void beginImpact(Vec3 position) {
        if (this.impacted()) {
            return;
        }
        this.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        this.m_20256_(Vec3.f_82478_);
        this.f_19794_ = true;
        this.f_19804_.m_135381_(DATA_IMPACTED, true);
        this.f_19804_.m_135381_(DATA_IMPACT_TICK, this.f_19797_);
    }

    /**
     * Client-side visuals. Generic sparks come 5 per tick for the first 4 ticks and 2 after, with
     * speed scaled by fade from 1 down to about 0.07. The Y component ranges from −0.25 to 1.25,
     * and the horizontal factor shrinks as Y grows, for example 0.806 at Y = 1.
     */
    private void spawnImpactVfx() {
        int age = impactAge();
        if (age >= impactVfxTicks()) {
            return;
        }
        if (attackType() == AttackType.BLAST_WIND) {
            spawnBlastWindImpactVfx(age);
            return;
        }
        if (attackType() == AttackType.BLACK_FLAME) {
            spawnBlackFlameImpactVfx(age);
            return;
        }
        float fade = 1.0F - age / (float) IMPACT_VFX_TICKS;
        int sparks = age < 4 ? 5 : 2;
        for (int i = 0; i < sparks; i++) {
            double theta = this.f_19796_.m_188500_() * 6.2831855F;
            double y = this.f_19796_.m_188500_() * 1.5D - 0.25D;
            double horizontal = Math.sqrt(Math.max(0.08D, 1.0D - Math.min(1.0D, y * y * 0.35D)));
            double speed = (0.08D + this.f_19796_.m_188500_() * 0.24D) * fade;
            double vx = Math.cos(theta) * horizontal * speed;
            double vy = y * speed + 0.025D;
            double vz = Math.sin(theta) * horizontal * speed;
            this.m_9236_().m_7106_(coloredDust(i % 2 == 0 ? 0.95F : 0.62F),
                    this.m_20185_(), this.m_20186_(), this.m_20189_(), vx, vy, vz);
        }
        // Fire types add a flame particle during the first 5 impact ticks.
        if (age < 5 && (attackType() == AttackType.FIREBALL
                || attackType() == AttackType.SPARK
                || attackType() == AttackType.FIRE_PRISON)) {
            this.m_9236_().m_7106_(ParticleTypes.f_123744_,
                    this.m_20185_() + (this.f_19796_.m_188500_() - 0.5D) * 0.5D,
                    this.m_20186_() + (this.f_19796_.m_188500_() - 0.5D) * 0.5D,
                    this.m_20189_() + (this.f_19796_.m_188500_() - 0.5D) * 0.5D,
                    0.0D, 0.025D, 0.0D);
        }
    }

    /**
     * Eight flame tongues per tick for the first 5 ticks, then 3. Every fourth is a spark, other
     * even indices are core and odd indices are edge; ash falls every other tick.
     */
    private void spawnBlackFlameImpactVfx(int age) {
        float fade = 1.0F - age / (float) IMPACT_VFX_TICKS;
        int tongues = age < 5 ? 8 : 3;
        for (int index = 0; index < tongues; index++) {
            double angle = this.f_19796_.m_188500_() * 6.2831855F;
            double speed = (0.035D + this.f_19796_.m_188500_() * 0.15D) * fade;
            ParticleOptions particle = index % 4 == 0
                    ? (ParticleOptions) ModParticles.BLACK_FLAME_SPARK.get()
                    : index % 2 == 0
                            ? (ParticleOptions) ModParticles.BLACK_FLAME_CORE.get()
                            : (ParticleOptions) ModParticles.BLACK_FLAME_EDGE.get();
            this.m_9236_().m_7106_(particle,
                    this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    Math.cos(angle) * speed,
                    0.035D + this.f_19796_.m_188500_() * 0.09D,
                    Math.sin(angle) * speed);
        }
        if ((age & 1) == 0) {
            this.m_9236_().m_7106_((ParticleOptions) ModParticles.BLACK_FLAME_ASH.get(),
                    this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    (this.f_19796_.m_188500_() - 0.5D) * 0.025D,
                    0.015D,
                    (this.f_19796_.m_188500_() - 0.5D) * 0.025D);
        }
    }

    // Blast wind impact: brief calm, then inward suction, then an outward burst.
    private void spawnBlastWindImpactVfx(int age) {
        // Ticks 0–6 are calm with a puff every other tick. During ticks 7–14, 5 to 12 particles
        // converge from a ring shrinking from about 3.5 to 1.05 blocks, speeding up from 0.06 to
        // 0.165. From tick 15 the burst runs over 12 ticks, with 16 particles for ages 15–19 and
        // then 5.
        DustParticleOptions cyan = coloredDust(0.64F);
        if (age < 7) {
            if ((age & 1) == 0) {
                this.m_9236_().m_7106_(ParticleTypes.f_123796_,
                        this.m_20185_(), this.m_20186_() + 0.05D, this.m_20189_(),
                        0.0D, 0.005D, 0.0D);
            }
            return;
        }
        if (age < 15) {
            double progress = (age - 7) / 8.0D;
            int count = 5 + (age - 7);
            for (int i = 0; i < count; i++) {
                double angle = this.f_19796_.m_188500_() * 6.2831855F;
                double radius = 3.5D - progress * 2.8D + this.f_19796_.m_188500_() * 0.45D;
                double y = (this.f_19796_.m_188500_() - 0.5D) * (1.1D - progress * 0.5D);
                double x = Math.cos(angle) * radius;
                double z = Math.sin(angle) * radius;
                Vec3 inward = new Vec3(-x, -y * 0.35D, -z)
                        .m_82541_().m_82490_(0.06D + progress * 0.12D);
                this.m_9236_().m_7106_(cyan,
                        this.m_20185_() + x, this.m_20186_() + y, this.m_20189_() + z,
                        inward.f_82479_, inward.f_82480_, inward.f_82481_);
            }
            return;
        }

        double progress = (age - 15) / (double) Math.max(1, impactVfxTicks() - 15);
        int count = progress < 0.35D ? 16 : 5;
        for (int i = 0; i < count; i++) {
            double angle = this.f_19796_.m_188500_() * 6.2831855F;
            double speed = 0.16D + this.f_19796_.m_188500_() * 0.34D;
            this.m_9236_().m_7106_(
                    i % 3 == 0 ? ParticleTypes.f_123759_ : cyan,
                    this.m_20185_(), this.m_20186_() + this.f_19796_.m_188500_() * 0.35D,
                    this.m_20189_(), Math.cos(angle) * speed,
                    0.02D + this.f_19796_.m_188500_() * 0.1D, Math.sin(angle) * speed);
        }
    }

    /**
     * Read from synced data, so client and server agree once the update arrives.
     */
    public boolean impacted() {
        return this.f_19804_.m_135370_(DATA_IMPACTED);
    }

    /**
     * Reports 0 before impact; for example, impact tick 40 with tick count 46 gives age 6, the
     * barrier breaker trigger.
     */
    public int impactAge() {
        int impactTick = this.f_19804_.m_135370_(DATA_IMPACT_TICK);
        return impactTick < 0 ? 0 : Math.max(0, this.f_19797_ - impactTick);
    }

    /**
     * Blast wind needs 27 ticks to cover its calm, suction and burst phases; the delayed release
     * at 15 falls inside this span.
     */
    public int impactVfxTicks() {
        return attackType() == AttackType.BLAST_WIND ? 27 : IMPACT_VFX_TICKS;
    }

    /**
     * Block hits on the server burst at the hit location; the client also returns early so the
     * base block handling never runs. Entity hits go through the base class to onHitEntity.
     */
    @Override
    protected void m_6532_(HitResult result) {
        if (result.m_6662_() == HitResult.Type.BLOCK) {
            if (!this.m_9236_().f_46443_) {
                explodeAndDiscard(result.m_82450_());
            }
            return;
        }
        super.m_6532_(result);
    }

    /**
     * A second route for block hits; the impacted check inside explodeAndDiscard makes any repeat
     * harmless.
     */
    @Override
    protected void m_8060_(BlockHitResult result) {
        if (!this.m_9236_().f_46443_) {
            explodeAndDiscard(result.m_82450_());
        }
    }

    /**
     * Saves the path, timing, type and impact state. The attack type is stored by ordinal, so
     * reordering AttackType constants would change what saved projectiles load as.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128347_("StartX", this.startX);
        tag.m_128347_("StartY", this.startY);
        tag.m_128347_("StartZ", this.startZ);
        tag.m_128347_("TargetX", this.targetX);
        tag.m_128347_("TargetY", this.targetY);
        tag.m_128347_("TargetZ", this.targetZ);
        tag.m_128347_("OutwardX", this.outwardX);
        tag.m_128347_("OutwardY", this.outwardY);
        tag.m_128347_("OutwardZ", this.outwardZ);
        tag.m_128347_("Speed", this.speed);
        tag.m_128405_("LaunchDelayTicks", this.launchDelayTicks);
        tag.m_128405_("FlightTicks", this.flightTicks);
        tag.m_128405_("AttackType", attackType().ordinal());
        tag.m_128379_("Impacted", impacted());
        tag.m_128405_("ImpactTick", this.f_19804_.m_135370_(DATA_IMPACT_TICK));
        tag.m_128379_("DelayedImpactApplied", this.delayedImpactApplied);
        this.targetEntity.ifPresent(uuid -> tag.m_128362_("TargetEntity", uuid));
    }

    /**
     * Missing keys fall back to speed 1.45 and impact tick −1, and out-of-range type ordinals
     * become FIREBALL. Physics stays off for a projectile saved after impact so it stays frozen.
     */
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.startX = tag.m_128459_("StartX");
        this.startY = tag.m_128459_("StartY");
        this.startZ = tag.m_128459_("StartZ");
        this.targetX = tag.m_128459_("TargetX");
        this.targetY = tag.m_128459_("TargetY");
        this.targetZ = tag.m_128459_("TargetZ");
        this.outwardX = tag.m_128459_("OutwardX");
        this.outwardY = tag.m_128459_("OutwardY");
        this.outwardZ = tag.m_128459_("OutwardZ");
        this.speed = tag.m_128441_("Speed") ? tag.m_128459_("Speed") : 1.45D;
        this.launchDelayTicks = tag.m_128451_("LaunchDelayTicks");
        this.flightTicks = tag.m_128451_("FlightTicks");
        setAttackType(AttackType.byOrdinal(tag.m_128451_("AttackType")));
        this.f_19804_.m_135381_(DATA_IMPACTED, tag.m_128471_("Impacted"));
        this.f_19804_.m_135381_(DATA_IMPACT_TICK,
                tag.m_128441_("ImpactTick") ? tag.m_128451_("ImpactTick") : -1);
        this.delayedImpactApplied = tag.m_128471_("DelayedImpactApplied");
        this.targetEntity = tag.m_128403_("TargetEntity")
                ? Optional.of(tag.m_128342_("TargetEntity"))
                : Optional.empty();
        this.m_20242_(true);
        this.f_19794_ = impacted();
        this.f_19811_ = true;
    }

    /**
     * Same as the full overload with FIREBALL as the type.
     */
    public void configure(Vec3 target, Vec3 outward, double speed, int launchDelayTicks,
            LivingEntity targetEntity) {
        configure(target, outward, speed, launchDelayTicks, targetEntity, AttackType.FIREBALL);
    }

    /**
     * Must be called after the entity is positioned, because the start point is read from the
     * current position. A zero outward vector becomes 8 blocks straight up; (3,0,4) becomes
     * (4.8,0,6.4).
     */
    public void configure(Vec3 target, Vec3 outward, double speed, int launchDelayTicks,
            LivingEntity targetEntity, AttackType attackType) {
        this.startX = this.m_20185_();
        this.startY = this.m_20186_();
        this.startZ = this.m_20189_();
        this.targetX = target.f_82479_;
        this.targetY = target.f_82480_;
        this.targetZ = target.f_82481_;
        Vec3 fixedOutward = outward.m_82556_() < 0.001D
                ? new Vec3(0.0D, OUTWARD_CURVE_BLOCKS, 0.0D)
                : outward.m_82541_().m_82490_(OUTWARD_CURVE_BLOCKS);
        this.outwardX = fixedOutward.f_82479_;
        this.outwardY = fixedOutward.f_82480_;
        this.outwardZ = fixedOutward.f_82481_;
        // Speeds below 0.5 are raised to 0.5, negative delays become 0, and a null target entity
        // leaves only the fixed aim point.
        this.speed = Math.max(0.5D, speed);
        this.launchDelayTicks = Math.max(0, launchDelayTicks);
        this.targetEntity = targetEntity == null ? Optional.empty() : Optional.of(targetEntity.m_20148_());
        setAttackType(attackType);
        this.m_20242_(true);
    }

    /**
     * Falls back to FIREBALL if the synced data container is not yet set; ordinals outside the
     * enum also map to FIREBALL.
     */
    public AttackType attackType() {
        if (this.f_19804_ == null) {
            return AttackType.FIREBALL;
        }
        return AttackType.byOrdinal(this.f_19804_.m_135370_(DATA_ATTACK_TYPE));
    }

    /**
     * A null type is stored as FIREBALL.
     */
    public void setAttackType(AttackType attackType) {
        this.f_19804_.m_135381_(DATA_ATTACK_TYPE,
                (attackType == null ? AttackType.FIREBALL : attackType).ordinal());
    }

    /**
     * These colour getters feed coloredDust for the trail and impact particles.
     */
    public float trailRed() {
        return attackType().red();
    }

    public float trailGreen() {
        return attackType().green();
    }

    public float trailBlue() {
        return attackType().blue();
    }

    @Override
    public Entity forcefieldOwner() {
        return this.m_19749_();
    }

    @Override
    public Vec3 forcefieldMovement() {
        return this.m_20184_();
    }

    /**
     * Spirit seal has 0 damage, so the floor of 1 gives every type a non-zero barrier hit.
     */
    @Override
    public float forcefieldBarrierDamage() {
        return Math.max(1.0F, attackType().damage());
    }

    /**
     * Each type carries its damage value, used for direct hits, area damage and barrier damage,
     * and the RGB colour of its dust; constant order defines the synced and saved ordinals.
     */
    public enum AttackType {
        FIREBALL(10.0F, 1.0F, 0.35F, 0.025F),
        SPARK(30.0F, 1.0F, 0.22F, 0.035F),
        WIND_BLADE(11.0F, 0.24F, 0.92F, 1.0F),
        BINDING_SILK(1.0F, 0.65F, 1.0F, 0.78F),
        FIVE_THUNDER(40.0F, 0.42F, 0.62F, 1.0F),
        FIRE_PRISON(50.0F, 1.0F, 0.08F, 0.015F),
        BARRIER_BREAKER(500.0F, 1.0F, 0.82F, 0.28F),
        BLAST_WIND(50.0F, 0.46F, 0.94F, 1.0F),
        SPIRIT_SEAL(0.0F, 0.70F, 0.48F, 0.10F),
        BLACK_FLAME(100.0F, 0.58F, 0.035F, 1.0F);

        private final float damage;
        private final float red;
        private final float green;
        private final float blue;

        AttackType(float damage, float red, float green, float blue) {
            this.damage = damage;
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        public float damage() {
            return this.damage;
        }

        public float red() {
            return this.red;
        }

        public float green() {
            return this.green;
        }

        public float blue() {
            return this.blue;
        }

        /**
         * Maps any ordinal outside 0–9 to FIREBALL, so corrupt synced or saved values still yield
         * a valid type.
         */
        public static AttackType byOrdinal(int ordinal) {
            AttackType[] values = values();
            return ordinal >= 0 && ordinal < values.length ? values[ordinal] : FIREBALL;
        }
    }
}
