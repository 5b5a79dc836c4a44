/*
 * Builds a fixed table of forging recipes for the higher weapons once, during class
 * initialization, keyed by HigherWeaponSpec. Each row gives add() a temperature, a stone count, a
 * fire id and alternating material id and count pairs, which add() turns into an ordered
 * requirement map before storing a ForgingSystem.lazyRecipe. Lookups go from a weapon id through
 * HigherWeaponSpec.byId to that table, and item() resolves the same id to the registered item.
 */
package com.example.immortal_cultivation_mod.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * Forging recipes of the higher weapons, taught by "<weapon>_yujian" slips. The 筑基 weapons need
 * earth fire, the 金丹 ones a stronger fire, and the seven-star sword the heavenly fire.
 */
public final class HigherWeaponRecipes {
    /**
     * Insertion order is kept, so all() lists the recipes in the order of the static block below.
     */
    private static final Map<HigherWeaponSpec, ForgingSystem.ForgingRecipe> RECIPES = new LinkedHashMap<>();

    static {
        add(HigherWeaponSpec.BLACK_IRON_JIAN, 1200, 64, "earth_fire", "moxuan_iron", 4, "jingtie_motherstone", 4, "xuanduan_iron_shard", 1);
        add(HigherWeaponSpec.BLACK_IRON_GREATSWORD, 1250, 64, "earth_fire", "moxuan_iron", 6, "jingtie_motherstone", 4, "xuanduan_iron_shard", 2);
        add(HigherWeaponSpec.MOON_CRESCENT_HALBERD, 1200, 64, "earth_fire", "moxuan_iron", 4, "yunwen_silver_crystal", 3, "lingmu_log", 2);
        add(HigherWeaponSpec.SPIRIT_SILK_WHIP, 1100, 64, "wood_fire", "spirit_silkworm_silk", 6, "spirit_guiding_thread", 3, "rock_badger_hide", 2);
        add(HigherWeaponSpec.SOUL_HOOK, 1400, 96, "nether_fire", "moxuan_iron", 4, "xuesha_hide", 2, "shihun_grass", 4);
        add(HigherWeaponSpec.WIND_FEATHER_FAN, 1300, 96, "wood_fire", "wind_feather", 6, "lingmu_log", 2, "yunwen_silver_crystal", 2);
        add(HigherWeaponSpec.THUNDERWOOD_SWORD, 1400, 96, "thunder_fire", "qiannian_lingmu_heart", 1, "thunder_horn", 2, "lingmu_log", 4);
        add(HigherWeaponSpec.FLAME_PATTERN_DAO, 1500, 96, "crimson_fire", "chiyan_bone", 2, "chitong_sui", 3, "moxuan_iron", 4);
        add(HigherWeaponSpec.EARTHBREAKER_HAMMER, 1500, 96, "earth_fire", "thunder_patterned_rock_plate", 3, "moxuan_iron", 6, "bisui_stone", 2);
        add(HigherWeaponSpec.SEVEN_STAR_SWORD, 1800, 192, "solar_fire", "star_dust_stone", 7, "moxuan_iron", 4, "yunwen_silver_crystal", 4, "hanpo_jade", 2);
    }

    private HigherWeaponRecipes() {
    }

    private static void add(HigherWeaponSpec spec, int temp, int stones, String fire, Object... materials) {
        Map<String, Integer> required = new LinkedHashMap<>();
        // Materials are read as id, count pairs, so "moxuan_iron", 4 becomes moxuan_iron=4; an odd
        // trailing element is skipped, and a non-String id or a non-Integer count throws
        // ClassCastException while the class loads.
        for (int i = 0; i + 1 < materials.length; i += 2) required.put((String) materials[i], (Integer) materials[i + 1]);
        // The weapon id is passed twice, along with the unchanged temperature, requirements,
        // false, stone count and fire id; a second add for the same spec would replace the first.
        RECIPES.put(spec, ForgingSystem.lazyRecipe(spec.id, spec.id, temp, required, false, stones, fire));
    }

    /** The recipe for a weapon id, or null when the id is no higher weapon. */
    public static ForgingSystem.ForgingRecipe recipe(String weaponId) {
        HigherWeaponSpec spec = HigherWeaponSpec.byId(weaponId);
        return spec == null ? null : RECIPES.get(spec);
    }

    public static List<ForgingSystem.ForgingRecipe> all() {
        // A fresh list is built on each call, so callers may change it without touching the table.
        return new ArrayList<>(RECIPES.values());
    }

    /** The registered weapon item for an id (air when it is not registered). */
    public static Item item(String weaponId) {
        return BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("immortal_cultivation_mod", weaponId));
    }
}
