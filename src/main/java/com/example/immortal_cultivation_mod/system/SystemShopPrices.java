/*
 * Computes shop prices for every registered item and caches them per server recipe set. A fixed
 * table maps item id strings to base prices. An item without an entry is priced from the cheapest
 * recipe that produces it: the cheapest priced option of each ingredient is summed and divided by
 * the output count. Items with neither a base price nor a usable recipe get a rarity-based
 * fallback. price() reads a volatile PriceState, which state() rebuilds under a class lock
 * whenever the server's recipe manager instance or recipe count differs from the cached one.
 * invalidate(), also run on datapack sync, drops that state so the next price() call rebuilds it.
 */
package com.example.immortal_cultivation_mod.system;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.item.CultivationItemRarity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Item price calculator based on a base price table and crafting recipes. */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class SystemShopPrices {
    /**
     * Cap used by the long-based arithmetic helpers and as the upper bound passed to Mth.m_14045_.
     * At one billion it stays below Integer.MAX_VALUE, so capped results can be narrowed to int.
     * Several top-tier table entries use it directly.
     */
    private static final int MAX_PRICE = 1_000_000_000;
    /**
     * Built once during class initialization. Keys are full id strings such as "minecraft:stone",
     * matched in resolvePrice against the registry id's toString(). A base price wins over any
     * recipe for that item.
     */
    private static final Map<String, Integer> BASE_PRICES = createBasePrices();
    /**
     * Latest computed price table, or null when none has been built or it was invalidated. Because
     * it is volatile, price() can read it without locking. Writes happen only in state(), under
     * the class lock, and in invalidate().
     */
    private static volatile PriceState state;

    /**
     * The class holds only static members, so it is never instantiated.
     */
    private SystemShopPrices() {
    }

    /**
     * @return the cached price, or the fallback price when no server prices are available
     */
    public static int price(ItemStack stack) {
        // An empty stack is worth 0, whatever its item.
        if (stack.m_41619_()) {
            return 0;
        }
        else {
            // This call may rebuild the whole table, so the first price() after startup or after
            // invalidation walks every item and recipe.
            var current = state();
            // Without a server no recipe data is available, so the rarity-based fallback is used.
            // An item missing from the table, such as one not in the registry when the table was
            // built, also gets the fallback. The stack count is ignored, so this is the price of a
            // single item.
            return current == null ? fallbackPrice(stack.m_41720_()) : current.prices().getOrDefault(stack.m_41720_(), fallbackPrice(stack.m_41720_()));
        }
    }

    /** Clears cached recipe-derived prices and the shop catalog. */
    public static void invalidate() {
        // With the field null, the next state() call fails its first check and rebuilds, even if
        // the manager and recipe count are unchanged.
        state = null;
        // Called here so the catalog and the price table are dropped together.
        SystemShop.invalidateCatalog();
    }

    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        invalidate();
    }

    /**
     * Returns the cached table when it still matches the running server and builds a new one
     * otherwise. Returns null when no server is running.
     */
    private static PriceState state() {
        // ServerLifecycleHooks.getCurrentServer() is null when no server is running, for example
        // on a client with no integrated server.
        var server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return null;
        }
        else {
            // The recipe manager instance and its recipe count together form the cache key. A
            // reload that swaps the manager or changes the count triggers a rebuild. A reload that
            // keeps both is only picked up through invalidate().
            var manager = server.m_129894_();
            // The size of the m_44051_() collection is read on every call; it is the cheap change
            // signal compared below.
            var recipeCount = manager.m_44051_().size();
            // Fast path: the volatile field is read once without the lock, and a call whose key
            // matches ends here.
            var current = state;
            if (current != null && current.manager() == manager && current.recipeCount() == recipeCount) {
                return current;
            }
            // Double-checked: another thread may have built the table while this one waited for
            // the lock, so the condition is tested again before the costly rebuild.
            synchronized (SystemShopPrices.class) {
                current = state;
                if (current == null || current.manager() != manager || current.recipeCount() != recipeCount) {
                    // A fresh Resolver for each rebuild, so its memo and its cycle-tracking set
                    // start empty.
                    var resolver = new Resolver(server, manager);
                    Map<Item, Integer> prices = new HashMap<>();
                    // Every registered item is resolved, so the resulting map has an entry for
                    // each item present in the registry at this point.
                    for (var item : BuiltInRegistries.f_257033_) {
                        prices.put(item, resolver.resolvePrice(item));
                    }

                    // Map.copyOf gives an unmodifiable snapshot that readers can share. The record
                    // publishes manager, count and prices together in a single volatile write.
                    state = new PriceState(manager, recipeCount, Map.copyOf(prices));
                }

                // Reads the field rather than the local, so a table built by this thread or by
                // another is returned.
                return state;
            }
        }
    }

    /**
     * Builds the base price table. Each put replaces any earlier value for the same id, so when an
     * id appears twice the later line decides its price. Ids with no registered item are never
     * looked up.
     */
    private static Map<String, Integer> createBasePrices() {
        Map<String, Integer> values = new HashMap<>();
        // putVanilla adds the "minecraft:" prefix to each path. These first groups are ordered by
        // price tier, from common blocks, crops and dyes at 1 up to single rare items at 256.
        putVanilla(values, 1, "stone", "cobblestone", "deepslate", "cobbled_deepslate", "granite", "diorite", "andesite", "tuff", "calcite", "dripstone_block", "pointed_dripstone", "dirt", "grass_block", "sand", "red_sand", "gravel", "clay_ball", "mud", "netherrack", "soul_sand", "soul_soil", "basalt", "blackstone", "end_stone", "snowball", "ice", "moss_block", "moss_carpet", "vine", "glow_lichen", "lily_pad", "seagrass", "kelp", "bamboo", "cactus", "sugar_cane", "wheat", "wheat_seeds", "carrot", "potato", "poisonous_potato", "beetroot", "beetroot_seeds", "melon_slice", "melon_seeds", "pumpkin_seeds", "sweet_berries", "brown_mushroom", "red_mushroom", "apple", "egg", "feather", "ink_sac", "rotten_flesh", "flint", "string", "spider_eye", "bone_meal", "white_dye", "black_dye", "red_dye", "green_dye", "brown_dye", "blue_dye", "purple_dye", "cyan_dye", "light_gray_dye", "gray_dye", "pink_dye", "lime_dye", "yellow_dye", "light_blue_dye", "magenta_dye", "orange_dye", "allium", "azure_bluet", "blue_orchid", "cornflower", "dandelion", "lily_of_the_valley", "oxeye_daisy", "poppy", "red_tulip", "orange_tulip", "white_tulip", "pink_tulip", "torchflower", "torchflower_seeds", "pitcher_pod", "small_dripleaf", "big_dripleaf", "hanging_roots", "mangrove_roots", "dead_bush", "fern", "short_grass", "large_fern", "tall_grass");
        putVanilla(values, 2, "raw_copper", "copper_ingot", "copper_ore", "deepslate_copper_ore", "lapis_lazuli", "lapis_ore", "deepslate_lapis_ore", "quartz", "nether_quartz_ore", "bone", "leather", "rabbit", "rabbit_hide", "chicken", "cod", "salmon", "tropical_fish", "beef", "porkchop", "mutton", "glow_berries", "cocoa_beans", "crimson_fungus", "warped_fungus", "honeycomb", "prismarine_shard", "scute", "armadillo_scute", "goat_horn", "nautilus_shell_fragment");
        putVanilla(values, 3, "raw_iron", "iron_ingot", "iron_ore", "deepslate_iron_ore", "glow_ink_sac", "pufferfish", "rabbit_foot", "prismarine_crystals", "nether_wart", "chorus_fruit", "gunpowder", "slime_ball", "clay", "sponge", "wet_sponge", "honey_bottle");
        putVanilla(values, 4, "coal", "coal_ore", "deepslate_coal_ore", "amethyst_shard", "redstone_ore", "deepslate_redstone_ore", "glowstone_dust", "obsidian", "cobweb", "pumpkin", "chorus_flower", "sea_pickle", "turtle_egg", "sniffer_egg");
        putVanilla(values, 6, "raw_gold", "gold_ingot", "gold_ore", "deepslate_gold_ore", "nether_gold_ore", "ancient_debris", "netherite_scrap", "blaze_powder", "phantom_membrane", "magma_cream");
        putVanilla(values, 8, "emerald", "emerald_ore", "deepslate_emerald_ore", "crying_obsidian", "rabbit_foot", "sculk", "sculk_vein", "ochre_froglight", "verdant_froglight", "pearlescent_froglight");
        putVanilla(values, 12, "ender_pearl", "echo_shard", "disc_fragment_5", "dragon_breath", "trial_key", "breeze_rod", "shulker_shell");
        putVanilla(values, 16, "diamond", "diamond_ore", "deepslate_diamond_ore", "blaze_rod", "name_tag", "saddle", "ominous_bottle", "ominous_trial_key", "music_disc_13", "music_disc_cat", "music_disc_blocks", "music_disc_chirp", "music_disc_far", "music_disc_mall", "music_disc_mellohi", "music_disc_stal", "music_disc_strad", "music_disc_ward", "music_disc_11", "music_disc_wait", "music_disc_otherside", "music_disc_5", "music_disc_pigstep", "music_disc_relic", "music_disc_creator", "music_disc_creator_music_box", "music_disc_precipice");
        putVanilla(values, 20, "ghast_tear", "nautilus_shell", "heart_of_the_sea");
        putVanilla(values, 24, "iron_horse_armor", "golden_horse_armor", "wolf_armor");
        putVanilla(values, 32, "diamond_horse_armor", "creeper_head", "zombie_head", "skeleton_skull", "wither_skeleton_skull", "piglin_head", "player_head", "heavy_core");
        putVanilla(values, 64, "nether_star", "trident", "heart_of_the_sea");
        putVanilla(values, 128, "enchanted_golden_apple", "elytra", "totem_of_undying");
        putVanilla(values, 256, "dragon_egg");
        // Logs, wood and stripped variants share a price of 4. Leaves, saplings, wool, buckets and
        // pottery sherds follow as separate groups after the tiered lists.
        putVanilla(values, 4, "oak_log", "spruce_log", "birch_log", "jungle_log", "acacia_log", "dark_oak_log", "mangrove_log", "cherry_log", "pale_oak_log", "crimson_stem", "warped_stem", "oak_wood", "spruce_wood", "birch_wood", "jungle_wood", "acacia_wood", "dark_oak_wood", "mangrove_wood", "cherry_wood", "pale_oak_wood", "crimson_hyphae", "warped_hyphae", "stripped_oak_log", "stripped_spruce_log", "stripped_birch_log", "stripped_jungle_log", "stripped_acacia_log", "stripped_dark_oak_log", "stripped_mangrove_log", "stripped_cherry_log", "stripped_pale_oak_log", "stripped_crimson_stem", "stripped_warped_stem", "stripped_oak_wood", "stripped_spruce_wood", "stripped_birch_wood", "stripped_jungle_wood", "stripped_acacia_wood", "stripped_dark_oak_wood", "stripped_mangrove_wood", "stripped_cherry_wood", "stripped_pale_oak_wood", "stripped_crimson_hyphae", "stripped_warped_hyphae");
        putVanilla(values, 1, "oak_leaves", "spruce_leaves", "birch_leaves", "jungle_leaves", "acacia_leaves", "dark_oak_leaves", "mangrove_leaves", "cherry_leaves", "pale_oak_leaves", "azalea_leaves", "flowering_azalea_leaves");
        putVanilla(values, 2, "oak_sapling", "spruce_sapling", "birch_sapling", "jungle_sapling", "acacia_sapling", "dark_oak_sapling", "mangrove_propagule", "cherry_sapling", "pale_oak_sapling", "azalea", "flowering_azalea");
        putVanilla(values, 4, "white_wool", "orange_wool", "magenta_wool", "light_blue_wool", "yellow_wool", "lime_wool", "pink_wool", "gray_wool", "light_gray_wool", "cyan_wool", "purple_wool", "blue_wool", "brown_wool", "green_wool", "red_wool", "black_wool");
        // Filled buckets sit above the base materials; buckets holding a creature are priced at
        // 16.
        putVanilla(values, 10, "water_bucket", "milk_bucket", "powder_snow_bucket");
        putVanilla(values, 14, "lava_bucket");
        putVanilla(values, 16, "cod_bucket", "salmon_bucket", "pufferfish_bucket", "tropical_fish_bucket", "tadpole_bucket", "axolotl_bucket");
        putVanilla(values, 4, "angler_pottery_sherd", "archer_pottery_sherd", "arms_up_pottery_sherd", "blade_pottery_sherd", "brewer_pottery_sherd", "burn_pottery_sherd", "danger_pottery_sherd", "explorer_pottery_sherd", "flow_pottery_sherd", "friend_pottery_sherd", "guster_pottery_sherd", "heart_pottery_sherd", "heartbreak_pottery_sherd", "howl_pottery_sherd", "miner_pottery_sherd", "mourner_pottery_sherd", "plenty_pottery_sherd", "prize_pottery_sherd", "scrape_pottery_sherd", "sheaf_pottery_sherd", "shelter_pottery_sherd", "skull_pottery_sherd", "snort_pottery_sherd");
        // Mod items use full ids written out by hand. Their prices range from 1 up to MAX_PRICE.
        values.put("immortal_cultivation_mod:spirit_stone", 10);
        values.put("immortal_cultivation_mod:medium_spirit_stone", 100);
        values.put("immortal_cultivation_mod:high_spirit_stone", 1000);
        values.put("immortal_cultivation_mod:qingling_grass", 10);
        values.put("immortal_cultivation_mod:chiyan_flower", 20);
        values.put("immortal_cultivation_mod:ninglu_zhi", 30);
        values.put("immortal_cultivation_mod:jinwen_fruit", 40);
        values.put("immortal_cultivation_mod:xuanbing_lotus", 60);
        values.put("immortal_cultivation_mod:jingtie_motherstone", 300);
        values.put("immortal_cultivation_mod:yunwen_silver_crystal", 400);
        values.put("immortal_cultivation_mod:hanpo_jade", 600);
        values.put("immortal_cultivation_mod:moxuan_iron", 800);
        values.put("immortal_cultivation_mod:qingtong_yinhuo_ding", 20000);
        values.put("immortal_cultivation_mod:chi_lin", 100);
        values.put("immortal_cultivation_mod:huo_xi_blood", 10);
        values.put("immortal_cultivation_mod:lianqi_yaodan", 100);
        values.put("immortal_cultivation_mod:jindan_yaodan", 10000);
        values.put("immortal_cultivation_mod:chiyan_bone", 9000);
        values.put("immortal_cultivation_mod:xuanduan_iron_shard", 2000);
        values.put("immortal_cultivation_mod:spirit_guiding_gear", 6000);
        values.put("immortal_cultivation_mod:damaged_forging_furnace_core", 30000);
        values.put("immortal_cultivation_mod:rock_badger_hide", 500);
        values.put("immortal_cultivation_mod:thunder_patterned_rock_plate", 800);
        values.put("immortal_cultivation_mod:zhuji_yaodan", 1000);
        values.put("immortal_cultivation_mod:thunder_horn", 800);
        values.put("immortal_cultivation_mod:frostspine_hide", 650);
        values.put("immortal_cultivation_mod:lianqi_beast_meat", 35);
        values.put("immortal_cultivation_mod:zhuji_beast_meat", 350);
        values.put("immortal_cultivation_mod:jindan_beast_meat", 3500);
        values.put("immortal_cultivation_mod:yuanying_beast_meat", 35000);
        values.put("immortal_cultivation_mod:huashen_beast_meat", 350000);
        values.put("immortal_cultivation_mod:lianxu_beast_meat", 3500000);
        values.put("immortal_cultivation_mod:heti_beast_meat", 35000000);
        values.put("immortal_cultivation_mod:dacheng_beast_meat", 350000000);
        // Beast meat rises tenfold per tier from 35. This tier uses MAX_PRICE rather than the next
        // step of 3,500,000,000, which would not fit under the cap.
        values.put("immortal_cultivation_mod:dujie_beast_meat", MAX_PRICE);
        values.put("immortal_cultivation_mod:cold_marrow", 900);
        values.put("immortal_cultivation_mod:beam_scroll", 100);
        values.put("immortal_cultivation_mod:cleanse_scroll", 100);
        values.put("immortal_cultivation_mod:fireball_scroll", 100);
        values.put("immortal_cultivation_mod:huti_qi_scroll", 500);
        values.put("immortal_cultivation_mod:ignite_flare_scroll", 150);
        values.put("immortal_cultivation_mod:lingzhi_bullet_scroll", 100);
        values.put("immortal_cultivation_mod:qi_gathering_scroll", 100);
        values.put("immortal_cultivation_mod:sliding_water_scroll", 800);
        values.put("immortal_cultivation_mod:smoke_art_scroll", 300);
        values.put("immortal_cultivation_mod:spirit_sight_scroll", 250);
        values.put("immortal_cultivation_mod:wind_blade_scroll", 100);
        values.put("immortal_cultivation_mod:wind_step_scroll", 200);
        values.put("immortal_cultivation_mod:jinfeng_zhi_scroll", 400);
        values.put("immortal_cultivation_mod:michen_zhang_scroll", 300);
        values.put("immortal_cultivation_mod:regeneration_scroll", 800);
        values.put("immortal_cultivation_mod:shuiren_lianzhan_scroll", 500);
        values.put("immortal_cultivation_mod:dielang_shield_scroll", 1500);
        values.put("immortal_cultivation_mod:earth_escape_scroll", 500);
        values.put("immortal_cultivation_mod:jingji_tusheng_scroll", 1500);
        values.put("immortal_cultivation_mod:kongshi_shu_scroll", 2000);
        values.put("immortal_cultivation_mod:lingbeng_scroll", 500);
        values.put("immortal_cultivation_mod:pokong_jianhen_scroll", 2500);
        values.put("immortal_cultivation_mod:yaoguang_shan_scroll", 1500);
        values.put("immortal_cultivation_mod:yinlei_jue_scroll", 1500);
        values.put("immortal_cultivation_mod:yufeng_jue_scroll", 3000);
        values.put("immortal_cultivation_mod:fengren_talisman", 200);
        values.put("immortal_cultivation_mod:fireball_talisman", 500);
        values.put("immortal_cultivation_mod:liansheng_talisman", 300);
        values.put("immortal_cultivation_mod:qingchen_talisman", 100);
        values.put("immortal_cultivation_mod:weiguang_talisman", 100);
        values.put("immortal_cultivation_mod:diyan_qiang_scroll", 2000);
        values.put("immortal_cultivation_mod:gushi_shield_scroll", 3000);
        values.put("immortal_cultivation_mod:leishan_scroll", 3000);
        values.put("immortal_cultivation_mod:luohua_chanshen_scroll", 2000);
        values.put("immortal_cultivation_mod:xuanyan_huti_scroll", 3000);
        values.put("immortal_cultivation_mod:yanbao_dan_scroll", 2000);
        values.put("immortal_cultivation_mod:yingxi_scroll", 2800);
        values.put("immortal_cultivation_mod:bingzhui_yu_scroll", 2500);
        values.put("immortal_cultivation_mod:liufeng_xiejin_scroll", 8000);
        values.put("immortal_cultivation_mod:muling_shengxi_scroll", 5000);
        values.put("immortal_cultivation_mod:wulei_zhengfa_scroll", 3000);
        values.put("immortal_cultivation_mod:xuying_ta_scroll", 4500);
        values.put("immortal_cultivation_mod:canglang_chong_scroll", 7000);
        values.put("immortal_cultivation_mod:dingshen_scroll", 1000);
        values.put("immortal_cultivation_mod:duanliu_kongdun_scroll", 12000);
        values.put("immortal_cultivation_mod:light_beam_attack_scroll", 2000);
        values.put("immortal_cultivation_mod:sanjian_zhuiming_scroll", 8000);
        values.put("immortal_cultivation_mod:shengxi_baofa_scroll", 9000);
        values.put("immortal_cultivation_mod:sifang_jie_scroll", 8000);
        values.put("immortal_cultivation_mod:xue_guiyuan_shu_scroll", 10000);
        values.put("immortal_cultivation_mod:yihen_ci_scroll", 8000);
        values.put("immortal_cultivation_mod:basic_breathing_method", 100);
        values.put("immortal_cultivation_mod:clear_heart_method", 100);
        values.put("immortal_cultivation_mod:bojin_hufu", 6000);
        values.put("immortal_cultivation_mod:chansi_kun_talisman", 6000);
        values.put("immortal_cultivation_mod:chuanyin_talisman", 4000);
        values.put("immortal_cultivation_mod:duantu_shenxing_talisman", 3000);
        values.put("immortal_cultivation_mod:fengyan_talisman", 3000);
        values.put("immortal_cultivation_mod:xinghuo_talisman", 3000);
        values.put("immortal_cultivation_mod:xiufu_talisman", 5000);
        values.put("immortal_cultivation_mod:zhenshi_talisman", 3000);
        values.put("immortal_cultivation_mod:jinmang_chuansha_scroll", 9000);
        values.put("immortal_cultivation_mod:liuguang_jianying_scroll", 10000);
        values.put("immortal_cultivation_mod:wanteng_jiaosha_scroll", 8000);
        values.put("immortal_cultivation_mod:xuesha_hushen_scroll", 18000);
        values.put("immortal_cultivation_mod:zhenshan_palm_scroll", 12000);
        values.put("immortal_cultivation_mod:baihua_zang_scroll", 13000);
        values.put("immortal_cultivation_mod:chiyan_longjuan_scroll", 15000);
        values.put("immortal_cultivation_mod:hanyu_fengdi_scroll", 15000);
        values.put("immortal_cultivation_mod:jinhuo_xinliao_scroll", 25000);
        values.put("immortal_cultivation_mod:suigui_xingyun_scroll", 18000);
        values.put("immortal_cultivation_mod:tianfeng_zhui_scroll", 18000);
        values.put("immortal_cultivation_mod:wanren_chuanxin_scroll", 16000);
        values.put("immortal_cultivation_mod:jingling_fanzhao_scroll", 30000);
        values.put("immortal_cultivation_mod:shanbeng_yin_scroll", 25000);
        values.put("immortal_cultivation_mod:shixu_chiliu_scroll", 25000);
        values.put("immortal_cultivation_mod:tianguang_guansha_scroll", 35000);
        values.put("immortal_cultivation_mod:tianyun_fencheng_scroll", 35000);
        values.put("immortal_cultivation_mod:wulei_hongding_scroll", 20000);
        values.put("immortal_cultivation_mod:blood_demon_jindan_method", 32000);
        values.put("immortal_cultivation_mod:changqing_jue_method", 32000);
        values.put("immortal_cultivation_mod:fentian_life_renewal_method", 52000);
        values.put("immortal_cultivation_mod:pokong_jue_method", 40000);
        values.put("immortal_cultivation_mod:baofeng_talisman", 20000);
        values.put("immortal_cultivation_mod:biaoji_talisman", 15000);
        values.put("immortal_cultivation_mod:bixie_anhun_talisman", 30000);
        values.put("immortal_cultivation_mod:dunkong_talisman", 28000);
        values.put("immortal_cultivation_mod:huabing_talisman", 10000);
        values.put("immortal_cultivation_mod:huoyu_fenxie_talisman", 25000);
        values.put("immortal_cultivation_mod:wulei_xiaofa_talisman", 20000);
        values.put("immortal_cultivation_mod:zhenrao_talisman", 15000);
        values.put("immortal_cultivation_mod:yuangang_hujie_scroll", 225000);
        values.put("immortal_cultivation_mod:blood_demon_yuanying_method", 325000);
        values.put("immortal_cultivation_mod:gangting_xiaokong_method", 525000);
        values.put("immortal_cultivation_mod:hanlan_ningyuan_method", 525000);
        values.put("immortal_cultivation_mod:fengling_talisman", 325000);
        values.put("immortal_cultivation_mod:jinguang_huti_talisman", 380000);
        values.put("immortal_cultivation_mod:pozhang_kaishan_talisman", 420000);
        values.put("immortal_cultivation_mod:cuigu_lianshen_method", 48000);
        values.put("immortal_cultivation_mod:xuanyue_suifeng_method", 65000);
        values.put("immortal_cultivation_mod:blood_demon_huashen_method", 500000);
        values.put("immortal_cultivation_mod:dari_bati_method", 950000);
        values.put("immortal_cultivation_mod:hanti_bingqin_method", 550000);
        values.put("immortal_cultivation_mod:reincarnation_true_art_method", 750000);
        values.put("immortal_cultivation_mod:tuntian_demon_art_method", 750000);
        values.put("immortal_cultivation_mod:qianli_chuanxun_talisman", 550000);
        values.put("immortal_cultivation_mod:wuyue_bie_talisman", 1000000);
        values.put("immortal_cultivation_mod:xuanyan_fenjie_talisman", 1500000);
        values.put("immortal_cultivation_mod:jinkong_talisman", 150000000);
        // Talisman papers rise tenfold per tier from 10 to 100,000. The inks that follow rise
        // tenfold from 20 to 200,000, then by smaller steps up to 20,000,000.
        values.put("immortal_cultivation_mod:ordinary_yellow_talisman_paper", 10);
        values.put("immortal_cultivation_mod:lingsang_talisman_paper", 100);
        values.put("immortal_cultivation_mod:red_veined_mulberry_paper", 1000);
        values.put("immortal_cultivation_mod:jade_talisman_paper", 10000);
        values.put("immortal_cultivation_mod:celestial_silkworm_talisman_paper", 100000);
        values.put("immortal_cultivation_mod:mundane_cinnabar_ink", 20);
        values.put("immortal_cultivation_mod:spiritual_cinnabar_ink", 200);
        values.put("immortal_cultivation_mod:mysterious_spirit_ink", 2000);
        values.put("immortal_cultivation_mod:gold_veined_spirit_ink", 20000);
        values.put("immortal_cultivation_mod:jade_marrow_talisman_ink", 200000);
        values.put("immortal_cultivation_mod:spirit_marrow_treasure_ink", 1000000);
        values.put("immortal_cultivation_mod:heavenly_spirit_mystic_ink", 5000000);
        values.put("immortal_cultivation_mod:dao_marrow_ink", 20000000);
        values.put("immortal_cultivation_mod:enlightenment_pill", 500);
        values.put("immortal_cultivation_mod:breakthrough_pill", 500);
        values.put("immortal_cultivation_mod:body_tempering_pill", 10000);
        values.put("immortal_cultivation_mod:blood_qi_pill", 1000);
        values.put("immortal_cultivation_mod:restriction_insight", 5000);
        values.put("immortal_cultivation_mod:fog_revealing_mirror", 7500);
        values.put("immortal_cultivation_mod:yinyang_compass", 8500);
        values.put("immortal_cultivation_mod:zhenpan", 5000);
        values.put("immortal_cultivation_mod:blank_formation_flag", 3000);
        values.put("immortal_cultivation_mod:duration_flag", 3000);
        values.put("immortal_cultivation_mod:amplifier_flag", 3000);
        values.put("immortal_cultivation_mod:spirit_gathering_flag", 3000);
        values.put("immortal_cultivation_mod:haste_flag", 3000);
        values.put("immortal_cultivation_mod:qi_return_flag", 3000);
        values.put("immortal_cultivation_mod:zhenhun_bell", 2600);
        values.put("immortal_cultivation_mod:yinhun_gong", 2000);
        values.put("immortal_cultivation_mod:blood", 10);
        values.put("immortal_cultivation_mod:blood_crystal", 100);
        values.put("immortal_cultivation_mod:ashes", 1);
        values.put("immortal_cultivation_mod:nuomi", 5);
        values.put("immortal_cultivation_mod:nuomi_seed", 5);
        values.put("immortal_cultivation_mod:nuomi_zhou", 20);
        values.put("immortal_cultivation_mod:modou_line", 150);
        values.put("immortal_cultivation_mod:taomu_sword", 500);
        values.put("immortal_cultivation_mod:red_string", 10);
        values.put("immortal_cultivation_mod:copper_coin", 1);
        values.put("immortal_cultivation_mod:steamed_bun", 2);
        values.put("immortal_cultivation_mod:wine", 4);
        values.put("immortal_cultivation_mod:noodle_bowl", 5);
        values.put("immortal_cultivation_mod:braised_pork", 7);
        values.put("immortal_cultivation_mod:roast_duck", 8);
        values.put("immortal_cultivation_mod:bigu_pill", 40);
        values.put("immortal_cultivation_mod:qi_recovery_pill", 80);
        values.put("immortal_cultivation_mod:middle_qi_recovery_pill", 600);
        values.put("immortal_cultivation_mod:high_qi_recovery_pill", 1600);
        // The low, middle and high stones and the sword and saber grindstones all step 80, 800,
        // 5000.
        values.put("immortal_cultivation_mod:low_yangjian_stone", 80);
        values.put("immortal_cultivation_mod:middle_yangjian_stone", 800);
        values.put("immortal_cultivation_mod:high_yangjian_stone", 5000);
        values.put("immortal_cultivation_mod:low_sword_grindstone", 80);
        values.put("immortal_cultivation_mod:middle_sword_grindstone", 800);
        values.put("immortal_cultivation_mod:high_sword_grindstone", 5000);
        values.put("immortal_cultivation_mod:low_saber_grindstone", 80);
        values.put("immortal_cultivation_mod:middle_saber_grindstone", 800);
        values.put("immortal_cultivation_mod:high_saber_grindstone", 5000);
        values.put("immortal_cultivation_mod:family_token", 5000);
        values.put("immortal_cultivation_mod:royal_token", 8000);
        values.put("immortal_cultivation_mod:protective_jade_pendant", 25000);
        values.put("immortal_cultivation_mod:black_tortoise_heartguard_mirror", 35000);
        values.put("immortal_cultivation_mod:water_avoiding_pearl", 2000);
        values.put("immortal_cultivation_mod:soul_anchor_pearl", 25000);
        values.put("immortal_cultivation_mod:tribulation_doll", 15000);
        values.put("immortal_cultivation_mod:fortune_mirror", 18000);
        values.put("immortal_cultivation_mod:precise_fortune_mirror", 40000);
        values.put("immortal_cultivation_mod:fortune_guard_coin", 14000);
        values.put("immortal_cultivation_mod:fortune_lamp", 45000);
        values.put("immortal_cultivation_mod:fortune_mirror_yujian", 20000);
        values.put("immortal_cultivation_mod:precise_fortune_mirror_yujian", 65000);
        values.put("immortal_cultivation_mod:fortune_guard_coin_yujian", 22000);
        values.put("immortal_cultivation_mod:fortune_lamp_yujian", 40000);
        values.put("immortal_cultivation_mod:purified_tribulation_doll", 25000);
        values.put("immortal_cultivation_mod:tribulation_doll_yujian", 35000);
        values.put("immortal_cultivation_mod:purified_tribulation_doll_yujian", 45000);
        values.put("immortal_cultivation_mod:shield_breaker_ring", 15000);
        values.put("immortal_cultivation_mod:blood_fang_pendant", 12000);
        values.put("immortal_cultivation_mod:enlightenment_leaf", 50000);
        values.put("immortal_cultivation_mod:lethal_poison", 50);
        values.put("immortal_cultivation_mod:wanted_order", 10);
        values.put("immortal_cultivation_mod:disguise_mask", 2000);
        values.put("immortal_cultivation_mod:corpse_refining_secret", 600000);
        values.put("immortal_cultivation_mod:copper_coin_sword", 100);
        values.put("immortal_cultivation_mod:coffin", 5000);
        values.put("immortal_cultivation_mod:flag", 1000);
        values.put("immortal_cultivation_mod:sword_case", 10000);
        values.put("immortal_cultivation_mod:xiujian", 2500);
        values.put("immortal_cultivation_mod:blindfold", 250);
        values.put("immortal_cultivation_mod:blindfold2", 500);
        values.put("immortal_cultivation_mod:straw_hat", 100);
        values.put("immortal_cultivation_mod:jade_pendant", 50000);
        values.put("immortal_cultivation_mod:daofu_chestplate", 500);
        values.put("immortal_cultivation_mod:flying_sword", 5000);
        // Many _yujian entries share 8000. The weapon entries from here step up to 32000, 56000
        // and 180000.
        values.put("immortal_cultivation_mod:feijian_yujian", 8000);
        values.put("immortal_cultivation_mod:dao_yujian", 8000);
        values.put("immortal_cultivation_mod:jingtie_spear_yujian", 8000);
        values.put("immortal_cultivation_mod:heavy_iron_bracer_yujian", 8000);
        values.put("immortal_cultivation_mod:throwing_knife_yujian", 8000);
        values.put("immortal_cultivation_mod:flying_needle_yujian", 8000);
        values.put("immortal_cultivation_mod:tiegu_shan_yujian", 8000);
        values.put("immortal_cultivation_mod:fuchen_yujian", 8000);
        values.put("immortal_cultivation_mod:whip_yujian", 8000);
        values.put("immortal_cultivation_mod:black_iron_jian_yujian", 32000);
        values.put("immortal_cultivation_mod:black_iron_greatsword_yujian", 32000);
        values.put("immortal_cultivation_mod:moon_crescent_halberd_yujian", 32000);
        values.put("immortal_cultivation_mod:spirit_silk_whip_yujian", 32000);
        values.put("immortal_cultivation_mod:soul_hook_yujian", 56000);
        values.put("immortal_cultivation_mod:wind_feather_fan_yujian", 56000);
        values.put("immortal_cultivation_mod:thunderwood_sword_yujian", 56000);
        values.put("immortal_cultivation_mod:flame_pattern_dao_yujian", 56000);
        values.put("immortal_cultivation_mod:earthbreaker_hammer_yujian", 56000);
        values.put("immortal_cultivation_mod:seven_star_sword_yujian", 180000);
        values.put("immortal_cultivation_mod:shihunfan_yujian", 8000);
        values.put("immortal_cultivation_mod:blood_fang_pendant_yujian", 8000);
        values.put("immortal_cultivation_mod:water_avoiding_pearl_yujian", 8000);
        values.put("immortal_cultivation_mod:jade_pendant_yujian", 8000);
        values.put("immortal_cultivation_mod:shield_breaker_ring_yujian", 8000);
        values.put("immortal_cultivation_mod:disguise_mask_yujian", 8000);
        values.put("immortal_cultivation_mod:black_tortoise_heartguard_mirror_yujian", 8000);
        values.put("immortal_cultivation_mod:zhenpan_yujian", 8000);
        values.put("immortal_cultivation_mod:blank_formation_flag_yujian", 8000);
        values.put("immortal_cultivation_mod:duration_flag_yujian", 8000);
        values.put("immortal_cultivation_mod:amplifier_flag_yujian", 8000);
        values.put("immortal_cultivation_mod:spirit_gathering_flag_yujian", 8000);
        values.put("immortal_cultivation_mod:haste_flag_yujian", 8000);
        values.put("immortal_cultivation_mod:qi_return_flag_yujian", 8000);
        values.put("immortal_cultivation_mod:sword_case_yujian", 8000);
        values.put("immortal_cultivation_mod:zhenhun_bell_yujian", 8000);
        values.put("immortal_cultivation_mod:yinhun_gong_yujian", 8000);
        values.put("immortal_cultivation_mod:dao", 5000);
        values.put("immortal_cultivation_mod:jingtie_spear", 8000);
        values.put("immortal_cultivation_mod:throwing_knife", 3000);
        values.put("immortal_cultivation_mod:flying_needle", 2000);
        values.put("immortal_cultivation_mod:tiegu_shan", 5000);
        values.put("immortal_cultivation_mod:fuchen", 3000);
        values.put("immortal_cultivation_mod:whip", 3000);
        values.put("immortal_cultivation_mod:heavy_iron_bracer", 5000);
        values.put("immortal_cultivation_mod:sword_mold", 4000);
        values.put("immortal_cultivation_mod:saber_mold", 4000);
        values.put("immortal_cultivation_mod:spear_mold", 4000);
        values.put("immortal_cultivation_mod:weapon_mold", 4000);
        values.put("immortal_cultivation_mod:lingjiao_scale", 500);
        values.put("immortal_cultivation_mod:shihunfan", 10000);
        values.put("immortal_cultivation_mod:yuanhun_bottle", 1800);
        values.put("immortal_cultivation_mod:fog_revealing_mirror_yujian", 8000);
        values.put("immortal_cultivation_mod:yinyang_compass_yujian", 8000);
        values.put("immortal_cultivation_mod:yuanhun_bottle_yujian", 8000);
        // All sixteen wool strip colours are priced at 1.
        values.put("immortal_cultivation_mod:white_wool_strip", 1);
        values.put("immortal_cultivation_mod:orange_wool_strip", 1);
        values.put("immortal_cultivation_mod:magenta_wool_strip", 1);
        values.put("immortal_cultivation_mod:light_blue_wool_strip", 1);
        values.put("immortal_cultivation_mod:yellow_wool_strip", 1);
        values.put("immortal_cultivation_mod:lime_wool_strip", 1);
        values.put("immortal_cultivation_mod:pink_wool_strip", 1);
        values.put("immortal_cultivation_mod:gray_wool_strip", 1);
        values.put("immortal_cultivation_mod:light_gray_wool_strip", 1);
        values.put("immortal_cultivation_mod:cyan_wool_strip", 1);
        values.put("immortal_cultivation_mod:purple_wool_strip", 1);
        values.put("immortal_cultivation_mod:blue_wool_strip", 1);
        values.put("immortal_cultivation_mod:brown_wool_strip", 1);
        values.put("immortal_cultivation_mod:green_wool_strip", 1);
        values.put("immortal_cultivation_mod:red_wool_strip", 1);
        values.put("immortal_cultivation_mod:black_wool_strip", 1);
        values.put("immortal_cultivation_mod:neijia_chestplate", 500);
        values.put("immortal_cultivation_mod:zhongyi", 500);
        values.put("immortal_cultivation_mod:spirit_vein_center", 100000);
        values.put("immortal_cultivation_mod:qi_pouch", 10000);
        values.put("immortal_cultivation_mod:flowing_spirit_crystal", 6000);
        values.put("immortal_cultivation_mod:lingmu_flagpole", 200);
        values.put("immortal_cultivation_mod:patterned_cloth", 500);
        values.put("immortal_cultivation_mod:ritual_dagger", 3000);
        values.put("immortal_cultivation_mod:spirit_guiding_thread", 500);
        values.put("immortal_cultivation_mod:spirit_map", 1000);
        values.put("immortal_cultivation_mod:spirit_silkworm_silk", 400);
        values.put("immortal_cultivation_mod:spirit_storage_crystal", 4000);
        values.put("immortal_cultivation_mod:zhenwen_jade", 500);
        values.put("immortal_cultivation_mod:dunwu_stele", 500000);
        values.put("immortal_cultivation_mod:lingmu", 300);
        values.put("immortal_cultivation_mod:lingmu_leaves", 10);
        values.put("immortal_cultivation_mod:lingmu_log", 100);
        values.put("immortal_cultivation_mod:restriction_table", 100);
        values.put("immortal_cultivation_mod:spirit_ore", 50);
        values.put("immortal_cultivation_mod:yuanying_yaodan", 300000);
        values.put("immortal_cultivation_mod:huashen_yaodan", 3000000);
        values.put("immortal_cultivation_mod:lianxu_yaodan", 30000000);
        values.put("immortal_cultivation_mod:heti_yaodan", 300000000);
        // Yaodan tiers also rise tenfold, so the two tiers past 300,000,000 are set to MAX_PRICE.
        values.put("immortal_cultivation_mod:dacheng_yaodan", MAX_PRICE);
        values.put("immortal_cultivation_mod:dujie_yaodan", MAX_PRICE);
        values.put("immortal_cultivation_mod:yanjiao_horn", 100000);
        values.put("immortal_cultivation_mod:yaoyuan_fist_bone", 300000);
        values.put("immortal_cultivation_mod:yaoyuan_bone", 20000);
        values.put("immortal_cultivation_mod:xuesha_hide", 40000);
        values.put("immortal_cultivation_mod:phantom_veil_fur", 60000);
        values.put("immortal_cultivation_mod:kongming_stone", 5000);
        values.put("immortal_cultivation_mod:lingmu_clasp", 500);
        values.put("immortal_cultivation_mod:qi_pouch_yujian", 8000);
        // Formula prices must come after all talisman prices above. putTalismanFormulaPrice reads
        // the talisman entry and throws when it is absent, and an exception here would fail
        // initialization of the class.
        putTalismanFormulaPrice(values, "qingchen_talisman");
        putTalismanFormulaPrice(values, "weiguang_talisman");
        putTalismanFormulaPrice(values, "liansheng_talisman");
        putTalismanFormulaPrice(values, "fireball_talisman");
        putTalismanFormulaPrice(values, "fengren_talisman");
        putTalismanFormulaPrice(values, "xinghuo_talisman");
        putTalismanFormulaPrice(values, "bojin_hufu");
        putTalismanFormulaPrice(values, "chansi_kun_talisman");
        putTalismanFormulaPrice(values, "duantu_shenxing_talisman");
        putTalismanFormulaPrice(values, "chuanyin_talisman");
        putTalismanFormulaPrice(values, "zhenshi_talisman");
        putTalismanFormulaPrice(values, "fengyan_talisman");
        putTalismanFormulaPrice(values, "xiufu_talisman");
        putTalismanFormulaPrice(values, "bixie_anhun_talisman");
        putTalismanFormulaPrice(values, "zhenrao_talisman");
        putTalismanFormulaPrice(values, "baofeng_talisman");
        putTalismanFormulaPrice(values, "huoyu_fenxie_talisman");
        putTalismanFormulaPrice(values, "wulei_xiaofa_talisman");
        putTalismanFormulaPrice(values, "biaoji_talisman");
        putTalismanFormulaPrice(values, "dunkong_talisman");
        putTalismanFormulaPrice(values, "huabing_talisman");
        putTalismanFormulaPrice(values, "jinguang_huti_talisman");
        putTalismanFormulaPrice(values, "fengling_talisman");
        putTalismanFormulaPrice(values, "pozhang_kaishan_talisman");
        putTalismanFormulaPrice(values, "qianli_chuanxun_talisman");
        putTalismanFormulaPrice(values, "xuanyan_fenjie_talisman");
        putTalismanFormulaPrice(values, "wuyue_bie_talisman");
        putTalismanFormulaPrice(values, "jinkong_talisman");
        values.put("immortal_cultivation_mod:talisman_drawing_table", 1000);
        values.put("immortal_cultivation_mod:void_stone", 5);
        // The returned map is unmodifiable, so BASE_PRICES cannot change after initialization.
        // Map.copyOf also rejects null keys or values.
        return Map.copyOf(values);
    }

    /**
     * Adds one entry per path under the minecraft namespace, all at the same price. A path already
     * present is overwritten.
     */
    private static void putVanilla(Map<String, Integer> values, int price, String... paths) {
        for (var path : paths) {
            values.put("minecraft:" + path, price);
        }

    }

    /** Formula price is 130% of the talisman price, rounded up. */
    private static void putTalismanFormulaPrice(Map<String, Integer> values, String talismanPath) {
        var talismanId = "immortal_cultivation_mod:" + talismanPath;
        var talismanPrice = values.get(talismanId);
        if (talismanPrice == null) {
            // A missing talisman entry stops class initialization with this message, rather than
            // producing a formula entry with no base.
            throw new IllegalStateException("Missing talisman price for " + talismanId);
        }
        else {
            // Integer form of ceil(price × 1.3): adding 9 before dividing by 10 rounds any
            // remainder up. A talisman at 100 gives 1309 / 10 = 130. One at 15 would give 204 / 10
            // = 20, where the exact value is 19.5. The product is computed in long, and
            // Math.toIntExact throws only if the result leaves int range, which needs a talisman
            // price near 1.65 billion.
            var formulaPrice = Math.toIntExact((talismanPrice.longValue() * 13L + 9L) / 10L);
            // The formula id is the talisman id with "_formula" appended.
            values.put(talismanId + "_formula", formulaPrice);
        }
    }

    /** Price for items without a base price or usable recipe; at least 1 for everything but air. */
    private static int fallbackPrice(Item item) {
        // Items.f_41852_ is the one item priced at 0 here; every other item gets at least 1.
        if (item == Items.f_41852_) {
            return 0;
        }
        else {
            // Rarity-based value of the stack returned by item.m_7968_(), raised to at least 1 so
            // a zero or negative gift value still gives a price.
            var stack = item.m_7968_();
            var value = Math.max(1, CultivationItemRarity.giftValue(stack));
            var id = BuiltInRegistries.f_257033_.m_7981_(item);
            // Items in the minecraft namespace are valued at half, rounded down but never below 1.
            // A gift value of 7 gives 3, and a gift value of 1 stays 1. An item with no registry
            // id keeps the full value.
            if (id != null && "minecraft".equals(id.m_135827_())) {
                value = Math.max(1, value / 2);
            }

            // The final bounds of 1 and MAX_PRICE keep very large gift values within the cap.
            return Mth.m_14045_(value, 1, MAX_PRICE);
        }
    }

    /**
     * Adds two prices that are each below MAX_PRICE. Their sum fits in a long, so it cannot
     * overflow. A sum above the cap, or any operand already at or above it, yields MAX_PRICE. For
     * example, 999,999,999 + 5 gives MAX_PRICE, while 4 + 6 gives 10.
     */
    private static long safeAdd(long left, long right) {
        return left < MAX_PRICE && right < MAX_PRICE ? Math.min(MAX_PRICE, left + right) : MAX_PRICE;
    }

    /**
     * Multiplies a price by a count and returns MAX_PRICE when the product would exceed it. The
     * check divides MAX_PRICE by count instead of multiplying, so it cannot overflow. With value
     * 600,000,000 and count 2 the limit is 500,000,000, so the result is MAX_PRICE; value 3 and
     * count 4 gives 12. Zero or negative inputs give 0, which callers treat as no price.
     */
    private static long safeMultiply(long value, int count) {
        if (value > 0L && count > 0) {
            return value > MAX_PRICE / count ? MAX_PRICE : value * count;
        }
        else {
            return 0L;
        }
    }

    /**
     * Splits a recipe total across its outputs, rounding up so each share is never below the exact
     * quotient. A total of 10 over 4 outputs gives (10 + 3) / 4 = 3. The quotient is capped at
     * MAX_PRICE before the int cast, then passed through bounds of 1 and MAX_PRICE. A non-positive
     * total or divisor gives 0.
     */
    private static int ceilDivide(long value, int divisor) {
        return value > 0L && divisor > 0 ? Mth.m_14045_((int) Math.min(MAX_PRICE, (value + divisor - 1L) / divisor), 1, MAX_PRICE) : 0;
    }

    /**
     * Memoizing recursive pricer used for a single rebuild. It indexes recipes by output item
     * once, then resolvePrice and recipePrice call each other: an item's price is the cheapest of
     * its recipes, and a recipe's price depends on the prices of its ingredients. It is only
     * created and used inside state()'s synchronized block.
     */
    private static final class Resolver {
        /**
         * Kept so registry access can be fetched again when each recipe is priced.
         */
        private final MinecraftServer server;
        /**
         * Recipes grouped by the item they produce. An item with no entry has no recipe to price
         * from.
         */
        private final Map<Item, List<Recipe<?>>> recipesByOutput = new HashMap<>();
        /**
         * Final price per item for this rebuild, so an ingredient shared by many recipes is priced
         * only once.
         */
        private final Map<Item, Integer> resolved = new HashMap<>();
        /**
         * Items whose recipes are being evaluated right now; used to detect and break recipe
         * cycles.
         */
        private final Set<Item> resolving = new HashSet<>();

        private Resolver(MinecraftServer server, RecipeManager manager) {
            this.server = server;

            // Only the recipe's output is needed to index it.
            for (var recipe : manager.m_44051_()) {
                ItemStack output;
                try {
                    output = recipe.m_8043_(GameApi.registryAccess(server));
                }
                catch (RuntimeException e) {
                    // A recipe whose output lookup throws is skipped rather than aborting the
                    // whole rebuild.
                    continue;
                }

                // Only non-empty outputs with a positive count are indexed, keyed by the output's
                // item. Several recipes may share one key.
                if (!output.m_41619_() && output.m_41613_() > 0) {
                    this.recipesByOutput.computeIfAbsent(output.m_41720_(), ignored -> new ArrayList<>()).add(recipe);
                }
            }

        }

        /**
         * Price of one unit of an item: its base table entry if present, otherwise the cheapest
         * positive recipe price, otherwise the fallback. Returns 0 for Items.f_41852_ and for an
         * item that is already being resolved.
         */
        private int resolvePrice(Item item) {
            if (item == Items.f_41852_) {
                return 0;
            }
            else {
                // The memo is checked first, so each item's recipes are evaluated at most once per
                // rebuild.
                var cached = this.resolved.get(item);
                if (cached != null) {
                    return cached;
                }
                else {
                    ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
                    // An item with a null id cannot match the table and goes on to recipe pricing.
                    var base = id == null ? null : BASE_PRICES.get(id.toString());
                    if (base != null) {
                        // Base-priced items skip recipe analysis entirely, so they never take part
                        // in a cycle.
                        var value = Mth.m_14045_(base, 0, MAX_PRICE);
                        this.resolved.put(item, value);
                        return value;
                    }
                    // An item already being resolved is part of a recipe cycle.
                    else if (!this.resolving.add(item)) {
                        // Returning 0 makes recipePrice ignore this option, so a cycle cannot feed
                        // back into its own price. The caller's result is still cached, so an item
                        // first reached inside a cycle keeps the price computed without the
                        // in-progress item.
                        return 0;
                    }
                    else {
                        // Integer.MAX_VALUE means no recipe has given a positive price yet.
                        var best = Integer.MAX_VALUE;

                        // Recipes returning 0 (an unpriceable ingredient, a cycle, or a failed
                        // lookup) are ignored, and the lowest of the rest wins. Two recipes worth
                        // 12 and 9 give 9.
                        for (var recipe : this.recipesByOutput.getOrDefault(item, List.of())) {
                            var value = this.recipePrice(recipe);
                            if (value > 0 && value < best) {
                                best = value;
                            }
                        }

                        // Cleared once this item's recipes are evaluated. From now on the memo
                        // answers lookups for it before the cycle check is reached.
                        this.resolving.remove(item);
                        // When no recipe gave a price, fallbackPrice is used, so an item with
                        // neither a base price nor a recipe still costs at least 1.
                        var result = best == Integer.MAX_VALUE ? SystemShopPrices.fallbackPrice(item) : Mth.m_14045_(best, 1, MAX_PRICE);
                        this.resolved.put(item, result);
                        return result;
                    }
                }
            }
        }

        /**
         * Price per unit produced by a recipe: the sum of the cheapest option of every non-empty
         * ingredient, divided by the output count and rounded up. Returns 0 when the recipe cannot
         * be priced, and resolvePrice then ignores it.
         */
        private int recipePrice(Recipe<?> recipe) {
            ItemStack output;
            List<Ingredient> ingredients;
            try {
                // The output is read again because the index stores the recipe, not its result. A
                // failure in either lookup makes the recipe unpriceable.
                output = recipe.m_8043_(GameApi.registryAccess(this.server));
                ingredients = recipe.m_7527_();
            }
            catch (RuntimeException e) {
                return 0;
            }

            // A recipe with no ingredients, or with an empty or zero-count output, is not priced
            // and yields 0.
            if (!output.m_41619_() && output.m_41613_() > 0 && !ingredients.isEmpty()) {
                var total = 0L;
                var usedIngredients = 0;

                for (var ingredient : ingredients) {
                    // Null ingredients and those for which m_43947_() returns true are skipped and
                    // add nothing to the total.
                    if (ingredient != null && !ingredient.m_43947_()) {
                        var cheapest = Long.MAX_VALUE;

                        // Each option is one accepted stack. Its cost is its item's price times
                        // its stack count (at least 1), and the cheapest positive cost stands in
                        // for the ingredient. Options priced at 0, such as items inside a cycle,
                        // are not candidates.
                        for (var option : ingredient.m_43908_()) {
                            if (!option.m_41619_()) {
                                var optionPrice = this.resolvePrice(option.m_41720_());
                                if (optionPrice > 0) {
                                    // safeMultiply caps the cost, for example a price of 3 with a
                                    // count of 4 gives 12.
                                    var candidate = SystemShopPrices.safeMultiply(optionPrice, Math.max(1, option.m_41613_()));
                                    if (candidate > 0L && candidate < cheapest) {
                                        cheapest = candidate;
                                    }
                                }
                            }
                        }

                        // One ingredient with no priced option makes the whole recipe unpriceable,
                        // because leaving it out would understate the total.
                        if (cheapest == Long.MAX_VALUE) {
                            return 0;
                        }

                        // The running total saturates at MAX_PRICE through safeAdd.
                        total = SystemShopPrices.safeAdd(total, cheapest);
                        // Counts the ingredients that contributed, so a recipe whose ingredients
                        // were all skipped is rejected below.
                        ++usedIngredients;
                    }
                }

                // Worked case: one ingredient whose cheapest option is oak_log (base price 4) with
                // an output count of 4 gives a total of 4, so each output costs ceilDivide(4, 4) =
                // 1. Two ingredients at 3 and 8 with one output give 11.
                return usedIngredients != 0 && total > 0L ? SystemShopPrices.ceilDivide(total, output.m_41613_()) : 0;
            }
            else {
                return 0;
            }
        }
    }

    /**
     * Cached price table together with the recipe manager instance and recipe count it was built
     * from. state() compares these two to detect stale data.
     */
    private record PriceState(RecipeManager manager, int recipeCount, Map<Item, Integer> prices) {
    }
}
