/*
 * Runs a realm-scaled illusion beast that keeps a pool of masks, spawns clones, opens fog and
 * corridor zones and chooses one technique at a time. Each server tick runs in a fixed order:
 * synced timers, cooldowns, reveal checks, attribute refresh and the fog and corridor zones run
 * first, and a daze check then gates clone redirection, mask regeneration, the low-health trigger,
 * pending casts and the technique chooser. Two-stage casts store their target UUID and a windup
 * count, and a later tick finishes them. Incoming damage passes through corridor misses, mask
 * absorption and element multipliers. Synced data carries masks, action state and reveal time to
 * the client for particles and animation.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.attachment.SpiritRoots;
import com.example.immortal_cultivation_mod.forgecompat.BackportedAttributes;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.PhantomVeilFurItem;
import com.example.immortal_cultivation_mod.spiritual.SpiritualSenseSystem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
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
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Combat state lives in plain fields on the server. Only the five synced accessors below reach the
 * client, and the client reads them for particles and for choosing an animation.
 */
public final class PhantomVeilFoxEntity extends RealmBeastMonster implements GeoEntity {
	/**
	 * Mask count starts at 3. setMasks clamps it to 0..tier maxMasks, so every write goes through
	 * that clamp.
	 */
	private static final EntityDataAccessor<Integer> MASKS = SynchedEntityData.m_135353_(PhantomVeilFoxEntity.class,
			EntityDataSerializers.f_135028_);
	/**
	 * Holds one of the ACTION_* bytes. ACTION_TICKS counts it down, and tickSyncedState resets it
	 * to ACTION_NONE when the count runs out.
	 */
	private static final EntityDataAccessor<Byte> ACTION_STATE = SynchedEntityData.m_135353_(PhantomVeilFoxEntity.class,
			EntityDataSerializers.f_135027_);
	private static final EntityDataAccessor<Integer> ACTION_TICKS = SynchedEntityData.m_135353_(PhantomVeilFoxEntity.class,
			EntityDataSerializers.f_135028_);
	/**
	 * True while hundredFacesTicks is running. It is also rebuilt from that field on load.
	 */
	private static final EntityDataAccessor<Boolean> HUNDRED_FACES = SynchedEntityData.m_135353_(PhantomVeilFoxEntity.class,
			EntityDataSerializers.f_135035_);
	/**
	 * Countdown in ticks. While it is positive the fox glows and isRevealed is true.
	 */
	private static final EntityDataAccessor<Integer> REVEALED_TICKS = SynchedEntityData.m_135353_(PhantomVeilFoxEntity.class,
			EntityDataSerializers.f_135028_);

	/**
	 * A cast that is waiting to finish. A begin method sets it, and tickPendingTechnique resolves
	 * it after pendingCastTicks.
	 */
	private enum PendingTechnique {
		NONE, SEIZE_SENSE, MYRIAD_MASKS
	}

	/**
	 * The numeric order matters: isSpiritMaskVisible treats every state >= ACTION_MAJOR_ILLUSION
	 * (3 and 4) as visible, but not pounce or vanish.
	 */
	private static final byte ACTION_NONE = 0;
	private static final byte ACTION_POUNCE = 1;
	private static final byte ACTION_VANISH = 2;
	private static final byte ACTION_MAJOR_ILLUSION = 3;
	private static final byte ACTION_ULTIMATE = 4;

	/**
	 * Full cooldowns in ticks, set right after each technique fires. At 20 ticks per second, 140
	 * is 7 seconds and 700 is 35 seconds.
	 */
	private static final int SHIFT_COOLDOWN = 140;
	private static final int FOXFIRE_COOLDOWN = 200;
	private static final int SEVEN_ASPECTS_COOLDOWN = 320;
	private static final int FOG_COOLDOWN = 440;
	private static final int TAIL_STRIKE_COOLDOWN = 180;
	private static final int REFLECTION_COOLDOWN = 300;
	private static final int SEIZE_SENSE_COOLDOWN = 400;
	private static final int CORRIDOR_COOLDOWN = 560;
	private static final int ULTIMATE_COOLDOWN = 700;

	private static final RawAnimation IDLE_ANIM = RawAnimation.begin()
			.thenLoop("animation.phantom_veil_fox.idle");
	private static final RawAnimation WALK_ANIM = RawAnimation.begin()
			.thenLoop("animation.phantom_veil_fox.walk");
	private static final RawAnimation RUN_ANIM = RawAnimation.begin()
			.thenLoop("animation.phantom_veil_fox.run");
	private static final RawAnimation POUNCE_ANIM = RawAnimation.begin()
			.thenPlay("animation.phantom_veil_fox.pounce");
	private static final RawAnimation VANISH_ANIM = RawAnimation.begin()
			.thenPlay("animation.phantom_veil_fox.vanish");
	private static final RawAnimation DEATH_ANIM = RawAnimation.begin()
			.thenPlayAndHold("animation.phantom_veil_fox.death");

	/**
	 * GeckoLib animation cache that belongs to this entity; it is returned by
	 * getAnimatableInstanceCache.
	 */
	private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Foxfire hits counted per cast UUID, covering all five flames of one volley. An entry is
	 * removed once it reaches five hits.
	 */
	private final Map<UUID, Integer> foxfireHitCounts = new HashMap<>();

	/**
	 * Set to 40 after any mask-based evade, so at most one such evade can happen every 2 seconds.
	 */
	private int maskEvadeCooldown;
	/**
	 * Quiet time built up in steps of 10 by updateUntargetedMaskGain. It goes back to 0 whenever
	 * anything targets or aims at the fox.
	 */
	private int untargetedTicks;
	/**
	 * The first decision comes 25 ticks after spawn. After that the delay is re-rolled to 8..15
	 * ticks.
	 */
	private int combatDecisionCooldown = 25;
	/**
	 * While positive, the fox's hurt override returns false before any other check.
	 */
	private int untargetableTicks;
	/**
	 * Stacks of +5% speed, capped at 8. All of them are lost once the 20-tick window set by the
	 * last clone kill runs out.
	 */
	private int cloneSpeedBoostTicks;
	private int cloneSpeedBoostStacks;

	/**
	 * These starting values are shorter than the full cooldowns, so a new fox opens sooner.
	 * Phantom Exchange, for example, is ready after 35 ticks instead of 140.
	 */
	private int shiftCooldown = 35;
	private int foxfireCooldown = 80;
	private int sevenAspectsCooldown = 150;
	private int fogCooldown = 220;
	private int tailStrikeCooldown = 100;
	private int reflectionCooldown = 180;
	private int seizeSenseCooldown = 260;
	private int corridorCooldown = 360;
	private int ultimateCooldown = 500;

	/**
	 * Latch that lets Hundred Faces fire only once per fox. It is saved so a reload cannot trigger
	 * it again.
	 */
	private boolean hundredFacesTriggered;
	private int hundredFacesTicks;
	/**
	 * Stays null until the first fog. fogTicks counts down the 200-tick life of the fog.
	 */
	private Vec3 fogCenter;
	private int fogTicks;
	/**
	 * Tracks the inside-to-outside edge of the fog. Crossing that edge arms fogExitBonusReady, and
	 * the next successful technique hit or melee hit uses it up.
	 */
	private boolean wasInsideFog;
	private boolean fogExitBonusReady;
	/**
	 * Center and remaining life of the corridor zone. The center is fixed at the target's position
	 * when the corridor is cast.
	 */
	private Vec3 corridorCenter;
	private int corridorTicks;

	/**
	 * The target is stored as a UUID and looked up again every tick, so a target that has unloaded
	 * or despawned cancels the cast.
	 */
	private UUID pendingCastTarget;
	private int pendingCastTicks;
	private PendingTechnique pendingTechnique = PendingTechnique.NONE;
	/**
	 * Fixed when Myriad Masks begins, so the masks held at cast start decide the damage even
	 * though they are spent at once.
	 */
	private int pendingUltimateDamage;

	public PhantomVeilFoxEntity(EntityType<? extends PhantomVeilFoxEntity> entityType, Level level) {
		super(entityType, level);
		// Experience reward comes from the realm tier.
		this.f_21364_ = realmTier().experienceReward();
		this.f_19811_ = true;
	}

	/**
	 * Registration defaults use the YUANYING tier, the same tier realmTier falls back to.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		return createAttributes(PhantomVeilFoxTier.YUANYING);
	}

	/**
	 * Health, damage, armor, toughness, speed and knockback resistance come from the tier. The 4.0
	 * and 32.0 values and the step height of 1.0 are the same for every tier.
	 */
	public static AttributeSupplier.Builder createAttributes(PhantomVeilFoxTier tier) {
		return Mob.m_21552_()
				.m_22268_(Attributes.f_22276_, tier.maxHealth())
				.m_22268_(Attributes.f_22281_, tier.attackDamage())
				.m_22268_(Attributes.f_22284_, tier.armor())
				.m_22268_(Attributes.f_22285_, tier.armorToughness())
				.m_22268_(Attributes.f_22279_, tier.movementSpeed())
				.m_22268_(Attributes.f_22283_, 4.0D)
				.m_22268_(Attributes.f_22277_, 32.0D)
				.m_22268_(BackportedAttributes.STEP_HEIGHT.get(), 1.0D)
				.m_22268_(Attributes.f_22278_, tier.knockbackResistance());
	}

	/**
	 * Realm 2 maps to ZHUJI and realm 3 to JINDAN. Every other value, including out-of-range ones,
	 * maps to YUANYING.
	 */
	public PhantomVeilFoxTier realmTier() {
		return switch (beastRealm()) {
		case 2 -> PhantomVeilFoxTier.ZHUJI;
		case 3 -> PhantomVeilFoxTier.JINDAN;
		default -> PhantomVeilFoxTier.YUANYING;
		};
	}

	public String cultivationRealm() {
		return realmTier().cultivationRealm();
	}

	@Override
	public ItemEntity m_5552_(ItemStack stack, float yOffset) {
		if (stack.m_150930_(ModItems.PHANTOM_VEIL_FUR.get())) {
			stack = stack.m_41777_();
			PhantomVeilFurItem.setRealm(stack, cultivationRealm());
		}
		return super.m_5552_(stack, yOffset);
	}

	/**
	 * Every damage figure in this class is written at YUANYING scale and passes through here, so
	 * realmTier adjusts it to the tier.
	 */
	public float techniqueDamage(float yuanyingDamage) {
		return realmTier().scaleTechniqueDamage(yuanyingDamage);
	}

	/**
	 * Adds to the standard monster spawn rules: the block below must have a sturdy top face, and
	 * both the spawn block and the block above must be free of fluid.
	 */
	public static boolean checkSpawnRules(EntityType<PhantomVeilFoxEntity> entityType, ServerLevelAccessor level,
			MobSpawnType spawnType, BlockPos pos, RandomSource random) {
		if (!Monster.m_219019_(entityType, level, spawnType, pos, random)) {
			return false;
		}
		BlockPos ground = pos.m_7495_();
		return level.m_8055_(ground).m_60783_(level, ground, Direction.UP)
				&& level.m_6425_(pos).m_76178_()
				&& level.m_6425_(pos.m_7494_()).m_76178_();
	}

	@Override
	protected void m_8099_() {
		this.f_21345_.m_25352_(0, new FloatGoal(this));
		this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.22D, true));
		this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.88D));
		this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 16.0F));
		this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
		this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
		this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, LivingEntity.class,
				true, target -> target instanceof Player || target instanceof CultivationNpc));
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		this.f_19804_.m_135372_(MASKS, 3);
		this.f_19804_.m_135372_(ACTION_STATE, ACTION_NONE);
		this.f_19804_.m_135372_(ACTION_TICKS, 0);
		this.f_19804_.m_135372_(HUNDRED_FACES, false);
		this.f_19804_.m_135372_(REVEALED_TICKS, 0);
	}

	public int maskCount() {
		return this.f_19804_.m_135370_(MASKS);
	}

	/**
	 * Used on the client to choose mask particles. It is true during major illusions, the
	 * ultimate, or Hundred Faces.
	 */
	public boolean isSpiritMaskVisible() {
		return this.f_19804_.m_135370_(ACTION_STATE) >= ACTION_MAJOR_ILLUSION || this.f_19804_.m_135370_(HUNDRED_FACES);
	}

	public boolean isRevealed() {
		return this.f_19804_.m_135370_(REVEALED_TICKS) > 0;
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		// The client side only draws particles and returns before any server logic.
		if (this.m_9236_().f_46443_) {
			clientIllusionEffects();
			return;
		}
		if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
			return;
		}
		tickSyncedState();
		tickCooldowns();
		updateSpiritualSenseReveal(serverLevel);
		updateDynamicAttributes(serverLevel);
		tickFogDomain(serverLevel);
		tickThousandIllusionCorridor(serverLevel);
		if (BeastDazeControl.blocksMoves(this)) {
			interruptMovesForDaze();
			return;
		}
		redirectMobTargetsToClones(serverLevel);
		updateUntargetedMaskGain(serverLevel);
		triggerHundredFaces(serverLevel);
		tickPendingTechnique(serverLevel);
		// A new decision waits until no cast is pending, so a windup cannot be replaced by another
		// technique.
		if (this.pendingTechnique == PendingTechnique.NONE && --this.combatDecisionCooldown <= 0) {
			this.combatDecisionCooldown = 8 + this.f_19796_.m_188503_(8);
			chooseTechnique(serverLevel);
		}
	}

	/**
	 * The state stays set for exactly the requested number of ticks. setAction(x, 15) is cleared
	 * on the tick where the count goes from 1 to 0.
	 */
	private void tickSyncedState() {
		int actionTicks = this.f_19804_.m_135370_(ACTION_TICKS);
		if (actionTicks > 0) {
			this.f_19804_.m_135381_(ACTION_TICKS, actionTicks - 1);
			if (actionTicks == 1) this.f_19804_.m_135381_(ACTION_STATE, ACTION_NONE);
		}
		int revealed = this.f_19804_.m_135370_(REVEALED_TICKS);
		if (revealed > 0) this.f_19804_.m_135381_(REVEALED_TICKS, revealed - 1);
		if (this.maskEvadeCooldown > 0) this.maskEvadeCooldown--;
		if (this.untargetableTicks > 0) this.untargetableTicks--;
		// Stacks are removed only on the tick the 20-tick window reaches 0. A clone kill before
		// then refreshes the window.
		if (this.cloneSpeedBoostTicks > 0 && --this.cloneSpeedBoostTicks == 0) this.cloneSpeedBoostStacks = 0;
		if (this.hundredFacesTicks > 0 && --this.hundredFacesTicks == 0)
			this.f_19804_.m_135381_(HUNDRED_FACES, false);
		// Revealed foxes glow
		this.m_146915_(isRevealed());
	}

	/**
	 * Every cooldown drops by 1 each tick and never goes below 0.
	 */
	private void tickCooldowns() {
		this.shiftCooldown = decrement(this.shiftCooldown);
		this.foxfireCooldown = decrement(this.foxfireCooldown);
		this.sevenAspectsCooldown = decrement(this.sevenAspectsCooldown);
		this.fogCooldown = decrement(this.fogCooldown);
		this.tailStrikeCooldown = decrement(this.tailStrikeCooldown);
		this.reflectionCooldown = decrement(this.reflectionCooldown);
		this.seizeSenseCooldown = decrement(this.seizeSenseCooldown);
		this.corridorCooldown = decrement(this.corridorCooldown);
		this.ultimateCooldown = decrement(this.ultimateCooldown);
		// Hundred Faces speeds up cooldowns on three of every ten ticks
		if (this.f_19804_.m_135370_(HUNDRED_FACES) && this.f_19797_ % 10 < 3) {
			this.shiftCooldown = decrement(this.shiftCooldown);
			this.foxfireCooldown = decrement(this.foxfireCooldown);
			this.sevenAspectsCooldown = decrement(this.sevenAspectsCooldown);
			this.fogCooldown = decrement(this.fogCooldown);
			this.tailStrikeCooldown = decrement(this.tailStrikeCooldown);
			this.reflectionCooldown = decrement(this.reflectionCooldown);
			this.seizeSenseCooldown = decrement(this.seizeSenseCooldown);
			this.corridorCooldown = decrement(this.corridorCooldown);
			this.ultimateCooldown = decrement(this.ultimateCooldown);
		}
	}

	private static int decrement(int value) {
		return value > 0 ? value - 1 : 0;
	}

	/**
	 * Tries the techniques in a fixed priority order and fires only the first whose conditions all
	 * hold. Random rolls only happen when the checks before them in the same branch pass, so a
	 * failed roll lets lower branches try. With no live target, nothing fires.
	 */
	private void chooseTechnique(ServerLevel level) {
		LivingEntity target = this.m_5448_();
		if (target == null || !target.m_6084_()) return;
		double distance = this.m_20270_(target);
		// The ultimate needs at least 3 masks and a range of 15 or less, plus either health at or
		// below 65% of max or a 24% roll. At 1000 max health, 650 health qualifies.
		if (this.ultimateCooldown == 0 && maskCount() >= 3 && distance <= 15.0D
				&& (this.m_21223_() <= this.m_21233_() * 0.65F || this.f_19796_.m_188501_() < 0.24F)) {
			beginMyriadMasks(target);
		} else if (this.fogCooldown == 0 && distance <= 10.0D && maskCount() <= 3) {
			useIllusionFog(level);
		} else if (this.sevenAspectsCooldown == 0 && distance <= 18.0D && activeClones(level).size() < 3) {
			useSevenAspects(level, target);
		} else if (this.corridorCooldown == 0 && distance <= 12.0D && this.f_19796_.m_188501_() < 0.35F) {
			useThousandIllusionCorridor(level, target);
		} else if (this.seizeSenseCooldown == 0 && distance <= 15.0D && this.f_19796_.m_188501_() < 0.4F) {
			beginSeizeSense(target);
		} else if (this.foxfireCooldown == 0 && distance <= 22.0D && distance >= 5.0D) {
			useBewilderingFoxfire(level, target);
		} else if (this.tailStrikeCooldown == 0 && distance <= extendedTailStrikeRange()) {
			useSoulSeveringTail(level, target);
		} else if (this.reflectionCooldown == 0 && distance <= 18.0D) {
			useSpiritReflection(level, target);
		} else if (this.shiftCooldown == 0 && distance <= 12.0D) {
			usePhantomExchange(level, target);
		}
	}

	/**
	 * Teleports 5–12 blocks from the target and leaves clones behind. If no standable spot is
	 * found, only a short 25-tick cooldown is set so the move is tried again soon.
	 */
	private void usePhantomExchange(ServerLevel level, LivingEntity target) {
		Vec3 oldPosition = this.m_20182_();
		Vec3 destination = findSafePositionNear(target.m_20182_(), 5.0D, 12.0D);
		if (destination == null) {
			this.shiftCooldown = 25;
			return;
		}
		setAction(ACTION_VANISH, 16);
		burst(level, ParticleTypes.f_123789_, oldPosition.m_82520_(0.0D, 0.8D, 0.0D), 34, 0.8D, 0.09D);
		this.m_6021_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
		this.m_21573_().m_26573_();
		this.m_20256_(Vec3.f_82478_);
		// Removes two effects from the fox as it vanishes and gives 6 ticks in which the hurt
		// override rejects all damage.
		this.m_21195_(MobEffects.f_19597_);
		this.m_21195_(MobEffects.f_19599_);
		this.untargetableTicks = 6;
		addMasks(1);
		// The tier count gets one extra clone during Hundred Faces. The first clone stays at the
		// old position and all others appear near the destination.
		int cloneCount = realmTier().exchangeClones() + (this.f_19804_.m_135370_(HUNDRED_FACES) ? 1 : 0);
		for (int i = 0; i < cloneCount; i++) {
			Vec3 spawnAt = i == 0 ? oldPosition : destination;
			spawnClone(level, target, spawnAt, 80);
		}
		burst(level, ParticleTypes.f_123771_, destination.m_82520_(0.0D, 0.8D, 0.0D), 28, 0.7D, 0.05D);
		level.m_5594_(null, this.m_20183_(), SoundEvents.f_11852_, SoundSource.HOSTILE, 0.75F, 1.35F);
		this.shiftCooldown = SHIFT_COOLDOWN;
	}

	/**
	 * Fires five flames that share one cast UUID, so recordFoxfireHit can count how many of this
	 * volley land.
	 */
	private void useBewilderingFoxfire(ServerLevel level, LivingEntity target) {
		setAction(ACTION_MAJOR_ILLUSION, 18);
		UUID castId = UUID.randomUUID();
		this.foxfireHitCounts.put(castId, 0);
		Vec3 forward = target.m_146892_().m_82546_(this.m_146892_()).m_82541_();
		// A horizontal vector at right angles to the aim line. The flames are spaced along it.
		Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_).m_82541_();
		for (int i = 0; i < 5; i++) {
			PhantomFoxfireProjectileEntity flame = new PhantomFoxfireProjectileEntity(level, this);
			// For i = 0..4, i−2 gives −2..2, so offsets are −0.76, −0.38, 0, 0.38, 0.76. Outer
			// flames also start 0.12 higher per step away from the middle.
			double spread = (i - 2) * 0.38D;
			Vec3 origin = this.m_20182_().m_82549_(side.m_82490_(spread)).m_82520_(0.0D, 0.9D + Math.abs(i - 2) * 0.12D, 0.0D);
			flame.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
			// Integer.compare gives −1, 0 or 1, telling each flame which side of the volley it is
			// on.
			flame.configure(target, castId, Integer.compare(i - 2, 0));
			// Each flame aims at the target's eyes from its own origin and then drifts outward by
			// a tenth of its offset, so the volley fans slightly.
			Vec3 direction = target.m_146892_().m_82546_(origin).m_82541_()
					.m_82549_(side.m_82490_(spread * 0.1D)).m_82541_();
			flame.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, 1.15F, 2.0F);
			level.m_7967_(flame);
		}
		burst(level, ParticleTypes.f_123745_, this.m_20182_().m_82520_(0.0D, 1.0D, 0.0D), 25, 1.0D, 0.03D);
		level.m_5594_(null, this.m_20183_(), GameApi.soundValue(SoundEvents.f_12404_),
				SoundSource.HOSTILE, 0.9F, 1.4F);
		this.foxfireCooldown = FOXFIRE_COOLDOWN;
	}

	/**
	 * Counts hits from one volley across all targets. The hit that brings the count to exactly 3
	 * gives that target 120-tick bewilder and lock-on-disrupted deadlines plus two effects. A
	 * count of 5 clears the entry.
	 */
	public void recordFoxfireHit(LivingEntity target, UUID castId) {
		if (castId == null || !(this.m_9236_() instanceof ServerLevel level)) return;
		int hits = this.foxfireHitCounts.merge(castId, 1, Integer::sum);
		if (hits == 3) {
			long until = level.m_46467_() + 120L;
			// These deadlines are stored as game-time values in the target's persistent data.
			// redirectMobTargetsToClones checks the lock-on key against the current game time.
			target.getPersistentData().m_128356_("PhantomVeilBewilderedUntil", until);
			target.getPersistentData().m_128356_("PhantomVeilLockOnDisruptedUntil", until);
			target.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 120, 0, false, true, true));
			target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 120, 0, false, true, true));
			burst(level, ParticleTypes.f_123771_, target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.65D, 0.0D),
					30, 0.65D, 0.05D);
		}
		if (hits >= 5) {
			this.foxfireHitCounts.remove(castId);
		}
	}

	/**
	 * Places clones evenly on a 4.2-block ring around the target. With 5 clones they sit 72°
	 * apart. Hundred Faces adds 2 clones.
	 */
	private void useSevenAspects(ServerLevel level, LivingEntity target) {
		setAction(ACTION_MAJOR_ILLUSION, 28);
		int count = realmTier().sevenAspectsClones() + (this.f_19804_.m_135370_(HUNDRED_FACES) ? 2 : 0);
		mistCurtain(level, this.m_20182_(), 4.0D);
		for (int i = 0; i < count; i++) {
			double angle = Math.PI * 2.0D * i / count;
			Vec3 around = target.m_20182_().m_82520_(Math.cos(angle) * 4.2D, 0.0D, Math.sin(angle) * 4.2D);
			spawnClone(level, target, around, 160);
		}
		level.m_5594_(null, this.m_20183_(), SoundEvents.f_12052_, SoundSource.HOSTILE, 1.0F, 0.85F);
		this.sevenAspectsCooldown = SEVEN_ASPECTS_COOLDOWN;
	}

	/**
	 * The fog is fixed where the fox stands and lasts 200 ticks. wasInsideFog starts true, so
	 * stepping out at once arms the exit bonus.
	 */
	private void useIllusionFog(ServerLevel level) {
		setAction(ACTION_MAJOR_ILLUSION, 25);
		this.fogCenter = this.m_20182_();
		this.fogTicks = 200;
		this.wasInsideFog = true;
		this.fogExitBonusReady = false;
		addMasks(1);
		mistCurtain(level, this.fogCenter, 10.0D);
		this.fogCooldown = FOG_COOLDOWN;
	}

	/**
	 * Runs the fog each tick. When the fog has ended or was never cast, a last inside state still
	 * arms the exit bonus, so the fog running out counts as leaving it.
	 */
	private void tickFogDomain(ServerLevel level) {
		if (this.fogTicks <= 0 || this.fogCenter == null) {
			if (this.wasInsideFog) {
				this.wasInsideFog = false;
				this.fogExitBonusReady = true;
			}
			return;
		}
		this.fogTicks--;
		boolean inside = isInsideFog(this.m_20182_());
		// Leaving the fog primes a bonus hit
		if (this.wasInsideFog && !inside) this.fogExitBonusReady = true;
		this.wasInsideFog = inside;
		// Inside the fog, the Phantom Exchange cooldown drops one extra step every fourth tick.
		if (inside && this.f_19797_ % 4 == 0) {
			this.shiftCooldown = decrement(this.shiftCooldown);
		}
		// These intervals follow the global tick count, so the first mask gain or damage pulse may
		// come at any point within its interval after the fog is cast.
		if (this.f_19797_ % 50 == 0) {
			addMasks(1);
			maskGainParticles(level);
		}
		if (this.f_19797_ % 20 == 0) {
			// Every 20 ticks, hits players and NPCs in the fog box for 90 scaled damage. It also
			// refreshes 35-tick effects and a lock-on deadline, which last until the next pulse.
			for (LivingEntity target : combatTargets(level, this.fogCenter, 10.0D)) {
				target.m_6469_(this.m_269291_().m_269104_(this, this), techniqueDamage(90.0F));
				target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 35, 0, false, true, true));
				target.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 35, 0, false, false, true));
				target.getPersistentData().m_128356_("PhantomVeilLockOnDisruptedUntil", level.m_46467_() + 35L);
			}
		}
		if (this.f_19797_ % 3 == 0) {
			double angle = this.f_19796_.m_188500_() * Math.PI * 2.0D;
			// The square root of a uniform value spreads points evenly over the 10-block disc
			// instead of crowding them at the center.
			double radius = Math.sqrt(this.f_19796_.m_188500_()) * 10.0D;
			Vec3 point = this.fogCenter.m_82520_(Math.cos(angle) * radius, this.f_19796_.m_188500_() * 2.2D,
					Math.sin(angle) * radius);
			burst(level, this.f_19796_.m_188499_() ? ParticleTypes.f_123777_ : ParticleTypes.f_123771_,
					point, 2, 0.25D, 0.015D);
		}
	}

	/**
	 * The check is horizontal only: any height counts if the point is within 10 blocks of the fog
	 * center in x and z.
	 */
	private boolean isInsideFog(Vec3 point) {
		return this.fogTicks > 0 && this.fogCenter != null
				&& horizontalDistanceSqr(point, this.fogCenter) <= 10.0D * 10.0D;
	}

	/**
	 * Using the strike past 12 blocks costs a mask, which pays for the 16-block range. When a
	 * standable spot exists within 1.8 of the point 2 blocks behind the target's facing, the fox
	 * teleports there and the hit counts as a back attack.
	 */
	private void useSoulSeveringTail(ServerLevel level, LivingEntity target) {
		double distance = this.m_20270_(target);
		if (distance > 12.0D && maskCount() > 0) setMasks(maskCount() - 1);
		Vec3 targetLook = horizontalLook(target);
		Vec3 behind = target.m_20182_().m_82546_(targetLook.m_82490_(2.0D));
		Vec3 safe = findSafePositionNear(behind, 0.0D, 1.8D);
		boolean backAttack = safe != null;
		if (safe != null) {
			setAction(ACTION_VANISH, 11);
			this.m_6021_(safe.f_82479_, safe.f_82480_, safe.f_82481_);
			this.m_21563_().m_24960_(target, 90.0F, 90.0F);
		}
		// Back attacks deal 1050 and front hits 780, plus 250 during Hundred Faces. All three
		// values are scaled by tier before the fog-exit bonus is added.
		float damage = techniqueDamage(backAttack ? 1050.0F : 780.0F);
		if (this.f_19804_.m_135370_(HUNDRED_FACES)) damage += techniqueDamage(250.0F);
		hurtWithTechnique(target, damage);
		// Breaks blocks around the target only when BeastMoveBlockBreaker reports a destructive
		// realm of 3 or more.
		if (BeastMoveBlockBreaker.destructiveRealm(this) >= 3) {
			BeastMoveBlockBreaker.breakSphere(level, this, target.m_20182_(), 2.8D, 1.8D, 48, 8.0F);
		}
		target.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 80, 0, false, true, true));
		target.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 80, 0, false, false, true));
		target.getPersistentData().m_128356_("PhantomVeilSenseShockUntil", level.m_46467_() + 80L);
		crescentParticles(level, target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.55D, 0.0D), targetLook);
		level.m_5594_(null, target.m_20183_(), SoundEvents.f_12317_, SoundSource.HOSTILE, 1.2F, 0.55F);
		this.tailStrikeCooldown = TAIL_STRIKE_COOLDOWN;
	}

	/**
	 * Holding at least one mask widens the tail strike's range in chooseTechnique from 12 to 16.
	 */
	private double extendedTailStrikeRange() {
		return maskCount() > 0 ? 16.0D : 12.0D;
	}

	/**
	 * Deals 420 scaled damage and sets wrong-distance and lock-on deadlines 140 ticks ahead. While
	 * the wrong-distance deadline holds, clone kills by that target shorten the fox's shift
	 * cooldown.
	 */
	private void useSpiritReflection(ServerLevel level, LivingEntity target) {
		setAction(ACTION_MAJOR_ILLUSION, 20);
		hurtWithTechnique(target, techniqueDamage(420.0F));
		long until = level.m_46467_() + 140L;
		target.getPersistentData().m_128356_("PhantomVeilWrongDistanceUntil", until);
		target.getPersistentData().m_128356_("PhantomVeilLockOnDisruptedUntil", until);
		target.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 140, 0, false, true, true));
		Vec3 center = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.7D, 0.0D);
		for (int i = 0; i < 24; i++) {
			double angle = Math.PI * 2.0D * i / 24.0D;
			// Traces a figure-eight ring of 24 points around the target's upper body.
			Vec3 point = center.m_82520_(Math.cos(angle) * 1.4D, Math.sin(angle * 2.0D) * 0.6D,
					Math.sin(angle) * 0.45D);
			burst(level, ParticleTypes.f_123789_, point, 1, 0.02D, 0.0D);
		}
		level.m_5594_(null, target.m_20183_(), SoundEvents.f_144243_, SoundSource.HOSTILE, 1.0F, 0.7F);
		this.reflectionCooldown = REFLECTION_COOLDOWN;
	}

	/**
	 * Starts a 24-tick windup and stops movement. The cooldown is charged here, so a cast
	 * cancelled by daze or target loss still uses it up.
	 */
	private void beginSeizeSense(LivingEntity target) {
		setAction(ACTION_MAJOR_ILLUSION, 28);
		this.pendingTechnique = PendingTechnique.SEIZE_SENSE;
		this.pendingCastTarget = target.m_20148_();
		this.pendingCastTicks = 24;
		this.m_21573_().m_26573_();
		this.seizeSenseCooldown = SEIZE_SENSE_COOLDOWN;
	}

	/**
	 * Deals 600 scaled damage. The sense-lost and lock-on deadlines last 20 ticks against
	 * higher-realm or stronger targets and 50 ticks otherwise.
	 */
	private void finishSeizeSense(ServerLevel level, LivingEntity target) {
		hurtWithTechnique(target, techniqueDamage(600.0F));
		int duration = isHigherRealmOrBoss(target) ? 20 : 50;
		long until = level.m_46467_() + duration;
		target.getPersistentData().m_128356_("PhantomVeilSenseLostUntil", until);
		target.getPersistentData().m_128356_("PhantomVeilLockOnDisruptedUntil", until);
		target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, duration, 0, false, true, true));
		Vec3 forehead = target.m_146892_();
		for (int i = 0; i < 32; i++) {
			double angle = Math.PI * 2.0D * i / 32.0D;
			Vec3 point = forehead.m_82520_(Math.cos(angle) * 0.85D, Math.sin(angle) * 0.55D,
					Math.sin(angle * 2.0D) * 0.35D);
			burst(level, ParticleTypes.f_123771_, point, 1, 0.01D, 0.0D);
		}
		level.m_5594_(null, target.m_20183_(), SoundEvents.f_215771_, SoundSource.HOSTILE, 0.45F, 1.75F);
	}

	/**
	 * Players and CultivationNpcs are compared by realm stage index against the fox's realm. Any
	 * other entity counts as higher when its max health is above the fox's.
	 */
	private boolean isHigherRealmOrBoss(LivingEntity target) {
		int foxRealm = CultivationLevels.getStageIndex(cultivationRealm());
		if (target instanceof ServerPlayer player) {
			return CultivationLevels.getStageIndex(ModAttachments.getData(player).cultivationLevel()) > foxRealm;
		}
		if (target instanceof CultivationNpc npc) {
			return CultivationLevels.getStageIndex(npc.npcRealm()) > foxRealm;
		}
		return target.m_21233_() > this.m_21233_();
	}

	/**
	 * The corridor is centered on the target's position at cast time. Three clones stand 8 blocks
	 * out at 120° steps and the zone lasts 160 ticks.
	 */
	private void useThousandIllusionCorridor(ServerLevel level, LivingEntity target) {
		setAction(ACTION_MAJOR_ILLUSION, 30);
		this.corridorCenter = target.m_20182_();
		this.corridorTicks = 160;
		for (int i = 0; i < 3; i++) {
			double angle = Math.PI * 2.0D * i / 3.0D;
			spawnClone(level, target, this.corridorCenter.m_82520_(Math.cos(angle) * 8.0D, 0.0D,
					Math.sin(angle) * 8.0D), 160);
		}
		corridorSheets(level);
		this.corridorCooldown = CORRIDOR_COOLDOWN;
	}

	/**
	 * Every 20 ticks, gives players and NPCs within the 12-block box a 30-tick effect and a
	 * direction-disrupted deadline. The zone's particle sheets are redrawn every 5 ticks.
	 */
	private void tickThousandIllusionCorridor(ServerLevel level) {
		if (this.corridorTicks <= 0 || this.corridorCenter == null) return;
		this.corridorTicks--;
		if (this.f_19797_ % 20 == 0) {
			for (LivingEntity target : combatTargets(level, this.corridorCenter, 12.0D)) {
				target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 0, false, true, true));
				target.getPersistentData().m_128356_("PhantomVeilDirectionDisruptedUntil", level.m_46467_() + 30L);
			}
		}
		if (this.f_19797_ % 5 == 0) corridorSheets(level);
	}

	/**
	 * Each call scatters 7 points 3–12 blocks from the center. Each point gets rising mist and
	 * block-textured particles of one of two block types chosen at random.
	 */
	private void corridorSheets(ServerLevel level) {
		for (int i = 0; i < 7; i++) {
			double angle = this.f_19796_.m_188500_() * Math.PI * 2.0D;
			double radius = 3.0D + this.f_19796_.m_188500_() * 9.0D;
			Vec3 base = this.corridorCenter.m_82520_(Math.cos(angle) * radius, 0.2D, Math.sin(angle) * radius);
			burst(level, ParticleTypes.f_123777_, base.m_82520_(0.0D, this.f_19796_.m_188500_() * 3.0D, 0.0D),
					2, 0.15D, 0.005D);
			BlockParticleOption fakeSurface = new BlockParticleOption(ParticleTypes.f_123794_,
					this.f_19796_.m_188499_() ? Blocks.f_50069_.m_49966_() : Blocks.f_50705_.m_49966_());
			burst(level, fakeSurface, base.m_82520_(0.0D, 1.0D, 0.0D), 2, 0.3D, 0.01D);
		}
	}

	/**
	 * Fires once, the first time health is at or below 30% of max. It lasts 240 ticks and refills
	 * masks to the tier maximum.
	 */
	private void triggerHundredFaces(ServerLevel level) {
		if (this.hundredFacesTriggered || this.m_21223_() > this.m_21233_() * 0.30F) return;
		this.hundredFacesTriggered = true;
		this.hundredFacesTicks = 240;
		this.f_19804_.m_135381_(HUNDRED_FACES, true);
		setMasks(realmTier().maxMasks());
		setAction(ACTION_MAJOR_ILLUSION, 40);
		mistCurtain(level, this.m_20182_(), 7.0D);
		burst(level, ParticleTypes.f_123810_, this.m_20182_().m_82520_(0.0D, 1.1D, 0.0D), 70, 1.8D, 0.08D);
		level.m_5594_(null, this.m_20183_(), SoundEvents.f_12049_, SoundSource.HOSTILE, 1.5F, 0.55F);
	}

	/**
	 * Spends every mask, at least 3. Damage is 900 + 300 per mask before scaling: 4 masks give
	 * 2100 at YUANYING scale, rounded to a whole number. One clone per mask rings the target at
	 * 5.5 blocks.
	 */
	private void beginMyriadMasks(LivingEntity target) {
		int consumed = maskCount();
		if (consumed < 3) return;
		setMasks(0);
		this.pendingUltimateDamage = Math.round(techniqueDamage(900 + consumed * 300));
		this.pendingTechnique = PendingTechnique.MYRIAD_MASKS;
		this.pendingCastTarget = target.m_20148_();
		this.pendingCastTicks = 12;
		setAction(ACTION_ULTIMATE, 28);
		this.m_21573_().m_26573_();
		if (this.m_9236_() instanceof ServerLevel serverLevel) {
			for (int i = 0; i < consumed; i++) {
				double angle = Math.PI * 2.0D * i / consumed;
				Vec3 point = target.m_20182_().m_82520_(Math.cos(angle) * 5.5D, 0.0D, Math.sin(angle) * 5.5D);
				// Clones live 22 ticks, ten more than the 12-tick windup, so they are still there
				// when the strike lands.
				spawnClone(serverLevel, target, point, 22);
			}
			this.m_9236_().m_5594_(null, target.m_20183_(), SoundEvents.f_11868_,
					SoundSource.HOSTILE, 1.3F, 0.65F);
		}
		this.ultimateCooldown = ULTIMATE_COOLDOWN;
	}

	/**
	 * Uses the damage stored at cast start and then zeroes it.
	 */
	private void finishMyriadMasks(ServerLevel level, LivingEntity target) {
		hurtWithTechnique(target, this.pendingUltimateDamage);
		Vec3 impact = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.55D, 0.0D);
		burst(level, ParticleTypes.f_123810_, impact, 55, 1.2D, 0.18D);
		burst(level, ParticleTypes.f_123771_, impact, 80, 1.5D, 0.12D);
		burst(level, ParticleTypes.f_123789_, impact, 60, 1.0D, 0.18D);
		level.m_5594_(null, target.m_20183_(), SoundEvents.f_12513_, SoundSource.HOSTILE, 1.4F, 0.45F);
		this.pendingUltimateDamage = 0;
	}

	/**
	 * While a cast is pending, keeps the fox looking at the target and stopped each tick, and
	 * draws the windup particles. A missing or dead target cancels the cast without finishing it.
	 */
	private void tickPendingTechnique(ServerLevel level) {
		if (this.pendingTechnique == PendingTechnique.NONE) return;
		LivingEntity target = this.pendingCastTarget == null ? null
				: level.m_8791_(this.pendingCastTarget) instanceof LivingEntity living ? living : null;
		if (target == null || !target.m_6084_()) {
			clearPendingTechnique();
			return;
		}
		this.m_21563_().m_24960_(target, 80.0F, 80.0F);
		this.m_21573_().m_26573_();
		if (this.pendingTechnique == PendingTechnique.SEIZE_SENSE && this.f_19797_ % 3 == 0) {
			drawMaskBeam(level, target);
		} else if (this.pendingTechnique == PendingTechnique.MYRIAD_MASKS && this.f_19797_ % 2 == 0) {
			inwardUltimateParticles(level, target);
		}
		if (--this.pendingCastTicks <= 0) {
			if (this.pendingTechnique == PendingTechnique.SEIZE_SENSE) {
				finishSeizeSense(level, target);
			} else if (this.pendingTechnique == PendingTechnique.MYRIAD_MASKS) {
				finishMyriadMasks(level, target);
			}
			clearPendingTechnique();
		}
	}

	/**
	 * Does not reset pendingUltimateDamage. finishMyriadMasks and interruptMovesForDaze zero it
	 * separately.
	 */
	private void clearPendingTechnique() {
		this.pendingTechnique = PendingTechnique.NONE;
		this.pendingCastTarget = null;
		this.pendingCastTicks = 0;
	}

	/**
	 * A daze cancels any windup and vanish immunity and clears the synced action right away so the
	 * client animation stops.
	 */
	private void interruptMovesForDaze() {
		clearPendingTechnique();
		this.pendingUltimateDamage = 0;
		this.untargetableTicks = 0;
		this.f_19804_.m_135381_(ACTION_STATE, ACTION_NONE);
		this.f_19804_.m_135381_(ACTION_TICKS, 0);
		this.m_21573_().m_26573_();
	}

	/**
	 * Every 5 ticks, any player within 32 blocks with spiritual sense active, at or above the
	 * fox's realm, and with line of sight refreshes the reveal to at least 8 ticks. Since 8 is
	 * more than 5, the reveal stays on while those conditions hold.
	 */
	private void updateSpiritualSenseReveal(ServerLevel level) {
		if (this.f_19797_ % 5 != 0) return;
		int foxRealm = CultivationLevels.getStageIndex(cultivationRealm());
		List<ServerPlayer> players = level.m_6443_(ServerPlayer.class, this.m_20191_().m_82400_(32.0D),
				player -> player.m_6084_() && SpiritualSenseSystem.isActive(player));
		for (ServerPlayer player : players) {
			int viewerRealm = CultivationLevels.getStageIndex(ModAttachments.getData(player).cultivationLevel());
			if (viewerRealm >= foxRealm && player.m_142582_(this)) {
				// Math.max keeps a longer reveal, such as the 80 ticks set by the hurt override,
				// from being shortened.
				this.f_19804_.m_135381_(REVEALED_TICKS, Math.max(this.f_19804_.m_135370_(REVEALED_TICKS), 8));
			}
		}
	}

	/**
	 * Recomputes speed and armor from the tier base every 5 ticks, so multipliers never stack
	 * across refreshes. Example: speed 0.3 with Hundred Faces, three clones, fog and two stacks
	 * gives 0.3 × 1.35 × 1.25 × 1.25 × 1.10 ≈ 0.696.
	 */
	private void updateDynamicAttributes(ServerLevel level) {
		if (this.f_19797_ % 5 != 0) return;
		boolean vulnerable = maskCount() == 0;
		int cloneCount = activeClones(level).size();
		boolean inFog = isInsideFog(this.m_20182_());
		PhantomVeilFoxTier tier = realmTier();
		double speed = tier.movementSpeed();
		if (vulnerable) speed *= 0.90D;
		if (this.f_19804_.m_135370_(HUNDRED_FACES)) speed *= 1.35D;
		if (cloneCount >= 3) speed *= 1.25D;
		if (inFog) speed *= 1.25D;
		speed *= 1.0D + this.cloneSpeedBoostStacks * 0.05D;
		double armor = tier.armor();
		// With no masks and Hundred Faces active, armor is 0.80 × 0.75 = 60% of the tier value.
		if (vulnerable) armor *= 0.80D;
		if (this.f_19804_.m_135370_(HUNDRED_FACES)) armor *= 0.75D;
		AttributeInstance speedAttribute = this.m_21051_(Attributes.f_22279_);
		AttributeInstance armorAttribute = this.m_21051_(Attributes.f_22284_);
		if (speedAttribute != null) speedAttribute.m_22100_(speed);
		if (armorAttribute != null) armorAttribute.m_22100_(armor);
	}

	/**
	 * Every 10 ticks below the mask cap, checks for mobs targeting the fox within 20, players
	 * aiming at it within 32, or a positive f_20916_. Any of these resets the counter. Six quiet
	 * checks, 60 ticks, add one mask.
	 */
	private void updateUntargetedMaskGain(ServerLevel level) {
		if (this.f_19797_ % 10 != 0 || maskCount() >= realmTier().maxMasks()) return;
		boolean mobTargeting = !level.m_6443_(Mob.class, this.m_20191_().m_82400_(20.0D),
				mob -> mob != this && mob.m_5448_() == this).isEmpty();
		boolean playerAiming = !level.m_6443_(ServerPlayer.class, this.m_20191_().m_82400_(32.0D),
				this::isLookingAtFox).isEmpty();
		if (mobTargeting || playerAiming || this.f_20916_ > 0) {
			this.untargetedTicks = 0;
			return;
		}
		this.untargetedTicks += 10;
		if (this.untargetedTicks >= 60) {
			addMasks(1);
			this.untargetedTicks = 0;
			maskGainParticles(level);
		}
	}

	/**
	 * Needs line of sight and a view direction within about 15° of the fox's eyes (cosine above
	 * 0.965). Eyes at almost the same point also count as aiming.
	 */
	private boolean isLookingAtFox(ServerPlayer player) {
		if (!player.m_6084_() || !player.m_142582_(this)) return false;
		Vec3 toFox = this.m_146892_().m_82546_(player.m_146892_());
		return toFox.m_82556_() < 1.0E-5D
				|| player.m_20252_(1.0F).m_82526_(toFox.m_82541_()) > 0.965D;
	}

	/**
	 * Every 10 ticks, each mob within 24 blocks that targets the fox is sent to a random clone.
	 * The fox's own mob target is also switched when its lock-on-disrupted deadline is still in
	 * the future.
	 */
	private void redirectMobTargetsToClones(ServerLevel level) {
		if (this.f_19797_ % 10 != 0) return;
		List<PhantomVeilFoxCloneEntity> clones = activeClones(level);
		if (clones.isEmpty()) return;
		for (Mob mob : level.m_6443_(Mob.class, this.m_20191_().m_82400_(24.0D),
				mob -> mob != this && mob.m_5448_() == this)) {
			mob.m_6710_(clones.get(this.f_19796_.m_188503_(clones.size())));
		}
		if (this.m_5448_() instanceof Mob currentMob
				&& level.m_46467_() < currentMob.getPersistentData().m_128454_("PhantomVeilLockOnDisruptedUntil")) {
			currentMob.m_6710_(clones.get(this.f_19796_.m_188503_(clones.size())));
		}
	}

	/**
	 * Each clone kill adds a speed stack (at most 8, +40%) and a mask. It also cuts 20 ticks off
	 * the shift cooldown when the killer is still under the wrong-distance deadline.
	 */
	public void onCloneDestroyed(Entity attacker) {
		this.cloneSpeedBoostStacks = Math.min(8, this.cloneSpeedBoostStacks + 1);
		this.cloneSpeedBoostTicks = 20;
		addMasks(1);
		if (this.m_9236_() instanceof ServerLevel level) maskGainParticles(level);
		if (attacker instanceof LivingEntity living
				&& this.m_9236_().m_46467_() < living.getPersistentData().m_128454_("PhantomVeilWrongDistanceUntil")) {
			this.shiftCooldown = Math.max(0, this.shiftCooldown - 20);
		}
	}

	/**
	 * Puts the clone within 2.5 blocks of the preferred point, or on the fox itself if no spot is
	 * found. The clone faces the fox's yaw.
	 */
	private void spawnClone(ServerLevel level, LivingEntity target, Vec3 preferred, int lifetime) {
		PhantomVeilFoxCloneEntity clone = ModEntities.PHANTOM_VEIL_FOX_CLONE.get().m_20615_(level);
		if (clone == null) return;
		Vec3 safe = findSafePositionNear(preferred, 0.0D, 2.5D);
		if (safe == null) safe = this.m_20182_();
		clone.m_7678_(safe.f_82479_, safe.f_82480_, safe.f_82481_, this.m_146908_(), 0.0F);
		clone.configure(this, target, lifetime);
		level.m_7967_(clone);
		burst(level, ParticleTypes.f_123771_, safe.m_82520_(0.0D, 0.8D, 0.0D), 12, 0.4D, 0.03D);
	}

	/**
	 * Only clones within 64 blocks whose owner UUID matches this fox count. Speed, the Seven
	 * Aspects limit and target redirection all use this list.
	 */
	private List<PhantomVeilFoxCloneEntity> activeClones(ServerLevel level) {
		return level.m_6443_(PhantomVeilFoxCloneEntity.class,
				this.m_20191_().m_82400_(64.0D),
				clone -> clone.ownerUuid().filter(this.m_20148_()::equals).isPresent());
	}

	/**
	 * Adds the scaled 300 fog-exit bonus to the first technique hit while it is armed. The bonus
	 * is used up only when the damage call succeeds, so a blocked hit keeps it armed.
	 */
	private boolean hurtWithTechnique(LivingEntity target, float amount) {
		float bonus = this.fogExitBonusReady ? techniqueDamage(300.0F) : 0.0F;
		boolean hurt = target.m_6469_(this.m_269291_().m_269104_(this, this), amount + bonus);
		if (hurt && this.fogExitBonusReady) {
			this.fogExitBonusReady = false;
		}
		return hurt;
	}

	/**
	 * Melee is refused while dazed. A landed hit blinds for 30 ticks and, when armed, adds the
	 * fog-exit bonus as a second damage call after zeroing the target's f_19802_ counter.
	 */
	@Override
	public boolean m_7327_(Entity target) {
		if (BeastDazeControl.blocksMoves(this)) return false;
		setAction(ACTION_POUNCE, 15);
		boolean hurt = super.m_7327_(target);
		if (hurt && target instanceof LivingEntity living) {
			if (this.fogExitBonusReady) {
				living.f_19802_ = 0;
				living.m_6469_(this.m_269291_().m_269104_(this, this), techniqueDamage(300.0F));
				this.fogExitBonusReady = false;
			}
			living.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 30, 0, false, true, true));
		}
		return hurt;
	}

	/**
	 * On the server the checks run in order: vanish immunity, reveal marking, a 30% projectile
	 * miss inside the corridor, mask absorption or a 16% maskless dodge, then element-adjusted
	 * damage. Light, purification and strong sense hits skip the mask step but can still miss in
	 * the corridor.
	 */
	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		if (this.m_9236_().f_46443_) return super.m_6469_(source, amount);
		if (this.untargetableTicks > 0) return false;
		boolean lightOrPurification = isLightOrPurification(source);
		boolean strongSense = isStrongSenseStrike(source, amount);
		if (lightOrPurification || strongSense)
			this.f_19804_.m_135381_(REVEALED_TICKS, Math.max(this.f_19804_.m_135370_(REVEALED_TICKS), 80));
		// Projectiles inside the corridor can miss outright
		if (!BeastDazeControl.blocksMoves(this) && source.m_269533_(DamageTypeTags.f_268524_)
				&& this.corridorTicks > 0 && this.corridorCenter != null
				&& horizontalDistanceSqr(this.m_20182_(), this.corridorCenter) <= 12.0D * 12.0D
				&& this.f_19796_.m_188501_() < 0.30F) {
			evadeWithoutMask();
			return false;
		}
		boolean directHit = source.m_7639_() instanceof LivingEntity;
		// A mask absorbs the hit; without masks there is still a small chance to evade
		if (!BeastDazeControl.blocksMoves(this) && directHit && !lightOrPurification
				&& !strongSense && this.maskEvadeCooldown == 0) {
			if (maskCount() > 0) {
				setMasks(maskCount() - 1);
				this.maskEvadeCooldown = 40;
				shatterMaskAndEvade();
				return false;
			}
			if (this.f_19796_.m_188501_() < 0.16F) {
				addMasks(1);
				this.maskEvadeCooldown = 40;
				shatterMaskAndEvade();
				return false;
			}
		}
		return super.m_6469_(source, adjustedIncomingDamage(source, amount));
	}

	/**
	 * Element checks come before damage-type checks, so a hit with a recent matching spell element
	 * takes the element multiplier instead of the 0.40 type reduction. Example: 100 damage with
	 * the first element becomes 120.
	 */
	private float adjustedIncomingDamage(DamageSource source, float amount) {
		String element = recentSpellElement(source);
		if (SpiritRoots.elementMatches(element, "阳")) return amount * 1.20F;
		if (SpiritRoots.elementMatches(element, "风") || SpiritRoots.elementMatches(element, "阴"))
			return amount * 0.70F;
		if (source.m_276093_(DamageTypes.f_268515_) || source.m_276093_(DamageTypes.f_268530_))
			return amount * 0.40F;
		return amount;
	}

	/**
	 * A hit counts as light when its direct source is a LightBeamProjectileEntity or when the
	 * attacker's recent spell element matches the same string that raises damage by 20%.
	 */
	private boolean isLightOrPurification(DamageSource source) {
		return source.m_7640_() instanceof LightBeamProjectileEntity
				|| SpiritRoots.elementMatches(recentSpellElement(source), "阳");
	}

	/**
	 * A player attacker with spiritual sense active qualifies by realm at or above the fox's, or
	 * by raw damage of at least scaled 700. Anyone else qualifies only with the two listed damage
	 * types at scaled 900 or more.
	 */
	private boolean isStrongSenseStrike(DamageSource source, float amount) {
		if (source.m_7639_() instanceof ServerPlayer player && SpiritualSenseSystem.isActive(player)) {
			int foxRealm = CultivationLevels.getStageIndex(cultivationRealm());
			int playerRealm = CultivationLevels.getStageIndex(ModAttachments.getData(player).cultivationLevel());
			return playerRealm >= foxRealm || amount >= techniqueDamage(700.0F);
		}
		return (source.m_276093_(DamageTypes.f_268515_) || source.m_276093_(DamageTypes.f_268530_))
				&& amount >= techniqueDamage(900.0F);
	}

	/**
	 * Reads an element only when the attacker is a player and the direct source is something other
	 * than that player. The spell must be 100 ticks old or newer; otherwise an empty element is
	 * returned.
	 */
	private String recentSpellElement(DamageSource source) {
		if (!(source.m_7639_() instanceof ServerPlayer player) || source.m_7640_() == player) return "";
		long elapsed = player.m_9236_().m_46467_()
				- player.getPersistentData().m_128454_("MagicCenterLastSpellTime");
		return elapsed <= 100L ? player.getPersistentData().m_128461_("MagicCenterLastSpellElement") : "";
	}

	/**
	 * Tries to teleport 4–7 blocks away. If no spot is found, the fox stays put, but the vanish
	 * state, particles and sound still play.
	 */
	private void shatterMaskAndEvade() {
		if (!(this.m_9236_() instanceof ServerLevel level)) return;
		Vec3 startPosition = this.m_20182_();
		Vec3 safe = findSafePositionNear(startPosition, 4.0D, 7.0D);
		if (safe != null) this.m_6021_(safe.f_82479_, safe.f_82480_, safe.f_82481_);
		setAction(ACTION_VANISH, 14);
		burst(level, ParticleTypes.f_123771_, startPosition.m_82520_(0.0D, 0.8D, 0.0D), 24, 0.75D, 0.08D);
		burst(level, ParticleTypes.f_123789_, this.m_20182_().m_82520_(0.0D, 0.8D, 0.0D), 22, 0.65D, 0.08D);
		level.m_5594_(null, this.m_20183_(), SoundEvents.f_11983_, SoundSource.HOSTILE, 0.7F, 1.65F);
	}

	/**
	 * A smaller hop of 3–5.5 blocks for corridor misses. No mask is spent or gained.
	 */
	private void evadeWithoutMask() {
		if (!(this.m_9236_() instanceof ServerLevel level)) return;
		Vec3 safe = findSafePositionNear(this.m_20182_(), 3.0D, 5.5D);
		if (safe != null) this.m_6021_(safe.f_82479_, safe.f_82480_, safe.f_82481_);
		setAction(ACTION_VANISH, 10);
		burst(level, ParticleTypes.f_123771_, this.m_20182_().m_82520_(0.0D, 0.8D, 0.0D), 12, 0.5D, 0.04D);
	}

	/**
	 * Negative amounts are treated as 0. The cap is applied by setMasks.
	 */
	private void addMasks(int amount) {
		setMasks(maskCount() + Math.max(0, amount));
	}

	/**
	 * Clamps to 0..tier maxMasks. A saved count above a lower tier's cap is cut down on load.
	 */
	private void setMasks(int masks) {
		this.f_19804_.m_135381_(MASKS, Math.max(0, Math.min(realmTier().maxMasks(), masks)));
	}

	/**
	 * At least one tick, so tickSyncedState always clears the state later.
	 */
	private void setAction(byte action, int ticks) {
		this.f_19804_.m_135381_(ACTION_STATE, action);
		this.f_19804_.m_135381_(ACTION_TICKS, Math.max(1, ticks));
	}

	/**
	 * Tries 18 random angles at a radius from min to min + max(0.2, max − min). Each angle tests
	 * height offsets 0, +1, −1, +2, −2, so 90 candidates are tried in all and the first standable
	 * one wins. For example, min 5 and max 12 give radii of 5–12.
	 */
	private Vec3 findSafePositionNear(Vec3 center, double minRadius, double maxRadius) {
		for (int attempt = 0; attempt < 18; attempt++) {
			double angle = this.f_19796_.m_188500_() * Math.PI * 2.0D;
			// The 0.2 floor keeps some spread even when the minimum and maximum radius are equal.
			double radius = minRadius + this.f_19796_.m_188500_() * Math.max(0.2D, maxRadius - minRadius);
			double x = center.f_82479_ + Math.cos(angle) * radius;
			double z = center.f_82481_ + Math.sin(angle) * radius;
			for (int yOffset : new int[] { 0, 1, -1, 2, -2 }) {
				Vec3 candidate = new Vec3(x, center.f_82480_ + yOffset, z);
				if (canStandAt(candidate)) return candidate;
			}
		}
		return null;
	}

	/**
	 * The spot must be inside the world border and free of collisions for the fox's shifted box.
	 * The feet and head blocks must hold no fluid and the block below must have a sturdy top face.
	 */
	private boolean canStandAt(Vec3 candidate) {
		AABB movedBox = this.m_20191_().m_82383_(candidate.m_82546_(this.m_20182_()));
		BlockPos feet = BlockPos.m_274446_(candidate);
		BlockPos floor = feet.m_7495_();
		return this.m_9236_().m_6857_().m_61937_(feet)
				&& this.m_9236_().m_45756_(this, movedBox)
				&& this.m_9236_().m_6425_(feet).m_76178_()
				&& this.m_9236_().m_6425_(feet.m_7494_()).m_76178_()
				&& this.m_9236_().m_8055_(floor).m_60783_(this.m_9236_(), floor, Direction.UP);
	}

	/**
	 * Uses a box, not a circle: ±radius in x and z and ±4 vertically, so corners reach about
	 * radius × 1.41. Only living players and CultivationNpcs that are not clones are returned.
	 */
	private List<LivingEntity> combatTargets(ServerLevel level, Vec3 center, double radius) {
		AABB bounds = new AABB(center, center).m_82377_(radius, 4.0D, radius);
		return level.m_6443_(LivingEntity.class, bounds,
				target -> target.m_6084_() && target != this && !(target instanceof PhantomVeilFoxCloneEntity)
						&& (target instanceof Player || target instanceof CultivationNpc));
	}

	/**
	 * Client-only particles: footstep dust while moving, mist during visible illusions or vanish,
	 * and orbiting mask markers.
	 */
	private void clientIllusionEffects() {
		if (!this.m_6084_()) return;
		if (this.f_19797_ % 4 == 0 && this.m_20184_().m_165925_() > 0.005D) {
			this.m_9236_().m_7106_(ParticleTypes.f_123796_,
					this.m_20185_() + (this.f_19796_.m_188500_() - 0.5D) * 0.7D,
					this.m_20186_() + 0.08D,
					this.m_20189_() + (this.f_19796_.m_188500_() - 0.5D) * 0.7D,
					0.0D, 0.005D, 0.0D);
		}
		if (this.f_19797_ % 3 == 0 && (isSpiritMaskVisible() || this.f_19804_.m_135370_(ACTION_STATE) == ACTION_VANISH)) {
			this.m_9236_().m_7106_(ParticleTypes.f_123771_,
					this.m_20185_() + (this.f_19796_.m_188500_() - 0.5D) * 1.1D,
					this.m_20186_() + 0.30D + this.f_19796_.m_188500_() * 1.25D,
					this.m_20189_() + (this.f_19796_.m_188500_() - 0.5D) * 1.1D,
					0.0D, 0.015D, 0.0D);
		}
		int masks = maskCount();
		if (masks > 0 && this.f_19797_ % 5 == 0) {
			for (int i = 0; i < masks; i++) {
				// Spaces the markers evenly around a 1-block circle that turns 0.08 radians per
				// tick and bobs at twice the orbit frequency.
				double angle = this.f_19797_ * 0.08D + Math.PI * 2.0D * i / masks;
				this.m_9236_().m_7106_(ParticleTypes.f_123810_,
						this.m_20185_() + Math.cos(angle) * 1.0D,
						this.m_20186_() + 1.05D + Math.sin(angle * 2.0D) * 0.18D,
						this.m_20189_() + Math.sin(angle) * 1.0D,
						0.0D, 0.0D, 0.0D);
			}
		}
	}

	private void maskGainParticles(ServerLevel level) {
		burst(level, ParticleTypes.f_123810_, this.m_20182_().m_82520_(0.0D, 1.1D, 0.0D), 12, 0.7D, 0.03D);
	}

	/**
	 * Scatters 72 points in a ring band from 55% to 100% of the radius and up to 3.2 blocks high.
	 * Every third point uses a different particle type.
	 */
	private void mistCurtain(ServerLevel level, Vec3 center, double radius) {
		for (int i = 0; i < 72; i++) {
			double angle = this.f_19796_.m_188500_() * Math.PI * 2.0D;
			double r = radius * (0.55D + this.f_19796_.m_188500_() * 0.45D);
			Vec3 point = center.m_82520_(Math.cos(angle) * r, this.f_19796_.m_188500_() * 3.2D, Math.sin(angle) * r);
			burst(level, i % 3 == 0 ? ParticleTypes.f_123771_ : ParticleTypes.f_123777_, point, 1, 0.08D, 0.01D);
		}
	}

	/**
	 * Draws 25 points across ±3.6 blocks at right angles to the target's facing. The parabola
	 * peaks at 1.6 blocks in the middle and falls to 0 at the ends.
	 */
	private void crescentParticles(ServerLevel level, Vec3 center, Vec3 forward) {
		Vec3 right = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_).m_82541_();
		for (int i = -12; i <= 12; i++) {
			double t = i / 12.0D;
			Vec3 point = center.m_82549_(right.m_82490_(t * 3.6D)).m_82520_(0.0D, (1.0D - t * t) * 1.6D, 0.0D);
			burst(level, i % 2 == 0 ? ParticleTypes.f_123771_ : ParticleTypes.f_123789_, point, 2, 0.04D, 0.01D);
		}
	}

	private void drawMaskBeam(ServerLevel level, LivingEntity target) {
		Vec3 start = this.m_146892_();
		Vec3 end = target.m_146892_();
		Vec3 delta = end.m_82546_(start);
		// About three points per block, with at least 2 steps. A 6-block gap gives 18 steps and 19
		// points.
		int steps = Math.max(2, (int) (delta.m_82553_() * 3.0D));
		for (int i = 0; i <= steps; i++) {
			Vec3 point = start.m_82549_(delta.m_82490_((double) i / steps));
			burst(level, ParticleTypes.f_123771_, point, 1, 0.01D, 0.0D);
		}
	}

	/**
	 * Places 10 particles 5.5 blocks out around the target's middle. The length of the inward
	 * vector, 0.18, is passed as the speed argument.
	 */
	private void inwardUltimateParticles(ServerLevel level, LivingEntity target) {
		Vec3 center = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);
		for (int i = 0; i < 10; i++) {
			double angle = this.f_19796_.m_188500_() * Math.PI * 2.0D;
			Vec3 outer = center.m_82520_(Math.cos(angle) * 5.5D, (this.f_19796_.m_188500_() - 0.5D) * 2.0D,
					Math.sin(angle) * 5.5D);
			Vec3 velocity = center.m_82546_(outer).m_82541_().m_82490_(0.18D);
			level.m_8767_(ParticleTypes.f_123771_, outer.f_82479_, outer.f_82480_, outer.f_82481_, 1,
					0.0D, 0.0D, 0.0D, velocity.m_82553_());
		}
	}

	/**
	 * Applies the same spread to all three axes.
	 */
	private static void burst(ServerLevel level, ParticleOptions particle, Vec3 position, int count,
			double spread, double speed) {
		level.m_8767_(particle, position.f_82479_, position.f_82480_, position.f_82481_, count,
				spread, spread, spread, speed);
	}

	/**
	 * Falls back to +Z when the entity looks straight up or down and has no horizontal component.
	 */
	private static Vec3 horizontalLook(LivingEntity entity) {
		Vec3 look = entity.m_20154_();
		Vec3 horizontal = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
		return horizontal.m_82556_() < 1.0E-5D ? new Vec3(0.0D, 0.0D, 1.0D)
				: horizontal.m_82541_();
	}

	private static double horizontalDistanceSqr(Vec3 first, Vec3 second) {
		double x = first.f_82479_ - second.f_82479_;
		double z = first.f_82481_ - second.f_82481_;
		return x * x + z * z;
	}

	/**
	 * Saves masks, the Hundred Faces latch and timer, and every cooldown. Fog, corridor, pending
	 * casts and clone stacks are not written, so they do not carry over a reload.
	 */
	@Override
	public void m_7380_(CompoundTag tag) {
		super.m_7380_(tag);
		tag.m_128405_("Masks", maskCount());
		tag.m_128379_("HundredFacesTriggered", this.hundredFacesTriggered);
		tag.m_128405_("HundredFacesTicks", this.hundredFacesTicks);
		tag.m_128405_("ShiftCooldown", this.shiftCooldown);
		tag.m_128405_("FoxfireCooldown", this.foxfireCooldown);
		tag.m_128405_("SevenAspectsCooldown", this.sevenAspectsCooldown);
		tag.m_128405_("FogCooldown", this.fogCooldown);
		tag.m_128405_("TailStrikeCooldown", this.tailStrikeCooldown);
		tag.m_128405_("ReflectionCooldown", this.reflectionCooldown);
		tag.m_128405_("SeizeSenseCooldown", this.seizeSenseCooldown);
		tag.m_128405_("CorridorCooldown", this.corridorCooldown);
		tag.m_128405_("UltimateCooldown", this.ultimateCooldown);
	}

	@Override
	public void m_7378_(CompoundTag tag) {
		super.m_7378_(tag);
		// A missing mask key gives 3 masks, matching the synced default. Cooldown keys that are
		// missing read as 0, making those techniques ready at once.
		setMasks(tag.m_128441_("Masks") ? tag.m_128451_("Masks") : 3);
		this.hundredFacesTriggered = tag.m_128471_("HundredFacesTriggered");
		this.hundredFacesTicks = tag.m_128451_("HundredFacesTicks");
		// The synced flag is rebuilt from the remaining ticks instead of being saved on its own.
		this.f_19804_.m_135381_(HUNDRED_FACES, this.hundredFacesTicks > 0);
		this.shiftCooldown = tag.m_128451_("ShiftCooldown");
		this.foxfireCooldown = tag.m_128451_("FoxfireCooldown");
		this.sevenAspectsCooldown = tag.m_128451_("SevenAspectsCooldown");
		this.fogCooldown = tag.m_128451_("FogCooldown");
		this.tailStrikeCooldown = tag.m_128451_("TailStrikeCooldown");
		this.reflectionCooldown = tag.m_128451_("ReflectionCooldown");
		this.seizeSenseCooldown = tag.m_128451_("SeizeSenseCooldown");
		this.corridorCooldown = tag.m_128451_("CorridorCooldown");
		this.ultimateCooldown = tag.m_128451_("UltimateCooldown");
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// A three-tick transition is used. Death plays and holds over everything else. Pounce has
		// its own animation, while vanish, major illusion and the ultimate all share the vanish
		// animation. Otherwise a moving fox runs above 0.08 horizontal speed squared and walks
		// below it.
		controllers.add(new AnimationController<>(this, "main", 3, state -> {
			if (this.m_21224_()) return state.setAndContinue(DEATH_ANIM);
			return switch (this.f_19804_.m_135370_(ACTION_STATE)) {
			case ACTION_POUNCE -> state.setAndContinue(POUNCE_ANIM);
			case ACTION_MAJOR_ILLUSION, ACTION_VANISH, ACTION_ULTIMATE -> state.setAndContinue(VANISH_ANIM);
			default -> state.isMoving()
					? state.setAndContinue(this.m_20184_().m_165925_() > 0.08D ? RUN_ANIM : WALK_ANIM)
					: state.setAndContinue(IDLE_ANIM);
			};
		}));
	}

	/**
	 * Returns the cache built when this entity was created.
	 */
	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.animationCache;
	}
}
