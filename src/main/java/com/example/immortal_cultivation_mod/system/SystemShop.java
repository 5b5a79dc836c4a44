/*
 * Runs a per-player points shop whose state lives in a "Shop" compound inside the player's outer
 * system data. The catalog is built lazily from the item registry, then cached and indexed by id.
 * Every entry point reads that compound, edits a copy and saves it back. ensureDay runs first in
 * buying, request submission and client sync, so stock counters and the three item requests reset
 * once the refresh deadline passes. Points come from recycling items or filling requests and are
 * spent on catalog items, within daily stock limits or once-only unique stock.
 */
package com.example.immortal_cultivation_mod.system;

import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.item.ManifestedWeaponItem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.TalismanFormulaItem;
import com.example.immortal_cultivation_mod.item.TalismanItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BundleItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.ShulkerBoxBlock;

import top.theillusivec4.curios.api.type.capability.ICurioItem;

public final class SystemShop {
    private static final String SHOP = "Shop";
    private static final String POINTS = "Points";
    private static final String DAY = "Day";
    private static final String NEXT_REFRESH_AT = "NextRefreshAt";
    private static final String PURCHASES = "Purchases";
    private static final String UNIQUE_BOUGHT = "UniqueBought";
    private static final String REQUESTS = "Requests";
    private static final String REQUEST_ITEM = "Item";
    private static final String REQUEST_COUNT = "Count";
    private static final String REQUEST_REWARD = "Reward";
    private static final String REQUEST_COMPLETE = "Complete";
    /**
     * Percentage of the catalog price paid back when recycling; requests pay at least one point
     * more than this would.
     */
    private static final int RECYCLE_PERCENT = 20;
    private static final int REQUEST_PERCENT = 35;
    /**
     * Twenty minutes in milliseconds (1,200,000), the gap between stock and request refreshes.
     */
    private static final long REFRESH_INTERVAL_MILLIS = 20L * 60L * 1000L;

    /**
     * Stock tiers set how much of an item can be bought per refresh; UNIQUE means one purchase
     * ever, tracked in UniqueBought rather than the per-refresh counters.
     */
    public enum StockTier {
        COMMON("common"),
        UNCOMMON("uncommon"),
        RARE("rare"),
        UNIQUE("unique");

        private final String id;

        StockTier(String id) {
            this.id = id;
        }

        public String id() {
            return this.id;
        }
    }

    public enum Category {
        MATERIAL("material"),
        PILL("pill"),
        FOOD("food"),
        TALISMAN("talisman"),
        WEAPON("weapon"),
        ACCESSORY("accessory"),
        SPELL("spell"),
        FORMATION("formation"),
        BLOCK("block");

        private final String id;

        Category(String id) {
            this.id = id;
        }

        public String id() {
            return this.id;
        }
    }

    public record CatalogEntry(
            String id,
            Item item,
            int price,
            StockTier stockTier,
            Category category
    ) {
    }

    /**
     * Listed ids get the UNIQUE tier. A full id matches any namespace, while a bare path only
     * matches inside this mod's namespace (see stockTier).
     */
    private static final List<String> NON_REFRESHABLE_ITEM_IDS = List.of(
            "immortal_cultivation_mod:reincarnation_true_art_method",
            "immortal_cultivation_mod:tuntian_demon_art_method",
            "minecraft:dragon_egg",
            "blood_demon_huashen_method",
            "dari_bati_method",
            "hanti_bingqin_method",
            "reincarnation_true_art_method",
            "tuntian_demon_art_method",
            "corpse_refining_secret",
            "qianli_chuanxun_talisman",
            "xuanyan_fenjie_talisman",
            "wuyue_bie_talisman",
            "jinkong_talisman"
    );

    /**
     * Price bands are checked in order and the first band containing the price wins, so the bands
     * must not overlap. Prices above 1,000,000,000 match no band and throw. A stock of -1/-1 means
     * unlimited, and because each band's minimum equals its maximum, stock per refresh is fixed,
     * e.g. a price of 250 gives 64.
     */
    private static final List<DailyStockRule> DAILY_STOCK_RULES = List.of(
            new DailyStockRule(1, 9, StockTier.COMMON, -1, -1),
            new DailyStockRule(10, 99, StockTier.COMMON, 128, 128),
            new DailyStockRule(100, 999, StockTier.UNCOMMON, 64, 64),
            new DailyStockRule(1_000, 9_999, StockTier.UNCOMMON, 32, 32),
            new DailyStockRule(10_000, 99_999, StockTier.RARE, 16, 16),
            new DailyStockRule(100_000, 999_999, StockTier.RARE, 8, 8),
            new DailyStockRule(1_000_000, 9_999_999, StockTier.RARE, 4, 4),
            new DailyStockRule(10_000_000, 99_999_999, StockTier.RARE, 2, 2),
            new DailyStockRule(100_000_000, 1_000_000_000, StockTier.RARE, 1, 1)
    );

    private static final Set<String> DENIED_PATHS = Set.of(
            "air", "barrier", "bedrock", "command_block", "chain_command_block",
            "repeating_command_block", "command_block_minecart", "structure_block",
            "structure_void", "jigsaw", "debug_stick", "light", "knowledge_book",
            "end_portal_frame", "reinforced_deepslate", "spawner", "trial_spawner", "vault",
            "debug_stat_editor", "heavy_iron_bracer_chestplate_debug", "yaoyuan_fist_bone_chestplate_debug",
            "spell_model_metal_needle", "spell_model_metal_blade", "spell_model_thorns",
            "spell_model_vines", "spell_model_earth_spear", "spell_model_mountain_seal",
            "spell_model_mountain_pillar", "spell_model_mountain_cliff",
            "spell_model_mountain_spire", "spell_model_metal_spear",
            "spell_model_metal_broad_blade", "spell_model_metal_hook_blade",
            "spell_model_wanfeng_metal_bloom", "spell_model_water_crescent",
            "spell_model_wave", "spell_model_ice_spike", "spell_model_xuanyan_plate",
            "spell_model_solar_orb", "spell_model_solar_halo", "zhenshi_seal_helmet",
            "talisman_formula", "system", "lottery_ticket", "great_creation_shard", "ashes",
            "infinite_spirit_stone", "mysterious_ring", "noob_hat", "wanted_order",
            "family_token", "royal_token", "lianqi_cultivator_spawn_egg",
            "zhuji_cultivator_spawn_egg", "jindan_cultivator_spawn_egg",
            "fanren_npc_spawn_egg", "hotel_npc_spawn_egg", "crimson_scale_flame_lizard_spawn_egg",
            "crimson_sky_flame_flood_dragon_spawn_egg", "blood_ape_demon_general_spawn_egg",
            "zhuji_vault_guardian_spawn_egg", "jindan_vault_guardian_spawn_egg",
            "azure_spirit_silkworm_spawn_egg", "kongming_beetle_spawn_egg",
            "thunderhorn_rock_badger_spawn_egg", "frostspine_cave_bear_spawn_egg",
            "magic_center_block", "magic_circle_block", "dead_skeleton"
    );

    /**
     * Both caches are published under the class lock and reset together by invalidateCatalog;
     * readers take the fast path without locking.
     */
    private static volatile List<CatalogEntry> catalog;
    private static volatile Map<String, CatalogEntry> catalogById;

    private SystemShop() {
    }

    /**
     * Clears both caches so the next catalog() call rebuilds them from the registry.
     */
    static void invalidateCatalog() {
        synchronized (SystemShop.class) {
            catalog = null;
            catalogById = null;
        }
    }

    /**
     * Works on a copy of the shop tag and saves it only when a reset happens, so a call inside the
     * refresh window writes nothing.
     */
    public static void ensureDay(ServerPlayer player) {
        CompoundTag outer = OuterSystemData.read(player);
        CompoundTag shop = outer.m_128469_(SHOP).m_6426_();
        long now = System.currentTimeMillis();
        long nextRefreshAt = shop.m_128454_(NEXT_REFRESH_AT);
        // NBT type ids: 8 = string, 9 = list, 10 = compound
        boolean hasCurrentStock = shop.m_128441_(DAY) && shop.m_128425_(REQUESTS, 9);
        // The deadline must be in the future but no more than one interval away; a deadline pushed
        // far ahead, such as after the system clock moves backwards, also forces a reset.
        boolean waitingForRefresh = nextRefreshAt > now && nextRefreshAt <= now + REFRESH_INTERVAL_MILLIS;
        if (!hasCurrentStock || !waitingForRefresh) {
            // Day holds the reset time in milliseconds, and it also seeds request generation and
            // daily stock. Points and UniqueBought are left untouched, so only per-refresh state
            // is cleared.
            shop.m_128356_(DAY, now);
            shop.m_128356_(NEXT_REFRESH_AT, now + REFRESH_INTERVAL_MILLIS);
            shop.m_128365_(PURCHASES, new CompoundTag());
            shop.m_128365_(REQUESTS, generateRequests(player, now));
            outer.m_128365_(SHOP, shop);
            OuterSystemData.save(player, outer);
        }
    }

    /**
     * Fills result with the player's points, refresh countdown, purchases, unique purchases and
     * requests. It adds the full catalog only when includeCatalog is set, so callers can send the
     * large list once.
     */
    public static void writeClientState(
            ServerPlayer player,
            CompoundTag result,
            boolean includeCatalog
    ) {
        // Called first so the tag read next already has current stock and requests.
        ensureDay(player);
        CompoundTag outer = OuterSystemData.read(player);
        CompoundTag shop = outer.m_128469_(SHOP);
        result.m_128356_("ShopPoints", shop.m_128454_(POINTS));
        result.m_128356_("ShopDay", shop.m_128454_(DAY));
        long millisecondsUntilRefresh = Math.max(0L, shop.m_128454_(NEXT_REFRESH_AT) - System.currentTimeMillis());
        // Rounds up to whole seconds, e.g. 1,500 ms left gives (1500+999)/1000 = 2. The result is
        // capped at Integer.MAX_VALUE before the int cast.
        result.m_128405_("ShopRefreshSeconds", (int)Math.min(Integer.MAX_VALUE, (millisecondsUntilRefresh + 999L) / 1000L));
        result.m_128365_("ShopPurchases", shop.m_128469_(PURCHASES).m_6426_());
        result.m_128365_("ShopUniqueBought", shop.m_128437_(UNIQUE_BOUGHT, 8).m_6426_());
        result.m_128365_("ShopRequests", shop.m_128437_(REQUESTS, 10).m_6426_());
        if (includeCatalog) {
            ListTag entries = new ListTag();
            for (CatalogEntry entry : catalog()) {
                CompoundTag tag = new CompoundTag();
                tag.m_128359_("Id", entry.id());
                tag.m_128405_("Price", entry.price());
                tag.m_128359_("Rarity", entry.stockTier().id());
                tag.m_128359_("Category", entry.category().id());
                entries.add(tag);
            }
            result.m_128365_("ShopCatalog", entries);
        }
    }

    /**
     * Single-item purchase; see the three-argument overload.
     */
    public static void buy(ServerPlayer player, String itemId) {
        buy(player, itemId, false);
    }

    /**
     * Buys one item, or a full stack when buyStack is set, capped by the remaining stock. The
     * purchase fails with a status message on an unknown id, empty stock or too few points.
     * Nothing is given or charged before all three checks pass.
     */
    public static void buy(ServerPlayer player, String itemId, boolean buyStack) {
        if (!isShopActive(player)) {
            return;
        }
        ensureDay(player);
        CatalogEntry entry = byId().get(itemId);
        if (entry == null) {
            fail(player, "message.immortal_cultivation_mod.system.shop.restricted");
            return;
        }
        CompoundTag outer = OuterSystemData.read(player);
        CompoundTag shop = outer.m_128469_(SHOP).m_6426_();
        long points = shop.m_128454_(POINTS);
        int remaining = remainingStock(player, shop, entry);
        // A remaining value of -1 means unlimited, so only exactly 0 blocks the purchase.
        if (remaining == 0) {
            fail(player, "message.immortal_cultivation_mod.system.shop.no_stock");
            return;
        }
        ItemStack offer = new ItemStack(entry.item());
        // For a 64-stack item priced 50 with 128 stock left, buyStack asks for 64 and costs 3,200
        // points.
        int requestedAmount = buyStack ? offer.m_41741_() : 1;
        if (remaining > 0) {
            requestedAmount = Math.min(requestedAmount, remaining);
        }
        // The multiplication is done in long so a high price times a full stack cannot overflow
        // int.
        long totalPrice = (long)entry.price() * requestedAmount;
        if (points < totalPrice) {
            fail(player, "message.immortal_cultivation_mod.system.shop.no_points");
            return;
        }
        offer.m_41764_(requestedAmount);
        ManifestedWeaponItem.bindToOwner(offer, player);
        // The display name is read before the stack goes to the inventory, which may take items
        // out of it.
        Component name = offer.m_41786_();
        // Whatever does not fit in the inventory is dropped at the player instead of being lost.
        if (!player.m_150109_().m_36054_(offer)) {
            player.m_36176_(offer, false);
        }
        shop.m_128356_(POINTS, points - totalPrice);
        // Unique purchases go into a persistent list that refreshes never clear, and the id is
        // only added if it is not already there.
        if (entry.stockTier() == StockTier.UNIQUE) {
            ListTag purchased = shop.m_128437_(UNIQUE_BOUGHT, 8).m_6426_();
            if (!containsString(purchased, entry.id())) {
                purchased.add(StringTag.m_129297_(entry.id()));
            }
            shop.m_128365_(UNIQUE_BOUGHT, purchased);
        } else if (maxStock(entry, shop.m_128454_(DAY)) >= 0) {
            CompoundTag purchases = shop.m_128469_(PURCHASES).m_6426_();
            purchases.m_128405_(entry.id(), purchases.m_128451_(entry.id()) + requestedAmount);
            shop.m_128365_(PURCHASES, purchases);
        }
        outer.m_128365_(SHOP, shop);
        OuterSystemData.save(player, outer);
        // Syncs the open menu so the client sees the changed inventory.
        player.f_36096_.m_38946_();
        if (requestedAmount == 1) {
            player.m_5661_(Component.m_237110_(
                    "message.immortal_cultivation_mod.system.shop.bought", name, totalPrice
            ), true);
        } else {
            player.m_5661_(Component.m_237110_(
                    "message.immortal_cultivation_mod.system.shop.bought_multiple", name, requestedAmount, totalPrice
            ), true);
        }
    }

    /**
     * Sells the whole stack in the given main-inventory slot for 20% of its catalog value.
     * Out-of-range slots are ignored silently, and non-catalog or unsellable stacks fail with a
     * message.
     */
    public static void recycle(ServerPlayer player, int inventorySlot) {
        if (!isShopActive(player)) {
            return;
        }
        if (inventorySlot < 0 || inventorySlot >= player.m_150109_().f_35974_.size()) {
            return;
        }
        ItemStack stack = player.m_150109_().f_35974_.get(inventorySlot);
        CatalogEntry entry = stack.m_41619_() ? null : byId().get(itemId(stack.m_41720_()));
        if (entry == null || !isSellable(stack)) {
            fail(player, "message.immortal_cultivation_mod.system.shop.restricted");
            return;
        }
        int quantity = stack.m_41613_();
        // Division happens after multiplying in long, with a floor of one point. For example,
        // price 3 and quantity 1 gives 0 and is raised to 1, while price 50 and quantity 10 gives
        // 100.
        long reward = Math.max(1L, (long)entry.price() * quantity * RECYCLE_PERCENT / 100L);
        stack.m_41774_(quantity);
        // addPoints re-reads and saves the shop tag on its own, so no ensureDay is needed on this
        // path.
        addPoints(player, reward);
        player.f_36096_.m_38946_();
        player.m_5661_(Component.m_237110_(
                "message.immortal_cultivation_mod.system.shop.recycled",
                reward
        ), true);
    }

    /**
     * Pays a request's fixed reward once the player holds enough sellable copies of the item.
     * Those copies are removed and the request is marked complete, so it cannot be paid twice
     * before the next refresh.
     */
    public static void submitRequest(ServerPlayer player, int requestIndex) {
        if (!isShopActive(player)) {
            return;
        }
        ensureDay(player);
        CompoundTag outer = OuterSystemData.read(player);
        CompoundTag shop = outer.m_128469_(SHOP).m_6426_();
        ListTag requests = shop.m_128437_(REQUESTS, 10).m_6426_();
        // Indexes outside the list and already-completed requests are ignored without a message.
        if (requestIndex < 0 || requestIndex >= requests.size()) {
            return;
        }
        // The request is copied, edited and set back into a copied list, so the stored tag only
        // changes when it is saved below.
        CompoundTag request = requests.m_128728_(requestIndex).m_6426_();
        if (request.m_128471_(REQUEST_COMPLETE)) {
            return;
        }
        CatalogEntry entry = byId().get(request.m_128461_(REQUEST_ITEM));
        int required = request.m_128451_(REQUEST_COUNT);
        // Counting uses the same isSellable filter as removal, so renamed, heavily damaged or
        // data-carrying stacks never count toward a request.
        if (entry == null || countSellable(player, entry.item()) < required) {
            fail(player, "message.immortal_cultivation_mod.system.shop.request_missing");
            return;
        }
        removeSellable(player, entry.item(), required);
        long reward = request.m_128454_(REQUEST_REWARD);
        request.m_128379_(REQUEST_COMPLETE, true);
        requests.set(requestIndex, request);
        shop.m_128365_(REQUESTS, requests);
        // safeAdd clamps at Long.MAX_VALUE instead of wrapping.
        shop.m_128356_(POINTS, safeAdd(shop.m_128454_(POINTS), reward));
        outer.m_128365_(SHOP, shop);
        OuterSystemData.save(player, outer);
        player.f_36096_.m_38946_();
        player.m_5661_(Component.m_237110_(
                "message.immortal_cultivation_mod.system.shop.request_paid",
                reward
        ), true);
    }

    /**
     * Returns -1 for unlimited stock, 0 or 1 for unique items, and otherwise the refresh's maximum
     * minus the amount bought, floored at 0. For example, 128 minus 130 recorded purchases gives
     * 0.
     */
    public static int remainingStock(ServerPlayer player, CompoundTag shop, CatalogEntry entry) {
        int maximum = maxStock(entry, shop.m_128454_(DAY));
        if (maximum < 0) {
            return -1;
        }
        if (entry.stockTier() == StockTier.UNIQUE) {
            return containsString(shop.m_128437_(UNIQUE_BOUGHT, 8), entry.id()) ? 0 : 1;
        }
        return Math.max(0, maximum - shop.m_128469_(PURCHASES).m_128451_(entry.id()));
    }

    /**
     * Unique items always report a maximum of 1; everything else uses the price band for the
     * current day value.
     */
    public static int maxStock(CatalogEntry entry, long day) {
        return entry.stockTier() == StockTier.UNIQUE ? 1 : dailyStock(entry.id(), entry.price(), day);
    }

    /**
     * Throws when no band covers the price, which keeps a misconfigured price from quietly getting
     * unlimited or zero stock.
     */
    public static int dailyStock(String itemId, int price, long day) {
        for (DailyStockRule rule : DAILY_STOCK_RULES) {
            if (rule.includes(price)) {
                return rule.stock(itemId, day);
            }
        }
        throw new IllegalStateException("Missing daily stock rule for price " + price);
    }

    /**
     * Lazily builds the catalog with double-checked locking. The volatile read returns the cached
     * list without locking, and the second null check inside the lock stops two threads from both
     * building it.
     */
    public static List<CatalogEntry> catalog() {
        List<CatalogEntry> cached = catalog;
        if (cached != null) {
            return cached;
        }
        synchronized (SystemShop.class) {
            if (catalog == null) {
                List<CatalogEntry> entries = new ArrayList<>();
                for (Item item : BuiltInRegistries.f_257033_) {
                    ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
                    // Items without a registry id or on the deny rules are skipped;
                    // SystemShopPrices then decides the price, and only positive prices get in.
                    if (id == null || !isCatalogAllowed(item, id)) {
                        continue;
                    }
                    ItemStack stack = item.m_7968_();
                    int price = SystemShopPrices.price(stack);
                    if (price > 0) {
                        entries.add(new CatalogEntry(
                                id.toString(),
                                item,
                                price,
                                stockTier(id, price),
                                category(item, id)
                        ));
                    }
                }
                // Sort order is category (pills first), then this mod's own items before others,
                // then a name-based group within the category, then id. Sorting by id last makes
                // the order fully fixed, which the seeded request shuffle relies on.
                entries.sort(Comparator.comparingInt((CatalogEntry entry) -> categoryOrder(entry.category()))
                        .thenComparingInt(SystemShop::namespaceOrder)
                        .thenComparingInt(SystemShop::catalogGroup)
                        .thenComparing(CatalogEntry::id));
                // The list is stored as an immutable copy before the index is built from it, so
                // both caches hold the same entries.
                catalog = List.copyOf(entries);
                Map<String, CatalogEntry> indexed = new HashMap<>();
                for (CatalogEntry entry : catalog) {
                    indexed.put(entry.id(), entry);
                }
                catalogById = Map.copyOf(indexed);
            }
            return catalog;
        }
    }

    /**
     * A stack can be recycled or counted toward requests only if it is a catalog item with no
     * custom name, custom data, container or bundle contents. It must also be no more than three
     * quarters worn, and any legacy tag may hold only the Damage key.
     */
    public static boolean isSellable(ItemStack stack) {
        if (stack.m_41619_()
                || !byId().containsKey(itemId(stack.m_41720_()))
                || StackData.has(stack, DataComponents.CUSTOM_NAME)
                || StackData.has(stack, DataComponents.CUSTOM_DATA)
                || StackData.has(stack, DataComponents.CONTAINER)
                || StackData.has(stack, DataComponents.BUNDLE_CONTENTS)) {
            return false;
        }
        // Rejects stacks with more than 75% wear: with max damage 100, damage 76 gives 304 > 300
        // and fails, while 75 gives exactly 300 and passes.
        if (stack.m_41763_() && stack.m_41773_() * 4 > stack.m_41776_() * 3) {
            return false;
        }
        if (stack.m_41782_()
                && !stack.m_41783_().m_128431_().stream().allMatch(key -> key.equals("Damage"))) {
            return false;
        }
        return true;
    }

    /**
     * Calls catalog() first so the index is built before it is returned.
     */
    private static Map<String, CatalogEntry> byId() {
        catalog();
        return catalogById;
    }

    /**
     * Picks up to three distinct non-unique, non-damageable catalog items for the player to
     * deliver. The choice is seeded from the refresh time and the player's UUID, so the same
     * player and time always give the same requests.
     */
    private static ListTag generateRequests(ServerPlayer player, long day) {
        List<CatalogEntry> pool = catalog().stream()
                .filter(entry -> entry.stockTier() != StockTier.UNIQUE)
                .filter(entry -> !entry.item().m_7968_().m_41763_())
                .toList();
        List<CatalogEntry> shuffled = new ArrayList<>(pool);
        // The seed mixes day*31 with both halves of the UUID, so players refreshing at the same
        // moment get different requests.
        RandomSource random = RandomSource.m_216335_(day * 31L ^ player.m_20148_().getMostSignificantBits()
                ^ player.m_20148_().getLeastSignificantBits());
        // Fisher–Yates shuffle: each position from the end swaps with a random index at or below
        // it, giving every order equal chance.
        for (int index = shuffled.size() - 1; index > 0; index--) {
            int other = random.m_188503_(index + 1);
            CatalogEntry current = shuffled.get(index);
            shuffled.set(index, shuffled.get(other));
            shuffled.set(other, current);
        }
        ListTag requests = new ListTag();
        Set<String> selected = new HashSet<>();
        for (CatalogEntry entry : shuffled) {
            // Stops adding after three requests and skips ids already chosen; the loop still runs
            // to the end of the list.
            if (requests.size() >= 3 || !selected.add(entry.id())) {
                continue;
            }
            // Base amounts are 12–32 for common, 4–12 for uncommon and 1–3 for rare items; the
            // bound passed to the random call is exclusive.
            int amount = switch (entry.stockTier()) {
                case COMMON -> 12 + random.m_188503_(21);
                case UNCOMMON -> 4 + random.m_188503_(9);
                case RARE -> 1 + random.m_188503_(3);
                case UNIQUE -> 1;
            };
            // Caps the amount at the item's max stack size, at least 1, so e.g. a common 16-stack
            // item never asks for more than 16.
            amount = Math.min(amount, Math.max(1, entry.item().m_41459_()));
            long normalRecycle = Math.max(1L, (long)entry.price() * amount * RECYCLE_PERCENT / 100L);
            // The reward is 35% of value but at least one point above the recycle payout. For
            // example, price 5 and amount 20 gives recycle 20 and reward 35, while price 1 and
            // amount 1 gives recycle 1 and reward 2.
            long reward = Math.max(normalRecycle + 1L, (long)entry.price() * amount * REQUEST_PERCENT / 100L);
            CompoundTag request = new CompoundTag();
            request.m_128359_(REQUEST_ITEM, entry.id());
            request.m_128405_(REQUEST_COUNT, amount);
            request.m_128356_(REQUEST_REWARD, reward);
            request.m_128379_(REQUEST_COMPLETE, false);
            requests.add(request);
        }
        return requests;
    }

    /**
     * Keeps out air, spawn eggs, bundles, painting and spell-scroll variants, anything with
     * "debug" in its path, listed paths and shulker boxes. It also rejects items whose default
     * stack already carries container, bundle or custom data, since such stacks could never pass
     * isSellable.
     */
    private static boolean isCatalogAllowed(Item item, ResourceLocation id) {
        String path = id.m_135815_();
        if (item == Items.f_41852_
                || item instanceof SpawnEggItem
                || item instanceof BundleItem
                || path.endsWith("_spawn_egg")
                || path.endsWith("_spell_scroll_block")
                || path.equals("painting_scroll")
                || path.endsWith("_painting_scroll")
                || path.contains("debug")
                || DENIED_PATHS.contains(path)) {
            return false;
        }
        if (item instanceof BlockItem blockItem && blockItem.m_40614_() instanceof ShulkerBoxBlock) {
            return false;
        }
        ItemStack stack = item.m_7968_();
        return !StackData.has(stack, DataComponents.CONTAINER)
                && !StackData.has(stack, DataComponents.BUNDLE_CONTENTS)
                && !StackData.has(stack, DataComponents.CUSTOM_DATA);
    }

    /**
     * Display order of categories in the sorted catalog, with pills first and blocks last.
     */
    private static int categoryOrder(Category category) {
        return switch (category) {
            case PILL -> 0;
            case FOOD -> 1;
            case MATERIAL -> 2;
            case TALISMAN -> 3;
            case WEAPON -> 4;
            case ACCESSORY -> 5;
            case SPELL -> 6;
            case FORMATION -> 7;
            case BLOCK -> 8;
        };
    }

    /**
     * Items from this mod sort before items from other namespaces within the same category.
     */
    private static int namespaceOrder(CatalogEntry entry) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(entry.item());
        return id != null && "immortal_cultivation_mod".equals(id.m_135827_()) ? 0 : 1;
    }

    /**
     * Sub-groups items inside a category by path keywords; within each ternary chain the first
     * keyword match wins. Items without a registry id go last with group 99.
     */
    private static int catalogGroup(CatalogEntry entry) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(entry.item());
        if (id == null) {
            return 99;
        }
        String path = id.m_135815_();
        ItemStack stack = entry.item().m_7968_();
        return switch (entry.category()) {
            case PILL -> path.contains("potion") ? 0 : 1;
            case FOOD -> path.contains("cooked") || path.contains("meal") ? 1 : 0;
            // For MATERIAL: food first, then ores and gems, then dyes, then buckets, then the
            // rest. A raw iron-style path matches "raw_" and lands in group 1.
            case MATERIAL -> StackData.has(stack, DataComponents.FOOD)
                    ? 0
                    : containsAny(path, "_ingot", "_nugget", "raw_", "diamond", "emerald", "coal", "redstone", "lapis", "quartz", "amethyst")
                    ? 1
                    : path.endsWith("_dye")
                    ? 2
                    : path.contains("bucket")
                    ? 3
                    : 4;
            case TALISMAN -> path.contains("formula") || path.contains("yujian") ? 1 : 0;
            case FORMATION -> path.contains("flag") ? 0 : 1;
            case WEAPON -> containsAny(path, "sword", "spear", "dao", "knife", "whip", "trident", "mace", "bow")
                    ? 0
                    : containsAny(path, "helmet", "chestplate", "leggings", "boots")
                    ? 1
                    : 2;
            case BLOCK -> containsAny(path, "log", "wood", "planks", "stem")
                    ? 0
                    : containsAny(path, "stone", "deepslate", "granite", "diorite", "andesite")
                    ? 1
                    : containsAny(path, "dirt", "grass", "sand", "gravel", "clay", "mud")
                    ? 2
                    : path.contains("glass")
                    ? 3
                    : 4;
            case ACCESSORY, SPELL -> 0;
        };
    }

    /**
     * True on the first needle found as a substring; no needles gives false.
     */
    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Listed ids become UNIQUE. Otherwise the first price band containing the price gives the
     * tier, e.g. price 5,000 is UNCOMMON. A price with no band throws.
     */
    private static StockTier stockTier(ResourceLocation id, int price) {
        if (NON_REFRESHABLE_ITEM_IDS.contains(id.toString())
                || ("immortal_cultivation_mod".equals(id.m_135827_()) && NON_REFRESHABLE_ITEM_IDS.contains(id.m_135815_()))) {
            return StockTier.UNIQUE;
        }
        for (DailyStockRule rule : DAILY_STOCK_RULES) {
            if (rule.includes(price)) {
                return rule.stockTier();
            }
        }
        throw new IllegalStateException("Missing daily stock rule for price " + price);
    }

    /**
     * Checks run in a fixed order and the first match wins. For example, a food item named "_pill"
     * is PILL rather than FOOD, and a block whose path contains "flag" is FORMATION rather than
     * BLOCK.
     */
    private static Category category(Item item, ResourceLocation id) {
        String path = id.m_135815_();
        // Exact-path exceptions come first so later keyword and type checks cannot reclassify
        // these items.
        if (path.equals("throwing_knife_yujian")) {
            return Category.MATERIAL;
        }
        if (path.equals("throwing_knife") || path.equals("manifested_talisman_sword")) {
            return Category.WEAPON;
        }
        if (path.equals("pill")
                || path.endsWith("_pill")
                || path.contains("potion")
                || path.contains("elixir")) {
            return Category.PILL;
        }
        if (StackData.has(item.m_7968_(), DataComponents.FOOD)) {
            return Category.FOOD;
        }
        if (item instanceof TalismanItem || item instanceof TalismanFormulaItem) {
            return Category.TALISMAN;
        }
        if (isFormationItem(path)) {
            return Category.FORMATION;
        }
        if (item instanceof ICurioItem) {
            return Category.ACCESSORY;
        }
        if (item instanceof ModItems.CultivationMethodItem
                || path.endsWith("_scroll")
                || path.endsWith("_method")
                || path.contains("manual")) {
            return Category.SPELL;
        }
        if (item instanceof BlockItem) {
            return Category.BLOCK;
        }
        // Armor and anything with durability that reached this point count as WEAPON; everything
        // else defaults to MATERIAL.
        if (item instanceof ArmorItem || item.m_7968_().m_41763_()) {
            return Category.WEAPON;
        }
        return Category.MATERIAL;
    }

    /**
     * Formation items are recognised by path keywords only.
     */
    private static boolean isFormationItem(String path) {
        return path.contains("zhenpan")
                || path.contains("formation")
                || path.contains("flag");
    }

    /**
     * Sums only stacks of the given item that pass isSellable, matching what removeSellable takes.
     */
    private static int countSellable(ServerPlayer player, Item item) {
        int total = 0;
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(item) && isSellable(stack)) {
                total += stack.m_41613_();
            }
        }
        return total;
    }

    /**
     * Shrinks matching sellable stacks in inventory order until the amount is met. The caller
     * checks countSellable first, so the full amount is available.
     */
    private static void removeSellable(ServerPlayer player, Item item, int amount) {
        int remaining = amount;
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (remaining <= 0) {
                break;
            }
            if (stack.m_150930_(item) && isSellable(stack)) {
                int taken = Math.min(remaining, stack.m_41613_());
                stack.m_41774_(taken);
                remaining -= taken;
            }
        }
    }

    /**
     * Adds points through a separate read-modify-save of the shop tag.
     */
    private static void addPoints(ServerPlayer player, long amount) {
        CompoundTag outer = OuterSystemData.read(player);
        CompoundTag shop = outer.m_128469_(SHOP).m_6426_();
        shop.m_128356_(POINTS, safeAdd(shop.m_128454_(POINTS), amount));
        outer.m_128365_(SHOP, shop);
        OuterSystemData.save(player, outer);
    }

    /**
     * Ignores zero or negative amounts, and clamps at Long.MAX_VALUE instead of overflowing, e.g.
     * adding 10 to MAX_VALUE - 5 gives MAX_VALUE.
     */
    private static long safeAdd(long current, long amount) {
        if (amount <= 0L) {
            return current;
        }
        return current > Long.MAX_VALUE - amount ? Long.MAX_VALUE : current + amount;
    }

    /**
     * The shop only acts when the player has an outer system equipped and its type is SYSTEM_SHOP;
     * otherwise every action returns without a message.
     */
    private static boolean isShopActive(ServerPlayer player) {
        return OuterSystemData.equipped(player).isPresent()
                && OuterSystemData.type(player) == OuterSystemType.SYSTEM_SHOP;
    }

    /**
     * Returns "" for unregistered items, so they never match a catalog id.
     */
    private static String itemId(Item item) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
        return id == null ? "" : id.toString();
    }

    /**
     * Linear scan comparing each list element's string value.
     */
    private static boolean containsString(ListTag list, String value) {
        for (int index = 0; index < list.size(); index++) {
            if (value.equals(list.m_128778_(index))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a translated message as an action-bar overlay.
     */
    private static void fail(ServerPlayer player, String key) {
        player.m_5661_(Component.m_237115_(key), true);
    }

    /**
     * A price band mapping an inclusive price range to a tier and a per-refresh stock range, where
     * -1/-1 means unlimited.
     */
    private record DailyStockRule(
            int minimumPrice,
            int maximumPrice,
            StockTier stockTier,
            int minimumStock,
            int maximumStock
    ) {
        /**
         * Rejects bands starting below 1, reversed ranges, the UNIQUE tier, and negative or
         * reversed stock unless both stock bounds are exactly -1.
         */
        private DailyStockRule {
            if (minimumPrice < 1
                    || maximumPrice < minimumPrice
                    || stockTier == StockTier.UNIQUE) {
                throw new IllegalArgumentException("Invalid daily stock price range: " + minimumPrice + "-" + maximumPrice);
            }
            boolean unlimited = minimumStock == -1 && maximumStock == -1;
            if (!unlimited && (minimumStock < 0 || maximumStock < minimumStock)) {
                throw new IllegalArgumentException("Invalid daily stock amount for " + stockTier);
            }
        }

        private boolean includes(int price) {
            return price >= minimumPrice && price <= maximumPrice;
        }

        /**
         * Picks a stock within [minimum, maximum] from the item id hash and the day value, with
         * floorMod keeping it non-negative. Every current band has one value, so the range is 1
         * and the result is always the minimum.
         */
        private int stock(String itemId, long day) {
            if (minimumStock < 0) {
                return -1;
            }
            int range = maximumStock - minimumStock + 1;
            return minimumStock + Math.floorMod(31 * itemId.hashCode() + Long.hashCode(day), range);
        }
    }
}
