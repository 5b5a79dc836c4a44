/*
 * Implements a portable item that carries one magic centre configuration in its stack data: it can
 * pack a live centre into the stack, place it back permanently, or summon a timed temporary copy
 * paid for with spirit stones and qi. Block clicks enter through m_6225_, and air clicks enter
 * through m_7203_, which traces for a block at double reach; both route to packCenter,
 * placeStoredCenter or summonTemporaryCenter, and both placing paths build the block through
 * createCenter and canPlace. The stack's custom data is the shared state: a single stored-centre
 * compound, plus a list of active temporary-centre records that is pruned of expired entries every
 * time it is read. Older layouts (a stored-centre list and a single temporary record) are still
 * read and get rewritten into the current layout. Payment plans stones greedily from high to low
 * value, and takes qi before or after the stones according to a per-player flag that falls back to
 * the server config.
 */
package com.example.immortal_cultivation_mod.magicritual.item.custom;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.config.ModServerConfig;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.magicritual.block.ModBlocks;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlock;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlockEntity;
import com.example.immortal_cultivation_mod.magicritual.center.CenterTargetPolicy;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterTypeRegistry;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class ZhenpanItem extends Item implements GeoItem {

    /**
     * Key for the single stored-centre compound; STORED_CENTERS_TAG below is the older list form,
     * still read and removed whenever the stack is written.
     */
    private static final String STORED_CENTER_TAG = "StoredMagicCenter";
    private static final String STORED_CENTERS_TAG = "StoredMagicCenters";
    private static final String TELEPORT_LINK_RECORD_TAG = "TeleportLinkRecord";
    /**
     * Key for the list of live temporary-centre records; the LEGACY key holds one record in a
     * single compound and is only consulted when the list yields nothing.
     */
    private static final String TEMPORARY_CENTER_TAG = "ActiveTemporaryMagicCenters";
    private static final String LEGACY_TEMPORARY_CENTER_TAG = "ActiveTemporaryMagicCenter";
    private static final String TEMPORARY_EXPIRES_AT_TAG = "ExpiresAt";
    private static final String TEMPORARY_DIMENSION_TAG = "Dimension";
    private static final String TEMPORARY_POS_TAG = "Pos";
    private static final String TEMPORARY_ID_TAG = "CenterId";
    /**
     * Stored in the player's persistent data, not on the stack, so the payment order follows the
     * player across every formation plate they hold.
     */
    private static final String QI_FIRST_PAYMENT_TAG = "immortal_cultivation_mod.formation_plate_qi_first";

    /**
     * Cap on the radius of any centre this item packs, places or summons, applied both before
     * packing and again on placement.
     */
    private static final int PORTABLE_RADIUS = 5;
    /**
     * Teleport centres may have two live temporary copies so that a pair can be linked; every
     * other centre type is limited to one.
     */
    private static final int MAX_ACTIVE_TEMPORARY_TELEPORT_CENTERS = 2;
    /**
     * 400 ticks; the summoned message divides durations by 20 to report seconds, so this base is
     * 20 seconds.
     */
    private static final int TEMPORARY_DURATION_TICKS = 20 * 20;
    /**
     * The temporary cost is this many times the fuel the centre would burn over the base duration.
     */
    private static final int TEMPORARY_COST_MULTIPLIER = 10;
    /**
     * Air clicks trace for a block at twice the player's normal block interaction range.
     */
    private static final double TEMPORARY_REACH_MULTIPLIER = 2.0D;
    private static final RawAnimation SPIN_ANIMATION =
            RawAnimation.begin().thenLoop("animation.zhenpan.spin");

    /**
     * Per-item GeckoLib animation state returned from getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public ZhenpanItem(Properties properties) {
        super(properties);
    }

    /**
     * Writes the player's payment-order preference; a null player is ignored.
     */
    public static void setQiFirst(Player player, boolean qiFirst) {
        if (player == null) {
            return;
        }
        player.getPersistentData().m_128379_(QI_FIRST_PAYMENT_TAG, qiFirst);
    }

    /**
     * Carries the payment preference from one player object to another; when the original never
     * set it, the copy is left alone and keeps falling back to the server config.
     */
    public static void copyPersistentData(Player original, Player copy) {
        if (original == null || copy == null) {
            return;
        }
        CompoundTag source = original.getPersistentData();
        if (source.m_128441_(QI_FIRST_PAYMENT_TAG)) {
            copy.getPersistentData().m_128379_(QI_FIRST_PAYMENT_TAG,
                    source.m_128471_(QI_FIRST_PAYMENT_TAG));
        }
    }

    /**
     * An explicit per-player value wins; without one, ModServerConfig.zhenpanQiFirst() decides.
     */
    private static boolean qiFirst(Player player) {
        CompoundTag data = player.getPersistentData();
        return data.m_128441_(QI_FIRST_PAYMENT_TAG)
                ? data.m_128471_(QI_FIRST_PAYMENT_TAG)
                : ModServerConfig.zhenpanQiFirst();
    }

    /**
     * Block-click entry: the first branch of checks that match wins, so the order of the branches
     * decides what a click on a centre does.
     */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        if (player == null) {
            return InteractionResult.PASS;
        }
        // Returns before the ServerLevel cast below, which is only valid once the f_46443_ case
        // has been excluded.
        if (context.m_43725_().f_46443_) {
            return InteractionResult.SUCCESS;
        }

        ServerLevel level = (ServerLevel) context.m_43725_();
        ItemStack zhenpan = context.m_43722_();
        // Without m_6144_, clicking a centre never packs or summons; it only reports a lock or
        // resets the teleport link record, and every other centre type is consumed with SUCCESS
        // and nothing happens.
        if (!player.m_6144_()) {
            BlockEntity blockEntity = level.m_7702_(context.m_8083_());
            if (blockEntity instanceof MagicCenterBlockEntity clickedCenter) {
                if (clickedCenter.isTemporary()) {
                    player.m_5661_(
                            Component.m_237115_("message.immortal_cultivation_mod.zhenpan.temporary_locked"),
                            true
                    );
                    return InteractionResult.SUCCESS;
                } else if (MagicCenterTypeRegistry.TELEPORT.equals(clickedCenter.getCenterTypeId())) {
                    // Drops the stored teleport link record from this stack before the player is
                    // pointed at the code menu.
                    clearTeleportLinkRecord(zhenpan);
                    player.m_5661_(
                            Component.m_237115_("message.immortal_cultivation_mod.teleport.use_code_menu"),
                            true
                    );
                }
                return InteractionResult.SUCCESS;
            }
        }

        // With m_6144_, a centre under the cursor is packed first; only when no centre was clicked
        // does the stack try to place its stored centre on the clicked position or its neighbour.
        if (player.m_6144_()) {
            if (level.m_7702_(context.m_8083_()) instanceof MagicCenterBlockEntity) {
                return packCenter(level, player, zhenpan, context.m_8083_()) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
            }
            if (hasStoredCenter(zhenpan)) {
                BlockPos placement = resolvePlacementPos(level, context.m_8083_(), context.m_43719_());
                return placeStoredCenter(level, player, zhenpan, placement) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
            }
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.zhenpan.no_center"), true);
            return InteractionResult.FAIL;
        }

        // Reached only without m_6144_ and when the clicked block is not a centre: a temporary
        // copy is summoned next to the clicked face.
        BlockPos placement = resolvePlacementPos(level, context.m_8083_(), context.m_43719_());
        return summonTemporaryCenter(level, player, zhenpan, placement) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
    }

    /**
     * Air-click entry; with m_6144_ it returns m_19098_ at once, so the stored-centre placement in
     * m_6225_ is the only m_6144_ path.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack zhenpan = player.m_21120_(hand);
        if (player.m_6144_()) {
            return InteractionResultHolder.m_19098_(zhenpan);
        }

        // Example: an interaction range of 4.5 gives a 9.0 trace; Math.max keeps the distance at
        // least 1.0 even if the range is zero or negative.
        double temporaryReach = Math.max(1.0D,
                GameApi.blockInteractionRange(player) * TEMPORARY_REACH_MULTIPLIER);
        HitResult target = player.m_19907_(temporaryReach, 0.0F, false);
        // A miss or a non-block hit sends the look_at_block message only on the server side, so it
        // is not shown twice.
        if (!(target instanceof BlockHitResult hit) || hit.m_6662_() != HitResult.Type.BLOCK) {
            if (!level.f_46443_) {
                player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.zhenpan.look_at_block"), true);
            }
            return InteractionResultHolder.m_19100_(zhenpan);
        }

        // The client stops here; the placement check and payment happen only on the server.
        if (level.f_46443_) {
            return InteractionResultHolder.m_19090_(zhenpan);
        }

        ServerLevel serverLevel = (ServerLevel) level;
        BlockPos placement = resolvePlacementPos(serverLevel, hit.m_82425_(), hit.m_82434_());
        boolean summoned = summonTemporaryCenter(serverLevel, player, zhenpan, placement);
        return summoned
                ? InteractionResultHolder.m_19090_(zhenpan)
                : InteractionResultHolder.m_19100_(zhenpan);
    }

    /**
     * Packing needs an empty stack, a non-temporary centre, manager rights from CenterTargetPolicy
     * and both world permission checks; any failure sends its own message and leaves the world
     * untouched.
     */
    private static boolean packCenter(ServerLevel level, Player player, ItemStack zhenpan, BlockPos centerPos) {
        if (hasStoredCenter(zhenpan)) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.zhenpan.full"), true);
            return false;
        }

        BlockEntity blockEntity = level.m_7702_(centerPos);
        if (!(blockEntity instanceof MagicCenterBlockEntity center)) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.zhenpan.no_center"), true);
            return false;
        }
        if (center.isTemporary()) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.zhenpan.temporary_locked"), true);
            return false;
        }
        if (!CenterTargetPolicy.canManageControllers(center, player)) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.center.not_authorized"), true);
            return false;
        }
        if (!level.m_7966_(player, centerPos) || !player.m_36204_(centerPos, Direction.UP, zhenpan)) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.zhenpan.blocked"), true);
            return false;
        }

        // Shrinks the live centre to at most PORTABLE_RADIUS before exporting, so the exported
        // configuration matches the radius it will have when placed; a radius of 8 becomes 5.
        center.setRadius(Math.min(PORTABLE_RADIUS, center.getRadius()));
        CompoundTag portable = center.createPortableConfigurationTag(GameApi.registryAccess(level));
        // Writes the clamped radius explicitly, so placeStoredCenter can read it back even if the
        // exported tag carries it differently.
        portable.m_128405_("Radius", center.getRadius());
        // The block is removed only after the tag is safely stored, so a failed write keeps the
        // centre in the world.
        if (!setStoredCenter(zhenpan, portable)) {
            return false;
        }

        center.removeForPacking();
        level.m_5594_(null, centerPos, SoundEvents.f_11852_, SoundSource.BLOCKS, 0.7F, 1.35F);
        player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.zhenpan.packed"), true);
        return true;
    }

    /**
     * Places the stored configuration permanently; the stored tag is cleared only after
     * createCenter succeeded, so a blocked placement keeps the centre on the plate.
     */
    private static boolean placeStoredCenter(ServerLevel level, Player player, ItemStack zhenpan, BlockPos placement) {
        CompoundTag portable = storedCenter(zhenpan);
        if (portable == null) {
            return false;
        }
        // A missing "Radius" reads as 0 and goes through normalizeRadius; a stored 7 becomes 5
        // before normalizing.
        int storedRadius = MagicCenterBlockEntity.normalizeRadius(
                Math.min(PORTABLE_RADIUS, portable.m_128451_("Radius"))
        );
        MagicCenterBlockEntity center = createCenter(
                level, player, zhenpan, placement, portable, storedRadius
        );
        if (center == null) {
            return false;
        }
        // Lets a teleport centre restore or adjust its link now that it has a new position.
        center.reconcileTeleportLinkAfterPlacement();
        clearStoredCenter(zhenpan);
        level.m_5594_(null, placement, SoundEvents.f_11852_, SoundSource.BLOCKS, 0.8F, 0.85F);
        player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.zhenpan.placed"), true);
        return true;
    }

    /**
     * Summons a timed copy of the stored centre without removing it from the stack; the block is
     * built first so its fuel cost and duration flags can be read, and it is removed again if
     * payment fails.
     */
    private static boolean summonTemporaryCenter(ServerLevel level, Player player, ItemStack zhenpan, BlockPos placement) {
        CompoundTag portable = storedCenter(zhenpan);
        if (portable == null) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.zhenpan.empty"), true);
            return false;
        }

        // Reading the active list also rewrites the stack without the expired records, so the size
        // check only counts live ones.
        List<CompoundTag> activeTemporaryCenters = activeTemporaryCenters(zhenpan, level.m_46467_());
        boolean teleportTemporary = isTeleportPortable(portable);
        // Example: one live teleport copy passes (1 < 2), but one live copy of any other type is
        // refused (1 >= 1).
        int activeLimit = teleportTemporary ? MAX_ACTIVE_TEMPORARY_TELEPORT_CENTERS : 1;
        if (activeTemporaryCenters.size() >= activeLimit) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.zhenpan.temporary_active"), true);
            return false;
        }
        MagicCenterBlockEntity existingTemporaryTeleport = null;
        // With one live teleport copy, the new copy is meant to pair with it; if the recorded
        // block no longer resolves (unloaded dimension, replaced block, different id), the list is
        // emptied and the new copy starts a fresh list on its own.
        if (teleportTemporary && !activeTemporaryCenters.isEmpty()) {
            existingTemporaryTeleport = resolveTemporaryTeleportCenter(
                    level, GameApi.getFirst(activeTemporaryCenters)
            );
            if (existingTemporaryTeleport == null) {
                activeTemporaryCenters.clear();
                writeActiveTemporaryCenters(zhenpan, activeTemporaryCenters);
            }
        }

        MagicCenterBlockEntity center = createCenter(
                level, player, zhenpan, placement, portable, PORTABLE_RADIUS
        );
        if (center == null) {
            return false;
        }
        int durationFlagCount = center.countDurationFlags();
        // Each duration flag adds 60 ticks (3 seconds); two flags give 400 + 120 = 520 ticks,
        // reported as 26 seconds.
        long durationTicks = TEMPORARY_DURATION_TICKS + durationFlagCount * 3L * 20L;

        int costPerMinute = Math.max(0, center.getCurrentFuelCostPerMinute());
        // Rounds the fuel for the 400-tick base up to whole units: 31 per minute gives (12400 +
        // 1199) / 1200 = 11, and the long arithmetic keeps large costs from overflowing before the
        // division.
        long originalCost = (costPerMinute * (long) TEMPORARY_DURATION_TICKS + 1199L) / 1200L;
        // Multiplies by 10 (11 becomes 110) and clamps to Integer.MAX_VALUE before narrowing to
        // int.
        int cost = (int) Math.min(Integer.MAX_VALUE, originalCost * TEMPORARY_COST_MULTIPLIER);
        PaymentResult payment = paySummonCost(player, cost);
        // A null result means the stones and qi together could not cover the cost; nothing was
        // taken, and the block just built is removed without drops.
        if (payment == null) {
            center.removeWithoutDrops();
            player.m_5661_(Component.m_237110_(
                    "message.immortal_cultivation_mod.zhenpan.insufficient", cost
            ), true);
            return false;
        }

        long expiresAt = level.m_46467_() + durationTicks;
        // The expiry is the absolute game time; it is passed to the block and also recorded on the
        // stack so that activeTemporaryCenters can prune by time alone.
        center.markTemporary(expiresAt);
        // Both ends are unlinked first so that neither keeps an older partner, and then the older
        // copy links to the new one.
        if (existingTemporaryTeleport != null) {
            existingTemporaryTeleport.unlinkTeleportPair();
            center.unlinkTeleportPair();
            existingTemporaryTeleport.linkTeleportPair(center);
        }
        // The record stores dimension, packed position and centre id so
        // resolveTemporaryTeleportCenter can find this exact block later.
        activeTemporaryCenters.add(activeTemporaryCenterRecord(level, center, expiresAt));
        writeActiveTemporaryCenters(zhenpan, activeTemporaryCenters);
        level.m_5594_(null, placement, SoundEvents.f_11736_, SoundSource.BLOCKS, 0.9F, 1.2F);
        player.m_36335_().m_41524_(zhenpan.m_41720_(), 10);
        player.m_5661_(Component.m_237110_(
                "message.immortal_cultivation_mod.zhenpan.summoned",
                durationTicks / 20L, payment.stoneValueSpent(), payment.qiSpent()
        ), true);
        return true;
    }

    /**
     * Builds a centre block at placement and loads the portable configuration into it; it returns
     * null on any failure, and only the canPlace failure sends the player a message.
     */
    private static MagicCenterBlockEntity createCenter(ServerLevel level, Player player, ItemStack zhenpan,
            BlockPos placement, CompoundTag portable, int requestedRadius) {
        // Clamps to PORTABLE_RADIUS and then normalizes, so the block-state RADIUS property and
        // the configuration's radius always agree.
        int radius = MagicCenterBlockEntity.normalizeRadius(Math.min(PORTABLE_RADIUS, requestedRadius));
        BlockState state = ModBlocks.MAGIC_CENTER_BLOCK.get().m_49966_()
                .m_61124_(MagicCenterBlock.RADIUS, radius);
        if (!canPlace(level, player, zhenpan, placement, state)) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.zhenpan.blocked"), true);
            return null;
        }
        // Flag value 3 is passed to the world's block-setting call; a false return means the world
        // rejected the change and nothing was placed.
        if (!level.m_7731_(placement, state, 3)) {
            return null;
        }
        BlockEntity blockEntity = level.m_7702_(placement);
        // If the block entity is not a MagicCenterBlockEntity, the block just set is removed again
        // so no bare block is left behind.
        if (!(blockEntity instanceof MagicCenterBlockEntity center)) {
            level.m_7471_(placement, false);
            return null;
        }
        // Works on a copy so that the stored tag on the stack keeps its own radius; only the
        // placed centre gets the clamped value.
        CompoundTag sanitized = portable.m_6426_();
        sanitized.m_128405_("Radius", radius);
        center.applyPortableConfigurationTag(sanitized, GameApi.registryAccess(level));
        return center;
    }

    /**
     * All checks must pass: the position passes m_46739_, the block there reports m_247087_, the
     * player passes both permission checks, and the new state fits through m_45752_ against an
     * empty collision context.
     */
    private static boolean canPlace(ServerLevel level, Player player, ItemStack zhenpan,
            BlockPos placement, BlockState state) {
        return level.m_46739_(placement)
                && level.m_8055_(placement).m_247087_()
                && level.m_7966_(player, placement)
                && player.m_36204_(placement, Direction.UP, zhenpan)
                && level.m_45752_(state, placement, CollisionContext.m_82749_());
    }

    /**
     * If the clicked block itself reports m_247087_, the centre goes into that block; otherwise it
     * goes into the neighbour across the clicked face.
     */
    private static BlockPos resolvePlacementPos(Level level, BlockPos clickedPos, Direction clickedFace) {
        return level.m_8055_(clickedPos).m_247087_() ? clickedPos : clickedPos.m_121945_(clickedFace);
    }

    /**
     * Returns what was spent, or null when the cost can't be covered; all the planning is done
     * before anything is taken, so a refusal leaves the inventory and qi unchanged.
     */
    private static PaymentResult paySummonCost(Player player, int requestedCost) {
        int cost = Math.max(0, requestedCost);
        // A zero cost, or the player's m_150110_() f_35937_ flag, makes the summon free.
        if (cost == 0 || player.m_150110_().f_35937_) {
            return new PaymentResult(0, 0);
        }
        StoneInventory stones = countStones(player.m_150109_());
        // Any infinite spirit stone anywhere in the inventory also makes the summon free, with no
        // stones consumed.
        if (stones.infinite()) {
            return new PaymentResult(0, 0);
        }
        int qiSpent = 0;
        int availableQi = Math.max(0, ModAttachments.getData(player).qi());
        int remaining;
        StonePlan stonePlan;
        // Qi-first example: cost 50 with 30 qi spends all 30 qi, then plans stones for the
        // remaining 20.
        if (qiFirst(player)) {
            qiSpent = Math.min(availableQi, cost);
            remaining = cost - qiSpent;
            stonePlan = planStones(stones, remaining);
            remaining = Math.max(0, remaining - stonePlan.value());
        } else {
            // Stone-first: the stones are planned for the whole cost, and qi covers only what they
            // leave; a plan that overshoots leaves 0 and spends no qi.
            stonePlan = planStones(stones, cost);
            remaining = Math.max(0, cost - stonePlan.value());
            qiSpent = Math.min(availableQi, remaining);
            remaining -= qiSpent;
        }
        if (remaining > 0) {
            return null;
        }
        // Takes the planned counts per tier; these fit because the plan never asks for more than
        // countStones found.
        consumeStone(player.m_150109_(), ModItems.HIGH_SPIRIT_STONE.get(), stonePlan.high());
        consumeStone(player.m_150109_(), ModItems.MEDIUM_SPIRIT_STONE.get(), stonePlan.medium());
        consumeStone(player.m_150109_(), ModItems.SPIRIT_STONE.get(), stonePlan.low());
        if (qiSpent > 0) {
            // Reads the data again and subtracts from its current qi, then syncs a ServerPlayer so
            // their client sees the new qi.
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            ModAttachments.setData(player, data.withQi(data.qi() - qiSpent));
            if (player instanceof ServerPlayer serverPlayer) {
                ServerEvents.syncPlayerData(serverPlayer);
            }
        }
        return new PaymentResult(stonePlan.value(), qiSpent);
    }

    /**
     * Counts of each stone tier, plus whether an infinite stone is present.
     */
    private record StoneInventory(int low, int medium, int high, boolean infinite) {
    }

    /**
     * Counts to consume per tier, and their total value with low, medium and high worth 1, 10 and
     * 100.
     */
    private record StonePlan(int low, int medium, int high, int value) {
    }

    private record PaymentResult(int stoneValueSpent, int qiSpent) {
    }

    /**
     * One pass over every slot; an infinite stone sets the flag, and stacks of the same tier are
     * summed across slots.
     */
    private static StoneInventory countStones(Inventory inventory) {
        int low = 0;
        int medium = 0;
        int high = 0;
        boolean infinite = false;
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (stack.m_150930_(ModItems.INFINITE_SPIRIT_STONE.get())) {
                infinite = true;
            } else if (stack.m_150930_(ModItems.HIGH_SPIRIT_STONE.get())) {
                high += stack.m_41613_();
            } else if (stack.m_150930_(ModItems.MEDIUM_SPIRIT_STONE.get())) {
                medium += stack.m_41613_();
            } else if (stack.m_150930_(ModItems.SPIRIT_STONE.get())) {
                low += stack.m_41613_();
            }
        }
        return new StoneInventory(low, medium, high, infinite);
    }

    /**
     * Greedy from high to low value, each tier limited by what the player holds; if the lower
     * tiers run short, one extra medium or high stone is added, so the plan can overshoot the
     * request.
     */
    private static StonePlan planStones(StoneInventory stones, int requestedValue) {
        int remaining = Math.max(0, requestedValue);
        // Example: a request of 15 with 0 high, 2 medium and 3 low takes 0 high, 1 medium (10) and
        // 3 low, leaving 2.
        int high = Math.min(stones.high(), remaining / 100);
        remaining -= high * 100;
        int medium = Math.min(stones.medium(), remaining / 10);
        remaining -= medium * 10;
        int low = Math.min(stones.low(), remaining);
        remaining -= low;
        // Continuing: 2 is still owed and a medium stone remains, so the plan becomes 2 medium and
        // 3 low, worth 23. Holding 1 high and 5 low against a request of 150 gives only 105, which
        // paySummonCost refuses.
        if (remaining > 0) {
            if (medium < stones.medium()) {
                medium++;
            } else if (high < stones.high()) {
                high++;
            }
        }
        return new StonePlan(low, medium, high, low + medium * 10 + high * 100);
    }

    /**
     * Shrinks matching stacks slot by slot until the requested count is taken; a count of 0 skips
     * every stack but still calls m_6596_ on the inventory.
     */
    private static void consumeStone(Inventory inventory, Item item, int requestedCount) {
        int remaining = requestedCount;
        for (int slot = 0; slot < inventory.m_6643_() && remaining > 0; slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (!stack.m_150930_(item)) {
                continue;
            }
            int consumed = Math.min(remaining, stack.m_41613_());
            stack.m_41774_(consumed);
            remaining -= consumed;
        }
        inventory.m_6596_();
    }

    private static void clearTeleportLinkRecord(ItemStack zhenpan) {
        // Copies the stack's custom data, edits the copy, and sets it back; every writer in this
        // class uses this copy-and-set pattern.
        CompoundTag root = StackData.getOrDefault(zhenpan, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        root.m_128473_(TELEPORT_LINK_RECORD_TAG);
        StackData.set(zhenpan, DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    public static boolean hasStoredCenter(ItemStack zhenpan) {
        return storedCenter(zhenpan) != null;
    }

    /**
     * Returns a copy of the stored configuration: the single compound is preferred, otherwise the
     * first entry of the older list; null when neither exists or the list is empty.
     */
    private static CompoundTag storedCenter(ItemStack zhenpan) {
        CompoundTag root = StackData.getOrDefault(zhenpan, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (root.m_128425_(STORED_CENTER_TAG, 10)) {
            return root.m_128469_(STORED_CENTER_TAG).m_6426_();
        }
        if (root.m_128425_(STORED_CENTERS_TAG, 9)) {
            ListTag list = root.m_128437_(STORED_CENTERS_TAG, 10);
            if (!list.isEmpty()) {
                return list.m_128728_(0).m_6426_();
            }
        }
        return null;
    }

    /**
     * Refuses if any configuration, current or older form, is already stored, so a pack never
     * overwrites one.
     */
    private static boolean setStoredCenter(ItemStack zhenpan, CompoundTag centerTag) {
        if (hasStoredCenter(zhenpan)) {
            return false;
        }
        CompoundTag root = StackData.getOrDefault(zhenpan, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Removes the older list before writing the single compound.
        root.m_128473_(STORED_CENTERS_TAG);
        root.m_128365_(STORED_CENTER_TAG, centerTag.m_6426_());
        StackData.set(zhenpan, DataComponents.CUSTOM_DATA, CustomData.of(root));
        return true;
    }

    /**
     * Reads "CenterType" as a resource location; a string that doesn't parse gives null, which
     * never equals TELEPORT.
     */
    private static boolean isTeleportPortable(CompoundTag portable) {
        ResourceLocation type = ResourceLocation.m_135820_(portable.m_128461_("CenterType"));
        return MagicCenterTypeRegistry.TELEPORT.equals(type);
    }

    /**
     * Keeps only records whose ExpiresAt is strictly later than gameTime (one expiring at 1000 is
     * dropped at time 1000), and always writes the pruned list back to the stack.
     */
    private static List<CompoundTag> activeTemporaryCenters(ItemStack zhenpan, long gameTime) {
        CompoundTag root = StackData.getOrDefault(zhenpan, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        List<CompoundTag> activeCenters = new ArrayList<>();
        if (root.m_128425_(TEMPORARY_CENTER_TAG, 9)) {
            ListTag list = root.m_128437_(TEMPORARY_CENTER_TAG, 10);
            for (int index = 0; index < list.size(); index++) {
                CompoundTag active = list.m_128728_(index);
                if (active.m_128454_(TEMPORARY_EXPIRES_AT_TAG) > gameTime) {
                    activeCenters.add(active.m_6426_());
                }
            }
        }
        // The older single record counts only when the list produced nothing live, so it never
        // adds to a list that has entries.
        if (activeCenters.isEmpty() && root.m_128425_(LEGACY_TEMPORARY_CENTER_TAG, 10)) {
            CompoundTag legacy = root.m_128469_(LEGACY_TEMPORARY_CENTER_TAG);
            if (legacy.m_128454_(TEMPORARY_EXPIRES_AT_TAG) > gameTime) {
                activeCenters.add(legacy.m_6426_());
            }
        }
        writeActiveTemporaryCenters(zhenpan, activeCenters);
        return activeCenters;
    }

    /**
     * Packs the position into one long through m_121878_; resolveTemporaryTeleportCenter unpacks
     * it with BlockPos.m_122022_.
     */
    private static CompoundTag activeTemporaryCenterRecord(ServerLevel level, MagicCenterBlockEntity center, long expiresAt) {
        CompoundTag active = new CompoundTag();
        active.m_128356_(TEMPORARY_EXPIRES_AT_TAG, expiresAt);
        active.m_128359_(TEMPORARY_DIMENSION_TAG, level.m_46472_().m_135782_().toString());
        active.m_128356_(TEMPORARY_POS_TAG, center.m_58899_().m_121878_());
        active.m_128362_(TEMPORARY_ID_TAG, center.getCenterId());
        return active;
    }

    /**
     * Returns the live temporary teleport centre named by a record, or null if any part of the
     * record or the world state fails to match.
     */
    private static MagicCenterBlockEntity resolveTemporaryTeleportCenter(ServerLevel currentLevel, CompoundTag active) {
        if (!active.m_128425_(TEMPORARY_POS_TAG, 4) || !active.m_128403_(TEMPORARY_ID_TAG)) {
            return null;
        }
        // The dimension string goes through the same parse as CenterType; a parse failure returns
        // null here.
        ResourceLocation dimension = ResourceLocation.m_135820_(active.m_128461_(TEMPORARY_DIMENSION_TAG));
        if (dimension == null) {
            return null;
        }
        ServerLevel targetLevel = currentLevel.m_7654_().m_129880_(
                ResourceKey.m_135785_(Registries.f_256858_, dimension)
        );
        if (targetLevel == null) {
            return null;
        }
        BlockPos targetPos = BlockPos.m_122022_(active.m_128454_(TEMPORARY_POS_TAG));
        // The target position's chunk is fetched through m_46745_ before its block entity is read,
        // so the lookup can still find the centre when it lies away from the caller.
        targetLevel.m_46745_(targetPos);
        BlockEntity blockEntity = targetLevel.m_7702_(targetPos);
        // Temporary status, teleport type and the stored centre id must all match, so another
        // block that now sits at the old position is not treated as the partner.
        if (blockEntity instanceof MagicCenterBlockEntity target
                && target.isTemporary()
                && MagicCenterTypeRegistry.TELEPORT.equals(target.getCenterTypeId())
                && active.m_128342_(TEMPORARY_ID_TAG).equals(target.getCenterId())) {
            return target;
        }
        return null;
    }

    /**
     * Always removes the older single record; an empty list removes the list key too, so a stack
     * without live copies carries neither key.
     */
    private static void writeActiveTemporaryCenters(ItemStack zhenpan, List<CompoundTag> activeCenters) {
        CompoundTag root = StackData.getOrDefault(zhenpan, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        root.m_128473_(LEGACY_TEMPORARY_CENTER_TAG);
        if (activeCenters.isEmpty()) {
            root.m_128473_(TEMPORARY_CENTER_TAG);
        } else {
            ListTag list = new ListTag();
            for (CompoundTag active : activeCenters) {
                // Stores copies, so later edits to the caller's list don't change the written tag.
                list.add(active.m_6426_());
            }
            root.m_128365_(TEMPORARY_CENTER_TAG, list);
        }
        StackData.set(zhenpan, DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    /**
     * Removes both stored forms; when only the older list is present and has a second entry, that
     * entry is moved into the single key, and any entries after the second are not kept.
     */
    private static void clearStoredCenter(ItemStack zhenpan) {
        CompoundTag root = StackData.getOrDefault(zhenpan, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        CompoundTag legacySecond = null;
        if (!root.m_128425_(STORED_CENTER_TAG, 10) && root.m_128425_(STORED_CENTERS_TAG, 9)) {
            ListTag legacy = root.m_128437_(STORED_CENTERS_TAG, 10);
            if (legacy.size() > 1) {
                legacySecond = legacy.m_128728_(1).m_6426_();
            }
        }
        root.m_128473_(STORED_CENTER_TAG);
        root.m_128473_(STORED_CENTERS_TAG);
        if (legacySecond != null) {
            root.m_128365_(STORED_CENTER_TAG, legacySecond);
        }
        StackData.set(zhenpan, DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private ZhenpanItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    renderer = new ZhenpanItemRenderer();
                }
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "zhenpan_spin", 0,
                state -> state.setAndContinue(SPIN_ANIMATION)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
