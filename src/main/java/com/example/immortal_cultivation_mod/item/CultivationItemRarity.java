/*
 * Gives every item stack a rarity tier and a numeric gift value, and tooltip joins the two into
 * one coloured line. A fixed table, built once when the class loads, maps full item ids to
 * numbers. of turns a listed number into a tier by comparing it with each Tier's giftValue
 * threshold, while giftValue returns the listed number itself. Items missing from the table fall
 * back to a namespace rule in of, or to a switch over the stack's m_41791_ value, which giftValue
 * then adjusts. Stacks that ForgingSystem.isForgedWeapon reports as forged are forced to RARE in
 * of when they belong to this mod, and giftValue lifts their listed number to at least RARE's 50.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.StackData;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class CultivationItemRarity {
    /**
     * Keys are full "namespace:path" strings, the same form ResourceLocation.toString produces, so
     * lookups pass id.toString(); filled once during class initialisation.
     */
    private static final Map<String, Integer> ITEM_RARITY_NUMBERS = createItemRarityNumbers();

    private CultivationItemRarity() {
    }

    /**
     * True only when the registry lookup yields an id whose m_135827_ part equals
     * "immortal_cultivation_mod"; a null id gives false.
     */
    public static boolean isModItem(ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        return id != null && "immortal_cultivation_mod".equals(id.m_135827_());
    }

    /**
     * Checks run in a fixed order and the first match wins. A forged weapon of this mod is RARE
     * even when the table lists a higher number, so an entry at 500 that would be EPIC drops to
     * RARE. Next comes a table entry, then the COMMON default for any other mod item. Only items
     * outside both the mod and the table reach the final switch.
     */
    public static Tier of(ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (id != null && "immortal_cultivation_mod".equals(id.m_135827_()) && ForgingSystem.isForgedWeapon(stack)) {
            return Tier.RARE;
        }
        // A null id skips the table. Listed vanilla ids are ranked here and never reach the
        // switch, so minecraft:diamond, listed at 1, comes out COMMON.
        Integer listed = id == null ? null : ITEM_RARITY_NUMBERS.get(id.toString());
        if (listed != null) {
            return tierForNumber(listed);
        }
        // Unlisted items of this mod get COMMON instead of going through the switch below.
        if (id != null && "immortal_cultivation_mod".equals(id.m_135827_())) {
            return Tier.COMMON;
        }
        return switch (stack.m_41791_()) {
            case COMMON -> Tier.COMMON;
            case UNCOMMON -> Tier.UNCOMMON;
            case RARE -> Tier.RARE;
            case EPIC -> Tier.EPIC;
            // Any constant not named in the four cases maps to COMMON.
            default -> Tier.COMMON;
        };
    }

    /**
     * Unlike of, the forged check here applies only to listed items and is not limited to this
     * mod's namespace. An unlisted stack gets a base value from the switch, then the food cap, the
     * m_41763_ bonus and the m_41793_ bonus, in that order, and each step sees the previous
     * result.
     */
    public static int giftValue(ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        Integer listed = id == null ? null : ITEM_RARITY_NUMBERS.get(id.toString());
        if (listed != null) {
            // A forged weapon listed at 10 yields 50, while one listed at 150 keeps 150.
            return ForgingSystem.isForgedWeapon(stack)
                    ? Math.max(Tier.RARE.giftValue(), listed)
                    : listed;
        }
        // These bases differ from the Tier thresholds: an unlisted RARE-case stack starts at 22,
        // not 50.
        int value = switch (stack.m_41791_()) {
            case COMMON -> 2;
            case UNCOMMON -> 7;
            case RARE -> 22;
            case EPIC -> 70;
            default -> 2;
        };
        // Applied before the bonuses, so a food stack starts at 3 or less but can still gain both
        // bonuses; an EPIC-case food starts at 3 instead of 70.
        if (StackData.has(stack, DataComponents.FOOD)) {
            value = Math.min(value, 3);
        }
        if (stack.m_41763_()) {
            // Adds one point per full 100 of m_41776_, capped at 30: 2031 adds 20, 250 adds 2, 99
            // adds 0, and 3000 or more adds 30.
            value += Math.min(30, stack.m_41776_() / 100);
        }
        if (stack.m_41793_()) {
            // Adds half the running value, rounded down, but at least 1. Continuing 22 + 20 = 42
            // gives 42 + 21 = 63, and a value of 2 or 3 gains exactly 1.
            value += Math.max(1, value / 2);
        }
        return value;
    }

    /**
     * Calls of and giftValue separately, and each resolves the forged and listed cases by its own
     * rules. The tier name is built from "rarity.immortal_cultivation_mod." plus Tier.key and
     * styled with the tier's color. The outer line, with the name and the gift value as its two
     * arguments, is styled DARK_GRAY.
     */
    public static Component tooltip(ItemStack stack) {
        Tier tier = of(stack);
        Component tierName = Component.m_237115_("rarity.immortal_cultivation_mod." + tier.key())
                .m_130940_(tier.color());
        return Component.m_237110_("tooltip.immortal_cultivation_mod.rarity",
                tierName,
                giftValue(stack)
        ).m_130940_(ChatFormatting.DARK_GRAY);
    }

    /**
     * Returns the shared table itself; it came from Map.copyOf, so callers cannot modify it.
     */
    public static Map<String, Integer> listedNumbers() {
        return ITEM_RARITY_NUMBERS;
    }

    /**
     * Uses each Tier's giftValue as a lower bound, checked from the highest down. 500 or more is
     * EPIC, 50 to 499 is RARE, 10 to 49 is UNCOMMON, and anything lower, including 0 and
     * negatives, is COMMON. For example, 35 gives UNCOMMON and 150 gives RARE.
     */
    private static Tier tierForNumber(int number) {
        if (number >= Tier.EPIC.giftValue()) {
            return Tier.EPIC;
        }
        if (number >= Tier.RARE.giftValue()) {
            return Tier.RARE;
        }
        if (number >= Tier.UNCOMMON.giftValue()) {
            return Tier.UNCOMMON;
        }
        return Tier.COMMON;
    }

    /**
     * Fills a HashMap through putMod, which takes bare paths of this mod, and put, which takes
     * full ids. A later call with the same key overwrites the earlier number, so call order
     * settles any duplicate.
     */
    private static Map<String, Integer> createItemRarityNumbers() {
        Map<String, Integer> values = new HashMap<>();
        // Entries at 0 rank as COMMON in of and give a gift value of 0, though a forged weapon
        // listed here still gets 50.
        putMod(values, 0,
                "debug_stat_editor",
                "zhenshi_seal_helmet",
                "heavy_iron_bracer_chestplate_debug",
                "yaoyuan_fist_bone_chestplate_debug",
                "lianqi_cultivator_spawn_egg",
                "zhuji_cultivator_spawn_egg",
                "jindan_cultivator_spawn_egg",
                "fanren_npc_spawn_egg",
                "hotel_npc_spawn_egg",
                "crimson_scale_flame_lizard_spawn_egg",
                "crimson_sky_flame_flood_dragon_spawn_egg",
                "blood_ape_demon_general_spawn_egg",
                "zhuji_vault_guardian_spawn_egg",
                "jindan_vault_guardian_spawn_egg",
                "azure_spirit_silkworm_spawn_egg",
                "kongming_beetle_spawn_egg"
        );
        putMod(values, 2,
                "blood",
                "nuomi",
                "nuomi_seed",
                "red_string",
                "copper_coin",
                "steamed_bun",
                "white_wool_strip",
                "orange_wool_strip",
                "magenta_wool_strip",
                "light_blue_wool_strip",
                "yellow_wool_strip",
                "lime_wool_strip",
                "pink_wool_strip",
                "gray_wool_strip",
                "light_gray_wool_strip",
                "cyan_wool_strip",
                "purple_wool_strip",
                "blue_wool_strip",
                "brown_wool_strip",
                "green_wool_strip",
                "red_wool_strip",
                "black_wool_strip",
                "nuomi_plant",
                "qingling_grass",
                "cloth_sheath",
                "sword_sheath",
                "dao_sheath",
                "xiujian",
                "wanted_order"
        );
        putMod(values, 5,
                "nuomi_zhou",
                "wine",
                "noodle_bowl",
                "braised_pork",
                "roast_duck",
                "bigu_pill",
                "low_qi_recovery_pill",
                "low_yangjian_stone",
                "low_sword_grindstone",
                "low_saber_grindstone",
                "lethal_poison",
                "chiyan_flower",
                "ninglu_zhi",
                "ziyun_vine",
                "jinwen_fruit",
                "blindfold",
                "blindfold2",
                "straw_hat",
                "flag"
        );
        putMod(values, 10,
                "xuanbing_lotus",
                "shihun_grass",
                "huanxia_si",
                "modou_line",
                "taomu_sword",
                "copper_coin_sword",
                "fengyan_talisman",
                "fireball_talisman",
                "cu_tie_xiaoding",
                "qingtong_yinhuo_ding",
                "sword_mold",
                "saber_mold",
                "spear_mold",
                "weapon_mold",
                "daofu_chestplate",
                "enlightenment_pill"
        );
        putMod(values, 20,
                "fireball_scroll",
                "beam_scroll",
                "cleanse_scroll",
                "qi_gathering_scroll",
                "spirit_sight_scroll",
                "lingzhi_bullet_scroll",
                "wind_blade_scroll",
                "wind_step_scroll",
                "smoke_art_scroll",
                "ignite_flare_scroll",
                "basic_breathing_method",
                "body_tempering_pill",
                "blood_qi_pill",
                "blood_crystal",
                "zhenhun_bell",
                "yinhun_gong"
        );
        putMod(values, 20, "lingmu_clasp");
        putMod(values, 35,
                "lingbeng_scroll",
                "earth_escape_scroll",
                "yufeng_jue_scroll",
                "yinlei_jue_scroll",
                "huti_qi_scroll",
                "michen_zhang_scroll",
                "sliding_water_scroll",
                "regeneration_scroll",
                "light_beam_attack_scroll",
                "kongshi_shu_scroll",
                "clear_heart_method",
                "middle_qi_recovery_pill",
                "middle_yangjian_stone",
                "middle_sword_grindstone",
                "middle_saber_grindstone",
                "qi_pouch",
                "breakthrough_pill",
                "zhenshi_talisman"
        );
        putMod(values, 50,
                "jingtie_motherstone",
                "yunwen_silver_crystal",
                "lingjiao_scale",
                "bisui_stone",
                "hanpo_jade",
                "moxuan_iron",
                "liujin_sand",
                "chitong_sui",
                "flying_sword",
                "dao",
                "jingtie_spear",
                "tiegu_shan",
                "whip",
                "flying_needle",
                "heavy_iron_bracer_yujian",
                "small_level_up",
                "jiuye_xianlan",
                "family_token",
                "disguise_mask",
                "star_dust_stone",
                "sword_case",
                "kongming_stone",
                "xuanduan_iron_shard"
        );
        putMod(values, 75,
                "dielang_shield_scroll",
                "zhenshan_palm_scroll",
                "dingshen_scroll",
                "wulei_zhengfa_scroll",
                "sifang_jie_scroll",
                "gushi_shield_scroll",
                "xuanyan_huti_scroll",
                "liufeng_xiejin_scroll",
                "xuesha_hushen_scroll",
                "jingling_fanzhao_scroll",
                "yuangang_hujie_scroll",
                "jinmang_chuansha_scroll",
                "jinfeng_zhi_scroll",
                "wanren_chuanxin_scroll",
                "jingji_tusheng_scroll",
                "wanteng_jiaosha_scroll",
                "yanbao_dan_scroll",
                "chiyan_longjuan_scroll",
                "diyan_qiang_scroll",
                "shanbeng_yin_scroll",
                "shuiren_lianzhan_scroll",
                "canglang_chong_scroll",
                "leishan_scroll",
                "wulei_hongding_scroll",
                "bingzhui_yu_scroll",
                "hanyu_fengdi_scroll",
                "yaoguang_shan_scroll",
                "tianguang_guansha_scroll",
                "yingxi_scroll",
                "tianfeng_zhui_scroll",
                "muling_shengxi_scroll",
                "xue_guiyuan_shu_scroll",
                "shengxi_baofa_scroll",
                "xuying_ta_scroll",
                "duanliu_kongdun_scroll",
                "yihen_ci_scroll",
                "jinhuo_xinliao_scroll",
                "suigui_xingyun_scroll",
                "shixu_chiliu_scroll",
                "liuguang_jianying_scroll",
                "yinyang_compass",
                "coffin",
                "fugu_tai",
                "high_qi_recovery_pill",
                "high_yangjian_stone",
                "high_sword_grindstone",
                "high_saber_grindstone",
                "big_level_up",
                "royal_token",
                "spirit_guiding_gear"
        );
        putMod(values, 100,
                "blood_demon_jindan_method",
                "corpse_refining_secret",
                "qiannian_lingmu_heart",
                "damaged_forging_furnace_core"
        );
        putMod(values, 150,
                "pokong_jue_method",
                "changqing_jue_method",
                "fentian_life_renewal_method",
                "blood_demon_yuanying_method",
                "feijian_yujian",
                "dao_yujian",
                "jingtie_spear_yujian",
                "flying_needle_yujian",
                "zhenhun_bell_yujian",
                "yinhun_gong_yujian",
                "fog_revealing_mirror_yujian",
                "yinyang_compass_yujian",
                "yuanhun_bottle_yujian",
                "protective_jade_pendant",
                "fog_revealing_mirror"
        );
        putMod(values, 250,
                "cuigu_lianshen_method",
                "hanti_bingqin_method"
        );
        putMod(values, 350, "blood_demon_huashen_method");
        putMod(values, 500,
                "reincarnation_true_art_method",
                "tuntian_demon_art_method",
                "jade_pendant"
        );
        // Vanilla ids carry small numbers, so minecraft:nether_star at 10 only reaches UNCOMMON
        // and minecraft:diamond at 1 stays COMMON.
        put(values, 0,
                "minecraft:dirt",
                "minecraft:cobblestone",
                "minecraft:rotten_flesh",
                "minecraft:poisonous_potato",
                "minecraft:stick"
        );
        put(values, 1, "minecraft:diamond");
        put(values, 3, "minecraft:golden_apple");
        put(values, 5, "minecraft:netherite_ingot");
        put(values, 8, "minecraft:enchanted_golden_apple");
        put(values, 10, "minecraft:nether_star");
        // Full ids in this mod's namespace; the values 10, 100 and 1000 map to UNCOMMON, RARE and
        // EPIC.
        put(values, 10,
                "immortal_cultivation_mod:spirit_stone",
                "immortal_cultivation_mod:low_grade_spirit_stone",
                "immortal_cultivation_mod:low_spirit_stone",
                "immortal_cultivation_mod:lower_grade_spirit_stone"
        );
        put(values, 100,
                "immortal_cultivation_mod:middle_grade_spirit_stone",
                "immortal_cultivation_mod:medium_grade_spirit_stone",
                "immortal_cultivation_mod:mid_grade_spirit_stone",
                "immortal_cultivation_mod:middle_spirit_stone",
                "immortal_cultivation_mod:medium_spirit_stone"
        );
        put(values, 1000,
                "immortal_cultivation_mod:high_grade_spirit_stone",
                "immortal_cultivation_mod:high_spirit_stone",
                "immortal_cultivation_mod:upper_grade_spirit_stone",
                "immortal_cultivation_mod:upper_spirit_stone"
        );
        // Map.copyOf returns an unmodifiable copy, so the table cannot change after class
        // initialisation.
        return Map.copyOf(values);
    }

    /**
     * Prefixes each path with the mod namespace and a colon to form the lookup key.
     */
    private static void putMod(Map<String, Integer> values, int number, String... paths) {
        for (String path : paths) {
            values.put("immortal_cultivation_mod:" + path, number);
        }
    }

    /**
     * Expects ids that already include their namespace.
     */
    private static void put(Map<String, Integer> values, int number, String... itemIds) {
        for (String itemId : itemIds) {
            values.put(itemId, number);
        }
    }

    /**
     * Each giftValue is both the lower bound tierForNumber checks and, for RARE, the floor for
     * listed forged weapons. key forms the tier's name key, and color styles that name in tooltip.
     */
    public enum Tier {
        COMMON("common", 2, ChatFormatting.GRAY),
        UNCOMMON("uncommon", 10, ChatFormatting.YELLOW),
        RARE("rare", 50, ChatFormatting.AQUA),
        EPIC("epic", 500, ChatFormatting.LIGHT_PURPLE);

        private final String key;
        private final int giftValue;
        private final ChatFormatting color;

        Tier(String key, int giftValue, ChatFormatting color) {
            this.key = key;
            this.giftValue = giftValue;
            this.color = color;
        }

        public String key() {
            return key;
        }

        public int giftValue() {
            return giftValue;
        }

        public ChatFormatting color() {
            return color;
        }
    }
}
