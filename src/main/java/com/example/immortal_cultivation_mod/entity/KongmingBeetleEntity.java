/*
 * Runs a large beetle boss whose server tick picks one timed move at a time: a rift clamp, a
 * crystal rain, a sideways teleport, or a short bite after a successful melee hit. The move is
 * held in synced action state and a tick countdown, so the client animation controller and the
 * bone hitbox code both read the same move. Incoming damage is scaled by whether it hits the
 * raised back crystal or the shell, and shell hits from projectiles can be deflected. Eleven part
 * entities follow a small pose tree that is rebuilt every tick from keyframe clips timed to match
 * each move's length.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Multipart boss beetle with rift, crystal-rain and teleport moves, a deflecting shell and a weak back crystal. */
public final class KongmingBeetleEntity extends RealmBeastMonster implements GeoEntity {
    public static final float MODEL_SCALE = 1.0F;

    /**
     * Kept in synced entity data so that clients see the same action, countdown and enraged flag
     * that the server sets, for animation, hitboxes and particles.
     */
    private static final EntityDataAccessor<Byte> ACTION_STATE = SynchedEntityData.m_135353_(
            KongmingBeetleEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Integer> ACTION_TICKS = SynchedEntityData.m_135353_(
            KongmingBeetleEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> ENRAGED = SynchedEntityData.m_135353_(
            KongmingBeetleEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Action codes written to ACTION_STATE; the switches in this class handle only these named
     * values.
     */
    private static final byte ACTION_NONE = 0;
    private static final byte ACTION_BITE = 1;
    private static final byte ACTION_RIFT = 3;
    private static final byte ACTION_CRYSTAL_RAIN = 4;
    private static final byte ACTION_TELEPORT = 5;

    /**
     * Move lengths in ticks; at 20 ticks per second they match the hitbox clip lengths, for
     * example 32 ticks is the 1.6 s of RIFT_HITBOX.
     */
    private static final int BITE_TICKS = 12;
    private static final int RIFT_TICKS = 32;
    private static final int CRYSTAL_RAIN_TICKS = 42;
    private static final int TELEPORT_TICKS = 16;
    /**
     * Written to the movement attribute when the beetle becomes enraged or is loaded, so the speed
     * follows the enraged flag.
     */
    private static final double BASE_MOVE_SPEED = 0.22D;
    private static final double ENRAGED_MOVE_SPEED = 0.30D;
    /**
     * Damage dealt to each entity caught in the rift collapse, after the forcefield check allows
     * it.
     */
    private static final float RIFT_DAMAGE = 115.0F;

    private static final RawAnimation IDLE_ANIM = RawAnimation.begin()
            .thenLoop("animation.immortal_cultivation_mod.kongming_beetle.idle");
    private static final RawAnimation WALK_ANIM = RawAnimation.begin()
            .thenLoop("animation.immortal_cultivation_mod.kongming_beetle.walk");
    private static final RawAnimation BITE_ANIM = RawAnimation.begin()
            .thenPlay("animation.immortal_cultivation_mod.kongming_beetle.bite");
    private static final RawAnimation RIFT_ANIM = RawAnimation.begin()
            .thenPlay("animation.immortal_cultivation_mod.kongming_beetle.rift_clamp");
    private static final RawAnimation CRYSTAL_RAIN_ANIM = RawAnimation.begin()
            .thenPlay("animation.immortal_cultivation_mod.kongming_beetle.crystal_rain");
    private static final RawAnimation TELEPORT_ANIM = RawAnimation.begin()
            .thenPlay("animation.immortal_cultivation_mod.kongming_beetle.teleport");
    private static final RawAnimation DEATH_ANIM = RawAnimation.begin()
            .thenPlayAndHold("animation.immortal_cultivation_mod.kongming_beetle.death");

    /**
     * The clip length, 2.0 s here, equals the last key of each curve; the idle and walk clips pass
     * true and the move clips pass false.
     */
    private static final BoneHitboxAnimation.Clip IDLE_HITBOX = BoneHitboxAnimation.clip(2.0F, true,
            BoneHitboxAnimation.positionAndRotation("body",
                    BoneHitboxAnimation.ZERO, BoneHitboxAnimation.ZERO, BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO, BoneHitboxAnimation.curve(0.0F, 0.0F, 1.0F, 0.2F, 2.0F, 0.0F),
                    BoneHitboxAnimation.ZERO),
            BoneHitboxAnimation.rotation("crystal_cluster", BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, -4.0F, 1.0F, 4.0F, 2.0F, -4.0F), BoneHitboxAnimation.ZERO));
    /**
     * The leg curves alternate in sign between neighbouring legs and between the left and right
     * side, and each returns to its start value at 0.8 s.
     */
    private static final BoneHitboxAnimation.Clip WALK_HITBOX = BoneHitboxAnimation.clip(0.8F, true,
            BoneHitboxAnimation.positionAndRotation("body",
                    BoneHitboxAnimation.ZERO, BoneHitboxAnimation.ZERO, BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, 0.0F, 0.2F, 0.35F, 0.4F, 0.0F, 0.6F, 0.35F, 0.8F, 0.0F),
                    BoneHitboxAnimation.ZERO),
            BoneHitboxAnimation.rotation("front_left_leg", BoneHitboxAnimation.ZERO, BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, 24.0F, 0.4F, -24.0F, 0.8F, 24.0F)),
            BoneHitboxAnimation.rotation("front_right_leg", BoneHitboxAnimation.ZERO, BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, -24.0F, 0.4F, 24.0F, 0.8F, -24.0F)),
            BoneHitboxAnimation.rotation("mid_left_leg", BoneHitboxAnimation.ZERO, BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, -20.0F, 0.4F, 20.0F, 0.8F, -20.0F)),
            BoneHitboxAnimation.rotation("mid_right_leg", BoneHitboxAnimation.ZERO, BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, 20.0F, 0.4F, -20.0F, 0.8F, 20.0F)),
            BoneHitboxAnimation.rotation("back_left_leg", BoneHitboxAnimation.ZERO, BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, 24.0F, 0.4F, -24.0F, 0.8F, 24.0F)),
            BoneHitboxAnimation.rotation("back_right_leg", BoneHitboxAnimation.ZERO, BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, -24.0F, 0.4F, 24.0F, 0.8F, -24.0F)));
    /**
     * The mandibles close between 0.45 s and 1.1 s and hold there; 1.1 s is 22 elapsed ticks, the
     * same tick on which tickRiftClamp triggers the collapse (10 ticks left of 32).
     */
    private static final BoneHitboxAnimation.Clip RIFT_HITBOX = BoneHitboxAnimation.clip(1.6F, false,
            BoneHitboxAnimation.rotation("left_mandible", BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, 0.0F, 0.45F, -38.0F, 1.1F, -38.0F, 1.6F, 0.0F),
                    BoneHitboxAnimation.ZERO),
            BoneHitboxAnimation.rotation("right_mandible", BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, 0.0F, 0.45F, 38.0F, 1.1F, 38.0F, 1.6F, 0.0F),
                    BoneHitboxAnimation.ZERO));
    /**
     * The crystal cluster turns to 180 at 1.1 s, which is 22 elapsed ticks, the tick on which
     * launchCrystalRain fires (20 ticks left of 42).
     */
    private static final BoneHitboxAnimation.Clip CRYSTAL_HITBOX = BoneHitboxAnimation.clip(2.1F, false,
            BoneHitboxAnimation.rotation("body",
                    BoneHitboxAnimation.curve(0.0F, 0.0F, 0.25F, -5.0F, 0.5F, 5.0F, 0.75F, -5.0F, 1.0F, 5.0F,
                            1.3F, 0.0F),
                    BoneHitboxAnimation.ZERO, BoneHitboxAnimation.ZERO),
            BoneHitboxAnimation.rotation("crystal_cluster", BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, 0.0F, 1.1F, 180.0F, 2.1F, 360.0F), BoneHitboxAnimation.ZERO));
    /**
     * All three root curves start and end at 1.0 and hold between 0.35 and 0.45 s; that window
     * contains the 0.4 s mark (8 of 16 ticks elapsed) at which tickTeleport moves the beetle.
     */
    private static final BoneHitboxAnimation.Clip TELEPORT_HITBOX = BoneHitboxAnimation.clip(0.8F, false,
            BoneHitboxAnimation.scaleAndRotation("root", BoneHitboxAnimation.ZERO, BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO, BoneHitboxAnimation.curve(0.0F, 1.0F, 0.35F, 0.08F, 0.45F, 0.08F,
                            0.8F, 1.0F),
                    BoneHitboxAnimation.curve(0.0F, 1.0F, 0.35F, 1.18F, 0.45F, 1.18F, 0.8F, 1.0F),
                    BoneHitboxAnimation.curve(0.0F, 1.0F, 0.35F, 1.0F, 0.45F, 1.0F, 0.8F, 1.0F)));

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    private final ModelBonePartEntity<KongmingBeetleEntity> bodyPart;
    private final ModelBonePartEntity<KongmingBeetleEntity> headPart;
    private final ModelBonePartEntity<KongmingBeetleEntity> crystalPart;
    private final ModelBonePartEntity<KongmingBeetleEntity> leftShellPart;
    private final ModelBonePartEntity<KongmingBeetleEntity> rightShellPart;
    private final ModelBonePartEntity<KongmingBeetleEntity> frontLeftLegPart;
    private final ModelBonePartEntity<KongmingBeetleEntity> frontRightLegPart;
    private final ModelBonePartEntity<KongmingBeetleEntity> midLeftLegPart;
    private final ModelBonePartEntity<KongmingBeetleEntity> midRightLegPart;
    private final ModelBonePartEntity<KongmingBeetleEntity> backLeftLegPart;
    private final ModelBonePartEntity<KongmingBeetleEntity> backRightLegPart;
    /**
     * Holds the same eleven parts in a fixed order; m_20234_ numbers the parts in this order and
     * getParts exposes this array.
     */
    private final ModelBonePartEntity<?>[] boneParts;

    /**
     * Cooldowns are counted in m_8107_ calls, are saved to NBT, and do not count down while
     * BeastDazeControl blocks moves.
     */
    private int riftCooldown;
    private int crystalRainCooldown;
    private int teleportCooldown;
    /**
     * Set by a damaging hit and used on the next decision tick, either starting a teleport or
     * being cleared when no spot is found.
     */
    private boolean teleportRequested;
    /**
     * Chosen when the teleport starts, checked again at its midpoint, and cleared by tickTeleport
     * or finishAction.
     */
    private Vec3 teleportDestination;
    private DamageSource lastExplosionDamageSource;
    /**
     * Starts at Long.MIN_VALUE so that the first explosion can never match a real game time.
     */
    private long lastExplosionDamageTick = Long.MIN_VALUE;

    public KongmingBeetleEntity(EntityType<? extends KongmingBeetleEntity> type, Level level) {
        super(type, level);
        // Each part is named after a model bone that updateBoneHitboxes positions; the two floats
        // are that part's size.
        bodyPart = new ModelBonePartEntity<>(this, "body", 1.45F, 0.72F);
        headPart = new ModelBonePartEntity<>(this, "head", 0.86F, 0.58F);
        crystalPart = new ModelBonePartEntity<>(this, "crystal_cluster", 0.62F, 0.62F);
        leftShellPart = new ModelBonePartEntity<>(this, "left_shell", 0.76F, 0.62F);
        rightShellPart = new ModelBonePartEntity<>(this, "right_shell", 0.76F, 0.62F);
        frontLeftLegPart = new ModelBonePartEntity<>(this, "front_left_leg", 0.62F, 0.25F);
        frontRightLegPart = new ModelBonePartEntity<>(this, "front_right_leg", 0.62F, 0.25F);
        midLeftLegPart = new ModelBonePartEntity<>(this, "mid_left_leg", 0.66F, 0.25F);
        midRightLegPart = new ModelBonePartEntity<>(this, "mid_right_leg", 0.66F, 0.25F);
        backLeftLegPart = new ModelBonePartEntity<>(this, "back_left_leg", 0.62F, 0.25F);
        backRightLegPart = new ModelBonePartEntity<>(this, "back_right_leg", 0.62F, 0.25F);
        boneParts = new ModelBonePartEntity[] {
                bodyPart, headPart, crystalPart, leftShellPart, rightShellPart,
                frontLeftLegPart, frontRightLegPart, midLeftLegPart, midRightLegPart,
                backLeftLegPart, backRightLegPart };
        // getAndAdd reserves boneParts.length + 1 consecutive numbers (12 here); the beetle takes
        // the first and the override of m_20234_ gives the 11 parts the next ones in array order.
        m_20234_(f_19843_.getAndAdd(boneParts.length + 1) + 1);
        f_19811_ = true;
        f_21364_ = 180;
        // Places the parts once here, so they sit at the model pose before the first tick runs.
        updateBoneHitboxes();
    }

    /**
     * Keeps the part numbers tied to the beetle's own number: with id 100 the parts get 101 to
     * 111.
     */
    @Override
    public void m_20234_(int id) {
        super.m_20234_(id);
        // The null check covers calls made before the constructor has filled boneParts.
        if (boneParts != null) {
            for (int index = 0; index < boneParts.length; index++) {
                boneParts[index].m_20234_(id + index + 1);
            }
        }
    }

    /**
     * The movement value set here is BASE_MOVE_SPEED, the same value m_7378_ restores for a beetle
     * that is not enraged.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 1200.0D)
                .m_22268_(Attributes.f_22281_, 90.0D)
                .m_22268_(Attributes.f_22284_, 22.0D)
                .m_22268_(Attributes.f_22285_, 12.0D)
                .m_22268_(Attributes.f_22279_, BASE_MOVE_SPEED)
                .m_22268_(Attributes.f_22277_, 42.0D)
                .m_22268_(Attributes.f_22278_, 0.85D);
    }

    /**
     * Runs the generic Mob check first, then the extra rules, then asks for a supporting floor and
     * for the feet and head blocks to pass the m_6425_ / m_76178_ test.
     */
    public static boolean checkKongmingSpawnRules(EntityType<KongmingBeetleEntity> type, ServerLevelAccessor level,
                                                  MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        if (!Mob.m_217057_(type, level, spawnType, pos, random)) return false;
        // Spawner, spawn egg and command spawns skip this test; any other spawn type fails when
        // the block is above m_5736_() minus 10, or when the random draw is not zero.
        if (spawnType != MobSpawnType.SPAWNER && spawnType != MobSpawnType.SPAWN_EGG
                && spawnType != MobSpawnType.COMMAND
                && (pos.m_123342_() > level.m_5736_() - 10 || random.m_188503_(5) != 0)) return false;

        BlockPos floor = pos.m_7495_();
        return level.m_8055_(floor).m_60783_(level, floor, Direction.UP)
                && level.m_6425_(pos).m_76178_()
                && level.m_6425_(pos.m_7494_()).m_76178_();
    }

    /**
     * Lower numbers are higher priority; the melee goal's hits pass through m_7327_, which starts
     * the bite.
     */
    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0D, true));
        f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.68D));
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 14.0F));
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        // Uses the same Player or CultivationNpc filter as canUseAbilityOn, so any target picked
        // here can also receive the moves.
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, LivingEntity.class, true,
                target -> target instanceof Player || target instanceof CultivationNpc));
    }

    /**
     * Registers the defaults that the getters read: no action, zero ticks, not enraged.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(ACTION_STATE, ACTION_NONE);
        f_19804_.m_135372_(ACTION_TICKS, 0);
        f_19804_.m_135372_(ENRAGED, false);
    }

    /**
     * Positions the hitboxes on both sides, then only draws particles; it keeps the case where
     * f_46443_ is set, while m_8107_ keeps the case where it is clear.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        updateBoneHitboxes();
        if (!m_9236_().f_46443_ || !m_6084_()) return;
        // Every fourth tick adds one mote on a circle around the beetle; the angle steps by
        // f_19797_ times 0.18, or 0.33 and a wider 0.95 radius when enraged, so the ring turns
        // faster.
        if ((f_19797_ & 3) == 0) {
            double orbit = f_19797_ * (isEnraged() ? 0.33D : 0.18D);
            double radius = isEnraged() ? 0.95D : 0.72D;
            m_9236_().m_7106_(ModParticles.METHOD_QI_YIN.get(),
                    m_20185_() + Math.cos(orbit) * radius,
                    m_20186_() + 0.72D + Math.sin(orbit * 0.5D) * 0.2D,
                    m_20189_() + Math.sin(orbit) * radius, 0.0D, 0.012D, 0.0D);
        }
        // On even ticks while enraged, adds extra particles at random points within 0.9 of the
        // center on each horizontal axis.
        if (isEnraged() && (f_19797_ & 1) == 0) {
            m_9236_().m_7106_(ParticleTypes.f_123789_,
                    m_20185_() + (f_19796_.m_188500_() - 0.5D) * 1.8D,
                    m_20186_() + 0.25D + f_19796_.m_188500_() * 0.9D,
                    m_20189_() + (f_19796_.m_188500_() - 0.5D) * 1.8D,
                    0.0D, 0.02D, 0.0D);
        }
    }

    /**
     * Server-side decision loop: dazed handling first, then cooldowns and the enrage check, then
     * the running action, and only when idle the choice of a new move.
     */
    @Override
    public void m_8107_() {
        super.m_8107_();
        if (m_9236_().f_46443_ || !m_6084_()) return;
        // While dazed, any running action is ended at once and a pending teleport request is
        // dropped, so nothing resumes after the daze.
        if (BeastDazeControl.blocksMoves(this)) {
            finishAction(getActionState());
            teleportRequested = false;
            return;
        }

        decrementCooldowns();
        // With 1200 base max health the threshold is 420; the isEnraged check makes the switch
        // happen once.
        if (!isEnraged() && m_21223_() <= m_21233_() * 0.35F) enterEnragedState();
        // A running action takes the whole tick, so no new move can start until finishAction
        // resets the state.
        if (getActionState() != ACTION_NONE) {
            tickCurrentAction();
            return;
        }
        // New moves are considered only one tick in six, and adding m_19879_() shifts which tick
        // that is for each beetle.
        if ((f_19797_ + m_19879_()) % 6 != 0) return;

        LivingEntity target = m_5448_();
        if (!canUseAbilityOn(target)) return;
        double distanceSquared = m_20280_(target);
        // A pending teleport wins over the other moves; teleportRequested is cleared whether or
        // not a spot is found, so one hit gives one attempt.
        if (teleportRequested && teleportCooldown <= 0) {
            Vec3 destination = findTeleportDestination(target);
            if (destination != null) {
                teleportDestination = destination;
                teleportRequested = false;
                teleportCooldown = isEnraged() ? 75 : 120;
                beginAction(ACTION_TELEPORT, TELEPORT_TICKS);
                return;
            }
            teleportRequested = false;
        }
        // Squared distance between 4 and 72.25 means 2 to 8.5 blocks; the rift also needs the
        // m_142582_ check to pass and a 28% roll.
        if (riftCooldown <= 0 && distanceSquared >= 4.0D && distanceSquared <= 72.25D
                && m_142582_(target) && f_19796_.m_188501_() < 0.28F) {
            riftCooldown = isEnraged() ? 78 : 120;
            beginAction(ACTION_RIFT, RIFT_TICKS);
        } else if (crystalRainCooldown <= 0 && distanceSquared >= 9.0D && distanceSquared <= 256.0D
                && m_142582_(target) && f_19796_.m_188501_() < 0.24F) {
            // Reached only when the rift was not chosen: 3 to 16 blocks (squared 9 to 256), the
            // m_142582_ check and a 24% roll; enraged cooldowns are shorter.
            crystalRainCooldown = isEnraged() ? 105 : 155;
            beginAction(ACTION_CRYSTAL_RAIN, CRYSTAL_RAIN_TICKS);
        }
    }

    private void decrementCooldowns() {
        if (riftCooldown > 0) riftCooldown--;
        if (crystalRainCooldown > 0) crystalRainCooldown--;
        if (teleportCooldown > 0) teleportCooldown--;
    }

    /**
     * Reads the tick count before the handler runs, so each handler sees counts from the start
     * value down to 1. A 32-tick rift calls tickRiftClamp with 32, 31, ... 1 and then ends.
     */
    private void tickCurrentAction() {
        int ticks = getActionTicks();
        byte action = getActionState();
        LivingEntity target = m_5448_();
        // Stops pathing and keeps only 20% of horizontal motion each tick, so the beetle stays
        // almost still during a move while vertical motion is kept.
        m_21573_().m_26573_();
        Vec3 motion = m_20184_();
        m_20334_(motion.f_82479_ * 0.2D, motion.f_82480_, motion.f_82481_ * 0.2D);
        // Turns toward a valid target each tick so the move keeps facing it.
        if (canUseAbilityOn(target)) m_21391_(target, 28.0F, 28.0F);

        if (m_9236_() instanceof ServerLevel level) {
            switch (action) {
                case ACTION_RIFT -> tickRiftClamp(level, target, ticks);
                case ACTION_CRYSTAL_RAIN -> tickCrystalRain(level, target, ticks);
                case ACTION_TELEPORT -> tickTeleport(level, ticks);
                default -> {
                }
            }
        }
        // The action ends on the tick that sees 1; beginAction's minimum of 1 makes sure this
        // branch is reached.
        if (ticks <= 1) finishAction(action);
        else f_19804_.m_135381_(ACTION_TICKS, ticks - 1);
    }

    /**
     * The two rifts sit on a line across the beetle-to-target direction and close in on the target
     * as the ticks run down, then collapse on the tick that sees 10.
     */
    private void tickRiftClamp(ServerLevel level, LivingEntity target, int ticks) {
        if (!canUseAbilityOn(target)) return;
        Vec3 center = target.m_20191_().m_82399_();
        Vec3 toTarget = center.m_82546_(m_20191_().m_82399_());
        // Rotating the flat direction a quarter turn gives the sideways axis; when beetle and
        // target share a column it falls back to +X.
        Vec3 right = new Vec3(-toTarget.f_82481_, 0.0D, toTarget.f_82479_);
        if (right.m_82556_() < 1.0E-3D) right = new Vec3(1.0D, 0.0D, 0.0D);
        right = right.m_82541_();
        // Separation falls from 2.25 at 32 ticks to 1.125 at 16 and 0.703 at the collapse tick;
        // below 8 ticks the 0.25 floor holds it at 0.5625.
        double separation = Math.max(0.25D, ticks / 32.0D) * 2.25D;
        Vec3 leftRift = center.m_82549_(right.m_82490_(separation));
        Vec3 rightRift = center.m_82546_(right.m_82490_(separation));
        emitVerticalRift(level, leftRift, target.m_20206_() + 0.45D);
        emitVerticalRift(level, rightRift, target.m_20206_() + 0.45D);
        Vec3 pull = center.m_82546_(target.m_20191_().m_82399_());
        target.m_20256_(target.m_20184_().m_82490_(0.45D).m_82549_(pull.m_82490_(0.25D)));
        // The collapse uses this tick's target center, so it lands where the target now stands.
        if (ticks == 10) performRiftCollapse(level, center);
    }

    /**
     * Hits every valid entity in a box 2.6 wide, 1.8 tall and 2.6 deep on each side of center, not
     * only the current target.
     */
    private void performRiftCollapse(ServerLevel level, Vec3 center) {
        AABB area = new AABB(center, center).m_82377_(2.6D, 1.8D, 2.6D);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area, this::canUseAbilityOn)) {
            // Each entity is checked on its own, so a forcefield between the beetle and one entity
            // spares only that entity.
            if (damageAcrossForcefield(target, RIFT_DAMAGE)) {
                target.m_6469_(m_269291_().m_269333_(this), RIFT_DAMAGE);
                Vec3 pull = center.m_82546_(target.m_20191_().m_82399_());
                if (pull.m_82556_() > 1.0E-3D) {
                    // Keeps 20% of the entity's motion and adds a 0.78 push toward the center; the
                    // check skips entities whose box center is already at the center, where there
                    // is no direction to normalize.
                    target.m_20256_(target.m_20184_().m_82490_(0.2D).m_82549_(pull.m_82541_().m_82490_(0.78D)));
                }
                // After the hit, TECHNIQUE_SLOW (level 4, 32 ticks) and DAZE (12 ticks) are
                // applied.
                target.m_7292_(new MobEffectInstance(ModEffects.TECHNIQUE_SLOW.get(), 32, 4, false, true, true));
                target.m_7292_(new MobEffectInstance(ModEffects.DAZE.get(), 12, 0, false, true, true));
            }
        }
        // Breaks blocks around the collapse through BeastMoveBlockBreaker after the damage is
        // dealt.
        BeastMoveBlockBreaker.breakSphere(level, this, center, 2.4D, 1.6D, 24, 5.0F);
        level.m_8767_(ParticleTypes.f_123789_, center.f_82479_, center.f_82480_, center.f_82481_,
                65, 1.6D, 1.0D, 1.6D, 0.42D);
        level.m_8767_(ModParticles.METHOD_QI_YIN.get(), center.f_82479_, center.f_82480_, center.f_82481_,
                36, 1.2D, 0.8D, 1.2D, 0.13D);
        level.m_5594_(null, BlockPos.m_274446_(center), GameApi.soundValue(SoundEvents.f_12377_),
                SoundSource.HOSTILE, 1.2F, 0.62F);
    }

    /**
     * With 42 starting ticks, charge particles appear on each even count from 42 down to 28 (8
     * bursts); the sound plays at 27 and the crystals launch at 20.
     */
    private void tickCrystalRain(ServerLevel level, LivingEntity target, int ticks) {
        Vec3 shell = m_20182_().m_82520_(0.0D, 1.05D, 0.0D);
        if (ticks >= 27 && ticks % 2 == 0) {
            level.m_8767_(ModParticles.METHOD_QI_YIN.get(), shell.f_82479_, shell.f_82480_, shell.f_82481_,
                    10, 0.72D, 0.25D, 0.72D, 0.06D);
            level.m_8767_(ParticleTypes.f_123809_, shell.f_82479_, shell.f_82480_, shell.f_82481_,
                    8, 0.55D, 0.2D, 0.55D, 0.18D);
        }
        if (ticks == 27) level.m_5594_(null, m_20183_(), SoundEvents.f_144243_, SoundSource.HOSTILE, 1.3F, 0.52F);
        // The target is checked again at launch, so a target that died or changed during the
        // charge gets no crystals.
        if (ticks == 20 && canUseAbilityOn(target)) launchCrystalRain(level, target);
    }

    private void launchCrystalRain(ServerLevel level, LivingEntity target) {
        // Each crystal spawns above the target and is aimed at a random spot around the target's
        // feet, raised by 35% of its height.
        int count = 4 + f_19796_.m_188503_(5);
        Vec3 center = target.m_20182_();
        for (int index = 0; index < count; index++) {
            double angle = f_19796_.m_188500_() * 6.2831854820251465D;
            // The first crystal has radius zero and falls from straight above the target; the rest
            // spread from 0.7 blocks outward.
            double radius = index == 0 ? 0.0D : 0.7D + f_19796_.m_188500_() * 2.6D;
            double x = center.f_82479_ + Math.cos(angle) * radius;
            // Height is 5 blocks above center plus a random term scaled by 3, and the rift effect
            // is drawn 0.4 above the spawn point.
            double y = center.f_82480_ + 5.0D + f_19796_.m_188500_() * 3.0D;
            double z = center.f_82481_ + Math.sin(angle) * radius;
            Vec3 rift = new Vec3(x, y + 0.4D, z);
            emitVerticalRift(level, rift, 1.1D);
            KongmingCrystalProjectileEntity projectile = new KongmingCrystalProjectileEntity(level, this);
            projectile.m_6034_(x, y, z);
            // Horizontal aim jitter is a random term centered on zero and scaled by 2.2 on each
            // axis.
            Vec3 aim = center.m_82520_((f_19796_.m_188500_() - 0.5D) * 2.2D, target.m_20206_() * 0.35D,
                    (f_19796_.m_188500_() - 0.5D) * 2.2D);
            Vec3 direction = aim.m_82546_(projectile.m_20182_());
            projectile.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, 0.95F, 4.0F);
            level.m_7967_(projectile);
        }
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12417_, SoundSource.HOSTILE, 1.0F, 0.62F);
    }

    /**
     * Counts from 16: while ticks are 9 or more the particle spread shrinks sideways, ticks 8
     * moves the beetle, and the remaining ticks only finish the animation.
     */
    private void tickTeleport(ServerLevel level, int ticks) {
        Vec3 center = m_20191_().m_82399_();
        if (ticks >= 9) {
            // The sideways spread factor is 1.0 at 16 ticks and 0.125 at 9; the 0.05 floor keeps
            // it from reaching zero.
            double squeeze = Math.max(0.05D, (ticks - 8) / 8.0D);
            level.m_8767_(ParticleTypes.f_123789_, center.f_82479_, center.f_82480_, center.f_82481_,
                    12, 0.55D * squeeze, 0.55D, 0.55D * squeeze, 0.08D);
        }
        if (ticks != 8 || teleportDestination == null) return;
        // The forcefield route and free space are checked again here because the world may have
        // changed since findTeleportDestination; if either fails the destination is dropped and
        // the beetle stays.
        if (CenterEffectSupport.isForcefieldRouteBlocked(this, center, teleportDestination)
                || !canOccupy(level, teleportDestination)) {
            teleportDestination = null;
            return;
        }
        Vec3 old = m_20182_();
        m_6021_(teleportDestination.f_82479_, teleportDestination.f_82480_, teleportDestination.f_82481_);
        emitVerticalRift(level, old.m_82520_(0.0D, 0.55D, 0.0D), 1.75D);
        emitVerticalRift(level, teleportDestination.m_82520_(0.0D, 0.55D, 0.0D), 1.75D);
        level.m_5594_(null, m_20183_(), SoundEvents.f_11852_, SoundSource.HOSTILE, 1.05F, 0.72F);
        teleportDestination = null;
    }

    /**
     * Looks for a spot 5 to 8 blocks to one side of the line to the target, not toward it, trying
     * up to 12 random spots and returning null if none fits.
     */
    private Vec3 findTeleportDestination(LivingEntity target) {
        Vec3 toTarget = horizontalDirectionTo(target);
        Vec3 side = new Vec3(-toTarget.f_82481_, 0.0D, toTarget.f_82479_);
        if (side.m_82556_() < 0.5D) side = new Vec3(1.0D, 0.0D, 0.0D);
        // A random choice flips the side, so the beetle can appear on either flank.
        if (f_19796_.m_188499_()) side = side.m_82490_(-1.0D);
        for (int attempt = 0; attempt < 12; attempt++) {
            double distance = 5.0D + f_19796_.m_188500_() * 3.0D;
            // The random angle stays within plus or minus 0.6 radians of the chosen side.
            double angle = (f_19796_.m_188500_() - 0.5D) * 1.2D;
            Vec3 direction = side.m_82524_((float) angle).m_82541_();
            double x = m_20185_() + direction.f_82479_ * distance;
            double z = m_20189_() + direction.f_82481_ * distance;
            int originY = m_20183_().m_123342_();
            // Scans from 2 blocks above the beetle's block down to 3 below, taking the first
            // height with a supporting floor and two blocks that pass the same m_6425_ / m_76178_
            // test as the spawn rules.
            for (int yOffset = 2; yOffset >= -3; yOffset--) {
                BlockPos feet = BlockPos.m_274561_(x, originY + yOffset, z);
                BlockPos floor = feet.m_7495_();
                if (!m_9236_().m_8055_(floor).m_60783_(m_9236_(), floor, Direction.UP)
                        || !m_9236_().m_6425_(feet).m_76178_()
                        || !m_9236_().m_6425_(feet.m_7494_()).m_76178_()) continue;
                Vec3 destination = Vec3.m_82539_(feet);
                if (canOccupy(m_9236_(), destination) && !CenterEffectSupport
                        .isForcefieldRouteBlocked(this, m_20191_().m_82399_(), destination)) {
                    return destination;
                }
            }
        }
        return null;
    }

    /**
     * The box is 1.64 wide and 1.15 tall with its base at destination, which is the block's center
     * from Vec3.m_82539_.
     */
    private boolean canOccupy(Level level, Vec3 destination) {
        AABB box = new AABB(destination.f_82479_ - 0.82D, destination.f_82480_,
                destination.f_82481_ - 0.82D, destination.f_82479_ + 0.82D,
                destination.f_82480_ + 1.15D, destination.f_82481_ + 0.82D);
        return level.m_45756_(this, box);
    }

    /**
     * Draws a column of particles centered on center and height tall, spaced from bottom to top.
     */
    private void emitVerticalRift(ServerLevel level, Vec3 center, double height) {
        // At least 5 points; taller columns get about seven points per block.
        int points = Math.max(5, Mth.m_14165_(height * 7.0D));
        for (int index = 0; index < points; index++) {
            // Dividing by points - 1 puts the first point at the bottom and the last at the top;
            // Math.max keeps the divisor at 1 or more.
            double y = center.f_82480_ - height * 0.5D + height * index / Math.max(1, points - 1);
            level.m_8767_(ModParticles.METHOD_QI_YIN.get(), center.f_82479_, y, center.f_82481_,
                    1, 0.025D, 0.02D, 0.025D, 0.0D);
            // The bit test adds the second particle on indices 0, 1, 4, 5, 8, 9 and so on, giving
            // a pattern of two on, two off.
            if ((index & 2) == 0) {
                level.m_8767_(ParticleTypes.f_123789_, center.f_82479_, y, center.f_82481_,
                        1, 0.04D, 0.02D, 0.04D, 0.01D);
            }
        }
    }

    /**
     * Returns true only when ForcefieldCenterBehavior.interceptAttackPath returns false for the
     * path between the two box centers and the given damage.
     */
    private boolean damageAcrossForcefield(LivingEntity target, float damage) {
        return !ForcefieldCenterBehavior.interceptAttackPath(this, m_20191_().m_82399_(),
                target.m_20191_().m_82399_(), damage);
    }

    /**
     * The shared gate for moves, hits and follow-up checks: a non-null target that passes
     * m_6084_(), is not this beetle, is a Player or CultivationNpc, and does not pass m_7307_.
     */
    private boolean canUseAbilityOn(LivingEntity target) {
        return target != null && target.m_6084_() && target != this
                && (target instanceof Player || target instanceof CultivationNpc)
                && !m_7307_(target);
    }

    /**
     * Returns a flat unit vector toward the target; if the target is straight above or below it
     * uses the flattened m_20154_() vector, and if that is also flat it uses +Z.
     */
    private Vec3 horizontalDirectionTo(LivingEntity target) {
        Vec3 direction = target.m_20182_().m_82546_(m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        if (direction.m_82556_() < 1.0E-3D) direction = m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
        return direction.m_82556_() < 1.0E-3D ? new Vec3(0.0D, 0.0D, 1.0D) : direction.m_82541_();
    }

    /**
     * Sets the synced flag first so that later checks in the same tick see the enraged values,
     * then raises movement speed and plays a one-time burst of particles and sound.
     */
    private void enterEnragedState() {
        f_19804_.m_135381_(ENRAGED, true);
        AttributeInstance movement = m_21051_(Attributes.f_22279_);
        if (movement != null) movement.m_22100_(ENRAGED_MOVE_SPEED);
        if (m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ModParticles.METHOD_QI_YIN.get(), m_20185_(), m_20186_() + 0.65D, m_20189_(),
                    90, 1.3D, 0.8D, 1.3D, 0.2D);
            level.m_8767_(ParticleTypes.f_123789_, m_20185_(), m_20186_() + 0.65D, m_20189_(),
                    75, 1.25D, 0.85D, 1.25D, 0.32D);
            level.m_5594_(null, m_20183_(), SoundEvents.f_215769_, SoundSource.HOSTILE, 0.9F, 1.55F);
        }
    }

    /**
     * Refuses to attack while dazed or during any action, so a bite cannot restart itself or cut
     * into another move.
     */
    @Override
    public boolean m_7327_(Entity entity) {
        if (BeastDazeControl.blocksMoves(this) || getActionState() != ACTION_NONE) return false;
        boolean hurt = super.m_7327_(entity);
        // The bite starts only after a hit lands; it has no handler in tickCurrentAction, so it
        // only holds the beetle still for 12 ticks.
        if (hurt) beginAction(ACTION_BITE, BITE_TICKS);
        return hurt;
    }

    /**
     * Damage is changed in this order: duplicate explosion filter, projectile or weak-point
     * scaling, a chance to deflect, the base damage call, then effects and a chance to request a
     * teleport.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (source.m_269533_(DamageTypeTags.f_268415_)) {
            long time = m_9236_().m_46467_();
            // A second call with the same source object in the same game tick returns false, so
            // one explosion source applies at most once per tick.
            if (source == lastExplosionDamageSource && time == lastExplosionDamageTick) return false;
            lastExplosionDamageSource = source;
            lastExplosionDamageTick = time;
        }
        Entity direct = source.m_7640_();
        boolean projectile = direct instanceof Projectile;
        // Checked for all damage, so a melee hit from above and behind also counts as hitting the
        // back crystal.
        boolean weakPoint = isBackCrystalHit(source);
        if (projectile) {
            // A projectile hitting the back crystal does 1.35 times damage, or 1.55 when enraged;
            // for example a 20-damage arrow becomes 27 or 31.
            if (weakPoint) amount *= isEnraged() ? 1.55F : 1.35F;
            else {
                // A projectile hitting the shell keeps 45% (70% when enraged), so that 20-damage
                // arrow deals 9 or 14.
                amount *= isEnraged() ? 0.70F : 0.45F;
                // With a 22% chance (12% when enraged) the shell deflects the projectile: it is
                // pushed away and the method returns false, so the reduced amount is never
                // applied.
                if (f_19796_.m_188501_() < (isEnraged() ? 0.12F : 0.22F)) {
                    redirectProjectile((Projectile) direct);
                    shellImpactVfx(source, true);
                    return false;
                }
            }
        } else if (weakPoint) {
            amount *= isEnraged() ? 1.45F : 1.25F;
        }
        // The base call uses the scaled amount; the impact effect and teleport roll happen only if
        // it reports a hit, on the server, while the beetle still passes m_6084_().
        boolean hurt = super.m_6469_(source, amount);
        if (hurt && !m_9236_().f_46443_ && m_6084_()) {
            shellImpactVfx(source, false);
            // A damaging hit has a 22% chance to set teleportRequested when not dazed and off
            // cooldown; m_8107_ uses the request on its next decision tick.
            if (!BeastDazeControl.blocksMoves(this) && teleportCooldown <= 0
                    && f_19796_.m_188501_() < 0.22F) {
                teleportRequested = true;
            }
        }
        return hurt;
    }

    /**
     * Counts a hit as on the back crystal when its origin is high enough and comes from behind the
     * beetle's facing.
     */
    private boolean isBackCrystalHit(DamageSource source) {
        Entity sourceEntity = source.m_7639_();
        Entity direct = source.m_7640_();
        Vec3 origin = sourceEntity != null ? sourceEntity.m_20191_().m_82399_()
                : direct != null ? direct.m_20191_().m_82399_() : null;
        // Uses the center of sourceEntity, or of direct when sourceEntity is null; with neither,
        // or with an origin below 45% of the beetle's height, it is not a crystal hit.
        if (origin == null || origin.f_82480_ < m_20186_() + m_20206_() * 0.45D) return false;
        Vec3 forward = m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
        Vec3 incoming = origin.m_82546_(m_20191_().m_82399_()).m_82542_(1.0D, 0.0D, 1.0D);
        // A dot product under -0.3 means the origin is more than about 107 degrees from the
        // facing, on the horizontal plane; either vector being nearly zero rules the hit out.
        return forward.m_82556_() > 1.0E-3D && incoming.m_82556_() > 1.0E-3D
                && forward.m_82541_().m_82526_(incoming.m_82541_()) < -0.3D;
    }

    /**
     * Turns the projectile 0.65 radians one way or the other, keeps 72% of its speed, adds 0.12
     * upward, and moves it out along its new path so it leaves the shell.
     */
    private void redirectProjectile(Projectile projectile) {
        Vec3 movement = projectile.m_20184_();
        // A projectile that is almost still has no direction to turn and is left alone.
        if (movement.m_82556_() < 1.0E-3D) return;
        float turn = f_19796_.m_188499_() ? 0.65F : -0.65F;
        Vec3 redirected = movement.m_82524_(turn).m_82490_(0.72D).m_82520_(0.0D, 0.12D, 0.0D);
        projectile.m_20256_(redirected);
        projectile.m_6034_(projectile.m_20185_() + redirected.f_82479_ * 0.35D,
                projectile.m_20186_() + 0.12D, projectile.m_20189_() + redirected.f_82481_ * 0.35D);
    }

    /**
     * Spawns particles at the direct entity's center, or the beetle's center when there is none;
     * deflections get more particles than normal hits.
     */
    private void shellImpactVfx(DamageSource source, boolean redirected) {
        if (!(m_9236_() instanceof ServerLevel level)) return;
        Entity direct = source.m_7640_();
        Vec3 point = direct == null ? m_20191_().m_82399_() : direct.m_20191_().m_82399_();
        for (int copy = 0; copy < 4; copy++) {
            // The four copies sit at offsets -0.18, -0.06, 0.06 and 0.18, moved in opposite
            // directions on x and z so they form a short diagonal.
            double offset = (copy - 1.5D) * 0.12D;
            level.m_8767_(ModParticles.METHOD_QI_YIN.get(), point.f_82479_ + offset,
                    point.f_82480_ + f_19796_.m_188500_() * 0.18D, point.f_82481_ - offset,
                    redirected ? 5 : 3, 0.12D, 0.12D, 0.12D, 0.02D);
        }
        level.m_8767_(ParticleTypes.f_123789_, point.f_82479_, point.f_82480_, point.f_82481_,
                redirected ? 18 : 9, 0.28D, 0.24D, 0.28D, 0.08D);
    }

    /**
     * Does nothing while dazed; otherwise stops pathing and writes the action and its countdown,
     * at least 1 so that tickCurrentAction always reaches its end check.
     */
    private void beginAction(byte action, int ticks) {
        if (BeastDazeControl.blocksMoves(this)) return;
        m_21573_().m_26573_();
        f_19804_.m_135381_(ACTION_STATE, action);
        f_19804_.m_135381_(ACTION_TICKS, Math.max(1, ticks));
    }

    /**
     * Clears the teleport destination when a teleport ends, including when it is cut short by a
     * daze, so a stale spot cannot be reused.
     */
    private void finishAction(byte action) {
        if (action == ACTION_TELEPORT) teleportDestination = null;
        f_19804_.m_135381_(ACTION_STATE, ACTION_NONE);
        f_19804_.m_135381_(ACTION_TICKS, 0);
    }

    public byte getActionState() { return f_19804_.m_135370_(ACTION_STATE); }
    public int getActionTicks() { return f_19804_.m_135370_(ACTION_TICKS); }
    public boolean isEnraged() { return f_19804_.m_135370_(ENRAGED); }
    /**
     * getParts returns the live array of the eleven bone parts, in the order used when numbering
     * them.
     */
    @Override public boolean isMultipartEntity() { return true; }
    @Override public PartEntity<?>[] getParts() { return boneParts; }
    @Override public boolean m_6087_() { return false; }

    /**
     * Builds a pose tree each tick: root from position and m_146908_(), body under root, and every
     * other bone under body, each using its rest offset plus the current clip's motion for that
     * bone, then moves each part to a point in its bone's frame.
     */
    private void updateBoneHitboxes() {
        BoneHitboxAnimation.Clip animation = currentHitboxAnimation();
        // The same time value drives every bone, so all parts stay in step within a tick.
        float time = animation.normalizedTime(currentHitboxAnimationTime());
        ModelBoneHitboxPose root = ModelBoneHitboxPose.root(m_20182_(), m_146908_(), 0.0F, 1.0F)
                .animatedChild(animation.motion("root"), time, 0.0D, 0.0D, 0.0D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose body = root.animatedChild(animation.motion("body"), time,
                0.0D, 6.0D, 0.0D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose head = body.animatedChild(animation.motion("head"), time,
                0.0D, -1.0D, -7.0D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose crystal = body.animatedChild(animation.motion("crystal_cluster"), time,
                0.0D, 3.0D, 1.0D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose leftShell = body.animatedChild(animation.motion("left_shell"), time,
                -3.5D, 1.0D, 1.0D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose rightShell = body.animatedChild(animation.motion("right_shell"), time,
                3.5D, 1.0D, 1.0D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose frontLeft = body.animatedChild(animation.motion("front_left_leg"), time,
                -5.5D, -2.0D, -4.0D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose frontRight = body.animatedChild(animation.motion("front_right_leg"), time,
                5.5D, -2.0D, -4.0D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose midLeft = body.animatedChild(animation.motion("mid_left_leg"), time,
                -6.0D, -2.0D, 1.0D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose midRight = body.animatedChild(animation.motion("mid_right_leg"), time,
                6.0D, -2.0D, 1.0D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose backLeft = body.animatedChild(animation.motion("back_left_leg"), time,
                -5.5D, -2.0D, 6.0D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose backRight = body.animatedChild(animation.motion("back_right_leg"), time,
                5.5D, -2.0D, 6.0D, 0.0F, 0.0F, 0.0F);

        bodyPart.moveCenterTo(body.point(0.0D, -1.0D, 1.0D));
        headPart.moveCenterTo(head.point(0.0D, 0.0D, -2.0D));
        crystalPart.moveCenterTo(crystal.point(0.0D, 2.2D, 0.0D));
        leftShellPart.moveCenterTo(leftShell.point(0.0D, 0.0D, 0.0D));
        rightShellPart.moveCenterTo(rightShell.point(0.0D, 0.0D, 0.0D));
        frontLeftLegPart.moveCenterTo(frontLeft.point(-2.0D, -1.0D, 0.0D));
        frontRightLegPart.moveCenterTo(frontRight.point(2.0D, -1.0D, 0.0D));
        midLeftLegPart.moveCenterTo(midLeft.point(-2.0D, -1.0D, 0.0D));
        midRightLegPart.moveCenterTo(midRight.point(2.0D, -1.0D, 0.0D));
        backLeftLegPart.moveCenterTo(backLeft.point(-2.0D, -1.0D, 0.0D));
        backRightLegPart.moveCenterTo(backRight.point(2.0D, -1.0D, 0.0D));
    }

    /**
     * ACTION_BITE has no case and falls to the default, so during a bite the walk or idle clip is
     * chosen by how fast the beetle is moving.
     */
    private BoneHitboxAnimation.Clip currentHitboxAnimation() {
        return switch (getActionState()) {
            case ACTION_RIFT -> RIFT_HITBOX;
            case ACTION_CRYSTAL_RAIN -> CRYSTAL_HITBOX;
            case ACTION_TELEPORT -> TELEPORT_HITBOX;
            default -> m_20184_().m_165925_() > 0.002D ? WALK_HITBOX : IDLE_HITBOX;
        };
    }

    /**
     * During a move the time is the seconds elapsed since it began; rift at 10 ticks left gives
     * (32 - 10) / 20 = 1.1 s. Outside a move it is f_19797_ / 20, so looping clips follow the
     * entity's age.
     */
    private float currentHitboxAnimationTime() {
        int duration = switch (getActionState()) {
            case ACTION_BITE -> BITE_TICKS;
            case ACTION_RIFT -> RIFT_TICKS;
            case ACTION_CRYSTAL_RAIN -> CRYSTAL_RAIN_TICKS;
            case ACTION_TELEPORT -> TELEPORT_TICKS;
            default -> -1;
        };
        return duration < 0 ? f_19797_ / 20.0F : Math.max(0, duration - getActionTicks()) / 20.0F;
    }

    /**
     * Saves cooldowns and the enraged flag but not the running action or a pending teleport
     * request, so reloading starts the beetle idle.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("RiftCooldown", riftCooldown);
        tag.m_128405_("CrystalRainCooldown", crystalRainCooldown);
        tag.m_128405_("TeleportCooldown", teleportCooldown);
        tag.m_128379_("Enraged", isEnraged());
    }

    /**
     * Clamps saved cooldowns to zero or more, puts back the movement speed that matches the loaded
     * enraged flag, and clears any action state so no move is resumed.
     */
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        riftCooldown = Math.max(0, tag.m_128451_("RiftCooldown"));
        crystalRainCooldown = Math.max(0, tag.m_128451_("CrystalRainCooldown"));
        teleportCooldown = Math.max(0, tag.m_128451_("TeleportCooldown"));
        f_19804_.m_135381_(ENRAGED, tag.m_128471_("Enraged"));
        AttributeInstance movement = m_21051_(Attributes.f_22279_);
        if (movement != null) movement.m_22100_(isEnraged() ? ENRAGED_MOVE_SPEED : BASE_MOVE_SPEED);
        f_19804_.m_135381_(ACTION_STATE, ACTION_NONE);
        f_19804_.m_135381_(ACTION_TICKS, 0);
    }

    /**
     * One controller named main with a 3-tick blend chooses the animation from the same synced
     * state the server sets, with death taking priority.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "main", 3, state -> {
            if (m_21224_()) return state.setAndContinue(DEATH_ANIM);
            return switch (getActionState()) {
                case ACTION_BITE -> state.setAndContinue(BITE_ANIM);
                case ACTION_RIFT -> state.setAndContinue(RIFT_ANIM);
                case ACTION_CRYSTAL_RAIN -> state.setAndContinue(CRYSTAL_RAIN_ANIM);
                case ACTION_TELEPORT -> state.setAndContinue(TELEPORT_ANIM);
                // When no action runs, the controller's own moving check picks walk or idle, which
                // can differ from the motion test currentHitboxAnimation uses.
                default -> state.isMoving() ? state.setAndContinue(WALK_ANIM) : state.setAndContinue(IDLE_ANIM);
            };
        }));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return animationCache; }
}
