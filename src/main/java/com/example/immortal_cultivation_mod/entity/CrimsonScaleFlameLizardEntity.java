/*
 * Drives a large fire-breathing beast that fights with a bite, a breath cone, a tail sweep and a
 * low-health fireball, and keeps eleven bone-shaped hitbox parts posed to match its animation. The
 * chosen move is held in two synced values, an action id and a countdown, which the server's
 * per-call step sets and counts down. Both the hitbox posing and the GeckoLib animation controller
 * read those same values, so poses and visuals follow the move on every side that reads them.
 * Cooldowns live only in server fields and are saved with the entity; a running action is dropped
 * on load.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Each move runs for a fixed number of countdown steps, and its effects fire at set counts within
 * that window. Hitboxes are recomputed on every m_8119_ call from a hand-written copy of each
 * animation's bone curves.
 */
public class CrimsonScaleFlameLizardEntity extends RealmBeastMonster implements GeoEntity {
    /**
     * Passed to the root hitbox pose so bone offsets are scaled the same way as the rendered
     * model.
     */
    public static final float MODEL_SCALE = 1.18F;
    /**
     * Yaw added to the entity's own yaw when building the root pose, turning the model's local
     * axes to match the renderer.
     */
    public static final float RENDERER_YAW_OFFSET = -90.0F;

    /**
     * Synced id of the running move; one of the ACTION_ constants below, with ACTION_NONE meaning
     * idle or walking.
     */
    private static final EntityDataAccessor<Byte> ACTION_STATE = SynchedEntityData.m_135353_(CrimsonScaleFlameLizardEntity.class, EntityDataSerializers.f_135027_);
    /**
     * Synced countdown for the running move. It starts at the move's duration and falls by one per
     * server step; effects fire when it reaches specific values.
     */
    private static final EntityDataAccessor<Integer> ACTION_TICKS = SynchedEntityData.m_135353_(CrimsonScaleFlameLizardEntity.class, EntityDataSerializers.f_135028_);

    private static final byte ACTION_NONE = 0;
    private static final byte ACTION_BITE = 1;
    private static final byte ACTION_BREATH = 2;
    private static final byte ACTION_TAIL_SWEEP = 3;
    private static final byte ACTION_FIREBALL = 4;

    /**
     * Durations are counted in server steps, and the hitbox clock turns them into seconds by
     * dividing by 20. At that rate, 34 steps is 1.7 s, which matches the 1.7 s breath clip, and 24
     * steps is 1.2 s, matching the fireball clip.
     */
    private static final int BREATH_ACTION_TICKS = 34;
    private static final int TAIL_SWEEP_ACTION_TICKS = 26;
    private static final int FIREBALL_ACTION_TICKS = 24;
    private static final int BITE_ACTION_TICKS = 12;
    /**
     * Cooldowns start when a move begins and keep counting down while it plays. The 100-step
     * breath cooldown therefore leaves 66 idle steps after the 34-step breath.
     */
    private static final int BREATH_COOLDOWN_TICKS = 100;
    private static final int TAIL_SWEEP_COOLDOWN_TICKS = 80;
    private static final int FIREBALL_COOLDOWN_TICKS = 80;

    /**
     * Applied once per breath pulse. Three pulses fire per breath, so a target that stays in the
     * cone takes up to 165.
     */
    private static final float BREATH_PULSE_DAMAGE = 55.0F;
    private static final float TAIL_SWEEP_DAMAGE = 200.0F;
    private static final float HEATED_SCALE_DAMAGE = 40.0F;
    private static final double BREATH_RANGE = 6.5D;
    private static final double TAIL_SWEEP_RANGE = 3.35D;

    private static final RawAnimation IDLE_ANIM = RawAnimation.begin()
            .thenLoop("animation.immortal_cultivation_mod.crimson_scale_flame_lizard.idle");
    private static final RawAnimation WALK_ANIM = RawAnimation.begin()
            .thenLoop("animation.immortal_cultivation_mod.crimson_scale_flame_lizard.walk");
    private static final RawAnimation BITE_ANIM = RawAnimation.begin()
            .thenPlay("animation.immortal_cultivation_mod.crimson_scale_flame_lizard.bite");
    private static final RawAnimation BREATH_ANIM = RawAnimation.begin()
            .thenPlay("animation.immortal_cultivation_mod.crimson_scale_flame_lizard.breath");
    private static final RawAnimation TAIL_SWEEP_ANIM = RawAnimation.begin()
            .thenPlay("animation.immortal_cultivation_mod.crimson_scale_flame_lizard.tail_sweep");
    private static final RawAnimation FIREBALL_ANIM = RawAnimation.begin()
            .thenPlay("animation.immortal_cultivation_mod.crimson_scale_flame_lizard.core_blast");
    private static final RawAnimation DEATH_ANIM = RawAnimation.begin()
            .thenPlayAndHold("animation.immortal_cultivation_mod.crimson_scale_flame_lizard.death");

    /**
     * Looping idle pose: each curve reads as time/value pairs, so body sway goes from -0.8 to 0.8
     * and back over the 2.4 s loop. It must use the same bone names that updateBoneHitboxes looks
     * up.
     */
    private static final BoneHitboxAnimation.Clip IDLE_HITBOX_ANIMATION = BoneHitboxAnimation.clip(2.4F, true,
            BoneHitboxAnimation.positionAndRotation(
                    "body",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, -0.8F, 1.2F, 0.8F, 2.4F, -0.8F),
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, 0.0F, 1.2F, 0.35F, 2.4F, 0.0F),
                    BoneHitboxAnimation.ZERO),
            BoneHitboxAnimation.rotation(
                    "head",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, 1.5F, 1.2F, -2.5F, 2.4F, 1.5F)),
            BoneHitboxAnimation.rotation(
                    "jaw",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, 0.0F, 1.2F, 3.0F, 2.4F, 0.0F)),
            BoneHitboxAnimation.rotation(
                    "tail_base",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, -7.0F, 1.2F, 7.0F, 2.4F, -7.0F),
                    BoneHitboxAnimation.curve(0.0F, 3.0F, 2.4F, 3.0F)),
            BoneHitboxAnimation.rotation(
                    "tail_mid",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, -11.0F, 1.2F, 11.0F, 2.4F, -11.0F),
                    BoneHitboxAnimation.curve(0.0F, 4.0F, 2.4F, 4.0F)),
            BoneHitboxAnimation.rotation(
                    "tail_tip",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, -17.0F, 1.2F, 17.0F, 2.4F, -17.0F),
                    BoneHitboxAnimation.curve(0.0F, 5.0F, 2.4F, 5.0F)));

    /**
     * Looping 0.8 s walk: diagonal legs swing in opposite phase, e.g. front-left and back-right
     * both start positive, and the tail segments swing wider toward the tip (10, 16, 24).
     */
    private static final BoneHitboxAnimation.Clip WALK_HITBOX_ANIMATION = BoneHitboxAnimation.clip(0.8F, true,
            BoneHitboxAnimation.positionAndRotation(
                    "body",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, 0.0F, 0.2F, 0.45F, 0.4F, 0.0F, 0.6F, 0.45F, 0.8F, 0.0F),
                    BoneHitboxAnimation.ZERO),
            BoneHitboxAnimation.rotation(
                    "tail_base",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, -10.0F, 0.4F, 10.0F, 0.8F, -10.0F),
                    BoneHitboxAnimation.curve(0.0F, 3.0F, 0.8F, 3.0F)),
            BoneHitboxAnimation.rotation(
                    "tail_mid",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, -16.0F, 0.4F, 16.0F, 0.8F, -16.0F),
                    BoneHitboxAnimation.curve(0.0F, 4.0F, 0.8F, 4.0F)),
            BoneHitboxAnimation.rotation(
                    "tail_tip",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, -24.0F, 0.4F, 24.0F, 0.8F, -24.0F),
                    BoneHitboxAnimation.curve(0.0F, 5.0F, 0.8F, 5.0F)),
            BoneHitboxAnimation.rotation(
                    "front_left_leg",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, 25.0F, 0.4F, -25.0F, 0.8F, 25.0F)),
            BoneHitboxAnimation.rotation(
                    "front_right_leg",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, -25.0F, 0.4F, 25.0F, 0.8F, -25.0F)),
            BoneHitboxAnimation.rotation(
                    "back_left_leg",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, -22.0F, 0.4F, 22.0F, 0.8F, -22.0F)),
            BoneHitboxAnimation.rotation(
                    "back_right_leg",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, 22.0F, 0.4F, -22.0F, 0.8F, 22.0F)));

    /**
     * One-shot bite: the jaw opens to 26 at the start and shuts by 0.22 s, while the neck dips to
     * -22 at 0.2 s.
     */
    private static final BoneHitboxAnimation.Clip BITE_HITBOX_ANIMATION = BoneHitboxAnimation.clip(0.6F, false,
            BoneHitboxAnimation.rotation(
                    "neck",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, 8.0F, 0.2F, -22.0F, 0.6F, 0.0F)),
            BoneHitboxAnimation.rotation(
                    "head",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, -5.0F, 0.2F, 15.0F, 0.6F, 0.0F)),
            BoneHitboxAnimation.rotation(
                    "jaw",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, 26.0F, 0.22F, 0.0F, 0.6F, 0.0F)));

    /**
     * One-shot breath: the jaw holds open at 33 from 0.3 s to 1.4 s, which roughly covers the
     * steps in which breath particles are emitted.
     */
    private static final BoneHitboxAnimation.Clip BREATH_HITBOX_ANIMATION = BoneHitboxAnimation.clip(1.7F, false,
            BoneHitboxAnimation.rotation(
                    "body",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, 0.0F, 0.35F, 5.0F, 1.35F, 5.0F, 1.7F, 0.0F)),
            BoneHitboxAnimation.rotation(
                    "neck",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, 0.0F, 0.35F, -16.0F, 1.35F, -16.0F, 1.7F, 0.0F)),
            BoneHitboxAnimation.rotation(
                    "head",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, 0.0F, 0.35F, 11.0F, 1.35F, 11.0F, 1.7F, 0.0F)),
            BoneHitboxAnimation.rotation(
                    "jaw",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, 0.0F, 0.3F, 33.0F, 1.4F, 33.0F, 1.7F, 0.0F)));

    /**
     * The tail sweep turns the whole root bone through 360 degrees of yaw by 1.05 s. Every hitbox
     * therefore circles the entity during the move.
     */
    private static final BoneHitboxAnimation.Clip TAIL_SWEEP_HITBOX_ANIMATION = BoneHitboxAnimation.clip(1.3F, false,
            BoneHitboxAnimation.rotation(
                    "root",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, 0.0F, 0.2F, -35.0F, 0.65F, 180.0F, 1.05F, 360.0F, 1.3F, 360.0F),
                    BoneHitboxAnimation.ZERO),
            BoneHitboxAnimation.rotation(
                    "tail_base",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, -20.0F, 0.35F, 55.0F, 0.8F, -50.0F, 1.3F, 0.0F),
                    BoneHitboxAnimation.curve(0.0F, 3.0F, 1.3F, 3.0F)),
            BoneHitboxAnimation.rotation(
                    "tail_mid",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, -35.0F, 0.35F, 70.0F, 0.8F, -70.0F, 1.3F, 0.0F),
                    BoneHitboxAnimation.curve(0.0F, 4.0F, 1.3F, 4.0F)),
            BoneHitboxAnimation.rotation(
                    "tail_tip",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, -50.0F, 0.35F, 90.0F, 0.8F, -90.0F, 1.3F, 0.0F),
                    BoneHitboxAnimation.curve(0.0F, 5.0F, 1.3F, 5.0F)));

    /**
     * One-shot fireball: the neck rears back to 18 at 0.4 s, then snaps forward to -24 at 0.75 s.
     */
    private static final BoneHitboxAnimation.Clip FIREBALL_HITBOX_ANIMATION = BoneHitboxAnimation.clip(1.2F, false,
            BoneHitboxAnimation.rotation(
                    "body",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, 0.0F, 0.4F, -7.0F, 0.75F, 8.0F, 1.2F, 0.0F)),
            BoneHitboxAnimation.rotation(
                    "neck",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, 0.0F, 0.4F, 18.0F, 0.75F, -24.0F, 1.2F, 0.0F)),
            BoneHitboxAnimation.rotation(
                    "head",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, 0.0F, 0.4F, -12.0F, 0.75F, 18.0F, 1.2F, 0.0F)),
            BoneHitboxAnimation.rotation(
                    "jaw",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, 0.0F, 0.4F, 30.0F, 0.8F, 30.0F, 1.2F, 0.0F)));

    /**
     * GeckoLib instance cache returned from getAnimatableInstanceCache; created once per entity.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    private final ModelBonePartEntity<CrimsonScaleFlameLizardEntity> bodyPart;
    private final ModelBonePartEntity<CrimsonScaleFlameLizardEntity> neckPart;
    private final ModelBonePartEntity<CrimsonScaleFlameLizardEntity> headPart;
    private final ModelBonePartEntity<CrimsonScaleFlameLizardEntity> jawPart;
    private final ModelBonePartEntity<CrimsonScaleFlameLizardEntity> tailBasePart;
    private final ModelBonePartEntity<CrimsonScaleFlameLizardEntity> tailMidPart;
    private final ModelBonePartEntity<CrimsonScaleFlameLizardEntity> tailTipPart;
    private final ModelBonePartEntity<CrimsonScaleFlameLizardEntity> frontLeftLegPart;
    private final ModelBonePartEntity<CrimsonScaleFlameLizardEntity> frontRightLegPart;
    private final ModelBonePartEntity<CrimsonScaleFlameLizardEntity> backLeftLegPart;
    private final ModelBonePartEntity<CrimsonScaleFlameLizardEntity> backRightLegPart;
    /**
     * Same parts as the fields above, in a fixed order. The id assignment in m_20234_ and the part
     * array handed out by getParts both depend on this order.
     */
    private final ModelBonePartEntity<?>[] boneParts;

    private int breathCooldown;
    private int tailSweepCooldown;
    private int fireballCooldown;
    /**
     * Together with the tick below, this remembers the last explosion damage source that was
     * accepted, so repeat hits from it on the same game tick are refused.
     */
    private DamageSource lastExplosionDamageSource;
    /**
     * Starts at Long.MIN_VALUE so that it never equals a real game time, and the first explosion
     * is therefore always accepted.
     */
    private long lastExplosionDamageTick = Long.MIN_VALUE;

    public CrimsonScaleFlameLizardEntity(EntityType<? extends CrimsonScaleFlameLizardEntity> entityType, Level level) {
        super(entityType, level);
        this.bodyPart = new ModelBonePartEntity<>(this, "body", 1.45F, 0.9F);
        this.neckPart = new ModelBonePartEntity<>(this, "neck", 0.68F, 0.56F);
        this.headPart = new ModelBonePartEntity<>(this, "head", 0.76F, 0.58F);
        this.jawPart = new ModelBonePartEntity<>(this, "jaw", 0.58F, 0.32F);
        this.tailBasePart = new ModelBonePartEntity<>(this, "tail_base", 0.64F, 0.48F);
        this.tailMidPart = new ModelBonePartEntity<>(this, "tail_mid", 0.48F, 0.35F);
        this.tailTipPart = new ModelBonePartEntity<>(this, "tail_tip", 0.38F, 0.27F);
        this.frontLeftLegPart = new ModelBonePartEntity<>(this, "front_left_leg", 0.43F, 0.54F);
        this.frontRightLegPart = new ModelBonePartEntity<>(this, "front_right_leg", 0.43F, 0.54F);
        this.backLeftLegPart = new ModelBonePartEntity<>(this, "back_left_leg", 0.43F, 0.54F);
        this.backRightLegPart = new ModelBonePartEntity<>(this, "back_right_leg", 0.43F, 0.54F);
        // Array order sets the ids: the part at index i gets the entity id plus i + 1.
        this.boneParts = new ModelBonePartEntity[] {
                bodyPart, neckPart, headPart, jawPart, tailBasePart, tailMidPart, tailTipPart,
                frontLeftLegPart, frontRightLegPart, backLeftLegPart, backRightLegPart
        };
        // Reserve a contiguous id block so every bone part gets an id right after the entity's own
        this.m_20234_(f_19843_.getAndAdd(boneParts.length + 1) + 1);
        this.f_19811_ = true;
        this.f_21364_ = 350;
        // Places the hitboxes once at construction so that the parts do not sit at the origin
        // before the first update.
        updateBoneHitboxes();
    }

    /**
     * Keeps the part ids following this entity's id whenever it changes, so each part stays inside
     * the reserved block.
     */
    @Override
    public void m_20234_(int id) {
        super.m_20234_(id);
        // The superclass constructor can call this before boneParts has been assigned, hence the
        // null check.
        if (boneParts != null) {
            for (int index = 0; index < boneParts.length; index++) {
                boneParts[index].m_20234_(id + index + 1);
            }
        }
    }

    /**
     * Registers the base attribute values this mob spawns with; the seven values are fixed here
     * and not scaled anywhere in this class.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 2000.0D)
                .m_22268_(Attributes.f_22281_, 200.0D)
                .m_22268_(Attributes.f_22284_, 55.0D)
                .m_22268_(Attributes.f_22285_, 8.0D)
                .m_22268_(Attributes.f_22279_, 0.35D)
                .m_22268_(Attributes.f_22277_, 48.0D)
                .m_22268_(Attributes.f_22278_, 0.65D);
    }

    /**
     * Movement goals: the melee chase at priority 2 outranks wandering and looking around.
     * Targeting retaliates first and then seeks the nearest player or CultivationNpc.
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.08D, true));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.82D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        // The trailing predicate narrows the LivingEntity search to players and CultivationNpc
        // instances; other mobs are only targeted through HurtByTargetGoal.
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, LivingEntity.class, true,
                target -> target instanceof Player || target instanceof CultivationNpc));
    }

    /**
     * Both synced values must be defined here, before any get or set, with starting values of idle
     * and zero.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(ACTION_STATE, ACTION_NONE);
        this.f_19804_.m_135372_(ACTION_TICKS, 0);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Runs on every call, whichever branch below is taken, so the bone parts track the current
        // pose and action.
        updateBoneHitboxes();
        // Embers appear only where f_46443_ is set, while the entity passes m_6084_, once m_21223_
        // is at or below 40% of m_21233_, and only on every third value of f_19797_.
        if (this.m_9236_().f_46443_ && this.m_6084_() && !(this.m_21223_() > this.m_21233_() * 0.4F) && this.f_19797_ % 3 == 0) {
            // Spawn points are spread over 1.2 times the width horizontally and from 0.2 up to
            // about 0.9 of the height plus 0.2.
            double x = this.m_20185_() + (this.f_19796_.m_188500_() - 0.5D) * this.m_20205_() * 1.2D;
            double y = this.m_20186_() + 0.2D + this.f_19796_.m_188500_() * this.m_20206_() * 0.9D;
            double z = this.m_20189_() + (this.f_19796_.m_188500_() - 0.5D) * this.m_20205_() * 1.2D;
            this.m_9236_().m_7106_(ParticleTypes.f_123744_, x, y, z, 0.0D, 0.025D, 0.0D);
            // Adds the second particle type on about one in four of the ember calls.
            if (this.f_19796_.m_188503_(4) == 0) {
                this.m_9236_().m_7106_(ParticleTypes.f_123756_, x, y, z, 0.0D, 0.01D, 0.0D);
            }
        }
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return boneParts;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    /**
     * Builds a bone tree from the root pose: body hangs off root; neck, head and jaw chain
     * forward; tail base, mid and tip chain backward; and the four legs hang off body. Every bone
     * is sampled at the same clip time, and each part is then centred on a point offset inside its
     * bone.
     */
    private void updateBoneHitboxes() {
        BoneHitboxAnimation.Clip animation = currentHitboxAnimation();
        float time = animation.normalizedTime(currentHitboxAnimationTime());
        ModelBoneHitboxPose entityRoot = ModelBoneHitboxPose.root(this.m_20182_(), this.m_146908_(), RENDERER_YAW_OFFSET, MODEL_SCALE);
        // The root bone has no pivot offset. The tail sweep clip rotates it, and that rotation
        // carries every other bone with it.
        ModelBoneHitboxPose root = animatedBone(entityRoot, animation, "root", time, 0.0D, 0.0D, 0.0D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose body = animatedBone(root, animation, "body", time, 0.0D, 9.0D, 0.0D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose neck = animatedBone(body, animation, "neck", time, 8.0D, 0.0D, 0.0D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose head = animatedBone(neck, animation, "head", time, 4.0D, 0.0D, 0.0D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose jaw = animatedBone(head, animation, "jaw", time, 5.0D, -2.0D, 0.0D, 0.0F, 0.0F, 0.0F);
        // The base Z rotations of 3, 4 and 5 give the tail a rest tilt, and the sampled clip
        // rotation is added on top of it.
        ModelBoneHitboxPose tailBase = animatedBone(body, animation, "tail_base", time, -8.0D, 0.0D, 0.0D, 0.0F, 0.0F, 3.0F);
        ModelBoneHitboxPose tailMid = animatedBone(tailBase, animation, "tail_mid", time, -6.0D, 0.0D, 0.0D, 0.0F, 0.0F, 4.0F);
        ModelBoneHitboxPose tailTip = animatedBone(tailMid, animation, "tail_tip", time, -4.0D, 0.0D, 0.0D, 0.0F, 0.0F, 5.0F);
        // Left legs sit at z = -4 and right legs at z = 4; front legs are 5 forward of the body
        // pivot and back legs 5 behind it.
        ModelBoneHitboxPose frontLeftLeg = animatedBone(body, animation, "front_left_leg", time, 5.0D, -3.0D, -4.0D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose frontRightLeg = animatedBone(body, animation, "front_right_leg", time, 5.0D, -3.0D, 4.0D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose backLeftLeg = animatedBone(body, animation, "back_left_leg", time, -5.0D, -3.0D, -4.0D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose backRightLeg = animatedBone(body, animation, "back_right_leg", time, -5.0D, -3.0D, 4.0D, 0.0F, 0.0F, 0.0F);
        // Each part is centred partway along its bone rather than at the pivot. For example, the
        // head box sits 2.5 units forward of the head pivot.
        bodyPart.moveCenterTo(body.point(0.0D, 0.5D, 0.0D));
        neckPart.moveCenterTo(neck.point(2.0D, 0.0D, 0.0D));
        headPart.moveCenterTo(head.point(2.5D, 0.0D, 0.0D));
        jawPart.moveCenterTo(jaw.point(1.0D, -1.0D, 0.0D));
        tailBasePart.moveCenterTo(tailBase.point(-2.5D, 0.0D, 0.0D));
        tailMidPart.moveCenterTo(tailMid.point(-1.5D, 0.0D, 0.0D));
        tailTipPart.moveCenterTo(tailTip.point(-2.5D, 0.0D, 0.0D));
        frontLeftLegPart.moveCenterTo(frontLeftLeg.point(0.0D, -2.5D, -0.75D));
        frontRightLegPart.moveCenterTo(frontRightLeg.point(0.0D, -2.5D, 0.75D));
        backLeftLegPart.moveCenterTo(backLeftLeg.point(0.0D, -2.5D, -0.75D));
        backRightLegPart.moveCenterTo(backRightLeg.point(0.0D, -2.5D, 0.75D));
    }

    /**
     * Chooses the action's clip while a move runs. Otherwise it picks walk when m_165925_ of the
     * motion exceeds 0.0025 and idle when it does not, so very slow drift still reads as idle.
     */
    private BoneHitboxAnimation.Clip currentHitboxAnimation() {
        return switch (getActionState()) {
            case ACTION_BITE -> BITE_HITBOX_ANIMATION;
            case ACTION_BREATH -> BREATH_HITBOX_ANIMATION;
            case ACTION_TAIL_SWEEP -> TAIL_SWEEP_HITBOX_ANIMATION;
            case ACTION_FIREBALL -> FIREBALL_HITBOX_ANIMATION;
            default -> this.m_20184_().m_165925_() > 0.0025D ? WALK_HITBOX_ANIMATION : IDLE_HITBOX_ANIMATION;
        };
    }

    /**
     * While a move runs, time counts up from its start: elapsed = duration minus remaining. For
     * example, a breath with 20 steps left gives (34 - 20) / 20 = 0.7 s into the 1.7 s clip.
     */
    private float currentHitboxAnimationTime() {
        int actionDuration = switch (getActionState()) {
            case ACTION_BITE -> BITE_ACTION_TICKS;
            case ACTION_BREATH -> BREATH_ACTION_TICKS;
            case ACTION_TAIL_SWEEP -> TAIL_SWEEP_ACTION_TICKS;
            case ACTION_FIREBALL -> FIREBALL_ACTION_TICKS;
            // A duration of -1 marks the looping clips, which instead run on the entity's own
            // f_19797_ counter.
            default -> -1;
        };
        // Math.max keeps time from going negative if the countdown ever exceeds the duration.
        return actionDuration < 0 ? this.f_19797_ / 20.0F : Math.max(0, actionDuration - getActionTicks()) / 20.0F;
    }

    /**
     * Pivot and base rotation are added to the sampled curves, while scale comes from the clip
     * alone. Which pose each bone gets is decided by the caller passing in its parent.
     */
    private static ModelBoneHitboxPose animatedBone(ModelBoneHitboxPose parent, BoneHitboxAnimation.Clip animation, String bone, float time,
                                                    double pivotX, double pivotY, double pivotZ,
                                                    float baseRotationX, float baseRotationY, float baseRotationZ) {
        BoneHitboxAnimation.Motion motion = animation.motion(bone);
        return parent.child(
                pivotX + motion.positionX().sample(time),
                pivotY + motion.positionY().sample(time),
                pivotZ + motion.positionZ().sample(time),
                baseRotationX + motion.rotationX().sample(time),
                baseRotationY + motion.rotationY().sample(time),
                baseRotationZ + motion.rotationZ().sample(time),
                motion.scaleX().sample(time),
                motion.scaleY().sample(time),
                motion.scaleZ().sample(time));
    }

    /**
     * Server-side move selection. Cooldowns tick down, a running move advances, and otherwise at
     * most one new move starts per call.
     */
    @Override
    public void m_8107_() {
        super.m_8107_();
        // Both the move logic and the cooldowns run only where f_46443_ is false and the entity
        // passes m_6084_.
        if (this.m_9236_().f_46443_ || !this.m_6084_()) {
            return;
        }
        // A daze cancels the running move and returns before the cooldown decrements, so cooldowns
        // stay frozen for as long as the daze lasts.
        if (BeastDazeControl.blocksMoves(this)) {
            cancelActionForDaze();
            return;
        }

        if (breathCooldown > 0) {
            breathCooldown--;
        }
        if (tailSweepCooldown > 0) {
            tailSweepCooldown--;
        }
        if (fireballCooldown > 0) {
            fireballCooldown--;
        }

        // A running move blocks any new choice, but cooldowns have already been decremented above.
        if (getActionState() != ACTION_NONE) {
            tickCurrentAction();
            return;
        }

        LivingEntity target = this.m_5448_();
        if (!canUseAbilityOn(target)) {
            return;
        }
        double distanceSquared = this.m_20280_(target);
        // Checks run in a fixed order. The fireball needs health at or below 15% of max, the
        // cooldown ready, the target within 20 blocks (400 squared) and in sight, plus a one-in-80
        // roll each call.
        if (this.m_21223_() <= this.m_21233_() * 0.15F && fireballCooldown <= 0 && distanceSquared <= 400.0D && this.m_142582_(target)
                && this.f_19796_.m_188503_(80) == 0) {
            beginAction(ACTION_FIREBALL, FIREBALL_ACTION_TICKS);
            fireballCooldown = FIREBALL_COOLDOWN_TICKS;
        } else if (tailSweepCooldown <= 0 && distanceSquared <= TAIL_SWEEP_RANGE * TAIL_SWEEP_RANGE) {
            beginAction(ACTION_TAIL_SWEEP, TAIL_SWEEP_ACTION_TICKS);
            tailSweepCooldown = TAIL_SWEEP_COOLDOWN_TICKS;
        } else if (breathCooldown <= 0 && distanceSquared >= 2.5D * 2.5D && distanceSquared <= BREATH_RANGE * BREATH_RANGE
                && this.m_142582_(target)) {
            beginAction(ACTION_BREATH, BREATH_ACTION_TICKS);
            breathCooldown = BREATH_COOLDOWN_TICKS;
        }
    }

    /**
     * Advances the running move by one step. Navigation is halted and horizontal motion is cut to
     * a quarter, so the beast roots in place; it also turns to face a valid target at up to 35
     * degrees per call.
     */
    private void tickCurrentAction() {
        int ticks = getActionTicks();
        byte action = getActionState();
        LivingEntity target = this.m_5448_();
        this.m_21573_().m_26573_();
        Vec3 motion = this.m_20184_();
        this.m_20334_(motion.f_82479_ * 0.25D, motion.f_82480_, motion.f_82481_ * 0.25D);
        if (canUseAbilityOn(target)) {
            this.m_21391_(target, 35.0F, 35.0F);
        }

        if (action == ACTION_BREATH && this.m_9236_() instanceof ServerLevel serverLevel) {
            // Particles are emitted while the countdown is between 7 and 27, leaving the first and
            // last 7 steps of the 34-step breath as wind-up and recovery.
            if (ticks <= BREATH_ACTION_TICKS - 7 && ticks >= 7) {
                emitBreathParticles(serverLevel);
            }
            // Three damage pulses fall 8 steps apart inside the particle window.
            if (ticks == 24 || ticks == 16 || ticks == 8) {
                damageBreathCone(serverLevel);
            }
        } else if (action == ACTION_TAIL_SWEEP && ticks == 13 && this.m_9236_() instanceof ServerLevel serverLevel) {
            performTailSweep(serverLevel);
        } else if (action == ACTION_FIREBALL && ticks == 9 && this.m_9236_() instanceof ServerLevel serverLevel && canUseAbilityOn(target)) {
            launchDemonCoreFireball(serverLevel, target);
        }

        // Effects are checked before the decrement, so a move of n steps sees counts n down to 1
        // and is cleared on the step that reads 1.
        if (ticks <= 1) {
            this.f_19804_.m_135381_(ACTION_STATE, ACTION_NONE);
            this.f_19804_.m_135381_(ACTION_TICKS, 0);
        } else {
            this.f_19804_.m_135381_(ACTION_TICKS, ticks - 1);
        }
    }

    /**
     * The search box is only a coarse filter. Each candidate is then checked for real distance
     * from the breath origin, for lying within the forward cone, and for line of sight; the aim
     * point is at 55% of its height.
     */
    private void damageBreathCone(ServerLevel serverLevel) {
        Vec3 origin = breathOrigin();
        Vec3 forward = this.m_20154_().m_82541_();
        AABB area = this.m_20191_().m_82377_(BREATH_RANGE, 3.0D, BREATH_RANGE);
        for (LivingEntity target : serverLevel.m_6443_(LivingEntity.class, area, this::canUseAbilityOn)) {
            Vec3 targetPoint = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.55D, 0.0D);
            Vec3 toTarget = targetPoint.m_82546_(origin);
            double distance = toTarget.m_82553_();
            // Skips a target sitting on the origin, where the direction cannot be normalised, and
            // any target past the range that the box corners let through.
            if (distance <= 0.001D || distance > BREATH_RANGE) {
                continue;
            }
            // Only targets inside the forward cone are hit
            if (forward.m_82526_(toTarget.m_82490_(1.0D / distance)) < 0.82D) {
                continue;
            }
            if (this.m_142582_(target)) {
                target.m_6469_(this.m_269291_().m_269333_(this), BREATH_PULSE_DAMAGE);
                GameApi.igniteForSeconds(target, 5.0F);
            }
        }
    }

    /**
     * Lays nine puffs along the facing line at 0.68-block steps, reaching about 6.1 blocks. Spread
     * grows with each step, from 0.1 at the first to 0.54 at the ninth, and a second particle type
     * is added on steps 3, 6 and 9.
     */
    private void emitBreathParticles(ServerLevel serverLevel) {
        Vec3 origin = breathOrigin();
        Vec3 forward = this.m_20154_().m_82541_();
        for (int step = 1; step <= 9; step++) {
            double distance = step * 0.68D;
            double spread = 0.045D + step * 0.055D;
            Vec3 point = origin.m_82549_(forward.m_82490_(distance));
            serverLevel.m_8767_(ParticleTypes.f_123744_, point.f_82479_, point.f_82480_, point.f_82481_,
                    3, spread, spread * 0.65D, spread, 0.025D);
            if (step % 3 == 0) {
                serverLevel.m_8767_(ParticleTypes.f_123762_, point.f_82479_, point.f_82480_, point.f_82481_,
                        1, spread * 0.5D, spread * 0.35D, spread * 0.5D, 0.01D);
            }
        }
        // Count 27 is the first step of the particle window, so the sound plays once per breath,
        // at its start.
        if (getActionTicks() == 27) {
            serverLevel.m_5594_(null, this.m_20183_(), SoundEvents.f_11705_, SoundSource.HOSTILE, 1.2F, 0.68F);
        }
    }

    /**
     * The box is widened by the sweep range and then trimmed to a sphere of that range around the
     * entity. Every living target left takes 200 damage and knockback built from its offset from
     * the entity.
     */
    private void performTailSweep(ServerLevel serverLevel) {
        AABB area = this.m_20191_().m_82377_(TAIL_SWEEP_RANGE, 1.5D, TAIL_SWEEP_RANGE);
        for (LivingEntity target : serverLevel.m_6443_(LivingEntity.class, area, this::canUseAbilityOn)) {
            if (this.m_20280_(target) > TAIL_SWEEP_RANGE * TAIL_SWEEP_RANGE) {
                continue;
            }
            target.m_6469_(this.m_269291_().m_269333_(this), TAIL_SWEEP_DAMAGE);
            Vec3 away = target.m_20182_().m_82546_(this.m_20182_());
            target.m_147240_(1.8D, -away.f_82479_, -away.f_82481_);
        }
        // Also clears blocks in a box around the entity, from its feet up to whichever is lower, 2
        // blocks or height plus 0.5. The box is centred on the entity's bounding-box centre.
        BeastMoveBlockBreaker.breakBox(
                serverLevel,
                this,
                new AABB(
                        this.m_20185_() - TAIL_SWEEP_RANGE,
                        this.m_20186_(),
                        this.m_20189_() - TAIL_SWEEP_RANGE,
                        this.m_20185_() + TAIL_SWEEP_RANGE,
                        this.m_20186_() + Math.min(2.0D, this.m_20206_() + 0.5D),
                        this.m_20189_() + TAIL_SWEEP_RANGE),
                this.m_20191_().m_82399_(),
                28,
                4.0F);
        serverLevel.m_8767_(ParticleTypes.f_123766_, this.m_20185_(), this.m_20186_() + 0.75D, this.m_20189_(),
                18, 2.1D, 0.35D, 2.1D, 0.0D);
        serverLevel.m_8767_(ParticleTypes.f_123744_, this.m_20185_(), this.m_20186_() + 0.55D, this.m_20189_(),
                36, 2.0D, 0.25D, 2.0D, 0.035D);
        serverLevel.m_5594_(null, this.m_20183_(), SoundEvents.f_12317_, SoundSource.HOSTILE, 1.4F, 0.55F);
    }

    /**
     * Spawns the fireball 0.65 blocks beyond the breath origin, aimed at 55% of the target's
     * height. The direction is passed unnormalised to m_6686_.
     */
    private void launchDemonCoreFireball(ServerLevel serverLevel, LivingEntity target) {
        Vec3 forward = this.m_20154_().m_82541_();
        Vec3 origin = breathOrigin().m_82549_(forward.m_82490_(0.65D));
        Vec3 targetPoint = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.55D, 0.0D);
        Vec3 direction = targetPoint.m_82546_(origin);
        CrimsonFlameFireballEntity fireball = new CrimsonFlameFireballEntity(serverLevel, this);
        fireball.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        fireball.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, 1.05F, 1.5F);
        serverLevel.m_7967_(fireball);

        serverLevel.m_8767_(ParticleTypes.f_123756_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                12, 0.28D, 0.28D, 0.28D, 0.04D);
        serverLevel.m_8767_(ParticleTypes.f_123744_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                24, 0.35D, 0.35D, 0.35D, 0.07D);
        serverLevel.m_5594_(null, this.m_20183_(), SoundEvents.f_11705_, SoundSource.HOSTILE, 1.5F, 0.52F);
    }

    /**
     * The mouth point is at 72% of the entity's height and 0.85 blocks along its look vector. It
     * is shared by the breath particles, the breath damage and the fireball.
     */
    private Vec3 breathOrigin() {
        return this.m_20182_().m_82520_(0.0D, this.m_20206_() * 0.72D, 0.0D)
                .m_82549_(this.m_20154_().m_82541_().m_82490_(0.85D));
    }

    /**
     * Shared target filter for the moves and the area searches. It rejects null, this entity, any
     * target failing m_6084_, other flame lizards, and anything m_7307_ reports as allied.
     */
    private boolean canUseAbilityOn(LivingEntity target) {
        return target != null && target != this && target.m_6084_() && !(target instanceof CrimsonScaleFlameLizardEntity)
                && !this.m_7307_(target);
    }

    /**
     * Refuses the attack while dazed or mid-move. A successful hit starts the 12-step bite, which
     * then blocks both further attacks and new moves until it ends.
     */
    @Override
    public boolean m_7327_(Entity entity) {
        if (BeastDazeControl.blocksMoves(this) || getActionState() != ACTION_NONE) {
            return false;
        }
        boolean hurt = super.m_7327_(entity);
        if (hurt) {
            beginAction(ACTION_BITE, BITE_ACTION_TICKS);
        }
        return hurt;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // The same explosion may hit several bone parts in one tick; only count it once
        if (source.m_269533_(DamageTypeTags.f_268415_)) {
            long gameTime = this.m_9236_().m_46467_();
            // Matching is by object identity plus game time, so a fresh source object or the next
            // tick always gets through.
            if (lastExplosionDamageSource == source && lastExplosionDamageTick == gameTime) {
                return false;
            }
            lastExplosionDamageSource = source;
            lastExplosionDamageTick = gameTime;
        }

        boolean hurt = super.m_6469_(source, amount);
        // Retaliation applies only once the hit landed, the server side is running, the entity
        // still passes m_6084_, and its health is at or below 40% of max.
        if (hurt && !this.m_9236_().f_46443_ && this.m_6084_() && !(this.m_21223_() > this.m_21233_() * 0.4F)) {
            Entity attackerEntity = source.m_7639_();
            // The two entity getters on the source must return the same entity, and it must be
            // within 4.5 blocks (20.25 squared). Other lizards are excluded, so two of them never
            // reflect damage onto each other.
            if (attackerEntity instanceof LivingEntity attacker && source.m_7640_() == attackerEntity
                    && !(attacker instanceof CrimsonScaleFlameLizardEntity) && this.m_20280_(attacker) <= 20.25D) {
                attacker.m_6469_(this.m_269291_().m_269333_(this), HEATED_SCALE_DAMAGE);
                GameApi.igniteForSeconds(attacker, 3.0F);
                if (this.m_9236_() instanceof ServerLevel serverLevel) {
                    serverLevel.m_8767_(ParticleTypes.f_123744_, attacker.m_20185_(),
                            attacker.m_20186_() + attacker.m_20206_() * 0.5D, attacker.m_20189_(),
                            14, 0.35D, 0.45D, 0.35D, 0.04D);
                }
            }
        }
        return hurt;
    }

    /**
     * A daze refuses the start silently, yet the callers in m_8107_ still set the cooldown
     * afterwards. The duration is forced to at least 1 so the countdown can reach its clearing
     * step.
     */
    private void beginAction(byte action, int ticks) {
        if (BeastDazeControl.blocksMoves(this)) {
            return;
        }
        this.f_19804_.m_135381_(ACTION_STATE, action);
        this.f_19804_.m_135381_(ACTION_TICKS, Math.max(1, ticks));
    }

    private void cancelActionForDaze() {
        this.f_19804_.m_135381_(ACTION_STATE, ACTION_NONE);
        this.f_19804_.m_135381_(ACTION_TICKS, 0);
    }

    public byte getActionState() {
        return this.f_19804_.m_135370_(ACTION_STATE);
    }

    public int getActionTicks() {
        return this.f_19804_.m_135370_(ACTION_TICKS);
    }

    /**
     * Only the three cooldowns are saved; the synced action values are not written.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("BreathCooldown", breathCooldown);
        tag.m_128405_("TailSweepCooldown", tailSweepCooldown);
        tag.m_128405_("FireballCooldown", fireballCooldown);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Negative stored values are clamped to zero. A missing key is read through m_128451_ and
        // then clamped the same way.
        breathCooldown = Math.max(0, tag.m_128451_("BreathCooldown"));
        tailSweepCooldown = Math.max(0, tag.m_128451_("TailSweepCooldown"));
        fireballCooldown = Math.max(0, tag.m_128451_("FireballCooldown"));
        // Any move that was in progress is dropped, so a reloaded entity always starts idle.
        this.f_19804_.m_135381_(ACTION_STATE, ACTION_NONE);
        this.f_19804_.m_135381_(ACTION_TICKS, 0);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The 3 is the controller's transition length. Death is checked first, so the held death
        // pose overrides any move still set, and otherwise the same action id that picks the
        // hitbox clip picks the animation.
        controllers.add(new AnimationController<>(this, "main", 3, state -> {
            if (this.m_21224_()) {
                return state.setAndContinue(DEATH_ANIM);
            }
            return switch (getActionState()) {
                case ACTION_BITE -> state.setAndContinue(BITE_ANIM);
                case ACTION_BREATH -> state.setAndContinue(BREATH_ANIM);
                case ACTION_TAIL_SWEEP -> state.setAndContinue(TAIL_SWEEP_ANIM);
                case ACTION_FIREBALL -> state.setAndContinue(FIREBALL_ANIM);
                // Walk versus idle here uses GeckoLib's own isMoving test, not the 0.0025 motion
                // threshold used for hitboxes, so the two can disagree near a standstill.
                default -> state.isMoving() ? state.setAndContinue(WALK_ANIM) : state.setAndContinue(IDLE_ANIM);
            };
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
