/*
 * Runs a large GeckoLib monster's ranged combat on the server. Each tick it points its head at its
 * target through the synced LOOK_PITCH value and counts down two cooldowns. When no action is
 * running, it fires either a five-scale volley or a single fireball, depending on distance. The
 * synced ACTION value carries the current attack to the client, where it drives mouth particles
 * and the animation controller. Cooldowns and the revived flag persist in NBT, and on death a
 * high-enough realm dragon spawns one escaped core unless it was itself revived from one.
 */
package com.example.immortal_cultivation_mod.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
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
import net.minecraft.world.phys.Vec3;
import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Yuanying-realm flame flood dragon. It bites in melee, spits crimson fireballs and scale volleys
 * from range, and on death its nascent soul escapes as an EscapedYuanyingCoreEntity.
 */
public class CrimsonSkyFlameFloodDragonEntity extends RealmBeastMonster implements GeoEntity {
    /**
     * The synced current ranged action, read on the client for mouth particles and by the
     * animation controller.
     */
    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.m_135353_(CrimsonSkyFlameFloodDragonEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> LOOK_PITCH =
            SynchedEntityData.m_135353_(CrimsonSkyFlameFloodDragonEntity.class, EntityDataSerializers.f_135029_);
    static final int ACTION_NONE = 0;
    static final int ACTION_FIREBALL = 1;
    static final int ACTION_SCALES = 2;
    /**
     * Counted in ticks: 60 is three seconds between fireballs, and 140 is seven seconds between
     * scale volleys.
     */
    private static final int FIREBALL_COOLDOWN = 60;
    private static final int SCALES_COOLDOWN = 140;
    private static final RawAnimation IDLE_ANIM = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK_ANIM = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation FIREBALL_ANIM = RawAnimation.begin().thenPlay("fireball");
    private static final RawAnimation SCALES_ANIM = RawAnimation.begin().thenPlay("scales");
    private static final RawAnimation DEATH_ANIM = RawAnimation.begin().thenPlayAndHold("death");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Both cooldowns start full, so a newly spawned dragon waits before its first ranged attack.
     */
    private int fireballCooldown = FIREBALL_COOLDOWN;
    private int scalesCooldown = SCALES_COOLDOWN;
    /**
     * Ticks left in the current ranged action; no new ranged attack starts until this reaches 0.
     */
    private int actionTicks;
    private float lookPitchO;
    /**
     * Set on the death that spawns a core, so the same body never spawns a second one.
     */
    private boolean coreReleased;
    private boolean revivedFromCore;

    public CrimsonSkyFlameFloodDragonEntity(EntityType<? extends CrimsonSkyFlameFloodDragonEntity> type, Level level) {
        super(type, level);
        this.f_21364_ = 1500;
        this.f_19811_ = true;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 5000.0D)
                .m_22268_(Attributes.f_22281_, 320.0D)
                .m_22268_(Attributes.f_22284_, 70.0D)
                .m_22268_(Attributes.f_22285_, 12.0D)
                .m_22268_(Attributes.f_22279_, 0.32D)
                .m_22268_(Attributes.f_22277_, 64.0D)
                .m_22268_(Attributes.f_22278_, 0.9D);
    }

    /** Natural spawns need the monster checks and lava within four blocks below or beside the spot. */
    public static boolean checkDragonSpawnRules(EntityType<CrimsonSkyFlameFloodDragonEntity> type,
            ServerLevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random) {
        // The standard monster spawn checks are applied first, before any lava scan.
        if (!Monster.m_219019_(type, level, reason, pos, random)) return false;
        // The box runs from 4 below the spot up to its level and 4 out to each side, 9 × 5 × 9 =
        // 405 positions, and the scan stops at the first lava fluid.
        for (BlockPos check : BlockPos.m_121940_(pos.m_7918_(-4, -4, -4), pos.m_7918_(4, 0, 4))) {
            if (level.m_6425_(check).m_205070_(FluidTags.f_13132_)) return true;
        }
        return false;
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // Lower numbers take precedence. Melee runs at 1.1 speed and keeps chasing a target that
        // is out of sight.
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.1D, true));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 16.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        // Retaliation ranks above seeking. The seeking goal picks only players and CultivationNpc
        // instances, and needs sight of them.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, LivingEntity.class, true,
                target -> target instanceof Player || target instanceof CultivationNpc));
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(ACTION, ACTION_NONE);
        this.f_19804_.m_135372_(LOOK_PITCH, 0.0F);
    }

    public int getActionState() {
        return this.f_19804_.m_135370_(ACTION);
    }

    /** Head pitch toward the target, blended between the last two ticks for rendering. */
    public float getLookPitch(float partialTicks) {
        return Mth.m_14179_(partialTicks, lookPitchO, this.f_19804_.m_135370_(LOOK_PITCH));
    }

    @Override
    public void m_8119_() {
        // This is stored before super.m_8119_() and the pitch update, so the client blends from
        // last tick's value to the new one.
        lookPitchO = this.f_19804_.m_135370_(LOOK_PITCH);
        super.m_8119_();
        // The client only shows particles at the mouth while ACTION_FIREBALL is synced, then
        // returns. Targeting and firing therefore run on the server alone.
        if (this.m_9236_().f_46443_) {
            if (getActionState() == ACTION_FIREBALL) {
                Vec3 mouth = mouth();
                this.m_9236_().m_7106_(ParticleTypes.f_123744_, mouth.f_82479_, mouth.f_82480_, mouth.f_82481_, 0.0D, 0.02D, 0.0D);
            }
            return;
        }
        LivingEntity target = this.m_5448_();
        float pitch = 0.0F;
        if (target != null) {
            Vec3 delta = target.m_146892_().m_82546_(mouth());
            double horizontal = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
            // This takes the negated atan2 of rise over horizontal run, in degrees, since looking
            // up is a negative pitch, and clamps it to ±45. A target 3 blocks up and 3 across
            // gives -45, and with no target the pitch returns to 0.
            pitch = Mth.m_14036_((float) -(Mth.m_14136_(delta.f_82480_, horizontal) * (180.0D / Math.PI)), -45.0F, 45.0F);
        }
        this.f_19804_.m_135381_(LOOK_PITCH, pitch);
        if (fireballCooldown > 0) fireballCooldown--;
        if (scalesCooldown > 0) scalesCooldown--;
        // The counter only counts down from a positive value, so it stays at 0 when idle. On the
        // tick it reaches 0, the synced action is reset.
        if (actionTicks > 0 && --actionTicks == 0) this.f_19804_.m_135381_(ACTION, ACTION_NONE);
        // Ranged attacks wait for a living target in line of sight and for the current action to
        // finish.
        if (target == null || !target.m_6084_() || !this.m_142582_(target) || actionTicks > 0) return;
        // This is a squared distance, so the bounds below are squares: volleys fire between 6 and
        // 40 blocks, fireballs between 4 and 48. Volleys are tried first. At 45 blocks a volley is
        // out of range, so a ready fireball goes instead. Within 4 blocks only melee remains.
        double distance = this.m_20280_(target);
        if (scalesCooldown <= 0 && distance > 36.0D && distance < 40.0D * 40.0D) {
            fireScales(target);
        } else if (fireballCooldown <= 0 && distance > 16.0D && distance < 48.0D * 48.0D) {
            fireFireball(target);
        }
    }

    private Vec3 mouth() {
        // The mouth uses the horizontal facing from body yaw with pitch 0, so head pitch never
        // moves it.
        Vec3 look = Vec3.m_82498_(0.0F, this.f_20883_);
        // The mouth sits 0.6 of the hitbox width ahead of the position and 0.8 of its height up.
        return this.m_20182_().m_82520_(look.f_82479_ * this.m_20205_() * 0.6D, this.m_20206_() * 0.8D,
                look.f_82481_ * this.m_20205_() * 0.6D);
    }

    private void fireFireball(LivingEntity target) {
        CrimsonFlameFireballEntity fireball = new CrimsonFlameFireballEntity(this.m_9236_(), this);
        aimAndSpawn(fireball, target, 1.4F, 1.0F);
        fireballCooldown = FIREBALL_COOLDOWN;
        startAction(ACTION_FIREBALL, 20);
    }

    private void fireScales(LivingEntity target) {
        // The five scales share one aim but use inaccuracy 6, so they spread. One cooldown and one
        // action cover the whole volley.
        for (int i = 0; i < 5; i++) {
            aimAndSpawn(new CrimsonDragonScaleProjectileEntity(this.m_9236_(), this), target, 1.8F, 6.0F);
        }
        scalesCooldown = SCALES_COOLDOWN;
        startAction(ACTION_SCALES, 24);
    }

    private void aimAndSpawn(net.minecraft.world.entity.projectile.Projectile projectile, LivingEntity target,
            float speed, float inaccuracy) {
        Vec3 from = mouth();
        // Shots aim from the mouth at the target's mid-height. The raw offset is passed with an
        // explicit speed, so the target's range does not change launch speed.
        Vec3 to = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);
        Vec3 dir = to.m_82546_(from);
        projectile.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
        projectile.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, speed, inaccuracy);
        this.m_9236_().m_7967_(projectile);
    }

    private void startAction(int action, int ticks) {
        // A fireball blocks new ranged attacks for 20 ticks, and a volley for 24.
        this.f_19804_.m_135381_(ACTION, action);
        actionTicks = ticks;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Damage whose type carries DamageTypeTags f_268745_ is refused; returning false means no
        // damage was taken.
        if (source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268745_)) return false;
        return super.m_6469_(source, amount);
    }

    /** A dragon reborn from its escaped core has no second soul to flee with. */
    public void markRevivedFromCore() {
        // The flag is checked on death and saved in NBT, so a revived dragon stays without a
        // second core across reloads.
        this.revivedFromCore = true;
    }

    /** At yuanying realm and above the nascent soul flees the body; lower dragons simply die. */
    @Override
    public void m_6667_(DamageSource source) {
        // Vanilla death handling runs first. The core spawns only on a server level, only once,
        // and only when beastRealm() is at least 4.
        super.m_6667_(source);
        if (!coreReleased && !revivedFromCore && this.m_9236_() instanceof ServerLevel level && beastRealm() >= 4) {
            coreReleased = true;
            level.m_7967_(new EscapedYuanyingCoreEntity(level, this));
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("FireballCooldown", fireballCooldown);
        tag.m_128405_("ScalesCooldown", scalesCooldown);
        tag.m_128379_("RevivedFromCore", revivedFromCore);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Missing keys read as 0, so data saved without them leaves both attacks ready at once.
        fireballCooldown = tag.m_128451_("FireballCooldown");
        scalesCooldown = tag.m_128451_("ScalesCooldown");
        revivedFromCore = tag.m_128471_("RevivedFromCore");
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // 3 is the blend time in ticks between animations. Death is checked first so it overrides
        // any action; otherwise the synced action picks the clip, and movement chooses between
        // walk and idle.
        controllers.add(new AnimationController<>(this, "main", 3, state -> {
            if (this.m_21224_()) return state.setAndContinue(DEATH_ANIM);
            return switch (getActionState()) {
                case ACTION_FIREBALL -> state.setAndContinue(FIREBALL_ANIM);
                case ACTION_SCALES -> state.setAndContinue(SCALES_ANIM);
                default -> state.isMoving() ? state.setAndContinue(WALK_ANIM) : state.setAndContinue(IDLE_ANIM);
            };
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
