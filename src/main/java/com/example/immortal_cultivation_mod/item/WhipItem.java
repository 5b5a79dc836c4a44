/*
 * Implements a whip weapon whose normal attack releases a Qi line entity and whose heavy attack
 * damages and launches every visible target in a forward cone, then breaks tagged blocks in a
 * matching cone. Combo stacks, the combo expiry tick and the animation flags live in the player's
 * persistent data. finishAttack advances them, comboDamageMultiplier reads them, and tickCombo,
 * run each player tick, expires them. Each heavy hit records a WallImpact in a shared map keyed by
 * target UUID, and tickWallImpact, run per target tick, turns a later horizontal collision into
 * bonus damage and a stun. Animations are triggered from the server on the GeckoLib "main"
 * controller, alternating A and B variants.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.WeaponQiSlashEntity;
import com.example.immortal_cultivation_mod.forgecompat.AttributeBridge;
import com.example.immortal_cultivation_mod.forgecompat.AttributeItemProperties;
import com.example.immortal_cultivation_mod.forgecompat.AttributeSwordItem;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.particle.MethodQiParticleEffects;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Whip that fires Qi lines and, on heavy attacks, launches targets and breaks weak blocks in a cone. */
public class WhipItem extends AttributeSwordItem implements GeoItem {

    /**
     * Distances in blocks. The normal range goes to the Qi line release, and the heavy range
     * bounds the target cone, the block cone and the particle fan.
     */
    private static final double NORMAL_RANGE = 8.0;
    private static final double HEAVY_RANGE = 16.0;

    /**
     * Ticks after the last resource-consuming attack during which stacks are kept; 40 ticks is two
     * seconds at the standard 20 ticks per second.
     */
    private static final int COMBO_WINDOW_TICKS = 40;

    /**
     * At the cap, damage is multiplied by 1.5 and attack speed gets a 0.25 multiplier modifier.
     */
    private static final int MAX_COMBO_STACKS = 5;

    /**
     * Keys into the player's persistent data; a key that is absent reads back as 0 or false.
     */
    private static final String COMBO_STACKS_TAG = "ImmortalCultivationWhipComboStacks";
    private static final String COMBO_UNTIL_TAG = "ImmortalCultivationWhipComboUntil";
    private static final String ANIMATION_VARIANT_TAG = "ImmortalCultivationWhipAnimationVariant";
    private static final String BACK_ANIMATION_VARIANT_TAG = "ImmortalCultivationWhipBackAnimationVariant";
    private static final String ANIMATION_RETURN_AT_TAG = "ImmortalCultivationWhipAnimationReturnAt";
    /**
     * A crack holds for 4 ticks and the return waits 4 more, so the back animation is triggered 8
     * ticks after the crack.
     */
    private static final int ATTACK_ANIMATION_TICKS = 4;
    private static final int ANIMATION_RETURN_DELAY_TICKS = 4;

    private static final RawAnimation IDLE_ANIMATION = RawAnimation.begin()
            .thenLoop("animation.whip.idle");
    /**
     * Each variant is its own instance registered under its own trigger name, and consecutive
     * attacks alternate between the names.
     */
    private static final RawAnimation CRACK_ANIMATION_A = createAttackAnimation();
    private static final RawAnimation CRACK_ANIMATION_B = createAttackAnimation();
    private static final RawAnimation BACK_ANIMATION_A = createBackAnimation();
    private static final RawAnimation BACK_ANIMATION_B = createBackAnimation();

    private static final ResourceLocation COMBO_SPEED_MODIFIER = new ResourceLocation(
            "immortal_cultivation_mod",
            "whip_combo_speed");

    private static final ResourceKey<DamageType> WHIP_DAMAGE = ResourceKey.m_135785_(
            Registries.f_268580_,
            new ResourceLocation("immortal_cultivation_mod", "whip"));

    private static final TagKey<Block> WHIP_BREAKABLE_BLOCKS = TagKey.m_203882_(
            Registries.f_256747_,
            new ResourceLocation("immortal_cultivation_mod", "whip_breakable"));

    /**
     * Shared by all players. A later heavy hit on the same target replaces its entry. An entry is
     * only examined and removed when tickWallImpact runs for that target.
     */
    private static final Map<UUID, WallImpact> WALL_IMPACTS = new ConcurrentHashMap<>();

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Stack size 1, durability equal to the iron tier's uses, and sword attributes of +5 damage
     * and -2.6 speed. Registering as a synced animatable lets the server-side triggerAnim calls
     * reach clients.
     */
    public WhipItem(Properties properties) {
        super(Tiers.IRON, AttributeItemProperties.withAttributes(properties
                .m_41487_(1)
                .m_41503_(Tiers.IRON.m_6609_()),
                AttributeItemProperties.sword(Tiers.IRON, 5.0F, -2.6F)));
        GeoItem.registerSyncedAnimatable(this);
    }

    /**
     * Returns false when no whip is held or the Qi line is not released, though the crack
     * animation has already started by then. Example: base 6, injected Qi 2 and 3 stacks give (6 +
     * 2) × 1.3 = 10.4 line damage. Qi, durability and combo are spent later through hitFromQiLine,
     * not here.
     */
    public static boolean performNormalAttack(ServerPlayer player) {
        ItemStack stack = player.m_21205_();
        if (!(stack.m_41720_() instanceof WhipItem)) {
            return false;
        }
        triggerCrackAnimation(player);

        float qiDamage = QiInfusedWeapon.injectedQiDamage(stack);
        float comboMultiplier = comboDamageMultiplier(player);
        float lineDamage = (float) (QiInfusedWeapon.baseAttackDamage(stack) + qiDamage) * comboMultiplier;

        if (!WeaponQiSlashEntity.releaseWhip(player, lineDamage, qiDamage, NORMAL_RANGE)) {
            return false;
        }
        playCrack(player, false);
        return true;
    }

    /**
     * Returns true whenever a whip is held, even if nothing is hit. Block breaking, particles and
     * sound always run in that case.
     */
    public static boolean performHeavyAttack(ServerPlayer player) {
        ItemStack stack = player.m_21205_();
        if (!(stack.m_41720_() instanceof WhipItem)) {
            return false;
        }
        triggerCrackAnimation(player);

        Vec3 look = horizontalLook(player);
        List<LivingEntity> targets = targetsInHeavyCone(player, look);
        float qiDamage = QiInfusedWeapon.injectedQiDamage(stack);
        float comboMultiplier = comboDamageMultiplier(player);
        DamageSource source = damageSource(player);
        // One tick value gives every entry in this attack the same launch tick and the same
        // expiry, 24 ticks later.
        long now = player.m_284548_().m_46467_();

        boolean hit = false;
        for (LivingEntity target : targets) {
            // Doubled base-plus-Qi damage, adjusted per target because forging and restriction
            // depend on the target. Example: base 6, Qi 2, no combo gives 16 before adjustment.
            float raw = adjustedDamage(stack, target, (float) (QiInfusedWeapon.baseAttackDamage(stack) + qiDamage) * 2.0F * comboMultiplier);
            // Raises the raw damage so the target takes what it would take with 30% of its armor
            // ignored.
            float penetratingRaw = armorPenetratingRawDamage(target, raw, 0.30F);
            // A rejected hit gets no effects, no launch and no wall entry.
            if (!CombatStateManager.hurtAsHeavy(player, target, source, penetratingRaw)) {
                continue;
            }
            hit = true;
            applyWeaponEffects(stack, target);
            launchTarget(player, target, look);
            // The wall bonus is half the adjusted raw damage, before penetration, with a floor of
            // 1.
            WALL_IMPACTS.put(target.m_20148_(), new WallImpact(
                    player.m_20148_(), Math.max(1.0F, raw * 0.5F), now, now + 24L));
            CombatStateManager.recordHostileAction(player, target);
        }

        breakWeakBlocks(player, look);
        spawnHeavyVfx(player.m_284548_(), player, look);
        playCrack(player, true);
        // Qi, durability and the combo are spent only if at least one target was hurt.
        finishAttack(player, stack, qiDamage, hit);
        return true;
    }

    /**
     * With no stored expiry the value reads as 0, so clearCombo also runs each tick while no combo
     * is active.
     */
    public static void tickCombo(ServerPlayer player) {
        long now = player.m_284548_().m_46467_();
        boolean holding = player.m_21205_().m_41720_() instanceof WhipItem;
        long until = player.getPersistentData().m_128454_(COMBO_UNTIL_TAG);
        tickAnimationReturn(player, holding, now);
        if (!holding || until < now) {
            clearCombo(player);
        }
    }

    /**
     * A target flagged by a heavy hit takes bonus damage, a daze and heavy slowness the first time
     * it collides horizontally after the launch tick and within the expiry.
     */
    public static void tickWallImpact(LivingEntity target) {
        WallImpact impact = WALL_IMPACTS.get(target.m_20148_());
        if (impact == null || !(target.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        long now = level.m_46467_();
        if (!target.m_6084_() || now > impact.expiresAt()) {
            WALL_IMPACTS.remove(target.m_20148_());
            return;
        }
        // The launch tick itself is skipped, so a collision already present when the target was
        // launched does not count.
        if (now <= impact.launchedAt()) {
            return;
        }

        // Horizontal collision flag.
        if (target.f_19862_) {
            ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(impact.ownerId());
            // The entry is removed before the owner is checked, so each launch can trigger at most
            // one wall impact, even if the owner is gone.
            WALL_IMPACTS.remove(target.m_20148_());
            if (owner == null || !owner.m_6084_()) {
                return;
            }
            // Stops the target against the wall and marks its velocity so the change reaches
            // clients.
            target.m_20256_(Vec3.f_82478_);
            target.f_19864_ = true;
            target.m_7292_(new MobEffectInstance(ModEffects.DAZE.get(), 30, 0, false, true, true));
            // Slowness at amplifier 10 for 30 ticks, matching the daze length.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 10, false, true, true));
            CombatStateManager.hurtAsHeavy(owner, target, damageSource(owner),
                    armorPenetratingRawDamage(target, impact.bonusDamage(), 0.30F));
            spawnQiBurst(level, owner, target.m_20191_().m_82399_(), 50, 0.65);
            level.m_5594_(null, target.m_20183_(), GameApi.soundValue(SoundEvents.f_11913_), SoundSource.PLAYERS, 0.75F, 1.35F);
        }
    }

    /**
     * Uses a box of 16 blocks horizontally and 6 vertically for a first pass. The precise tests
     * use the horizontal offset from a point 1 block above the player's feet. A dot product of at
     * least 0.20 with the unit look vector keeps targets within about 78 degrees of either side of
     * the look. Results are sorted nearest first by squared distance.
     */
    private static List<LivingEntity> targetsInHeavyCone(ServerPlayer player, Vec3 look) {
        AABB box = player.m_20191_().m_82377_(HEAVY_RANGE, 6.0, HEAVY_RANGE);
        Vec3 center = player.m_20182_().m_82520_(0.0, 1.0, 0.0);
        List<LivingEntity> result = new ArrayList<>();
        for (LivingEntity target : player.m_284548_().m_6443_(LivingEntity.class, box,
                entity -> canHit(player, entity))) {
            Vec3 offset = target.m_20191_().m_82399_().m_82546_(center);
            Vec3 horizontal = new Vec3(offset.f_82479_, 0.0, offset.f_82481_);
            double distance = horizontal.m_82553_();
            // Targets almost straight above or below have no usable horizontal direction, so they
            // are skipped.
            if (distance <= 0.01 || distance > HEAVY_RANGE || Math.abs(offset.f_82480_) > 6.0) {
                continue;
            }
            if (look.m_82526_(horizontal.m_82490_(1.0 / distance)) < 0.20) {
                continue;
            }
            // Line-of-sight check from the player.
            if (player.m_142582_(target)) {
                result.add(target);
            }
        }
        result.sort(Comparator.comparingDouble(player::m_20280_));
        return result;
    }

    /**
     * Excludes the player, dead entities, allies and anything the player may not attack.
     */
    private static boolean canHit(ServerPlayer player, LivingEntity target) {
        return target != player
                && target.m_6084_()
                && !player.m_7307_(target)
                && player.m_6779_(target);
    }

    /**
     * Damages a single target touched by the Qi line. Returns false if no whip is held, the target
     * is not hittable or it rejects the damage. Qi, durability and the combo are spent only when
     * consumeResources is true.
     */
    public static boolean hitFromQiLine(ServerPlayer player, LivingEntity target, float rawDamage,
            float injectedQiDamage, boolean consumeResources) {
        ItemStack stack = player.m_21205_();
        if (!(stack.m_41720_() instanceof WhipItem) || !canHit(player, target)) {
            return false;
        }
        float finalDamage = adjustedDamage(stack, target, rawDamage);
        if (!target.m_6469_(damageSource(player), finalDamage)) {
            return false;
        }
        applyWeaponEffects(stack, target);
        applyNormalKnockback(player, target);
        CombatStateManager.recordHostileAction(player, target);
        if (consumeResources) {
            finishAttack(player, stack, injectedQiDamage, true);
        }
        return true;
    }

    /**
     * Fixed 10 damage to each hittable entity within 1.75 blocks of center, plus a small outward
     * push, a particle burst and a ring of particles.
     */
    public static void createQiContactPop(ServerPlayer player, Vec3 center) {
        ServerLevel level = player.m_284548_();
        double radius = 1.75;
        AABB box = new AABB(center, center).m_82400_(radius);
        DamageSource source = damageSource(player);
        // Same damage type as the whip, but with the contact point as its source position.
        DamageSource effectSource = new DamageSource(source.m_269150_(), player, player, center);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, box,
                entity -> canHit(player, entity)
                        && entity.m_20191_().m_82399_().m_82557_(center) <= radius * radius)) {
            // Resets the hurt-invulnerability timer so the pop still lands right after another hit
            // on the same target.
            target.f_19802_ = 0;
            if (!target.m_6469_(effectSource, 10.0F)) {
                continue;
            }
            Vec3 push = target.m_20191_().m_82399_().m_82546_(center);
            // Skips normalizing a near-zero vector when the target's center sits on the contact
            // point.
            if (push.m_82556_() > 1.0E-5) {
                push = push.m_82541_().m_82490_(0.35);
                target.m_5997_(push.f_82479_, 0.16, push.f_82481_);
                target.f_19864_ = true;
            }
            CombatStateManager.recordHostileAction(player, target);
        }
        spawnQiBurst(level, player, center, 36, 0.55);
        List<SimpleParticleType> methodParticles = MethodQiParticleEffects.particlesForPlayer(player);
        // 24 particles evenly spaced around a circle; with a count of 0 the offsets act as the
        // particle's velocity, so they spread outward at 0.42.
        for (int i = 0; i < 24; ++i) {
            double angle = Math.PI * 2.0 * i / 24.0;
            level.m_8767_(methodParticles.get(i % methodParticles.size()), center.f_82479_, center.f_82480_, center.f_82481_, 0,
                    Math.cos(angle) * 0.42, 0.03, Math.sin(angle) * 0.42, 1.0);
        }
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                GameApi.soundValue(SoundEvents.f_11913_), SoundSource.PLAYERS, 0.65F, 1.65F);
    }

    /**
     * Forging adjusts first, then the weapon restriction system adjusts the forged value.
     */
    private static float adjustedDamage(ItemStack stack, LivingEntity target, float raw) {
        raw = ForgingSystem.adjustWeaponDamage(stack, target, raw);
        return WeaponRestrictionSystem.adjustWeaponDamage(stack, target, raw);
    }

    private static void applyWeaponEffects(ItemStack stack, LivingEntity target) {
        ForgingSystem.applyWeaponHitEffects(stack, target);
        WeaponRestrictionSystem.applyWeaponHitEffects(stack, target);
    }

    /**
     * Pushes the target horizontally away from the player at 0.32. If the two positions coincide
     * horizontally, it falls back to the player's flat look direction.
     */
    private static void applyNormalKnockback(ServerPlayer player, LivingEntity target) {
        Vec3 push = target.m_20182_().m_82546_(player.m_20182_()).m_82542_(1.0, 0.0, 1.0).m_82541_();
        if (push.m_82556_() < 0.001) {
            push = horizontalLook(player);
        }
        target.m_5997_(push.f_82479_ * 0.32, 0.08, push.f_82481_ * 0.32);
        target.f_19864_ = true;
    }

    /**
     * Sets rather than adds the velocity: 2.15 horizontally and an upward speed of at least 0.9,
     * or the current upward speed plus 0.65 if that is higher.
     */
    private static void launchTarget(ServerPlayer player, LivingEntity target, Vec3 fallback) {
        Vec3 push = target.m_20182_().m_82546_(player.m_20182_()).m_82542_(1.0, 0.0, 1.0).m_82541_();
        if (push.m_82556_() < 0.001) {
            push = fallback;
        }
        target.m_20334_(push.f_82479_ * 2.15, Math.max(0.9, target.m_20184_().f_82480_ + 0.65),
                push.f_82481_ * 2.15);
        target.f_19864_ = true;
    }

    /**
     * Scans a 33 × 8 × 33 box (8712 positions) around the player. It breaks tagged blocks inside a
     * cone whose half-width grows as 1 + 0.62 × forward and whose height limit grows as 2.2 + 0.18
     * × forward. At forward 16 these are 10.92 and 5.08.
     */
    private static void breakWeakBlocks(ServerPlayer player, Vec3 look) {
        if (!BlockBreakingSettings.enabled(player, BlockBreakingSettings.Category.WEAPONS)) {
            return;
        }
        ServerLevel level = player.m_284548_();
        BlockPos playerPos = player.m_20183_();
        int radius = (int) Math.ceil(HEAVY_RANGE);
        BlockPos min = playerPos.m_7918_(-radius, -2, -radius);
        BlockPos max = playerPos.m_7918_(radius, 5, radius);
        Vec3 center = player.m_20182_().m_82520_(0.0, 0.9, 0.0);
        for (BlockPos pos : BlockPos.m_121940_(min, max)) {
            Vec3 offset = Vec3.m_82512_(pos).m_82546_(center);
            // Since look is a flat unit vector, this is the distance along the look direction.
            double forward = offset.f_82479_ * look.f_82479_ + offset.f_82481_ * look.f_82481_;
            if (forward < 0.0 || forward > HEAVY_RANGE) {
                continue;
            }
            // Lateral offset from the cone's axis.
            double lx = offset.f_82479_ - look.f_82479_ * forward;
            double lz = offset.f_82481_ - look.f_82481_ * forward;
            double maxHalf = 1.0 + forward * 0.62;
            if (lx * lx + lz * lz > maxHalf * maxHalf) {
                continue;
            }
            if (Math.abs(offset.f_82480_) > 2.2 + forward * 0.18) {
                continue;
            }
            BlockState state = level.m_8055_(pos);
            if (!isWeakBlock(state)) {
                continue;
            }
            // BlockPos.betweenClosed reuses one mutable position, so the lambda needs its own
            // immutable copy.
            BlockPos immutable = pos.m_7949_();
            BlockBreakingSettings.runWithSource(BlockBreakingSettings.Category.WEAPONS, player,
                    () -> SpellDestruction.breakBlock(level, immutable, false, player));
        }
    }

    private static boolean isWeakBlock(BlockState state) {
        return state.m_204336_(WHIP_BREAKABLE_BLOCKS);
    }

    /**
     * Finds the raw damage that, against the target's full armor, deals what finalDamage would
     * deal if only (1 − penetration) of the armor applied. Example: armor 10, toughness 0, damage
     * 10, penetration 0.3 targets 9.2 taken and returns about 11.17. No armor or no penetration
     * returns the input unchanged.
     */
    private static float armorPenetratingRawDamage(LivingEntity target, float finalDamage, float penetration) {
        float armor = target.m_21230_();
        if (armor <= 0.0F || penetration <= 0.0F) {
            return finalDamage;
        }
        float toughness = (float) target.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22285_);
        float unpenetratedArmor = armor * (1.0F - penetration);
        float targetDamage = damageAfterArmor(finalDamage, unpenetratedArmor, toughness);
        float low = finalDamage;
        // The lower bound already deals no more than the target, and the upper bound is wide
        // enough to exceed it. Eighteen halvings narrow the interval about 262,000 times, and
        // returning high keeps the result at or just above the target.
        float high = Math.max(finalDamage * 12.0F, finalDamage + armor * 5.0F);
        // Binary search for the raw damage that, against full armor, deals what the reduced armor would let through
        for (int i = 0; i < 18; ++i) {
            float mid = (low + high) * 0.5F;
            if (damageAfterArmor(mid, armor, toughness) < targetDamage) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return high;
    }

    /**
     * Same shape as vanilla's armor formula. Effective armor is armor − raw / (2 + toughness / 4),
     * clamped to between 20% of armor and 20. Each point removes 4% of the damage.
     */
    private static float damageAfterArmor(float rawDamage, float armor, float toughness) {
        float f = toughness / 4.0F;
        float effectiveArmor = Mth.m_14036_(armor - rawDamage / (2.0F + f), armor * 0.2F, 20.0F);
        return rawDamage * (1.0F - effectiveArmor / 25.0F);
    }

    /**
     * Does nothing unless a hit landed. Otherwise it spends the Qi used, one point of durability
     * and advances the combo.
     */
    private static void finishAttack(ServerPlayer player, ItemStack stack, float qiDamage, boolean consumeResources) {
        if (!consumeResources) {
            return;
        }
        if (qiDamage > 0.0F) {
            QiInfusedWeapon.consumeInjectedQiDamage(stack, qiDamage);
        }
        GameApi.hurtAndBreak(stack, 1, player, EquipmentSlot.MAINHAND);
        advanceCombo(player);
    }

    /**
     * Adds 10% per stack, clamped to 0–5; for example, 3 stacks give 1.3. An expired combo is
     * cleared on the spot and gives 1.0.
     */
    private static float comboDamageMultiplier(ServerPlayer player) {
        long now = player.m_284548_().m_46467_();
        long until = player.getPersistentData().m_128454_(COMBO_UNTIL_TAG);
        if (until < now) {
            clearCombo(player);
            return 1.0F;
        }
        int stacks = Mth.m_14045_(player.getPersistentData().m_128451_(COMBO_STACKS_TAG), 0, MAX_COMBO_STACKS);
        return 1.0F + stacks * 0.10F;
    }

    /**
     * Raises the stack count by one, within 1–5, and restarts the 40-tick window from now.
     */
    private static void advanceCombo(ServerPlayer player) {
        int stacks = Mth.m_14045_(player.getPersistentData().m_128451_(COMBO_STACKS_TAG) + 1, 1, MAX_COMBO_STACKS);
        player.getPersistentData().m_128405_(COMBO_STACKS_TAG, stacks);
        player.getPersistentData().m_128356_(COMBO_UNTIL_TAG, player.m_284548_().m_46467_() + COMBO_WINDOW_TICKS);
        applyComboSpeed(player, stacks);
    }

    private static void clearCombo(ServerPlayer player) {
        player.getPersistentData().m_128473_(COMBO_STACKS_TAG);
        player.getPersistentData().m_128473_(COMBO_UNTIL_TAG);
        applyComboSpeed(player, 0);
    }

    /**
     * The previous modifier is removed first because the attribute rejects a second modifier with
     * the same id. Each stack adds 5% as a total multiplier, so 3 stacks give ×1.15 attack speed.
     * Zero stacks leave no modifier.
     */
    private static void applyComboSpeed(ServerPlayer player, int stacks) {
        AttributeInstance attack = player.m_21051_(Attributes.f_22283_);
        if (attack == null) {
            return;
        }
        if (AttributeBridge.getModifier(attack, COMBO_SPEED_MODIFIER) != null) {
            AttributeBridge.removeModifier(attack, COMBO_SPEED_MODIFIER);
        }
        if (stacks > 0) {
            attack.m_22118_(AttributeBridge.modifier(COMBO_SPEED_MODIFIER,
                    Math.min(MAX_COMBO_STACKS, stacks) * 0.05,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    /**
     * Looks the whip damage type up in the level's registries each call; the lookup throws if the
     * type is not registered.
     */
    private static DamageSource damageSource(ServerPlayer player) {
        Holder<DamageType> type = GameApi.registryAccess(player.m_284548_())
                .m_175515_(Registries.f_268580_).m_246971_(WHIP_DAMAGE);
        return new DamageSource(type, player);
    }

    /**
     * Looking straight up or down leaves no horizontal part, so +Z is used instead.
     */
    private static Vec3 horizontalLook(ServerPlayer player) {
        Vec3 look = player.m_20154_().m_82542_(1.0, 0.0, 1.0);
        if (look.m_82556_() < 0.001) {
            return new Vec3(0.0, 0.0, 1.0);
        }
        return look.m_82541_();
    }

    /**
     * Draws rows of particles at distances 1 to 16, each spanning ±(0.6 + 0.58 × distance) along
     * the perpendicular side vector. Example: row 1 is 1.18 wide with 3 samples per side, giving 7
     * particles; row 16 is 9.88 wide with 20 per side, giving 41.
     */
    private static void spawnHeavyVfx(ServerLevel level, ServerPlayer player, Vec3 look) {
        List<SimpleParticleType> methodParticles = MethodQiParticleEffects.particlesForPlayer(player);
        Vec3 side = new Vec3(-look.f_82481_, 0.0, look.f_82479_);
        Vec3 start = player.m_20182_().m_82520_(0.0, 1.0, 0.0);
        for (int distance = 1; distance <= HEAVY_RANGE; ++distance) {
            double width = 0.6 + distance * 0.58;
            int samples = Math.max(3, (int) Math.ceil(width * 2.0));
            for (int i = -samples; i <= samples; ++i) {
                double lateral = width * i / samples;
                Vec3 point = start.m_82549_(look.m_82490_(distance)).m_82549_(side.m_82490_(lateral));
                // Picks the particle type from the player's list by a mixed index, and floorMod
                // keeps negative sample indexes in range.
                SimpleParticleType particle = methodParticles.get(Math.floorMod(distance * 31 + i, methodParticles.size()));
                level.m_8767_(particle, point.f_82479_, point.f_82480_ + Math.sin(lateral * 0.7) * 0.3,
                        point.f_82481_, 1, 0.06, 0.06, 0.06, 0.025);
            }
        }
        spawnQiBurst(level, player, start.m_82549_(look.m_82490_(3.0)), 42, 0.58);
    }

    /**
     * Sends count particles outward on directions near a unit sphere, with count 0 so the vector
     * is velocity. Heights step through (i × 7) mod count to scatter them; for count 42, i = 1
     * gives y ≈ −0.362. The horizontal radius √(1 − y²) keeps each direction at unit length before
     * scaling.
     */
    private static void spawnQiBurst(ServerLevel level, ServerPlayer player, Vec3 center, int count, double radius) {
        List<SimpleParticleType> methodParticles = MethodQiParticleEffects.particlesForPlayer(player);
        for (int i = 0; i < count; ++i) {
            double angle = Math.PI * 2.0 * i / count;
            double y = -0.55 + 1.1 * ((i * 7) % count) / Math.max(1, count - 1);
            double circleRadius = Math.sqrt(Math.max(0.0, 1.0 - y * y));
            Vec3 velocity = new Vec3(Math.cos(angle) * circleRadius, y, Math.sin(angle) * circleRadius).m_82490_(radius);
            level.m_8767_(methodParticles.get(i % methodParticles.size()), center.f_82479_, center.f_82480_, center.f_82481_, 0,
                    velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, 1.0);
        }
    }

    /**
     * The heavy crack is louder and lower pitched than the normal one.
     */
    private static void playCrack(ServerPlayer player, boolean heavy) {
        ServerLevel level = player.m_284548_();
        level.m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(), SoundEvents.f_12520_,
                SoundSource.PLAYERS, heavy ? 1.8F : 1.25F, heavy ? 0.55F : 1.35F);
        level.m_5594_(null, player.m_20183_(), GameApi.soundValue(SoundEvents.f_11913_), SoundSource.PLAYERS,
                heavy ? 1.1F : 0.32F, heavy ? 1.25F : 1.85F);
    }

    /**
     * Flips the stored variant, so the first crack uses A, since an absent flag reads false. It
     * also schedules the back animation 8 ticks later.
     */
    private static void triggerCrackAnimation(ServerPlayer player) {
        boolean nextVariantA = !player.getPersistentData().m_128471_(ANIMATION_VARIANT_TAG);
        player.getPersistentData().m_128379_(ANIMATION_VARIANT_TAG, nextVariantA);
        player.getPersistentData().m_128356_(ANIMATION_RETURN_AT_TAG,
                player.m_284548_().m_46467_() + ATTACK_ANIMATION_TICKS + ANIMATION_RETURN_DELAY_TICKS);
        triggerItemAnimation(player, nextVariantA ? "crack_a" : "crack_b");
    }

    private static RawAnimation createAttackAnimation() {
        return RawAnimation.begin().thenPlayAndHold("animation.whip.attack");
    }

    private static RawAnimation createBackAnimation() {
        return RawAnimation.begin().thenPlay("animation.whip.back");
    }

    /**
     * While no whip is held, any pending return is dropped. Once the scheduled tick is reached, it
     * clears the schedule and plays the next back variant, alternating like the cracks.
     */
    private static void tickAnimationReturn(ServerPlayer player, boolean holdingWhip, long now) {
        long returnAt = player.getPersistentData().m_128454_(ANIMATION_RETURN_AT_TAG);
        if (!holdingWhip) {
            player.getPersistentData().m_128473_(ANIMATION_RETURN_AT_TAG);
            return;
        }
        if (returnAt <= 0L || now < returnAt) {
            return;
        }
        player.getPersistentData().m_128473_(ANIMATION_RETURN_AT_TAG);
        boolean nextBackVariantA = !player.getPersistentData().m_128471_(BACK_ANIMATION_VARIANT_TAG);
        player.getPersistentData().m_128379_(BACK_ANIMATION_VARIANT_TAG, nextBackVariantA);
        triggerItemAnimation(player, nextBackVariantA ? "back_a" : "back_b");
    }

    /**
     * Wipes only the animation keys; combo stacks, their expiry and the speed modifier are left as
     * they are.
     */
    public static void clearAnimationState(ServerPlayer player) {
        player.getPersistentData().m_128473_(ANIMATION_RETURN_AT_TAG);
        player.getPersistentData().m_128473_(ANIMATION_VARIANT_TAG);
        player.getPersistentData().m_128473_(BACK_ANIMATION_VARIANT_TAG);
    }

    /**
     * Does nothing if the main hand no longer holds a whip. The animation is addressed to the held
     * stack's GeckoLib id, which is assigned on first use.
     */
    private static void triggerItemAnimation(ServerPlayer player, String animationName) {
        ItemStack stack = player.m_21205_();
        if (!(stack.m_41720_() instanceof WhipItem whip)) {
            return;
        }
        whip.triggerAnim(player, GeoItem.getOrAssignId(stack, player.m_284548_()), "main", animationName);
    }

    /**
     * The renderer is created on first request and reused afterwards.
     */
    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private WhipItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    renderer = new WhipItemRenderer();
                }
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller named "main" with no transition ticks loops idle by default. The trigger
        // names here must match the strings passed to triggerItemAnimation.
        controllers.add(new AnimationController<>(this, "main", 0, state -> state.setAndContinue(IDLE_ANIMATION))
                .triggerableAnim("crack_a", CRACK_ANIMATION_A)
                .triggerableAnim("crack_b", CRACK_ANIMATION_B)
                .triggerableAnim("back_a", BACK_ANIMATION_A)
                .triggerableAnim("back_b", BACK_ANIMATION_B));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /**
     * The attacker's UUID, the bonus raw damage for a wall hit, and the launch and expiry game
     * ticks.
     */
    private record WallImpact(UUID ownerId, float bonusDamage, long launchedAt, long expiresAt) {
    }
}
