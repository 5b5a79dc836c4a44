/*
 * Runs a guardian mob in two strengths, chosen by a constructor flag, that stays dormant at the
 * spot where it first updates and wakes when a valid player comes near that home. It then fights
 * only inside a ring around the home. The per-update method advances cooldowns, timers, target
 * upkeep and furnace pressure, then runs whichever timed action is active. GuardianCombatGoal
 * starts those actions, and ReturnToVaultGoal teleports a dormant guardian home. Synced data
 * carries the action, pressure, phase and flags to clients for the animation controller and
 * texture stage. Pressure builds in combat, forces one overload, and after that forces venting
 * each time it reaches the cap.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.combat.ThoughtControlGuard;
import com.example.immortal_cultivation_mod.event.SmallSectProtection;
import com.example.immortal_cultivation_mod.forgecompat.AttributeBridge;
import com.example.immortal_cultivation_mod.forgecompat.BackportedAttributes;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Vault guardian that wakes when a player approaches its home, defends a fixed
 * radius around it and cycles its furnace through overload and venting phases.
 * Activation also wakes dormant guardians nearby.
 */
public final class VaultGuardianEntity extends Monster implements GeoEntity {
    /**
     * Synced byte that holds one of the ACTION_ constants. tickCurrentAction dispatches on it, and
     * the animation controller picks a clip from it.
     */
    private static final EntityDataAccessor<Byte> ACTION_STATE =
            SynchedEntityData.m_135353_(VaultGuardianEntity.class, EntityDataSerializers.f_135027_);
    /**
     * Synced countdown for the current action. Handlers test fixed values of it, so "tick 12"
     * means 12 updates before the action ends, not 12 after it starts.
     */
    private static final EntityDataAccessor<Integer> ACTION_TICKS =
            SynchedEntityData.m_135353_(VaultGuardianEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Synced pressure, kept within 0..PRESSURE_MAX by addPressure and by the clamp in the load
     * code.
     */
    private static final EntityDataAccessor<Integer> FURNACE_PRESSURE =
            SynchedEntityData.m_135353_(VaultGuardianEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Synced PHASE_ constant. At runtime it changes only through setFurnacePhase, which also swaps
     * the phase's attribute modifiers.
     */
    private static final EntityDataAccessor<Byte> FURNACE_PHASE =
            SynchedEntityData.m_135353_(VaultGuardianEntity.class, EntityDataSerializers.f_135027_);
    /**
     * True once the guardian has woken. It is cleared by returnToVaultHome or restored from a
     * save.
     */
    private static final EntityDataAccessor<Boolean> ACTIVE =
            SynchedEntityData.m_135353_(VaultGuardianEntity.class, EntityDataSerializers.f_135035_);
    /**
     * While set, the damage handler takes half again as much damage and a large enough hit can
     * stagger. The furnace stream, venting and stagger set it.
     */
    private static final EntityDataAccessor<Boolean> CORE_EXPOSED =
            SynchedEntityData.m_135353_(VaultGuardianEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Selects the stronger numbers everywhere it is read. The constructor writes it after the
     * define step has registered it as false.
     */
    private static final EntityDataAccessor<Boolean> JINDAN_VARIANT =
            SynchedEntityData.m_135353_(VaultGuardianEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Mirrors heatedArmorTicks > 0 so clients can see the armor. tickTimedStates clears it on the
     * update the timer reaches zero.
     */
    private static final EntityDataAccessor<Boolean> HEATED_ARMOR =
            SynchedEntityData.m_135353_(VaultGuardianEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Ids stored in ACTION_STATE. ACTION_NONE means nothing is running, which is the only state in
     * which the combat goal starts a new action.
     */
    public static final byte ACTION_NONE = 0;
    public static final byte ACTION_BASIC_STRIKE = 1;
    public static final byte ACTION_HAMMER_SMASH = 2;
    public static final byte ACTION_FURNACE_STREAM = 3;
    public static final byte ACTION_FORGING_DOMAIN = 4;
    public static final byte ACTION_SPIKE_VOLLEY = 5;
    public static final byte ACTION_GRAB = 6;
    public static final byte ACTION_HEATED_ARMOR = 7;
    public static final byte ACTION_OVERLOAD_START = 8;
    public static final byte ACTION_VENT = 9;
    public static final byte ACTION_STAGGER = 10;
    public static final byte ACTION_ACTIVATE = 11;

    /**
     * Furnace phases. The load code treats any saved byte outside PHASE_NORMAL..PHASE_VENTING as
     * PHASE_NORMAL.
     */
    public static final byte PHASE_NORMAL = 0;
    public static final byte PHASE_OVERLOAD = 1;
    public static final byte PHASE_VENTING = 2;

    /**
     * Pressure cap. Reaching it triggers the first overload or, once that has been used, venting.
     */
    private static final int PRESSURE_MAX = 100;
    /**
     * Timer lengths in updates: overload runs 160 before venting begins, venting 80, heated armor
     * 120 and the forging-domain field 100.
     */
    private static final int OVERLOAD_DURATION = 160;
    private static final int VENT_DURATION = 80;
    private static final int HEATED_ARMOR_DURATION = 120;
    private static final int FORGING_DOMAIN_DURATION = 100;
    /**
     * While dormant, intruders are found within 10 blocks of home. Once active, targets are sought
     * within 22, dropped beyond 26, and accepted up to 28 when activation assigns one.
     */
    private static final double TREASURE_ACTIVATION_RADIUS = 10.0D;
    private static final double GUARD_RADIUS = 22.0D;
    /**
     * Fixed ids let setFurnacePhase remove exactly the modifiers it added before it applies the
     * next phase's set.
     */
    private static final ResourceLocation OVERLOAD_SPEED_ID = id("vault_overload_speed");
    private static final ResourceLocation OVERLOAD_DAMAGE_ID = id("vault_overload_damage");
    private static final ResourceLocation OVERLOAD_ATTACK_SPEED_ID = id("vault_overload_attack_speed");
    private static final ResourceLocation VENT_SPEED_ID = id("vault_vent_speed");

    /**
     * Clips chosen in registerControllers. Idle and walk loop; action clips play once and hold
     * their last frame.
     */
    private static final RawAnimation IDLE_ANIMATION =
            RawAnimation.begin().thenLoop("animation.xuanzhen_automaton.idle");
    private static final RawAnimation ACTIVATE_ANIMATION =
            RawAnimation.begin().thenPlayAndHold("animation.xuanzhen_automaton.activate");
    private static final RawAnimation WALK_ANIMATION =
            RawAnimation.begin().thenLoop("animation.xuanzhen_automaton.walk");
    private static final RawAnimation BASIC_ANIMATION =
            RawAnimation.begin().thenPlayAndHold("animation.xuanzhen_automaton.hammer_smash");
    private static final RawAnimation HAMMER_ANIMATION =
            RawAnimation.begin().thenPlayAndHold("animation.xuanzhen_automaton.hammer_smash");
    private static final RawAnimation FURNACE_ANIMATION =
            RawAnimation.begin().thenPlayAndHold("animation.xuanzhen_automaton.furnace_breath");
    private static final RawAnimation DOMAIN_ANIMATION =
            RawAnimation.begin().thenPlayAndHold("animation.xuanzhen_automaton.earth_anchor");
    private static final RawAnimation SPIKE_ANIMATION =
            RawAnimation.begin().thenPlayAndHold("animation.xuanzhen_automaton.spike_volley");
    private static final RawAnimation GRAB_ANIMATION =
            RawAnimation.begin().thenPlayAndHold("animation.xuanzhen_automaton.grasp_slam");
    private static final RawAnimation HEATED_ANIMATION =
            RawAnimation.begin().thenPlayAndHold("animation.xuanzhen_automaton.heated_armor");
    private static final RawAnimation OVERLOAD_ANIMATION =
            RawAnimation.begin().thenPlayAndHold("animation.xuanzhen_automaton.overload");
    private static final RawAnimation VENT_ANIMATION =
            RawAnimation.begin().thenPlayAndHold("animation.xuanzhen_automaton.vent");
    private static final RawAnimation STAGGER_ANIMATION =
            RawAnimation.begin().thenPlayAndHold("animation.xuanzhen_automaton.vent");
    private static final RawAnimation DEATH_ANIMATION =
            RawAnimation.begin().thenPlayAndHold("animation.xuanzhen_automaton.vent");

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Home position, captured from the guardian's own position by initializeHome and saved with
     * the entity. Every radius check and the return teleport measure from here.
     */
    private BlockPos guardHome = BlockPos.f_121853_;
    private boolean homeInitialized;
    /**
     * Limits the overload to once per guardian. It is saved, so a reload does not grant a second
     * overload.
     */
    private boolean overloadUsed;
    /**
     * Phase and armor timers, lowered in tickTimedStates.
     */
    private int overloadTicks;
    private int ventTicks;
    private int heatedArmorTicks;
    /**
     * Remaining life and fixed center of the field left by the forging-domain cast. The field
     * stays where it was cast even when the guardian moves.
     */
    private int forgingDomainTicks;
    private Vec3 forgingDomainCenter = Vec3.f_82478_;
    /**
     * Ability cooldowns in updates, lowered by one per update and floored at zero. The nonzero
     * starting values hold most abilities back for a while after spawn, while the hammer is ready
     * at once.
     */
    private int hammerCooldown;
    private int furnaceCooldown = 80;
    private int domainCooldown = 120;
    private int spikeCooldown = 50;
    private int grabCooldown = 100;
    private int heatedArmorCooldown = 160;
    /**
     * Not saved, so it restarts at zero after a load.
     */
    private int basicAttackCooldown;
    /**
     * Counts consecutive active updates without a target. At 200 the guardian returns home.
     */
    private int lostTargetTicks;
    /**
     * The action's target is kept as a UUID and looked up again each update, so a target that
     * leaves the level resolves to null.
     */
    private UUID actionTargetUuid;
    /**
     * Set once a grab connects. While it resolves, tickGrab holds that entity and counts
     * grabHoldTicks down to the slam.
     */
    private UUID grabbedTargetUuid;
    private int grabHoldTicks;
    /**
     * Ensures each action's one-off effect fires only once. startAction and finishAction reset it.
     */
    private boolean actionImpactDone;

    /**
     * Small-sect mode adds a 30-block leash, registration with SmallSectProtection and a defeat
     * notice on death. Registration is retried each server update until it reports success, and it
     * is redone after every load.
     */
    private boolean smallSectGuardian;
    private boolean smallSectRegistrationComplete;
    private String smallSectInstanceKey = "";

    /**
     * Stores the variant in synced data so clients see it too. Damage, speed and timing choices
     * below branch on that flag.
     */
    public VaultGuardianEntity(
            EntityType<? extends VaultGuardianEntity> entityType,
            Level level,
            boolean jindanVariant) {
        super(entityType, level);
        f_19804_.m_135381_(JINDAN_VARIANT, jindanVariant);
        f_21364_ = jindanVariant ? 1_200 : 450;
        m_21530_();
        f_19811_ = true;
    }

    /**
     * Base-variant attribute defaults; createJindanAttributes lists the same attributes with
     * larger values. Nothing here ties a builder to the constructor flag, so the two have to be
     * paired where the entity types are registered.
     */
    public static AttributeSupplier.Builder createZhujiAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 2_800.0D)
                .m_22268_(Attributes.f_22284_, 26.0D)
                .m_22268_(Attributes.f_22285_, 8.0D)
                .m_22268_(Attributes.f_22281_, 110.0D)
                .m_22268_(Attributes.f_22283_, 3.2D)
                .m_22268_(Attributes.f_22279_, 0.23D)
                .m_22268_(Attributes.f_22277_, 32.0D)
                .m_22268_(Attributes.f_22278_, 0.82D)
                .m_22268_(BackportedAttributes.STEP_HEIGHT.get(), 1.1D);
    }

    public static AttributeSupplier.Builder createJindanAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 6_800.0D)
                .m_22268_(Attributes.f_22284_, 42.0D)
                .m_22268_(Attributes.f_22285_, 14.0D)
                .m_22268_(Attributes.f_22281_, 240.0D)
                .m_22268_(Attributes.f_22283_, 3.6D)
                .m_22268_(Attributes.f_22279_, 0.28D)
                .m_22268_(Attributes.f_22277_, 38.0D)
                .m_22268_(Attributes.f_22278_, 0.96D)
                .m_22268_(BackportedAttributes.STEP_HEIGHT.get(), 1.2D);
    }

    /**
     * The combat goal needs an active guardian and the return goal an inactive one. They share the
     * MOVE flag but never want to run at the same time.
     */
    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(1, new GuardianCombatGoal(this));
        f_21345_.m_25352_(4, new ReturnToVaultGoal(this));
        f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 12.0F));
        f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
    }

    /**
     * Registers every synced field with its resting value; the constructor then overwrites
     * JINDAN_VARIANT.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(ACTION_STATE, ACTION_NONE);
        f_19804_.m_135372_(ACTION_TICKS, 0);
        f_19804_.m_135372_(FURNACE_PRESSURE, 0);
        f_19804_.m_135372_(FURNACE_PHASE, PHASE_NORMAL);
        f_19804_.m_135372_(ACTIVE, false);
        f_19804_.m_135372_(CORE_EXPOSED, false);
        f_19804_.m_135372_(JINDAN_VARIANT, false);
        f_19804_.m_135372_(HEATED_ARMOR, false);
    }

    /**
     * Server-side driver; it returns early on the client or when the m_6084_ check fails. Home is
     * fixed before any distance check, and timers run before target logic. Phase triggers are
     * checked after pressure has been added. The running action ticks last, so an overload or vent
     * started earlier in the same update is the action that advances.
     */
    @Override
    public void m_8107_() {
        super.m_8107_();
        if (m_9236_().f_46443_ || !m_6084_()) {
            return;
        }

        // The result of registerGuardian is stored, so a failed registration is attempted again on
        // the next update.
        if (smallSectGuardian
                && !smallSectRegistrationComplete
                && m_9236_() instanceof ServerLevel serverLevel) {
            smallSectRegistrationComplete = SmallSectProtection.registerGuardian(serverLevel, this);
        }

        initializeHome();
        // Small-sect leash of 30 blocks from home, compared squared (900).
        if (smallSectGuardian && distanceToHomeSqr() > 30.0D * 30.0D) {
            returnToVaultHome();
        }
        decrementCooldowns();
        tickTimedStates();
        tickForgingDomain();

        // Dormant guardians scan for intruders and lose one pressure every 30 updates. Active ones
        // with a target gain 1 (jindan 2) every 20 updates; for example, a base guardian fighting
        // for 100 updates gains 5.
        if (!isActive()) {
            seekNearbyIntruder();
            if (f_19797_ % 30 == 0 && getFurnacePressure() > 0) {
                addPressure(-1);
            }
        } else {
            maintainIntruderTarget();
            if (f_19797_ % 20 == 0 && m_5448_() != null) {
                addPressure(isJindanVariant() ? 2 : 1);
            }
            maybeTriggerPressurePhase();
        }

        if (getActionState() != ACTION_NONE) {
            tickCurrentAction();
        }
        emitAmbientFurnaceEffects();
    }

    /**
     * Captures the home the first time the update or activateAgainst runs. A loaded save sets
     * homeInitialized, so the saved home is kept.
     */
    private void initializeHome() {
        if (!homeInitialized) {
            guardHome = m_20183_();
            homeInitialized = true;
        }
    }

    private void decrementCooldowns() {
        hammerCooldown = decrement(hammerCooldown);
        furnaceCooldown = decrement(furnaceCooldown);
        domainCooldown = decrement(domainCooldown);
        spikeCooldown = decrement(spikeCooldown);
        grabCooldown = decrement(grabCooldown);
        heatedArmorCooldown = decrement(heatedArmorCooldown);
        basicAttackCooldown = decrement(basicAttackCooldown);
    }

    /**
     * The pre-decrement tests fire once, on the update a timer reaches zero; a timer already at
     * zero is left alone. When overload ends, venting starts. When venting ends, the phase returns
     * to normal, the core is hidden and any running action is cleared.
     */
    private void tickTimedStates() {
        if (heatedArmorTicks > 0 && --heatedArmorTicks == 0) {
            f_19804_.m_135381_(HEATED_ARMOR, false);
        }
        if (getFurnacePhase() == PHASE_OVERLOAD && overloadTicks > 0 && --overloadTicks == 0) {
            beginVenting();
        } else if (getFurnacePhase() == PHASE_VENTING && ventTicks > 0 && --ventTicks == 0) {
            setFurnacePhase(PHASE_NORMAL);
            setCoreExposed(false);
            finishAction();
        }
    }

    /**
     * Runs only every 10th update and searches around home rather than around the guardian.
     */
    private void seekNearbyIntruder() {
        if (f_19797_ % 10 != 0) {
            return;
        }
        Player intruder = nearestValidPlayer(TREASURE_ACTIVATION_RADIUS);
        if (intruder != null) {
            activateAgainst(intruder);
        }
    }

    /**
     * A target is dropped when it fails isValidIntruder or is more than 26 blocks from home, and
     * every 10th update a replacement within 22 blocks is sought. lostTargetTicks climbs only
     * while no target exists. For example, a lone player fleeing to 27 blocks is dropped at once,
     * and 200 updates later the guardian teleports home and goes dormant.
     */
    private void maintainIntruderTarget() {
        LivingEntity target = m_5448_();
        if (!isValidIntruder(target) || !insideGuardRadius(target, GUARD_RADIUS + 4.0D)) {
            m_6710_(null);
            target = null;
        }
        if (target == null && f_19797_ % 10 == 0) {
            Player replacement = nearestValidPlayer(GUARD_RADIUS);
            if (replacement != null) {
                m_6710_(replacement);
                lostTargetTicks = 0;
                return;
            }
        }
        if (m_5448_() == null) {
            lostTargetTicks++;
            if (lostTargetTicks >= 200) {
                returnToVaultHome();
            }
        } else {
            lostTargetTicks = 0;
        }
    }

    /**
     * Public wake-up entry, also reached from the damage handler. Only the first activation plays
     * the 52-update activation action, the sounds and the flash; later calls just refresh the
     * target. Allies are woken only when an intruder is given: dormant guardians within the box
     * grown by 12 blocks. Each woken ally sets its own ACTIVE before recursing, and the filter
     * skips active guardians, so the chain ends.
     */
    public void activateAgainst(@Nullable LivingEntity intruder) {
        if (m_9236_().f_46443_ || !m_6084_()) {
            return;
        }
        initializeHome();
        boolean firstActivation = !isActive();
        f_19804_.m_135381_(ACTIVE, true);
        if (isValidIntruder(intruder) && insideGuardRadius(intruder, GUARD_RADIUS + 6.0D)) {
            m_6710_(intruder);
        }
        lostTargetTicks = 0;
        if (firstActivation && m_9236_() instanceof ServerLevel level) {
            // Starting the activation action replaces any running action. Its handler does
            // nothing, so it only blocks the combat goal and drives the animation until the
            // countdown runs out.
            startAction(ACTION_ACTIVATE, 52, intruder);
            level.m_5594_(
                    null,
                    m_20183_(),
                    SoundEvents.f_12444_,
                    SoundSource.HOSTILE,
                    1.35F,
                    isJindanVariant() ? 0.62F : 0.75F);
            level.m_5594_(
                    null,
                    m_20183_(),
                    SoundEvents.f_12009_,
                    SoundSource.HOSTILE,
                    1.0F,
                    0.55F);
            emitActivationFlash(level);
        }

        if (intruder != null && m_9236_() instanceof ServerLevel serverLevel) {
            AABB allyArea = m_20191_().m_82400_(12.0D);
            for (VaultGuardianEntity ally : serverLevel.m_6443_(
                    VaultGuardianEntity.class,
                    allyArea,
                    ally -> ally != this && !ally.isActive())) {
                ally.activateAgainst(intruder);
            }
        }
    }

    /**
     * Searches a box around the home center: the given radius horizontally and at most 8
     * vertically (for radius 10, that is 10 by 8).
     */
    @Nullable
    private Player nearestValidPlayer(double radius) {
        AABB area = new AABB(
                Vec3.m_82512_(guardHome),
                Vec3.m_82512_(guardHome))
                .m_82377_(radius, Math.min(8.0D, radius), radius);
        List<Player> players = m_9236_().m_6443_(Player.class, area, this::isValidIntruder);
        Player nearest = null;
        double bestPriority = Double.MAX_VALUE;
        for (Player player : players) {
            double distance = m_20280_(player);
            double homeDistance = player.m_20182_().m_82557_(Vec3.m_82512_(guardHome));
            // Priority is the squared distance to the guardian, minus 1000 for players within 6
            // blocks of home. For example, a player 5 blocks away but far from home scores 25,
            // while one 10 blocks away at home scores 100 - 1000 = -900 and is chosen.
            double priority = distance - (homeDistance <= 36.0D ? 1_000.0D : 0.0D);
            if (priority < bestPriority) {
                bestPriority = priority;
                nearest = player;
            }
        }
        return nearest;
    }

    /**
     * Shared filter for targeting, activation and ability damage. Other vault guardians are always
     * rejected, so a guardian never keeps another guardian that HurtByTargetGoal picked.
     */
    private boolean isValidIntruder(@Nullable LivingEntity target) {
        return target != null
                && target.m_6084_()
                && !(target instanceof Player player && (player.m_7500_() || player.m_5833_()))
                && !m_7307_(target)
                && !(target instanceof VaultGuardianEntity);
    }

    /**
     * Measures from home, not from the guardian, comparing squared values.
     */
    private boolean insideGuardRadius(LivingEntity target, double radius) {
        return target.m_20238_(Vec3.m_82512_(guardHome)) <= radius * radius;
    }

    private double distanceToHomeSqr() {
        return m_20182_().m_82557_(Vec3.m_82539_(guardHome));
    }

    /**
     * Skipped outside the normal phase and during a stagger. The first trigger is overload, at 55%
     * health or full pressure; after that, full pressure goes straight to venting. For example,
     * with 1000 max health, overload starts at 550 or below.
     */
    private void maybeTriggerPressurePhase() {
        if (getFurnacePhase() != PHASE_NORMAL || getActionState() == ACTION_STAGGER) {
            return;
        }
        boolean healthTrigger = !overloadUsed && m_21223_() <= m_21233_() * 0.55F;
        if (!overloadUsed && (healthTrigger || getFurnacePressure() >= PRESSURE_MAX)) {
            beginOverload();
        } else if (overloadUsed && getFurnacePressure() >= PRESSURE_MAX) {
            beginVenting();
        }
    }

    /**
     * Clears any running action first so the 30-update overload start takes over. Filling pressure
     * to the cap triggers nothing more, because maybeTriggerPressurePhase ignores non-normal
     * phases; venting later resets it to zero.
     */
    private void beginOverload() {
        overloadUsed = true;
        overloadTicks = OVERLOAD_DURATION;
        setFurnacePhase(PHASE_OVERLOAD);
        addPressure(PRESSURE_MAX);
        finishAction();
        startAction(ACTION_OVERLOAD_START, 30, m_5448_());
        if (m_9236_() instanceof ServerLevel level) {
            level.m_5594_(null, m_20183_(), SoundEvents.f_12376_, SoundSource.HOSTILE, 2.0F, 0.55F);
            emitPressureBurst(level, 4.0D, 60);
        }
    }

    /**
     * Does nothing if a vent is already running. Otherwise it zeroes pressure, clears the overload
     * timer so tickTimedStates cannot trigger again, exposes the core, replaces the current action
     * with a vent of equal length and stops pathing.
     */
    private void beginVenting() {
        if (getFurnacePhase() == PHASE_VENTING) {
            return;
        }
        ventTicks = VENT_DURATION;
        overloadTicks = 0;
        setFurnacePhase(PHASE_VENTING);
        f_19804_.m_135381_(FURNACE_PRESSURE, 0);
        setCoreExposed(true);
        startAction(ACTION_VENT, VENT_DURATION, m_5448_());
        m_21573_().m_26573_();
        if (m_9236_() instanceof ServerLevel level) {
            level.m_5594_(null, m_20183_(), SoundEvents.f_11937_, SoundSource.HOSTILE, 2.5F, 0.48F);
            emitPressureBurst(level, 5.0D, 90);
        }
    }

    /**
     * Removes all four phase modifiers before adding the new phase's set, so moving between phases
     * never stacks them. MULTIPLY_TOTAL scales by one plus the amount: overload gives x1.15, x1.20
     * and x1.25 on three attributes, and venting gives x0.65 on the first.
     */
    private void setFurnacePhase(byte phase) {
        f_19804_.m_135381_(FURNACE_PHASE, phase);
        removeModifier(Attributes.f_22279_, OVERLOAD_SPEED_ID);
        removeModifier(Attributes.f_22281_, OVERLOAD_DAMAGE_ID);
        removeModifier(Attributes.f_22283_, OVERLOAD_ATTACK_SPEED_ID);
        removeModifier(Attributes.f_22279_, VENT_SPEED_ID);
        if (phase == PHASE_OVERLOAD) {
            addModifier(Attributes.f_22279_, OVERLOAD_SPEED_ID, 0.15D);
            addModifier(Attributes.f_22281_, OVERLOAD_DAMAGE_ID, 0.20D);
            addModifier(Attributes.f_22283_, OVERLOAD_ATTACK_SPEED_ID, 0.25D);
        } else if (phase == PHASE_VENTING) {
            addModifier(Attributes.f_22279_, VENT_SPEED_ID, -0.35D);
        }
    }

    /**
     * Adds the modifier only when its id is absent, so a repeated call does not add a second copy.
     * A missing attribute instance is ignored.
     */
    private void addModifier(Attribute attribute, ResourceLocation id, double amount) {
        AttributeInstance instance = m_21051_(attribute);
        if (instance != null && AttributeBridge.getModifier(instance, id) == null) {
            instance.m_22118_(
                    AttributeBridge.modifier(id, amount, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    /**
     * A missing attribute instance or an absent modifier makes this a no-op.
     */
    private void removeModifier(Attribute attribute, ResourceLocation id) {
        AttributeInstance instance = m_21051_(attribute);
        if (instance != null && AttributeBridge.getModifier(instance, id) != null) {
            AttributeBridge.removeModifier(instance, id);
        }
    }

    /**
     * Each action update stops pathing and, except during domain, vent and stagger, turns the head
     * toward the target. After the handler runs, the countdown drops by one unless the handler
     * ended or replaced the action; the update that reads 1 ends it. For example, a hammer smash
     * sees 38 first, hits on 12 and ends on 1.
     */
    private void tickCurrentAction() {
        byte action = getActionState();
        int ticks = getActionTicks();
        LivingEntity target = resolveLiving(actionTargetUuid);
        m_21573_().m_26573_();
        if (isValidIntruder(target) && action != ACTION_FORGING_DOMAIN && action != ACTION_VENT
                && action != ACTION_STAGGER) {
            m_21563_().m_24960_(target, 35.0F, 30.0F);
        }
        if (m_9236_() instanceof ServerLevel serverLevel) {
            switch (action) {
                case ACTION_BASIC_STRIKE -> tickBasicStrike(serverLevel, ticks, target);
                case ACTION_HAMMER_SMASH -> tickHammerSmash(serverLevel, ticks, target);
                case ACTION_FURNACE_STREAM -> tickFurnaceStream(serverLevel, ticks);
                case ACTION_FORGING_DOMAIN -> tickForgingDomainCast(serverLevel, ticks);
                case ACTION_SPIKE_VOLLEY -> tickSpikeVolley(serverLevel, ticks, target);
                case ACTION_GRAB -> tickGrab(serverLevel, ticks, target);
                case ACTION_HEATED_ARMOR -> tickHeatedArmorCast(serverLevel, ticks);
                case ACTION_OVERLOAD_START -> tickOverloadStart(serverLevel, ticks);
                case ACTION_VENT -> tickVenting(serverLevel, ticks);
                case ACTION_STAGGER -> tickStagger(serverLevel, ticks);
                case ACTION_ACTIVATE -> {
                    // The activation sequence is controlled by actionTicks.
                }
                // Unknown ids end the action immediately.
                default -> finishAction();
            }
        }
        if (getActionState() == action) {
            if (ticks <= 1) {
                finishAction();
            } else {
                f_19804_.m_135381_(ACTION_TICKS, ticks - 1);
            }
        }
    }

    /**
     * The blow resolves only on the update reading 5, and only if the target is within 3.1 blocks
     * at that moment; otherwise the swing does nothing. It calls the superclass attack directly
     * because this class's override would queue another strike instead of hitting.
     */
    private void tickBasicStrike(ServerLevel level, int ticks, @Nullable LivingEntity target) {
        if (ticks == 5 && !actionImpactDone && target != null && m_20280_(target) <= 3.1D * 3.1D) {
            actionImpactDone = true;
            super.m_7327_(target);
            addPressure(2);
            Vec3 away = target.m_20182_().m_82546_(m_20182_());
            target.m_147240_(0.8D, -away.f_82479_, -away.f_82481_);
            level.m_5594_(null, m_20183_(), SoundEvents.f_12057_, SoundSource.HOSTILE, 1.0F, 0.72F);
        }
    }

    /**
     * Wind-up particles appear at the hammer shoulder on even values above 12. The blow lands
     * once, on 12.
     */
    private void tickHammerSmash(ServerLevel level, int ticks, @Nullable LivingEntity target) {
        if (ticks > 12 && (ticks & 1) == 0) {
            Vec3 joint = shoulderPoint(true);
            level.m_8767_(
                    ModParticles.METHOD_QI_METAL.get(),
                    joint.f_82479_,
                    joint.f_82480_,
                    joint.f_82481_,
                    4,
                    0.24D,
                    0.24D,
                    0.24D,
                    0.03D);
            level.m_8767_(
                    ParticleTypes.f_123744_,
                    joint.f_82479_,
                    joint.f_82480_,
                    joint.f_82481_,
                    2,
                    0.16D,
                    0.16D,
                    0.16D,
                    0.015D);
        }
        if (ticks == 12 && !actionImpactDone) {
            actionImpactDone = true;
            m_21011_(InteractionHand.MAIN_HAND, true);
            addPressure(9);
            float damage = isJindanVariant() ? 380.0F : 180.0F;
            Vec3 forward = horizontalLook();
            // The box is wider than the 3.5-block reach, and the loop trims it to a front
            // half-disc. Victims beyond 3.5 blocks horizontally, or behind the guardian (dot below
            // -0.05), are skipped. A victim within 0.01 blocks of center is always hit.
            AABB area = m_20191_().m_82377_(3.7D, 1.6D, 3.7D);
            for (LivingEntity victim : level.m_6443_(
                    LivingEntity.class,
                    area,
                    this::canDamageIntruder)) {
                Vec3 delta = victim.m_20191_().m_82399_().m_82546_(m_20191_().m_82399_());
                double horizontal = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
                if (horizontal > 3.5D || horizontal > 0.01D
                        && forward.m_82526_(new Vec3(delta.f_82479_, 0.0D, delta.f_82481_).m_82541_()) < -0.05D) {
                    continue;
                }
                // Blocking victims take 30% more: 180 becomes 234 for the base variant and 380
                // becomes 494 for jindan.
                float appliedDamage = isBlocking(victim) ? damage * 1.3F : damage;
                hurtAbilityTarget(victim, appliedDamage, true);
                victim.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 24, 2), this);
                Vec3 away = victim.m_20182_().m_82546_(m_20182_());
                victim.m_147240_(2.4D, -away.f_82479_, -away.f_82481_);
            }
            Vec3 impact = m_20182_().m_82549_(forward.m_82490_(1.6D));
            emitForgingImpact(level, impact, 3.4D);
            level.m_5594_(null, BlockPos.m_274446_(impact), SoundEvents.f_11668_, SoundSource.HOSTILE, 1.9F, 0.55F);
            level.m_5594_(null, BlockPos.m_274446_(impact), GameApi.soundValue(SoundEvents.f_11913_),
                    SoundSource.HOSTILE, 0.8F, 0.78F);
        }
    }

    /**
     * Over the 70-update action, the first update plays the roar and drains 30 pressure. Particles
     * appear on even values from 70 down to 6, and damage pulses on 65, 45, 25 and 5, four hits in
     * all.
     */
    private void tickFurnaceStream(ServerLevel level, int ticks) {
        setCoreExposed(true);
        if (ticks <= 70 && ticks >= 5 && (ticks & 1) == 0) {
            emitFurnaceCone(level);
        }
        if ((ticks == 65 || ticks == 45 || ticks == 25 || ticks == 5) && !m_9236_().f_46443_) {
            damageFurnaceCone(level);
        }
        if (ticks == 70) {
            level.m_5594_(null, m_20183_(), SoundEvents.f_11705_, SoundSource.HOSTILE, 1.8F, 0.52F);
            addPressure(-30);
        }
    }

    /**
     * Measures from the chest point. A victim is hit only when it is within 7 blocks, not at the
     * origin, inside the cone set by the cosine limit 0.72 (about 44 degrees each side), and
     * passes m_142582_. Each hit also ignites the victim for 4 seconds and pushes it lightly.
     */
    private void damageFurnaceCone(ServerLevel level) {
        float damage = isJindanVariant() ? 140.0F : 75.0F;
        Vec3 origin = chestPoint();
        Vec3 forward = horizontalLook();
        AABB area = m_20191_().m_82377_(7.2D, 2.8D, 7.2D);
        for (LivingEntity victim : level.m_6443_(LivingEntity.class, area, this::canDamageIntruder)) {
            Vec3 point = victim.m_20191_().m_82399_();
            Vec3 delta = point.m_82546_(origin);
            double distance = delta.m_82553_();
            if (distance > 7.0D || distance < 0.01D
                    || forward.m_82526_(delta.m_82541_()) < 0.72D
                    || !m_142582_(victim)) {
                continue;
            }
            hurtAbilityTarget(victim, damage, false);
            GameApi.igniteForSeconds(victim, 4.0F);
            Vec3 away = victim.m_20182_().m_82546_(m_20182_());
            victim.m_147240_(0.35D, -away.f_82479_, -away.f_82481_);
        }
    }

    /**
     * Visual only; damageFurnaceCone decides the hits. Eight steps 0.82 apart reach about 6.6
     * blocks, the side streams widen by 0.11 per step to 0.88, and every third step adds a center
     * spark.
     */
    private void emitFurnaceCone(ServerLevel level) {
        Vec3 origin = chestPoint();
        Vec3 forward = horizontalLook();
        Vec3 right = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        for (int step = 1; step <= 8; step++) {
            double distance = step * 0.82D;
            double spread = step * 0.11D;
            for (int side = -1; side <= 1; side++) {
                Vec3 point = origin
                        .m_82549_(forward.m_82490_(distance))
                        .m_82549_(right.m_82490_(side * spread));
                level.m_8767_(
                        side == 0 ? ParticleTypes.f_123744_ : ParticleTypes.f_123783_,
                        point.f_82479_,
                        point.f_82480_,
                        point.f_82481_,
                        side == 0 ? 2 : 1,
                        spread * 0.25D,
                        0.14D + spread * 0.12D,
                        spread * 0.25D,
                        side == 0 ? 0.035D : 0.015D);
                if (step % 3 == 0 && side == 0) {
                    level.m_8767_(
                            ParticleTypes.f_175830_,
                            point.f_82479_,
                            point.f_82480_,
                            point.f_82481_,
                            1,
                            0.12D,
                            0.12D,
                            0.12D,
                            0.05D);
                }
            }
        }
        emitVentParticles(level, 2, false);
    }

    /**
     * Ground particles appear on every third value above 18. On 18 the field is placed at the
     * guardian's feet: an opening hit on victims within 5 blocks of center (25 squared), then the
     * lingering field that tickForgingDomain runs for 100 updates.
     */
    private void tickForgingDomainCast(ServerLevel level, int ticks) {
        if (ticks > 18 && ticks % 3 == 0) {
            level.m_8767_(
                    ModParticles.METHOD_QI_EARTH.get(),
                    m_20185_(),
                    m_20186_() + 0.1D,
                    m_20189_(),
                    8,
                    0.65D,
                    0.08D,
                    0.65D,
                    0.025D);
        }
        if (ticks == 18 && !actionImpactDone) {
            actionImpactDone = true;
            forgingDomainCenter = m_20182_();
            forgingDomainTicks = FORGING_DOMAIN_DURATION;
            addPressure(7);
            AABB impactArea = m_20191_().m_82377_(5.0D, 2.5D, 5.0D);
            for (LivingEntity victim : level.m_6443_(
                    LivingEntity.class,
                    impactArea,
                    this::canDamageIntruder)) {
                if (victim.m_20182_().m_82557_(forgingDomainCenter) <= 25.0D) {
                    hurtAbilityTarget(victim, isJindanVariant() ? 250.0F : 120.0F, false);
                    Vec3 away = victim.m_20182_().m_82546_(forgingDomainCenter);
                    // Skips knockback for a victim standing on the center, where there is no
                    // horizontal direction.
                    if (away.m_165925_() > 0.001D) {
                        victim.m_147240_(0.55D, -away.f_82479_, -away.f_82481_);
                    }
                }
            }
            emitForgingSeal(level, forgingDomainCenter, 5.0D, true);
            level.m_5594_(null, m_20183_(), SoundEvents.f_12010_, SoundSource.HOSTILE, 2.0F, 0.52F);
        }
    }

    /**
     * Runs every update regardless of the current action, so the field outlasts the cast. The
     * counter drops first, so from 100 it reaches 80, 60, 40, 20 and 0 for five damage pulses and
     * redraws the seal ten times. Victims inside the 5-block sphere are slowed, with upward speed
     * capped at 0.08 and horizontal speed damped to 0.82.
     */
    private void tickForgingDomain() {
        if (forgingDomainTicks <= 0 || !(m_9236_() instanceof ServerLevel level)) {
            return;
        }
        forgingDomainTicks--;
        if (forgingDomainTicks % 10 == 0) {
            emitForgingSeal(level, forgingDomainCenter, 5.0D, false);
        }
        AABB area = new AABB(forgingDomainCenter, forgingDomainCenter).m_82377_(5.0D, 2.5D, 5.0D);
        for (LivingEntity victim : level.m_6443_(LivingEntity.class, area, this::canDamageIntruder)) {
            if (victim.m_20182_().m_82557_(forgingDomainCenter) > 25.0D) {
                continue;
            }
            victim.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 16, 1), this);
            Vec3 motion = victim.m_20184_();
            if (motion.f_82480_ > 0.08D) {
                victim.m_20334_(motion.f_82479_ * 0.82D, 0.08D, motion.f_82481_ * 0.82D);
            }
            if (forgingDomainTicks % 20 == 0) {
                hurtAbilityTarget(victim, isJindanVariant() ? 50.0F : 25.0F, false);
                level.m_8767_(
                        ParticleTypes.f_123783_,
                        victim.m_20185_(),
                        victim.m_20186_() + 0.15D,
                        victim.m_20189_(),
                        6,
                        0.35D,
                        0.12D,
                        0.35D,
                        0.035D);
            }
        }
    }

    /**
     * Wrist particles appear on every third value above 14. The volley fires once on 14, and only
     * if the target is still valid; otherwise the action runs out without firing.
     */
    private void tickSpikeVolley(ServerLevel level, int ticks, @Nullable LivingEntity target) {
        if (ticks > 14 && ticks % 3 == 0) {
            Vec3 wrist = shoulderPoint(false).m_82520_(0.0D, -0.65D, 0.0D);
            level.m_8767_(
                    ModParticles.METHOD_QI_METAL.get(),
                    wrist.f_82479_,
                    wrist.f_82480_,
                    wrist.f_82481_,
                    4,
                    0.18D,
                    0.18D,
                    0.18D,
                    0.035D);
        }
        if (ticks == 14 && !actionImpactDone && isValidIntruder(target)) {
            actionImpactDone = true;
            addPressure(8);
            launchSpiritSpikes(level, target);
        }
    }

    /**
     * Eight spikes fan from the arm toward the target's box center. The lateral offset (index -
     * 3.5) * 0.055 spans -0.1925 to 0.1925, and even and odd spikes tilt up and down by 0.018.
     * Indices 6 and 7 are homing and use 0.5 instead of 1.4 as the last launch argument.
     */
    private void launchSpiritSpikes(ServerLevel level, LivingEntity target) {
        Vec3 origin = shoulderPoint(false).m_82549_(horizontalLook().m_82490_(0.55D));
        Vec3 targetPoint = target.m_20191_().m_82399_();
        Vec3 base = targetPoint.m_82546_(origin).m_82541_();
        Vec3 horizontalRight = new Vec3(-base.f_82481_, 0.0D, base.f_82479_).m_82541_();
        float damage = isJindanVariant() ? 80.0F : 45.0F;
        for (int index = 0; index < 8; index++) {
            double spread = (index - 3.5D) * 0.055D;
            Vec3 direction = base
                    .m_82549_(horizontalRight.m_82490_(spread))
                    .m_82520_(0.0D, index % 2 == 0 ? 0.018D : -0.018D, 0.0D)
                    .m_82541_();
            boolean homing = index >= 6;
            VaultSpiritSpikeEntity spike = new VaultSpiritSpikeEntity(
                    level,
                    this,
                    target,
                    damage,
                    homing);
            spike.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
            spike.m_6686_(
                    direction.f_82479_,
                    direction.f_82480_,
                    direction.f_82481_,
                    isJindanVariant() ? 1.45F : 1.25F,
                    homing ? 0.5F : 1.4F);
            level.m_7967_(spike);
        }
        level.m_5594_(null, m_20183_(), SoundEvents.f_12312_, SoundSource.HOSTILE, 1.2F, 1.35F);
        level.m_5594_(null, m_20183_(), SoundEvents.f_11847_, SoundSource.HOSTILE, 1.1F, 0.72F);
    }

    /**
     * Two stages. While a grabbed entity resolves and lives, it is held each update until
     * grabHoldTicks runs out, then slammed, which ends the action; ThoughtControlGuard protection
     * releases it at once. Before a catch, the guardian lunges horizontally during a window around
     * the catch value (countdown 32 to 46 for base, 44 to 58 for jindan) and catches within 4
     * blocks.
     */
    private void tickGrab(ServerLevel level, int ticks, @Nullable LivingEntity target) {
        LivingEntity grabbed = resolveLiving(grabbedTargetUuid);
        if (grabbed != null && grabbed.m_6084_()) {
            if (ThoughtControlGuard.hasProtection(grabbed)) {
                grabbedTargetUuid = null;
                grabHoldTicks = 0;
                finishAction();
                return;
            }
            holdGrabbedTarget(grabbed);
            if (--grabHoldTicks <= 0) {
                slamGrabbedTarget(level, grabbed);
                finishAction();
            }
            return;
        }

        grabbedTargetUuid = null;
        int catchTick = isJindanVariant() ? 48 : 36;
        if (!isValidIntruder(target) || ticks > catchTick + 10 || ticks < catchTick - 4) {
            return;
        }
        Vec3 toward = target.m_20182_().m_82546_(m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        if (toward.m_82556_() > 0.01D) {
            Vec3 lunge = toward.m_82541_().m_82490_(isJindanVariant() ? 0.72D : 0.58D);
            m_20334_(lunge.f_82479_, m_20184_().f_82480_, lunge.f_82481_);
            f_19812_ = true;
        }
        // The catch is recorded before the resist check. Because actionImpactDone is already set,
        // a resisted grab cannot try again during this action.
        if (m_20280_(target) > 16.0D || actionImpactDone) {
            return;
        }
        actionImpactDone = true;
        grabbedTargetUuid = target.m_20148_();
        int holdTicks = isJindanVariant() ? 36 : 24;
        if (ThoughtControlGuard.resistForDuration(target, "vault_guardian_grab", this, holdTicks)) {
            grabbedTargetUuid = null;
            return;
        }
        grabHoldTicks = holdTicks;
        // A strong effect at amplifier 10 that outlasts the hold by 6 updates.
        target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, grabHoldTicks + 6, 10, false, false, true), this);
        addPressure(6);
        emitGrabSeal(level, target.m_20191_().m_82399_());
        level.m_5594_(null, m_20183_(), SoundEvents.f_12011_, SoundSource.HOSTILE, 1.4F, 0.62F);
    }

    /**
     * Pins the target 1.25 blocks ahead at about half the guardian's height and zeroes its motion
     * on each update of the hold.
     */
    private void holdGrabbedTarget(LivingEntity target) {
        Vec3 held = m_20182_()
                .m_82549_(horizontalLook().m_82490_(1.25D))
                .m_82520_(0.0D, m_20206_() * 0.48D, 0.0D);
        target.m_6021_(held.f_82479_, held.f_82480_, held.f_82481_);
        target.m_20256_(Vec3.f_82478_);
        target.m_183634_();
    }

    /**
     * Deals heavy damage, then drops the target to just above the guardian's feet, no lower than
     * the value from m_141937_. It also tosses the target forward and slightly up.
     */
    private void slamGrabbedTarget(ServerLevel level, LivingEntity target) {
        float damage = isJindanVariant() ? 320.0F : 150.0F;
        hurtAbilityTarget(target, damage, true);
        target.m_6021_(target.m_20185_(), Math.max(level.m_141937_(), m_20186_() + 0.05D), target.m_20189_());
        target.m_20256_(horizontalLook().m_82490_(0.45D).m_82520_(0.0D, 0.18D, 0.0D));
        emitForgingImpact(level, target.m_20182_(), 1.65D);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_11668_, SoundSource.HOSTILE, 1.45F, 0.72F);
        grabbedTargetUuid = null;
    }

    /**
     * On 18, six updates after start, the armor turns on for 120 updates. While it lasts, the
     * damage handler reduces incoming damage and reflects close direct hits.
     */
    private void tickHeatedArmorCast(ServerLevel level, int ticks) {
        if (ticks == 18 && !actionImpactDone) {
            actionImpactDone = true;
            heatedArmorTicks = HEATED_ARMOR_DURATION;
            f_19804_.m_135381_(HEATED_ARMOR, true);
            addPressure(8);
            level.m_5594_(null, m_20183_(), SoundEvents.f_11874_, SoundSource.HOSTILE, 1.4F, 0.58F);
            emitPressureBurst(level, 2.2D, 42);
        }
    }

    /**
     * Visual only: vent and spark bursts on every third value of the 30-update overload start.
     */
    private void tickOverloadStart(ServerLevel level, int ticks) {
        if (ticks % 3 == 0) {
            emitVentParticles(level, 4, true);
            level.m_8767_(
                    ParticleTypes.f_175830_,
                    m_20185_(),
                    m_20186_() + m_20206_() * 0.5D,
                    m_20189_(),
                    5,
                    0.62D,
                    0.85D,
                    0.62D,
                    0.08D);
        }
    }

    /**
     * Re-asserts core exposure each update, emits heavy vent particles on even values and plays a
     * hiss with a random pitch every 20.
     */
    private void tickVenting(ServerLevel level, int ticks) {
        setCoreExposed(true);
        if ((ticks & 1) == 0) {
            emitVentParticles(level, 7, true);
        }
        if (ticks % 20 == 0) {
            level.m_5594_(
                    null,
                    m_20183_(),
                    SoundEvents.f_12031_,
                    SoundSource.HOSTILE,
                    0.75F,
                    0.75F + f_19796_.m_188501_() * 0.2F);
        }
    }

    /**
     * Keeps the core exposed and sparks it every 4 updates for the 30-update stagger.
     */
    private void tickStagger(ServerLevel level, int ticks) {
        setCoreExposed(true);
        if (ticks % 4 == 0) {
            Vec3 core = chestPoint();
            level.m_8767_(
                    ParticleTypes.f_175830_,
                    core.f_82479_,
                    core.f_82480_,
                    core.f_82481_,
                    5,
                    0.22D,
                    0.22D,
                    0.22D,
                    0.09D);
        }
    }

    /**
     * Replaces any running action without passing through finishAction. The countdown is floored
     * at 1 so the action lasts at least one update. Grab state and the one-off impact guard are
     * reset.
     */
    private void startAction(byte action, int ticks, @Nullable LivingEntity target) {
        f_19804_.m_135381_(ACTION_STATE, action);
        f_19804_.m_135381_(ACTION_TICKS, Math.max(1, ticks));
        actionTargetUuid = target == null ? null : target.m_20148_();
        grabbedTargetUuid = null;
        grabHoldTicks = 0;
        actionImpactDone = false;
        if (action == ACTION_FURNACE_STREAM || action == ACTION_VENT || action == ACTION_STAGGER) {
            setCoreExposed(true);
        }
    }

    /**
     * Returns to idle and clears all per-action state. After a furnace stream or a stagger, the
     * core stays exposed only while venting; other actions leave the exposure flag as it is.
     */
    private void finishAction() {
        byte previous = getActionState();
        f_19804_.m_135381_(ACTION_STATE, ACTION_NONE);
        f_19804_.m_135381_(ACTION_TICKS, 0);
        actionTargetUuid = null;
        grabbedTargetUuid = null;
        grabHoldTicks = 0;
        actionImpactDone = false;
        if (previous == ACTION_FURNACE_STREAM || previous == ACTION_STAGGER) {
            setCoreExposed(getFurnacePhase() == PHASE_VENTING);
        }
    }

    /**
     * Vent smoke appears every 5 updates when active or 18 when dormant, with count 4 in overload,
     * 2 at 70+ pressure, otherwise 1. While overloaded and moving, fire trails at the feet every 4
     * updates.
     */
    private void emitAmbientFurnaceEffects() {
        if (!(m_9236_() instanceof ServerLevel level)) {
            return;
        }
        int interval = isActive() ? 5 : 18;
        if (f_19797_ % interval == 0) {
            int count = getFurnacePhase() == PHASE_OVERLOAD ? 4 : getFurnacePressure() >= 70 ? 2 : 1;
            emitVentParticles(level, count, false);
        }
        if (getFurnacePhase() == PHASE_OVERLOAD
                && f_19797_ % 4 == 0
                && m_20184_().m_165925_() > 0.005D) {
            level.m_8767_(
                    ModParticles.METHOD_QI_FIRE.get(),
                    m_20185_(),
                    m_20186_() + 0.08D,
                    m_20189_(),
                    3,
                    0.45D,
                    0.05D,
                    0.45D,
                    0.015D);
        }
    }

    /**
     * Two vents sit 0.48 behind, 0.42 to each side, at 72% of the height. Each vent gets count/2
     * particles, at least 1, so counts 1 and 2 give one per vent and 7 gives three.
     */
    private void emitVentParticles(ServerLevel level, int count, boolean forceful) {
        Vec3 forward = horizontalLook();
        Vec3 back = m_20182_()
                .m_82546_(forward.m_82490_(0.48D))
                .m_82520_(0.0D, m_20206_() * 0.72D, 0.0D);
        Vec3 right = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        for (int side : new int[] {-1, 1}) {
            Vec3 vent = back.m_82549_(right.m_82490_(side * 0.42D));
            level.m_8767_(
                    forceful ? ParticleTypes.f_123777_ : ParticleTypes.f_123762_,
                    vent.f_82479_,
                    vent.f_82480_,
                    vent.f_82481_,
                    Math.max(1, count / 2),
                    0.08D,
                    0.12D,
                    0.08D,
                    forceful ? 0.11D : 0.025D);
            if (isActive()) {
                level.m_8767_(
                        ParticleTypes.f_123744_,
                        vent.f_82479_,
                        vent.f_82480_,
                        vent.f_82481_,
                        1,
                        0.05D,
                        0.06D,
                        0.05D,
                        0.015D);
            }
        }
    }

    /**
     * Fire at the chest plus a metal cloud around the body, played on the first activation only.
     */
    private void emitActivationFlash(ServerLevel level) {
        Vec3 core = chestPoint();
        level.m_8767_(
                ModParticles.METHOD_QI_FIRE.get(),
                core.f_82479_,
                core.f_82480_,
                core.f_82481_,
                24,
                0.42D,
                0.42D,
                0.25D,
                0.055D);
        level.m_8767_(
                ModParticles.METHOD_QI_METAL.get(),
                m_20185_(),
                m_20186_() + m_20206_() * 0.5D,
                m_20189_(),
                36,
                0.8D,
                1.0D,
                0.8D,
                0.045D);
    }

    /**
     * Spaces points evenly around a circle, cycling their radius through 0.35, 0.51, 0.68, 0.84
     * and 1.0 of the given radius by index % 5. Heights are random across the body, and every
     * third point uses a different particle.
     */
    private void emitPressureBurst(ServerLevel level, double radius, int points) {
        for (int index = 0; index < points; index++) {
            double angle = (Math.PI * 2.0D * index) / points;
            double r = radius * (0.35D + 0.65D * (index % 5) / 4.0D);
            double x = m_20185_() + Math.cos(angle) * r;
            double z = m_20189_() + Math.sin(angle) * r;
            level.m_8767_(
                    index % 3 == 0 ? ParticleTypes.f_175830_ : ParticleTypes.f_123744_,
                    x,
                    m_20186_() + 0.2D + f_19796_.m_188500_() * m_20206_(),
                    z,
                    1,
                    0.02D,
                    0.04D,
                    0.02D,
                    0.04D);
        }
    }

    /**
     * Ground burst and dense seal, plus eight rays stepping out from 0.4 by 0.35 to the radius.
     * Each ray wobbles sideways by up to 0.08; even rays use fire particles, odd ones metal.
     */
    private void emitForgingImpact(ServerLevel level, Vec3 center, double radius) {
        level.m_8767_(ParticleTypes.f_175830_, center.f_82479_, center.f_82480_ + 0.12D, center.f_82481_, 30, 0.85D,
                0.12D, 0.85D, 0.18D);
        level.m_8767_(ParticleTypes.f_123759_, center.f_82479_, center.f_82480_ + 0.08D, center.f_82481_, 24, 0.95D,
                0.08D, 0.95D, 0.09D);
        emitForgingSeal(level, center, radius, true);
        int rays = 8;
        for (int ray = 0; ray < rays; ray++) {
            double angle = (Math.PI * 2.0D * ray) / rays;
            for (double distance = 0.4D; distance <= radius; distance += 0.35D) {
                double jitter = Math.sin(distance * 7.0D + ray) * 0.08D;
                double x = center.f_82479_ + Math.cos(angle) * distance + Math.cos(angle + Math.PI / 2.0D) * jitter;
                double z = center.f_82481_ + Math.sin(angle) * distance + Math.sin(angle + Math.PI / 2.0D) * jitter;
                level.m_8767_(
                        ray % 2 == 0 ? ModParticles.METHOD_QI_FIRE.get() : ModParticles.METHOD_QI_METAL.get(),
                        x,
                        center.f_82480_ + 0.045D,
                        z,
                        1,
                        0.0D,
                        0.0D,
                        0.0D,
                        0.0D);
            }
        }
    }

    /**
     * Draws an octagon rotated by pi/8, with each side split into 8 segments when dense or 4 when
     * sparse. The dense form adds lines through the center along both axes out to 65% of the
     * radius.
     */
    private void emitForgingSeal(ServerLevel level, Vec3 center, double radius, boolean dense) {
        int sides = 8;
        int segments = dense ? 8 : 4;
        for (int side = 0; side < sides; side++) {
            double a0 = (Math.PI * 2.0D * side) / sides + Math.PI / 8.0D;
            double a1 = (Math.PI * 2.0D * (side + 1)) / sides + Math.PI / 8.0D;
            Vec3 from = center.m_82520_(Math.cos(a0) * radius, 0.055D, Math.sin(a0) * radius);
            Vec3 to = center.m_82520_(Math.cos(a1) * radius, 0.055D, Math.sin(a1) * radius);
            for (int step = 0; step <= segments; step++) {
                Vec3 point = from.m_165921_(to, step / (double) segments);
                level.m_8767_(
                        side % 2 == 0 ? ModParticles.METHOD_QI_FIRE.get() : ModParticles.METHOD_QI_METAL.get(),
                        point.f_82479_,
                        point.f_82480_,
                        point.f_82481_,
                        1,
                        0.0D,
                        0.0D,
                        0.0D,
                        0.0D);
            }
        }
        if (dense) {
            for (int ray = 0; ray < 4; ray++) {
                double angle = Math.PI * ray / 2.0D;
                for (double distance = -radius * 0.65D; distance <= radius * 0.65D; distance += 0.45D) {
                    level.m_8767_(
                            ModParticles.METHOD_QI_FIRE.get(),
                            center.f_82479_ + Math.cos(angle) * distance,
                            center.f_82480_ + 0.06D,
                            center.f_82481_ + Math.sin(angle) * distance,
                            1,
                            0.0D,
                            0.0D,
                            0.0D,
                            0.0D);
                }
            }
        }
    }

    /**
     * Square of side 1.44 around the grabbed target's center, 7 points per side, with a spark
     * burst at the center.
     */
    private void emitGrabSeal(ServerLevel level, Vec3 center) {
        double half = 0.72D;
        Vec3[] corners = {
                center.m_82520_(-half, 0.0D, -half),
                center.m_82520_(half, 0.0D, -half),
                center.m_82520_(half, 0.0D, half),
                center.m_82520_(-half, 0.0D, half)
        };
        for (int side = 0; side < corners.length; side++) {
            Vec3 from = corners[side];
            Vec3 to = corners[(side + 1) % corners.length];
            for (int step = 0; step <= 6; step++) {
                Vec3 point = from.m_165921_(to, step / 6.0D);
                level.m_8767_(
                        side % 2 == 0 ? ModParticles.METHOD_QI_METAL.get() : ModParticles.METHOD_QI_FIRE.get(),
                        point.f_82479_,
                        point.f_82480_,
                        point.f_82481_,
                        1,
                        0.0D,
                        0.0D,
                        0.0D,
                        0.0D);
            }
        }
        level.m_8767_(
                ParticleTypes.f_175830_,
                center.f_82479_,
                center.f_82480_,
                center.f_82481_,
                14,
                0.42D,
                0.42D,
                0.42D,
                0.08D);
    }

    /**
     * Ability damage from the hammer, cone, domain and slam goes through here. A target failing
     * canDamageIntruder, or a hit absorbed by a forcefield on the path between the two box
     * centers, returns false. Heavy hits go through CombatStateManager.hurtAsHeavy. The basic
     * strike and armor reflection bypass this method.
     */
    private boolean hurtAbilityTarget(LivingEntity target, float damage, boolean heavy) {
        if (!canDamageIntruder(target)) {
            return false;
        }
        if (ForcefieldCenterBehavior.interceptAttackPath(
                this,
                m_20191_().m_82399_(),
                target.m_20191_().m_82399_(),
                damage)) {
            return false;
        }
        return heavy
                ? CombatStateManager.hurtAsHeavy(
                        this,
                        target,
                        m_269291_().m_269333_(this),
                        damage)
                : target.m_6469_(m_269291_().m_269333_(this), damage);
    }

    /**
     * Serves as the area filter for every ability sweep.
     */
    private boolean canDamageIntruder(LivingEntity target) {
        return target != this && isValidIntruder(target) && !(target instanceof VaultGuardianEntity);
    }

    /**
     * A target counts as blocking if m_21254_ is true or, for server players, if
     * CombatStateManager reports blocking.
     */
    private boolean isBlocking(LivingEntity target) {
        if (target.m_21254_()) {
            return true;
        }
        return target instanceof ServerPlayer player
                && CombatStateManager.isBlocking(player);
    }

    /**
     * A melee request only queues a basic strike, and the damage lands later in tickBasicStrike.
     * It returns true only when a strike was started. The cooldown is 20 updates, or 15 during
     * overload.
     */
    @Override
    public boolean m_7327_(Entity entity) {
        if (getActionState() == ACTION_NONE && entity instanceof LivingEntity living) {
            startAction(ACTION_BASIC_STRIKE, 12, living);
            basicAttackCooldown = overloadedCooldown(20);
            return true;
        }
        return false;
    }

    /**
     * A valid living attacker wakes the guardian. The modifiers multiply: 0.90 near home, 0.75
     * (jindan 0.65) under heated armor, 1.30 while venting and 1.50 with the core exposed. For
     * example, 100 damage on an exposed, venting, armored base guardian at home gives 100 x 0.9 x
     * 0.75 x 1.3 x 1.5 = 131.6.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (source.m_7639_() instanceof LivingEntity attacker && isValidIntruder(attacker)) {
            activateAgainst(attacker);
        }
        float modified = amount;
        if (insideVaultBonusArea()) {
            modified *= 0.90F;
        }
        if (hasHeatedArmor()) {
            modified *= isJindanVariant() ? 0.65F : 0.75F;
        }
        if (getFurnacePhase() == PHASE_VENTING) {
            modified *= 1.30F;
        }
        if (isCoreExposed()) {
            modified *= 1.50F;
        }

        // Returns the superclass result if the hit failed or this is the client. Otherwise it
        // returns true after the side effects below.
        boolean hurt = super.m_6469_(source, modified);
        if (!hurt || m_9236_().f_46443_ || !m_6084_()) {
            return hurt;
        }

        // Pressure gain uses the raw amount: the ceiling of 1.2% of it, clamped to 1..12. So 50
        // gives 1, 400 gives 5 and 2000 gives 12, plus 3 for sources in the f_268745_ tag.
        int pressureGain = Mth.m_14045_(Mth.m_14167_(amount * 0.012F), 1, 12);
        if (source.m_269533_(DamageTypeTags.f_268745_)) {
            pressureGain += 3;
        }
        addPressure(pressureGain);

        Entity direct = source.m_7640_();
        Entity attackerEntity = source.m_7639_();
        // Heated armor reflects a fixed 35 (jindan 70) straight to the attacker's damage method,
        // bypassing hurtAbilityTarget. This happens only when the direct and attacking entities
        // are the same and the attacker is within 4.5 blocks.
        if (hasHeatedArmor()
                && attackerEntity instanceof LivingEntity heatedAttacker
                && heatedAttacker != this
                && direct == attackerEntity
                && m_20280_(heatedAttacker) <= 4.5D * 4.5D) {
            heatedAttacker.m_6469_(
                    m_269291_().m_269333_(this),
                    isJindanVariant() ? 70.0F : 35.0F);
            if (m_9236_() instanceof ServerLevel level) {
                level.m_8767_(
                        ParticleTypes.f_175830_,
                        heatedAttacker.m_20185_(),
                        heatedAttacker.m_20186_() + heatedAttacker.m_20206_() * 0.55D,
                        heatedAttacker.m_20189_(),
                        12,
                        0.3D,
                        0.4D,
                        0.3D,
                        0.11D);
            }
        }

        // A single modified hit of at least 250 (jindan 500) on an exposed core staggers the
        // guardian for 30 updates, replaces its action and drains 18 pressure. This cannot happen
        // while venting or already staggered. For example, 200 raw on an exposed base guardian
        // away from home becomes 300 and staggers it.
        float staggerThreshold = isJindanVariant() ? 500.0F : 250.0F;
        if (isCoreExposed()
                && modified >= staggerThreshold
                && getActionState() != ACTION_STAGGER
                && getFurnacePhase() != PHASE_VENTING) {
            startAction(
                    ACTION_STAGGER,
                    30,
                    source.m_7639_() instanceof LivingEntity living ? living : null);
            addPressure(-18);
            if (m_9236_() instanceof ServerLevel level) {
                Vec3 core = chestPoint();
                level.m_8767_(ParticleTypes.f_123747_, core.f_82479_, core.f_82480_, core.f_82481_, 1, 0.0D, 0.0D,
                        0.0D, 0.0D);
                level.m_8767_(
                        ParticleTypes.f_175830_,
                        core.f_82479_,
                        core.f_82480_,
                        core.f_82481_,
                        26,
                        0.35D,
                        0.35D,
                        0.25D,
                        0.14D);
                level.m_5594_(null, m_20183_(), SoundEvents.f_11699_, SoundSource.HOSTILE, 1.8F, 0.58F);
            }
        }
        return true;
    }

    /**
     * Covers 12 blocks around home, and is false before the home has been set.
     */
    private boolean insideVaultBonusArea() {
        return homeInitialized && distanceToHomeSqr() <= 12.0D * 12.0D;
    }

    /**
     * Clamps the result to 0..100, so negative amounts drain pressure and any excess is dropped:
     * 95 + 9 stores 100.
     */
    private void addPressure(int amount) {
        int pressure = Mth.m_14045_(getFurnacePressure() + amount, 0, PRESSURE_MAX);
        f_19804_.m_135381_(FURNACE_PRESSURE, pressure);
    }

    /**
     * Cuts a cooldown by a quarter during overload, rounding up, with a minimum of 1: 120 becomes
     * 90, 20 becomes 15 and 1 stays 1.
     */
    private int overloadedCooldown(int base) {
        return getFurnacePhase() == PHASE_OVERLOAD ? Math.max(1, Mth.m_14167_(base * 0.75F)) : base;
    }

    /**
     * Returns the facing flattened to horizontal. When looking nearly straight up or down leaves
     * too little horizontal length to normalize, it falls back to a vector built from m_146908_.
     */
    private Vec3 horizontalLook() {
        Vec3 look = m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
        if (look.m_82556_() < 0.001D) {
            float radians = m_146908_() * 0.017453292F;
            return new Vec3(-Mth.m_14031_(radians), 0.0D, Mth.m_14089_(radians));
        }
        return look.m_82541_();
    }

    /**
     * 67% of the height and 0.63 ahead. It is the origin of the furnace stream and the spot for
     * the flash and stagger effects.
     */
    private Vec3 chestPoint() {
        return m_20182_()
                .m_82520_(0.0D, m_20206_() * 0.67D, 0.0D)
                .m_82549_(horizontalLook().m_82490_(0.63D));
    }

    /**
     * 72% of the height, 0.62 to one side. The hammer side uses the negative right vector and the
     * spike arm the positive.
     */
    private Vec3 shoulderPoint(boolean hammerSide) {
        Vec3 forward = horizontalLook();
        Vec3 right = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        return m_20182_()
                .m_82520_(0.0D, m_20206_() * 0.72D, 0.0D)
                .m_82549_(right.m_82490_(hammerSide ? -0.62D : 0.62D));
    }

    /**
     * Returns null on the client, for a null UUID, for a missing entity, or for a non-living one.
     */
    @Nullable
    private LivingEntity resolveLiving(@Nullable UUID uuid) {
        if (uuid == null || !(m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        return level.m_8791_(uuid) instanceof LivingEntity living ? living : null;
    }

    public boolean isJindanVariant() {
        return f_19804_.m_135370_(JINDAN_VARIANT);
    }

    /**
     * Returns one of two fixed labels, chosen by variant.
     */
    public String cultivationRealm() {
        return isJindanVariant() ? "金丹中期" : "筑基后期";
    }

    public boolean isActive() {
        return f_19804_.m_135370_(ACTIVE);
    }

    public boolean isSmallSectGuardian() {
        return smallSectGuardian;
    }

    /**
     * Resets the registration flag so the next server update registers under this key. A null key
     * is stored as empty, and the save code omits empty keys.
     */
    public void configureAsSmallSectGuardian(String instanceKey) {
        this.smallSectGuardian = true;
        this.smallSectInstanceKey = instanceKey == null ? "" : instanceKey;
        this.smallSectRegistrationComplete = false;
        m_21530_();
    }

    public String getSmallSectInstanceKey() {
        return smallSectInstanceKey;
    }

    /**
     * Reached from ReturnToVaultGoal, the small-sect leash and the lost-target timer; it does
     * nothing before home is set. It abandons combat, turns dormant and teleports rather than
     * walks. Because the guardian becomes dormant, the next intruder scan can wake it and replay
     * the activation action.
     */
    public void returnToVaultHome() {
        if (m_9236_().f_46443_ || !homeInitialized || !m_6084_()) {
            return;
        }
        m_21573_().m_26573_();
        m_6710_(null);
        finishAction();
        f_19804_.m_135381_(ACTIVE, false);
        lostTargetTicks = 0;
        // Teleport to the lowest collision-free spot up to four blocks above home,
        // falling back to home itself when none is free.
        Vec3 current = m_20182_();
        BlockPos destination = guardHome;
        for (int rise = 0; rise <= 4; rise++) {
            BlockPos candidatePos = guardHome.m_6630_(rise);
            Vec3 candidate = Vec3.m_82539_(candidatePos);
            AABB targetBox = m_20191_().m_82383_(candidate.m_82546_(current));
            if (m_9236_().m_45756_(this, targetBox)) {
                destination = candidatePos;
                break;
            }
        }
        Vec3 home = Vec3.m_82539_(destination);
        m_6021_(home.f_82479_, home.f_82480_, home.f_82481_);
        m_20256_(Vec3.f_82478_);
        m_183634_();
    }

    public void setSmallSectInstanceKey(String key) {
        this.smallSectInstanceKey = key == null ? "" : key;
    }

    public int getFurnacePressure() {
        return f_19804_.m_135370_(FURNACE_PRESSURE);
    }

    public byte getFurnacePhase() {
        return f_19804_.m_135370_(FURNACE_PHASE);
    }

    public boolean isCoreExposed() {
        return f_19804_.m_135370_(CORE_EXPOSED);
    }

    private void setCoreExposed(boolean exposed) {
        f_19804_.m_135381_(CORE_EXPOSED, exposed);
    }

    public boolean hasHeatedArmor() {
        return f_19804_.m_135370_(HEATED_ARMOR);
    }

    public byte getActionState() {
        return f_19804_.m_135370_(ACTION_STATE);
    }

    public int getActionTicks() {
        return f_19804_.m_135370_(ACTION_TICKS);
    }

    /**
     * Returns 2 in overload or venting; 1 at pressure 55 or more, under heated armor, or with the
     * core exposed; otherwise 0.
     */
    public int textureHeatStage() {
        if (getFurnacePhase() == PHASE_OVERLOAD || getFurnacePhase() == PHASE_VENTING) {
            return 2;
        }
        if (getFurnacePressure() >= 55 || hasHeatedArmor() || isCoreExposed()) {
            return 1;
        }
        return 0;
    }

    /**
     * Action state, the basic-attack cooldown and the lost-target count are not written, so a
     * reload resumes idle with those counters at zero. The instance key is omitted when empty.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("HomeInitialized", homeInitialized);
        tag.m_128405_("GuardHomeX", guardHome.m_123341_());
        tag.m_128405_("GuardHomeY", guardHome.m_123342_());
        tag.m_128405_("GuardHomeZ", guardHome.m_123343_());
        tag.m_128379_("Active", isActive());
        tag.m_128405_("FurnacePressure", getFurnacePressure());
        tag.m_128344_("FurnacePhase", getFurnacePhase());
        tag.m_128379_("OverloadUsed", overloadUsed);
        tag.m_128405_("OverloadTicks", overloadTicks);
        tag.m_128405_("VentTicks", ventTicks);
        tag.m_128405_("HeatedArmorTicks", heatedArmorTicks);
        tag.m_128405_("ForgingDomainTicks", forgingDomainTicks);
        tag.m_128347_("ForgingDomainX", forgingDomainCenter.f_82479_);
        tag.m_128347_("ForgingDomainY", forgingDomainCenter.f_82480_);
        tag.m_128347_("ForgingDomainZ", forgingDomainCenter.f_82481_);
        tag.m_128405_("HammerCooldown", hammerCooldown);
        tag.m_128405_("FurnaceCooldown", furnaceCooldown);
        tag.m_128405_("DomainCooldown", domainCooldown);
        tag.m_128405_("SpikeCooldown", spikeCooldown);
        tag.m_128405_("GrabCooldown", grabCooldown);
        tag.m_128405_("HeatedArmorCooldown", heatedArmorCooldown);
        tag.m_128379_("SmallSectGuardian", smallSectGuardian);
        if (!smallSectInstanceKey.isEmpty()) {
            tag.m_128359_("SmallSectInstance", smallSectInstanceKey);
        }
    }

    /**
     * Clamps pressure and every timer into range. setFurnacePhase reapplies the phase modifiers,
     * the core flag follows the venting phase, and finishAction clears any action because action
     * state is not saved. Registration is redone on the next update.
     */
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        homeInitialized = tag.m_128471_("HomeInitialized");
        guardHome = new BlockPos(
                tag.m_128451_("GuardHomeX"),
                tag.m_128451_("GuardHomeY"),
                tag.m_128451_("GuardHomeZ"));
        f_19804_.m_135381_(ACTIVE, tag.m_128471_("Active"));
        f_19804_.m_135381_(FURNACE_PRESSURE, Mth.m_14045_(tag.m_128451_("FurnacePressure"), 0, PRESSURE_MAX));
        overloadUsed = tag.m_128471_("OverloadUsed");
        overloadTicks = Math.max(0, tag.m_128451_("OverloadTicks"));
        ventTicks = Math.max(0, tag.m_128451_("VentTicks"));
        heatedArmorTicks = Math.max(0, tag.m_128451_("HeatedArmorTicks"));
        f_19804_.m_135381_(HEATED_ARMOR, heatedArmorTicks > 0);
        forgingDomainTicks = Math.max(0, tag.m_128451_("ForgingDomainTicks"));
        forgingDomainCenter = new Vec3(
                tag.m_128459_("ForgingDomainX"),
                tag.m_128459_("ForgingDomainY"),
                tag.m_128459_("ForgingDomainZ"));
        hammerCooldown = Math.max(0, tag.m_128451_("HammerCooldown"));
        furnaceCooldown = Math.max(0, tag.m_128451_("FurnaceCooldown"));
        domainCooldown = Math.max(0, tag.m_128451_("DomainCooldown"));
        spikeCooldown = Math.max(0, tag.m_128451_("SpikeCooldown"));
        grabCooldown = Math.max(0, tag.m_128451_("GrabCooldown"));
        heatedArmorCooldown = Math.max(0, tag.m_128451_("HeatedArmorCooldown"));
        smallSectGuardian = tag.m_128471_("SmallSectGuardian");
        smallSectInstanceKey = tag.m_128461_("SmallSectInstance");
        smallSectRegistrationComplete = false;
        // An unknown phase byte is read as normal.
        byte savedPhase = tag.m_128445_("FurnacePhase");
        if (savedPhase < PHASE_NORMAL || savedPhase > PHASE_VENTING) {
            savedPhase = PHASE_NORMAL;
        }
        setFurnacePhase(savedPhase);
        setCoreExposed(savedPhase == PHASE_VENTING);
        finishAction();
    }

    /**
     * Notifies SmallSectProtection of the defeat before the superclass handling, for small-sect
     * guardians only.
     */
    @Override
    public void m_6667_(DamageSource source) {
        if (smallSectGuardian && m_9236_() instanceof ServerLevel serverLevel) {
            SmallSectProtection.guardianDefeated(serverLevel, this);
        }
        super.m_6667_(source);
    }

    /**
     * Checks in order: death; venting by phase or action; overload with no action; then the
     * current action. With no action, an active moving guardian walks, heated armor shows its
     * clip, and otherwise it idles. A dormant guardian never plays the walk clip.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "vault_guardian", 3, state -> {
            if (m_21224_()) {
                return state.setAndContinue(DEATH_ANIMATION);
            }
            if (getFurnacePhase() == PHASE_VENTING || getActionState() == ACTION_VENT) {
                return state.setAndContinue(VENT_ANIMATION);
            }
            if (getFurnacePhase() == PHASE_OVERLOAD && getActionState() == ACTION_NONE) {
                return state.setAndContinue(OVERLOAD_ANIMATION);
            }
            return switch (getActionState()) {
                case ACTION_BASIC_STRIKE -> state.setAndContinue(BASIC_ANIMATION);
                case ACTION_HAMMER_SMASH -> state.setAndContinue(HAMMER_ANIMATION);
                case ACTION_FURNACE_STREAM -> state.setAndContinue(FURNACE_ANIMATION);
                case ACTION_FORGING_DOMAIN -> state.setAndContinue(DOMAIN_ANIMATION);
                case ACTION_SPIKE_VOLLEY -> state.setAndContinue(SPIKE_ANIMATION);
                case ACTION_GRAB -> state.setAndContinue(GRAB_ANIMATION);
                case ACTION_HEATED_ARMOR -> state.setAndContinue(HEATED_ANIMATION);
                case ACTION_OVERLOAD_START -> state.setAndContinue(OVERLOAD_ANIMATION);
                case ACTION_STAGGER -> state.setAndContinue(STAGGER_ANIMATION);
                case ACTION_ACTIVATE -> state.setAndContinue(ACTIVATE_ANIMATION);
                default -> {
                    if (state.isMoving() && isActive()) {
                        yield state.setAndContinue(WALK_ANIMATION);
                    }
                    if (hasHeatedArmor()) {
                        yield state.setAndContinue(HEATED_ANIMATION);
                    }
                    yield state.setAndContinue(IDLE_ANIMATION);
                }
            };
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    /**
     * Counts down to zero and stays there.
     */
    private static int decrement(int value) {
        return value > 0 ? value - 1 : 0;
    }

    /**
     * Builds a namespaced id for the modifier keys.
     */
    private static ResourceLocation id(String path) {
        return new ResourceLocation("immortal_cultivation_mod", path);
    }

    /**
     * Chooses abilities and movement for an active guardian with a valid target, holding MOVE and
     * LOOK.
     */
    private static final class GuardianCombatGoal extends Goal {
        private final VaultGuardianEntity guardian;

        private GuardianCombatGoal(VaultGuardianEntity guardian) {
            this.guardian = guardian;
            m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            return guardian.isActive() && guardian.isValidIntruder(guardian.m_5448_());
        }

        /**
         * Gives up once the target is more than 26 blocks from home, the same limit
         * maintainIntruderTarget uses.
         */
        @Override
        public boolean m_8045_() {
            return m_8036_() && guardian.insideGuardRadius(guardian.m_5448_(), VaultGuardianEntity.GUARD_RADIUS + 4.0D);
        }

        /**
         * While an action runs or the furnace vents, it only stops pathing. Otherwise the first
         * ready choice wins, in order: heated armor, grab, hammer, domain, furnace stream, spike
         * volley, basic strike, then movement. Each ability it starts sets its own cooldown,
         * shortened by a quarter during overload.
         */
        @Override
        public void m_8037_() {
            LivingEntity target = guardian.m_5448_();
            if (!guardian.isValidIntruder(target)) {
                return;
            }
            guardian.m_21563_().m_24960_(target, 35.0F, 30.0F);

            if (guardian.getActionState() != ACTION_NONE || guardian.getFurnacePhase() == PHASE_VENTING) {
                guardian.m_21573_().m_26573_();
                return;
            }

            double distanceSqr = guardian.m_20280_(target);
            // True when the target is within 6 blocks of home; it lets the forging domain skip its
            // random roll.
            boolean treasureThreat = target.m_20182_().m_82557_(Vec3.m_82512_(guardian.guardHome)) <= 36.0D;

            // Heated armor needs pressure 48 or more, or health at or below 70% of max, plus a
            // ready cooldown and no armor already active.
            if (guardian.heatedArmorCooldown == 0 && !guardian.hasHeatedArmor()
                    && (guardian.getFurnacePressure() >= 48 || guardian.m_21223_() <= guardian.m_21233_() * 0.70F)) {
                guardian.startAction(ACTION_HEATED_ARMOR, 24, target);
                guardian.heatedArmorCooldown = guardian.overloadedCooldown(400);
            } else if (guardian.grabCooldown == 0 && distanceSqr <= 4.0D * 4.0D
                    && guardian.f_19796_.m_188501_() < 0.42F) {
                guardian.startAction(ACTION_GRAB, guardian.isJindanVariant() ? 62 : 50, target);
                guardian.grabCooldown = guardian.overloadedCooldown(320);
            } else if (guardian.hammerCooldown == 0 && distanceSqr <= 3.5D * 3.5D) {
                guardian.startAction(ACTION_HAMMER_SMASH, 38, target);
                guardian.hammerCooldown = guardian.overloadedCooldown(120);
            } else if (guardian.domainCooldown == 0 && distanceSqr <= 5.5D * 5.5D
                    && (treasureThreat || guardian.f_19796_.m_188501_() < 0.55F)) {
                guardian.startAction(ACTION_FORGING_DOMAIN, 46, target);
                guardian.domainCooldown = guardian.overloadedCooldown(280);
            } else if (guardian.furnaceCooldown == 0 && distanceSqr >= 2.2D * 2.2D && distanceSqr <= 7.0D * 7.0D && guardian.m_142582_(target)) {
                guardian.startAction(ACTION_FURNACE_STREAM, 70, target);
                guardian.furnaceCooldown = guardian.overloadedCooldown(240);
            } else if (guardian.spikeCooldown == 0 && distanceSqr <= 18.0D * 18.0D && guardian.m_142582_(target)) {
                guardian.startAction(ACTION_SPIKE_VOLLEY, 34, target);
                guardian.spikeCooldown = guardian.overloadedCooldown(200);
            } else if (distanceSqr <= 2.85D * 2.85D && guardian.basicAttackCooldown == 0) {
                guardian.m_7327_(target);
            } else {
                // Chases directly while the target is within 6 horizontal blocks of home. Farther
                // out, the guardian instead heads for a point 4 blocks from home toward the
                // target; for example, a target 10 blocks east draws it to 4 blocks east of home.
                double speed = guardian.isJindanVariant() ? 1.02D : 0.88D;
                Vec3 home = Vec3.m_82539_(guardian.guardHome);
                Vec3 homeToTarget = target.m_20182_().m_82546_(home).m_82542_(1.0D, 0.0D, 1.0D);
                if (homeToTarget.m_165925_() > 36.0D) {
                    Vec3 guardPoint = home.m_82549_(homeToTarget.m_82541_().m_82490_(4.0D));
                    guardian.m_21573_().m_26519_(guardPoint.f_82479_, guardPoint.f_82480_, guardPoint.f_82481_, speed);
                } else {
                    guardian.m_21573_().m_5624_(target, speed);
                }
            }
        }
    }

    /**
     * Runs while a dormant guardian is more than 1.4 blocks from home and calls returnToVaultHome
     * on each update. m_8041_ stops navigation when the goal ends.
     */
    private static final class ReturnToVaultGoal extends Goal {
        private final VaultGuardianEntity guardian;

        private ReturnToVaultGoal(VaultGuardianEntity guardian) {
            this.guardian = guardian;
            m_7021_(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            return guardian.homeInitialized
                    && !guardian.isActive()
                    && guardian.distanceToHomeSqr() > 1.4D * 1.4D;
        }

        @Override
        public boolean m_8045_() {
            return m_8036_();
        }

        @Override
        public void m_8037_() {
            guardian.returnToVaultHome();
        }

        @Override
        public void m_8041_() {
            guardian.m_21573_().m_26573_();
        }
    }
}
