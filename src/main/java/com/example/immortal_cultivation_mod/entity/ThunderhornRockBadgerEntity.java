/*
 * Drives a large hostile beast whose combat runs as a timed move machine: every few server ticks
 * the AI step picks one move by target distance and cooldowns, stores it with a countdown in
 * synced entity data, and tickCurrentAction then runs that move's per-tick handler until the
 * countdown ends. Three back plates soak damage from hits that come from above and behind, and
 * each broken plate changes movement speed and the shake radius. Dropping to 30% health sets off a
 * single timed frenzy that boosts attributes and speeds up the charge cooldown. The client half
 * only reads the synced state to spawn ambient particles and to choose the GeckoLib animation.
 * Plates, cooldowns and frenzy are saved, but the running move is always reset on load.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class ThunderhornRockBadgerEntity extends RealmBeastMonster implements GeoEntity {
    public static final float MODEL_SCALE = 1.0F;

    /**
     * Synced to clients so registerControllers and the client tick can react; ACTION_STATE holds
     * one of the ACTION_* bytes and ACTION_TICKS counts down from that move's *_TICKS length.
     */
    private static final EntityDataAccessor<Byte> ACTION_STATE = SynchedEntityData.m_135353_(ThunderhornRockBadgerEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Integer> ACTION_TICKS = SynchedEntityData.m_135353_(ThunderhornRockBadgerEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Bit n set means plate n (0 front, 1 middle, 2 rear) is still intact; starts at ALL_PLATES
     * and only loses bits in breakPlate.
     */
    private static final EntityDataAccessor<Integer> PLATE_MASK = SynchedEntityData.m_135353_(ThunderhornRockBadgerEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> FRENZIED = SynchedEntityData.m_135353_(ThunderhornRockBadgerEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> BURROWED = SynchedEntityData.m_135353_(ThunderhornRockBadgerEntity.class, EntityDataSerializers.f_135035_);

    public static final byte ACTION_NONE = 0;
    public static final byte ACTION_CLAW_SLAM = 1;
    public static final byte ACTION_HORN_CHARGE = 2;
    public static final byte ACTION_STONE_STOMP = 3;
    public static final byte ACTION_ROCK_VOLLEY = 4;
    public static final byte ACTION_BURROW = 5;
    public static final byte ACTION_ARMOR_SHAKE = 6;
    public static final byte ACTION_FRENZY = 7;
    public static final byte ACTION_STUN = 8;

    /**
     * Move lengths in ticks. Handlers fire their effects when the countdown reaches a chosen
     * value, so moving an effect means changing the comparisons in the matching tick method too.
     */
    private static final int CLAW_TICKS = 20;
    private static final int CHARGE_TICKS = 44;
    private static final int STOMP_TICKS = 28;
    private static final int VOLLEY_TICKS = 42;
    private static final int BURROW_TICKS = 56;
    private static final int SHAKE_TICKS = 26;
    private static final int FRENZY_ACTION_TICKS = 30;
    private static final int STUN_TICKS = 24;

    /**
     * Cooldowns in ticks, set when a move starts and lowered once per server tick in
     * decrementCooldowns; FRENZY_DURATION is the length of the frenzy buff, not a cooldown.
     */
    private static final int CLAW_COOLDOWN = 100;
    private static final int CHARGE_COOLDOWN = 180;
    private static final int STOMP_COOLDOWN = 220;
    private static final int VOLLEY_COOLDOWN = 200;
    private static final int BURROW_COOLDOWN = 300;
    private static final int SHAKE_COOLDOWN = 320;
    private static final int FRENZY_DURATION = 200;

    /**
     * Damage each plate can absorb before breaking; plateDamage collects what has been absorbed so
     * far.
     */
    private static final float PLATE_DURABILITY = 90.0F;
    private static final int ALL_PLATES = 0b111;
    private static final double BASE_SPEED = 0.27D;

    private static final RawAnimation IDLE_ANIM = RawAnimation.begin()
            .thenLoop("animation.thunderhorn_rock_badger.idle");
    private static final RawAnimation WALK_ANIM = RawAnimation.begin()
            .thenLoop("animation.thunderhorn_rock_badger.walk");
    private static final RawAnimation RUN_ANIM = RawAnimation.begin()
            .thenLoop("animation.thunderhorn_rock_badger.run");
    private static final RawAnimation CLAW_ANIM = RawAnimation.begin()
            .thenPlay("animation.thunderhorn_rock_badger.claw_slam");
    private static final RawAnimation CHARGE_ANIM = RawAnimation.begin()
            .thenPlay("animation.thunderhorn_rock_badger.horn_charge");
    private static final RawAnimation STOMP_ANIM = RawAnimation.begin()
            .thenPlay("animation.thunderhorn_rock_badger.stone_stomp");
    private static final RawAnimation VOLLEY_ANIM = RawAnimation.begin()
            .thenPlay("animation.thunderhorn_rock_badger.rock_volley");
    private static final RawAnimation BURROW_ANIM = RawAnimation.begin()
            .thenPlay("animation.thunderhorn_rock_badger.burrow");
    private static final RawAnimation SHAKE_ANIM = RawAnimation.begin()
            .thenPlay("animation.thunderhorn_rock_badger.armor_shake");
    private static final RawAnimation FRENZY_ANIM = RawAnimation.begin()
            .thenPlay("animation.thunderhorn_rock_badger.frenzy");
    private static final RawAnimation STUN_ANIM = RawAnimation.begin()
            .thenPlay("animation.thunderhorn_rock_badger.stun");
    private static final RawAnimation DEATH_ANIM = RawAnimation.begin()
            .thenPlayAndHold("animation.thunderhorn_rock_badger.death");

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Absorbed damage for each plate, indexed like the PLATE_MASK bits and clamped to
     * 0..PLATE_DURABILITY on load.
     */
    private final float[] plateDamage = new float[3];
    /**
     * UUIDs already hit by the current horn charge, so each victim takes charge damage at most
     * once per charge; cleared in beginAction and finishAction.
     */
    private final Set<UUID> chargeVictims = new HashSet<>();

    private int clawCooldown;
    private int chargeCooldown;
    private int stompCooldown;
    private int volleyCooldown;
    private int burrowCooldown;
    private int shakeCooldown;
    /**
     * Remaining frenzy ticks; frenzyTriggered stays true once set, so frenzy happens at most once
     * for each entity, even across saves.
     */
    private int frenzyTicks;
    private boolean frenzyTriggered;
    /**
     * Horizontal unit vector fixed when a charge starts; zero outside a charge, which
     * tickHornCharge uses as a cue to fall back to the facing direction.
     */
    private Vec3 chargeDirection = Vec3.f_82478_;
    /**
     * Horizontal point the burrow tunnels toward; tickBurrow pulls it back to the current position
     * when the path is blocked.
     */
    private Vec3 burrowDestination = Vec3.f_82478_;

    public ThunderhornRockBadgerEntity(EntityType<? extends ThunderhornRockBadgerEntity> type, Level level) {
        super(type, level);
        // Sets two inherited fields in the constructor; no other method in this class reads them.
        this.f_21364_ = 120;
        this.f_19811_ = true;
    }

    /**
     * Base attribute values. The speed entry is BASE_SPEED, and the armor (16) and attack-speed
     * (4) values match the unfrenzied values that updateCombatAttributes restores, so both places
     * must change together.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 650.0D)
                .m_22268_(Attributes.f_22281_, 55.0D)
                .m_22268_(Attributes.f_22284_, 16.0D)
                .m_22268_(Attributes.f_22285_, 4.0D)
                .m_22268_(Attributes.f_22279_, BASE_SPEED)
                .m_22268_(Attributes.f_22283_, 4.0D)
                .m_22268_(Attributes.f_22278_, 0.45D)
                .m_22268_(Attributes.f_22277_, 18.0D);
    }

    /**
     * Applies the usual monster spawn check first, then needs a block below whose upward face is
     * solid and no fluid at the spawn block or the one above it.
     */
    public static boolean checkSpawnRules(EntityType<ThunderhornRockBadgerEntity> type, ServerLevelAccessor level,
                                          MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        if (!Monster.m_219019_(type, level, spawnType, pos, random)) {
            return false;
        }
        BlockPos below = pos.m_7495_();
        return level.m_8055_(below).m_60783_(level, below, Direction.UP)
                && level.m_6425_(pos).m_76178_()
                && level.m_6425_(pos.m_7494_()).m_76178_();
    }

    /**
     * Movement goals: floating first, then melee chase at speed 1.08, then wandering and looking
     * around. Target goals retaliate against attackers first, then hunt the nearest Player or
     * CultivationNpc.
     */
    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.08D, true));
        f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.72D));
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 12.0F));
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this));

        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, LivingEntity.class, true,
                target -> target instanceof Player || target instanceof CultivationNpc));
    }

    /**
     * Registers every synced value with its default; all plates start intact and no move is
     * running.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(ACTION_STATE, ACTION_NONE);
        f_19804_.m_135372_(ACTION_TICKS, 0);
        f_19804_.m_135372_(PLATE_MASK, ALL_PLATES);
        f_19804_.m_135372_(FRENZIED, false);
        f_19804_.m_135372_(BURROWED, false);
    }

    /**
     * Client-only ambient effects that read the synced plate and frenzy state. Plated sparks show
     * every 8 ticks, or every 2 ticks while frenzied.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_9236_().f_46443_ || !m_6084_()) {
            return;
        }
        if (hasAnyPlate() && f_19797_ % (isFrenzied() ? 2 : 8) == 0) {
            // Random offsets spread sparks across a 1.8 x 2.1 footprint at 0.9 to 1.55 blocks
            // above the feet.
            double x = m_20185_() + (f_19796_.m_188500_() - 0.5D) * 1.8D;
            double y = m_20186_() + 0.9D + f_19796_.m_188500_() * 0.65D;
            double z = m_20189_() + (f_19796_.m_188500_() - 0.5D) * 2.1D;
            m_9236_().m_7106_(ParticleTypes.f_175830_, x, y, z, 0.0D, 0.02D, 0.0D);
            m_9236_().m_7106_((ParticleOptions) ModParticles.METHOD_QI_THUNDER.get(), x, y, z, 0.0D, 0.008D, 0.0D);
        }
        if (isFrenzied() && (f_19797_ & 1) == 0) {
            m_9236_().m_7106_((ParticleOptions) ModParticles.METHOD_QI_EARTH.get(),
                    m_20185_() + (f_19796_.m_188500_() - 0.5D) * 2.0D,
                    m_20186_() + f_19796_.m_188500_() * 1.2D,
                    m_20189_() + (f_19796_.m_188500_() - 0.5D) * 2.0D,
                    0.0D, 0.025D, 0.0D);
        }
    }

    /**
     * Server-side brain, run each tick: daze cancels everything, cooldowns and frenzy advance, a
     * running move gets its tick, and only when idle is a new move chosen.
     */
    @Override
    public void m_8107_() {
        super.m_8107_();
        if (m_9236_().f_46443_ || !m_6084_()) {
            return;
        }
        // When daze blocks moves, any running move is cut short through finishAction so the beast
        // never stays hidden or frozen in a half-finished move.
        if (BeastDazeControl.blocksMoves(this)) {
            finishAction();
            return;
        }

        decrementCooldowns();
        tickFrenzy();
        // Checked every tick, but frenzyTriggered makes it fire once; the threshold is 30% of max
        // health.
        if (!frenzyTriggered && m_21223_() <= m_21233_() * 0.3F) {
            activateFrenzy();
        }
        if (getActionState() != ACTION_NONE) {
            tickCurrentAction();
            return;
        }

        // Adding the entity id staggers decisions, so badgers spawned on the same tick don't all
        // pick moves on the same tick; each one decides on one tick in five.
        if ((f_19797_ + m_19879_()) % 5 != 0) {
            return;
        }
        LivingEntity target = m_5448_();
        if (!canAttackTarget(target)) {
            return;
        }
        double distance = m_20270_(target);
        // Counts attackable entities within 4 blocks of the hitbox; armor shake needs at least
        // two.
        int nearbyTargets = m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82400_(4.0D),
                this::canAttackTarget).size();

        // Close range, priority order: shake (needs a plate, two or more nearby and a ready
        // cooldown), then stomp on a 32% roll, then claw. If all are cooling down, the melee goal
        // keeps attacking normally.
        if (distance <= 4.0D) {
            if (shakeCooldown <= 0 && hasAnyPlate() && nearbyTargets >= 2) {
                shakeCooldown = SHAKE_COOLDOWN;
                beginAction(ACTION_ARMOR_SHAKE, SHAKE_TICKS, target);
            } else if (stompCooldown <= 0 && f_19796_.m_188501_() < 0.32F) {
                stompCooldown = STOMP_COOLDOWN;
                beginAction(ACTION_STONE_STOMP, STOMP_TICKS, target);
            } else if (clawCooldown <= 0) {
                clawCooldown = CLAW_COOLDOWN;
                beginAction(ACTION_CLAW_SLAM, CLAW_TICKS, target);
            }
        } else if (distance >= 5.0D && distance <= 10.0D && chargeCooldown <= 0
                && m_142582_(target)) {
            chargeCooldown = CHARGE_COOLDOWN;
            beginAction(ACTION_HORN_CHARGE, CHARGE_TICKS, target);
        } else if (distance >= 8.0D && distance <= 14.0D) {
            // Burrow needs a target that passes canStartBurrow and a 45% roll; if it fails, volley
            // is used when in sight. The cooldown is set before beginAction, so a move that daze
            // cancels still uses its cooldown.
            if (burrowCooldown <= 0 && canStartBurrow(target) && f_19796_.m_188501_() < 0.45F) {
                burrowCooldown = BURROW_COOLDOWN;
                beginAction(ACTION_BURROW, BURROW_TICKS, target);
            } else if (volleyCooldown <= 0 && m_142582_(target)) {
                volleyCooldown = VOLLEY_COOLDOWN;
                beginAction(ACTION_ROCK_VOLLEY, VOLLEY_TICKS, target);
            }
        }
    }

    /**
     * Charge recovers faster while frenzied: on ticks where tickCount % 10 is 0, 1 or 2 it loses
     * one more, so 13 per 10 ticks and 180 ticks of cooldown drop to about 139.
     */
    private void decrementCooldowns() {
        if (clawCooldown > 0) clawCooldown--;
        if (chargeCooldown > 0) {
            chargeCooldown--;
            if (isFrenzied() && f_19797_ % 10 < 3) chargeCooldown--;
        }
        if (stompCooldown > 0) stompCooldown--;
        if (volleyCooldown > 0) volleyCooldown--;
        if (burrowCooldown > 0) burrowCooldown--;
        if (shakeCooldown > 0) shakeCooldown--;
    }

    /**
     * When the counter runs out, the synced flag is cleared and attributes go back to normal.
     * FRENZIED is the value other code checks, not frenzyTicks.
     */
    private void tickFrenzy() {
        if (!isFrenzied()) {
            return;
        }
        if (frenzyTicks > 0) {
            frenzyTicks--;
        }
        if (frenzyTicks <= 0) {
            f_19804_.m_135381_(FRENZIED, false);
            updateCombatAttributes();
        }
    }

    /**
     * Attributes update before beginAction so the frenzy roar move already runs with boosted
     * stats. A move that is already running is replaced by ACTION_FRENZY.
     */
    private void activateFrenzy() {
        frenzyTriggered = true;
        frenzyTicks = FRENZY_DURATION;
        f_19804_.m_135381_(FRENZIED, true);
        updateCombatAttributes();
        beginAction(ACTION_FRENZY, FRENZY_ACTION_TICKS, m_5448_());
        if (m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_175830_, m_20185_(), m_20186_() + 0.9D, m_20189_(),
                    45, 1.1D, 0.8D, 1.1D, 0.16D);
            serverLevel.m_8767_(ModParticles.METHOD_QI_THUNDER.get(), m_20185_(), m_20186_() + 0.8D, m_20189_(),
                    35, 1.0D, 0.65D, 1.0D, 0.09D);
            serverLevel.m_5594_(null, m_20183_(), SoundEvents.f_12363_, SoundSource.HOSTILE,
                    1.35F, 0.78F);
        }
    }

    /**
     * Writes the move and its countdown to synced data and stops pathing. Does nothing while
     * dazed, leaving state at ACTION_NONE, so callers must not assume the move started.
     */
    private void beginAction(byte state, int ticks, LivingEntity target) {
        if (BeastDazeControl.blocksMoves(this)) {
            return;
        }
        f_19804_.m_135381_(ACTION_STATE, state);
        f_19804_.m_135381_(ACTION_TICKS, ticks);
        m_21573_().m_26573_();
        if (state == ACTION_HORN_CHARGE) {
            chargeVictims.clear();
            // Target null falls back to the current facing inside horizontalDirectionTo.
            chargeDirection = horizontalDirectionTo(target);
        } else if (state == ACTION_BURROW && target != null) {
            // Flattened offset to the target, capped at 10 blocks: a target 12 blocks away gives a
            // destination 10 blocks along the same line, since squared length 144 is over 100.
            Vec3 toTarget = target.m_20182_().m_82546_(m_20182_());
            toTarget = new Vec3(toTarget.f_82479_, 0.0D, toTarget.f_82481_);
            if (toTarget.m_82556_() > 100.0D) {
                toTarget = toTarget.m_82541_().m_82490_(10.0D);
            }
            burrowDestination = m_20182_().m_82549_(toTarget);
        }
    }

    /**
     * Shared per-tick frame for all moves. It stops pathing, damps horizontal motion to 18% each
     * tick for stationary moves, and faces the target, except during charge and burrow, which
     * steer themselves.
     */
    private void tickCurrentAction() {
        int ticks = getActionTicks();
        byte state = getActionState();
        LivingEntity target = m_5448_();
        m_21573_().m_26573_();
        if (state != ACTION_HORN_CHARGE && state != ACTION_BURROW) {
            Vec3 movement = m_20184_();
            m_20334_(movement.f_82479_ * 0.18D, movement.f_82480_, movement.f_82481_ * 0.18D);
        }
        if (canAttackTarget(target) && state != ACTION_HORN_CHARGE && state != ACTION_BURROW) {
            m_21391_(target, 30.0F, 25.0F);
        }

        // Handlers run only on a ServerLevel, because they spawn server particles, damage entities
        // and break blocks.
        if (m_9236_() instanceof ServerLevel serverLevel) {
            switch (state) {
                case ACTION_CLAW_SLAM -> tickClawSlam(serverLevel, ticks);
                case ACTION_HORN_CHARGE -> tickHornCharge(serverLevel, ticks);
                case ACTION_STONE_STOMP -> tickStoneStomp(serverLevel, ticks);
                case ACTION_ROCK_VOLLEY -> tickRockVolley(serverLevel, ticks, target);
                case ACTION_BURROW -> tickBurrow(serverLevel, ticks);
                case ACTION_ARMOR_SHAKE -> tickArmorShake(serverLevel, ticks);
                case ACTION_FRENZY -> tickFrenzyAction(serverLevel, ticks);
                case ACTION_STUN -> tickStun(serverLevel, ticks);
                default -> {
                }
            }
        }

        // The countdown is lowered only if the handler left the state alone. crashIntoWall swaps
        // in ACTION_STUN with a fresh STUN_TICKS, and lowering it here would cut a tick from the
        // stun using the old charge count.
        if (ticks <= 1) {
            finishAction();
        } else if (getActionState() == state) {
            f_19804_.m_135381_(ACTION_TICKS, ticks - 1);
        }
    }

    /**
     * Sound at countdown 15 and impact at 9, six ticks after the cue. The hit zone is centred 1.5
     * blocks ahead and 0.45 up, 2.35 wide on each side and 1.5 tall.
     */
    private void tickClawSlam(ServerLevel level, int ticks) {
        if (ticks == 15) {
            level.m_5594_(null, m_20183_(), SoundEvents.f_12357_, SoundSource.HOSTILE,
                    1.0F, 0.72F);
        }
        if (ticks == 9) {
            Vec3 look = horizontalLook();
            Vec3 center = m_20182_().m_82549_(look.m_82490_(1.5D)).m_82520_(0.0D, 0.45D, 0.0D);
            for (LivingEntity victim : targetsIn(center, 2.35D, 1.5D)) {
                // A player for whom the check on the player returns true takes 1.25 times the
                // damage: 85 x 1.25 = 106.25.
                float amount = victim instanceof Player && victim.m_21254_() ? 106.25F : 85.0F;
                if (damageTarget(victim, amount)) {
                    victim.m_147207_(new MobEffectInstance(ModEffects.DAZE.get(), 10, 0, false, true, true),
                            this);
                    knockAway(victim, 1.15D, 0.18D);
                }
            }
            emitJaggedCracks(level, center, 3.0D, 3);
            level.m_5594_(null, BlockPos.m_274446_(center), GameApi.soundValue(
                    SoundEvents.f_11913_), SoundSource.HOSTILE, 1.1F, 0.76F);
        }
    }

    /**
     * Of the 44-tick countdown, ticks 44 to 31 are a standing wind-up with horn sparks every other
     * tick and a sound at 31. Ticks 30 to 18 are the rush, 13 ticks at 0.75 blocks per tick, so
     * about 9.75 blocks. Ticks 17 to 1 are a standstill.
     */
    private void tickHornCharge(ServerLevel level, int ticks) {
        if (ticks > CHARGE_TICKS - 14) {
            m_20256_(Vec3.f_82478_);
            if ((ticks & 1) == 0) {
                emitHornCharge(level);
            }
            if (ticks == CHARGE_TICKS - 13) {
                level.m_5594_(null, m_20183_(), SoundEvents.f_12090_, SoundSource.HOSTILE,
                        0.85F, 1.35F);
            }
            return;
        }
        if (ticks < 18) {
            m_20256_(Vec3.f_82478_);
            return;
        }

        // A zero or near-zero direction, for example after a reload reset it, falls back to the
        // facing direction so the rush still moves.
        if (chargeDirection.m_82556_() < 0.01D) {
            chargeDirection = horizontalLook();
        }
        // Blocks are cleared before velocity is set, so that chargeWallAhead and collision test
        // the path after breaking.
        destroyChargeObstructions(level);
        m_20256_(chargeDirection.m_82490_(0.75D));
        f_19812_ = true;
        emitChargeTrail(level);

        // Hitbox is the body stretched 0.8 blocks along the charge and inflated by 0.25.
        // chargeVictims.add is evaluated first, so a victim whose hit fails or is intercepted is
        // still marked and is not tried again this charge.
        AABB hitbox = m_20191_().m_82369_(chargeDirection.m_82490_(0.8D)).m_82400_(0.25D);
        for (LivingEntity victim : level.m_6443_(LivingEntity.class, hitbox, this::canAttackTarget)) {
            if (chargeVictims.add(victim.m_20148_()) && damageTarget(victim, 110.0F)) {
                victim.m_147207_(new MobEffectInstance(ModEffects.DAZE.get(), 10, 0, false, true, true), this);
                knockAway(victim, 1.65D, 0.28D);
            }
        }
        // Stops on either a horizontal collision or an unbreakable block just ahead, whichever is
        // seen first.
        if (f_19862_ || chargeWallAhead(level)) {
            crashIntoWall(level);
        }
    }

    /**
     * Calls the parent damage method directly, so the 35 self-damage skips this class's burrow
     * immunity, plate absorption and resistances. The move then becomes a 24-tick stun.
     */
    private void crashIntoWall(ServerLevel level) {
        super.m_6469_(m_269291_().m_269264_(), 35.0F);
        m_20256_(Vec3.f_82478_);
        level.m_8767_(ParticleTypes.f_175830_, m_20185_(), m_20186_() + 0.8D, m_20189_(),
                30, 0.9D, 0.65D, 0.9D, 0.18D);
        BlockState terrain = level.m_8055_(m_20183_().m_7495_());
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, terrain), m_20185_(), m_20186_() + 0.5D, m_20189_(),
                35, 0.8D, 0.6D, 0.8D, 0.14D);
        level.m_5594_(null, m_20183_(), SoundEvents.f_11668_, SoundSource.HOSTILE,
                1.3F, 0.62F);
        f_19804_.m_135381_(ACTION_STATE, ACTION_STUN);
        f_19804_.m_135381_(ACTION_TICKS, STUN_TICKS);
    }

    /**
     * Impact at countdown 13. Victims within 4 blocks horizontally and 2.2 vertically are hit,
     * slowed by the effect and launched upward with at least 0.32 vertical speed, keeping any
     * faster upward motion they already had.
     */
    private void tickStoneStomp(ServerLevel level, int ticks) {
        if (ticks == STOMP_TICKS - 15) {
            for (LivingEntity victim : targetsIn(m_20182_(), 4.0D, 2.2D)) {
                if (damageTarget(victim, 70.0F)) {
                    victim.m_147207_(new MobEffectInstance(MobEffects.f_19597_,
                            50, 0, false, true, true), this);
                    Vec3 motion = victim.m_20184_();
                    victim.m_20334_(motion.f_82479_, Math.max(0.32D, motion.f_82480_), motion.f_82481_);
                }
            }
            // Breaks blocks in an 8 x 8 box from just below the feet to 0.75 above, with the
            // origin slightly above the feet.
            BeastMoveBlockBreaker.breakBox(level, this, new AABB(m_20185_() - 4.0D, m_20186_() - 0.65D,
                    m_20189_() - 4.0D, m_20185_() + 4.0D, m_20186_() + 0.75D, m_20189_() + 4.0D),
                    m_20182_().m_82520_(0.0D, 0.10D, 0.0D), 28, 6.0F);
            emitJaggedCracks(level, m_20182_(), 4.0D, 7);
            level.m_5594_(null, m_20183_(), SoundEvents.f_12361_, SoundSource.HOSTILE,
                    1.45F, 0.65F);
        }
    }

    /**
     * Launch slots are numbered backward: countdown 30 fires launch 0, 24 fires 1, 18 fires 2 and
     * 12 fires 3. So the final rock has launch 3, is flagged in the constructor, leads the target
     * and is thrown with spread 1.0 instead of 4.5.
     */
    private void tickRockVolley(ServerLevel level, int ticks, LivingEntity target) {
        if (ticks == VOLLEY_TICKS - 7) {
            emitRisingRocks(level);
        }
        int launch = switch (ticks) {
            case VOLLEY_TICKS - 30 -> 3;
            case VOLLEY_TICKS - 24 -> 2;
            case VOLLEY_TICKS - 18 -> 1;
            case VOLLEY_TICKS - 12 -> 0;
            default -> -1;
        };
        // A target that is lost or not attackable just skips that slot; the move keeps running
        // until its countdown ends.
        if (launch < 0 || !canAttackTarget(target)) {
            return;
        }
        ThunderRockProjectileEntity rock = new ThunderRockProjectileEntity(level, this, target,
                launch == 3);
        rock.m_6034_(m_20185_(), m_20186_() + 0.65D, m_20189_());
        Vec3 aim = target.m_20191_().m_82399_();
        // The last rock leads the target's movement
        if (launch == 3) {
            aim = aim.m_82549_(target.m_20184_().m_82490_(7.0D));
        }
        Vec3 delta = aim.m_82546_(rock.m_20182_());
        // A small upward bias of 0.10 is added to the aim. The sound pitch rises with each rock:
        // 0.72, 0.80, 0.88, 0.96.
        rock.m_6686_(delta.f_82479_, delta.f_82480_ + 0.10D, delta.f_82481_, 1.28F,
                launch == 3 ? 1.0F : 4.5F);
        level.m_7967_(rock);
        level.m_5594_(null, m_20183_(), GameApi.soundValue(
                SoundEvents.f_12520_), SoundSource.HOSTILE, 0.72F, 0.72F + launch * 0.08F);
    }

    /**
     * Sinks at countdown 46, tunnels from 45 down to 13, warns at the destination at 12 and
     * surfaces at 6. At 0.34 blocks per tick over 33 ticks it can cover about 11.2 blocks, enough
     * for the 10-block cap in beginAction.
     */
    private void tickBurrow(ServerLevel level, int ticks) {
        if (ticks == BURROW_TICKS - 10) {
            setBurrowed(true);
            level.m_5594_(null, m_20183_(), SoundEvents.f_144206_,
                    SoundSource.HOSTILE, 1.0F, 0.72F);
        }
        if (ticks <= BURROW_TICKS - 11 && ticks >= 13 && isBurrowed()) {
            Vec3 remaining = burrowDestination.m_82546_(m_20182_());
            remaining = new Vec3(remaining.f_82479_, 0.0D, remaining.f_82481_);
            // Stops stepping once within about 0.28 blocks (squared 0.08) so it does not jitter
            // around the destination.
            if (remaining.m_82556_() > 0.08D) {
                Vec3 next = m_20182_().m_82549_(remaining.m_82541_().m_82490_(0.34D));
                if (canBurrowAt(level, next)) {
                    m_6034_(next.f_82479_, m_20186_(), next.f_82481_);
                } else {
                    burrowDestination = m_20182_();
                }
            }
            emitBurrowTrail(level);
        }
        if (ticks == 12) {
            emitEruptionWarning(level, burrowDestination);
        }
        if (ticks == 6) {
            setBurrowed(false);
            // Snaps to the highest motion-blocking, non-leaf block at its column before the
            // eruption, so it never surfaces inside the ground. Victims are thrown upward at 0.65
            // or more.
            int groundY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    Mth.m_14107_(m_20185_()), Mth.m_14107_(m_20189_()));
            m_6034_(m_20185_(), groundY, m_20189_());
            for (LivingEntity victim : targetsIn(m_20182_(), 2.65D, 2.5D)) {
                if (damageTarget(victim, 95.0F)) {
                    Vec3 motion = victim.m_20184_();
                    victim.m_20334_(motion.f_82479_, Math.max(0.65D, motion.f_82480_), motion.f_82481_);
                }
            }
            emitEruption(level);
        }
    }

    /**
     * Fires once, at countdown 12. The radius shrinks 0.5 per broken plate, from 5 with all plates
     * down to 3.5 with none left, and the same radius also limits which projectiles are pushed
     * back.
     */
    private void tickArmorShake(ServerLevel level, int ticks) {
        if (ticks != 12) {
            return;
        }
        double radius = 5.0D - brokenPlateCount() * 0.5D;
        for (LivingEntity victim : targetsIn(m_20182_(), radius, 2.4D)) {
            if (damageTarget(victim, 50.0F)) {
                knockAway(victim, 1.65D, 0.12D);
            }
        }
        // Reflect nearby arrows and snowballs back outward
        AABB area = m_20191_().m_82400_(radius);
        for (Projectile projectile : level.m_6443_(Projectile.class, area,
                this::isWeakPhysicalProjectile)) {
            // Each projectile is redirected straight out from the badger's position at 1.15 times
            // its speed (at least 0.5), plus a small lift. Its owner becomes this entity, so
            // isWeakPhysicalProjectile skips it on later shakes.
            Vec3 direction = projectile.m_20182_().m_82546_(m_20182_()).m_82541_();
            double speed = Math.max(0.5D, projectile.m_20184_().m_82553_());
            projectile.m_20256_(direction.m_82490_(speed * 1.15D).m_82520_(0.0D, 0.12D, 0.0D));
            projectile.m_5602_(this);
            projectile.f_19812_ = true;
        }
        level.m_8767_(ParticleTypes.f_175830_, m_20185_(), m_20186_() + 0.8D, m_20189_(),
                32, radius * 0.55D, 0.65D, radius * 0.55D, 0.16D);
        level.m_8767_(ModParticles.METHOD_QI_EARTH.get(), m_20185_(), m_20186_() + 0.35D, m_20189_(),
                38, radius * 0.60D, 0.35D, radius * 0.60D, 0.12D);
        level.m_5594_(null, m_20183_(), SoundEvents.f_12058_, SoundSource.HOSTILE,
                1.25F, 0.70F);
    }

    private void tickFrenzyAction(ServerLevel level, int ticks) {
        if (ticks % 4 == 0) {
            level.m_8767_(ParticleTypes.f_175830_, m_20185_(), m_20186_() + 0.8D, m_20189_(),
                    7, 0.9D, 0.65D, 0.9D, 0.12D);
        }
    }

    /**
     * Pins velocity to zero every tick so the crash stun can't be knocked or slid around.
     */
    private void tickStun(ServerLevel level, int ticks) {
        m_20256_(Vec3.f_82478_);
        if (ticks % 5 == 0) {
            level.m_8767_(ParticleTypes.f_175830_, m_20185_(), m_20186_() + 1.45D, m_20189_(),
                    4, 0.35D, 0.15D, 0.35D, 0.05D);
        }
    }

    /**
     * Single reset path used on normal end, on daze and on every state exit; it clears burrow
     * flags as well, so no exit can leave the entity hidden or passing through blocks.
     */
    private void finishAction() {
        setBurrowed(false);
        f_19804_.m_135381_(ACTION_STATE, ACTION_NONE);
        f_19804_.m_135381_(ACTION_TICKS, 0);
        chargeVictims.clear();
        chargeDirection = Vec3.f_82478_;
    }

    /**
     * Melee hook for the melee goal. It accepts hits on model bone parts by resolving them to
     * their LivingEntity, refuses during any scripted move, and deals the attack attribute plus 15
     * when frenzied (55 + 15 = 70 at base).
     */
    @Override
    public boolean m_7327_(Entity target) {
        LivingEntity victim = ModelBonePartEntity.resolveLiving(target);
        if (BeastDazeControl.blocksMoves(this) || !canAttackTarget(victim) || getActionState() != ACTION_NONE) {
            return false;
        }
        float amount = (float) m_21133_(Attributes.f_22281_) + (isFrenzied() ? 15.0F : 0.0F);
        boolean hit = damageTarget(victim, amount);
        if (hit) {
            knockAway(victim, 0.55D, 0.06D);
        }
        return hit;
    }

    /**
     * Damage pipeline: immune while burrowed, then element scaling, then plate absorption or the
     * belly/flank bonus, then the parent handler.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (isBurrowed()) {
            return false;
        }
        float reduced = applyElementResistance(source, amount);
        int plate = plateForHit(source);
        // Example: a plate at 70 damage has 20 left, so a 50-damage hit puts 20 into the plate,
        // which breaks at 90, and 30 passes through to health.
        if (plate >= 0 && hasPlate(plate)) {
            float remaining = Math.max(0.0F, PLATE_DURABILITY - plateDamage[plate]);
            float absorbed = Math.min(remaining, reduced);
            plateDamage[plate] += absorbed;
            reduced -= absorbed;
            emitPlateHit(plate, absorbed);
            if (plateDamage[plate] >= PLATE_DURABILITY - 0.001F) {
                breakPlate(plate);
            }
            // A hit the plate fully absorbs still sets the attacker as last hurt-by and as target,
            // and broadcasts entity event 2, yet deals no health damage and returns true.
            if (reduced <= 0.001F) {
                if (source.m_7639_() instanceof LivingEntity living) {
                    m_6703_(living);
                    m_6710_(living);
                }
                m_9236_().m_7605_(this, (byte) 2);
                return true;
            }
        } else if (isBellyOrFlankHit(source)) {
            reduced *= 1.2F;
        }
        return super.m_6469_(source, reduced);
    }

    /**
     * The first matching rule wins, checked against the direct cause of the damage: the listed
     * damage type and lightning projectiles, or the two named areas, take 75%; the palm, seal,
     * terrain and one area kind take 70%; the listed water attacks take 115%.
     */
    private float applyElementResistance(DamageSource source, float amount) {
        Entity immediate = source.m_7640_();
        if (source.m_276093_(DamageTypes.f_268450_) || immediate instanceof LightningProjectileEntity) {
            return amount * 0.75F;
        }
        if (immediate instanceof ElementalTechniqueAreaEntity area
                && (area.kind() == ElementalTechniqueAreaEntity.Kind.WULEI_HONGDING
                || area.kind() == ElementalTechniqueAreaEntity.Kind.JIUXIAO_FENGLEI_YU)) {
            return amount * 0.75F;
        }
        if (immediate instanceof ZhenshanPalmEntity
                || immediate instanceof ShanbengSealEntity
                || immediate instanceof TemporaryTerrainEntity) {
            return amount * 0.70F;
        }
        if (immediate instanceof ElementalTechniqueAreaEntity area
                && area.kind() == ElementalTechniqueAreaEntity.Kind.JINGJI_TUSHENG) {
            return amount * 0.70F;
        }
        if (immediate instanceof SlidingWaterProjectileEntity) {
            return amount * 1.15F;
        }
        if (immediate instanceof ElementalTechniqueProjectileEntity projectile
                && projectile.kind() == ElementalTechniqueProjectileEntity.Kind.SHUIREN_LIANZHAN) {
            return amount * 1.15F;
        }
        return amount;
    }

    // Hits from above the back land on the front (0), middle (1) or rear (2) plate; frontal or low hits get -1.
    private int plateForHit(DamageSource source) {
        // Sources without a position, such as untraced damage, never hit a plate. The height
        // cut-off is 54% of the hitbox height.
        Vec3 origin = source.m_7270_();
        if (origin == null || origin.f_82480_ < m_20186_() + m_20206_() * 0.54D) {
            return -1;
        }
        Vec3 relative = origin.m_82546_(m_20182_());
        Vec3 forward = horizontalLook();
        Vec3 right = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        // Example: a source 0.2 forward and 1.0 sideways is not frontal (0.2 ≤ 0.62) and not rear
        // (0.2 ≥ -0.62), and 0.2 ≤ 0.35, so it lands on the middle plate 1.
        double front = relative.m_82526_(forward);
        double side = Math.abs(relative.m_82526_(right));
        if (front > side * 0.62D) {
            return -1;
        }
        if (front < -side * 0.62D) {
            return 2;
        }
        return front > 0.35D ? 0 : 1;
    }

    private boolean isBellyOrFlankHit(DamageSource source) {
        Vec3 origin = source.m_7270_();
        if (origin == null) {
            return false;
        }
        // The 52% cut-off sits just under the plate cut-off, so hits between 52% and 54% of height
        // can count as belly hits.
        if (origin.f_82480_ < m_20186_() + m_20206_() * 0.52D) {
            return true;
        }
        Vec3 relative = origin.m_82546_(m_20182_());
        Vec3 forward = horizontalLook();
        Vec3 right = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        // A flank means the sideways offset is more than 1.2 times the forward or backward offset.
        return Math.abs(relative.m_82526_(right)) > Math.abs(relative.m_82526_(forward)) * 1.2D;
    }

    private void emitPlateHit(int plate, float absorbed) {
        if (!(m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        // Particle counts scale with absorbed damage: ceil(absorbed/5) clamped to 4..18 for sparks
        // and ceil(absorbed/6) clamped to 3..14 for debris, so 50 absorbed gives 10 and 9.
        Vec3 point = plateOffset(plate);
        serverLevel.m_8767_(ParticleTypes.f_175830_,
                point.f_82479_, point.f_82480_, point.f_82481_,
                Mth.m_14045_(Mth.m_14167_(absorbed / 5.0F), 4, 18), 0.45D, 0.35D, 0.45D, 0.09D);
        BlockState terrain = serverLevel.m_8055_(m_20183_().m_7495_());
        serverLevel.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, terrain),
                point.f_82479_, point.f_82480_, point.f_82481_, Mth.m_14045_(Mth.m_14167_(absorbed / 6.0F), 3, 14),
                0.40D, 0.30D, 0.40D, 0.08D);
        serverLevel.m_5594_(null, m_20183_(), SoundEvents.f_12446_, SoundSource.HOSTILE,
                0.70F, 0.72F + f_19796_.m_188501_() * 0.20F);
    }

    /**
     * Clears the plate's bit in the synced mask, then recalculates attributes so the speed bonus
     * takes effect. Effects are only spawned on the server.
     */
    private void breakPlate(int plate) {
        f_19804_.m_135381_(PLATE_MASK, getPlateMask() & ~(1 << plate));
        updateCombatAttributes();
        if (!(m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        Vec3 point = plateOffset(plate);
        BlockState terrain = serverLevel.m_8055_(m_20183_().m_7495_());
        serverLevel.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, terrain),
                point.f_82479_, point.f_82480_, point.f_82481_, 42, 0.7D, 0.55D, 0.7D, 0.18D);
        serverLevel.m_8767_(ParticleTypes.f_175830_, point.f_82479_, point.f_82480_, point.f_82481_,
                28, 0.65D, 0.50D, 0.65D, 0.16D);
        serverLevel.m_5594_(null, m_20183_(), SoundEvents.f_144108_,
                SoundSource.HOSTILE, 1.25F, 0.62F);
    }

    /**
     * Plates are placed along the facing axis: front 0.65 ahead, middle at the centre, rear 0.65
     * behind, all 1.25 blocks up.
     */
    private Vec3 plateOffset(int plate) {
        Vec3 forward = horizontalLook();
        double side = plate == 0 ? 0.65D : (plate == 2 ? -0.65D : 0.0D);
        return m_20182_().m_82549_(forward.m_82490_(side)).m_82520_(0.0D, 1.25D, 0.0D);
    }

    /**
     * Recomputes base values from plate and frenzy state instead of adding modifiers. Example:
     * three broken plates while frenzied gives 0.27 x 1.12 x 1.25 = 0.378 speed.
     */
    private void updateCombatAttributes() {
        double plateBonus = brokenPlateCount() * 0.04D;
        double frenzyFactor = isFrenzied() ? 1.25D : 1.0D;
        AttributeInstance movement = m_21051_(Attributes.f_22279_);
        if (movement != null) {
            movement.m_22100_(BASE_SPEED * (1.0D + plateBonus) * frenzyFactor);
        }
        AttributeInstance attackSpeed = m_21051_(Attributes.f_22283_);
        if (attackSpeed != null) {
            attackSpeed.m_22100_(isFrenzied() ? 4.8D : 4.0D);
        }
        AttributeInstance armor = m_21051_(Attributes.f_22284_);
        if (armor != null) {
            armor.m_22100_(isFrenzied() ? 12.8D : 16.0D);
        }
    }

    /**
     * Short-circuits in order: the target must be attackable, a forcefield between the two hitbox
     * centres must not intercept the attack, and the target's own damage call must succeed. The
     * result is true only if damage was dealt.
     */
    private boolean damageTarget(LivingEntity target, float amount) {
        return canAttackTarget(target)
                && !ForcefieldCenterBehavior.interceptAttackPath(this,
                m_20191_().m_82399_(),
                target.m_20191_().m_82399_(),
                amount)
                && target.m_6469_(m_269291_().m_269333_(this), amount);
    }

    /**
     * Only Player and CultivationNpc count. Players are further filtered by two player-state
     * checks, and dead or missing entities are rejected.
     */
    private boolean canAttackTarget(LivingEntity target) {
        if (target == null || target == this || !target.m_6084_()) {
            return false;
        }
        if (target instanceof Player player) {
            return !player.m_7500_() && !player.m_5833_();
        }
        return target instanceof CultivationNpc;
    }

    /**
     * Box centred on the point, extending radius horizontally and height vertically in both
     * directions, filtered through canAttackTarget.
     */
    private List<LivingEntity> targetsIn(Vec3 center, double radius, double height) {
        AABB area = new AABB(center, center).m_82377_(radius, height, radius);
        return m_9236_().m_6443_(LivingEntity.class, area, this::canAttackTarget);
    }

    /**
     * Keeps 35% of the target's current velocity and adds a flat push away. A target standing
     * exactly on the badger is pushed along the badger's facing instead of getting a zero-length
     * direction.
     */
    private void knockAway(LivingEntity target, double horizontal, double vertical) {
        Vec3 direction = target.m_20182_().m_82546_(m_20182_());
        direction = new Vec3(direction.f_82479_, 0.0D, direction.f_82481_);
        if (direction.m_82556_() < 0.001D) {
            direction = horizontalLook();
        }
        direction = direction.m_82541_().m_82490_(horizontal);
        target.m_20256_(target.m_20184_().m_82490_(0.35D)
                .m_82520_(direction.f_82479_, vertical, direction.f_82481_));
        target.f_19864_ = true;
    }

    /**
     * Measured centre to centre and flattened, with the facing direction as the fallback for null
     * or overlapping targets.
     */
    private Vec3 horizontalDirectionTo(LivingEntity target) {
        if (target == null) {
            return horizontalLook();
        }
        Vec3 direction = target.m_20191_().m_82399_().m_82546_(m_20191_().m_82399_());
        direction = new Vec3(direction.f_82479_, 0.0D, direction.f_82481_);
        return direction.m_82556_() < 0.001D ? horizontalLook() : direction.m_82541_();
    }

    /**
     * When the look vector is almost vertical, the flattened vector nearly vanishes, so the body
     * rotation supplies the heading instead.
     */
    private Vec3 horizontalLook() {
        Vec3 look = m_20154_();
        look = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        return look.m_82556_() < 0.001D ? Vec3.m_82498_(0.0F, m_146908_()).m_82541_()
                : look.m_82541_();
    }

    /**
     * A target that passes the first check on the target is rejected. The cast holds because this
     * is only reached from the server AI step.
     */
    private boolean canStartBurrow(LivingEntity target) {
        return target != null && !target.m_20072_() && canBurrowAt((ServerLevel) m_9236_(), target.m_20182_());
    }

    private boolean canBurrowAt(ServerLevel level, Vec3 point) {
        BlockPos position = BlockPos.m_274446_(point);
        // Fluid at the point or in the block below blocks burrowing.
        if (!level.m_6425_(position).m_76178_() || !level.m_6425_(position.m_7495_()).m_76178_()) {
            return false;
        }
        BlockState ground = level.m_8055_(position.m_7495_());
        // Ground is rejected when its registry path contains any of the listed words, or when its
        // hardness query returns below zero.
        String id = BuiltInRegistries.f_256975_.m_7981_(ground.m_60734_()).m_135815_();
        boolean metalOrReinforced = id.contains("iron") || id.contains("copper") || id.contains("metal")
                || id.contains("reinforced") || id.contains("vault")
                || ground.m_60800_(level, position.m_7495_()) < 0.0F;
        return !metalOrReinforced;
    }

    /**
     * Probes one block a little past the front edge of the hitbox at knee height; anything that is
     * neither empty nor charge-breakable counts as a wall and causes the crash.
     */
    private boolean chargeWallAhead(ServerLevel level) {
        Vec3 point = m_20182_().m_82549_(chargeDirection.m_82490_(m_20205_() * 0.7D + 0.35D))
                .m_82520_(0.0D, 0.55D, 0.0D);
        BlockPos position = BlockPos.m_274446_(point);
        BlockState state = level.m_8055_(position);
        return !state.m_60795_() && !isChargeBreakable(state);
    }

    private void destroyChargeObstructions(ServerLevel level) {
        Vec3 origin = m_20191_().m_82399_();
        // Sweep box is the body stretched 1.55 blocks along the charge direction, so obstacles are
        // cleared before the body reaches them.
        AABB sweep = m_20191_().m_82369_(chargeDirection.m_82490_(1.55D)).m_82377_(0.18D, 0.08D, 0.18D);
        BeastMoveBlockBreaker.breakBox(level, this, sweep, origin, 16, 6.0F);
    }

    /**
     * Breakable if the block is in the tag, has "glass" in its registry path, or the last state
     * check passes; chargeWallAhead treats every other non-empty block as a wall.
     */
    private static boolean isChargeBreakable(BlockState state) {
        return state.m_204336_(BlockTags.f_13035_) || BuiltInRegistries.f_256975_
                .m_7981_(state.m_60734_()).m_135815_().contains("glass") || state.m_247087_();
    }

    /**
     * Only arrows and snowballs not already owned by this entity are pushed back, so projectiles
     * reflected earlier are not pushed again.
     */
    private boolean isWeakPhysicalProjectile(Projectile projectile) {
        if (projectile.m_19749_() == this) {
            return false;
        }
        return projectile instanceof AbstractArrow || projectile instanceof Snowball;
    }

    private void emitHornCharge(ServerLevel level) {
        Vec3 horn = m_20182_().m_82549_(horizontalLook().m_82490_(1.15D)).m_82520_(0.0D, 1.45D, 0.0D);
        level.m_8767_(ParticleTypes.f_175830_, horn.f_82479_, horn.f_82480_, horn.f_82481_,
                7, 0.24D, 0.22D, 0.24D, 0.08D);
        level.m_8767_(ModParticles.METHOD_QI_THUNDER.get(), horn.f_82479_, horn.f_82480_, horn.f_82481_,
                4, 0.18D, 0.18D, 0.18D, 0.04D);
    }

    private void emitChargeTrail(ServerLevel level) {
        Vec3 back = m_20182_().m_82546_(chargeDirection.m_82490_(0.9D));
        BlockState terrain = level.m_8055_(m_20183_().m_7495_());
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, terrain),
                back.f_82479_, m_20186_() + 0.20D, back.f_82481_, 7, 0.50D, 0.18D, 0.50D, 0.08D);
        level.m_8767_(ParticleTypes.f_175830_, m_20185_(), m_20186_() + 0.85D, m_20189_(),
                4, 0.60D, 0.35D, 0.60D, 0.04D);
    }

    /**
     * Each branch walks outward in 0.42-block steps from 0.40 to the radius, turning slightly at
     * random each step, so a radius of 3.0 gives 7 steps for each branch. Debris appears on about
     * half the steps.
     */
    private void emitJaggedCracks(ServerLevel level, Vec3 center, double radius, int branches) {
        BlockState terrain = level.m_8055_(BlockPos.m_274446_(center).m_7495_());
        for (int branch = 0; branch < branches; branch++) {
            double angle = f_19796_.m_188500_() * Math.PI * 2.0D;
            for (double traveled = 0.40D; traveled <= radius; traveled += 0.42D) {
                angle += (f_19796_.m_188500_() - 0.5D) * 0.22D;
                double x = center.f_82479_ + Math.cos(angle) * traveled;
                double z = center.f_82481_ + Math.sin(angle) * traveled;
                double y = center.f_82480_ + 0.08D;
                level.m_8767_(ModParticles.METHOD_QI_EARTH.get(), x, y, z, 1,
                        0.03D, 0.02D, 0.03D, 0.0D);
                if (f_19796_.m_188499_()) {
                    level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, terrain),
                            x, y, z, 1, 0.08D, 0.08D, 0.08D, 0.04D);
                }
            }
        }
    }

    private void emitRisingRocks(ServerLevel level) {
        BlockState terrain = level.m_8055_(m_20183_().m_7495_());
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, terrain),
                m_20185_(), m_20186_() + 0.35D, m_20189_(), 26, 1.0D, 0.25D, 1.0D, 0.18D);
        level.m_8767_(ParticleTypes.f_175830_, m_20185_(), m_20186_() + 0.65D, m_20189_(),
                16, 0.8D, 0.4D, 0.8D, 0.09D);
    }

    private void emitBurrowTrail(ServerLevel level) {
        BlockState terrain = level.m_8055_(m_20183_().m_7495_());
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, terrain),
                m_20185_(), m_20186_() + 0.12D, m_20189_(), 8, 0.45D, 0.15D, 0.45D, 0.10D);
        if ((f_19797_ & 1) == 0) {
            level.m_8767_(ModParticles.METHOD_QI_EARTH.get(), m_20185_(), m_20186_() + 0.10D, m_20189_(),
                    3, 0.35D, 0.08D, 0.35D, 0.03D);
        }
    }

    private void emitEruptionWarning(ServerLevel level, Vec3 point) {
        emitJaggedCracks(level, point, 2.2D, 5);
        level.m_5594_(null, BlockPos.m_274446_(point), SoundEvents.f_144126_,
                SoundSource.HOSTILE, 0.90F, 0.65F);
    }

    private void emitEruption(ServerLevel level) {
        BlockState terrain = level.m_8055_(m_20183_().m_7495_());
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, terrain),
                m_20185_(), m_20186_() + 0.20D, m_20189_(), 58, 1.35D, 0.45D, 1.35D, 0.28D);
        level.m_8767_(ParticleTypes.f_175830_, m_20185_(), m_20186_() + 0.80D, m_20189_(),
                22, 0.90D, 0.75D, 0.90D, 0.14D);
        level.m_5594_(null, m_20183_(), GameApi.soundValue(
                SoundEvents.f_11913_), SoundSource.HOSTILE, 1.20F, 0.82F);
    }

    /**
     * Syncs the burrow flag and switches the three entity flags that the load path also clears.
     * The immunity in the damage method reads the synced flag.
     */
    private void setBurrowed(boolean burrowed) {
        f_19804_.m_135381_(BURROWED, burrowed);
        m_6842_(burrowed);
        f_19794_ = burrowed;
        m_20242_(burrowed);
        if (!burrowed) {
            f_19794_ = false;
            m_20242_(false);
        }
    }

    public byte getActionState() { return f_19804_.m_135370_(ACTION_STATE); }
    public int getActionTicks() { return f_19804_.m_135370_(ACTION_TICKS); }
    public int getPlateMask() { return f_19804_.m_135370_(PLATE_MASK); }
    public boolean hasPlate(int plate) { return (getPlateMask() & (1 << plate)) != 0; }
    public boolean hasAnyPlate() { return getPlateMask() != 0; }
    /**
     * Masks to the low three bits before counting, so stray higher bits could not make the count
     * negative.
     */
    public int brokenPlateCount() { return 3 - Integer.bitCount(getPlateMask() & ALL_PLATES); }
    public boolean isFrenzied() { return f_19804_.m_135370_(FRENZIED); }
    public boolean isBurrowed() { return f_19804_.m_135370_(BURROWED); }
    public String cultivationRealm() { return beastCultivationLevel(); }

    /**
     * Saves plates, cooldowns and frenzy. The running move, charge data and burrow destination are
     * not saved.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("PlateMask", getPlateMask());
        tag.m_128350_("FrontPlateDamage", plateDamage[0]);
        tag.m_128350_("MiddlePlateDamage", plateDamage[1]);
        tag.m_128350_("RearPlateDamage", plateDamage[2]);
        tag.m_128405_("ClawCooldown", clawCooldown);
        tag.m_128405_("ChargeCooldown", chargeCooldown);
        tag.m_128405_("StompCooldown", stompCooldown);
        tag.m_128405_("VolleyCooldown", volleyCooldown);
        tag.m_128405_("BurrowCooldown", burrowCooldown);
        tag.m_128405_("ShakeCooldown", shakeCooldown);
        tag.m_128379_("FrenzyTriggered", frenzyTriggered);
        tag.m_128405_("FrenzyTicks", frenzyTicks);
        tag.m_128379_("Frenzied", isFrenzied());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A missing PlateMask key means all plates are intact; higher bits are masked off.
        f_19804_.m_135381_(PLATE_MASK, tag.m_128441_("PlateMask")
                ? (tag.m_128451_("PlateMask") & ALL_PLATES) : ALL_PLATES);
        plateDamage[0] = Mth.m_14036_(tag.m_128457_("FrontPlateDamage"), 0.0F, PLATE_DURABILITY);
        plateDamage[1] = Mth.m_14036_(tag.m_128457_("MiddlePlateDamage"), 0.0F, PLATE_DURABILITY);
        plateDamage[2] = Mth.m_14036_(tag.m_128457_("RearPlateDamage"), 0.0F, PLATE_DURABILITY);
        clawCooldown = Math.max(0, tag.m_128451_("ClawCooldown"));
        chargeCooldown = Math.max(0, tag.m_128451_("ChargeCooldown"));
        stompCooldown = Math.max(0, tag.m_128451_("StompCooldown"));
        volleyCooldown = Math.max(0, tag.m_128451_("VolleyCooldown"));
        burrowCooldown = Math.max(0, tag.m_128451_("BurrowCooldown"));
        shakeCooldown = Math.max(0, tag.m_128451_("ShakeCooldown"));
        frenzyTriggered = tag.m_128471_("FrenzyTriggered");
        frenzyTicks = Math.max(0, tag.m_128451_("FrenzyTicks"));
        // Frenzy is restored only if time remains, so a saved flag with zero ticks loads as not
        // frenzied.
        f_19804_.m_135381_(FRENZIED, tag.m_128471_("Frenzied") && frenzyTicks > 0);
        // Any running move is dropped and the burrow flags are cleared, so a badger saved
        // mid-burrow reloads visible, solid and idle. Attributes are then rebuilt from the loaded
        // plates and frenzy.
        f_19804_.m_135381_(BURROWED, false);
        f_19804_.m_135381_(ACTION_STATE, ACTION_NONE);
        f_19804_.m_135381_(ACTION_TICKS, 0);
        m_6842_(false);
        f_19794_ = false;
        m_20242_(false);
        updateCombatAttributes();
    }

    /**
     * One controller with a 3-tick blend. Death overrides everything, then the synced move picks a
     * one-shot clip; with no move, it runs while frenzied and walks otherwise if moving, or idles
     * if standing still.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "main", 3, state -> {
            if (m_21224_()) {
                return state.setAndContinue(DEATH_ANIM);
            }
            return switch (getActionState()) {
                case ACTION_CLAW_SLAM -> state.setAndContinue(CLAW_ANIM);
                case ACTION_HORN_CHARGE -> state.setAndContinue(CHARGE_ANIM);
                case ACTION_STONE_STOMP -> state.setAndContinue(STOMP_ANIM);
                case ACTION_ROCK_VOLLEY -> state.setAndContinue(VOLLEY_ANIM);
                case ACTION_BURROW -> state.setAndContinue(BURROW_ANIM);
                case ACTION_ARMOR_SHAKE -> state.setAndContinue(SHAKE_ANIM);
                case ACTION_FRENZY -> state.setAndContinue(FRENZY_ANIM);
                case ACTION_STUN -> state.setAndContinue(STUN_ANIM);
                default -> state.isMoving() ? state.setAndContinue(isFrenzied() ? RUN_ANIM : WALK_ANIM)
                        : state.setAndContinue(IDLE_ANIM);
            };
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }
}
