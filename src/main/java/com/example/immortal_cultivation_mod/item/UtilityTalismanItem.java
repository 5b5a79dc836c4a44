/*
 * Implements talismans whose fixed Kind chooses an effect on the player or the surroundings. Using
 * the item first checks that kind's precondition: a ray-picked mark target, a repairable item in
 * the other hand, a void-escape destination, or room for another luck ward. On the server it then
 * spawns a TalismanActivationEntity, starts a 10-tick cooldown and usually removes one item.
 * applyActivatedEffect performs the actual effect for a kind and target. Lingering state lives in
 * the player's persistent data as game-time deadlines and tag lists, which tickPlayer prunes and
 * applies and absorbTalismanShields drains, with shield totals mirrored to PlayerShieldManager.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.entity.ModelBonePartEntity;
import com.example.immortal_cultivation_mod.entity.SpiritualLightEntity;
import com.example.immortal_cultivation_mod.entity.TalismanActivationEntity;
import com.example.immortal_cultivation_mod.entity.TalismanWardEntity;
import com.example.immortal_cultivation_mod.network.TalismanPayloads;
import com.example.immortal_cultivation_mod.spell.PlayerShieldManager;
import com.example.immortal_cultivation_mod.spiritual.TalismanMarkSystem;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Self or broad environmental talismans. Lingering effects are recorded in the player's persistent data.
 */
public final class UtilityTalismanItem extends TalismanItem {
    /**
     * The *_UNTIL keys store the game time, as a long, at which each effect ends, so every check
     * compares them against the level's current game time.
     */
    private static final String QUIET_UNTIL = "immortal_cultivation_mod:talisman_quiet_until";
    private static final String EVIL_WARD_UNTIL = "immortal_cultivation_mod:talisman_evil_ward_until";
    private static final String THOUGHT_REGEN_UNTIL = "immortal_cultivation_mod:talisman_thought_regen_until";
    /**
     * SHIELD_ENTRIES holds compound tags with Amount, Max and Expires. Their summed totals are
     * reported to PlayerShieldManager under SHIELD_BAR_SOURCE.
     */
    private static final String SHIELD_ENTRIES = "immortal_cultivation_mod:talisman_shields";
    private static final String SHIELD_BAR_SOURCE = "talisman_shields";
    /**
     * Each luck-ward entry stores Bonus, the luck actually granted, and Expires. At most
     * MAX_FIVE_MOUNTAINS_STACKS entries may be live at once.
     */
    private static final String LUCK_WARD_ENTRIES = "immortal_cultivation_mod:five_mountains_luck";
    /**
     * A dim light held at least LIGHT_ANCHOR_HOLD_TICKS is anchored to a block. LIGHT_USE_DURATION
     * is the count that m_5551_ subtracts from to get the time held.
     */
    private static final int LIGHT_ANCHOR_HOLD_TICKS = 8;
    private static final int LIGHT_USE_DURATION = 72000;
    /**
     * Durations are in ticks at 20 per second: 6000 is five minutes, 3600 is three and 12000 is
     * ten.
     */
    private static final int EVIL_WARD_TICKS = 6000;
    private static final int THOUGHT_REGEN_TICKS = 3600;
    private static final int FIVE_MOUNTAINS_TICKS = 12000;
    private static final int MAX_FIVE_MOUNTAINS_STACKS = 3;

    /**
     * byId maps ints by ordinal, so reordering these constants changes which kind every stored id
     * refers to.
     */
    public enum Kind {
        CLEAN_DUST, DIM_LIGHT, MUFFLE_SOUND, THIN_GOLD_SHIELD, CALM_SOUL, SHORT_DIVINE_TRAVEL,
        VOICE_MESSAGE, STABILIZE_DISTURBANCE, GOLDEN_BODY_SHIELD, FIVE_MOUNTAINS_WARD,
        THOUSAND_LI_MESSAGE, REPAIR_ITEM, MARK_ENTITY, VOID_ESCAPE, MANIFEST_WEAPON;

        /**
         * Message kinds skip activation and consumption in m_7203_ and open the composer instead.
         */
        public boolean isMessage() {
            return this == VOICE_MESSAGE || this == THOUSAND_LI_MESSAGE;
        }

        /**
         * floorMod wraps any int into range, so no id throws. With 15 values, -1 gives
         * MANIFEST_WEAPON and 15 gives CLEAN_DUST.
         */
        public static Kind byId(int id) {
            Kind[] values = Kind.values();
            return values[Math.floorMod(id, values.length)];
        }
    }

    /**
     * The kind is fixed per item instance, and every branch in this class keys on it.
     */
    private final Kind kind;

    public UtilityTalismanItem(Item.Properties properties, Kind kind, TalismanItem.Tier tier) {
        super(properties, tier);
        this.kind = kind;
    }

    @Override
    public void m_7373_(ItemStack stack, Level context, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, context, tooltip, flag);
        // Only the five mountains ward appends an extra gray line after the lines from super.
        if (kind == Kind.FIVE_MOUNTAINS_WARD) {
            tooltip.add(Component.m_237115_("tooltip.immortal_cultivation_mod.five_mountains_luck")
                    .m_130940_(ChatFormatting.GRAY));
        }
    }

    /**
     * Sums Bonus over every stored luck entry without checking Expires, clamping negative values
     * to 0. For example, entries of 10 and 7 give 17. Expired entries still count until
     * liveLuckEntries prunes them.
     */
    public static int activeLuckBonus(Player player) {
        ListTag entries = player.getPersistentData().m_128437_(LUCK_WARD_ENTRIES, 10);
        int total = 0;
        for (int i = 0; i < entries.size(); i++) {
            total += Math.max(0, entries.m_128728_(i).m_128451_("Bonus"));
        }
        return total;
    }

    /**
     * Carries the luck entries over to the replacement player only when the original has a list
     * under that key (type 9). Without them the luck those wards granted could never be taken back
     * on expiry. Shield and timer keys are not carried over here.
     */
    public static void copyLuckWard(Player original, Player replacement) {
        if (original.getPersistentData().m_128425_(LUCK_WARD_ENTRIES, 9)) {
            replacement.getPersistentData().m_128365_(LUCK_WARD_ENTRIES,
                    original.getPersistentData().m_128437_(LUCK_WARD_ENTRIES, 10).m_6426_());
        }
    }

    public Kind kind() {
        return kind;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Every precondition that fails returns m_19100_ before anything is spawned or consumed,
        // so the item is kept. The exception is VOID_ESCAPE without a destination: it still calls
        // consumeFailureQi and starts the cooldown.
        ItemStack stack = player.m_21120_(hand);
        // DIM_LIGHT only calls m_6672_ here. Its activation happens in m_5551_, where the hold
        // length decides whether the light gets an anchor.
        if (kind == Kind.DIM_LIGHT) {
            player.m_6672_(hand);
            return InteractionResultHolder.m_19096_(stack);
        }
        // THOUSAND_LI_MESSAGE passes true to the composer and VOICE_MESSAGE passes false. Neither
        // spawns anything nor consumes the item on this path.
        if (kind.isMessage()) {
            if (player instanceof ServerPlayer serverPlayer) {
                TalismanPayloads.openMessageComposer(serverPlayer, kind == Kind.THOUSAND_LI_MESSAGE);
            }
            return InteractionResultHolder.m_19092_(stack, level.f_46443_);
        }
        LivingEntity markedTarget = null;
        // The no-target message is sent only when f_46443_ is false, so it appears once rather
        // than from both sides.
        if (kind == Kind.MARK_ENTITY) {
            markedTarget = findMarkedTarget(level, player);
            if (markedTarget == null) {
                if (!level.f_46443_) {
                    player.m_5661_(Component.m_237115_(
                            "message.immortal_cultivation_mod.talisman.mark.no_target"), true);
                }
                return InteractionResultHolder.m_19100_(stack);
            }
        }
        // isRepairableHeldItem inspects the hand that is not holding the talisman.
        if (kind == Kind.REPAIR_ITEM && !isRepairableHeldItem(player, hand)) {
            if (!level.f_46443_) {
                player.m_5661_(Component.m_237115_(
                        "message.immortal_cultivation_mod.talisman.repair.no_target"), true);
            }
            return InteractionResultHolder.m_19100_(stack);
        }
        BlockPos voidEscapeTarget = null;
        // The destination is computed before activation so that a failure can exit early. Outside
        // a ServerLevel, voidEscapeTarget stays null and this check is skipped.
        if (kind == Kind.VOID_ESCAPE && level instanceof ServerLevel serverLevel
                && player instanceof ServerPlayer serverPlayer) {
            voidEscapeTarget = VoidEscapeTalismanLogic.findDestination(serverLevel, serverPlayer);
            if (voidEscapeTarget == null) {
                VoidEscapeTalismanLogic.consumeFailureQi(serverPlayer);
                player.m_36335_().m_41524_(this, 10);
                return InteractionResultHolder.m_19100_(stack);
            }
        }
        // The ward check also counts activations that are still pending. Repeated quick uses
        // therefore cannot queue more wards than the cap or push luck past 100.
        if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer) {
            if (kind == Kind.FIVE_MOUNTAINS_WARD && !canQueueFiveMountainsWard(serverLevel, serverPlayer)) {
                return InteractionResultHolder.m_19100_(stack);
            }
            activateAndConsume(serverLevel, serverPlayer, stack, voidEscapeTarget, markedTarget);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // Using DIM_LIGHT on a block also calls m_6672_ instead of super, so block clicks reach
        // the same hold path as air clicks.
        if (kind == Kind.DIM_LIGHT && context.m_43723_() != null) {
            context.m_43723_().m_6672_(context.m_43724_());
            return InteractionResult.m_19078_(context.m_43725_().f_46443_);
        }
        return super.m_6225_(context);
    }

    @Override
    public int m_8105_(ItemStack stack) {
        // Other kinds report 0, and m_7203_ activates them immediately.
        return kind == Kind.DIM_LIGHT ? LIGHT_USE_DURATION : 0;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.NONE;
    }

    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity user, int timeLeft) {
        if (kind != Kind.DIM_LIGHT || !(level instanceof ServerLevel serverLevel)
                || !(user instanceof ServerPlayer player)) {
            return;
        }
        // timeLeft counts down from LIGHT_USE_DURATION, and the clamp stops the result going
        // negative. For example, timeLeft 71990 gives 10 held ticks, which is at least 8, so a
        // 6-block ray is cast.
        int heldTicks = Math.max(0, LIGHT_USE_DURATION - timeLeft);
        BlockPos anchor = null;
        if (heldTicks >= LIGHT_ANCHOR_HOLD_TICKS
                && player.m_19907_(6.0D, 0.0F, false) instanceof BlockHitResult blockHit
                && blockHit.m_6662_() == HitResult.Type.BLOCK) {
            // A short hold or a ray that misses leaves anchor null, and the light then spawns
            // without a block target.
            anchor = blockHit.m_82425_().m_121945_(blockHit.m_82434_());
        }
        activateAndConsume(serverLevel, player, stack, anchor, null);
    }

    private void activateAndConsume(ServerLevel level, ServerPlayer player, ItemStack stack,
            @Nullable BlockPos targetPos, @Nullable LivingEntity targetEntity) {
        // Every successful activation has the same cost: a 10-tick cooldown on this item and one
        // item removed, unless the player's f_35937_ flag is true.
        TalismanActivationEntity.spawn(level, player, kind, targetPos, targetEntity);
        player.m_36335_().m_41524_(this, 10);
        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
    }

    /**
     * For callers without an entity target. The id -1 means none, so MARK_ENTITY then does
     * nothing.
     */
    public static void applyActivatedEffect(ServerLevel level, ServerPlayer player, Kind kind, @Nullable BlockPos targetPos) {
        applyActivatedEffect(level, player, kind, targetPos, -1);
    }

    public static void applyActivatedEffect(ServerLevel level, ServerPlayer player, Kind kind, @Nullable BlockPos targetPos,
            int targetEntityId) {
        // All deadlines written below are offsets from this game time, and tickPlayer compares
        // against it.
        long now = level.m_46467_();
        switch (kind) {
            case CLEAN_DUST -> {
                player.m_20095_();
                player.m_21195_(MobEffects.f_19610_);
                player.m_21195_(MobEffects.f_216964_);
                ring(level, player, ParticleTypes.f_123796_, 0.55, 16);
            }
            case DIM_LIGHT -> SpiritualLightEntity.spawn(level, player, targetPos);
            case MUFFLE_SOUND -> {
                // Muffling lasts 500 ticks; tickPlayer reads this deadline through isMuffleActive.
                player.getPersistentData().m_128356_(QUIET_UNTIL, now + 500L);
                ring(level, player, ParticleTypes.f_123762_, 2.5, 18);
            }
            // Shield strength is 200 plus 1% of m_21233_, lasting 300 ticks; for example, 20 gives
            // 200.2. The golden shield below uses 600 and 500 ticks.
            case THIN_GOLD_SHIELD -> addShield(player, 200.0F + player.m_21233_() * 0.01F, 300);
            case CALM_SOUL -> {
                // The two deadlines differ: the evil ward lasts 6000 ticks and thought
                // regeneration 3600.
                player.getPersistentData().m_128356_(EVIL_WARD_UNTIL, now + EVIL_WARD_TICKS);
                player.getPersistentData().m_128356_(THOUGHT_REGEN_UNTIL, now + THOUGHT_REGEN_TICKS);
                player.m_21195_(MobEffects.f_216964_);
                player.m_21195_(MobEffects.f_19604_);
                ring(level, player, ParticleTypes.f_123808_, 1.0, 18);
            }
            case SHORT_DIVINE_TRAVEL -> {
                // Amplifiers are zero-based, so these are levels 8 and 3 for 600 ticks.
                player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 600, 7));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 600, 2));
                ring(level, player, ParticleTypes.f_123796_, 1.5, 18);
            }
            case STABILIZE_DISTURBANCE -> TalismanWardEntity.spawnSuppression(level, player);
            case GOLDEN_BODY_SHIELD -> addShield(player, 600.0F + player.m_21233_() * 0.01F, 500);
            case FIVE_MOUNTAINS_WARD -> {
                // The mountains visual spawns only when luck was actually added. Either the stack
                // limit or the luck cap makes this false.
                if (addFiveMountainsLuck(player, now)) {
                    TalismanWardEntity.spawnMountains(level, player, FIVE_MOUNTAINS_TICKS);
                }
            }
            case REPAIR_ITEM -> repairHeldItem(level, player);
            case MARK_ENTITY -> {
                // The entity may have died or moved away since it was targeted. So it is looked up
                // again, must be alive, and must be within 300 blocks, compared as a squared
                // distance of 90000.
                LivingEntity target = targetEntityId < 0 ? null : level.m_6815_(targetEntityId) instanceof LivingEntity living ? living : null;
                if (target != null && target.m_6084_()
                        && player.m_20280_(target) <= 300.0D * 300.0D) {
                    TalismanMarkSystem.mark(player, target);
                    player.m_5661_(Component.m_237110_(
                            "message.immortal_cultivation_mod.talisman.mark.applied", target.m_5446_()), true);
                }
            }
            case VOID_ESCAPE -> VoidEscapeTalismanLogic.teleport(level, player, targetPos);
            case MANIFEST_WEAPON -> ManifestedWeaponItem.manifest(level, player);
            default -> {
            }
        }
        // The sound plays for every kind, including branches that ended up doing nothing.
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 0.55F, 1.25F);
    }

    @Nullable
    private static LivingEntity findMarkedTarget(Level level, Player player) {
        // This 300-block range matches the squared-distance check made later in
        // applyActivatedEffect.
        double range = 300.0D;
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_().m_82541_();
        HitResult blockHit = player.m_19907_(range, 0.0F, false);
        // The segment stops at the first block hit, or at full range on a miss, so entities behind
        // walls cannot be picked.
        Vec3 end = blockHit.m_6662_() == HitResult.Type.MISS
                ? eye.m_82549_(look.m_82490_(range)) : blockHit.m_82450_();
        // The player's box is stretched along the segment and grown by 1 block, giving a coarse
        // area for m_37304_ to search.
        AABB bounds = player.m_20191_().m_82369_(end.m_82546_(eye)).m_82400_(1.0D);
        EntityHitResult hit = ProjectileUtil.m_37304_(level, player, eye, end, bounds,
                candidate -> ModelBonePartEntity.resolveLiving(candidate) != null
                        && candidate.m_6087_() && ModelBonePartEntity.resolveParent(candidate) != player
                        && !candidate.m_5833_());
        return hit == null ? null : ModelBonePartEntity.resolveLiving(hit.m_82443_());
    }

    private static boolean isRepairableHeldItem(Player player, InteractionHand talismanHand) {
        // The item to repair is the one in the hand not holding the talisman.
        InteractionHand targetHand = talismanHand == InteractionHand.MAIN_HAND
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        ItemStack target = player.m_21120_(targetHand);
        // Unlike repairTarget, this does not exclude talisman stacks.
        return target.m_41763_() && target.m_41768_();
    }

    private static void repairHeldItem(ServerLevel level, ServerPlayer player) {
        // The hand is not known at apply time, so the main hand is preferred if it qualifies.
        // Because repairTarget rejects TalismanItem stacks, a talisman in the main hand falls
        // through to the off hand.
        ItemStack target = repairTarget(player.m_21205_()) ? player.m_21205_() : player.m_21206_();
        if (repairTarget(target)) {
            // If neither hand qualifies, nothing changes and no particles or sound play.
            target.m_41721_(0);
            level.m_8767_(ParticleTypes.f_123808_, player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.55,
                    player.m_20189_(), 22, 0.42, 0.55, 0.42, 0.035);
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11671_, SoundSource.PLAYERS, 0.55F, 1.65F);
        }
    }

    private static boolean repairTarget(ItemStack stack) {
        return !stack.m_41619_() && !(stack.m_41720_() instanceof TalismanItem)
                && stack.m_41763_() && stack.m_41768_();
    }

    private static void addShield(ServerPlayer player, float amount, int durationTicks) {
        // liveShieldEntries drops expired entries first. Each shield stays a separate entry that
        // expires on its own schedule.
        long now = player.m_284548_().m_46467_();
        ListTag shields = liveShieldEntries(player, now);
        CompoundTag entry = new CompoundTag();
        // Max is recorded so the bar can show how far this shield has been drained.
        entry.m_128350_("Amount", Math.max(0.0F, amount));
        entry.m_128350_("Max", Math.max(0.0F, amount));
        entry.m_128356_("Expires", now + durationTicks);
        shields.add(entry);
        player.getPersistentData().m_128365_(SHIELD_ENTRIES, shields);
        syncShieldBar(player, shields);
        player.m_5661_(Component.m_237110_(
                "message.immortal_cultivation_mod.talisman.shield", Math.round(amount)), true);
        ring(player.m_284548_(), player, ParticleTypes.f_123808_, 1.15, 22);
    }

    public static float absorbTalismanShields(ServerPlayer player, float incomingDamage) {
        // Zero or negative damage is returned unchanged, and stored shields are left untouched.
        if (incomingDamage <= 0.0F) return incomingDamage;
        ListTag current = liveShieldEntries(player, player.m_284548_().m_46467_());
        if (current.isEmpty()) return incomingDamage;
        float remaining = incomingDamage;
        ListTag kept = new ListTag();
        // Entries drain in list order, which is oldest first because addShield appends. For
        // example, shields of 50 and 200 against 120 damage: the first absorbs 50 and is dropped,
        // the second is left at 130, and 0 is returned.
        for (int index = 0; index < current.size(); index++) {
            CompoundTag entry = current.m_128728_(index);
            float amount = Math.max(0.0F, entry.m_128457_("Amount"));
            if (remaining > 0.0F) {
                float absorbed = Math.min(remaining, amount);
                remaining -= absorbed;
                amount -= absorbed;
            }
            // The 0.0001 threshold discards float residue so empty shields do not linger.
            if (amount > 0.0001F) {
                entry.m_128350_("Amount", amount);
                kept.add(entry);
            }
        }
        putOrRemove(player.getPersistentData(), SHIELD_ENTRIES, kept);
        syncShieldBar(player, kept);
        // Particles and sound play only when some damage was actually absorbed.
        if (remaining < incomingDamage) {
            player.m_284548_().m_8767_(ParticleTypes.f_123808_,
                    player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.55, player.m_20189_(),
                    8, 0.45, 0.55, 0.45, 0.02);
            player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_276532_,
                    SoundSource.PLAYERS, 0.45F, 1.45F);
        }
        return Math.max(0.0F, remaining);
    }

    /**
     * Rewrites storage with only the unexpired, positive entries and returns them, so every caller
     * works on a pruned list. Entries lacking a numeric Max (type 99) get Max set to Amount. The
     * bar is synced only when an entry was dropped or filled in.
     */
    private static ListTag liveShieldEntries(ServerPlayer player, long now) {
        CompoundTag persistent = player.getPersistentData();
        ListTag current = persistent.m_128437_(SHIELD_ENTRIES, 10);
        ListTag kept = new ListTag();
        boolean changed = false;
        for (int index = 0; index < current.size(); index++) {
            CompoundTag entry = current.m_128728_(index);
            if (entry.m_128454_("Expires") > now && entry.m_128457_("Amount") > 0.0F) {
                CompoundTag copy = entry.m_6426_();
                if (!copy.m_128425_("Max", 99)) {
                    copy.m_128350_("Max", copy.m_128457_("Amount"));
                    changed = true;
                }
                kept.add(copy);
            } else {
                changed = true;
            }
        }
        putOrRemove(persistent, SHIELD_ENTRIES, kept);
        if (changed) syncShieldBar(player, kept);
        return kept;
    }

    /**
     * Each entry adds the larger of its current amount and its Max, so the bar ratio never exceeds
     * 1. For example, entries of 130/200 and 50/50 give 180 of 250.
     */
    private static void syncShieldBar(ServerPlayer player, ListTag shields) {
        float amount = 0.0F;
        float max = 0.0F;
        for (int index = 0; index < shields.size(); index++) {
            CompoundTag entry = shields.m_128728_(index);
            float current = Math.max(0.0F, entry.m_128457_("Amount"));
            amount += current;
            max += Math.max(current, entry.m_128457_("Max"));
        }
        if (amount <= 0.0F || max <= 0.0F) {
            PlayerShieldManager.clear(player, SHIELD_BAR_SOURCE);
        } else {
            PlayerShieldManager.set(player, SHIELD_BAR_SOURCE, amount, max);
        }
    }

    /**
     * The bonus shrinks per stack, 10 then 7 then 3, and is capped so luck stays at or below 100.
     * For example, luck 95 with one live ward gives min(7, 5) = 5. Bonus stores the amount
     * actually added, so expiry removes exactly that.
     */
    private static boolean addFiveMountainsLuck(ServerPlayer player, long now) {
        ListTag wards = liveLuckEntries(player, now, true);
        if (wards.size() >= MAX_FIVE_MOUNTAINS_STACKS) {
            player.m_5661_(Component.m_237115_(
                    "message.immortal_cultivation_mod.talisman.five_mountains_limit"), true);
            return false;
        }
        int bonus = wards.isEmpty() ? 10 : wards.size() == 1 ? 7 : 3;
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        bonus = Math.min(bonus, 100 - data.luck());
        if (bonus <= 0) return false;
        ModAttachments.setData(player, data.withLuck(data.luck() + bonus));
        CompoundTag entry = new CompoundTag();
        entry.m_128405_("Bonus", bonus);
        entry.m_128356_("Expires", now + FIVE_MOUNTAINS_TICKS);
        wards.add(entry);
        player.getPersistentData().m_128365_(LUCK_WARD_ENTRIES, wards);
        player.m_5661_(Component.m_237110_(
                        "message.immortal_cultivation_mod.talisman.five_mountains_gain", bonus),
                true);
        return true;
    }

    /**
     * Simulates the bonuses of this player's activations that are not yet applied and lie within 6
     * blocks of their box. For example, one active ward and one pending gives 7. If luck plus
     * pending bonuses reaches 100 it returns false without a message. Otherwise, reaching 3 total
     * stacks sends the limit message.
     */
    private static boolean canQueueFiveMountainsWard(ServerLevel level, ServerPlayer player) {
        int active = liveLuckEntries(player, level.m_46467_(), true).size();
        int pending = level.m_6443_(TalismanActivationEntity.class, player.m_20191_().m_82400_(6.0D),
                activation -> activation.kind() == Kind.FIVE_MOUNTAINS_WARD && !activation.effectApplied()
                        && activation.ownerUuid().filter(player.m_20148_()::equals).isPresent()).size();
        int pendingBonus = 0;
        for (int i = active; i < active + pending; i++) {
            pendingBonus += i == 0 ? 10 : i == 1 ? 7 : 3;
        }
        if (ModAttachments.getData(player).luck() + pendingBonus >= 100) return false;
        if (active + pending < MAX_FIVE_MOUNTAINS_STACKS) return true;
        player.m_5661_(Component.m_237115_(
                "message.immortal_cultivation_mod.talisman.five_mountains_limit"), true);
        return false;
    }

    /**
     * Each expired entry takes back its Bonus plus a permanent 5. For example, an expired bonus of
     * 10 lowers luck by 15. The entry is removed in the same call, so the penalty applies once per
     * entry. With the flag false, expired entries are dropped without touching luck.
     */
    private static ListTag liveLuckEntries(ServerPlayer player, long now, boolean applyExpiredPenalty) {
        CompoundTag persistent = player.getPersistentData();
        ListTag current = persistent.m_128437_(LUCK_WARD_ENTRIES, 10);
        ListTag kept = new ListTag();
        int removedBonus = 0;
        int permanentLoss = 0;
        for (int index = 0; index < current.size(); index++) {
            CompoundTag entry = current.m_128728_(index);
            if (entry.m_128454_("Expires") > now) kept.add(entry.m_6426_());
            else if (applyExpiredPenalty) {
                removedBonus += Math.max(0, entry.m_128451_("Bonus"));
                permanentLoss += 5;
            }
        }
        putOrRemove(persistent, LUCK_WARD_ENTRIES, kept);
        if (removedBonus > 0 || permanentLoss > 0) {
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            ModAttachments.setData(player, data.withLuck(data.luck() - removedBonus - permanentLoss));
            player.m_5661_(Component.m_237110_(
                    "message.immortal_cultivation_mod.talisman.five_mountains_expired", permanentLoss), true);
        }
        return kept;
    }

    /**
     * Removing the key rather than storing an empty list means that key presence, as tested in
     * copyLuckWard, implies at least one entry.
     */
    private static void putOrRemove(CompoundTag persistent, String key, ListTag values) {
        if (values.isEmpty()) persistent.m_128473_(key);
        else persistent.m_128365_(key, values);
    }

    /**
     * The ward check after this one works the same way: active while the stored deadline is later
     * than the current game time.
     */
    public static boolean isMuffleActive(Player player) {
        return player.getPersistentData().m_128454_(QUIET_UNTIL) > player.m_9236_().m_46467_();
    }

    public static boolean suppressesEvilSpirits(Player player) {
        return player.getPersistentData().m_128454_(EVIL_WARD_UNTIL) > player.m_9236_().m_46467_();
    }

    /**
     * Order each call: prune shields, resync the bar every 20 ticks, and prune luck with
     * penalties. The evil ward strips two effects every tick. Thought regen adds 1% of
     * maxThoughts, at least 1, every 20 ticks; for example, a maximum of 250 gives 2.
     */
    public static void tickPlayer(ServerPlayer player) {
        long now = player.m_284548_().m_46467_();
        ListTag shields = liveShieldEntries(player, now);
        if (player.f_19797_ % 20 == 0) {
            syncShieldBar(player, shields);
        }
        liveLuckEntries(player, now, true);
        if (suppressesEvilSpirits(player)) {
            player.m_21195_(MobEffects.f_216964_);
            player.m_21195_(MobEffects.f_19604_);
        }
        if (player.getPersistentData().m_128454_(THOUGHT_REGEN_UNTIL) > now && player.f_19797_ % 20 == 0) {
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            int amount = Math.max(1, data.maxThoughts() / 100);
            if (data.thoughts() < data.maxThoughts()) {
                ModAttachments.setData(player, data.withThoughts(data.thoughts() + amount));
            }
        }
        // Every 10 ticks while muffled, mobs within 12 blocks lose this player as target unless
        // they are already within 2.5 blocks.
        if (player.f_19797_ % 10 == 0 && isMuffleActive(player)) {
            for (Mob mob : player.m_284548_().m_6443_(
                    Mob.class,
                    player.m_20191_().m_82400_(12.0D),
                    nearby -> nearby.m_5448_() == player && nearby.m_20280_(player) > 2.5D * 2.5D)) {
                mob.m_6710_(null);
            }
        }
    }

    /**
     * Spaces the particles evenly around a circle at the entity's mid height; for example, a count
     * of 16 gives 22.5-degree steps.
     */
    private static void ring(ServerLevel level, LivingEntity center, ParticleOptions particle,
                             double radius, int count) {
        for (int index = 0; index < count; index++) {
            double angle = Math.PI * 2.0D * index / count;
            double x = center.m_20185_() + Math.cos(angle) * radius;
            double z = center.m_20189_() + Math.sin(angle) * radius;
            level.m_8767_(particle, x, center.m_20186_() + center.m_20206_() * 0.5D, z, 1, 0.02, 0.05, 0.02, 0.005);
        }
    }
}
