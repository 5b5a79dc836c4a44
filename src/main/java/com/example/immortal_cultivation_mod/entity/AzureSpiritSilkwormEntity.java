/*
 * Drives a small passive beast whose silk spit, cocoon and movement animations also move a set of
 * bone-shaped hitbox parts. Each tick the server counts down the spit, cocoon and cooldown timers.
 * It shares the cocoon flag and spit counter with clients through synced entity data, and both
 * sides read them to pick the same clip for rendering and for hitboxes. Taking damage is the only
 * trigger for spitting and cocooning. Hits that reach the bone parts are folded back into the
 * body's damage handling. A goal steers it toward nearby lingmu blocks, which are also its
 * breeding food and one of its spawn conditions.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.block.ModBlocks;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class AzureSpiritSilkwormEntity extends RealmBeastAnimal implements GeoEntity {
    public static final float MODEL_SCALE = 0.65F;

    /**
     * Synced to clients so the renderer and the client-side hitbox pose both see the cocoon state;
     * only the server writes it.
     */
    private static final EntityDataAccessor<Boolean> COCOONED =
            SynchedEntityData.m_135353_(AzureSpiritSilkwormEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Counts down from SPIT_ANIMATION_TICKS to 0 after a spit; any value above zero selects the
     * spit clip on both sides.
     */
    private static final EntityDataAccessor<Integer> SPIT_TICKS =
            SynchedEntityData.m_135353_(AzureSpiritSilkwormEntity.class, EntityDataSerializers.f_135028_);

    private static final int SPIT_ANIMATION_TICKS = 15;
    private static final RawAnimation IDLE = RawAnimation.begin()
            .thenLoop("animation.immortal_cultivation_mod.azure_spirit_silkworm.idle");
    private static final RawAnimation CRAWL = RawAnimation.begin()
            .thenLoop("animation.immortal_cultivation_mod.azure_spirit_silkworm.crawl");
    private static final RawAnimation SPIT = RawAnimation.begin()
            .thenPlay("animation.immortal_cultivation_mod.azure_spirit_silkworm.spit");
    private static final RawAnimation COCOON = RawAnimation.begin()
            .thenLoop("animation.immortal_cultivation_mod.azure_spirit_silkworm.cocoon");
    /**
     * Each clip lists its length in seconds, whether it loops, and per-bone curves as time/value
     * pairs, which pose the hitboxes to follow the matching GeckoLib animation.
     */
    private static final BoneHitboxAnimation.Clip IDLE_HITBOX_ANIMATION = BoneHitboxAnimation.clip(
            2.0F, true,
            BoneHitboxAnimation.positionAndRotation("body_mid", BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO, BoneHitboxAnimation.ZERO, BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, 0.0F, 1.0F, 0.25F, 2.0F, 0.0F),
                    BoneHitboxAnimation.ZERO),
            BoneHitboxAnimation.rotation("tail", BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, -3.0F, 1.0F, 3.0F, 2.0F, -3.0F),
                    BoneHitboxAnimation.ZERO));
    private static final BoneHitboxAnimation.Clip CRAWL_HITBOX_ANIMATION = BoneHitboxAnimation.clip(
            0.8F, true,
            BoneHitboxAnimation.rotation("body_front", BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, -8.0F, 0.4F, 8.0F, 0.8F, -8.0F),
                    BoneHitboxAnimation.ZERO),
            BoneHitboxAnimation.positionAndRotation("body_mid", BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO, BoneHitboxAnimation.ZERO, BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, 0.0F, 0.2F, 0.4F, 0.4F, 0.0F, 0.6F, 0.4F, 0.8F, 0.0F),
                    BoneHitboxAnimation.ZERO),
            BoneHitboxAnimation.rotation("body_back", BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, 10.0F, 0.4F, -10.0F, 0.8F, 10.0F),
                    BoneHitboxAnimation.ZERO),
            BoneHitboxAnimation.rotation("tail", BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, 16.0F, 0.4F, -16.0F, 0.8F, 16.0F),
                    BoneHitboxAnimation.ZERO));
    private static final BoneHitboxAnimation.Clip SPIT_HITBOX_ANIMATION = BoneHitboxAnimation.clip(
            0.75F, false,
            BoneHitboxAnimation.rotation("body_front",
                    BoneHitboxAnimation.curve(0.0F, 0.0F, 0.2F, -18.0F, 0.42F, 12.0F, 0.75F, 0.0F),
                    BoneHitboxAnimation.ZERO, BoneHitboxAnimation.ZERO),
            BoneHitboxAnimation.rotation("head",
                    BoneHitboxAnimation.curve(0.0F, 0.0F, 0.2F, -20.0F, 0.42F, 18.0F, 0.75F, 0.0F),
                    BoneHitboxAnimation.ZERO, BoneHitboxAnimation.ZERO));
    private static final BoneHitboxAnimation.Clip COCOON_HITBOX_ANIMATION = BoneHitboxAnimation.clip(
            1.5F, true,
            BoneHitboxAnimation.scaleAndRotation("root", BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, -2.0F, 0.75F, 2.0F, 1.5F, -2.0F),
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, 0.90F, 0.75F, 1.0F, 1.5F, 0.90F),
                    BoneHitboxAnimation.curve(0.0F, 1.15F, 0.75F, 1.25F, 1.5F, 1.15F),
                    BoneHitboxAnimation.curve(0.0F, 0.90F, 0.75F, 1.0F, 1.5F, 0.90F)));

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final ModelBonePartEntity<AzureSpiritSilkwormEntity> bodyMidPart =
            new ModelBonePartEntity<>(this, "body_mid", 0.36F, 0.30F);
    private final ModelBonePartEntity<AzureSpiritSilkwormEntity> bodyFrontPart =
            new ModelBonePartEntity<>(this, "body_front", 0.34F, 0.28F);
    private final ModelBonePartEntity<AzureSpiritSilkwormEntity> headPart =
            new ModelBonePartEntity<>(this, "head", 0.31F, 0.26F);
    private final ModelBonePartEntity<AzureSpiritSilkwormEntity> bodyBackPart =
            new ModelBonePartEntity<>(this, "body_back", 0.34F, 0.28F);
    private final ModelBonePartEntity<AzureSpiritSilkwormEntity> tailPart =
            new ModelBonePartEntity<>(this, "tail", 0.28F, 0.22F);
    /**
     * Order fixes the ids: part at index i gets the entity id plus i + 1, and the same array is
     * returned as the multipart list.
     */
    private final ModelBonePartEntity<?>[] boneParts = new ModelBonePartEntity[] {
            bodyMidPart, bodyFrontPart, headPart, bodyBackPart, tailPart
    };

    private int spitCooldown;
    private int cocoonTicks;
    private int cocoonCooldown;
    /**
     * Together with the tick below, lets one explosion that reaches several bone parts in the same
     * tick damage the body only once.
     */
    private DamageSource lastExplosionDamageSource;
    private long lastExplosionDamageTick = Long.MIN_VALUE;

    public AzureSpiritSilkwormEntity(EntityType<? extends AzureSpiritSilkwormEntity> entityType, Level level) {
        super(entityType, level);
        // Reserve a block of consecutive ids: one for this entity, one per bone part.
        this.m_20234_(f_19843_.getAndAdd(boneParts.length + 1) + 1);
        this.f_19811_ = true;
        this.f_21364_ = 12;
        // Places the parts once so they have sensible positions before the first tick.
        this.updateBoneHitboxes();
    }

    @Override
    public void m_20234_(int id) {
        super.m_20234_(id);
        // Field initialisers have not run yet if this is called from a superclass constructor; the
        // constructor sets the id again once the parts exist.
        if (boneParts == null) {
            return;
        }
        for (int index = 0; index < boneParts.length; index++) {
            boneParts[index].m_20234_(id + index + 1);
        }
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 180.0D)
                .m_22268_(Attributes.f_22284_, 6.0D)
                .m_22268_(Attributes.f_22281_, 8.0D)
                .m_22268_(Attributes.f_22279_, 0.18D)
                .m_22268_(Attributes.f_22277_, 20.0D)
                .m_22268_(Attributes.f_22278_, 0.15D);
    }

    public static boolean checkAzureSpawnRules(EntityType<AzureSpiritSilkwormEntity> type,
                                               ServerLevelAccessor level,
                                               MobSpawnType spawnType,
                                               BlockPos pos,
                                               RandomSource random) {
        if (!Mob.m_217057_(type, level, spawnType, pos, random)) {
            return false;
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Scans a 19 by 19 by 6 box around the spawn position and accepts the spawn on the first
        // matching block found.
        for (int x = -9; x <= 9; x++) {
            for (int z = -9; z <= 9; z++) {
                for (int y = -2; y <= 3; y++) {
                    cursor.m_122178_(pos.m_123341_() + x, pos.m_123342_() + y, pos.m_123343_() + z);
                    // Skips positions in chunks that are not loaded, so the scan never forces
                    // chunk loading; x >> 4 turns a block coordinate into a chunk coordinate, for
                    // example -1 into chunk -1.
                    if (!level.m_7232_(cursor.m_123341_() >> 4, cursor.m_123343_() >> 4)
                            || !level.m_7232_(cursor.m_123341_() >> 4, cursor.m_123343_() >> 4)) {
                        continue;
                    }
                    BlockState state = level.m_8055_(cursor);
                    if (state.m_60713_(ModBlocks.LINGMU.get())
                            || state.m_60713_(Blocks.f_50571_)
                            || state.m_204336_(BlockTags.f_13035_)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new PanicGoal(this, 1.15D));
        // Seeking lingmu outranks wandering, so idle strolling only happens between searches or
        // when none is near.
        this.f_21345_.m_25352_(2, new SeekLingmuGoal());
        this.f_21345_.m_25352_(4, new WaterAvoidingRandomStrollGoal(this, 0.65D));
        this.f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 7.0F));
        this.f_21345_.m_25352_(6, new RandomLookAroundGoal(this));
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(COCOONED, false);
        this.f_19804_.m_135372_(SPIT_TICKS, 0);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        this.updateBoneHitboxes();
        // Client side only spawns ambient particles, on about half of the ticks that are a
        // multiple of 12; all timers and state run on the server alone.
        if (this.m_9236_().f_46443_) {
            if (this.f_19797_ % 12 == 0 && this.f_19796_.m_188499_()) {
                this.m_9236_().m_7106_(ParticleTypes.f_123810_,
                        this.m_20185_() + (this.f_19796_.m_188500_() - 0.5D) * 0.5D,
                        this.m_20186_() + 0.2D + this.f_19796_.m_188500_() * 0.25D,
                        this.m_20189_() + (this.f_19796_.m_188500_() - 0.5D) * 0.5D,
                        0.0D, 0.005D, 0.0D);
            }
            return;
        }

        // While dazed, any spit pose and cocoon end at once, and cooldowns stay frozen because the
        // method returns before they are decremented.
        if (BeastDazeControl.blocksMoves(this)) {
            this.f_19804_.m_135381_(SPIT_TICKS, 0);
            this.cocoonTicks = 0;
            this.f_19804_.m_135381_(COCOONED, false);
            return;
        }

        if (this.spitCooldown > 0) {
            this.spitCooldown--;
        }
        if (this.cocoonCooldown > 0) {
            this.cocoonCooldown--;
        }

        int spitTicks = this.f_19804_.m_135370_(SPIT_TICKS);
        if (spitTicks > 0) {
            this.f_19804_.m_135381_(SPIT_TICKS, spitTicks - 1);
        }

        if (this.cocoonTicks > 0) {
            this.cocoonTicks--;
            // Written every cocoon tick, so the flag stays true even if something else cleared it.
            this.f_19804_.m_135381_(COCOONED, true);
            // Stops pathing and zeroes horizontal speed while keeping vertical speed, so the
            // cocooned worm can still fall but not walk.
            this.f_21344_.m_26573_();
            Vec3 movement = this.m_20184_();
            this.m_20334_(0.0D, movement.f_82480_, 0.0D);
            if (this.cocoonTicks == 0) {
                this.f_19804_.m_135381_(COCOONED, false);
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
     * Builds the bone chain root, body_mid, then body_front and head forward along negative z, and
     * body_back and tail backward along positive z. Each child is offset in model units from its
     * parent, and the whole chain is scaled by MODEL_SCALE and turned by the entity's yaw. Each
     * part is then centred a little below and along its bone.
     */
    private void updateBoneHitboxes() {
        BoneHitboxAnimation.Clip animation = this.currentHitboxAnimation();
        float time = animation.normalizedTime(this.currentHitboxAnimationTime());
        ModelBoneHitboxPose entityRoot = ModelBoneHitboxPose.root(
                this.m_20182_(), this.m_146908_(), 0.0F, MODEL_SCALE);
        ModelBoneHitboxPose root = entityRoot.animatedChild(animation.motion("root"), time,
                0.0D, 0.0D, 0.0D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose bodyMid = root.animatedChild(animation.motion("body_mid"), time,
                0.0D, 5.0D, 0.0D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose bodyFront = bodyMid.animatedChild(animation.motion("body_front"), time,
                0.0D, 0.0D, -2.5D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose head = bodyFront.animatedChild(animation.motion("head"), time,
                0.0D, 0.0D, -4.0D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose bodyBack = bodyMid.animatedChild(animation.motion("body_back"), time,
                0.0D, 0.0D, 2.5D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose tail = bodyBack.animatedChild(animation.motion("tail"), time,
                0.0D, 0.0D, 4.0D, 0.0F, 0.0F, 0.0F);

        this.bodyMidPart.moveCenterTo(bodyMid.point(0.0D, -0.50D, 0.0D));
        this.bodyFrontPart.moveCenterTo(bodyFront.point(0.0D, -0.50D, -2.25D));
        this.headPart.moveCenterTo(head.point(0.0D, -0.30D, -1.75D));
        this.bodyBackPart.moveCenterTo(bodyBack.point(0.0D, -0.50D, 2.25D));
        this.tailPart.moveCenterTo(tail.point(0.0D, -0.25D, 1.75D));
    }

    /**
     * Uses the same priority as the render controller: cocoon first, then spit, then crawl or
     * idle. Crawl is chosen when horizontal speed squared exceeds 0.001, about 0.03 blocks per
     * tick.
     */
    private BoneHitboxAnimation.Clip currentHitboxAnimation() {
        if (this.isCocooned()) {
            return COCOON_HITBOX_ANIMATION;
        }
        if (this.getSpitTicks() > 0) {
            return SPIT_HITBOX_ANIMATION;
        }
        return this.m_20184_().m_165925_() > 0.001D
                ? CRAWL_HITBOX_ANIMATION
                : IDLE_HITBOX_ANIMATION;
    }

    private float currentHitboxAnimationTime() {
        // Spit time counts up from the start of the spit: 15 ticks left gives 0 seconds and 1 tick
        // left gives 0.7 seconds, inside the 0.75 second clip. Looping clips use the entity's age
        // in seconds, which the clip maps into its own length.
        return this.getSpitTicks() > 0
                ? (SPIT_ANIMATION_TICKS - this.getSpitTicks()) / 20.0F
                : this.f_19797_ / 20.0F;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // An explosion may reach several bone parts in the same tick; apply it only once.
        if (source.m_269533_(DamageTypeTags.f_268415_)) {
            long gameTime = this.m_9236_().m_46467_();
            // The same source object in the same game tick means another bone part already passed
            // this explosion on.
            if (this.lastExplosionDamageSource == source && this.lastExplosionDamageTick == gameTime) {
                return false;
            }
            this.lastExplosionDamageSource = source;
            this.lastExplosionDamageTick = gameTime;
        }
        // Cocooned worms take a quarter of the damage, so 20 becomes 5.
        if (this.isCocooned()) {
            amount *= 0.25F;
        }
        boolean hurt = super.m_6469_(source, amount);
        // Retaliation runs only on the server, only for a living worm, and only if the hit went
        // through.
        if (!hurt || this.m_9236_().f_46443_ || !this.m_6084_()) {
            return hurt;
        }
        if (BeastDazeControl.blocksMoves(this)) {
            return hurt;
        }
        // Only a living attacker other than itself provokes a response; environmental damage never
        // triggers spit or cocoon.
        if (source.m_7639_() instanceof LivingEntity attacker && attacker != this) {
            if (this.spitCooldown <= 0) {
                this.spitAt(attacker);
            }
            // Each qualifying hit has a 25 percent chance to cocoon once the cooldown has run out,
            // and it can come on the same hit as a spit.
            if (this.cocoonCooldown <= 0 && this.f_19796_.m_188501_() < 0.25F) {
                this.startCocoon();
            }
        }
        // Already known to be true here, since the super call succeeded.
        return true;
    }

    private void spitAt(LivingEntity attacker) {
        if (BeastDazeControl.blocksMoves(this)) {
            return;
        }
        SpiritSilkProjectileEntity projectile = new SpiritSilkProjectileEntity(this.m_9236_(), this);
        // Launched from slightly below eye height.
        projectile.m_6034_(this.m_20185_(), this.m_20188_() - 0.10D, this.m_20189_());
        double dx = attacker.m_20185_() - this.m_20185_();
        double dz = attacker.m_20189_() - this.m_20189_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Aims at 55 percent of the attacker's height and adds 0.12 per block of horizontal
        // distance to arc the shot, so a target 10 blocks away gets 1.2 extra.
        double dy = attacker.m_20186_() + attacker.m_20206_() * 0.55D - projectile.m_20186_() + horizontal * 0.12D;
        // Speed 1.15 with an inaccuracy of 3.
        projectile.m_6686_(dx, dy, dz, 1.15F, 3.0F);
        this.m_9236_().m_7967_(projectile);
        // Starts the 15 tick spit pose; the next spit is allowed after 70 ticks.
        this.f_19804_.m_135381_(SPIT_TICKS, SPIT_ANIMATION_TICKS);
        this.spitCooldown = 70;
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123809_, this.m_20185_(), this.m_20188_(), this.m_20189_(), 12, 0.20D, 0.15D, 0.20D, 0.05D);
        }
    }

    private void startCocoon() {
        if (BeastDazeControl.blocksMoves(this)) {
            return;
        }
        // Lasts 100 ticks. The 500 tick cooldown counts down over the same ticks, so another
        // cocoon can start 400 ticks after this one ends.
        this.cocoonTicks = 100;
        this.cocoonCooldown = 500;
        this.f_19804_.m_135381_(COCOONED, true);
    }

    public boolean isCocooned() {
        return this.f_19804_.m_135370_(COCOONED);
    }

    public int getSpitTicks() {
        return this.f_19804_.m_135370_(SPIT_TICKS);
    }

    @Override
    public boolean m_6898_(ItemStack stack) {
        // Only the lingmu block's item counts as food for breeding.
        return stack.m_150930_(ModBlocks.LINGMU.get().m_5456_());
    }

    @Override
    public AgeableMob m_142606_(ServerLevel level, AgeableMob otherParent) {
        AzureSpiritSilkwormEntity child = ModEntities.AZURE_SPIRIT_SILKWORM.get().m_20615_(level);
        if (child != null) {
            // The child takes the realm of this parent only; the other parent's realm is ignored.
            child.setBeastRealm(this.beastRealm());
        }
        return child;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Blends between clips over 4 ticks, choosing in the same priority order as the hitbox
        // clips.
        controllers.add(new AnimationController<>(this, "main", 4, state -> {
            if (this.isCocooned()) {
                return state.setAndContinue(COCOON);
            }
            if (this.getSpitTicks() > 0) {
                return state.setAndContinue(SPIT);
            }
            return state.isMoving() ? state.setAndContinue(CRAWL) : state.setAndContinue(IDLE);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    private final class SeekLingmuGoal extends Goal {
        private BlockPos target;
        /**
         * Throttles the scan of more than three thousand blocks: after each search the goal waits
         * 60 to 139 checks before searching again.
         */
        private int nextSearch;

        private SeekLingmuGoal() {
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            // The post-decrement lets the very first check search at once, since 0 > 0 is false.
            if (AzureSpiritSilkwormEntity.this.isCocooned() || nextSearch-- > 0) {
                return false;
            }
            nextSearch = 60 + AzureSpiritSilkwormEntity.this.f_19796_.m_188503_(80);
            target = findLingmu();
            return target != null;
        }

        @Override
        public boolean m_8045_() {
            // Keeps walking while more than about 1.4 blocks from the target's centre, as the
            // squared distance exceeds 2, and while the path is not finished; cocooning cancels
            // it.
            return !AzureSpiritSilkwormEntity.this.isCocooned()
                    && target != null
                    && target.m_203198_(AzureSpiritSilkwormEntity.this.m_20185_(),
                            AzureSpiritSilkwormEntity.this.m_20186_(),
                            AzureSpiritSilkwormEntity.this.m_20189_()) > 2.0D
                    && !AzureSpiritSilkwormEntity.this.f_21344_.m_26571_();
        }

        @Override
        public void m_8056_() {
            if (target != null) {
                // Paths to the centre of the block's top face column at 0.72 times normal speed.
                AzureSpiritSilkwormEntity.this.f_21344_.m_26519_(
                        target.m_123341_() + 0.5D, target.m_123342_(),
                        target.m_123343_() + 0.5D, 0.72D);
            }
        }

        @Override
        public void m_8041_() {
            // Cleared so a stale target cannot carry over into the next run.
            target = null;
        }

        private BlockPos findLingmu() {
            BlockPos origin = AzureSpiritSilkwormEntity.this.m_20183_();
            BlockPos best = null;
            double bestDistance = Double.MAX_VALUE;
            // Searches a 21 by 7 by 21 box for the nearest lingmu by squared distance; on ties the
            // first one found wins, and null means none was found.
            for (BlockPos candidate : BlockPos.m_121940_(origin.m_7918_(-10, -3, -10),
                    origin.m_7918_(10, 3, 10))) {
                if (!AzureSpiritSilkwormEntity.this.m_9236_().m_8055_(candidate)
                        .m_60713_(ModBlocks.LINGMU.get())) {
                    continue;
                }
                double distance = candidate.m_123331_(origin);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    // The iterator reuses one mutable position, so the match is copied before it
                    // is stored.
                    best = candidate.m_7949_();
                }
            }
            return best;
        }
    }
}
