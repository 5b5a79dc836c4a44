/*
 * Runs a per-player draw system whose state lives in a "DivineGacha" compound inside the player's
 * outer-system data. ensureDay tops up daily free draws. draw spends a free draw or a lottery
 * ticket, rolls a rarity tier under pity counters, picks a reward from that tier's pool and queues
 * it in a pending list instead of the inventory. claimPending later moves queued stacks into the
 * inventory. Each mutating path reads the root tag, edits a copy of the gacha compound, then
 * writes it back and saves, so a path that returns early leaves stored state untouched;
 * writeClientState packs a read-only snapshot for the client.
 */
package com.example.immortal_cultivation_mod.system;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.forgecompat.PersistenceCompat;
import com.example.immortal_cultivation_mod.item.ModItems;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class DivineGachaSystem {
    private static final String ROOT = "DivineGacha";
    private static final String LAST_FREE_DAY = "LastFreeDay";
    private static final String FREE_DRAWS = "FreeDraws";
    private static final String TOTAL_DRAWS = "TotalDraws";
    private static final String NO_RARE = "NoRare";
    private static final String NO_EPIC = "NoEpic";
    private static final String NO_LEGENDARY = "NoLegendary";
    private static final String NO_DIVINE = "NoDivine";
    private static final String PENDING = "Pending";
    private static final String STACK = "Stack";
    private static final String RARITY = "Rarity";
    private static final String LAST_ITEM = "LastItem";
    private static final String LAST_RARITY = "LastRarity";
    /**
     * Caps both how many draws one refresh can grant and how many free draws can be stored at
     * once.
     */
    private static final int MAX_FREE_DRAWS = 3;
    /**
     * Upper bound on pending entries, each holding at most one full stack; once reached, a draw
     * that needs a new entry is refused.
     */
    private static final int MAX_PENDING_SLOTS = 54;

    private DivineGachaSystem() {
    }

    /**
     * Brings the free-draw count up to date with the world day and saves only when something
     * changed. The first call records today and grants at least one draw. Later calls add one draw
     * per elapsed day, capped at three in total: last day 10, today 12, stored 2 gives 2 + 2 = 4,
     * stored as 3. If the day moved backwards, only the stored day is reset, so grants resume once
     * days advance past the new value.
     */
    public static void ensureDay(ServerPlayer player) {
        CompoundTag root = OuterSystemData.read(player);
        // Edits go to a copy and reach the root only through the explicit write-back below.
        CompoundTag gacha = root.m_128469_(ROOT).m_6426_();
        long day = currentDay(player);
        boolean changed = false;
        if (!gacha.m_128441_(LAST_FREE_DAY)) {
            gacha.m_128356_(LAST_FREE_DAY, day);
            // Keeps any larger existing count on first initialisation; the clamp below still
            // limits it to three.
            gacha.m_128405_(FREE_DRAWS, Math.max(1, gacha.m_128451_(FREE_DRAWS)));
            changed = true;
        } else {
            long lastDay = gacha.m_128454_(LAST_FREE_DAY);
            if (day > lastDay) {
                // One free draw per elapsed day, capped at the maximum
                long granted = Math.min(MAX_FREE_DRAWS, day - lastDay);
                // The cast is lossless because granted is at most three; the sum may pass three
                // before the outer min trims it.
                gacha.m_128405_(FREE_DRAWS, Math.min(MAX_FREE_DRAWS, gacha.m_128451_(FREE_DRAWS) + (int) granted));
                gacha.m_128356_(LAST_FREE_DAY, day);
                changed = true;
            } else if (day < lastDay) {
                gacha.m_128356_(LAST_FREE_DAY, day);
                changed = true;
            }
        }
        int draws = gacha.m_128451_(FREE_DRAWS);
        // Repairs any stored value outside 0..3, even when the day did not change.
        int clamped = Math.max(0, Math.min(MAX_FREE_DRAWS, draws));
        if (draws != clamped) {
            gacha.m_128405_(FREE_DRAWS, clamped);
            changed = true;
        }
        if (changed) {
            root.m_128365_(ROOT, gacha);
            OuterSystemData.save(player, root);
        }
    }

    /**
     * Calls ensureDay first so the snapshot includes today's grant, then re-reads the data because
     * ensureDay may have saved a new version.
     */
    public static void writeClientState(ServerPlayer player, CompoundTag tag) {
        ensureDay(player);
        CompoundTag gacha = OuterSystemData.read(player).m_128469_(ROOT);
        tag.m_128405_("GachaFreeDraws", gacha.m_128451_(FREE_DRAWS));
        // Counts lottery tickets held in the player's inventory at the moment of the snapshot.
        tag.m_128405_("GachaTickets", player.m_150109_().m_18947_(ModItems.LOTTERY_TICKET.get()));
        tag.m_128356_("GachaTotalDraws", gacha.m_128454_(TOTAL_DRAWS));
        tag.m_128405_("GachaNoRare", gacha.m_128451_(NO_RARE));
        tag.m_128405_("GachaNoEpic", gacha.m_128451_(NO_EPIC));
        tag.m_128405_("GachaNoLegendary", gacha.m_128451_(NO_LEGENDARY));
        tag.m_128405_("GachaNoDivine", gacha.m_128451_(NO_DIVINE));
        tag.m_128359_("GachaLastItem", gacha.m_128461_(LAST_ITEM));
        tag.m_128359_("GachaLastRarity", gacha.m_128461_(LAST_RARITY));
        // Type 10 selects compound entries; the list is copied so the client tag does not share
        // the stored list.
        tag.m_128365_("GachaPending", gacha.m_128437_(PENDING, 10).m_6426_());
    }

    /**
     * Free draws are used before tickets. The reward is rolled and queued into a copy of the
     * pending list before anything is paid, so when the queue is full no draw or ticket is spent
     * and nothing is saved. Only after the queue accepts the reward are payment, pity counters,
     * totals and last-result fields updated and saved together.
     */
    public static void draw(ServerPlayer player) {
        if (!isActive(player)) return;
        ensureDay(player);
        CompoundTag root = OuterSystemData.read(player);
        CompoundTag gacha = root.m_128469_(ROOT).m_6426_();
        boolean free = gacha.m_128451_(FREE_DRAWS) > 0;
        if (!free && !hasTicket(player)) {
            message(player, "message.immortal_cultivation_mod.system.gacha.no_draw");
            return;
        }
        // Rolls against the pity counters as they stood before this draw; they are updated for
        // this result further down.
        RarityTier tier = roll(gacha, player.m_217043_());
        ItemStack reward = reward(tier, player.m_217043_());
        ListTag pending = gacha.m_128437_(PENDING, 10).m_6426_();
        // The append works on this separate list, which replaces the stored one only after it
        // succeeds.
        ListTag updated = pending.m_6426_();
        if (!appendReward(player, updated, reward, tier)) {
            message(player, "message.immortal_cultivation_mod.system.gacha.pending_full");
            return;
        }
        if (free) {
            gacha.m_128405_(FREE_DRAWS, gacha.m_128451_(FREE_DRAWS) - 1);
        } else {
            consumeTicket(player);
        }
        // Uses the final tier, so a tier raised by pity also resets the matching counters.
        updatePity(gacha, tier);
        gacha.m_128356_(TOTAL_DRAWS, gacha.m_128454_(TOTAL_DRAWS) + 1);
        gacha.m_128359_(LAST_ITEM, reward.m_41786_().getString());
        gacha.m_128359_(LAST_RARITY, tier.id());
        gacha.m_128365_(PENDING, updated);
        root.m_128365_(ROOT, gacha);
        OuterSystemData.save(player, root);
        // Pushes the inventory change from a spent ticket to the player's open container.
        player.f_36096_.m_38946_();
        player.m_5661_(Component.m_237110_("message.immortal_cultivation_mod.system.gacha.drawn", new Object[]{Component.m_237115_(tier.translationKey()), reward.m_41786_(), reward.m_41613_()}), true);
    }

    /**
     * Tries to insert each queued stack into the inventory. Part-inserted stacks go back into the
     * queue with their leftover count and original rarity; empty or unreadable entries are
     * dropped. The claimed count is in items, not entries. This path does not call ensureDay.
     */
    public static void claimPending(ServerPlayer player) {
        if (!isActive(player)) return;
        CompoundTag root = OuterSystemData.read(player);
        CompoundTag gacha = root.m_128469_(ROOT).m_6426_();
        ListTag pending = gacha.m_128437_(PENDING, 10);
        if (pending.isEmpty()) return;
        ListTag remaining = new ListTag();
        int claimed = 0;
        for (int index = 0; index < pending.size(); index++) {
            CompoundTag data = pending.m_128728_(index);
            ItemStack reward = PersistenceCompat.parseOptional(data.m_128469_(STACK));
            if (reward.m_41619_()) continue;
            // Inserting consumes from the stack passed in, so the count difference gives the
            // amount added: 20 coins with room for 12 adds 12 to claimed and requeues 8.
            ItemStack toGive = reward.m_41777_();
            int before = toGive.m_41613_();
            player.m_150109_().m_36054_(toGive);
            claimed += before - toGive.m_41613_();
            if (!toGive.m_41619_()) {
                remaining.add(encodeReward(player, toGive, data.m_128461_(RARITY)));
            }
        }
        gacha.m_128365_(PENDING, remaining);
        root.m_128365_(ROOT, gacha);
        OuterSystemData.save(player, root);
        player.f_36096_.m_38946_();
        if (claimed > 0) player.m_5661_(Component.m_237110_("message.immortal_cultivation_mod.system.gacha.claimed", new Object[]{claimed}), true);
        if (!remaining.isEmpty()) message(player, "message.immortal_cultivation_mod.system.gacha.inventory_full");
    }

    /**
     * Pity thresholds are checked from highest to lowest, so the highest guarantee that is due
     * wins. The roll over 0..999 gives 600, 250, 100, 40, 9 and 1 chances in a thousand per tier.
     * The result is the higher of the rolled and guaranteed tiers by ordinal: with NoEpic at 50, a
     * roll of 700 (FINE) becomes EPIC, while a roll of 995 (LEGENDARY) stays LEGENDARY.
     */
    private static RarityTier roll(CompoundTag gacha, RandomSource random) {
        // Pity counters guarantee a minimum tier
        RarityTier minimum = gacha.m_128451_(NO_DIVINE) >= 500 ? RarityTier.DIVINE
                : gacha.m_128451_(NO_LEGENDARY) >= 200 ? RarityTier.LEGENDARY
                : gacha.m_128451_(NO_EPIC) >= 50 ? RarityTier.EPIC
                : gacha.m_128451_(NO_RARE) >= 10 ? RarityTier.RARE
                : RarityTier.ORDINARY;
        int value = random.m_188503_(1_000);
        RarityTier rolled = value < 600 ? RarityTier.ORDINARY
                : value < 850 ? RarityTier.FINE
                : value < 950 ? RarityTier.RARE
                : value < 990 ? RarityTier.EPIC
                : value < 999 ? RarityTier.LEGENDARY
                : RarityTier.DIVINE;
        return rolled.ordinal() < minimum.ordinal() ? minimum : rolled;
    }

    /**
     * Each counter resets when the drawn tier reaches or exceeds its threshold and otherwise goes
     * up by one: a DIVINE draw resets all four, and a FINE draw raises all four.
     */
    private static void updatePity(CompoundTag gacha, RarityTier tier) {
        updateCounter(gacha, NO_RARE, tier, RarityTier.RARE);
        updateCounter(gacha, NO_EPIC, tier, RarityTier.EPIC);
        updateCounter(gacha, NO_LEGENDARY, tier, RarityTier.LEGENDARY);
        updateCounter(gacha, NO_DIVINE, tier, RarityTier.DIVINE);
    }

    private static void updateCounter(CompoundTag gacha, String key, RarityTier tier, RarityTier threshold) {
        gacha.m_128405_(key, tier.ordinal() >= threshold.ordinal() ? 0 : gacha.m_128451_(key) + 1);
    }

    /**
     * Picks one option uniformly from the tier's pool, then lets that option roll its count.
     */
    private static ItemStack reward(RarityTier tier, RandomSource random) {
        List<RewardOption> options = rewardPool(tier);
        RewardOption option = options.get(random.m_188503_(options.size()));
        return option.create(random);
    }

    /**
     * Every tier has a non-empty pool, so the index roll in reward always has a valid bound. Item
     * and block suppliers run only when an option creates its stack, and block entries give their
     * item form.
     */
    private static List<RewardOption> rewardPool(RarityTier tier) {
        return switch (tier) {
            case ORDINARY -> List.of(
                    option(ModItems.LOTTERY_TICKET, 1, 1),
                    option(ModItems.COPPER_COIN, 8, 24),
                    option(com.example.immortal_cultivation_mod.magicritual.item.ModItems.SPIRIT_STONE, 4, 12),
                    option(() -> Items.f_42406_, 3, 8),
                    option(() -> ModBlocks.QINGLING_GRASS.get().m_5456_(), 3, 8),
                    option(ModItems.BLOOD_CRYSTAL, 2, 5),
                    option(ModItems.BIGU_PILL, 2, 4)
            );
            case FINE -> List.of(
                    option(ModItems.LOW_QI_RECOVERY_PILL, 2, 5),
                    option(() -> ModBlocks.CHIYAN_FLOWER.get().m_5456_(), 2, 5),
                    option(() -> ModBlocks.NINGLU_ZHI.get().m_5456_(), 1, 3),
                    option(ModItems.ZHENSHI_TALISMAN, 2, 5),
                    option(ModItems.FIREBALL_TALISMAN, 1, 3),
                    option(ModItems.LOW_YANGJIAN_STONE, 1, 2),
                    option(com.example.immortal_cultivation_mod.magicritual.item.ModItems.MEDIUM_SPIRIT_STONE, 1, 3)
            );
            case RARE -> List.of(
                    option(ModItems.MIDDLE_QI_RECOVERY_PILL, 1, 3),
                    option(() -> ModBlocks.JINGTIE_MOTHERSTONE.get().m_5456_(), 2, 4),
                    option(() -> ModBlocks.YUNWEN_SILVER_CRYSTAL.get().m_5456_(), 1, 3),
                    option(ModItems.FLYING_SWORD, 1, 1),
                    option(ModItems.DAO, 1, 1),
                    option(ModItems.JINGTIE_SPEAR, 1, 1),
                    option(ModItems.FIREBALL_SCROLL, 1, 1),
                    option(ModItems.WIND_BLADE_SCROLL, 1, 1),
                    option(ModItems.RESTRICTION_INSIGHT, 1, 2),
                    option(com.example.immortal_cultivation_mod.magicritual.item.ModItems.MEDIUM_SPIRIT_STONE, 4, 8)
            );
            case EPIC -> List.of(
                    option(ModItems.HIGH_QI_RECOVERY_PILL, 1, 2),
                    option(ModItems.LINGJIAO_SCALE, 1, 2),
                    option(() -> ModBlocks.HANPO_JADE.get().m_5456_(), 2, 4),
                    option(() -> ModBlocks.MOXUAN_IRON.get().m_5456_(), 2, 4),
                    option(ModItems.WULEI_ZHENGFA_SCROLL, 1, 1),
                    option(ModItems.ZHENSHAN_PALM_SCROLL, 1, 1),
                    option(ModItems.FEIJIAN_YUJIAN, 1, 1),
                    option(ModItems.DAO_YUJIAN, 1, 1),
                    option(com.example.immortal_cultivation_mod.magicritual.item.ModItems.HIGH_SPIRIT_STONE, 1, 3)
            );
            case LEGENDARY -> List.of(
                    option(ModItems.POKONG_JUE_METHOD, 1, 1),
                    option(ModItems.CHANGQING_JUE_METHOD, 1, 1),
                    option(ModItems.CUIGU_LIANSHEN_METHOD, 1, 1),
                    option(ModItems.HANTI_BINGQIN_METHOD, 1, 1),
                    option(ModItems.PROTECTIVE_JADE_PENDANT, 1, 1),
                    option(ModItems.SHIXU_CHILIU_SCROLL, 1, 1),
                    option(com.example.immortal_cultivation_mod.magicritual.item.ModItems.HIGH_SPIRIT_STONE, 4, 8)
            );
            case DIVINE -> List.of(
                    option(ModItems.GREAT_CREATION_SHARD, 1, 1),
                    option(ModItems.REINCARNATION_TRUE_ART_METHOD, 1, 1),
                    option(ModItems.TUNTIAN_DEMON_ART_METHOD, 1, 1),
                    option(ModItems.JADE_PENDANT, 1, 1),
                    option(com.example.immortal_cultivation_mod.magicritual.item.ModItems.HIGH_SPIRIT_STONE, 12, 24)
            );
        };
    }

    private static RewardOption option(Supplier<? extends Item> supplier, int min, int max) {
        return new RewardOption(supplier, min, max);
    }

    /**
     * Merges the reward into existing entries with the same rarity id and the same item and tags,
     * up to each stack's maximum, then opens new entries of at most one full stack each. Example:
     * an entry holding 60 of an item with a maximum of 64 and an incoming 8 moves 4 into it, then
     * adds a new entry of 4. Returns false when a new entry is needed but the list is full; by
     * then the list may already be changed, and draw discards it.
     */
    private static boolean appendReward(ServerPlayer player, ListTag pending, ItemStack incoming, RarityTier tier) {
        ItemStack remaining = incoming.m_41777_();
        // Top up existing stacks of the same rarity before using new slots
        for (int index = 0; index < pending.size() && !remaining.m_41619_(); index++) {
            CompoundTag data = pending.m_128728_(index);
            // Entries of a different rarity never merge, so the same item can sit in separate
            // entries per tier.
            if (!tier.id().equals(data.m_128461_(RARITY))) continue;
            ItemStack existing = PersistenceCompat.parseOptional(data.m_128469_(STACK));
            // Skips entries for a different item and entries that are already full.
            if (!ItemStack.m_150942_(existing, remaining) || existing.m_41613_() >= existing.m_41741_()) continue;
            int moved = Math.min(remaining.m_41613_(), existing.m_41741_() - existing.m_41613_());
            existing.m_41769_(moved);
            remaining.m_41774_(moved);
            pending.set(index, encodeReward(player, existing, tier.id()));
        }
        while (!remaining.m_41619_()) {
            if (pending.size() >= MAX_PENDING_SLOTS) return false;
            int count = Math.min(remaining.m_41613_(), remaining.m_41741_());
            // Splits off at most one full stack per new entry, and the leftover loops again.
            ItemStack next = remaining.m_255036_(count);
            remaining.m_41774_(count);
            pending.add(encodeReward(player, next, tier.id()));
        }
        return true;
    }

    /**
     * Builds the entry shape (stack plus rarity id) that appendReward and claimPending read back.
     */
    private static CompoundTag encodeReward(ServerPlayer player, ItemStack stack, String rarity) {
        CompoundTag entry = new CompoundTag();
        entry.m_128365_(STACK, PersistenceCompat.saveOptional(stack));
        entry.m_128359_(RARITY, rarity);
        return entry;
    }

    private static boolean hasTicket(ServerPlayer player) {
        // Tests only whether any ticket is present, not how many.
        return player.m_150109_().m_36063_(new ItemStack(ModItems.LOTTERY_TICKET.get()));
    }

    /**
     * Removes a single ticket from the first matching slot, searching the main inventory first and
     * then the offhand, and stops at the first hit.
     */
    private static void consumeTicket(ServerPlayer player) {
        for (ItemStack slot : player.m_150109_().f_35974_) {
            if (slot.m_150930_(ModItems.LOTTERY_TICKET.get())) {
                slot.m_41774_(1);
                return;
            }
        }
        for (ItemStack slot : player.m_150109_().f_35976_) {
            if (slot.m_150930_(ModItems.LOTTERY_TICKET.get())) {
                slot.m_41774_(1);
                return;
            }
        }
    }

    /**
     * Both conditions must hold: an outer system is equipped and its type is the divine draw
     * system.
     */
    private static boolean isActive(ServerPlayer player) {
        return OuterSystemData.equipped(player).isPresent() && OuterSystemData.type(player) == OuterSystemType.DIVINE_GACHA;
    }

    /**
     * Days are 24,000-tick blocks of level day time, so a time of 50,000 is day 2; floorDiv rounds
     * negative times down rather than toward zero.
     */
    private static long currentDay(ServerPlayer player) {
        return Math.floorDiv(player.m_284548_().m_46468_(), 24_000L);
    }

    private static void message(ServerPlayer player, String key) {
        player.m_5661_(Component.m_237115_(key), true);
    }

    /**
     * Declaration order is the ranking that roll and updatePity compare by ordinal, so reordering
     * constants changes results. The id is what gets stored as Rarity and LastRarity.
     */
    public enum RarityTier {
        ORDINARY("ordinary"),
        FINE("fine"),
        RARE("rare"),
        EPIC("epic"),
        LEGENDARY("legendary"),
        DIVINE("divine");

        private final String id;

        RarityTier(String id) {
            this.id = id;
        }

        public String id() {
            return this.id;
        }

        public String translationKey() {
            return "rarity.immortal_cultivation_mod.gacha." + this.id;
        }
    }

    /**
     * Rolls a count uniformly in min..max inclusive and clips it to the item's maximum stack size:
     * an 8..24 range adds 0..16 to 8.
     */
    private record RewardOption(Supplier<? extends Item> item, int minimumCount, int maximumCount) {
        private ItemStack create(RandomSource random) {
            Item resolved = this.item.get();
            int count = this.minimumCount + random.m_188503_(this.maximumCount - this.minimumCount + 1);
            return new ItemStack(resolved, Math.min(count, resolved.m_41459_()));
        }
    }
}
