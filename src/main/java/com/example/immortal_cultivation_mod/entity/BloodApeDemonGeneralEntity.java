/*
 * Runs a large boss mob whose combat is a set of timed, server-driven special actions layered over
 * ordinary melee. Each server tick, m_8107_ counts down cooldowns, checks the berserk and guard
 * health thresholds, advances the thrown-target and leap-afterimage timers, then advances whatever
 * action is running. The inner combat goal picks the next move every few ticks and starts it
 * through startAction, which refuses while another action runs. finishAction clears the action
 * again. The action byte, its remaining ticks and the berserk and guard flags are synced entity
 * data, so the client-side animation controller can pick clips from the same values the server
 * uses. Cooldowns, the berserk flag and guard state are saved to NBT; a running action is not.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.combat.ThoughtControlGuard;
import com.example.immortal_cultivation_mod.forgecompat.AttributeBridge;
import com.example.immortal_cultivation_mod.forgecompat.BackportedAttributes;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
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
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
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

public final class BloodApeDemonGeneralEntity extends RealmBeastMonster implements GeoEntity {
    /**
     * Multiplies the hitbox constants below and, inside emitApeSilhouette, the particle figure
     * layout, so changing it resizes both together.
     */
    public static final float MODEL_SCALE = 2.0F;

    /**
     * With MODEL_SCALE at 2.0 these work out to a box 2.3 wide and 5.6 tall.
     */
    public static final float BODY_WIDTH = 1.15F * MODEL_SCALE;
    public static final float BODY_HEIGHT = 2.80F * MODEL_SCALE;

    /**
     * Values held in the synced ACTION_STATE byte. tickCurrentAction and the animation controller
     * both switch on them, and ACTION_NONE (0) is the idle value that startAction requires before
     * it accepts a new action.
     */
    public static final byte ACTION_NONE = 0;
    public static final byte ACTION_HEAVY_PUNCH = 1;
    public static final byte ACTION_EARTH_STOMP = 2;
    public static final byte ACTION_GRAB = 3;
    public static final byte ACTION_LEAP_KILL = 4;
    public static final byte ACTION_BERSERK_TRANSFORM = 5;

    /**
     * ACTION_STATE and ACTION_TICKS are synced so the client can animate the current action.
     * ACTION_TICKS holds the remaining length and counts down by one per server tick until
     * finishAction runs at 1.
     */
    private static final EntityDataAccessor<Byte> ACTION_STATE =
        SynchedEntityData.m_135353_(BloodApeDemonGeneralEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Integer> ACTION_TICKS =
        SynchedEntityData.m_135353_(BloodApeDemonGeneralEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Both flags are written only on the server; the public getters read them and also work on the
     * client.
     */
    private static final EntityDataAccessor<Boolean> BERSERK =
        SynchedEntityData.m_135353_(BloodApeDemonGeneralEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> YUANYING_GUARD =
        SynchedEntityData.m_135353_(BloodApeDemonGeneralEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Action lengths in ticks. Each hit frame is derived from these by subtraction, so changing a
     * length moves its hit frame too: the heavy punch lands when 26 - 14 = 12 ticks remain.
     */
    private static final int HEAVY_PUNCH_TICKS = 26;
    private static final int EARTH_STOMP_TICKS = 29;
    private static final int GRAB_TICKS = 44;
    private static final int LEAP_KILL_TICKS = 43;
    private static final int BERSERK_TRANSFORM_TICKS = 38;
    /**
     * The grab holds its victim for 20 ticks before throwing, and the guard lasts 160 ticks,
     * counted down in updateYuanyingGuard.
     */
    private static final int GRAB_HOLD_TICKS = 20;
    private static final int YUANYING_GUARD_TICKS = 160;
    /**
     * Each damage value is passed both to the hit itself and to the forcefield check in
     * canHitAbilityTarget, which receives the damage the attack would deal.
     */
    private static final float HEAVY_PUNCH_DAMAGE = 1200.0F;
    private static final float HEAVY_PUNCH_SHOCKWAVE_DAMAGE = 360.0F;
    private static final float EARTH_STOMP_DAMAGE = 650.0F;
    private static final float GRAB_DAMAGE = 300.0F;
    private static final float THROW_DAMAGE = 450.0F;
    private static final float WALL_IMPACT_DAMAGE = 700.0F;
    private static final float LEAP_DAMAGE = 1000.0F;

    /**
     * Fixed modifier ids let updateBerserkModifier find an existing modifier, so berserk bonuses
     * are never stacked twice on one attribute.
     */
    private static final ResourceLocation BERSERK_MOVEMENT_ID =
        new ResourceLocation("immortal_cultivation_mod", "blood_ape_berserk_movement");
    private static final ResourceLocation BERSERK_ATTACK_SPEED_ID =
        new ResourceLocation("immortal_cultivation_mod", "blood_ape_berserk_attack_speed");

    /**
     * Idle, walk and run clips loop; the action clips below play once and are held by the
     * controller for as long as the action byte stays set.
     */
    private static final RawAnimation IDLE_ANIMATION =
        RawAnimation.begin().thenLoop("animation.xueyuan_yaojiang_remake.idle");
    private static final RawAnimation WALK_ANIMATION =
        RawAnimation.begin().thenLoop("animation.xueyuan_yaojiang_remake.walk");
    private static final RawAnimation RUN_ANIMATION =
        RawAnimation.begin().thenLoop("animation.xueyuan_yaojiang_remake.run");
    private static final RawAnimation HEAVY_PUNCH_ANIMATION =
        RawAnimation.begin().thenPlay("animation.xueyuan_yaojiang_remake.xuesha_zhongquan");
    private static final RawAnimation EARTH_STOMP_ANIMATION =
        RawAnimation.begin().thenPlay("animation.xueyuan_yaojiang_remake.liedi_ta");
    private static final RawAnimation GRAB_ANIMATION =
        RawAnimation.begin().thenPlay("animation.xueyuan_yaojiang_remake.yaoyuan_qinna");
    private static final RawAnimation LEAP_KILL_ANIMATION =
        RawAnimation.begin().thenPlay("animation.xueyuan_yaojiang_remake.xueying_yuesha");
    private static final RawAnimation BERSERK_TRANSFORM_ANIMATION =
        RawAnimation.begin().thenPlay("animation.xueyuan_yaojiang_remake.ranxue_kuanghua");
    private static final RawAnimation BERSERK_IDLE_ANIMATION =
        RawAnimation.begin().thenLoop("animation.xueyuan_yaojiang_remake.berserk_idle");

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Ticks until each move may be chosen again. The combat goal sets them when it starts a move,
     * m_8107_ lowers them by one per tick toward 0, and they are saved to NBT.
     */
    private int heavyPunchCooldown;
    private int earthStompCooldown;
    private int grabCooldown;
    private int leapCooldown;
    private int dodgeCooldown;
    /**
     * Latches true the first time the guard activates and is saved, so the guard fires at most
     * once, even across a reload.
     */
    private boolean yuanyingGuardUsed;
    private int yuanyingGuardTicks;
    /**
     * Targets are kept as UUIDs and looked up each tick through resolveLiving, so a dead or
     * missing entity simply resolves to null instead of being held as a stale reference.
     */
    private UUID actionTargetUuid;
    private UUID grabbedTargetUuid;
    private int grabHoldTicks;
    /**
     * The thrown-target window is separate from the action state; finishAction leaves it alone, so
     * wall impacts are still checked after the grab action has ended.
     */
    private UUID thrownTargetUuid;
    private int thrownCollisionTicks;
    /**
     * Where and which way the leap started, plus how many ticks the afterimage stays; also
     * untouched by finishAction, so the afterimage outlives the leap.
     */
    private Vec3 leapAfterimagePosition;
    private float leapAfterimageYaw;
    private int leapAfterimageTicks;
    /**
     * Leap phase flags: launched on the first tick, airborne once it has left the ground, impacted
     * once the landing hit has run. startAction and finishAction both reset them.
     */
    private boolean leapLaunched;
    private boolean leapWasAirborne;
    private boolean leapImpacted;

    /**
     * Sets f_21364_ to 2500 and calls m_21530_ once at construction.
     */
    public BloodApeDemonGeneralEntity(EntityType<? extends BloodApeDemonGeneralEntity> entityType, Level level) {
        super(entityType, level);
        this.f_21364_ = 2500;
        this.m_21530_();
    }

    /**
     * Base attribute values for this entity type. The f_22279_ value of 0.34 and the f_22283_
     * value of 4.0 are the bases that setBerserk later scales by 1.45 and 1.55.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
            .m_22268_(Attributes.f_22276_, 20000.0D)
            .m_22268_(Attributes.f_22284_, 400.0D)
            .m_22268_(Attributes.f_22285_, 32.0D)
            .m_22268_(Attributes.f_22281_, 550.0D)
            .m_22268_(Attributes.f_22283_, 4.0D)
            .m_22268_(Attributes.f_22279_, 0.34D)
            .m_22268_(Attributes.f_22277_, 56.0D)
            .m_22268_(Attributes.f_22278_, 0.9D)
            .m_22268_(BackportedAttributes.STEP_HEIGHT.get(), 1.25D);
    }

    /**
     * Registers the combat goal at priority 1, ahead of strolling and looking at priorities 6 to
     * 8, which it displaces while it holds the MOVE and LOOK flags. Targeting first answers
     * whoever hurt the ape, then seeks the nearest Player or CultivationNpc.
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new BloodApeCombatGoal(this));
        this.f_21345_.m_25352_(6, new RandomStrollGoal(this, 0.8D));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 24.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));

        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(
            this,
            LivingEntity.class,
            true,
            target -> target instanceof Player || target instanceof CultivationNpc
        ));
    }

    /**
     * Registers the defaults for the four synced values: idle, zero ticks, not berserk, no guard.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(ACTION_STATE, ACTION_NONE);
        this.f_19804_.m_135372_(ACTION_TICKS, 0);
        this.f_19804_.m_135372_(BERSERK, false);
        this.f_19804_.m_135372_(YUANYING_GUARD, false);
    }

    /**
     * Server-side order each tick: daze check, cooldowns, phase thresholds, side timers, then the
     * action. Berserk is checked before the action step, so a transform started this tick is
     * advanced on the same tick.
     */
    @Override
    public void m_8107_() {
        super.m_8107_();
        // Everything below changes state, so only the server runs it; clients see the results
        // through synced data.
        if (this.m_9236_().f_46443_ || !this.m_6084_()) {
            return;
        }
        // While dazed, the running action is cancelled every tick, and the early return also
        // freezes all cooldowns and the guard countdown.
        if (BeastDazeControl.blocksMoves(this)) {
            this.finishAction();
            return;
        }

        this.heavyPunchCooldown = decrement(this.heavyPunchCooldown);
        this.earthStompCooldown = decrement(this.earthStompCooldown);
        this.grabCooldown = decrement(this.grabCooldown);
        this.leapCooldown = decrement(this.leapCooldown);
        this.dodgeCooldown = decrement(this.dodgeCooldown);

        this.updateBerserk();
        this.updateYuanyingGuard();
        this.tickThrownWallImpact();
        this.tickLeapAfterimage();

        if (this.getActionState() != ACTION_NONE) {
            this.tickCurrentAction();
        }
    }

    /**
     * One-way switch: nothing in the tick path ever turns berserk off; only loading can pass false
     * to setBerserk.
     */
    private void updateBerserk() {
        // Fires once, when health reaches 40% of maximum, e.g. at 8000 of 20000.
        if (!this.isBerserk() && this.m_21223_() <= this.m_21233_() * 0.4F) {
            this.setBerserk(true);
            // startAction refuses while another action runs, so the current attack is cancelled
            // first; the transform therefore interrupts whatever the ape was doing.
            this.finishAction();
            this.startAction(ACTION_BERSERK_TRANSFORM, BERSERK_TRANSFORM_TICKS, null);
            if (this.m_9236_() instanceof ServerLevel serverLevel) {
                serverLevel.m_5594_(
                    null,
                    this.m_20183_(),
                    SoundEvents.f_12363_,
                    SoundSource.HOSTILE,
                    2.2F,
                    0.65F
                );
                emitShockwave(serverLevel, this.m_20182_(), 4.0D, 48, true);
            }
        }

        if (this.isBerserk()) {
            // Every 20 ticks berserk drains 0.15% of max health, which is 30 per drain at 20000
            // max. The floor of 1 means the drain can never kill.
            if (this.f_19797_ % 20 == 0) {
                float bloodLoss = this.m_21233_() * 0.0015F;
                this.m_21153_(Math.max(1.0F, this.m_21223_() - bloodLoss));
            }
            // Blood particles on even ticks only, which halves the particle traffic.
            if (this.m_9236_() instanceof ServerLevel serverLevel && (this.f_19797_ & 1) == 0) {
                serverLevel.m_8767_(
                    ModParticles.METHOD_QI_BLOOD.get(),
                    this.m_20185_(),
                    this.m_20186_() + this.m_20206_() * 0.55D,
                    this.m_20189_(),
                    4,
                    0.55D,
                    0.9D,
                    0.55D,
                    0.025D
                );
            }
        }
    }

    private void updateYuanyingGuard() {
        // Catches any drop below 12% of max health, such as the 2400 of 20000, by whatever path it
        // happened; m_6469_ handles the usual case during the hit itself.
        if (!this.yuanyingGuardUsed && this.m_21223_() <= this.m_21233_() * 0.12F) {
            this.activateYuanyingGuard();
        }

        if (this.hasYuanyingGuard()) {
            // Counts the guard down and clears only the synced flag at zero; yuanyingGuardUsed
            // stays true, so the guard never returns.
            this.yuanyingGuardTicks = Math.max(0, this.yuanyingGuardTicks - 1);
            if (this.m_9236_() instanceof ServerLevel serverLevel && this.f_19797_ % 4 == 0) {
                // Places the guardian figure 1.45 blocks behind the ape's facing; at scale 1.75 it
                // is drawn 3.5 times the base figure size.
                Vec3 behind = this.m_20182_().m_82546_(horizontalDirection(this.m_146908_()).m_82490_(1.45D));
                emitApeSilhouette(serverLevel, behind, this.m_146908_(), 1.75D, true);
            }
            if (this.yuanyingGuardTicks == 0) {
                this.f_19804_.m_135381_(YUANYING_GUARD, false);
            }
        }
    }

    /**
     * Sets the used latch, the 160-tick timer and the synced flag together, then plays a sound and
     * draws one figure at once rather than waiting for the next 4-tick pulse.
     */
    private void activateYuanyingGuard() {
        this.yuanyingGuardUsed = true;
        this.yuanyingGuardTicks = YUANYING_GUARD_TICKS;
        this.f_19804_.m_135381_(YUANYING_GUARD, true);

        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_5594_(
                null,
                this.m_20183_(),
                SoundEvents.f_12513_,
                SoundSource.HOSTILE,
                1.8F,
                0.55F
            );
            Vec3 behind = this.m_20182_().m_82546_(horizontalDirection(this.m_146908_()).m_82490_(1.45D));
            emitApeSilhouette(serverLevel, behind, this.m_146908_(), 1.75D, true);
        }
    }

    /**
     * Keeps the synced flag and both attribute modifiers in step. Loading calls this with the
     * saved value, which also removes modifiers when it is false.
     */
    private void setBerserk(boolean berserk) {
        this.f_19804_.m_135381_(BERSERK, berserk);
        this.updateBerserkModifier(Attributes.f_22279_, BERSERK_MOVEMENT_ID, berserk, 0.45D);
        this.updateBerserkModifier(Attributes.f_22283_, BERSERK_ATTACK_SPEED_ID, berserk, 0.55D);
    }

    /**
     * Idempotent: it adds only when the modifier is missing and removes only when it is present.
     * With MULTIPLY_TOTAL and amount 0.45, a 0.34 base becomes 0.34 × 1.45 = 0.493.
     */
    private void updateBerserkModifier(
        net.minecraft.world.entity.ai.attributes.Attribute attribute,
        ResourceLocation id,
        boolean active,
        double amount
    ) {
        AttributeInstance instance = this.m_21051_(attribute);
        if (instance == null) {
            return;
        }
        AttributeModifier existing = AttributeBridge.getModifier(instance, id);
        if (active && existing == null) {
            instance.m_22118_(AttributeBridge.modifier(
                id,
                amount,
                AttributeModifier.Operation.MULTIPLY_TOTAL
            ));
        } else if (!active && existing != null) {
            AttributeBridge.removeModifier(instance, id);
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // The guard state is read before damage is applied, so the hit that triggers the guard is
        // taken in full; only later hits are reduced.
        boolean guardWasActive = this.hasYuanyingGuard();
        // Predicts, before the hit, whether it would push health to 12% of max or below. It
        // requires more than 1 health, and on the client it is always false.
        boolean shouldActivateGuard = !this.m_9236_().f_46443_ && !this.yuanyingGuardUsed
            && this.m_21223_() - amount <= this.m_21233_() * 0.12F
            && this.m_21223_() > 1.0F;
        // While the guard is up, incoming damage is scaled to 55%, so 1000 becomes 550.
        boolean hurt = super.m_6469_(source, guardWasActive ? amount * 0.55F : amount);
        // The guard arms only if the hit actually registered and the ape survived it.
        if (hurt && shouldActivateGuard && this.m_6084_()) {
            this.activateYuanyingGuard();
        }
        return hurt;
    }

    /**
     * Runs one tick of the current action, then counts its remaining ticks down.
     */
    private void tickCurrentAction() {
        byte action = this.getActionState();
        int ticks = this.getActionTicks();
        LivingEntity target = this.resolveLiving(this.actionTargetUuid);
        // Navigation is stopped every tick, so the ape never walks during an action; all motion
        // comes from the velocity set by the action code.
        this.m_21573_().m_26573_();
        // Stomp and leap keep their own facing; other actions keep turning the head toward the
        // target.
        if (target != null && target.m_6084_() && action != ACTION_EARTH_STOMP && action != ACTION_LEAP_KILL) {
            this.m_21563_().m_24960_(target, 45.0F, 45.0F);
        }

        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            switch (action) {
                case ACTION_HEAVY_PUNCH -> tickHeavyPunch(serverLevel, ticks, target);
                case ACTION_EARTH_STOMP -> tickEarthStomp(serverLevel, ticks);
                case ACTION_GRAB -> tickGrab(serverLevel, ticks, target);
                case ACTION_LEAP_KILL -> tickLeapKill(serverLevel, ticks, target);
                case ACTION_BERSERK_TRANSFORM -> tickBerserkTransform(serverLevel, ticks);
                default -> this.finishAction();
            }
        }

        // If the handler ended or replaced the action this tick, the state no longer matches and
        // the countdown is skipped. Otherwise the action finishes after its final tick, when 1
        // tick remains.
        if (this.getActionState() == action) {
            if (ticks <= 1) {
                this.finishAction();
            } else {
                this.f_19804_.m_135381_(ACTION_TICKS, ticks - 1);
            }
        }
    }

    private void tickHeavyPunch(ServerLevel serverLevel, int ticks, LivingEntity target) {
        Vec3 forward = horizontalDirection(this.m_146908_());
        // The fist point sits at two-thirds of the ape's height and 1.9 blocks ahead.
        Vec3 fist = this.m_20182_()
            .m_82520_(0.0D, this.m_20206_() * 0.66D, 0.0D)
            .m_82549_(forward.m_82490_(1.9D));
        // Windup: blood particles at the fist on even remaining ticks from 26 down to 12.
        if (ticks > HEAVY_PUNCH_TICKS - 15 && (ticks & 1) == 0) {
            serverLevel.m_8767_(
                ModParticles.METHOD_QI_BLOOD.get(),
                fist.f_82479_,
                fist.f_82480_,
                fist.f_82481_,
                8,
                0.28D,
                0.28D,
                0.28D,
                0.025D
            );
        }
        // Only one tick deals damage: 26 - 14 = 12 remaining ticks.
        if (ticks != HEAVY_PUNCH_TICKS - 14) {
            return;
        }

        this.m_21011_(InteractionHand.MAIN_HAND, true);
        // Berserk lengthens the punch reach from 4.0 to 5.2 blocks, matching the goal's punchReach
        // test.
        double reach = this.isBerserk() ? 5.2D : 4.0D;
        if (canHitAbilityTarget(target, reach, HEAVY_PUNCH_DAMAGE)) {
            // The main target takes heavy damage through CombatStateManager. The knockback is
            // given the negated offset, which pushes the target directly away from the ape.
            CombatStateManager.hurtAsHeavy(
                this,
                target,
                this.m_269291_().m_269333_(this),
                HEAVY_PUNCH_DAMAGE
            );
            Vec3 away = target.m_20182_().m_82546_(this.m_20182_());
            target.m_147240_(3.4D, -away.f_82479_, -away.f_82481_);
        }

        // The shockwave box grows 3 blocks sideways and 1.4 vertically. The distance-squared test
        // of 9 trims it to a 3-block radius, and the main target is skipped so it is not hit
        // twice.
        AABB shockwave = this.m_20191_().m_82377_(3.0D, 1.4D, 3.0D);
        for (LivingEntity nearby : serverLevel.m_6443_(
            LivingEntity.class,
            shockwave,
            this::canAttackWithAbility
        )) {
            if (nearby == target || this.m_20280_(nearby) > 9.0D) {
                continue;
            }
            if (canHitAbilityTarget(nearby, 3.0D, HEAVY_PUNCH_SHOCKWAVE_DAMAGE)) {
                nearby.m_6469_(
                    this.m_269291_().m_269333_(this),
                    HEAVY_PUNCH_SHOCKWAVE_DAMAGE
                );
                Vec3 away = nearby.m_20182_().m_82546_(this.m_20182_());
                nearby.m_147240_(1.3D, -away.f_82479_, -away.f_82481_);
            }
        }
        emitShockwave(serverLevel, this.m_20182_(), 3.0D, 36, true);
        serverLevel.m_5594_(
            null,
            this.m_20183_(),
            GameApi.soundValue(SoundEvents.f_11913_),
            SoundSource.HOSTILE,
            1.5F,
            0.62F
        );
    }

    /**
     * Ground slam with a fixed hit frame, like the heavy punch.
     */
    private void tickEarthStomp(ServerLevel serverLevel, int ticks) {
        // Windup particles when 27, 24, 21, 18 and 15 ticks remain; the hit follows at 14.
        if (ticks > EARTH_STOMP_TICKS - 15 && ticks % 3 == 0) {
            serverLevel.m_8767_(
                ModParticles.METHOD_QI_EARTH.get(),
                this.m_20185_(),
                this.m_20186_() + 0.15D,
                this.m_20189_(),
                10,
                0.75D,
                0.15D,
                0.75D,
                0.02D
            );
        }
        if (ticks != EARTH_STOMP_TICKS - 15) {
            return;
        }

        this.m_21011_(InteractionHand.MAIN_HAND, true);
        // The ±6 box is trimmed by the distance-squared test of 36 to a 6-block radius around the
        // ape.
        AABB area = this.m_20191_().m_82377_(6.0D, 2.5D, 6.0D);
        for (LivingEntity target : serverLevel.m_6443_(
            LivingEntity.class,
            area,
            this::canAttackWithAbility
        )) {
            if (this.m_20280_(target) > 36.0D) {
                continue;
            }
            if (canHitAbilityTarget(target, 6.0D, EARTH_STOMP_DAMAGE)) {
                target.m_6469_(this.m_269291_().m_269333_(this), EARTH_STOMP_DAMAGE);
                Vec3 away = target.m_20182_().m_82546_(this.m_20182_());
                target.m_147240_(1.15D, -away.f_82479_, -away.f_82481_);
                // After the knockback, vertical speed is raised to at least 1.0, so every victim
                // is launched upward regardless of the push.
                Vec3 motion = target.m_20184_();
                target.m_20334_(motion.f_82479_, Math.max(1.0D, motion.f_82480_), motion.f_82481_);
                // Each victim also gets a 60-tick effect at amplifier 1, credited to the ape.
                target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 60, 1, false, true, true), this);
            }
        }
        // Breaks blocks in a 12 by 12 slab from 0.75 below the ape's feet to 0.8 above, centred
        // just above the feet.
        BeastMoveBlockBreaker.breakBox(
            serverLevel,
            this,
            new AABB(
                this.m_20185_() - 6.0D,
                this.m_20186_() - 0.75D,
                this.m_20189_() - 6.0D,
                this.m_20185_() + 6.0D,
                this.m_20186_() + 0.8D,
                this.m_20189_() + 6.0D
            ),
            this.m_20182_().m_82520_(0.0D, 0.1D, 0.0D),
            32,
            6.0F
        );
        emitShockwave(serverLevel, this.m_20182_(), 6.0D, 72, false);
        serverLevel.m_5594_(
            null,
            this.m_20183_(),
            SoundEvents.f_12361_,
            SoundSource.HOSTILE,
            2.2F,
            0.5F
        );
    }

    /**
     * Two phases. If a grabbed victim is still alive, it is held and then thrown. Otherwise the
     * ape charges the action target and tries to seize it.
     */
    private void tickGrab(ServerLevel serverLevel, int ticks, LivingEntity target) {
        LivingEntity grabbed = this.resolveLiving(this.grabbedTargetUuid);
        if (grabbed != null && grabbed.m_6084_()) {
            // A victim that gains protection while held is released and the grab ends without a
            // throw.
            if (ThoughtControlGuard.hasProtection(grabbed)) {
                this.grabbedTargetUuid = null;
                this.grabHoldTicks = 0;
                this.finishAction();
                return;
            }
            this.holdGrabbedTarget(grabbed);
            // After GRAB_HOLD_TICKS held ticks the victim is thrown and the action ends early,
            // before its 44 ticks run out.
            this.grabHoldTicks--;
            if (this.grabHoldTicks <= 0) {
                this.throwGrabbedTarget(serverLevel, grabbed);
                this.finishAction();
            }
            return;
        }

        // Clears a victim that died or vanished, so the grab falls back to the charge phase.
        this.grabbedTargetUuid = null;
        // The charge runs only while more than 44 - 22 = 22 ticks remain; after that the action
        // plays out without trying to grab.
        if (target == null || !target.m_6084_() || ticks <= GRAB_TICKS - 22) {
            return;
        }
        Vec3 aim = target.m_20182_().m_82546_(this.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        // Skips the charge when nearly on top of the target, avoiding normalising an almost zero
        // vector. Berserk speeds the charge from 0.74 to 0.92.
        if (aim.m_82556_() > 0.01D) {
            Vec3 rush = aim.m_82541_().m_82490_(this.isBerserk() ? 0.92D : 0.74D);
            this.m_20334_(rush.f_82479_, this.m_20184_().f_82480_, rush.f_82481_);
            this.f_19812_ = true;
        }
        // The seize needs the target within 2.8 blocks (2.8² = 7.84); canHitAbilityTarget then
        // adds sight and forcefield checks.
        if (this.m_20280_(target) > 7.839999999999999D) {
            return;
        }
        // Grab damage is dealt before the resist check, so a victim that resists still takes the
        // 300 damage; only the hold is cancelled.
        if (canHitAbilityTarget(target, 3.0D, GRAB_DAMAGE)) {
            target.m_6469_(this.m_269291_().m_269333_(this), GRAB_DAMAGE);
            if (ThoughtControlGuard.resistForDuration(
                target,
                "blood_ape_grab",
                this,
                20
            )) {
                this.finishAction();
                return;
            }
            this.grabbedTargetUuid = target.m_20148_();
            this.grabHoldTicks = GRAB_HOLD_TICKS;
            // The seized victim gets a 25-tick effect at amplifier 10, which covers the 20-tick
            // hold.
            target.m_147207_(
                new MobEffectInstance(MobEffects.f_19597_, 25, 10, false, false, true),
                this
            );
            serverLevel.m_5594_(
                null,
                this.m_20183_(),
                SoundEvents.f_12057_,
                SoundSource.HOSTILE,
                1.4F,
                0.7F
            );
        }
    }

    /**
     * Every tick, pins the victim 2.5 blocks in front of the ape at 43% of its height and zeroes
     * the victim's velocity, so it cannot drift or move away.
     */
    private void holdGrabbedTarget(LivingEntity target) {
        Vec3 forward = horizontalDirection(this.m_146908_());
        Vec3 held = this.m_20182_()
            .m_82549_(forward.m_82490_(2.5D))
            .m_82520_(0.0D, this.m_20206_() * 0.43D, 0.0D);
        target.m_6021_(held.f_82479_, held.f_82480_, held.f_82481_);
        target.m_20256_(Vec3.f_82478_);
        target.m_183634_();
    }

    /**
     * Throws forward at 1.75 horizontally and 0.62 upward, then opens a 20-tick window in which
     * tickThrownWallImpact looks for a wall hit.
     */
    private void throwGrabbedTarget(ServerLevel serverLevel, LivingEntity target) {
        Vec3 forward = horizontalDirection(this.m_146908_());
        target.m_6469_(this.m_269291_().m_269333_(this), THROW_DAMAGE);
        target.m_20256_(forward.m_82490_(1.75D).m_82520_(0.0D, 0.62D, 0.0D));
        target.m_183634_();
        this.thrownTargetUuid = target.m_20148_();
        this.thrownCollisionTicks = 20;
        this.grabbedTargetUuid = null;
        serverLevel.m_8767_(
            ModParticles.METHOD_QI_BLOOD.get(),
            target.m_20185_(),
            target.m_20186_() + target.m_20206_() * 0.5D,
            target.m_20189_(),
            24,
            0.45D,
            0.6D,
            0.45D,
            0.12D
        );
        serverLevel.m_5594_(
            null,
            this.m_20183_(),
            SoundEvents.f_12314_,
            SoundSource.HOSTILE,
            1.5F,
            0.62F
        );
    }

    /**
     * The counter is decremented after the test, so a window of 20 allows 20 checks. Only one wall
     * impact can happen, because the UUID is cleared after it.
     */
    private void tickThrownWallImpact() {
        if (this.thrownTargetUuid == null || this.thrownCollisionTicks-- <= 0) {
            this.thrownTargetUuid = null;
            return;
        }
        LivingEntity target = this.resolveLiving(this.thrownTargetUuid);
        if (target == null || !target.m_6084_()) {
            this.thrownTargetUuid = null;
            return;
        }
        // Nothing happens until the victim's f_19862_ flag is set; the window keeps counting down
        // meanwhile.
        if (!target.f_19862_) {
            return;
        }

        // f_19802_ is set to 0 right before the wall damage is applied, shortly after the throw
        // damage.
        target.f_19802_ = 0;
        target.m_6469_(this.m_269291_().m_269333_(this), WALL_IMPACT_DAMAGE);
        // The impact keeps only 18% of the victim's remaining velocity.
        target.m_20256_(target.m_20184_().m_82490_(0.18D));
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            // Debris particles copy the block at the victim's position, falling back to a fixed
            // block state when that block is air.
            BlockState state = serverLevel.m_8055_(target.m_20183_());
            serverLevel.m_8767_(
                new BlockParticleOption(
                    ParticleTypes.f_123794_,
                    state.m_60795_() ? Blocks.f_50069_.m_49966_() : state
                ),
                target.m_20185_(),
                target.m_20186_() + target.m_20206_() * 0.5D,
                target.m_20189_(),
                36,
                0.55D,
                0.8D,
                0.55D,
                0.18D
            );
            serverLevel.m_5594_(
                null,
                target.m_20183_(),
                GameApi.soundValue(SoundEvents.f_11913_),
                SoundSource.HOSTILE,
                1.4F,
                0.78F
            );
        }
        this.thrownTargetUuid = null;
    }

    private void tickLeapKill(ServerLevel serverLevel, int ticks, LivingEntity target) {
        // The first tick launches the leap and returns; later ticks steer the leap and detect the
        // landing.
        if (!this.leapLaunched) {
            this.leapLaunched = true;
            this.leapWasAirborne = false;
            this.leapImpacted = false;
            this.leapAfterimagePosition = this.m_20182_();
            this.leapAfterimageYaw = this.m_146908_();
            // The afterimage stays at the takeoff point for 22 ticks.
            this.leapAfterimageTicks = 22;
            Vec3 targetPoint;
            // Without a target, the leap aims 7 blocks along the ape's look vector.
            if (target == null) {
                targetPoint = this.m_20182_().m_82549_(this.m_20154_().m_82490_(7.0D));
            } else {
                // 按目标当前速度预测落点。
                targetPoint = target.m_20182_().m_82549_(target.m_20184_().m_82490_(7.0D));
            }
            Vec3 horizontal = targetPoint.m_82546_(this.m_20182_())
                .m_82542_(1.0D, 0.0D, 1.0D);
            // Speed is distance / 15, clamped to 0.45..1.05. At 12 blocks that gives 0.8; at 5
            // blocks 0.33 is raised to 0.45; at 20 blocks 1.33 is capped at 1.05.
            double distance = Math.max(1.0D, horizontal.m_82553_());
            double speed = Mth.m_14008_(
                distance / 15.0D,
                0.45D,
                1.05D
            );
            Vec3 direction = horizontal.m_82541_();
            // 初始弹道指向预测落点；空中只做轻微修正。
            this.m_20334_(direction.f_82479_ * speed, 1.05D, direction.f_82481_ * speed);
            this.f_19812_ = true;
            serverLevel.m_5594_(
                null,
                this.m_20183_(),
                SoundEvents.f_11979_,
                SoundSource.HOSTILE,
                1.5F,
                0.55F
            );
            return;
        }

        // Latches true once the ape has been off the ground on any tick, so the landing test
        // cannot fire before takeoff.
        this.leapWasAirborne |= !this.m_20096_();
        // Steering only while more than 10 ticks remain and the target is over 0.5 blocks away
        // horizontally (0.25 squared). Velocity moves 16% of the way toward the target each tick,
        // at no less than 0.48 speed.
        if (target != null && target.m_6084_() && ticks > 10) {
            Vec3 desired = target.m_20182_().m_82546_(this.m_20182_())
                .m_82542_(1.0D, 0.0D, 1.0D);
            if (desired.m_82556_() > 0.25D) {
                Vec3 guided = desired.m_82541_()
                    .m_82490_(Math.max(0.48D, this.m_20184_().m_165924_()));
                Vec3 motion = this.m_20184_();
                this.m_20334_(
                    Mth.m_14139_(0.16D, motion.f_82479_, guided.f_82479_),
                    motion.f_82480_,
                    Mth.m_14139_(0.16D, motion.f_82481_, guided.f_82481_)
                );
            }
        }
        // Lands on touchdown after having been airborne, or, as a fallback, when 11 ticks remain
        // (the 33rd tick of 43). The leapImpacted latch keeps the impact to exactly once.
        if (!this.leapImpacted && (this.leapWasAirborne && this.m_20096_() || ticks <= 11)) {
            this.leapImpacted = true;
            this.impactLeap(serverLevel);
            this.finishAction();
        }
    }

    /**
     * Landing blast: a 4.25-block radius (4.25² = 18.0625) trims the box, then blocks break in a
     * sphere and particles and sound follow.
     */
    private void impactLeap(ServerLevel serverLevel) {
        AABB area = this.m_20191_().m_82377_(4.25D, 2.5D, 4.25D);
        for (LivingEntity target : serverLevel.m_6443_(
            LivingEntity.class,
            area,
            this::canAttackWithAbility
        )) {
            if (this.m_20280_(target) > 18.0625D) {
                continue;
            }
            if (canHitAbilityTarget(target, 4.25D, LEAP_DAMAGE)) {
                CombatStateManager.hurtAsHeavy(
                    this,
                    target,
                    this.m_269291_().m_269333_(this),
                    LEAP_DAMAGE
                );
                Vec3 away = target.m_20182_().m_82546_(this.m_20182_());
                target.m_147240_(2.1D, -away.f_82479_, -away.f_82481_);
            }
        }

        BeastMoveBlockBreaker.breakSphere(
            serverLevel,
            this,
            this.m_20182_().m_82520_(0.0D, 0.35D, 0.0D),
            4.0D,
            2.0D,
            48,
            8.0F
        );
        emitShockwave(serverLevel, this.m_20182_(), 4.5D, 64, true);
        serverLevel.m_8767_(
            ParticleTypes.f_123813_,
            this.m_20185_(),
            this.m_20186_() + 0.4D,
            this.m_20189_(),
            6,
            1.2D,
            0.35D,
            1.2D,
            0.05D
        );
        serverLevel.m_5594_(
            null,
            this.m_20183_(),
            GameApi.soundValue(SoundEvents.f_11913_),
            SoundSource.HOSTILE,
            2.0F,
            0.52F
        );
    }

    /**
     * Progress runs from 0 at 38 remaining ticks to about 0.95 at 2, so the particle column rises
     * and widens as the transform proceeds.
     */
    private void tickBerserkTransform(ServerLevel serverLevel, int ticks) {
        if ((ticks & 1) == 0) {
            double progress = 1.0D - ticks / (double) BERSERK_TRANSFORM_TICKS;
            serverLevel.m_8767_(
                ModParticles.METHOD_QI_BLOOD.get(),
                this.m_20185_(),
                this.m_20186_() + this.m_20206_() * (0.2D + progress * 0.55D),
                this.m_20189_(),
                10,
                0.65D + progress,
                0.45D,
                0.65D + progress,
                0.06D
            );
        }
    }

    /**
     * Post-decrement from 22 gives remaining values 21 down to 0; a figure is drawn when that
     * value is a multiple of 3, which makes 8 figures in total.
     */
    private void tickLeapAfterimage() {
        if (this.leapAfterimagePosition == null || this.leapAfterimageTicks-- <= 0) {
            this.leapAfterimagePosition = null;
            return;
        }
        if (this.m_9236_() instanceof ServerLevel serverLevel && this.leapAfterimageTicks % 3 == 0) {
            emitApeSilhouette(serverLevel, this.leapAfterimagePosition, this.leapAfterimageYaw, 1.0D, false);
        }
    }

    private void emitApeSilhouette(
        ServerLevel serverLevel,
        Vec3 base,
        float yaw,
        double scale,
        boolean spectralGuard
    ) {
        // 血影类技能使用普通模型尺度数学，再统一放大到当前 2x 玄血妖将尺寸。
        scale *= MODEL_SCALE;
        // right is forward turned a quarter turn in the horizontal plane, so local X maps
        // sideways.
        Vec3 forward = horizontalDirection(yaw);
        Vec3 right = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);
        // Spine: heights 0.25 to 2.17 in steps of 0.32, giving 7 points.
        for (double y = 0.25D; y <= 2.25D; y += 0.32D) {
            emitSilhouettePoint(serverLevel, base, right, forward, 0.0D, y * scale, 0.0D, spectralGuard);
        }
        // Head: a ring of 10 points with radius 0.34 around height 2.52, drawn in the right/up
        // plane.
        for (int index = 0; index < 10; index++) {
            double angle = Math.PI * 2.0D * index / 10.0D;
            emitSilhouettePoint(
                serverLevel,
                base,
                right,
                forward,
                Math.cos(angle) * 0.34D * scale,
                2.52D * scale + Math.sin(angle) * 0.34D * scale,
                0.0D,
                spectralGuard
            );
        }
        // Two five-point diagonals per side, 20 points, which makes 37 particles per figure. Every
        // figure is flat, because localZ is always 0.
        for (int side = -1; side <= 1; side += 2) {
            for (int segment = 1; segment <= 5; segment++) {
                emitSilhouettePoint(
                    serverLevel,
                    base,
                    right,
                    forward,
                    side * segment * 0.24D * scale,
                    (2.05D - segment * 0.16D) * scale,
                    0.0D,
                    spectralGuard
                );
                emitSilhouettePoint(
                    serverLevel,
                    base,
                    right,
                    forward,
                    side * segment * 0.14D * scale,
                    (0.35D + segment * 0.26D) * scale,
                    0.0D,
                    spectralGuard
                );
            }
        }
    }

    private void emitSilhouettePoint(
        ServerLevel serverLevel,
        Vec3 base,
        Vec3 right,
        Vec3 forward,
        double localX,
        double localY,
        double localZ,
        boolean spectralGuard
    ) {
        // Maps local coordinates to world space: sideways along right, depth along forward, height
        // straight up.
        Vec3 point = base
            .m_82549_(right.m_82490_(localX))
            .m_82549_(forward.m_82490_(localZ))
            .m_82520_(0.0D, localY, 0.0D);
        // Guard figures use about twice the spread and four times the speed of the leap
        // afterimage, so they look hazier.
        serverLevel.m_8767_(
            ModParticles.METHOD_QI_BLOOD.get(),
            point.f_82479_,
            point.f_82480_,
            point.f_82481_,
            1,
            spectralGuard ? 0.055D : 0.025D,
            spectralGuard ? 0.055D : 0.025D,
            spectralGuard ? 0.055D : 0.025D,
            spectralGuard ? 0.012D : 0.003D
        );
    }

    private void emitShockwave(
        ServerLevel serverLevel,
        Vec3 center,
        double radius,
        int points,
        boolean blood
    ) {
        // Spaces the points evenly around a horizontal circle 0.18 above the centre. With blood
        // set, every third point is blood and the rest are earth, e.g. 16 of 48.
        for (int index = 0; index < points; index++) {
            double angle = Math.PI * 2.0D * index / points;
            Vec3 point = center.m_82520_(Math.cos(angle) * radius, 0.18D, Math.sin(angle) * radius);
            serverLevel.m_8767_(
                blood && index % 3 == 0 ? ModParticles.METHOD_QI_BLOOD.get() : ModParticles.METHOD_QI_EARTH.get(),
                point.f_82479_,
                point.f_82480_,
                point.f_82481_,
                1,
                0.04D,
                0.08D,
                0.04D,
                0.025D
            );
        }
    }

    // 需在射程内、有视线，且攻击路径未被力场拦截。
    private boolean canHitAbilityTarget(LivingEntity target, double range, float damage) {
        // Range is compared against squared distance, so a range of 4.0 accepts up to 16.0. The &&
        // chain stops before the line-of-sight and forcefield calls once a cheaper check fails.
        return target != null
            && target.m_6084_()
            && this.m_20280_(target) <= range * range
            && this.m_142582_(target)
            && !ForcefieldCenterBehavior.interceptAttackPath(
                this,
                this.m_20191_().m_82399_(),
                target.m_20191_().m_82399_(),
                damage
            );
    }

    /**
     * Filter for every area attack and for nearbyEnemyCount. It excludes the ape itself, dead
     * entities and those m_7307_ accepts. Players pass unless m_7500_ or m_5833_ holds; any other
     * entity passes only if it is the current m_5448_ target, so bystander mobs are not hit.
     */
    private boolean canAttackWithAbility(LivingEntity target) {
        if (target == null || target == this || !target.m_6084_() || this.m_7307_(target)) {
            return false;
        }
        if (target instanceof Player player) {
            return !player.m_7500_() && !player.m_5833_();
        }
        return target == this.m_5448_();
    }

    /**
     * Returns null on the client, for a null UUID, or when the UUID belongs to a non-living or
     * missing entity.
     */
    private LivingEntity resolveLiving(UUID uuid) {
        if (uuid == null || !(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return null;
        }
        return serverLevel.m_8791_(uuid) instanceof LivingEntity living ? living : null;
    }

    /**
     * The only way to begin an action. It is ignored while dazed or while another action runs, so
     * callers that must interrupt call finishAction first. The duration is floored at 1, so the
     * action lasts at least one tick.
     */
    private void startAction(byte action, int duration, LivingEntity target) {
        if (BeastDazeControl.blocksMoves(this) || this.getActionState() != ACTION_NONE) {
            return;
        }
        this.f_19804_.m_135381_(ACTION_STATE, action);
        this.f_19804_.m_135381_(ACTION_TICKS, Math.max(1, duration));
        this.actionTargetUuid = target == null ? null : target.m_20148_();
        this.m_21573_().m_26573_();
        // Clearing these makes tickLeapKill perform the launch on the action's first tick.
        if (action == ACTION_LEAP_KILL) {
            this.leapLaunched = false;
            this.leapWasAirborne = false;
            this.leapImpacted = false;
        }
    }

    /**
     * Resets the action and all grab and leap state; cooldowns, the thrown-target window and the
     * afterimage are deliberately left running.
     */
    private void finishAction() {
        this.f_19804_.m_135381_(ACTION_STATE, ACTION_NONE);
        this.f_19804_.m_135381_(ACTION_TICKS, 0);
        this.actionTargetUuid = null;
        this.grabbedTargetUuid = null;
        this.grabHoldTicks = 0;
        this.leapLaunched = false;
        this.leapWasAirborne = false;
        this.leapImpacted = false;
    }

    /**
     * Counts down toward 0 and never goes below it.
     */
    private static int decrement(int value) {
        return value > 0 ? value - 1 : 0;
    }

    /**
     * Yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0), matching the entity's facing in the
     * horizontal plane.
     */
    private static Vec3 horizontalDirection(float yawDegrees) {
        double radians = Math.toRadians(yawDegrees);
        return new Vec3(-Math.sin(radians), 0.0D, Math.cos(radians)).m_82541_();
    }

    /**
     * Decides the next move every few ticks by walking a fixed priority list; the first rule that
     * fires wins.
     */
    private static final class BloodApeCombatGoal extends Goal {
        private final BloodApeDemonGeneralEntity ape;
        private int decisionTicks;
        private int meleeTicks;
        private int flankTicks;
        private int retreatTicks;

        private BloodApeCombatGoal(BloodApeDemonGeneralEntity ape) {
            this.ape = ape;
            // Claiming MOVE and LOOK keeps the lower-priority stroll and look goals idle while
            // combat runs.
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            return validTarget(this.ape.m_5448_());
        }

        @Override
        public boolean m_8045_() {
            return validTarget(this.ape.m_5448_());
        }

        /**
         * Returning true makes m_8037_ run on every tick, which the per-tick timers below rely on.
         */
        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8056_() {
            // The first flank waits 20 to 44 ticks.
            this.ape.m_21561_(true);
            this.decisionTicks = 0;
            this.meleeTicks = 0;
            this.flankTicks = 20 + this.ape.f_19796_.m_188503_(25);
            this.retreatTicks = 0;
        }

        @Override
        public void m_8041_() {
            this.ape.m_21561_(false);
            this.ape.m_21573_().m_26573_();
        }

        @Override
        public void m_8037_() {
            LivingEntity target = this.ape.m_5448_();
            if (!validTarget(target)) {
                return;
            }

            this.ape.m_21563_().m_24960_(target, 45.0F, 45.0F);
            // These timers keep counting down even while an action runs.
            this.meleeTicks = Math.max(0, this.meleeTicks - 1);
            this.flankTicks = Math.max(0, this.flankTicks - 1);
            this.retreatTicks = Math.max(0, this.retreatTicks - 1);
            // During an action, only the head tracking above runs; pathing is stopped and no
            // decision is made.
            if (this.ape.getActionState() != ACTION_NONE) {
                this.ape.m_21573_().m_26573_();
                return;
            }

            this.decisionTicks--;
            if (this.decisionTicks > 0) {
                return;
            }

            // The next decision comes in 3 to 6 ticks when berserk, otherwise 5 to 8.
            this.decisionTicks = (this.ape.isBerserk() ? 3 : 5) + this.ape.f_19796_.m_188503_(4);
            double distance = Math.sqrt(this.ape.m_20280_(target));
            boolean lineOfSight = this.ape.m_142582_(target);
            boolean dangerous = this.ape.isDangerousAction(target);
            // While a retreat window is open, the ape keeps pathing away until it is 15 blocks
            // off, then stands still.
            if (this.retreatTicks > 0) {
                if (distance < 15.0D) {
                    this.ape.retreatFrom(target);
                } else {
                    this.ape.m_21573_().m_26573_();
                }
                return;
            }

            // At 20% health or below with the guard up, a dangerous or recent hit (f_20916_ > 0)
            // triggers a 25 to 50 tick retreat 55% of the time.
            if (this.ape.m_21223_() <= this.ape.m_21233_() * 0.2F
                && this.ape.hasYuanyingGuard()
                && (dangerous || this.ape.f_20916_ > 0)
                && this.ape.f_19796_.m_188501_() < 0.55F) {
                // 元婴护体期间受压时短暂后撤。
                this.retreatTicks = 25 + this.ape.f_19796_.m_188503_(26);
                this.ape.retreatFrom(target);
                return;
            }

            // A target preparing something dangerous within 9 blocks is grabbed first, because
            // this check comes before the dodge.
            if (dangerous && distance <= 9.0D && this.ape.grabCooldown <= 0 && lineOfSight) {
                this.ape.startAction(ACTION_GRAB, GRAB_TICKS, target);
                this.ape.grabCooldown = this.ape.isBerserk() ? 90 : 130;
                return;
            }

            // Otherwise a dangerous target within 18 blocks is dodged, if a dodge is possible.
            if (dangerous
                && distance <= 18.0D
                && this.ape.tryDodge(target)) {
                return;
            }
            if (this.ape.f_20916_ > 0
                && this.ape.m_21223_() <= this.ape.m_21233_() * 0.2F
                && this.ape.hasYuanyingGuard()
                && this.ape.f_19796_.m_188501_() < 0.35F
                && this.ape.tryDodge(target)) {
                return;
            }

            // The stomp needs footing and a target within 6 blocks, and fires when 2 or more valid
            // enemies are near or on a 30% roll.
            if (this.ape.earthStompCooldown <= 0
                && this.ape.m_20096_()
                && distance <= 6.0D
                && (this.ape.nearbyEnemyCount() >= 2 || this.ape.f_19796_.m_188501_() < 0.30F)) {
                this.ape.startAction(ACTION_EARTH_STOMP, EARTH_STOMP_TICKS, target);
                this.ape.earthStompCooldown = this.ape.isBerserk() ? 105 : 145;
                return;
            }

            // The leap covers the mid range of 7 to 20 blocks and needs line of sight and footing.
            if (this.ape.leapCooldown <= 0 && distance >= 7.0D && distance <= 20.0D
                && lineOfSight && this.ape.m_20096_()) {
                this.ape.startAction(ACTION_LEAP_KILL, LEAP_KILL_TICKS, target);
                this.ape.leapCooldown = this.ape.isBerserk() ? 95 : 135;
                return;
            }

            // An unprovoked grab comes on a 32% roll between 3 and 9 blocks.
            if (this.ape.grabCooldown <= 0 && distance >= 3.0D && distance <= 9.0D
                && lineOfSight && this.ape.f_19796_.m_188501_() < 0.32F) {
                this.ape.startAction(ACTION_GRAB, GRAB_TICKS, target);
                this.ape.grabCooldown = this.ape.isBerserk() ? 90 : 130;
                return;
            }

            // A blocking target always draws the heavy punch when it is in range; otherwise it is
            // a 52% roll.
            double punchReach = this.ape.isBerserk() ? 5.2D : 4.0D;
            if (this.ape.heavyPunchCooldown <= 0 && distance <= punchReach
                && lineOfSight && (this.ape.isBlocking(target) || this.ape.f_19796_.m_188501_() < 0.52F)) {
                this.ape.startAction(ACTION_HEAVY_PUNCH, HEAVY_PUNCH_TICKS, target);
                this.ape.heavyPunchCooldown = this.ape.isBerserk() ? 50 : 75;
                return;
            }

            // Plain melee, on its own 11- or 18-tick timer, sometimes followed by a sidestep
            // (32%).
            double meleeReach = this.ape.isBerserk() ? 4.35D : 3.35D;
            if (distance <= meleeReach && lineOfSight && this.meleeTicks <= 0) {
                this.ape.m_21011_(InteractionHand.MAIN_HAND, true);
                this.ape.m_7327_(target);
                this.meleeTicks = this.ape.isBerserk() ? 11 : 18;
                if (this.ape.f_19796_.m_188501_() < 0.32F) {
                    this.ape.tryDodge(target);
                }
                return;
            }

            // Paths to a point 3.8 blocks to one random side of the target and 1.5 behind its
            // facing, then waits 32 to 66 ticks before flanking again.
            if (this.flankTicks <= 0 && distance <= 14.0D) {
                Vec3 targetForward = horizontalDirection(target.m_146908_());
                Vec3 side = new Vec3(-targetForward.f_82481_, 0.0D, targetForward.f_82479_)
                    .m_82490_(this.ape.f_19796_.m_188499_() ? 1.0D : -1.0D);
                Vec3 flank = target.m_20182_()
                    .m_82549_(side.m_82490_(3.8D))
                    .m_82546_(targetForward.m_82490_(1.5D));
                this.ape.m_21573_().m_26519_(flank.f_82479_, flank.f_82480_, flank.f_82481_,
                    this.ape.isBerserk() ? 1.35D : 1.05D);
                this.flankTicks = 32 + this.ape.f_19796_.m_188503_(35);
                return;
            }

            // With nothing else chosen, the ape chases the target directly.
            this.ape.m_21573_().m_5624_(target, this.ape.isBerserk() ? 1.3D : 1.0D);
        }

        private static boolean validTarget(LivingEntity target) {
            // Same player exclusions as canAttackWithAbility, but any living non-player counts
            // here.
            return target != null && target.m_6084_()
                && (!(target instanceof Player player) || !player.m_7500_() && !player.m_5833_());
        }
    }

    /**
     * Read synced data, so they give the same values on the client as on the server.
     */
    public byte getActionState() {
        return this.f_19804_.m_135370_(ACTION_STATE);
    }

    public int getActionTicks() {
        return this.f_19804_.m_135370_(ACTION_TICKS);
    }

    public boolean isBerserk() {
        return this.f_19804_.m_135370_(BERSERK);
    }

    public boolean hasYuanyingGuard() {
        return this.f_19804_.m_135370_(YUANYING_GUARD);
    }

    /**
     * Sidesteps at an angle away from the target and returns false if no move was made.
     */
    private boolean tryDodge(LivingEntity target) {
        if (BeastDazeControl.blocksMoves(this) || this.dodgeCooldown > 0 || target == null) {
            return false;
        }

        // When the two positions nearly coincide, the ape falls back to stepping backward from its
        // own facing.
        Vec3 away = this.m_20182_().m_82546_(target.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        if (away.m_82556_() < 0.01D) {
            away = horizontalDirection(this.m_146908_()).m_82490_(-1.0D);
        } else {
            away = away.m_82541_();
        }
        Vec3 side = new Vec3(-away.f_82481_, 0.0D, away.f_82479_)
            .m_82490_(this.f_19796_.m_188499_() ? 1.0D : -1.0D);
        // Side 0.82 plus away 0.28 is a velocity of about 0.87. The landing is probed 2.2 times
        // that far, then the mirrored side is tried, then straight back at 0.72, probed 2.0 times.
        Vec3 movement = side.m_82490_(0.82D).m_82549_(away.m_82490_(0.28D));
        if (!this.isSafeDodge(this.m_20182_().m_82549_(movement.m_82490_(2.2D)))) {
            movement = side.m_82490_(-0.82D).m_82549_(away.m_82490_(0.28D));
        }
        if (!this.isSafeDodge(this.m_20182_().m_82549_(movement.m_82490_(2.2D)))) {
            movement = away.m_82490_(0.72D);
        }
        if (!this.isSafeDodge(this.m_20182_().m_82549_(movement.m_82490_(2.0D)))) {
            return false;
        }
        // Adds a 0.24 hop only when on the ground; in the air, vertical speed is kept.
        this.m_20334_(movement.f_82479_, this.m_20096_() ? 0.24D : this.m_20184_().f_82480_,
            movement.f_82481_);
        this.f_19812_ = true;
        // The dodge cooldown is 16 ticks when berserk, otherwise 25.
        this.dodgeCooldown = this.isBerserk() ? 16 : 25;
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(
                ModParticles.METHOD_QI_BLOOD.get(),
                this.m_20185_(),
                this.m_20186_() + this.m_20206_() * 0.50D,
                this.m_20189_(),
                18,
                0.45D,
                0.75D,
                0.45D,
                0.08D
            );
        }
        return true;
    }

    /**
     * Picks a random spot up to 12 blocks across and 5 vertically, away from the target. If none
     * is found it tries a dodge instead, so the result can be false.
     */
    private boolean retreatFrom(LivingEntity target) {
        Vec3 destination = DefaultRandomPos.m_148407_(this, 12, 5, target.m_20182_());
        if (destination == null) {
            return this.tryDodge(target);
        }

        this.m_21573_().m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_,
            this.isBerserk() ? 1.35D : 1.12D);
        return true;
    }

    /**
     * The probe needs the shifted hitbox to be free of collisions and the block under the
     * destination to pass m_60783_ for its upper face.
     */
    private boolean isSafeDodge(Vec3 destination) {
        AABB moved = this.m_20191_().m_82383_(destination.m_82546_(this.m_20182_()));
        BlockPos below = BlockPos.m_274446_(destination).m_7495_();
        return this.m_9236_().m_45756_(this, moved)
            && this.m_9236_().m_8055_(below).m_60783_(this.m_9236_(), below, Direction.UP);
    }

    /**
     * Counts over a box grown 6 blocks in every direction, with no radius trim; uses the same
     * filter as the attacks.
     */
    private int nearbyEnemyCount() {
        return this.m_9236_().m_6443_(
            LivingEntity.class,
            this.m_20191_().m_82400_(6.0D),
            this::canAttackWithAbility
        ).size();
    }

    /**
     * Danger means m_6117_ on any living target, or a server player that CombatStateManager
     * reports as preparing a spell or a heavy attack.
     */
    private boolean isDangerousAction(LivingEntity target) {
        return target != null && (target.m_6117_()
            || target instanceof ServerPlayer player
            && (CombatStateManager.isPreparingSpell(player)
            || CombatStateManager.isPreparingHeavyAttack(player)));
    }

    private boolean isBlocking(LivingEntity target) {
        return target != null && (target.m_21254_()
            || target instanceof ServerPlayer player && CombatStateManager.isBlocking(player));
    }

    /**
     * Ordinary melee is refused while dazed or during an action, so the goal's melee and the
     * actions never overlap.
     */
    @Override
    public boolean m_7327_(Entity target) {
        return !BeastDazeControl.blocksMoves(this)
            && this.getActionState() == ACTION_NONE
            && super.m_7327_(target);
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        // Returns false for every distance.
        return false;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Blends over 3 ticks. Action clips take priority; otherwise a moving ape runs when
        // berserk or when its horizontal speed squared exceeds 0.0225 (speed 0.15), and it idles
        // in the berserk pose once berserk.
        controllers.add(new AnimationController<>(this, "main", 3, state -> {
            return switch (this.getActionState()) {
                case ACTION_HEAVY_PUNCH -> state.setAndContinue(HEAVY_PUNCH_ANIMATION);
                case ACTION_EARTH_STOMP -> state.setAndContinue(EARTH_STOMP_ANIMATION);
                case ACTION_GRAB -> state.setAndContinue(GRAB_ANIMATION);
                case ACTION_LEAP_KILL -> state.setAndContinue(LEAP_KILL_ANIMATION);
                case ACTION_BERSERK_TRANSFORM -> state.setAndContinue(BERSERK_TRANSFORM_ANIMATION);
                default -> {
                    if (state.isMoving()) {
                        boolean running = this.isBerserk() || this.m_20184_().m_165925_() > 0.0225D;
                        yield state.setAndContinue(running ? RUN_ANIMATION : WALK_ANIMATION);
                    }
                    yield state.setAndContinue(this.isBerserk() ? BERSERK_IDLE_ANIMATION : IDLE_ANIMATION);
                }
            };
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }

    /**
     * The action, target UUIDs, the throw window and the leap state are not saved; loading always
     * returns to idle.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("HeavyPunchCooldown", this.heavyPunchCooldown);
        tag.m_128405_("EarthStompCooldown", this.earthStompCooldown);
        tag.m_128405_("GrabCooldown", this.grabCooldown);
        tag.m_128405_("LeapCooldown", this.leapCooldown);
        tag.m_128405_("DodgeCooldown", this.dodgeCooldown);
        tag.m_128379_("Berserk", this.isBerserk());
        tag.m_128379_("YuanyingGuardUsed", this.yuanyingGuardUsed);
        tag.m_128405_("YuanyingGuardTicks", this.yuanyingGuardTicks);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.heavyPunchCooldown = Math.max(0, tag.m_128451_("HeavyPunchCooldown"));
        this.earthStompCooldown = Math.max(0, tag.m_128451_("EarthStompCooldown"));
        this.grabCooldown = Math.max(0, tag.m_128451_("GrabCooldown"));
        this.leapCooldown = Math.max(0, tag.m_128451_("LeapCooldown"));
        this.dodgeCooldown = Math.max(0, tag.m_128451_("DodgeCooldown"));
        // setBerserk reapplies or removes the modifiers without stacking. A saved true also means
        // updateBerserk will not replay the transform.
        this.setBerserk(tag.m_128471_("Berserk"));
        this.yuanyingGuardUsed = tag.m_128471_("YuanyingGuardUsed");
        this.yuanyingGuardTicks = Math.max(0, tag.m_128451_("YuanyingGuardTicks"));
        // The synced guard flag is rebuilt from the remaining ticks rather than saved separately.
        this.f_19804_.m_135381_(YUANYING_GUARD, this.yuanyingGuardTicks > 0);
        // Clears any action state left from before loading, so the entity always starts idle.
        this.finishAction();
    }
}
