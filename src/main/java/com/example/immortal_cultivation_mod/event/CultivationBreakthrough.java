package com.example.immortal_cultivation_mod.event;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.fate.FateCrafting;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceObservations;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceSystem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.MysteriousRingItem;
import com.example.immortal_cultivation_mod.network.ModPayloads;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The breakthrough the stat menu asks for: its requirements, as the stat menu and the Dao guidance
 * state them, and the server's attempt.
 */
public final class CultivationBreakthrough {
    /**
     * At this level the breakthrough opens the core-forming challenge instead of rolling the fail
     * chance.
     */
    private static final String HALF_STEP_JINDAN = "半步金丹";

    /** What the next breakthrough needs and what the player has of it; next is null at the top. */
    public record Requirements(String next, long requiredProgress, int maximumQi, boolean progressReady,
                               boolean qiReady, boolean methodReady, boolean pillRequired, boolean pillReady,
                               int successPercent) {
        /**
         * A null next level (the top) is never met, whatever the other flags say.
         */
        public boolean met() {
            return next != null && progressReady && qiReady && methodReady && pillReady;
        }
    }

    private CultivationBreakthrough() {}

    /**
     * Progress at least the level's total, full qi (floored at 1), a method not at its limit, and a
     * breakthrough pill in the main inventory when the level needs one.
     */
    public static Requirements requirements(Player player, ModAttachments.CultivationData data) {
        String current = data.cultivationLevel();
        long requiredProgress = CultivationLevels.getTotalQiNeeded(current);
        // Floored at 1, so a level with no qi capacity still needs some qi before breaking
        // through.
        int maximumQi = Math.max(1, CultivationLevels.getLevelDef(current).maxQi() + data.maxQiBonus());
        boolean pillRequired = CultivationLevels.needsBreakthroughPill(current);
        // Shown as a whole percent: a fail chance of 0.25 gives 75, clamped to 0..100.
        int success = Mth.m_14045_(Math.round((1.0f
                - CultivationLevels.getBreakthroughFailChance(data.luck(), current)) * 100.0f), 0, 100);
        return new Requirements(CultivationLevels.getNextStage(current), requiredProgress, maximumQi,
                data.cultivationProgress() >= requiredProgress, data.qi() >= maximumQi,
                !CultivationMethods.isAtOrPastLimit(data.activeCultivationMethod(), current),
                pillRequired, !pillRequired || pillSlot(player) >= 0, success);
    }

    /**
     * Looks in the main inventory only (no offhand or armor) and returns the first matching slot,
     * or -1.
     */
    private static int pillSlot(Player player) {
        for (int slot = 0; slot < player.m_150109_().f_35974_.size(); slot++) {
            if (player.m_150109_().f_35974_.get(slot).m_150930_(ModItems.BREAKTHROUGH_PILL.get())) return slot;
        }
        return -1;
    }

    /**
     * Checks the requirements, uses up the pill, and records the attempt. At 半步金丹 the attempt
     * opens the core-forming challenge; otherwise it rolls the level's fail chance: success moves to
     * the next level with the progress spent, failure spends the gathered qi.
     */
    public static void attempt(ServerPlayer player) {
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        Requirements needs = requirements(player, data);
        // Also refused while the core-forming tribulation is running.
        if (!needs.met() || JindanTribulation.isActive(player)) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.breakthrough_not_ready"), true);
            return;
        }
        if (needs.pillRequired()) {
            // The slot is valid here because the requirements just found a pill.
            ItemStack pill = player.m_150109_().f_35974_.get(pillSlot(player));
            // Reported before the shrink, while the stack still holds the pill.
            FateCrafting.consumedPill(player, pill);
            pill.m_41774_(1);
        }
        DaoGuidanceSystem.record(player, "breakthrough_attempt");
        String current = data.cultivationLevel();
        // The pill is already used up and the attempt recorded before this branch; nothing is
        // rolled or synced here.
        if (HALF_STEP_JINDAN.equals(current)) {
            DaoGuidanceObservations.record(player, "core_retry");
            ModPayloads.openJindanBreakthrough(player, false);
            return;
        }
        // The same fail chance the success percent was derived from.
        if (player.m_217043_().m_188501_() < CultivationLevels.getBreakthroughFailChance(data.luck(), current)) {
            // Failure empties qi and stops meditation; cultivation progress is kept.
            ModAttachments.setData(player, data.withQi(0).withMeditating(false));
            MysteriousRingItem.onBreakthroughFailure(player);
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.breakthrough_failed"), true);
        } else {
            // Success resets progress to 0 for the new level.
            ModAttachments.setData(player, data.withCultivationLevel(needs.next())
                    .withCultivationProgress(0L)
                    .withMeditating(false));
            MysteriousRingItem.onBreakthroughSuccess(player, current, needs.next());
            player.m_213846_(Component.m_237110_("message.immortal_cultivation_mod.breakthrough_success",
                    CultivationLevels.displayName(needs.next())));
        }
        ServerEvents.syncPlayerData(player);
    }
}
