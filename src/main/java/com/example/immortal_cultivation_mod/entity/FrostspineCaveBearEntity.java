/*
 * Runs a large hostile beast as a timed action state machine with GeckoLib animation. Each tick,
 * m_8107_ counts down the move cooldowns and the timed states (fog, ridge armour buff, frenzy,
 * frozen ground). It then either advances the running action or picks a new one from the target's
 * distance. The action id and its remaining ticks live in synched data, so the animation
 * controller can read them, and each move's effects fire at fixed values of that countdown. Four
 * back ridges, tracked as a bitmask with per-ridge damage, absorb hits until they break. Broken
 * ridges, fog and frenzy all feed updateCombatAttributes, which must run again whenever one of
 * them changes.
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class FrostspineCaveBearEntity extends RealmBeastMonster implements GeoEntity {

	/**
	 * Both body dimensions are doubled: width 5.6 and height 4.4. The same factor also scales
	 * particle spreads and the ridge positions used by ridgeOffset.
	 */
	public static final float MODEL_SCALE = 2.0F;
	public static final float BODY_WIDTH = 2.8F * MODEL_SCALE;
	public static final float BODY_HEIGHT = 2.2F * MODEL_SCALE;

	/**
	 * Holds one of the ACTION_ bytes. The animation controller reads it to choose a clip, and
	 * m_8107_ reads it to decide whether a new move may start.
	 */
	private static final EntityDataAccessor<Byte> ACTION_STATE =
			SynchedEntityData.m_135353_(FrostspineCaveBearEntity.class, EntityDataSerializers.f_135027_);
	/**
	 * Counts down once per tick while an action runs. The tick methods fire their effects when it
	 * reaches specific values.
	 */
	private static final EntityDataAccessor<Integer> ACTION_TICKS =
			SynchedEntityData.m_135353_(FrostspineCaveBearEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * Bit i set means ridge i (0 front to 3 rear) is still intact. It starts at ALL_RIDGES, and
	 * breakRidge clears one bit at a time.
	 */
	private static final EntityDataAccessor<Integer> RIDGE_MASK =
			SynchedEntityData.m_135353_(FrostspineCaveBearEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Boolean> FRENZIED =
			SynchedEntityData.m_135353_(FrostspineCaveBearEntity.class, EntityDataSerializers.f_135035_);
	private static final EntityDataAccessor<Boolean> IN_FOG =
			SynchedEntityData.m_135353_(FrostspineCaveBearEntity.class, EntityDataSerializers.f_135035_);

	/**
	 * ACTION_NONE is the idle state; only while it holds does m_8107_ choose a new move or m_7327_
	 * allow a melee hit.
	 */
	public static final byte ACTION_NONE = 0;
	public static final byte ACTION_PAW_SLAM = 1;
	public static final byte ACTION_FROST_ROAR = 2;
	public static final byte ACTION_ICE_SPINE_LINE = 3;
	public static final byte ACTION_AVALANCHE_LEAP = 4;
	public static final byte ACTION_FOG = 5;
	public static final byte ACTION_RIDGE_BURST = 6;
	public static final byte ACTION_FRENZY = 7;
	public static final byte ACTION_STAGGER = 8;

	/**
	 * Action lengths in ticks, written to ACTION_TICKS. The paw slam, for example, runs 23 ticks
	 * and strikes when the count reaches 9, which is 14 ticks after it starts.
	 */
	private static final int PAW_TICKS = 23;
	private static final int ROAR_TICKS = 34;
	private static final int SPINE_TICKS = 48;
	private static final int LEAP_TICKS = 52;
	private static final int FOG_ACTION_TICKS = 18;
	private static final int BURST_TICKS = 29;
	private static final int FRENZY_ACTION_TICKS = 32;

	/**
	 * Cooldowns are set when a move starts and only let the move begin again once they are at or
	 * below zero. A frenzied paw slam uses 100 * 3 / 4 = 75. FOG_DURATION and FRENZY_DURATION are
	 * the lengths of the timed states, separate from the short action animations.
	 */
	private static final int PAW_COOLDOWN = 100;
	private static final int ROAR_COOLDOWN = 220;
	private static final int SPINE_COOLDOWN = 180;
	private static final int LEAP_COOLDOWN = 260;
	private static final int FOG_COOLDOWN = 320;
	private static final int BURST_COOLDOWN = 360;
	private static final int FOG_DURATION = 120;
	private static final int FRENZY_DURATION = 200;

	private static final int ALL_RIDGES = 0b1111;
	/**
	 * The damage each ridge can soak before breakRidge removes it; ridgeDamage is kept within 0 to
	 * this value.
	 */
	private static final float RIDGE_DURABILITY = 70.0F;
	/**
	 * The movement speed base that updateCombatAttributes multiplies by the ridge, fog and frenzy
	 * factors.
	 */
	private static final double BASE_SPEED = 0.22D;

	/**
	 * Looping clips keep running while their state holds, one-shot clips play once, and the death
	 * clip holds its last frame.
	 */
	private static final RawAnimation IDLE_ANIM = RawAnimation.begin()
			.thenLoop("animation.frostspine_cave_bear.idle");
	private static final RawAnimation WALK_ANIM = RawAnimation.begin()
			.thenLoop("animation.frostspine_cave_bear.walk");
	private static final RawAnimation RUN_ANIM = RawAnimation.begin()
			.thenLoop("animation.frostspine_cave_bear.run");
	private static final RawAnimation PAW_ANIM = RawAnimation.begin()
			.thenPlay("animation.frostspine_cave_bear.paw_slam");
	private static final RawAnimation ROAR_ANIM = RawAnimation.begin()
			.thenPlay("animation.frostspine_cave_bear.frost_roar");
	private static final RawAnimation SPINE_ANIM = RawAnimation.begin()
			.thenPlay("animation.frostspine_cave_bear.ice_spine_line");
	private static final RawAnimation LEAP_ANIM = RawAnimation.begin()
			.thenPlay("animation.frostspine_cave_bear.avalanche_leap");
	private static final RawAnimation FOG_ANIM = RawAnimation.begin()
			.thenLoop("animation.frostspine_cave_bear.fog_stalk");
	private static final RawAnimation BURST_ANIM = RawAnimation.begin()
			.thenPlay("animation.frostspine_cave_bear.ridge_burst");
	private static final RawAnimation FRENZY_ANIM = RawAnimation.begin()
			.thenPlay("animation.frostspine_cave_bear.frenzy");
	private static final RawAnimation STAGGER_ANIM = RawAnimation.begin()
			.thenPlay("animation.frostspine_cave_bear.stagger");
	private static final RawAnimation DEATH_ANIM = RawAnimation.begin()
			.thenPlayAndHold("animation.frostspine_cave_bear.death");

	private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Damage absorbed so far by each of the four ridges, indexed like the RIDGE_MASK bits.
	 */
	private final float[] ridgeDamage = new float[4];
	/**
	 * The UUIDs already struck by the current ice spine line, so each target takes at most one
	 * segment per cast.
	 */
	private final Set<UUID> spineVictims = new HashSet<>();

	/**
	 * Move cooldowns in ticks, lowered by decrementCooldowns and floored at zero.
	 */
	private int pawCooldown;
	private int roarCooldown;
	private int spineCooldown;
	private int leapCooldown;
	private int fogCooldown;
	private int burstCooldown;
	/**
	 * Countdowns for timed states; when one reaches zero its flag is cleared and the attributes
	 * are recomputed.
	 */
	private int fogTicks;
	private int ridgeArmorBuffTicks;
	private int frenzyTicks;
	/**
	 * Set once by activateFrenzy and saved, so the low-health frenzy fires only once for this
	 * entity.
	 */
	private boolean frenzyTriggered;
	/**
	 * Gives the first melee hit during a fog an extra 40 damage; it is cleared after that hit or
	 * when the fog ends.
	 */
	private boolean fogAmbushReady;

	/**
	 * Make sure each leap launches once and lands once, however many ticks it spends airborne.
	 */
	private boolean leapLaunched;
	private boolean leapImpacted;
	private Vec3 leapDirection = Vec3.f_82478_;
	/**
	 * The shared constant Vec3.f_82478_ marks "no frozen ground". tickFrozenGround compares
	 * against it by reference, so only that instance means none.
	 */
	private Vec3 frozenGroundCenter = Vec3.f_82478_;
	private int frozenGroundTicks;

	public FrostspineCaveBearEntity(EntityType<? extends FrostspineCaveBearEntity> type, Level level) {
		super(type, level);
		this.f_21364_ = 135;
		this.f_19811_ = true;
	}

	/**
	 * The values given here for f_22279_, f_22283_ and f_22284_ (BASE_SPEED, 4.0, 20.0) match what
	 * updateCombatAttributes computes with all ridges intact and no fog, frenzy or buff. That
	 * method overwrites them from these same bases.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		return Mob.m_21552_()
				.m_22268_(Attributes.f_22276_, 780.0D)
				.m_22268_(Attributes.f_22281_, 65.0D)
				.m_22268_(Attributes.f_22284_, 20.0D)
				.m_22268_(Attributes.f_22285_, 5.0D)
				.m_22268_(Attributes.f_22279_, BASE_SPEED)
				.m_22268_(Attributes.f_22283_, 4.0D)
				.m_22268_(Attributes.f_22277_, 17.0D)
				.m_22268_(Attributes.f_22278_, 0.65D);
	}

	/**
	 * Spawning first requires the general Monster check, then the face check for the upper side of
	 * the block below. Only then does it test the two blocks at pos and pos above plus the height
	 * rule. For example, y 80 passes the height test whatever m_45527_ returns, while y 40 passes
	 * only when it returns false.
	 */
	public static boolean checkSpawnRules(
			EntityType<FrostspineCaveBearEntity> type,
			ServerLevelAccessor level,
			MobSpawnType spawnType,
			BlockPos pos,
			RandomSource random
	) {
		if (!Monster.m_219019_(type, level, spawnType, pos, random)) {
			return false;
		}

		BlockPos below = pos.m_7495_();
		if (!level.m_8055_(below).m_60783_(level, below, Direction.UP)) {
			return false;
		}

		// Needs open air, and either high ground or no view of the sky
		return level.m_6425_(pos).m_76178_()
				&& level.m_6425_(pos.m_7494_()).m_76178_()
				&& (pos.m_123342_() >= 72 || !level.m_45527_(pos));
	}

	@Override
	protected void m_8099_() {
		// Goals are tried by priority number, lowest first; melee sits at 2, below floating but
		// above wandering and looking.
		this.f_21345_.m_25352_(0, new FloatGoal(this));
		this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.03D, true));
		this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.65D));
		this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 12.0F));
		this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));

		this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
		// The target filter admits only players and CultivationNpc instances, the same two kinds
		// canAttackTarget accepts, so the bear never picks other mobs.
		this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(
				this,
				LivingEntity.class,
				true,
				target -> target instanceof Player || target instanceof CultivationNpc
		));
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		// Fresh entities start idle with all four ridges intact and neither frenzied nor fogged.
		this.f_19804_.m_135372_(ACTION_STATE, ACTION_NONE);
		this.f_19804_.m_135372_(ACTION_TICKS, 0);
		this.f_19804_.m_135372_(RIDGE_MASK, ALL_RIDGES);
		this.f_19804_.m_135372_(FRENZIED, false);
		this.f_19804_.m_135372_(IN_FOG, false);
	}

	/**
	 * Purely visual. It runs only when the level's f_46443_ flag is set and m_6084_ is true, and
	 * it changes no state. Breath particles appear every 5 ticks at a point 2.9 ahead and 2.3 up,
	 * ridge particles every 10 ticks while any ridge remains, and frenzy particles every other
	 * tick.
	 */
	@Override
	public void m_8119_() {
		super.m_8119_();
		if (!this.m_9236_().f_46443_ || !this.m_6084_()) {
			return;
		}

		if ((this.f_19797_ % 5) == 0) {
			Vec3 look = this.horizontalLook();
			Vec3 muzzle = this.m_20182_().m_82549_(look.m_82490_(2.9D)).m_82520_(0.0D, 2.3D, 0.0D);
			this.m_9236_().m_7106_(ParticleTypes.f_123796_,
					muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_,
					look.f_82479_ * 0.035D, -0.008D, look.f_82481_ * 0.035D);

			if (this.hasAnyRidge() && (this.f_19797_ % 10) == 0) {
				this.m_9236_().m_7106_(ParticleTypes.f_175821_,
						this.m_20185_() + (this.f_19796_.m_188500_() - 0.5D) * 1.7D * MODEL_SCALE,
						this.m_20186_() + (1.55D + this.f_19796_.m_188500_() * 0.45D) * MODEL_SCALE,
						this.m_20189_() + (this.f_19796_.m_188500_() - 0.5D) * 2.2D * MODEL_SCALE,
						0.0D, 0.008D, 0.0D);
			}
		}

		if (this.isFrenzied() && (this.f_19797_ & 1) == 0) {
			this.m_9236_().m_7106_(ModParticles.METHOD_QI_ICE.get(),
					this.m_20185_() + (this.f_19796_.m_188500_() - 0.5D) * 2.1D * MODEL_SCALE,
					this.m_20186_() + this.f_19796_.m_188500_() * 1.5D * MODEL_SCALE,
					this.m_20189_() + (this.f_19796_.m_188500_() - 0.5D) * 2.4D * MODEL_SCALE,
					0.0D, 0.018D, 0.0D);
		}
	}

	/**
	 * Chooses and drives moves. The steps must stay in this order: cooldowns and timed states
	 * advance first, the frenzy check may start an action, and then a running action is ticked in
	 * the same call instead of a new move being picked.
	 */
	@Override
	public void m_8107_() {
		super.m_8107_();
		if (this.m_9236_().f_46443_ || !this.m_6084_()) {
			return;
		}

		// While blocksMoves reports true, any running action is cleared and cooldowns and timed
		// states stop counting, since the return comes before decrementCooldowns.
		if (BeastDazeControl.blocksMoves(this)) {
			this.finishAction();
			return;
		}

		this.decrementCooldowns();
		this.tickTimedStates();

		// Fires once, the first tick m_21223_ is at or below a quarter of m_21233_. Because
		// activateFrenzy begins ACTION_FRENZY, the check at the next step ticks that action
		// immediately.
		if (!this.frenzyTriggered && this.m_21223_() <= this.m_21233_() * 0.25F) {
			this.activateFrenzy();
		}

		if (this.getActionState() != ACTION_NONE) {
			this.tickCurrentAction();
			return;
		}

		// Pick a new move only every fifth tick, staggered per entity
		if (((this.f_19797_ + this.m_19879_()) % 5) != 0) {
			return;
		}

		LivingEntity target = this.m_5448_();
		if (!this.canAttackTarget(target)) {
			return;
		}

		// nearby counts attackable entities in the area from the bear's bounds widened by 6.0. Two
		// or more raise the odds of the area moves, burst and roar.
		double distance = this.m_20270_(target);
		int nearby = this.m_9236_().m_6443_(
				LivingEntity.class,
				this.m_20191_().m_82400_(6.0D),
				this::canAttackTarget
		).size();

		// Bands are tested from closest outward, and each band returns even if no move was ready,
		// so a close target never falls through to the far moves. At distance 3.5 with one nearby
		// target, a ready burst and a roll of 0.5, the burst is skipped and a ready paw slam
		// starts instead.
		if (distance <= 4.0D) {
			if (this.burstCooldown <= 0 && this.hasAnyRidge() && (nearby >= 2 || this.f_19796_.m_188501_() < 0.28F)) {
				this.burstCooldown = BURST_COOLDOWN;
				this.beginAction(ACTION_RIDGE_BURST, BURST_TICKS, target);
			} else if (this.pawCooldown <= 0) {
				this.pawCooldown = this.isFrenzied() ? PAW_COOLDOWN * 3 / 4 : PAW_COOLDOWN;
				this.beginAction(ACTION_PAW_SLAM, PAW_TICKS, target);
			}
			return;
		}

		// From 4 to 8 blocks: the roar is preferred, and the leap needs m_142582_ to be true for
		// the target.
		if (distance <= 8.0D) {
			if (this.roarCooldown <= 0 && (nearby >= 2 || this.f_19796_.m_188501_() < 0.38F)) {
				this.roarCooldown = ROAR_COOLDOWN;
				this.beginAction(ACTION_FROST_ROAR, ROAR_TICKS, target);
			} else if (this.leapCooldown <= 0 && this.m_142582_(target)) {
				this.leapCooldown = LEAP_COOLDOWN;
				this.beginAction(ACTION_AVALANCHE_LEAP, LEAP_TICKS, target);
			}
			return;
		}

		// From 8 to 12 blocks the fog is chosen whenever m_142582_ is false, m_21223_ is under 60%
		// of m_21233_, or a 32% roll passes. Beyond 12 no move starts and only the melee goal
		// moves the bear.
		if (distance <= 12.0D) {
			if (this.fogCooldown <= 0
					&& (!this.m_142582_(target) || this.m_21223_() < this.m_21233_() * 0.60F
					|| this.f_19796_.m_188501_() < 0.32F)) {
				this.fogCooldown = FOG_COOLDOWN;
				// activateFog sets the fog state before beginAction so the synched flag and the
				// speed boost are in place when the fog action starts.
				this.activateFog();
				this.beginAction(ACTION_FOG, FOG_ACTION_TICKS, target);
			} else if (this.spineCooldown <= 0 && this.m_142582_(target)) {
				this.spineCooldown = SPINE_COOLDOWN;
				this.beginAction(ACTION_ICE_SPINE_LINE, SPINE_TICKS, target);
			}
		}
	}

	private void decrementCooldowns() {
		if (this.pawCooldown > 0) this.pawCooldown--;
		if (this.roarCooldown > 0) this.roarCooldown--;
		if (this.spineCooldown > 0) this.spineCooldown--;
		if (this.leapCooldown > 0) this.leapCooldown--;
		if (this.fogCooldown > 0) this.fogCooldown--;
		if (this.burstCooldown > 0) this.burstCooldown--;
	}

	/**
	 * Fog particles are emitted on each tick of the fog. When the fog ends, IN_FOG and the ambush
	 * bonus are cleared together so the dodge and the bonus stop at the same tick.
	 */
	private void tickTimedStates() {
		if (this.fogTicks > 0) {
			this.fogTicks--;
			if (this.m_9236_() instanceof ServerLevel serverLevel) {
				this.emitFog(serverLevel);
			}
			if (this.fogTicks == 0) {
				this.f_19804_.m_135381_(IN_FOG, false);
				this.fogAmbushReady = false;
				this.updateCombatAttributes();
			}
		}

		// Pre-decrementing means the recompute happens exactly on the tick the count goes from 1
		// to 0, and never while it is already zero.
		if (this.ridgeArmorBuffTicks > 0 && --this.ridgeArmorBuffTicks == 0) {
			this.updateCombatAttributes();
		}

		if (this.frenzyTicks > 0 && --this.frenzyTicks == 0) {
			this.f_19804_.m_135381_(FRENZIED, false);
			this.updateCombatAttributes();
		}

		this.tickFrozenGround();
	}

	/**
	 * IN_FOG is synched because the animation controller and the dodge in m_6469_ both read it.
	 * The attributes are recomputed at once for the 1.15 speed factor.
	 */
	private void activateFog() {
		this.fogTicks = FOG_DURATION;
		this.fogAmbushReady = true;
		this.f_19804_.m_135381_(IN_FOG, true);
		this.updateCombatAttributes();
		if (this.m_9236_() instanceof ServerLevel serverLevel) {
			serverLevel.m_5594_(null, this.m_20183_(), SoundEvents.f_144204_,
					SoundSource.HOSTILE, 1.2F, 0.58F);
		}
	}

	/**
	 * The timers and flags are set even if beginAction then refuses because the bear is dazed, so
	 * frenzy still applies without its animation.
	 */
	private void activateFrenzy() {
		this.frenzyTriggered = true;
		this.frenzyTicks = FRENZY_DURATION;
		this.f_19804_.m_135381_(FRENZIED, true);
		this.updateCombatAttributes();
		this.beginAction(ACTION_FRENZY, FRENZY_ACTION_TICKS, this.m_5448_());
		if (this.m_9236_() instanceof ServerLevel serverLevel) {
			serverLevel.m_8767_(ModParticles.METHOD_QI_ICE.get(),
					this.m_20185_(), this.m_20186_() + 1.0D, this.m_20189_(),
					48, 1.15D, 0.9D, 1.15D, 0.12D);
			serverLevel.m_8767_(ParticleTypes.f_175821_,
					this.m_20185_(), this.m_20186_() + 1.0D, this.m_20189_(),
					38, 1.1D, 0.8D, 1.1D, 0.11D);
			serverLevel.m_5594_(null, this.m_20183_(), SoundEvents.f_12285_,
					SoundSource.HOSTILE, 1.5F, 0.68F);
		}
	}

	/**
	 * Does nothing while blocksMoves is true. The leap direction is captured here, once, so the
	 * jump keeps the heading it had at the start even though the target moves.
	 */
	private void beginAction(byte action, int ticks, LivingEntity target) {
		if (BeastDazeControl.blocksMoves(this)) {
			return;
		}
		this.f_19804_.m_135381_(ACTION_STATE, action);
		this.f_19804_.m_135381_(ACTION_TICKS, ticks);
		this.m_21573_().m_26573_();
		if (action == ACTION_ICE_SPINE_LINE) {
			this.spineVictims.clear();
		} else if (action == ACTION_AVALANCHE_LEAP) {
			this.leapDirection = this.horizontalDirectionTo(target);
			this.leapLaunched = false;
			this.leapImpacted = false;
		}
	}

	/**
	 * The count is read before dispatch, so each tick method sees the value from the start of this
	 * tick. A 23-tick paw slam therefore sees 23 down to 1 and then finishes.
	 */
	private void tickCurrentAction() {
		int ticks = this.getActionTicks();
		byte action = this.getActionState();
		LivingEntity target = this.m_5448_();
		this.m_21573_().m_26573_();
		// Horizontal motion is cut to 18% each tick so the bear plants itself during moves. The
		// leap is exempt because it must keep its launch velocity.
		if (action != ACTION_AVALANCHE_LEAP) {
			Vec3 motion = this.m_20184_();
			this.m_20334_(motion.f_82479_ * 0.18D, motion.f_82480_, motion.f_82481_ * 0.18D);
		}
		if (this.canAttackTarget(target) && action != ACTION_AVALANCHE_LEAP) {
			this.m_21391_(target, 30.0F, 25.0F);
		}

		if (this.m_9236_() instanceof ServerLevel serverLevel) {
			switch (action) {
				case ACTION_PAW_SLAM -> this.tickPawSlam(serverLevel, ticks);
				case ACTION_FROST_ROAR -> this.tickFrostRoar(serverLevel, ticks);
				case ACTION_ICE_SPINE_LINE -> this.tickIceSpineLine(serverLevel, ticks);
				case ACTION_AVALANCHE_LEAP -> this.tickAvalancheLeap(serverLevel, ticks);
				case ACTION_RIDGE_BURST -> this.tickRidgeBurst(serverLevel, ticks);
				case ACTION_FRENZY -> this.tickFrenzyAction(serverLevel, ticks);
				case ACTION_STAGGER -> this.m_20256_(Vec3.f_82478_);
				default -> {
				}
			}
		}

		// The count is only lowered if the action is still the same one, so a different action set
		// during dispatch keeps its fresh count.
		if (ticks <= 1) {
			this.finishAction();
		} else if (this.getActionState() == action) {
			this.f_19804_.m_135381_(ACTION_TICKS, ticks - 1);
		}
	}

	/**
	 * Frost and sound come at 15, six ticks before the strike at 9, as a wind-up. The strike area
	 * centres 1.65 ahead of the bear and 0.45 up. The 95 base becomes 109.25 when frenzied.
	 */
	private void tickPawSlam(ServerLevel level, int ticks) {
		if (ticks == 15) {
			this.emitPawFrost(level);
			level.m_5594_(null, this.m_20183_(), SoundEvents.f_12285_,
					SoundSource.HOSTILE, 1.0F, 0.82F);
		}
		if (ticks == 9) {
			Vec3 center = this.m_20182_()
					.m_82549_(this.horizontalLook().m_82490_(1.65D))
					.m_82520_(0.0D, 0.45D, 0.0D);
			for (LivingEntity target : this.targetsIn(center, 2.8D, 1.7D)) {
				if (this.damageTarget(target, this.scaledDamage(95.0F, true))) {
					target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 40, 0, false, true, true), this);
					target.m_147207_(new MobEffectInstance(ModEffects.DAZE.get(), 10, 0, false, true, true), this);
					this.knockAway(target, 1.1D, 0.16D);
				}
			}
			this.emitFrostImpact(level, center, 2.4D, 28);
			level.m_5594_(null, BlockPos.m_274446_(center), GameApi.soundValue(SoundEvents.f_11913_),
					SoundSource.HOSTILE, 1.15F, 0.76F);
		}
	}

	private void tickFrostRoar(ServerLevel level, int ticks) {
		// While ticks run from 34 down to 19, every third tick puffs breath, which gives 33, 30,
		// 27, 24 and 21, five bursts before the blast at 18.
		if (ticks > 18 && ticks % 3 == 0) {
			Vec3 mouth = this.m_20182_()
					.m_82549_(this.horizontalLook().m_82490_(1.35D))
					.m_82520_(0.0D, 1.2D, 0.0D);
			level.m_8767_(ParticleTypes.f_123796_, mouth.f_82479_, mouth.f_82480_, mouth.f_82481_,
					5, 0.32D, 0.22D, 0.32D, 0.025D);
		}
		if (ticks == 18) {
			for (LivingEntity target : this.targetsIn(this.m_20182_(), 6.0D, 3.0D)) {
				if (this.damageTarget(target, this.scaledDamage(55.0F, true))) {
					target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 60, 1, false, true, true), this);
					target.m_147207_(new MobEffectInstance(ModEffects.DAZE.get(), 6, 0, false, true, true), this);
					this.knockAway(target, 0.48D, 0.04D);
				}
			}
			// Rings at 1.0, 1.65 and so on up to 5.55: eight rings of 14 points each, spreading to
			// the roar's 6-block reach.
			for (double radius = 1.0D; radius <= 6.0D; radius += 0.65D) {
				this.emitColdMistRing(level, this.m_20182_().m_82520_(0.0D, 0.22D, 0.0D), radius, 14);
			}
			level.m_5594_(null, this.m_20183_(), SoundEvents.f_12285_,
					SoundSource.HOSTILE, 1.55F, 0.55F);
		}
	}

	private void tickIceSpineLine(ServerLevel level, int ticks) {
		// Spines erupt from near to far, one segment every four ticks
		int index = switch (ticks) {
			case 14 -> 4;
			case 18 -> 3;
			case 22 -> 2;
			case 26 -> 1;
			case 30 -> 0;
			default -> -1;
		};
		if (index < 0) {
			return;
		}

		// Segment 0 lands 2 blocks ahead and segment 4 lands 10 ahead, with the radius growing
		// from 1.25 to 1.57. The bear keeps turning toward the target during the action, so later
		// segments follow its current facing.
		Vec3 center = this.m_20182_().m_82549_(this.horizontalLook().m_82490_(2.0D + index * 2.0D));
		double radius = 1.25D + index * 0.08D;
		for (LivingEntity target : this.targetsIn(center, radius, 2.3D)) {
			// The UUID is recorded before damage is tried, so a target whose hit is refused is not
			// tried again by later segments of the same line.
			if (this.spineVictims.add(target.m_20148_()) && this.damageTarget(target, this.scaledDamage(80.0F, true))) {
				target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 40, 0, false, true, true), this);
				Vec3 motion = target.m_20184_();
				// Raises the target's vertical speed to at least 0.42 without cutting a faster
				// upward motion.
				target.m_20334_(motion.f_82479_, Math.max(0.42D, motion.f_82480_), motion.f_82481_);
			}
		}
		BeastMoveBlockBreaker.breakSphere(level, this, center.m_82520_(0.0D, 0.35D, 0.0D), 1.3D, 1.5D, 8, 5.0F);
		this.emitIceEruption(level, center, index);
		level.m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_11983_,
				SoundSource.HOSTILE, 0.95F, 0.78F + index * 0.06F);
	}

	/**
	 * Ticks 52 to 41 are a 12-tick wind-up with the bear held still and dust on even ticks. The
	 * launch happens on the first tick at or below 40.
	 */
	private void tickAvalancheLeap(ServerLevel level, int ticks) {
		if (ticks > 40) {
			this.m_20256_(Vec3.f_82478_);
			if ((ticks & 1) == 0) {
				this.emitTakeoffDust(level);
			}
			return;
		}

		if (!this.leapLaunched) {
			this.leapLaunched = true;
			this.m_20256_(this.leapDirection.m_82490_(0.64D).m_82520_(0.0D, 0.76D, 0.0D));
			this.f_19812_ = true;
			level.m_5594_(null, this.m_20183_(), SoundEvents.f_12285_,
					SoundSource.HOSTILE, 1.15F, 0.72F);
		}

		// Lands on the first tick m_20096_ is true once the count is below 34, which is at least 6
		// ticks after launch so takeoff is not mistaken for landing. Tick 15 forces the impact if
		// it never lands.
		if (!this.leapImpacted && ((this.m_20096_() && ticks < LEAP_TICKS - 18) || ticks == 15)) {
			this.avalancheImpact(level);
		}
	}

	/**
	 * Targets within 1.65 take 135 base damage, a harder knockback and a 20-tick daze. Others
	 * inside the 4 by 2.6 box take 75. Distance is measured between positions, not boxes.
	 */
	private void avalancheImpact(ServerLevel level) {
		this.leapImpacted = true;
		this.m_20256_(Vec3.f_82478_);
		for (LivingEntity target : this.targetsIn(this.m_20182_(), 4.0D, 2.6D)) {
			double distance = target.m_20182_().m_82554_(this.m_20182_());
			float damage = distance <= 1.65D ? 135.0F : 75.0F;
			if (this.damageTarget(target, this.scaledDamage(damage, true))) {
				this.knockAway(target, distance <= 1.65D ? 1.75D : 1.1D,
						distance <= 1.65D ? 0.38D : 0.18D);
				if (distance <= 1.65D) {
					target.m_147207_(new MobEffectInstance(ModEffects.DAZE.get(), 20, 0, false, true, true), this);
				}
			}
		}
		BeastMoveBlockBreaker.breakSphere(level, this, this.m_20182_().m_82520_(0.0D, 0.35D, 0.0D),
				4.0D, 2.0D, 48, 8.0F);
		// The landing spot becomes an 80-tick frozen zone that tickFrozenGround keeps applying
		// after the action ends.
		this.frozenGroundCenter = this.m_20182_();
		this.frozenGroundTicks = 80;
		this.emitFrostImpact(level, this.m_20182_(), 4.0D, 70);
		level.m_5594_(null, this.m_20183_(), GameApi.soundValue(SoundEvents.f_11913_),
				SoundSource.HOSTILE, 1.45F, 0.62F);
	}

	private void tickRidgeBurst(ServerLevel level, int ticks) {
		// Particle bursts on ticks 27, 24, 21, 18 and 15, sized 6 per intact ridge. A burst
		// started with ridges can lose them mid-action, so the minimum of 1 keeps the count
		// positive.
		if (ticks > 14 && ticks % 3 == 0) {
			level.m_8767_(ParticleTypes.f_175821_,
					this.m_20185_(), this.m_20186_() + 1.45D, this.m_20189_(),
					6 * Math.max(1, this.ridgeCount()), 0.7D, 0.35D, 0.7D, 0.03D);
		}
		if (ticks == 14) {
			for (LivingEntity target : this.targetsIn(this.m_20182_(), 5.0D, 2.7D)) {
				if (this.damageTarget(target, this.scaledDamage(65.0F, true))) {
					target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 60, 0, false, true, true), this);
					this.knockAway(target, 1.65D, 0.14D);
				}
			}
			// The burst grants +4 armour for 80 ticks. The countdown must be set before
			// updateCombatAttributes, which reads it.
			this.ridgeArmorBuffTicks = 80;
			this.updateCombatAttributes();
			int intensity = Math.max(1, this.ridgeCount());
			// Eight rings from 0.8 to 4.65, each with 3 + 2 * intensity points, so 11 with all
			// four ridges.
			for (double radius = 0.8D; radius <= 5.0D; radius += 0.55D) {
				this.emitColdMistRing(level, this.m_20182_().m_82520_(0.0D, 0.18D, 0.0D),
						radius, 3 + intensity * 2);
			}
			level.m_5594_(null, this.m_20183_(), SoundEvents.f_11983_,
					SoundSource.HOSTILE, 1.35F, 0.64F);
		}
	}

	private void tickFrenzyAction(ServerLevel level, int ticks) {
		if (ticks % 3 == 0) {
			level.m_8767_(ModParticles.METHOD_QI_ICE.get(),
					this.m_20185_(), this.m_20186_() + 0.9D, this.m_20189_(),
					8, 0.95D, 0.7D, 0.95D, 0.08D);
		}
	}

	/**
	 * Runs each tick from tickTimedStates while the zone is active. Every tick it reapplies a
	 * short 8-tick effect and multiplies targets' horizontal motion by 1.035.
	 */
	private void tickFrozenGround() {
		if (this.frozenGroundTicks <= 0 || this.frozenGroundCenter == Vec3.f_82478_) {
			return;
		}

		this.frozenGroundTicks--;
		for (LivingEntity target : this.targetsIn(this.frozenGroundCenter, 4.0D, 1.7D)) {
			target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 8, 0, false, false, true), this);
			Vec3 motion = target.m_20184_();
			target.m_20334_(motion.f_82479_ * 1.035D, motion.f_82480_, motion.f_82481_ * 1.035D);
			target.f_19864_ = true;
		}
		if (this.m_9236_() instanceof ServerLevel serverLevel && this.frozenGroundTicks % 4 == 0) {
			for (int i = 0; i < 12; i++) {
				double angle = this.f_19796_.m_188500_() * Math.PI * 2.0D;
				// Taking the square root of a uniform value spreads points evenly over the disc
				// area instead of bunching them at the centre.
				double radius = Math.sqrt(this.f_19796_.m_188500_()) * 4.0D;
				double x = this.frozenGroundCenter.f_82479_ + Math.cos(angle) * radius;
				double z = this.frozenGroundCenter.f_82481_ + Math.sin(angle) * radius;
				serverLevel.m_8767_(ParticleTypes.f_175821_, x,
						this.frozenGroundCenter.f_82480_ + 0.06D, z, 1, 0.03D, 0.02D, 0.03D, 0.0D);
			}
		}
		// Resets to the shared sentinel so the early return skips all later ticks.
		if (this.frozenGroundTicks == 0) {
			this.frozenGroundCenter = Vec3.f_82478_;
		}
	}

	/**
	 * Also clears the leap and spine bookkeeping so no state leaks into the next action.
	 */
	private void finishAction() {
		this.f_19804_.m_135381_(ACTION_STATE, ACTION_NONE);
		this.f_19804_.m_135381_(ACTION_TICKS, 0);
		this.spineVictims.clear();
		this.leapDirection = Vec3.f_82478_;
		this.leapLaunched = false;
		this.leapImpacted = false;
	}

	/**
	 * Melee hits are refused during any action, so the melee goal only lands blows while idle.
	 * This path does not use scaledDamage, so the no-ridge reduction does not apply. The 65 base
	 * is 74.75 when frenzied.
	 */
	@Override
	public boolean m_7327_(Entity entity) {
		LivingEntity target = ModelBonePartEntity.resolveLiving(entity);
		if (BeastDazeControl.blocksMoves(this) || !this.canAttackTarget(target) || this.getActionState() != ACTION_NONE) {
			return false;
		}

		float damage = 65.0F * (this.isFrenzied() ? 1.15F : 1.0F);
		// The ambush flag is cleared before the hit is tried, so a refused first hit still uses up
		// the bonus.
		if (this.fogAmbushReady) {
			damage += 40.0F;
			this.fogAmbushReady = false;
		}

		boolean hit = this.damageTarget(target, damage);
		if (hit) {
			this.knockAway(target, 0.62D, 0.06D);
		}
		return hit;
	}

	/**
	 * During fog, sources matching DamageTypeTags.f_268524_ are dodged 35% of the time. After that
	 * the element multiplier applies, then ridge absorption, and only what is left reaches the
	 * parent method.
	 */
	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		if (this.isInFog() && source.m_269533_(DamageTypeTags.f_268524_) && this.f_19796_.m_188501_() < 0.35F) {
			if (this.m_9236_() instanceof ServerLevel serverLevel) {
				serverLevel.m_8767_(ParticleTypes.f_123796_, this.m_20185_(), this.m_20186_() + 1.0D, this.m_20189_(),
						12, 0.7D, 0.6D, 0.7D, 0.035D);
			}
			return false;
		}

		amount = this.applyElementResistance(source, amount);
		int ridge = this.ridgeForHit(source);
		if (ridge >= 0 && this.hasRidge(ridge)) {
			// An intact ridge soaks damage until its durability is used up
			float remaining = Math.max(0.0F, RIDGE_DURABILITY - this.ridgeDamage[ridge]);
			// For example, with 50 already on a ridge and a 30-damage hit, 20 is absorbed, the
			// ridge breaks and 10 passes through.
			float absorbed = Math.min(remaining, amount);
			this.ridgeDamage[ridge] += absorbed;
			amount -= absorbed;
			this.emitRidgeHit(ridge, absorbed);
			// The small tolerance lets float sums that fall just short of 70 still break the
			// ridge.
			if (this.ridgeDamage[ridge] >= RIDGE_DURABILITY - 0.001F) {
				this.breakRidge(ridge);
			}
			// A fully soaked hit still retargets the attacker and sends event byte 2, but returns
			// true without calling the parent, so the health value is not touched.
			if (amount <= 0.001F) {
				if (source.m_7639_() instanceof LivingEntity attacker) {
					this.m_6703_(attacker);
					this.m_6710_(attacker);
				}
				this.m_9236_().m_7605_(this, (byte) 2);
				return true;
			}
		}
		return super.m_6469_(source, amount);
	}

	// Fire hurts more; ice and earth techniques are partly resisted
	private float applyElementResistance(DamageSource source, float amount) {
		Entity direct = source.m_7640_();
		if (source.m_269533_(DamageTypeTags.f_268745_)
				|| direct instanceof FireballProjectileEntity
				|| direct instanceof FireballTalismanProjectileEntity
				|| direct instanceof CrimsonFlameFireballEntity
				|| direct instanceof IgniteFlareProjectileEntity
				|| direct instanceof XinliaoFireballEntity) {
			return amount * 1.2F;
		}
		if (direct instanceof FrostCryProjectileEntity) {
			return amount * 0.6F;
		}
		if ((direct instanceof ElementalTechniqueProjectileEntity projectile
				&& projectile.kind() == ElementalTechniqueProjectileEntity.Kind.BINGZHUI_YU)
				|| (direct instanceof ElementalTechniqueAreaEntity area
				&& (area.kind() == ElementalTechniqueAreaEntity.Kind.BINGZHUI_YU
				|| area.kind() == ElementalTechniqueAreaEntity.Kind.HANYU_FENGDI))
				|| (direct instanceof MethodTechniqueAreaEntity methodArea
				&& methodArea.kind() == MethodTechniqueAreaEntity.Kind.HANYUAN_DOMAIN)) {
			return amount * 0.6F;
		}
		if (direct instanceof ZhenshanPalmEntity
				|| direct instanceof ShanbengSealEntity
				|| direct instanceof TemporaryTerrainEntity) {
			return amount * 0.75F;
		}
		if (direct instanceof ElementalTechniqueAreaEntity area
				&& (area.kind() == ElementalTechniqueAreaEntity.Kind.JINGJI_TUSHENG
				|| area.kind() == ElementalTechniqueAreaEntity.Kind.SHANBENG_YIN)) {
			return amount * 0.75F;
		}
		return amount;
	}

	// Maps a hit on the upper back to ridge 0 (front) .. 3 (rear); -1 for the head or lower body
	private int ridgeForHit(DamageSource source) {
		Vec3 sourcePos = source.m_7270_();
		// Hits from below 56% of m_20206_ above the feet, or with no source position, skip the
		// ridges.
		if (sourcePos == null || sourcePos.f_82480_ < this.m_20186_() + this.m_20206_() * 0.56D) {
			return -1;
		}

		Vec3 offset = sourcePos.m_82546_(this.m_20182_());
		Vec3 forward = this.horizontalLook();
		// right is forward turned a quarter around the vertical, and only its absolute dot product
		// is used, so either side counts the same.
		Vec3 right = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
		double longitudinal = offset.m_82526_(forward);
		double lateral = Math.abs(offset.m_82526_(right));
		// A hit more than 2.2 forward and within 1.7 sideways counts as the head.
		if (longitudinal > 2.2D && lateral < 1.7D) {
			return -1;
		}
		// The band edges 0.9375, -0.1875 and -1.3125 are the midpoints between the scaled
		// ridgeOffset positions 1.5, 0.375, -0.75 and -1.875. A hit at 0.5 forward maps to ridge
		// 1.
		if (longitudinal > 0.9375D) {
			return 0;
		}
		if (longitudinal > -0.1875D) {
			return 1;
		}
		return longitudinal > -1.3125D ? 2 : 3;
	}

	private void emitRidgeHit(int ridge, float absorbed) {
		if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
			return;
		}

		Vec3 ridgePoint = this.ridgeOffset(ridge);
		// One particle per 4.5 absorbed, clamped to 4 to 20; 30 absorbed gives 7, and a
		// zero-absorb hit still shows 4.
		int count = Mth.m_14045_(Mth.m_14167_(absorbed / 4.5F), 4, 20);
		serverLevel.m_8767_(ParticleTypes.f_175821_,
				ridgePoint.f_82479_, ridgePoint.f_82480_, ridgePoint.f_82481_,
				count, 0.50D, 0.38D, 0.50D, 0.10D);
		serverLevel.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50354_.m_49966_()),
				ridgePoint.f_82479_, ridgePoint.f_82480_, ridgePoint.f_82481_,
				count / 2, 0.42D, 0.32D, 0.42D, 0.08D);
		serverLevel.m_5594_(null, this.m_20183_(), SoundEvents.f_11985_,
				SoundSource.HOSTILE, 0.75F, 0.65F + this.f_19796_.m_188501_() * 0.20F);
	}

	private void breakRidge(int ridge) {
		// The attribute update runs before the side check so the effect of a lost ridge applies
		// even where no particles are sent.
		this.f_19804_.m_135381_(RIDGE_MASK, this.getRidgeMask() & ~(1 << ridge));
		this.updateCombatAttributes();
		if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
			return;
		}

		Vec3 point = this.ridgeOffset(ridge);
		serverLevel.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50354_.m_49966_()),
				point.f_82479_, point.f_82480_, point.f_82481_, 48,
				0.75D, 0.65D, 0.75D, 0.20D);
		serverLevel.m_8767_(ModParticles.METHOD_QI_ICE.get(),
				point.f_82479_, point.f_82480_, point.f_82481_, 32,
				0.70D, 0.55D, 0.70D, 0.14D);
		serverLevel.m_5594_(null, this.m_20183_(), SoundEvents.f_11983_,
				SoundSource.HOSTILE, 1.3F, 0.58F);
	}

	private Vec3 ridgeOffset(int ridge) {
		double along = switch (ridge) {
			case 0 -> 0.75D;
			case 1 -> 0.1875D;
			case 2 -> -0.375D;
			default -> -0.9375D;
		};
		return this.m_20182_()
				.m_82549_(this.horizontalLook().m_82490_(along * MODEL_SCALE))
				.m_82520_(0.0D, 3.3D, 0.0D);
	}

	/**
	 * Reads the synched flags, so callers must change IN_FOG or FRENZIED before calling. Two
	 * broken ridges with fog and frenzy give 0.22 × 1.06 × 1.15 × 1.20 ≈ 0.322.
	 */
	private void updateCombatAttributes() {
		double speed = BASE_SPEED * (1.0D + this.brokenRidgeCount() * 0.03D);
		if (this.isInFog()) {
			speed *= 1.15D;
		}
		if (this.isFrenzied()) {
			speed *= 1.20D;
		}
		AttributeInstance movement = this.m_21051_(Attributes.f_22279_);
		if (movement != null) {
			movement.m_22100_(speed);
		}

		AttributeInstance attackSpeed = this.m_21051_(Attributes.f_22283_);
		if (attackSpeed != null) {
			attackSpeed.m_22100_(this.isFrenzied() ? 4.8D : 4.0D);
		}

		// With all ridges broken, the buff active and frenzy on, armour is (20 − 8 + 4) × 0.8 =
		// 12.8.
		double armorValue = 20.0D - this.brokenRidgeCount() * 2.0D;
		if (this.ridgeArmorBuffTicks > 0) {
			armorValue += 4.0D;
		}
		if (this.isFrenzied()) {
			armorValue *= 0.80D;
		}
		AttributeInstance armor = this.m_21051_(Attributes.f_22284_);
		if (armor != null) {
			armor.m_22100_(armorValue);
		}
	}

	/**
	 * Frenzy and a fully stripped back stack: the paw slam's 95 becomes 95 × 1.15 × 0.85 ≈ 92.9.
	 */
	private float scaledDamage(float damage, boolean iceAbility) {
		float scaled = damage * (this.isFrenzied() ? 1.15F : 1.0F);
		if (iceAbility && this.getRidgeMask() == 0) {
			scaled *= 0.85F;
		}
		return scaled;
	}

	/**
	 * Returns true only when the target's m_6469_ accepts the hit, and callers apply effects and
	 * knockback only then. ForcefieldCenterBehavior is checked along the line between the two box
	 * centres and can cancel the hit.
	 */
	private boolean damageTarget(LivingEntity target, float damage) {
		if (!this.canAttackTarget(target)
				|| ForcefieldCenterBehavior.interceptAttackPath(this, this.m_20191_().m_82399_(), target.m_20191_().m_82399_(), damage)) {
			return false;
		}
		return target.m_6469_(this.m_269291_().m_269333_(this), damage);
	}

	/**
	 * Only players that pass both player checks and CultivationNpc instances are valid; every
	 * other entity is refused, which also covers null and the bear itself.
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
	 * Searches a box around center, using radius for x and z and yRadius for y, filtered through
	 * canAttackTarget.
	 */
	private List<LivingEntity> targetsIn(Vec3 center, double radius, double yRadius) {
		return this.m_9236_().m_6443_(LivingEntity.class,
				new AABB(center, center).m_82377_(radius, yRadius, radius), this::canAttackTarget);
	}

	/**
	 * Keeps 35% of the target's old velocity and adds a horizontal push of the given strength plus
	 * the upward amount. When the two positions overlap, the push follows the bear's facing
	 * instead.
	 */
	private void knockAway(LivingEntity target, double strength, double upward) {
		Vec3 away = target.m_20182_().m_82546_(this.m_20182_());
		away = new Vec3(away.f_82479_, 0.0D, away.f_82481_);
		if (away.m_82556_() < 0.001D) {
			away = this.horizontalLook();
		}
		away = away.m_82541_().m_82490_(strength);
		target.m_20256_(target.m_20184_().m_82490_(0.35D).m_82520_(away.f_82479_, upward, away.f_82481_));
		target.f_19864_ = true;
	}

	/**
	 * Uses box centres on the horizontal plane; a null or overlapping target falls back to the
	 * bear's facing.
	 */
	private Vec3 horizontalDirectionTo(LivingEntity target) {
		if (target == null) {
			return this.horizontalLook();
		}
		Vec3 direction = target.m_20191_().m_82399_().m_82546_(this.m_20191_().m_82399_());
		direction = new Vec3(direction.f_82479_, 0.0D, direction.f_82481_);
		return direction.m_82556_() < 0.001D ? this.horizontalLook() : direction.m_82541_();
	}

	/**
	 * If the look vector is nearly vertical its flattened form is too short to normalize, so a
	 * direction built from m_146908_ is used instead.
	 */
	private Vec3 horizontalLook() {
		Vec3 look = this.m_20154_();
		look = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
		return look.m_82556_() < 0.001D ? Vec3.m_82498_(0.0F, this.m_146908_()).m_82541_() : look.m_82541_();
	}

	private void emitPawFrost(ServerLevel level) {
		Vec3 point = this.m_20182_()
				.m_82549_(this.horizontalLook().m_82490_(2.5D))
				.m_82520_(0.0D, 1.5D, 0.0D);
		level.m_8767_(ParticleTypes.f_175821_, point.f_82479_, point.f_82480_, point.f_82481_,
				18, 0.45D, 0.35D, 0.45D, 0.08D);
		level.m_8767_(ModParticles.METHOD_QI_ICE.get(), point.f_82479_, point.f_82480_, point.f_82481_,
				10, 0.32D, 0.25D, 0.32D, 0.05D);
	}

	/**
	 * The spread grows with radius, and half as many block particles follow the frost burst.
	 */
	private void emitFrostImpact(ServerLevel level, Vec3 center, double radius, int count) {
		level.m_8767_(ParticleTypes.f_175821_,
				center.f_82479_, center.f_82480_ + 0.25D, center.f_82481_,
				count, radius * 0.42D, 0.35D, radius * 0.42D, 0.18D);
		level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50354_.m_49966_()),
				center.f_82479_, center.f_82480_ + 0.18D, center.f_82481_,
				count / 2, radius * 0.36D, 0.25D, radius * 0.36D, 0.12D);
		this.emitColdMistRing(level, center.m_82520_(0.0D, 0.12D, 0.0D), radius, 28);
	}

	private void emitIceEruption(ServerLevel level, Vec3 center, int index) {
		// Farther segments erupt bigger: index 0 gives 18 particles and index 4 gives 46.
		int count = 18 + index * 7;
		level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50568_.m_49966_()),
				center.f_82479_, center.f_82480_ + 0.18D, center.f_82481_,
				count, 0.45D + index * 0.06D, 0.8D + index * 0.14D,
				0.45D + index * 0.06D, 0.12D);
		level.m_8767_(ModParticles.METHOD_QI_ICE.get(), center.f_82479_, center.f_82480_ + 0.4D, center.f_82481_,
				count / 2, 0.35D, 0.65D + index * 0.12D,
				0.35D, 0.08D);
	}

	private void emitTakeoffDust(ServerLevel level) {
		// The dust takes the look of the block under the bear.
		BlockState floor = level.m_8055_(this.m_20183_().m_7495_());
		level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, floor),
				this.m_20185_(), this.m_20186_() + 0.15D, this.m_20189_(), 12,
				0.70D, 0.22D, 0.70D, 0.10D);
		level.m_8767_(ParticleTypes.f_175821_, this.m_20185_(),
				this.m_20186_() + 0.4D, this.m_20189_(), 8,
				0.65D, 0.30D, 0.65D, 0.08D);
	}

	/**
	 * Runs on even ticks only, placing 18 points evenly over a 5-block disc, with every third
	 * point using the other particle type.
	 */
	private void emitFog(ServerLevel level) {
		if ((this.f_19797_ & 1) != 0) {
			return;
		}
		for (int i = 0; i < 18; i++) {
			double angle = this.f_19796_.m_188500_() * Math.PI * 2.0D;
			double radius = Math.sqrt(this.f_19796_.m_188500_()) * 5.0D;
			double x = this.m_20185_() + Math.cos(angle) * radius;
			double z = this.m_20189_() + Math.sin(angle) * radius;
			double y = this.m_20186_() + 0.12D + this.f_19796_.m_188500_() * 0.75D;
			level.m_8767_(i % 3 == 0 ? ParticleTypes.f_175821_ : ParticleTypes.f_123796_,
					x, y, z, 1, 0.12D, 0.05D, 0.12D, 0.008D);
		}
	}

	/**
	 * Points are evenly spaced around the circle; with points 0 the loop never runs, so no
	 * division by zero occurs.
	 */
	private void emitColdMistRing(ServerLevel level, Vec3 center, double radius, int points) {
		for (int i = 0; i < points; i++) {
			double angle = Math.PI * 2.0D * i / points;
			double x = center.f_82479_ + Math.cos(angle) * radius;
			double z = center.f_82481_ + Math.sin(angle) * radius;
			level.m_8767_(i % 3 == 0 ? ParticleTypes.f_175821_ : ParticleTypes.f_123796_,
					x, center.f_82480_, z, 1, 0.04D, 0.03D, 0.04D, 0.01D);
		}
	}

	/**
	 * These read synched data, so they give the same answers on both sides for the renderer and
	 * the animation controller.
	 */
	public byte getActionState() {
		return this.f_19804_.m_135370_(ACTION_STATE);
	}

	public int getActionTicks() {
		return this.f_19804_.m_135370_(ACTION_TICKS);
	}

	public int getRidgeMask() {
		return this.f_19804_.m_135370_(RIDGE_MASK);
	}

	public boolean hasRidge(int index) {
		return (this.getRidgeMask() & (1 << index)) != 0;
	}

	public boolean hasAnyRidge() {
		return this.getRidgeMask() != 0;
	}

	public int ridgeCount() {
		// Masking with ALL_RIDGES keeps stray higher bits from counting, so the broken count stays
		// within 0 to 4.
		return Integer.bitCount(this.getRidgeMask() & ALL_RIDGES);
	}

	public int brokenRidgeCount() {
		return 4 - this.ridgeCount();
	}

	public boolean isFrenzied() {
		return this.f_19804_.m_135370_(FRENZIED);
	}

	public boolean isInFog() {
		return this.f_19804_.m_135370_(IN_FOG);
	}

	public String cultivationRealm() {
		return this.beastCultivationLevel();
	}

	@Override
	public void m_7380_(CompoundTag tag) {
		super.m_7380_(tag);
		tag.m_128405_("RidgeMask", this.getRidgeMask());
		for (int i = 0; i < ridgeDamage.length; i++) {
			tag.m_128350_("RidgeDamage" + i, ridgeDamage[i]);
		}
		tag.m_128405_("PawCooldown", this.pawCooldown);
		tag.m_128405_("RoarCooldown", this.roarCooldown);
		tag.m_128405_("SpineCooldown", this.spineCooldown);
		tag.m_128405_("LeapCooldown", this.leapCooldown);
		tag.m_128405_("FogCooldown", this.fogCooldown);
		tag.m_128405_("BurstCooldown", this.burstCooldown);
		tag.m_128405_("FogTicks", this.fogTicks);
		tag.m_128405_("RidgeArmorBuffTicks", this.ridgeArmorBuffTicks);
		tag.m_128405_("FrenzyTicks", this.frenzyTicks);
		tag.m_128379_("FrenzyTriggered", this.frenzyTriggered);
		tag.m_128379_("FogAmbushReady", this.fogAmbushReady);
		tag.m_128405_("FrozenGroundTicks", this.frozenGroundTicks);
		// The centre is written only while the zone is active, and loading reads it only under the
		// same condition.
		if (this.frozenGroundTicks > 0) {
			tag.m_128347_("FrozenGroundX", this.frozenGroundCenter.f_82479_);
			tag.m_128347_("FrozenGroundY", this.frozenGroundCenter.f_82480_);
			tag.m_128347_("FrozenGroundZ", this.frozenGroundCenter.f_82481_);
		}
	}

	@Override
	public void m_7378_(CompoundTag tag) {
		super.m_7378_(tag);
		// A missing mask means a fresh save with all ridges intact, and higher bits are stripped.
		this.f_19804_.m_135381_(RIDGE_MASK, tag.m_128441_("RidgeMask") ? tag.m_128451_("RidgeMask") & ALL_RIDGES : ALL_RIDGES);
		for (int i = 0; i < ridgeDamage.length; i++) {
			this.ridgeDamage[i] = Mth.m_14036_(tag.m_128457_("RidgeDamage" + i), 0.0F, RIDGE_DURABILITY);
		}
		this.pawCooldown = Math.max(0, tag.m_128451_("PawCooldown"));
		this.roarCooldown = Math.max(0, tag.m_128451_("RoarCooldown"));
		this.spineCooldown = Math.max(0, tag.m_128451_("SpineCooldown"));
		this.leapCooldown = Math.max(0, tag.m_128451_("LeapCooldown"));
		this.fogCooldown = Math.max(0, tag.m_128451_("FogCooldown"));
		this.burstCooldown = Math.max(0, tag.m_128451_("BurstCooldown"));
		this.fogTicks = Math.max(0, tag.m_128451_("FogTicks"));
		this.ridgeArmorBuffTicks = Math.max(0, tag.m_128451_("RidgeArmorBuffTicks"));
		this.frenzyTicks = Math.max(0, tag.m_128451_("FrenzyTicks"));
		this.frenzyTriggered = tag.m_128471_("FrenzyTriggered");
		// The ambush bonus survives a reload only if the fog is still running.
		this.fogAmbushReady = tag.m_128471_("FogAmbushReady") && this.fogTicks > 0;
		this.frozenGroundTicks = Math.max(0, tag.m_128451_("FrozenGroundTicks"));
		this.frozenGroundCenter = this.frozenGroundTicks > 0
				? new Vec3(tag.m_128459_("FrozenGroundX"), tag.m_128459_("FrozenGroundY"), tag.m_128459_("FrozenGroundZ"))
				: Vec3.f_82478_;
		// Flags are rebuilt from the timers instead of being stored. The action resets to idle
		// because the leap and spine bookkeeping is not saved.
		this.f_19804_.m_135381_(FRENZIED, this.frenzyTicks > 0);
		this.f_19804_.m_135381_(IN_FOG, this.fogTicks > 0);
		this.f_19804_.m_135381_(ACTION_STATE, ACTION_NONE);
		this.f_19804_.m_135381_(ACTION_TICKS, 0);
		// Runs last because it reads the flags and buff timer restored just above.
		this.updateCombatAttributes();
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// The value 3 is the controller's transition length in ticks. Death overrides everything,
		// then the synched action picks its clip. When idle, fog shows the stalking loop, and
		// movement runs if frenzied or walks otherwise.
		controllers.add(new AnimationController<>(this, "main", 3, state -> {
			if (this.m_21224_()) {
				return state.setAndContinue(DEATH_ANIM);
			}

			return switch (this.getActionState()) {
				case ACTION_PAW_SLAM -> state.setAndContinue(PAW_ANIM);
				case ACTION_FROST_ROAR -> state.setAndContinue(ROAR_ANIM);
				case ACTION_ICE_SPINE_LINE -> state.setAndContinue(SPINE_ANIM);
				case ACTION_AVALANCHE_LEAP -> state.setAndContinue(LEAP_ANIM);
				case ACTION_FOG -> state.setAndContinue(FOG_ANIM);
				case ACTION_RIDGE_BURST -> state.setAndContinue(BURST_ANIM);
				case ACTION_FRENZY -> state.setAndContinue(FRENZY_ANIM);
				case ACTION_STAGGER -> state.setAndContinue(STAGGER_ANIM);
				default -> this.isInFog()
						? state.setAndContinue(FOG_ANIM)
						: state.isMoving()
						? state.setAndContinue(this.isFrenzied() ? RUN_ANIM : WALK_ANIM)
						: state.setAndContinue(IDLE_ANIM);
			};
		}));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.animationCache;
	}
}
