/*
 * Client-side snapshot of one NPC's stats, relations, quest, trade offers and inventory, built
 * from a CompoundTag by from(). from() reads the inventory and offer lists and the
 * trust-requirement compound entry by entry, and reads every other field by a fixed key. Lists and
 * the map are copied into unmodifiable collections. withoutStatus gives a copy with the status key
 * cleared. The nested records carry one inventory slot and one trade offer.
 */
package com.example.immortal_cultivation_mod.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public record NpcClientData(
    int entityId,
    boolean openMenu,
    String statusKey,
    String archetype,
    String name,
    String identity,
    String personality,
    String realm,
    String bodyType,
    String gender,
    int age,
    int reputation,
    int qi,
    int maxQi,
    int thoughts,
    int maxThoughts,
    long cultivationProgress,
    float health,
    float maxHealth,
    float attack,
    float armor,
    List<String> spiritRoots,
    String method,
    List<String> spells,
    List<String> playerSpells,
    String playerMethod,
    List<String> playerMethods,
    int friendship,
    int trust,
    int affection,
    int hatred,
    int praiseChance,
    int jokeChance,
    boolean canManageInventory,
    boolean canTeach,
    Map<String, Integer> spellLearningTrustRequirements,
    int methodLearningTrustRequired,
    String commandMode,
    String questId,
    int questState,
    String questRequiredItem,
    int questRequired,
    int questProgress,
    String questRewardItem,
    int questRewardCount,
    boolean questRewardAvailable,
    List<NpcTradeOffer> tradeOffers,
    List<String> family,
    List<NpcInventorySlot> inventory
) {
    /**
     * Builds the snapshot by reading every component under a fixed tag key. Collection components
     * are wrapped by List.copyOf or Map.copyOf, so callers cannot modify them.
     */
    public static NpcClientData from(CompoundTag tag) {
        List<NpcInventorySlot> slots = new ArrayList<>();
        // 10 = compound tag type
        ListTag list = tag.m_128437_("Inventory", 10);
        for (int index = 0; index < list.size(); index++) {
            CompoundTag item = list.m_128728_(index);
            slots.add(new NpcInventorySlot(item.m_128451_("Slot"), item.m_128461_("Item"), item.m_128451_("Count")));
        }
        while (slots.size() < 27) slots.add(new NpcInventorySlot(slots.size(), "", 0));
        // Sorting happens after padding, so the stored entries and the padding end up ordered
        // together by slot number.
        slots.sort(Comparator.comparingInt(NpcInventorySlot::slot));
        List<NpcTradeOffer> offers = new ArrayList<>();
        ListTag offerList = tag.m_128437_("TradeOffers", 10);
        for (int index = 0; index < offerList.size(); index++) {
            CompoundTag offer = offerList.m_128728_(index);
            offers.add(new NpcTradeOffer(
                offer.m_128451_("OfferIndex"),
                offer.m_128451_("InventorySlot"),
                offer.m_128461_("CurrencyItem"),
                offer.m_128451_("Price"),
                offer.m_128461_("ResultItem"),
                offer.m_128451_("ResultCount"),
                offer.m_128451_("AvailableCount")
            ));
        }
        // Filled in the key order returned by m_128431_ before being copied with Map.copyOf.
        Map<String, Integer> spellRequirements = new LinkedHashMap<>();
        CompoundTag spellTags = tag.m_128469_("SpellLearningTrustRequirements");
        for (String spell : spellTags.m_128431_()) spellRequirements.put(spell, spellTags.m_128451_(spell));
        // 8 = string tag type
        return new NpcClientData(
            tag.m_128451_("EntityId"),
            tag.m_128471_("OpenMenu"),
            tag.m_128461_("StatusKey"),
            tag.m_128461_("Archetype"),
            tag.m_128461_("Name"),
            tag.m_128461_("Identity"),
            tag.m_128461_("Personality"),
            tag.m_128461_("Realm"),
            tag.m_128461_("BodyType"),
            tag.m_128461_("Gender"),
            tag.m_128451_("Age"),
            tag.m_128451_("Reputation"),
            tag.m_128451_("Qi"),
            tag.m_128451_("MaxQi"),
            tag.m_128451_("Thoughts"),
            tag.m_128451_("MaxThoughts"),
            tag.m_128454_("CultivationProgress"),
            tag.m_128457_("Health"),
            tag.m_128457_("MaxHealth"),
            tag.m_128457_("Attack"),
            tag.m_128457_("Armor"),
            strings(tag.m_128437_("SpiritRoots", 8)),
            tag.m_128461_("Method"),
            strings(tag.m_128437_("Spells", 8)),
            strings(tag.m_128437_("PlayerSpells", 8)),
            tag.m_128461_("PlayerMethod"),
            strings(tag.m_128437_("PlayerMethods", 8)),
            tag.m_128451_("Friendship"),
            tag.m_128451_("Trust"),
            tag.m_128451_("Affection"),
            tag.m_128451_("Hatred"),
            tag.m_128451_("PraiseChance"),
            tag.m_128451_("JokeChance"),
            tag.m_128471_("CanManageInventory"),
            tag.m_128471_("CanTeach"),
            Map.copyOf(spellRequirements),
            tag.m_128451_("MethodLearningTrustRequired"),
            tag.m_128461_("CommandMode"),
            tag.m_128461_("QuestId"),
            tag.m_128451_("QuestState"),
            tag.m_128461_("QuestRequiredItem"),
            tag.m_128451_("QuestRequired"),
            tag.m_128451_("QuestProgress"),
            tag.m_128461_("QuestRewardItem"),
            tag.m_128451_("QuestRewardCount"),
            tag.m_128471_("QuestRewardAvailable"),
            List.copyOf(offers),
            strings(tag.m_128437_("Family", 8)),
            List.copyOf(slots)
        );
    }

    /**
     * Returns this same instance when there is no non-blank status. Otherwise it returns a copy
     * whose status is "" and whose other components, including the collection references, are
     * passed through unchanged.
     */
    public NpcClientData withoutStatus() {
        if (statusKey == null || statusKey.isBlank()) return this;
        return new NpcClientData(entityId, openMenu, "", archetype, name, identity, personality, realm, bodyType, gender, age,
            reputation, qi, maxQi, thoughts, maxThoughts, cultivationProgress, health, maxHealth, attack, armor, spiritRoots,
            method, spells, playerSpells, playerMethod, playerMethods, friendship, trust, affection, hatred, praiseChance,
            jokeChance, canManageInventory, canTeach, spellLearningTrustRequirements, methodLearningTrustRequired, commandMode, questId,
            questState, questRequiredItem, questRequired, questProgress, questRewardItem, questRewardCount, questRewardAvailable,
            tradeOffers, family, inventory);
    }

    /**
     * Reads each entry with m_128778_ in list order and returns an unmodifiable copy; an empty tag
     * gives an empty list.
     */
    private static List<String> strings(ListTag tag) {
        List<String> values = new ArrayList<>();
        for (int index = 0; index < tag.size(); index++) values.add(tag.m_128778_(index));
        return List.copyOf(values);
    }

    public record NpcInventorySlot(int slot, String itemId, int count) {
        /**
         * A slot counts as empty if its item id is null or blank, or if its count is zero or
         * negative, so padding slots from from() are always empty.
         */
        public boolean empty() {
            return itemId == null || itemId.isBlank() || count <= 0;
        }
    }

    /**
     * Carries the inventory slot index and the currency and result item ids of one offer, exactly
     * as read from the TradeOffers entries.
     */
    public record NpcTradeOffer(int offerIndex, int inventorySlot, String currencyItemId, int price,
                                String resultItemId, int resultCount, int availableCount) {
    }
}
