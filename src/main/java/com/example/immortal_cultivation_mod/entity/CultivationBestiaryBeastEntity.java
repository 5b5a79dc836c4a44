/*
 * Runs five GeckoLib bestiary beasts (rat, scorpion, deer, tortoise and owl) from one class,
 * choosing stats, spawn checks, moves and damage rules by the stored BestiaryBeastKind. On the
 * server, m_8107_ handles each tick: a daze check, then timers, burrow, the action countdown,
 * passives and the charge, and finally an ability choice when the beast is idle. m_6469_ applies
 * dodges, armour and shell rules before the superclass takes the damage. Move state reaches the
 * client through synched values: current action and its ticks, a kind-specific resource, an armour
 * bitmask, packed shell damage, a shell-break event word and visual flag bits. The client reads
 * these to pick animations and particles and to drive the tortoise shell recoil.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.combat.CombatFeedbackEvents;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.forgecompat.BackportedAttributes;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.item.ForgingSystem;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;
import com.example.immortal_cultivation_mod.particle.ModParticles;
import com.example.immortal_cultivation_mod.system.SystemShopPrices;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomFlyingGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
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

/**
 * Five GeckoLib bestiary species sharing one special-mechanic runtime; the instance branches
 * on the stored kind for the gameplay that differs.
 */
public final class CultivationBestiaryBeastEntity extends RealmBeastMonster implements GeoEntity {
    /**
     * Persistent-data key on a victim holding the level time until which adjustQiRegeneration cuts
     * its qi regeneration; a landed bite writes the current time plus 40.
     */
    public static final String QI_REGEN_SUPPRESSION_UNTIL = "SpiritDevouringRegenSuppressionUntil";

    /**
     * Current move id, one of the ACTION_ constants; the melee goal, new abilities and projectile
     * reactions all wait while it is not ACTION_NONE.
     */
    private static final EntityDataAccessor<Byte> ACTION = SynchedEntityData.m_135353_(
            CultivationBestiaryBeastEntity.class,
            EntityDataSerializers.f_135027_
    );
    /**
     * Ticks left in the current move; tickAction counts it down and clears ACTION on the tick it
     * goes from 1 to 0.
     */
    private static final EntityDataAccessor<Integer> ACTION_TICKS = SynchedEntityData.m_135353_(
            CultivationBestiaryBeastEntity.class,
            EntityDataSerializers.f_135028_
    );
    /**
     * Kind-specific counter: rat bite stacks from 0 to 3, and deer momentum and owl heat from 0 to
     * 100; none of the scorpion or tortoise moves change it.
     */
    private static final EntityDataAccessor<Integer> RESOURCE = SynchedEntityData.m_135353_(
            CultivationBestiaryBeastEntity.class,
            EntityDataSerializers.f_135028_
    );
    /**
     * Bit i set means armour section i is intact: scorpion sections 0 to 2, tortoise faces 0 to 3.
     */
    private static final EntityDataAccessor<Integer> ARMOR_MASK = SynchedEntityData.m_135353_(
            CultivationBestiaryBeastEntity.class,
            EntityDataSerializers.f_135028_
    );
    /**
     * Four bytes, one per tortoise face at bit offset 8 × section, each holding that face's shell
     * damage scaled to 0..255 of TORTOISE_SHELL_DURABILITY.
     */
    private static final EntityDataAccessor<Integer> SHELL_DAMAGE_PACKED = SynchedEntityData.m_135353_(
            CultivationBestiaryBeastEntity.class,
            EntityDataSerializers.f_135028_
    );
    /** bit0-1 armour face, bit2-4 fracture stage, remaining bits increase for every break event. */
    private static final EntityDataAccessor<Integer> SHELL_BREAK_EVENT = SynchedEntityData.m_135353_(
            CultivationBestiaryBeastEntity.class,
            EntityDataSerializers.f_135028_
    );
    /**
     * Bit set of the FLAG_ values, synched so client animation and particles can see the burrowed,
     * fortified, incandescent, cold and panic states.
     */
    private static final EntityDataAccessor<Byte> VISUAL_FLAGS = SynchedEntityData.m_135353_(
            CultivationBestiaryBeastEntity.class,
            EntityDataSerializers.f_135027_
    );

    /**
     * Generic move ids stored in ACTION; each kind maps them to its own moves and animation clips,
     * so the same id means different moves for different kinds.
     */
    public static final byte ACTION_NONE = 0;
    public static final byte ACTION_PRIMARY = 1;
    public static final byte ACTION_SECONDARY = 2;
    public static final byte ACTION_TERTIARY = 3;
    public static final byte ACTION_QUATERNARY = 4;
    public static final byte ACTION_QUINARY = 5;
    public static final byte ACTION_ENRAGE = 6;

    /**
     * Bit values for VISUAL_FLAGS; each is a separate power of two, so setFlag can set or clear
     * one without touching the others.
     */
    private static final int FLAG_BURROWED = 1;
    private static final int FLAG_FORTIFIED = 2;
    private static final int FLAG_INCANDESCENT = 4;
    private static final int FLAG_COLD = 8;
    private static final int FLAG_PANIC = 16;

    /**
     * The first part of the 100-tick burrow, during which the scorpion holds still and throws up
     * dust before it travels.
     */
    private static final int SCORPION_BURROW_ENTRY_TICKS = 16;
    /**
     * Each tortoise face soaks up to 140 damage, split into four fracture stages of 35 each; the
     * client recoil after a break lasts 12 ticks.
     */
    private static final float TORTOISE_SHELL_DURABILITY = 140.0F;
    private static final int TORTOISE_SHELL_FRACTURE_STAGES = 4;
    private static final int TORTOISE_SHELL_RECOIL_TICKS = 12;

    private final BestiaryBeastKind kind;
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Per-move cooldown ticks whose slot meaning depends on the kind (for the tortoise: 0 charge,
     * 1 pellets, 2 earth armour, 3 shell, 4 slam); tickTimers lowers each nonzero slot by one per
     * tick.
     */
    private final int[] cooldowns = new int[5];
    /**
     * Scorpion plate regrowth countdowns per section; when one reaches zero, tickTimers sets that
     * plate's bit again.
     */
    private final int[] plateTimers = new int[4];
    /**
     * Server-side shell damage per tortoise face, from 0 to 140; syncTortoiseShellDamage derives
     * the packed synched bytes from it.
     */
    private final float[] shellDamage = new float[4];
    /**
     * UUIDs already struck during the current charge; clearing it when a charge starts lets each
     * entity take the charge hit at most once per charge.
     */
    private final Set<UUID> chargeVictims = new HashSet<>();

    /**
     * Ticks until rat bite stacks reset to zero; every landed bite restarts it at 240.
     */
    private int resourceTimeout;
    private int passiveTicks;
    /**
     * Scorpion counter window; the next hit that m_6469_ handles while it is above zero is halved
     * and answered.
     */
    private int counterTicks;
    private int chargeTicks;
    private int incandescentTicks;
    private int coldTicks;
    private int panicTicks;
    /**
     * Ticks after a shadow dodge in which m_6469_ refuses any damage outside the f_268738_ tag.
     */
    private int dodgeInvulnerableTicks;
    /**
     * Level time before which neither melee nor a new ability starts; each melee attempt sets it
     * 10 ticks ahead.
     */
    private long normalAttackRecovery;
    /**
     * Level time of the next allowed projectile check, so reactToIncomingAttack scans at most once
     * per 4 ticks.
     */
    private long nextThreatCheck;
    private int burrowTicks;
    private UUID burrowTargetId;
    /**
     * One-shot latches: the low-health panic and the owl enrage each fire once and are saved with
     * the entity, so a reload does not trigger them again.
     */
    private boolean panicTriggered;
    private boolean enrageTriggered;
    private Vec3 chargeDirection = Vec3.f_82478_;
    /**
     * Client copy of the face from the latest shell break, -1 before any break; the two tick
     * fields hold the current and previous countdown so shellBreakRecoil can interpolate within a
     * tick.
     */
    private int clientShellBreakSection = -1;
    private int clientShellBreakTicks;
    private int clientShellBreakTicksO;

    /**
     * While the stored time is still ahead of the level time, regeneration drops to 85 % rounded
     * down (10 becomes floor(8.5) = 8, 1 becomes 0); otherwise the amount is only clamped so
     * negatives become 0.
     */
    public static int adjustQiRegeneration(LivingEntity entity, int amount) {
        return entity.getPersistentData().m_128454_(QI_REGEN_SUPPRESSION_UNTIL) > entity.m_9236_().m_46467_()
                ? Math.max(0, Mth.m_14107_(Math.max(0, amount) * 0.85))
                : Math.max(0, amount);
    }

    public CultivationBestiaryBeastEntity(
            EntityType<? extends CultivationBestiaryBeastEntity> entityType,
            Level level,
            BestiaryBeastKind kind
    ) {
        super(entityType, level);
        this.kind = kind;
        this.f_19811_ = true;
        this.f_21364_ = switch (kind) {
            case SPIRIT_DEVOURING_RAT -> 18;
            case IRON_SCALE_SCORPION -> 32;
            case WIND_FEATHER_CLIFF_DEER -> 80;
            case STONE_DEVOURING_TORTOISE -> 150;
            case EMBER_FEATHER_FIRE_OWL -> 320;
        };
        if (kind == BestiaryBeastKind.EMBER_FEATHER_FIRE_OWL) {
            this.f_21342_ = new FlyingMoveControl(this, 24, true);
            FlyingPathNavigation navigation = new FlyingPathNavigation(this, level);
            navigation.m_7008_(true);
            navigation.m_26440_(false);
            navigation.m_26443_(false);
            this.f_21344_ = navigation;
            this.m_20242_(true);
        }
    }

    public BestiaryBeastKind kind() { return kind; }
    public byte action() { return this.f_19804_.m_135370_(ACTION); }
    public int resource() { return this.f_19804_.m_135370_(RESOURCE); }
    public boolean hasArmorSection(int section) { return (this.f_19804_.m_135370_(ARMOR_MASK) & (1 << section)) != 0; }

    /** Continuous 0..1 durability damage for one shell face. */
    public float shellDamageProgress(int section) {
        // Out-of-range faces read as undamaged; for example byte 128 in face 2 sits at bits 16 to
        // 23 and reads back as 128 / 255 ≈ 0.50.
        if (section < 0 || section >= 4) return 0.0F;
        int packed = this.f_19804_.m_135370_(SHELL_DAMAGE_PACKED);
        return ((packed >>> (section * 8)) & 0xFF) / 255.0F;
    }

    /** Client-only decaying recoil of a freshly fractured shell face, for the renderer. */
    public float shellBreakRecoil(int section, float partialTick) {
        if (section != clientShellBreakSection || clientShellBreakTicks <= 0) return 0.0F;
        // Only the face named by the latest break recoils; remaining ticks are interpolated
        // between the previous and current tick, and age falls from 1 to 0 across the 12-tick
        // recoil.
        float remaining = Mth.m_14179_(partialTick, clientShellBreakTicksO, clientShellBreakTicks);
        float age = Mth.m_14036_(remaining / (float) TORTOISE_SHELL_RECOIL_TICKS, 0.0F, 1.0F);
        // Worked values: at 12 remaining ticks, age 1 gives sin(0) = 0; at 6, elapsed 0.5 gives
        // sin(1.5π) × 0.5 = -0.5; at 0 the amplitude is gone.
        float elapsed = 1.0F - age;
        // Three decaying lobes.
        return Mth.m_14031_(elapsed * 3.1415927F * 3.0F) * age;
    }
    public boolean hasVisualFlag(int flag) { return (this.f_19804_.m_135370_(VISUAL_FLAGS) & flag) != 0; }

    public static AttributeSupplier.Builder ratAttributes() {
        return attributes(85.0D, 16.0D, 3.0D, 0.38D, 14.0D, 0.05D, 0.75D);
    }

    public static AttributeSupplier.Builder scorpionAttributes() {
        return attributes(150.0D, 30.0D, 9.0D, 0.27D, 15.0D, 0.30D, 0.65D);
    }

    public static AttributeSupplier.Builder deerAttributes() {
        return attributes(310.0D, 60.0D, 8.0D, 0.40D, 18.0D, 0.20D, 1.35D);
    }

    /**
     * The tortoise and owl add an f_22285_ value on top of the shared builder, and the owl also an
     * f_22280_ value.
     */
    public static AttributeSupplier.Builder tortoiseAttributes() {
        return attributes(950.0D, 75.0D, 26.0D, 0.18D, 20.0D, 0.80D, 0.75D)
                .m_22268_(Attributes.f_22285_, 8.0D);
    }

    public static AttributeSupplier.Builder owlAttributes() {
        return attributes(1900.0D, 190.0D, 22.0D, 0.34D, 22.0D, 0.35D, 1.0D)
                .m_22268_(Attributes.f_22280_, 0.48D)
                .m_22268_(Attributes.f_22285_, 6.0D);
    }

    /**
     * Parameters in order: health, damage, armour, speed, follow range, knockback resistance, step
     * height; every kind also gets 4.0 for f_22283_.
     */
    private static AttributeSupplier.Builder attributes(double health, double damage, double armor,
            double speed, double follow, double knockbackResistance, double stepHeight) {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, health)
                .m_22268_(Attributes.f_22281_, damage)
                .m_22268_(Attributes.f_22284_, armor)
                .m_22268_(Attributes.f_22279_, speed)
                .m_22268_(Attributes.f_22283_, 4.0D)
                .m_22268_(Attributes.f_22277_, follow)
                .m_22268_(Attributes.f_22278_, knockbackResistance)
                .m_22268_(BackportedAttributes.STEP_HEIGHT.get(), stepHeight);
    }

    public static boolean checkSpawnRules(
            EntityType<CultivationBestiaryBeastEntity> type,
            ServerLevelAccessor level,
            MobSpawnType spawnType,
            BlockPos pos,
            RandomSource random
    ) {
        // Only the owl skips the Mob base spawn check; the four ground kinds must pass it first.
        boolean owl = type == ModEntities.EMBER_FEATHER_FIRE_OWL.get();
        if (!owl && !Mob.m_217057_(type, level, spawnType, pos, random)) return false;
        // Any spawn type other than NATURAL or CHUNK_GENERATION is allowed once the base check
        // passes; the difficulty and habitat rules below apply only to natural and
        // chunk-generation spawns.
        if (!isNaturalSpawn(spawnType)) return true;
        if (level.m_46791_() == Difficulty.PEACEFUL) return false;
        if (owl && !level.m_6857_().m_61937_(pos)) return false;
        // Each ground kind goes to its own habitat check; a type that matches none of them is
        // rejected unless it is the owl.
        if (type == ModEntities.GREEN_PATTERNED_SPIRIT_DEVOURING_RAT.get()) return checkRatSpawn(level, pos);
        if (type == ModEntities.RED_BACKED_IRON_SCALE_SCORPION.get()) return checkScorpionSpawn(level, pos);
        if (type == ModEntities.WIND_FEATHER_CLIFF_DEER.get()) return checkDeerSpawn(level, pos);
        if (type == ModEntities.INK_ARMORED_STONE_DEVOURING_TORTOISE.get()) return checkTortoiseSpawn(level, pos);
        return owl && checkOwlSpawn(level, pos);
    }

    private static boolean isNaturalSpawn(MobSpawnType spawnType) {
        return spawnType == MobSpawnType.NATURAL || spawnType == MobSpawnType.CHUNK_GENERATION;
    }

    private static boolean checkRatSpawn(ServerLevelAccessor level, BlockPos pos) {
        BlockState ground = level.m_8055_(pos.m_7495_());
        if (!ground.m_204336_(BlockTags.f_144274_) && !ground.m_60713_(Blocks.f_220864_) && !ground.m_60713_(Blocks.f_152544_)
                && !ground.m_60713_(Blocks.f_152549_) && !ground.m_60713_(Blocks.f_50069_)) return false;
        // A rat needs a sturdy block below, no fluid at the feet, and a clear, loaded column two
        // blocks tall (radius 0).
        if (!hasGroundSupport(level, pos) || !hasClearSpawnVolume(level, pos, 0, 2)) return false;
        // When m_45527_ holds at the feet, the result is the level's m_46462_ flag; otherwise the
        // position must have a sky light level of 0.
        return level.m_45527_(pos) ? level.m_6018_().m_46462_() : level.m_45517_(LightLayer.SKY, pos) == 0;
    }

    private static boolean checkScorpionSpawn(ServerLevelAccessor level, BlockPos pos) {
        BlockState ground = level.m_8055_(pos.m_7495_());
        if (!ground.m_60713_(Blocks.f_49992_) && !ground.m_60713_(Blocks.f_49993_) && !ground.m_204336_(BlockTags.f_198156_)
                && !ground.m_60713_(Blocks.f_49994_) && !ground.m_60713_(Blocks.f_152537_)
                && !ground.m_60713_(Blocks.f_152588_)) return false;
        // Unlike the rat, a scorpion where m_45527_ is false may spawn whatever m_46462_ says;
        // where it is true, m_46462_ must hold.
        return hasGroundSupport(level, pos)
                && hasClearSpawnVolume(level, pos, 0, 2)
                && (!level.m_45527_(pos) || level.m_6018_().m_46462_());
    }

    private static boolean checkDeerSpawn(ServerLevelAccessor level, BlockPos pos) {
        // A deer needs y above 90, m_45527_ true, the day-or-dawn window, sturdy ground and a
        // clear 3×3 footprint five blocks tall (45 positions).
        return pos.m_123342_() > 90 && level.m_45527_(pos) && isDayOrDawn(level)
                && hasGroundSupport(level, pos) && hasClearSpawnVolume(level, pos, 1, 5);
    }

    private static boolean checkTortoiseSpawn(ServerLevelAccessor level, BlockPos pos) {
        // Two habitats: open ground above y 100, or ground below y 40 with sky light 0; either one
        // then needs an allowed floor block and a clear 5×5 box three tall.
        boolean mountain = pos.m_123342_() > 100 && level.m_45527_(pos);
        boolean cave = pos.m_123342_() < 40 && level.m_45517_(LightLayer.SKY, pos) == 0;
        if (!mountain && !cave) return false;
        BlockState ground = level.m_8055_(pos.m_7495_());
        if (!ground.m_60713_(Blocks.f_50069_) && !ground.m_60713_(Blocks.f_152550_) && !ground.m_60713_(Blocks.f_152496_)
                && !ground.m_60713_(Blocks.f_152497_) && !ground.m_60713_(Blocks.f_49994_)
                && !ground.m_204336_(BlockTags.f_198156_)) return false;
        return hasGroundSupport(level, pos) && hasClearSpawnVolume(level, pos, 2, 3);
    }

    private static boolean checkOwlSpawn(ServerLevelAccessor level, BlockPos pos) {
        // Outside the dimension the code calls nether, the owl needs y above 140 and the m_46462_
        // flag; in that dimension both limits are skipped.
        boolean nether = level.m_6018_().m_46472_().equals(Level.f_46429_);
        if (!nether && (pos.m_123342_() <= 140 || !level.m_6018_().m_46462_())) return false;
        // The owl may spawn perched, on sturdy ground with a clear 3×3 space three tall, or
        // hovering 10 to 24 blocks above the first solid block with a clear 7×7×5 box centred on
        // it.
        boolean perch = hasGroundSupport(level, pos) && hasClearSpawnVolume(level, pos, 1, 3);
        return perch || isTenToTwentyFourBlocksAboveTerrain(level, pos)
                && hasCenteredClearVolume(level, pos, 3, 2);
    }

    private static boolean isDayOrDawn(ServerLevelAccessor level) {
        // floorMod keeps negative and large day times within 0..23999; for example 23500 and 500
        // pass, while anything from 13000 to 22999 fails.
        long time = Math.floorMod(level.m_6018_().m_46468_(), 24_000L);
        return time < 13_000L || time >= 23_000L;
    }

    private static boolean hasGroundSupport(ServerLevelAccessor level, BlockPos pos) {
        // The block below must have a sturdy face pointing up, and the feet block must hold no
        // fluid.
        BlockPos below = pos.m_7495_();
        return level.m_8055_(below).m_60783_(level, below, Direction.UP)
                && level.m_6425_(pos).m_76178_();
    }

    /** The anchor is feet; height counts the blocks upward that must be loaded and free of collision and fluid. */
    private static boolean hasClearSpawnVolume(ServerLevelAccessor level, BlockPos anchor, int radius, int height) {
        // Walks a (2r+1)×(2r+1)×height box from the anchor upward; radius 1 and height 5 check 45
        // positions. A position in an unloaded chunk (x >> 4, z >> 4) fails the check before its
        // block state is read.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                for (int y = 0; y < height; y++) {
                    cursor.m_122178_(anchor.m_123341_() + x, anchor.m_123342_() + y, anchor.m_123343_() + z);
                    if (!level.m_7232_(cursor.m_123341_() >> 4, cursor.m_123343_() >> 4)) return false;
                    if (!level.m_8055_(cursor).m_60812_(level, cursor).m_83281_()
                            || !level.m_6425_(cursor).m_76178_()) return false;
                }
            }
        }
        return true;
    }

    private static boolean hasCenteredClearVolume(ServerLevelAccessor level, BlockPos center,
            int horizontalRadius, int verticalRadius) {
        // Same test as hasClearSpawnVolume, but y runs from -v to +v around the centre; radii 3
        // and 2 give 7×7×5 = 245 checks.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = -horizontalRadius; x <= horizontalRadius; x++) {
            for (int z = -horizontalRadius; z <= horizontalRadius; z++) {
                for (int y = -verticalRadius; y <= verticalRadius; y++) {
                    cursor.m_122178_(center.m_123341_() + x, center.m_123342_() + y, center.m_123343_() + z);
                    if (!level.m_7232_(cursor.m_123341_() >> 4, cursor.m_123343_() >> 4)) return false;
                    if (!level.m_8055_(cursor).m_60812_(level, cursor).m_83281_()
                            || !level.m_6425_(cursor).m_76178_()) return false;
                }
            }
        }
        return true;
    }

    private static boolean isTenToTwentyFourBlocksAboveTerrain(ServerLevelAccessor level, BlockPos pos) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Scans down from 1 to 24 blocks, and the first position with collision or fluid decides.
        // It must be at least 10 down, have a sturdy top and hold no fluid, so hovering 12 above
        // water fails, and so does 24 blocks of open air.
        for (int y = 1; y <= 24; y++) {
            cursor.m_122178_(pos.m_123341_(), pos.m_123342_() - y, pos.m_123343_());
            BlockState state = level.m_8055_(cursor);
            if (!state.m_60812_(level, cursor).m_83281_()
                    || !level.m_6425_(cursor).m_76178_()) {
                return y >= 10 && state.m_60783_(level, cursor, Direction.UP)
                        && level.m_6425_(cursor).m_76178_();
            }
        }
        return false;
    }

    @Override
    protected void m_8099_() {
        // FloatGoal ranks ahead of all other goals and melee at 2 ahead of wandering at 5; on the
        // target side, retaliation at 1 ranks ahead of hunting the nearest player.
        f_21345_.m_25352_(0, new FloatGoal(this));
        if (kind == BestiaryBeastKind.EMBER_FEATHER_FIRE_OWL) {
            f_21345_.m_25352_(5, new WaterAvoidingRandomFlyingGoal(this, 1.0D));
        } else {
            f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.9D));
        }
        // Melee is gated on ACTION_NONE both to start and to continue, so starting any special
        // move ends a running melee goal.
        f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.15D, true) {
            @Override public boolean m_8036_() { return action() == ACTION_NONE && super.m_8036_(); }
            @Override public boolean m_8045_() { return action() == ACTION_NONE && super.m_8045_(); }
        });
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 14.0F));
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(ACTION, ACTION_NONE);
        this.f_19804_.m_135372_(ACTION_TICKS, 0);
        this.f_19804_.m_135372_(RESOURCE, 0);
        // All four armour bits start set, so every scorpion plate and tortoise face begins intact.
        this.f_19804_.m_135372_(ARMOR_MASK, 0b1111);
        this.f_19804_.m_135372_(SHELL_DAMAGE_PACKED, 0);
        this.f_19804_.m_135372_(SHELL_BREAK_EVENT, 0);
        this.f_19804_.m_135372_(VISUAL_FLAGS, (byte) 0);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> data) {
        super.m_7350_(data);
        if (SHELL_BREAK_EVENT.equals(data) && this.m_9236_().f_46443_) {
            // Decodes the break event word: bits 2 to 4 give the stage, bits 0 to 1 the face. The
            // sequence counter in the higher bits makes every break a new value, even when face
            // and stage repeat.
            int packed = this.f_19804_.m_135370_(SHELL_BREAK_EVENT);
            int stage = (packed >>> 2) & 7;
            // Stage zero is the initial value and starts no recoil.
            if (stage > 0) {
                clientShellBreakSection = packed & 3;
                clientShellBreakTicks = TORTOISE_SHELL_RECOIL_TICKS;
                clientShellBreakTicksO = TORTOISE_SHELL_RECOIL_TICKS;
            }
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The owl gets m_20242_(true) and a zeroed f_19789_ again on every living tick, not only
        // at construction and load.
        if (kind == BestiaryBeastKind.EMBER_FEATHER_FIRE_OWL && m_6084_()) {
            m_20242_(true);
            this.f_19789_ = 0.0F;
        }
        if (this.m_9236_().f_46443_ && m_6084_()) {
            // Saving the previous value before the countdown gives shellBreakRecoil two tick
            // values to interpolate between.
            clientShellBreakTicksO = clientShellBreakTicks;
            if (clientShellBreakTicks > 0) clientShellBreakTicks--;
            spawnClientParticles();
        }
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // The logic below runs only on the server for a living beast, and not when m_21525_ holds.
        if (this.m_9236_().f_46443_ || !m_6084_() || m_21525_()) return;
        // A daze wipes every running move and returns before the timers, so cooldowns, rat stacks
        // and panic do not count down while dazed.
        if (BeastDazeControl.blocksMoves(this)) {
            cancelMovesForDaze();
            return;
        }
        // Order matters: timers run first so a cooldown that reaches zero is usable this tick, the
        // action countdown runs before passives so a finished move frees the beast, and charge
        // movement runs before the ability choice so chargeTicks can hold off new moves.
        tickTimers();
        tickBurrow();
        tickAction();
        tickResourcesAndPassives();
        tickCharge();
        LivingEntity target = m_5448_();
        // A new ability needs an idle, non-charging beast past melee recovery with a live target
        // that m_142582_ accepts; a projectile reaction this tick replaces the choice.
        if (action() == ACTION_NONE && chargeTicks <= 0 && m_9236_().m_46467_() >= normalAttackRecovery
                && target != null && target.m_6084_() && m_142582_(target) && !reactToIncomingAttack()) {
            chooseAbility(target);
        }
        if (kind == BestiaryBeastKind.SPIRIT_DEVOURING_RAT && target == null) {
            followValuableSpiritItem();
        }
    }

    /** Returns true when an incoming projectile triggered a defensive move. */
    boolean reactToIncomingAttack() {
        long now = m_9236_().m_46467_();
        // Uses the same idle gates as the ability choice, plus a 4-tick throttle that is armed
        // before the projectile lookup, so a check that finds nothing also waits.
        if (action() != ACTION_NONE || chargeTicks > 0 || now < normalAttackRecovery
                || now < nextThreatCheck || BeastDazeControl.blocksMoves(this)) return false;
        nextThreatCheck = now + 4L;
        Entity projectile = NpcCombatReactions.projectile(this);
        if (projectile == null) return false;
        // Distance gates are squared: 16 means within 4 blocks and 36 within 6. The rat builds a
        // damage source from the projectile so it can dash away from it, and the tortoise shells
        // up at any range.
        switch (kind) {
            case SPIRIT_DEVOURING_RAT -> {
                if (cooldowns[1] > 0 || !shadowDodge(m_269291_().m_269104_(projectile, null))) return false;
            }
            case IRON_SCALE_SCORPION -> {
                if (cooldowns[2] > 0 || m_20280_(projectile) > 16.0D) return false;
                armorCounter();
            }
            case WIND_FEATHER_CLIFF_DEER -> {
                if (cooldowns[1] > 0 || m_20280_(projectile) > 16.0D) return false;
                antlerGale();
            }
            case STONE_DEVOURING_TORTOISE -> {
                if (cooldowns[3] > 0) return false;
                defensiveShell();
            }
            case EMBER_FEATHER_FIRE_OWL -> {
                if (cooldowns[3] > 0 || m_20280_(projectile) > 36.0D || resource() < 30) return false;
                heatBurst();
            }
        }
        // Reaching this point means a defensive move has started; each case returns false earlier
        // when its own gate fails.
        return true;
    }

    private void tickTimers() {
        for (int i = 0; i < cooldowns.length; i++) if (cooldowns[i] > 0) cooldowns[i]--;
        if (counterTicks > 0) counterTicks--;
        if (dodgeInvulnerableTicks > 0) dodgeInvulnerableTicks--;
        // Rat stacks reset to zero only on the tick the timeout falls from 1 to 0.
        if (resourceTimeout > 0 && --resourceTimeout == 0 && kind == BestiaryBeastKind.SPIRIT_DEVOURING_RAT) {
            setResource(0);
        }
        if (panicTicks > 0 && --panicTicks == 0) setFlag(FLAG_PANIC, false);
        // Each scorpion plate comes back when its timer runs out; for other kinds the timers count
        // down with no effect.
        for (int i = 0; i < plateTimers.length; i++) if (plateTimers[i] > 0 && --plateTimers[i] == 0
                && kind == BestiaryBeastKind.IRON_SCALE_SCORPION) setArmorSection(i, true);
    }

    private void tickAction() {
        int ticks = this.f_19804_.m_135370_(ACTION_TICKS);
        if (ticks > 0) {
            this.f_19804_.m_135381_(ACTION_TICKS, ticks - 1);
            // When the move ends, the burrowed flag, the tortoise's fortify flag, f_19794_ and
            // m_6842_ are all reset here, so long moves need no cleanup of their own.
            if (ticks == 1) {
                this.f_19804_.m_135381_(ACTION, ACTION_NONE);
                setFlag(FLAG_BURROWED, false);
                if (kind == BestiaryBeastKind.STONE_DEVOURING_TORTOISE) setFlag(FLAG_FORTIFIED, false);
                this.f_19794_ = false;
                this.m_6842_(false);
            }
        }
    }

    private void tickResourcesAndPassives() {
        passiveTicks++;
        switch (kind) {
            case SPIRIT_DEVOURING_RAT -> {
                updateRatValuableDetection();
                // At or below 30 % health, once, the rat panics for 120 ticks, plays the 20-tick
                // enrage clip, gains a 120-tick effect and has its bite held off for at least 40
                // ticks.
                if (!panicTriggered && m_21223_() <= m_21233_() * 0.30F) {
                    panicTriggered = true;
                    panicTicks = 20 * 6;
                    setFlag(FLAG_PANIC, true);
                    startAction(ACTION_ENRAGE, 20);
                    m_7292_(new MobEffectInstance(MobEffects.f_19603_, 20 * 6, 1, false, true));
                    cooldowns[0] = Math.max(cooldowns[0], 40);
                }
                // Full stacks or panic make the rat flee 11 blocks at speed 1.35 while it has a
                // target; m_7327_ also refuses its melee in this state.
                if ((resource() >= 3 || panicTicks > 0) && m_5448_() != null) {
                    fleeFromTarget(11.0D, 1.35D);
                }
            }
            case WIND_FEATHER_CLIFF_DEER -> {
                // Momentum gains 2 per tick while the motion measure is above 0.02 and loses 1
                // otherwise, clamped to 0..100; from zero, 50 moving ticks fill it.
                double speed = m_20184_().m_165925_();
                setResource(resource() + (speed > 0.02D ? 2 : -1), 0, 100);
                // Panic at or below 40 % health lifts momentum to at least 50 and keeps it there
                // for 160 ticks, which holds the 10 % dodge chance in m_6469_ open.
                if (!panicTriggered && m_21223_() <= m_21233_() * 0.40F) {
                    panicTriggered = true;
                    panicTicks = 20 * 8;
                    setFlag(FLAG_PANIC, true);
                    setResource(Math.max(50, resource()), 0, 100);
                    startAction(ACTION_ENRAGE, 24);
                }
                if (panicTicks > 0 && resource() < 50) setResource(50);
                if (panicTicks > 0 && m_5448_() != null) {
                    fleeFromTarget(14.0D, 1.35D);
                }
            }
            case EMBER_FEATHER_FIRE_OWL -> tickOwlHeat();
            default -> { }
        }
        updateDynamicAttributes();
    }

    private void tickOwlHeat() {
        // Heat cycle: reaching 100 starts 120 incandescent ticks; when they end the owl goes cold
        // for 80 ticks and heat resets to 20. Outside both phases, heat rises 1 on every 8th tick
        // while moving and falls 1 on every 20th tick otherwise.
        if (incandescentTicks > 0) {
            incandescentTicks--;
            if (incandescentTicks == 0) {
                setFlag(FLAG_INCANDESCENT, false);
                coldTicks = 20 * 4;
                setFlag(FLAG_COLD, true);
                setResource(20);
            }
        } else if (coldTicks > 0) {
            coldTicks--;
            if (coldTicks == 0) setFlag(FLAG_COLD, false);
        } else if (m_20184_().m_165925_() > 0.015D && passiveTicks % 8 == 0) {
            addResource(1, 100);
        } else if (passiveTicks % 20 == 0) {
            addResource(-1, 100);
        }
        // The check runs after this tick's changes, so heat that moves pushed to 100 during the
        // cold phase starts incandescence as soon as the cold ends.
        if (resource() >= 100 && incandescentTicks <= 0 && coldTicks <= 0) {
            incandescentTicks = 20 * 6;
            setFlag(FLAG_INCANDESCENT, true);
        }
        // Enrage at or below 25 % health fires once: 200 panic ticks, +50 heat and a 30-tick
        // enrage clip.
        if (!enrageTriggered && m_21223_() <= m_21233_() * 0.25F) {
            enrageTriggered = true;
            panicTicks = 20 * 10;
            setFlag(FLAG_PANIC, true);
            addResource(50, 100);
            startAction(ACTION_ENRAGE, 30);
        }
    }

    private void updateDynamicAttributes() {
        var speed = m_21051_(Attributes.f_22279_);
        var armor = m_21051_(Attributes.f_22284_);
        if (speed == null || armor == null) return;
        switch (kind) {
            case SPIRIT_DEVOURING_RAT -> {
                // Rat speed rises 8 % per stack: 3 stacks give 0.38 × 1.24 = 0.4712, and panic
                // raises that to about 0.589.
                double value = 0.38D * (1.0D + resource() * 0.08D);
                if (panicTicks > 0) value *= 1.25D;
                speed.m_22100_(value);
            }
            // Deer speed is ×1.15 at full momentum and ×1.30 in panic; both together give 0.40 ×
            // 1.495 = 0.598.
            case WIND_FEATHER_CLIFF_DEER -> speed.m_22100_(0.40D
                    * (resource() >= 100 ? 1.15D : 1.0D) * (panicTicks > 0 ? 1.30D : 1.0D));
            case STONE_DEVOURING_TORTOISE -> {
                // Each broken tortoise face adds 3 % speed and removes 3 armour; two broken faces
                // give 0.1908 speed and 20 armour.
                int broken = 4 - Integer.bitCount(this.f_19804_.m_135370_(ARMOR_MASK) & 0b1111);
                speed.m_22100_(0.18D * (1.0D + broken * 0.03D));
                armor.m_22100_(26.0D - broken * 3.0D);
            }
            case EMBER_FEATHER_FIRE_OWL -> {
                // Owl speed is ×1.15 when incandescent or ×0.80 when cold, and ×1.20 more in
                // panic; armour drops to 18.7 (85 % of 22) only while the enrage panic lasts.
                double multiplier = hasVisualFlag(FLAG_INCANDESCENT) ? 1.15D
                        : hasVisualFlag(FLAG_COLD) ? 0.80D : 1.0D;
                if (panicTicks > 0) multiplier *= 1.20D;
                speed.m_22100_(0.34D * multiplier);
                armor.m_22100_(enrageTriggered && panicTicks > 0 ? 18.7D : 22.0D);
            }
        }
    }

    private void chooseAbility(LivingEntity target) {
        double distance = m_20270_(target);
        // Branches run in order and only the first whose gates pass fires, so a scorpion that
        // fails its 8 % burrow roll falls through to the 5 % counter, then a coin flip for the
        // sting, then the clamp. The rolls repeat on every idle tick, so a 4 % roll fires after
        // about 25 ticks on average.
        switch (kind) {
            case SPIRIT_DEVOURING_RAT -> {
                if (cooldowns[0] <= 0 && resource() < 3 && distance <= 2.2D) spiritDevouringBite(target);
            }
            case IRON_SCALE_SCORPION -> {
                if (cooldowns[3] <= 0 && m_21223_() > m_21233_() * 0.40F && distance > 7.0D
                        && canBurrowHere() && f_19796_.m_188501_() < 0.08F) burrowAmbush(target);
                else if (cooldowns[2] <= 0 && distance < 4.0D && f_19796_.m_188501_() < 0.05F) armorCounter();
                else if (cooldowns[1] <= 0 && distance <= 3.5D && f_19796_.m_188499_()) tailSting(target);
                else if (cooldowns[0] <= 0 && distance <= 2.3D) pincerClamp(target);
            }
            case WIND_FEATHER_CLIFF_DEER -> {
                if (cooldowns[2] <= 0 && distance > 6.0D && distance < 16.0D) windFeatherScatter(target);
                else if (cooldowns[1] <= 0 && distance <= 4.5D) antlerGale();
                else if (cooldowns[0] <= 0 && distance > 3.5D && distance < 10.0D) cliffLeap(target);
            }
            case STONE_DEVOURING_TORTOISE -> {
                // The slam outranks everything within 5; the shell only rolls below 65 % health.
                if (cooldowns[4] <= 0 && distance <= 5.0D) shellSlam();
                else if (cooldowns[3] <= 0 && m_21223_() < m_21233_() * 0.65F
                        && f_19796_.m_188501_() < 0.04F) defensiveShell();
                else if (cooldowns[2] <= 0 && distance < 8.0D && f_19796_.m_188501_() < 0.05F) earthArmorRising();
                else if (cooldowns[1] <= 0 && distance >= 6.0D && distance <= 17.0D) stonePelletSpit(target);
                else if (cooldowns[0] <= 0 && distance > 2.5D && distance <= 7.0D) profoundArmorCharge(target);
            }
            case EMBER_FEATHER_FIRE_OWL -> {
                // The ascent fires whenever the owl is not at least 2 above the target, so while
                // it is ready the owl climbs before using any other move.
                if (cooldowns[4] <= 0 && m_20186_() < target.m_20186_() + 2.0D) featherAscent();
                else if (cooldowns[3] <= 0 && resource() >= 30 && distance <= 6.5D) heatBurst();
                else if (cooldowns[2] <= 0 && distance <= 5.5D) flameWindSweep();
                else if (cooldowns[1] <= 0 && distance > 5.0D && distance <= 19.0D) emberWindDive(target);
                else if (cooldowns[0] <= 0 && distance <= 23.0D) fireFeatherScatter(target);
            }
        }
    }

    private void spiritDevouringBite(LivingEntity target) {
        // The cooldown and clip start even on a miss. A landed bite drains 8 qi, blocks the
        // victim's qi regeneration for 40 ticks, adds a stack up to 3, and restarts the 240-tick
        // stack timeout.
        cooldowns[0] = 100;
        startAction(ACTION_PRIMARY, 18);
        if (hurtTarget(target, 28.0F, false)) {
            CenterEffectSupport.drainQi(target, 8);
            target.getPersistentData().m_128356_(QI_REGEN_SUPPRESSION_UNTIL, m_9236_().m_46467_() + 40L);
            addResource(1, 3);
            resourceTimeout = 20 * 12;
            m_5496_(SoundEvents.f_11912_, 0.9F, 1.35F);
        }
    }

    private boolean shadowDodge(DamageSource source) {
        // The dash goes sideways: lateral is the away vector turned a quarter turn in the
        // horizontal plane, with a random sign, and dashAlongClearPath drops its small y part.
        // With no source position, the reversed m_20154_ vector serves as away.
        Vec3 away = source.m_7270_() == null
                ? m_20154_().m_82548_() : m_20182_().m_82546_(source.m_7270_()).m_82541_();
        Vec3 lateral = new Vec3(-away.f_82481_, 0.15D, away.f_82479_);
        lateral = lateral.m_82490_(f_19796_.m_188499_() ? 1.0D : -1.0D);
        // Range grows with stacks, 5 blocks with none and 6.5 with three. If the chosen side is
        // blocked the other side is tried, and if both fail no cooldown is spent and no clip
        // plays.
        double distance = 5.0D + resource() * 0.5D;
        if (!dashAlongClearPath(lateral.m_82541_(), distance)
                && !dashAlongClearPath(lateral.m_82548_().m_82541_(), distance)) return false;
        cooldowns[1] = 160;
        startAction(ACTION_SECONDARY, 10);
        // A successful dodge removes the f_19597_ effect, adds a 12-tick f_19596_ effect and opens
        // 4 ticks of invulnerability.
        m_21195_(MobEffects.f_19597_);
        m_7292_(new MobEffectInstance(MobEffects.f_19596_, 12, 1, false, false));
        dodgeInvulnerableTicks = 4;
        return true;
    }

    private void pincerClamp(LivingEntity target) {
        cooldowns[0] = 120;
        startAction(ACTION_PRIMARY, 20);
        // A hit applies a 10-tick effect at amplifier 10 and knocks the target 0.65 horizontally
        // away with a 0.18 lift.
        if (hurtTarget(target, 55.0F, false)) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 10, 10, false, true));
            Vec3 away = target.m_20182_().m_82546_(m_20182_()).m_82541_();
            target.m_5997_(away.f_82479_ * 0.65D, 0.18D, away.f_82481_ * 0.65D);
        }
    }

    private void tailSting(LivingEntity target) {
        cooldowns[1] = 180;
        startAction(ACTION_SECONDARY, 24);
        // A hit applies SHIDU and TECHNIQUE_SLOW for 80 ticks each, with this beast as the source
        // of both.
        if (hurtTarget(target, 42.0F, false)) {
            target.m_147207_(new MobEffectInstance(ModEffects.SHIDU.get(), 20 * 4, 1, false, true, true), this);
            target.m_147207_(new MobEffectInstance(ModEffects.TECHNIQUE_SLOW.get(), 20 * 4, 9, false, true, true), this);
        }
    }

    private void armorCounter() {
        // Only opens the 40-tick counter window and clip; m_6469_ uses it up on the next hit
        // taken.
        cooldowns[2] = 260;
        counterTicks = 40;
        startAction(ACTION_TERTIARY, 40);
    }

    private void burrowAmbush(LivingEntity target) {
        // Starts the 100-tick burrow; tickBurrow runs the entry, hidden travel and emergence, and
        // keeps only the target's UUID, looking it up again each tick.
        cooldowns[3] = 320;
        startAction(ACTION_QUATERNARY, 20 * 5);
        setFlag(FLAG_BURROWED, true);
        m_6842_(false);
        burrowTicks = 20 * 5;
        burrowTargetId = target.m_20148_();
    }

    private void cliffLeap(LivingEntity target) {
        cooldowns[0] = 140;
        startAction(ACTION_PRIMARY, 26);
        Vec3 direction = target.m_20182_().m_82546_(m_20182_()).m_82541_();
        // A full resource bar gives a stronger leap and an impact at the landing point.
        double impulse = resource() >= 100 ? 1.25D : 1.05D;
        m_20334_(direction.f_82479_ * impulse, 0.82D, direction.f_82481_ * impulse);
        f_19812_ = true;
        // The full-bar impact is centred 6 blocks along the leap direction and dealt in the same
        // tick as the take-off, after which the bar empties.
        if (resource() >= 100) {
            setResource(0);
            damageArea(m_20182_().m_82549_(direction.m_82490_(6.0D)), 3.0D, 40.0F, 1.10D, false);
        }
    }

    private void antlerGale() {
        // Removes foreign projectiles within 4 blocks, then deals 85 in a 4-block radius with 1.45
        // knockback.
        cooldowns[1] = 200;
        startAction(ACTION_SECONDARY, 24);
        clearProjectiles(4.0D);
        damageArea(m_20182_(), 4.0D, 85.0F, 1.45D, false);
    }

    private void windFeatherScatter(LivingEntity target) {
        cooldowns[2] = 220;
        startAction(ACTION_TERTIARY, 28);
        // Five feathers, each dealing 24, fan out with spread from 4.0 to 10.0 in steps of 1.5.
        for (int i = 0; i < 5; i++) {
            spawnProjectile(CultivationBeastProjectileEntity.Kind.WIND_FEATHER, target, 24.0F, 1.25F, 4.0F + i * 1.5F);
        }
    }

    private void profoundArmorCharge(LivingEntity target) {
        cooldowns[0] = 160;
        startAction(ACTION_PRIMARY, 28);
        // Only arms the charge; tickCharge then moves along the flattened direction for 9 ticks,
        // and the cleared victim set lets each entity be hit once.
        chargeTicks = 9;
        chargeDirection = target.m_20182_().m_82546_(m_20182_()).m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        chargeVictims.clear();
    }

    private void stonePelletSpit(LivingEntity target) {
        cooldowns[1] = 200;
        startAction(ACTION_SECONDARY, 32);
        // Spread grows from 5.0 to 9.0 across the six pellets.
        for (int i = 0; i < 6; i++) {
            float damage = i >= 4 ? 42.0F : 31.5F;  // the last two pellets hit harder.
            spawnProjectile(CultivationBeastProjectileEntity.Kind.STONE_PELLET, target, damage, 1.05F, 5.0F + i * 0.8F);
        }
    }

    private void earthArmorRising() {
        cooldowns[2] = 280;
        startAction(ACTION_TERTIARY, 30);
        if (m_9236_() instanceof ServerLevel server) {
            LinkedHashMap<BlockPos, BlockState> terrain = new LinkedHashMap<>();
            // Scatters 22 points around the tortoise at radius 2 to 5, with slight angle jitter,
            // each at the heightmap surface. Points where i % 4 == 0 (6 of them) use f_50706_ and
            // the rest f_152551_; points where i % 5 == 0 (5 of them) also stack f_152496_ one
            // block up. Points landing on the same position keep the last state written.
            for (int i = 0; i < 22; i++) {
                double angle = Math.PI * 2.0D * i / 22.0D + f_19796_.m_188500_() * 0.2D;
                double radius = 2.0D + f_19796_.m_188500_() * 3.0D;
                int x = Mth.m_14107_(m_20185_() + Math.cos(angle) * radius);
                int z = Mth.m_14107_(m_20189_() + Math.sin(angle) * radius);
                BlockPos surface = new BlockPos(x, server.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
                terrain.put(surface, (i % 4 == 0 ? Blocks.f_50706_ : Blocks.f_152551_).m_49966_());
                if (i % 5 == 0) terrain.put(surface.m_7494_(), Blocks.f_152496_.m_49966_());
            }
            // Placement runs under the COMPANIONS block-breaking category with this beast as
            // source, and the terrain lasts 140 ticks.
            BlockBreakingSettings.runWithSource(BlockBreakingSettings.Category.COMPANIONS, this,
                    () -> TemporaryTerrainEntity.place(server, terrain, 20 * 7));
            // Every living non-beast within 5 blocks of the bounding box gets a 140-tick effect at
            // amplifier 1.
            for (LivingEntity living : hostileTargets(m_20191_().m_82400_(5.0D))) {
                living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20 * 7, 1, false, true));
            }
        }
    }

    private void defensiveShell() {
        // Fortifies for 60 ticks: m_6469_ then cuts damage to 45 % and zeroes motion on each hit,
        // and melee is refused until tickAction clears the flag.
        cooldowns[3] = 360;
        startAction(ACTION_QUATERNARY, 60);
        setFlag(FLAG_FORTIFIED, true);
        m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20 * 3, 10, false, false));
    }

    private void shellSlam() {
        cooldowns[4] = 320;
        startAction(ACTION_QUINARY, 28);
        // Deals 100 in a 5-block radius with 1.65 knockback, which lifts targets by 0.4125.
        damageArea(m_20182_(), 5.0D, 100.0F, 1.65D, false);
    }

    private void fireFeatherScatter(LivingEntity target) {
        cooldowns[0] = 180;
        startAction(ACTION_PRIMARY, 30);
        // Seven feathers, or nine during the enrage panic, each dealing owlDamage(70), with spread
        // from 6.0 up to 10.2 (or 11.6); the volley also adds 12 heat.
        int count = enrageTriggered && panicTicks > 0 ? 9 : 7;
        for (int i = 0; i < count; i++) {
            spawnProjectile(CultivationBeastProjectileEntity.Kind.FIRE_FEATHER,
                    target, owlDamage(70.0F), 1.35F, 6.0F + i * 0.7F);
        }
        addResource(12, 100);
    }

    private void emberWindDive(LivingEntity target) {
        cooldowns[1] = 240;
        startAction(ACTION_SECONDARY, 32);
        Vec3 direction = target.m_20182_().m_82546_(m_20182_()).m_82541_();
        // Launch speed toward the target is 1.75 at 70 heat or more and 1.58 below. The direct hit
        // (420, or 670 once enraged) and a 3-block splash of 180 centred on the target land in the
        // same tick, then blocks around the target break and 25 heat is added.
        m_20256_(direction.m_82490_(resource() >= 70 ? 1.75D : 1.58D));
        f_19812_ = true;
        hurtTarget(target, owlDamage(enrageTriggered ? 670.0F : 420.0F), true);
        damageArea(target.m_20182_(), 3.0D, owlDamage(180.0F), 1.35D, true);
        if (m_9236_() instanceof ServerLevel server) {
            BeastMoveBlockBreaker.breakSphere(server, this, target.m_20182_(), 3.2D, 2.2D, 64, 12.0F);
        }
        addResource(25, 100);
    }

    private void flameWindSweep() {
        cooldowns[2] = 200;
        if (m_9236_() instanceof ServerLevel server) BeastMoveBlockBreaker.breakSphere(server, this, m_20182_(), 2.8D, 1.8D, 48, 12.0F);
        startAction(ACTION_TERTIARY, 24);
        Vec3 look = m_20154_().m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        for (LivingEntity living : hostileTargets(m_20191_().m_82400_(5.5D))) {
            Vec3 toward = living.m_20182_().m_82546_(m_20182_()).m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
            // A dot product of at least 0.5 keeps targets within 60° of the flattened look
            // direction; each hit target is shoved 1.2 sideways, to the side that sideOfLook
            // reports, with a 0.25 lift.
            if (look.m_82526_(toward) >= 0.50D && hurtTarget(living, owlDamage(240.0F), true)) {
                Vec3 side = new Vec3(-look.f_82481_, 0.0D, look.f_82479_).m_82490_(Math.signum(sideOfLook(living.m_20182_())) * 1.20D);
                living.m_5997_(side.f_82479_, 0.25D, side.f_82481_);
            }
        }
        // The sweep adds 10 heat and strips weak frost from the owl itself.
        addResource(10, 100);
        clearWeakFrost();
    }

    private void heatBurst() {
        cooldowns[3] = 320;
        if (m_9236_() instanceof ServerLevel server) BeastMoveBlockBreaker.breakSphere(server, this, m_20182_(), 4.0D, 2.5D, 96, 12.0F);
        startAction(ACTION_QUATERNARY, 30);
        clearProjectiles(6.0D);
        for (LivingEntity living : hostileTargets(m_20191_().m_82400_(6.0D))) {
            // The squared distance of 36 trims the box query to a 6-block sphere. Each target hit
            // is pushed 1.2 away and gets 60 ticks of EMBER_BURN; the burst then spends the 30
            // heat that both reactToIncomingAttack and chooseAbility require before it.
            if (living.m_20182_().m_82557_(m_20182_()) <= 36.0D && hurtTarget(living, owlDamage(300.0F), true)) {
                Vec3 push = living.m_20182_().m_82546_(m_20182_()).m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
                living.m_5997_(push.f_82479_ * 1.20D, 0.30D, push.f_82481_ * 1.20D);
                living.m_147207_(new MobEffectInstance(ModEffects.EMBER_BURN.get(), 60, 0, false, true, true), this);
            }
        }
        if (m_9236_() instanceof ServerLevel server) {
            server.m_8767_(ParticleTypes.f_123744_, m_20185_(), m_20186_() + 0.5D, m_20189_(), 48, 2.2D, 0.8D, 2.2D, 0.12D);
        }
        addResource(-30, 100);
    }

    private void featherAscent() {
        cooldowns[4] = 280;
        startAction(ACTION_QUINARY, 16);
        // Keeps horizontal motion and sets the upward speed to 1.25; while ACTION_QUINARY runs,
        // m_6469_ rejects f_268524_ damage for the owl.
        m_20334_(m_20184_().f_82479_, 1.25D, m_20184_().f_82481_);
        m_21195_(MobEffects.f_19597_);
        f_19812_ = true;
    }

    private float owlDamage(float base) {
        // Incandescent gives ×1.25, cold ×0.85, otherwise ×1.15 from 70 heat; the enrage panic
        // multiplies by 1.15 again. So a base of 70 while incandescent and enraged gives 70 ×
        // 1.4375 = 100.625.
        double multiplier = hasVisualFlag(FLAG_INCANDESCENT) ? 1.25D
                : hasVisualFlag(FLAG_COLD) ? 0.85D : resource() >= 70 ? 1.15D : 1.0D;
        if (enrageTriggered && panicTicks > 0) multiplier *= 1.15D;
        return (float) (base * multiplier);
    }

    private void tickCharge() {
        if (chargeTicks <= 0) return;
        chargeTicks--;
        // Each tick sets horizontal speed 0.72 along the stored direction and keeps vertical
        // motion.
        m_20334_(chargeDirection.f_82479_ * 0.72D, m_20184_().f_82480_, chargeDirection.f_82481_ * 0.72D);
        f_19812_ = true;
        // Entities in the box inflated by 0.65 are recorded before the hit, so one whose hit fails
        // is not retried during this charge; hit ones take 150 and are thrown 1.5 forward. The
        // charge ends early once f_19862_ is set.
        for (LivingEntity target : hostileTargets(m_20191_().m_82400_(0.65D))) {
            if (chargeVictims.add(target.m_20148_()) && hurtTarget(target, 150.0F, false)) {
                target.m_5997_(chargeDirection.f_82479_ * 1.50D, 0.45D, chargeDirection.f_82481_ * 1.50D);
            }
        }
        if (f_19862_) chargeTicks = 0;
    }

    private void tickBurrow() {
        if (burrowTicks <= 0 || !(m_9236_() instanceof ServerLevel server)) return;
        burrowTicks--;
        // The count starts at 100 and is tested after the decrement, so the entry phase covers
        // values 99 down to 85 and shows dust on even values.
        if (burrowTicks > 20 * 5 - SCORPION_BURROW_ENTRY_TICKS) {
            f_21344_.m_26573_();
            if ((burrowTicks & 1) == 0) {
                BlockState material = m_9236_().m_8055_(m_20183_().m_7495_());
                server.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, material),
                        m_20185_(), m_20186_() + 0.12D, m_20189_(), 8, 0.65D, 0.12D, 0.65D, 0.08D);
            }
            return;
        }
        // After the entry phase the scorpion travels hidden underground.
        if (!m_20145_()) m_6842_(true);
        LivingEntity target = burrowTargetId == null ? null
                : server.m_8791_(burrowTargetId) instanceof LivingEntity living && living.m_6084_() ? living : null;
        // Emerges when the target is gone or dead, when the count reaches 0, or when the target is
        // within 2.5 blocks (6.25 squared); this point is only reached at 84 or below, so the ≤ 88
        // bound always holds here.
        if (target == null || burrowTicks <= 0
                || burrowTicks <= 20 * 5 - SCORPION_BURROW_ENTRY_TICKS + 4 && m_20280_(target) <= 6.25D) {
            emergeFromBurrow(target);
            return;
        }
        // Hidden travel paths toward the target at 0.72 and sheds dust on every 4th tick.
        f_21344_.m_5624_(target, 0.72D);
        if ((burrowTicks & 3) == 0) {
            BlockState material = m_9236_().m_8055_(m_20183_().m_7495_());
            server.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, material),
                    m_20185_(), m_20186_() + 0.08D, m_20189_(), 6, 0.45D, 0.08D, 0.45D, 0.05D);
        }
    }

    private void emergeFromBurrow(LivingEntity target) {
        // Clears the burrow state and plays the 12-tick emerge; a target within 4 blocks takes 60
        // and is thrown 0.8 away with a 0.35 lift, while a lost or distant target means the
        // scorpion just surfaces.
        burrowTicks = 0;
        burrowTargetId = null;
        setFlag(FLAG_BURROWED, false);
        m_6842_(false);
        f_21344_.m_26573_();
        startAction(ACTION_QUATERNARY, 12);
        if (target != null && m_20280_(target) <= 16.0D && hurtTarget(target, 60.0F, false)) {
            Vec3 away = target.m_20182_().m_82546_(m_20182_()).m_82541_();
            target.m_5997_(away.f_82479_ * 0.8D, 0.35D, away.f_82481_ * 0.8D);
        }
    }

    private boolean canBurrowHere() {
        // Burrowing is allowed only when the block below is one of seven listed blocks.
        BlockState ground = m_9236_().m_8055_(m_20183_().m_7495_());
        return ground.m_60713_(Blocks.f_49992_) || ground.m_60713_(Blocks.f_49993_) || ground.m_60713_(Blocks.f_50493_)
                || ground.m_60713_(Blocks.f_50546_) || ground.m_60713_(Blocks.f_50599_) || ground.m_60713_(Blocks.f_152549_)
                || ground.m_60713_(Blocks.f_49994_);
    }

    private boolean dashAlongClearPath(Vec3 horizontal, double requestedDistance) {
        Vec3 unit = horizontal.m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        if (unit.m_82556_() < 1.0E-4D) return false;
        double safeDistance = 0.0D;
        // Probes every 0.25 blocks and stops at the first bad step: an unloaded position, one
        // outside m_6857_, fluid at the feet, no sturdy floor, a dangerous spot, a forcefield in
        // the way, or a collision for the bounding box moved to that point.
        for (double distance = 0.25D; distance <= requestedDistance; distance += 0.25D) {
            Vec3 candidate = m_20182_().m_82549_(unit.m_82490_(distance));
            BlockPos foot = BlockPos.m_274446_(candidate);
            if (!m_9236_().m_46805_(foot) || !m_9236_().m_6857_().m_61937_(foot)
                    || !m_9236_().m_6425_(foot).m_76178_()
                    || !m_9236_().m_8055_(foot.m_7495_()).m_60783_(m_9236_(), foot.m_7495_(), Direction.UP)
                    || CenterEffectSupport.isDangerousPosition(this, candidate)
                    || CenterEffectSupport.isForcefieldRouteBlocked(this, m_20182_(), candidate)
                    || !m_9236_().m_45756_(this, m_20191_().m_82383_(unit.m_82490_(distance)))) break;
            safeDistance = distance;
        }
        // Less than 1 block of clear path counts as failure and the beast does not move. For
        // example, 6.5 requested with a wall at 2.75 moves 2.5 blocks, reports the dash, and adds
        // a 0.32 drift in the same direction.
        if (safeDistance < 1.0D) return false;
        Vec3 from = m_20182_();
        m_6021_(m_20185_() + unit.f_82479_ * safeDistance, m_20186_(), m_20189_() + unit.f_82481_ * safeDistance);
        CombatFeedbackEvents.dashTravel(this, from, m_20182_(), 0.45F);
        m_20256_(unit.m_82490_(0.32D));
        f_19812_ = true;
        return true;
    }

    private void fleeFromTarget(double distance, double speed) {
        LivingEntity target = m_5448_();
        // Repaths only on every 4th passive tick, toward a point the given distance away plus a
        // random sideways offset of up to 2 blocks either way; a target exactly on the beast makes
        // it use the reversed m_20154_ vector.
        if (target == null || passiveTicks % 4 != 0) return;
        Vec3 away = m_20182_().m_82546_(target.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        if (away.m_82556_() < 1.0E-4D) away = m_20154_().m_82548_();
        Vec3 side = new Vec3(-away.f_82481_, 0.0D, away.f_82479_).m_82490_((f_19796_.m_188500_() - 0.5D) * 4.0D);
        Vec3 destination = m_20182_().m_82549_(away.m_82490_(distance)).m_82549_(side);
        f_21344_.m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_, speed);
        m_21561_(false);
    }

    private void updateRatValuableDetection() {
        // Every 10 ticks, finds the nearest living player within 22 blocks who passes the m_5833_
        // check and carries a valuable item.
        if (passiveTicks % 10 != 0) return;
        Player nearest = null;
        double nearestDistance = 22.0D * 22.0D;
        for (Player player : m_9236_().m_6443_(Player.class, m_20191_().m_82400_(22.0D),
                candidate -> candidate.m_6084_() && !candidate.m_5833_() && carriesValuableSpiritItem(candidate))) {
            double distance = m_20280_(player);
            if (distance < nearestDistance) { nearestDistance = distance; nearest = player; }
        }
        // That player becomes the target only if there is none or they are nearer than the current
        // one; switching also tries the sniff clip and shows a few particles.
        if (nearest != null && (m_5448_() == null || nearestDistance < m_20280_(m_5448_()))) {
            startRatScentAnimation();
            m_6710_(nearest);
            if (m_9236_() instanceof ServerLevel server) server.m_8767_(ParticleTypes.f_123748_,
                    m_20185_(), m_20188_(), m_20189_(), 3, 0.12D, 0.08D, 0.12D, 0.01D);
        }
    }

    private void startRatScentAnimation() {
        // Scent never replaces an active move.
        if (kind == BestiaryBeastKind.SPIRIT_DEVOURING_RAT && cooldowns[2] <= 0 && action() == ACTION_NONE) {
            // Stops navigation and plays a 20-tick sniff, using cooldown slot 2, which no other
            // rat move uses.
            f_21344_.m_26573_();
            startAction(ACTION_TERTIARY, 20);
            cooldowns[2] = 100;
        }
    }

    private static boolean carriesValuableSpiritItem(Player player) {
        for (ItemStack stack : player.m_20158_()) {
            if (stack.m_41619_()) continue;
            String path = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).m_135815_();
            // An item counts if its registry path ends in spirit_stone, contains pill, or is a
            // purity material priced at 100 or more; the first match returns.
            if (path.endsWith("spirit_stone") || path.contains("pill")
                    || ForgingSystem.isPurityMaterial(stack) && SystemShopPrices.price(stack) >= 100) return true;
        }
        return false;
    }

    private void clearWeakFrost() {
        // Only amplifier-0 FROZEN and FROZEN_QI are removed, so stronger frost stays; m_146917_(0)
        // runs only while m_146888_ is below m_146891_.
        MobEffectInstance frozen = m_21124_(ModEffects.FROZEN.get());
        if (frozen != null && frozen.m_19564_() <= 0) m_21195_(ModEffects.FROZEN.get());
        MobEffectInstance frozenQi = m_21124_(ModEffects.FROZEN_QI.get());
        if (frozenQi != null && frozenQi.m_19564_() <= 0) m_21195_(ModEffects.FROZEN_QI.get());
        if (m_146888_() < m_146891_()) m_146917_(0);
    }

    private void spawnProjectile(CultivationBeastProjectileEntity.Kind projectileKind,
            LivingEntity target, float damage, float speed, float spread) {
        if (!(m_9236_() instanceof ServerLevel server)) return;
        CultivationBeastProjectileEntity projectile = ModEntities.CULTIVATION_BEAST_PROJECTILE.get().m_20615_(server);
        if (projectile == null) return;
        projectile.configure(this, projectileKind, damage);
        // Starts 0.12 below the m_20188_ height and aims at the centre of the target's bounding
        // box, passing speed and spread on to m_6686_.
        projectile.m_6034_(m_20185_(), m_20188_() - 0.12D, m_20189_());
        Vec3 aim = target.m_20191_().m_82399_().m_82546_(projectile.m_20182_());
        projectile.m_6686_(aim.f_82479_, aim.f_82480_, aim.f_82481_, speed, spread);
        server.m_7967_(projectile);
    }

    private void damageArea(Vec3 center, double radius, float damage, double knockback, boolean fire) {
        // The box query is trimmed to a true sphere by squared distance; damage always uses the
        // magic source, and the fire flag only adds ignition and a different particle.
        for (LivingEntity target : hostileTargets(new AABB(center, center).m_82400_(radius))) {
            if (target.m_20182_().m_82557_(center) > radius * radius) continue;
            if (hurtTarget(target, damage, true)) {
                Vec3 push = target.m_20182_().m_82546_(center).m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
                // Knockback is horizontal from the centre with a lift of min(0.5, k / 4): 1.45
                // gives 0.3625, 1.10 gives 0.275, and 2.0 or more caps at 0.5.
                target.m_5997_(push.f_82479_ * knockback, Math.min(0.5D, knockback * 0.25D), push.f_82481_ * knockback);
                if (fire) GameApi.igniteForSeconds(target, 3.0F);
            }
        }
        if (m_9236_() instanceof ServerLevel server) {
            server.m_8767_(fire ? ParticleTypes.f_123744_ : ParticleTypes.f_123796_, center.f_82479_, center.f_82480_ + 0.25D,
                    center.f_82481_, 28, radius * 0.35D, 0.35D, radius * 0.35D, 0.08D);
        }
    }

    private List<LivingEntity> hostileTargets(AABB box) {
        // Matches every living entity except this one and any bestiary beast, so area, sweep and
        // charge hits skip other beasts.
        return m_9236_().m_6443_(LivingEntity.class, box,
                target -> target.m_6084_() && target != this && !(target instanceof CultivationBestiaryBeastEntity));
    }

    private boolean hurtTarget(LivingEntity target, float damage, boolean magic) {
        // A null or dead target returns false without damage; magic picks the m_269104_ source
        // with this beast as both arguments, otherwise m_269333_.
        return target != null && target.m_6084_() && target.m_6469_(
                magic ? m_269291_().m_269104_(this, this) : m_269291_().m_269333_(this), damage);
    }

    private void clearProjectiles(double radius) {
        // Removes any projectile in range not owned by this beast, whoever fired it.
        for (Projectile projectile : m_9236_().m_6443_(Projectile.class,
                m_20191_().m_82400_(radius), candidate -> candidate.m_19749_() != this)) {
            projectile.m_146870_();
        }
    }

    private double sideOfLook(Vec3 point) {
        Vec3 look = m_20154_().m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        Vec3 toward = point.m_82546_(m_20182_()).m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        // Y part of the cross product of the flat look and the flat direction to the point; its
        // sign says which side of the look line the point is on, and it is zero straight ahead or
        // behind.
        return look.f_82479_ * toward.f_82481_ - look.f_82481_ * toward.f_82479_;
    }

    private void followValuableSpiritItem() {
        // Every 20 ticks, and only while m_26572_ is false, the rat picks the nearest purity
        // material item entity within 22 blocks.
        if (passiveTicks % 20 != 0 || f_21344_.m_26572_()) return;
        ItemEntity nearest = null;
        double distance = 22.0D * 22.0D;
        for (ItemEntity item : m_9236_().m_6443_(ItemEntity.class, m_20191_().m_82400_(22.0D),
                item -> !item.m_32055_().m_41619_() && ForgingSystem.isPurityMaterial(item.m_32055_()))) {
            double current = m_20280_(item);
            if (current < distance) { distance = current; nearest = item; }
        }
        if (nearest != null) {
            // With the scent cooldown ready, the sniff plays first and pathing waits until a later
            // check; otherwise an idle rat paths to the item at 1.15.
            if (cooldowns[2] <= 0 && action() == ACTION_NONE) { startRatScentAnimation(); return; }
            if (action() == ACTION_NONE) {
                f_21344_.m_5624_(nearest, 1.15D);
            }
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Client-side calls and amounts of zero or less skip all beast rules.
        if (m_9236_().f_46443_ || amount <= 0.0F) return super.m_6469_(source, amount);
        // During post-dodge invulnerability, only sources in the f_268738_ tag get through.
        if (dodgeInvulnerableTicks > 0 && !source.m_269533_(DamageTypeTags.f_268738_)) return false;
        if (kind == BestiaryBeastKind.EMBER_FEATHER_FIRE_OWL && action() == ACTION_QUINARY
                && source.m_269533_(DamageTypeTags.f_268524_)) return false;
        Entity attacker = source.m_7639_();
        if (attacker instanceof LivingEntity livingAttacker) m_6710_(livingAttacker);
        boolean scorpionCounterTriggered = false;
        boolean movesBlocked = BeastDazeControl.blocksMoves(this);

        // With slot 1 ready, the rat tries to dodge any f_268524_ source, and other sources 18 %
        // of the time; a successful dash cancels the hit.
        if (!movesBlocked && kind == BestiaryBeastKind.SPIRIT_DEVOURING_RAT && cooldowns[1] <= 0
                && (source.m_269533_(DamageTypeTags.f_268524_) || f_19796_.m_188501_() < 0.18F)) {
            if (shadowDodge(source)) return false;
        }
        if (!movesBlocked && kind == BestiaryBeastKind.WIND_FEATHER_CLIFF_DEER && source.m_269533_(DamageTypeTags.f_268524_)) {
            // Deer dodge chance against f_268524_ sources is 10 % at 50 momentum or more, plus 15
            // % in panic, at most 25 %.
            float dodgeChance = resource() >= 50 ? 0.10F : 0.0F;
            if (panicTicks > 0) dodgeChance += 0.15F;
            if (f_19796_.m_188501_() < dodgeChance) return false;
        }
        // The owl takes 70 % from sources in the f_268745_ tag.
        if (kind == BestiaryBeastKind.EMBER_FEATHER_FIRE_OWL && source.m_269533_(DamageTypeTags.f_268745_)) amount *= 0.70F;

        if (kind == BestiaryBeastKind.IRON_SCALE_SCORPION) {
            // An intact scorpion plate on the hit side cuts damage to 75 %; 25 or more after that
            // cut, or any f_268415_ source, strips the plate for 100 ticks. Raw 40 on an intact
            // front plate becomes 30 and breaks the plate; an open counter then halves it to 15,
            // and the attacker takes 20 and is thrown 1.4 away.
            int section = directionalSection(source, 3);
            if (section >= 0 && hasArmorSection(section)) amount *= 0.75F;
            if (section >= 0 && (amount >= 25.0F || source.m_269533_(DamageTypeTags.f_268415_))) {
                setArmorSection(section, false);
                plateTimers[section] = 100;
            }
            if (!movesBlocked && counterTicks > 0) {
                counterTicks = 0;
                scorpionCounterTriggered = true;
                amount *= 0.50F;
                if (attacker instanceof LivingEntity livingAttacker) {
                    livingAttacker.m_6469_(m_269291_().m_269333_(this), 20.0F);
                    Vec3 away = livingAttacker.m_20182_().m_82546_(m_20182_()).m_82541_();
                    livingAttacker.m_5997_(away.f_82479_ * 1.4D, 0.35D, away.f_82481_ * 1.4D);
                }
            }
        }
        if (kind == BestiaryBeastKind.STONE_DEVOURING_TORTOISE) {
            // The fortify cut comes first, then an intact face adds the reduced amount to its
            // shell counter, capped at 140, while the same amount still goes on to health; a hit
            // on a broken face takes 15 % more.
            if (hasVisualFlag(FLAG_FORTIFIED)) {
                amount *= 0.45F;
                m_20256_(Vec3.f_82478_);
            }
            int section = directionalSection(source, 4);
            if (section >= 0 && hasArmorSection(section)) {
                // Crossing one or more stages sends a single event with the new stage: one
                // 80-damage hit from 0 goes straight to stage 2 (80 × 4 / 140 = 2.28).
                int oldStage = tortoiseShellFractureStage(shellDamage[section]);
                shellDamage[section] = Math.min(TORTOISE_SHELL_DURABILITY, shellDamage[section] + amount);
                syncTortoiseShellDamage(section);
                int newStage = tortoiseShellFractureStage(shellDamage[section]);
                if (newStage > oldStage) emitTortoiseShellFracture(section, newStage);
                // At 140 the face's bit is cleared, which updateDynamicAttributes turns into more
                // speed and less armour.
                if (shellDamage[section] >= TORTOISE_SHELL_DURABILITY) setArmorSection(section, false);
            } else if (section >= 0) {
                amount *= 1.15F;
            }
        }
        // After the superclass applies damage, a living scorpion plays the 8-tick counter clip if
        // a counter fired, otherwise a 7-tick hurt clip when damaged and idle; a damaged, idle rat
        // or deer plays its own 7-tick hurt clip.
        boolean damaged = super.m_6469_(source, amount);
        if (m_6084_() && kind == BestiaryBeastKind.IRON_SCALE_SCORPION) {
            if (scorpionCounterTriggered) startAction(ACTION_QUINARY, 8);
            else if (damaged && action() == ACTION_NONE) startAction(ACTION_ENRAGE, 7);
        }
        if (damaged && m_6084_() && kind == BestiaryBeastKind.SPIRIT_DEVOURING_RAT && action() == ACTION_NONE) {
            startAction(ACTION_QUATERNARY, 7);
        }
        if (damaged && m_6084_() && kind == BestiaryBeastKind.WIND_FEATHER_CLIFF_DEER
                && action() == ACTION_NONE) startAction(ACTION_QUINARY, 7);
        return damaged;
    }

    @Override
    public boolean m_7327_(Entity target) {
        if (BeastDazeControl.blocksMoves(this)) return false;
        // Melee is refused during a move, while fortified, while charging, or before recovery
        // ends.
        if (action() != ACTION_NONE || hasVisualFlag(FLAG_FORTIFIED)
                || chargeTicks > 0 || m_9236_().m_46467_() < normalAttackRecovery) return false;
        // A fleeing rat (full stacks or panic) refuses melee unless f_19862_ is set.
        if (kind == BestiaryBeastKind.SPIRIT_DEVOURING_RAT
                && (resource() >= 3 || panicTicks > 0) && !f_19862_) return false;
        boolean hit = super.m_7327_(target);
        // Recovery is set after every attempt, hit or miss, so the next melee or ability waits 10
        // ticks.
        normalAttackRecovery = m_9236_().m_46467_() + 10L;
        if (hit && kind == BestiaryBeastKind.WIND_FEATHER_CLIFF_DEER) startAction(ACTION_QUATERNARY, 12);
        return hit;
    }

    /** Four sections: 0 front, 1 right, 2 back, 3 left; three sections: 0 front, 1 and 2 the flanks. */
    private int directionalSection(DamageSource source, int sectionCount) {
        // No source position gives -1, so no section is affected; a source within 0.1 blocks
        // horizontally counts as the front.
        Vec3 origin = source.m_7270_();
        if (origin == null) return -1;
        Vec3 local = origin.m_82546_(m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        if (local.m_82556_() < 0.01D) return 0;
        if (sectionCount == 4) {
            // Compares the attack direction with forward and right vectors built from the yaw, and
            // the larger absolute dot product wins: an attack 30° right of forward has forward
            // 0.87 over right 0.5, so it hits section 0.
            double yaw = m_146908_() * 0.017453292F;
            Vec3 forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
            Vec3 right = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
            Vec3 direction = local.m_82541_();
            double forwardDot = direction.m_82526_(forward);
            double rightDot = direction.m_82526_(right);
            if (Math.abs(forwardDot) >= Math.abs(rightDot)) return forwardDot >= 0.0D ? 0 : 2;
            return rightDot >= 0.0D ? 1 : 3;
        }
        // Turns the direction into an angle relative to the yaw, wrapped to -180..180; within 60°
        // either side is the front, positive angles give section 1 and negative ones section 2.
        double relative = Mth.m_14136_(local.f_82481_, local.f_82479_) * 180.0D / 3.1415927F - 90.0D - m_146908_();
        float wrapped = Mth.m_14177_((float) relative);
        if (sectionCount == 3) {
            if (Math.abs(wrapped) <= 60.0F) return 0;
            return wrapped > 0.0F ? 1 : 2;
        }
        return Mth.m_14143_((Mth.m_14177_(wrapped) + 180.0F) / 90.0F) & 3;
    }

    private void startAction(byte action, int ticks) {
        // A daze blocks new moves, and the tick count is at least 1, so tickAction always gets a
        // final tick to clear the move.
        if (BeastDazeControl.blocksMoves(this)) return;
        this.f_19804_.m_135381_(ACTION, action);
        this.f_19804_.m_135381_(ACTION_TICKS, Math.max(1, ticks));
    }

    private void cancelMovesForDaze() {
        // Resets every move-linked state (action, charge, burrow, counter and dodge windows),
        // stops navigation and zeroes horizontal motion while keeping vertical speed.
        this.f_19804_.m_135381_(ACTION, ACTION_NONE);
        this.f_19804_.m_135381_(ACTION_TICKS, 0);
        chargeTicks = 0;
        chargeDirection = Vec3.f_82478_;
        chargeVictims.clear();
        burrowTicks = 0;
        burrowTargetId = null;
        counterTicks = 0;
        dodgeInvulnerableTicks = 0;
        setFlag(FLAG_BURROWED, false);
        setFlag(FLAG_FORTIFIED, false);
        f_19794_ = false;
        m_6842_(false);
        m_21573_().m_26573_();
        Vec3 movement = m_20184_();
        m_20334_(0.0D, movement.f_82480_, 0.0D);
    }

    private void setResource(int value) {
        // Rat stacks clamp to 0..3 and every other kind's resource to 0..100.
        setResource(value, 0, kind == BestiaryBeastKind.SPIRIT_DEVOURING_RAT ? 3 : 100);
    }

    private void setResource(int value, int minimum, int maximum) {
        this.f_19804_.m_135381_(RESOURCE, Mth.m_14045_(value, minimum, maximum));
    }

    /**
     * The caller passes the maximum; the owl's heat moves always pass 100.
     */
    private void addResource(int amount, int maximum) {
        setResource(resource() + amount, 0, maximum);
    }

    private void setArmorSection(int section, boolean armored) {
        int mask = this.f_19804_.m_135370_(ARMOR_MASK);
        this.f_19804_.m_135381_(ARMOR_MASK, armored ? mask | (1 << section) : mask & ~(1 << section));
    }

    private static int tortoiseShellFractureStage(float damage) {
        // Stage = floor(damage × 4 / 140), clamped to 0..4: 34 gives 0, 35 gives 1, 139 gives 3
        // and 140 gives 4.
        return Mth.m_14045_(Mth.m_14143_(damage * TORTOISE_SHELL_FRACTURE_STAGES / TORTOISE_SHELL_DURABILITY),
                0, TORTOISE_SHELL_FRACTURE_STAGES);
    }

    private void syncTortoiseShellDamage(int section) {
        int shift = section * 8;
        // Scales to a byte with rounding: 70 damage gives round(127.5) = 128, which
        // shellDamageProgress reads back as about 0.502. Masking keeps the other faces' bytes.
        int encoded = Mth.m_14045_(Math.round(shellDamage[section] * 255.0F / TORTOISE_SHELL_DURABILITY), 0, 255);
        int packed = this.f_19804_.m_135370_(SHELL_DAMAGE_PACKED);
        this.f_19804_.m_135381_(SHELL_DAMAGE_PACKED, (packed & ~(255 << shift)) | (encoded << shift));
    }

    private void emitTortoiseShellFracture(int section, int stage) {
        int old = this.f_19804_.m_135370_(SHELL_BREAK_EVENT);
        // The sequence counts in the top 27 bits above the 3 stage bits and 2 face bits, wrapping
        // to zero after 0x7FFFFFF.
        int sequence = ((old >>> 5) + 1) & 0x7FF_FFFF;
        this.f_19804_.m_135381_(SHELL_BREAK_EVENT, (sequence << 5) | ((stage & 7) << 2) | (section & 3));

        // Stage 4, where the face is gone, uses a louder, lower sound and heavier bursts; lower
        // stages scale with the stage, so stage 2 gives 15 block particles and 5 of the second
        // type.
        boolean major = stage >= TORTOISE_SHELL_FRACTURE_STAGES;
        m_5496_(major ? SoundEvents.f_144108_ : SoundEvents.f_144110_,
                major ? 1.35F : 0.85F, major ? 0.72F : 0.88F + stage * 0.05F);
        if (m_9236_() instanceof ServerLevel server) {
            Vec3 center = tortoiseShellSectionCenter(section);
            BlockState material = major ? Blocks.f_50706_.m_49966_()
                    : Blocks.f_152559_.m_49966_();
            int count = major ? 34 : 7 + stage * 4;
            server.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, material),
                    center.f_82479_, center.f_82480_, center.f_82481_, count,
                    major ? 0.55D : 0.32D, major ? 0.36D : 0.22D, major ? 0.55D : 0.32D,
                    major ? 0.16D : 0.09D);
            server.m_8767_(ParticleTypes.f_123762_, center.f_82479_, center.f_82480_, center.f_82481_,
                    major ? 12 : 3 + stage, 0.35D, 0.22D, 0.35D, 0.025D);
        }
    }

    private Vec3 tortoiseShellSectionCenter(int section) {
        // A point 0.95 out from the body toward the face and 1.05 up, using the same forward and
        // right vectors as directionalSection.
        double yaw = m_146908_() * 0.017453292F;
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        Vec3 right = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        Vec3 face = switch (section) {
            case 0 -> forward;
            case 1 -> right;
            case 2 -> forward.m_82548_();
            case 3 -> right.m_82548_();
            default -> Vec3.f_82478_;
        };
        return m_20182_().m_82549_(face.m_82490_(0.95D)).m_82520_(0.0D, 1.05D, 0.0D);
    }

    private void setFlag(int flag, boolean enabled) {
        // Reading the byte as unsigned keeps the value non-negative before the bit work; all five
        // flags fit below bit 7 anyway.
        int value = Byte.toUnsignedInt(this.f_19804_.m_135370_(VISUAL_FLAGS));
        value = enabled ? value | flag : value & ~flag;
        this.f_19804_.m_135381_(VISUAL_FLAGS, (byte) value);
    }

    private void spawnClientParticles() {
        // Runs every third tick on the client: rats show particles only with stacks, deer from 50
        // momentum, tortoises while fortified, and the owl switches particle type when
        // incandescent.
        if (f_19797_ % 3 != 0) return;
        switch (kind) {
            case SPIRIT_DEVOURING_RAT -> {
                if (resource() > 0) m_9236_().m_7106_(ParticleTypes.f_123748_,
                        m_20208_(0.7D), m_20187_(), m_20262_(0.7D), 0.0D, 0.015D, 0.0D);
            }
            case IRON_SCALE_SCORPION -> m_9236_().m_7106_(ParticleTypes.f_175834_,
                    m_20208_(0.90D), m_20186_() + 0.40D, m_20262_(0.90D), 0.0D, 0.01D, 0.0D);
            case WIND_FEATHER_CLIFF_DEER -> {
                if (resource() >= 50) m_9236_().m_7106_(ModParticles.METHOD_QI_WIND.get(),
                        m_20208_(0.80D), m_20187_(), m_20262_(0.80D), 0.0D, 0.02D, 0.0D);
            }
            case STONE_DEVOURING_TORTOISE -> {
                if (hasVisualFlag(FLAG_FORTIFIED)) m_9236_().m_7106_(new BlockParticleOption(ParticleTypes.f_123794_,
                        Blocks.f_152550_.m_49966_()), m_20208_(1.0D), m_20186_() + 0.40D,
                        m_20262_(1.0D), 0.0D, 0.03D, 0.0D);
            }
            case EMBER_FEATHER_FIRE_OWL -> m_9236_().m_7106_(hasVisualFlag(FLAG_INCANDESCENT)
                    ? ParticleTypes.f_123744_ : ParticleTypes.f_175834_, m_20208_(1.5D), m_20187_(),
                    m_20262_(1.5D), 0.0D, 0.03D, 0.0D);
            default -> { }
        }
    }

    /**
     * The owl returns true here whatever the superclass says.
     */
    @Override public boolean m_5825_() { return kind == BestiaryBeastKind.EMBER_FEATHER_FIRE_OWL || super.m_5825_(); }

    @Override
    public void m_7380_(CompoundTag tag) {
        // Action, charge, burrow, counter, plate timers and the stack timeout are not written; the
        // packed shell bytes are rebuilt from ShellDamage on read.
        super.m_7380_(tag);
        tag.m_128405_("BestiaryResource", resource());
        tag.m_128405_("BestiaryArmorMask", this.f_19804_.m_135370_(ARMOR_MASK));
        tag.m_128344_("BestiaryFlags", this.f_19804_.m_135370_(VISUAL_FLAGS));
        tag.m_128379_("PanicTriggered", panicTriggered);
        tag.m_128379_("EnrageTriggered", enrageTriggered);
        tag.m_128405_("PanicTicks", panicTicks);
        tag.m_128405_("IncandescentTicks", incandescentTicks);
        tag.m_128405_("ColdTicks", coldTicks);
        tag.m_128405_("DodgeInvulnerableTicks", dodgeInvulnerableTicks);
        for (int i = 0; i < cooldowns.length; i++) tag.m_128405_("Cooldown" + i, cooldowns[i]);
        for (int i = 0; i < shellDamage.length; i++) tag.m_128350_("ShellDamage" + i, shellDamage[i]);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        setResource(tag.m_128451_("BestiaryResource"));
        // A missing mask means all four sections are intact, and a present one is trimmed to four
        // bits.
        this.f_19804_.m_135381_(ARMOR_MASK, tag.m_128441_("BestiaryArmorMask")
                ? tag.m_128451_("BestiaryArmorMask") & 0b1111 : 0b1111);
        this.f_19804_.m_135381_(VISUAL_FLAGS, tag.m_128445_("BestiaryFlags"));
        panicTriggered = tag.m_128471_("PanicTriggered");
        enrageTriggered = tag.m_128471_("EnrageTriggered");
        panicTicks = Math.max(0, tag.m_128451_("PanicTicks"));
        incandescentTicks = Math.max(0, tag.m_128451_("IncandescentTicks"));
        coldTicks = Math.max(0, tag.m_128451_("ColdTicks"));
        dodgeInvulnerableTicks = Math.max(0, tag.m_128451_("DodgeInvulnerableTicks"));
        // The stack timeout is not saved, so a rat that holds stacks starts a fresh one.
        if (kind == BestiaryBeastKind.SPIRIT_DEVOURING_RAT && resource() > 0) resourceTimeout = 20 * 12;
        burrowTicks = 0;
        burrowTargetId = null;
        for (int i = 0; i < cooldowns.length; i++) cooldowns[i] = Math.max(0, tag.m_128451_("Cooldown" + i));
        for (int i = 0; i < shellDamage.length; i++) {
            shellDamage[i] = Mth.m_14036_(tag.m_128457_("ShellDamage" + i), 0.0F, TORTOISE_SHELL_DURABILITY);
            // A missing tortoise plate always counts as fully worn down.
            if (kind == BestiaryBeastKind.STONE_DEVOURING_TORTOISE && !hasArmorSection(i)) {
                shellDamage[i] = TORTOISE_SHELL_DURABILITY;
            }
            syncTortoiseShellDamage(i); // Refresh the packed client field.
        }
        // Any running move is dropped on load: ACTION, m_6842_, f_19794_ and the tortoise's
        // fortify flag reset, and the owl gets m_20242_(true) again.
        this.f_19804_.m_135381_(ACTION, ACTION_NONE);
        this.f_19804_.m_135381_(ACTION_TICKS, 0);
        m_6842_(false);
        f_19794_ = false;
        if (kind == BestiaryBeastKind.STONE_DEVOURING_TORTOISE) setFlag(FLAG_FORTIFIED, false);
        if (kind == BestiaryBeastKind.EMBER_FEATHER_FIRE_OWL) m_20242_(true);
        // Reapplies speed and armour from the loaded resource, mask, flags and panic ticks.
        updateDynamicAttributes();
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller, main, with 3-tick transitions, builds clip names as animation.<kind
        // id>.<clip>; death holds its last frame, an active move plays once, and otherwise idle or
        // a movement clip loops.
        controllers.add(new AnimationController<>(this, "main", 3, state -> {
            String prefix = "animation." + kind.id() + ".";
            if (m_21224_()) return state.setAndContinue(RawAnimation.begin().thenPlayAndHold(prefix + "death"));
            String action = switch (action()) {
                case ACTION_PRIMARY -> "primary";
                case ACTION_SECONDARY -> "secondary";
                // Generic ids are renamed per kind; for example, ACTION_QUATERNARY plays burrow or
                // emerge for the scorpion depending on FLAG_BURROWED, and ACTION_ENRAGE plays
                // panic for the deer.
                case ACTION_TERTIARY -> kind == BestiaryBeastKind.SPIRIT_DEVOURING_RAT ? "sniff" : "tertiary";
                case ACTION_QUATERNARY -> kind == BestiaryBeastKind.SPIRIT_DEVOURING_RAT ? "hurt"
                        : kind == BestiaryBeastKind.IRON_SCALE_SCORPION
                        ? (hasVisualFlag(FLAG_BURROWED) ? "burrow" : "emerge")
                        : kind == BestiaryBeastKind.WIND_FEATHER_CLIFF_DEER ? "horn_strike" : "quaternary";
                case ACTION_QUINARY -> kind == BestiaryBeastKind.IRON_SCALE_SCORPION ? "counter_hit"
                        : kind == BestiaryBeastKind.WIND_FEATHER_CLIFF_DEER ? "hurt" : "quinary";
                case ACTION_ENRAGE -> kind == BestiaryBeastKind.IRON_SCALE_SCORPION ? "hurt"
                        : kind == BestiaryBeastKind.WIND_FEATHER_CLIFF_DEER ? "panic" : "enrage";
                default -> null;
            };
            if (action != null) return state.setAndContinue(RawAnimation.begin().thenPlay(prefix + action));
            if (!state.isMoving()) return state.setAndContinue(RawAnimation.begin().thenLoop(prefix + "idle"));
            String move;
            // The owl always plays fly; other kinds run while FLAG_PANIC is set, the rat at full
            // stacks, the deer above 0.012 on the motion measure, and the scorpion when m_5912_
            // holds; otherwise they walk.
            if (kind == BestiaryBeastKind.EMBER_FEATHER_FIRE_OWL) move = "fly";
            else if (hasVisualFlag(FLAG_PANIC)
                    || kind == BestiaryBeastKind.SPIRIT_DEVOURING_RAT && resource() >= 3
                    || kind == BestiaryBeastKind.WIND_FEATHER_CLIFF_DEER
                    && m_20184_().m_165925_() > 0.012D
                    || kind == BestiaryBeastKind.IRON_SCALE_SCORPION && m_5912_()) move = "run";
            else move = "walk";
            return state.setAndContinue(RawAnimation.begin().thenLoop(prefix + move));
        }));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return animationCache; }

}
