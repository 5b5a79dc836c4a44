/*
 * Tracks a per-player restriction hint counter in persistent player data and provides the item
 * that starts learning a hint. Using the item on the server asks ModPayloads to begin learning.
 * completeLearning later consumes one insight item, unless the player has instant-build ability,
 * and then adds a hint. The count is kept in both a PlayerPersisted compound and the root tag.
 * Every write goes through setHintCount, which clamps to 0..MAX_HINTS and updates both copies.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.network.ModPayloads;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class RestrictionInsightItem extends Item {
    public static final int LEARNING_GOAL = 10_000;
    public static final int MAX_HINTS = 999;
    private static final String HINT_COUNT_TAG = "ImmortalCultivationRestrictionHints";

    public RestrictionInsightItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.f_46443_) {
            return InteractionResultHolder.m_19092_(stack, true);
        }
        if (player instanceof ServerPlayer serverPlayer
                && ModPayloads.beginRestrictionInsightLearning(serverPlayer)) {
            return InteractionResultHolder.m_19092_(stack, false);
        }
        player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.restriction_insight.busy"), true);
        return InteractionResultHolder.m_19100_(stack);
    }

    /**
     * A missing key in either place reads as 0, and a stored negative is returned as 0.
     */
    public static int hintCount(Player player) {
        CompoundTag root = player.getPersistentData();
        // Prefer the copy kept under "PlayerPersisted"; fall back to the root value
        if (root.m_128425_("PlayerPersisted", 10)) {
            CompoundTag persisted = root.m_128469_("PlayerPersisted");
            if (persisted.m_128425_(HINT_COUNT_TAG, 3)) {
                return Math.max(0, persisted.m_128451_(HINT_COUNT_TAG));
            }
        }
        return Math.max(0, root.m_128451_(HINT_COUNT_TAG));
    }

    public static void addHint(Player player) {
        adjustHintCount(player, 1);
    }

    /**
     * Reuses an existing PlayerPersisted compound so its other keys survive, then writes the
     * clamped value to it and to the root; e.g. 1500 is stored as 999 and -4 as 0. Returns the
     * value actually stored.
     */
    public static int setHintCount(Player player, int hints) {
        int clamped = Math.max(0, Math.min(MAX_HINTS, hints));
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.m_128425_("PlayerPersisted", 10)
                ? root.m_128469_("PlayerPersisted")
                : new CompoundTag();
        persisted.m_128405_(HINT_COUNT_TAG, clamped);
        root.m_128365_("PlayerPersisted", persisted);
        root.m_128405_(HINT_COUNT_TAG, clamped);
        return clamped;
    }

    /**
     * Adds in long so a large delta cannot overflow int before clamping: 999 + Integer.MAX_VALUE
     * still gives 999, and 3 - 5 gives 0.
     */
    public static int adjustHintCount(Player player, int delta) {
        long adjusted = (long) hintCount(player) + delta;
        return setHintCount(player, (int) Math.max(0L, Math.min(MAX_HINTS, adjusted)));
    }

    /**
     * Returns false without writing anything when no hints remain.
     */
    public static boolean consumeHint(Player player) {
        int hints = hintCount(player);
        if (hints <= 0) {
            return false;
        }
        setHintCount(player, hints - 1);
        return true;
    }

    /**
     * Adds exactly one hint, capped at MAX_HINTS, and reports the new total. A player without
     * instant-build ability and without an insight item gets the missing message, and nothing
     * changes.
     */
    public static boolean completeLearning(ServerPlayer player) {
        if (!player.m_150110_().f_35937_ && !consumeInsightItem(player)) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.restriction_insight.missing"), true);
            return false;
        }
        addHint(player);
        player.m_5661_(Component.m_237110_(
                "message.immortal_cultivation_mod.restriction_insight.learned",
                hintCount(player)
        ), true);
        return true;
    }

    /**
     * Copies only the count; setHintCount writes it to both locations on the clone.
     */
    public static void copyHints(Player original, Player clone) {
        setHintCount(clone, hintCount(original));
    }

    /**
     * Shrinks the first matching stack, in slot order, by one.
     */
    private static boolean consumeInsightItem(ServerPlayer player) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(ModItems.RESTRICTION_INSIGHT.get())) {
                stack.m_41774_(1);
                return true;
            }
        }
        return false;
    }
}
