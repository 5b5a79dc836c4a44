/*
 * Keeps a fixed table of talisman drawing recipes keyed by id. The static block fills the table
 * once, in a set order, and each recipe's grade sets its skill, paper and ink requirements. Player
 * progress is read from the proficiency map of the cultivation data. Total talisman skill points
 * under CRAFT_PROFICIENCY give the skill tier, and a separate success counter per recipe, under a
 * prefixed key, decides mastery. Each recipe holds its item as a supplier, which is resolved only
 * when result() builds a stack.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Talisman drawing recipes, one per talisman. Learning a formula, drawing successes and the overall
 * talisman skill ("craft_talisman") are all kept in the player's method proficiencies.
 */
public final class TalismanRecipes {
    /**
     * Proficiency-map key for the overall talisman skill points; masterTier turns these points
     * into a tier.
     */
    public static final String CRAFT_PROFICIENCY = "craft_talisman";
    /**
     * The LinkedHashMap keeps the order of the static block, so all() lists recipes from grade 1
     * upward. Adding an id a second time replaces the earlier recipe but keeps its original
     * position.
     */
    private static final Map<String, Def> RECIPES = new LinkedHashMap<>();

    static {
        // Arguments are id, item supplier, grade and qi cost. The grade alone also sets
        // masterTier, minInkTier and, through add, minPaperTier.
        add("fireball_talisman", () -> ModItems.FIREBALL_TALISMAN.get(), 1, 8);
        add("fengren_talisman", () -> ModItems.FENGREN_TALISMAN.get(), 1, 8);
        add("qingchen_talisman", () -> ModItems.QINGCHEN_TALISMAN.get(), 1, 5);
        add("weiguang_talisman", () -> ModItems.WEIGUANG_TALISMAN.get(), 1, 5);
        add("liansheng_talisman", () -> ModItems.LIANSHENG_TALISMAN.get(), 1, 6);
        add("xinghuo_talisman", () -> ModItems.XINGHUO_TALISMAN.get(), 2, 20);
        add("chansi_kun_talisman", () -> ModItems.CHANSI_KUN_TALISMAN.get(), 2, 24);
        add("zhenshi_talisman", () -> ModItems.ZHENSHI_TALISMAN.get(), 2, 20);
        add("bojin_hufu", () -> ModItems.BOJIN_HUFU.get(), 2, 24);
        add("chuanyin_talisman", () -> ModItems.CHUANYIN_TALISMAN.get(), 2, 16);
        add("duantu_shenxing_talisman", () -> ModItems.DUANTU_SHENXING_TALISMAN.get(), 2, 20);
        add("xiufu_talisman", () -> ModItems.XIUFU_TALISMAN.get(), 2, 24);
        add("wulei_xiaofa_talisman", () -> ModItems.WULEI_XIAOFA_TALISMAN.get(), 3, 45);
        add("huoyu_fenxie_talisman", () -> ModItems.HUOYU_FENXIE_TALISMAN.get(), 3, 50);
        add("baofeng_talisman", () -> ModItems.BAOFENG_TALISMAN.get(), 3, 45);
        add("biaoji_talisman", () -> ModItems.BIAOJI_TALISMAN.get(), 3, 35);
        add("bixie_anhun_talisman", () -> ModItems.BIXIE_ANHUN_TALISMAN.get(), 3, 40);
        add("dunkong_talisman", () -> ModItems.DUNKONG_TALISMAN.get(), 3, 50);
        add("zhenrao_talisman", () -> ModItems.ZHENRAO_TALISMAN.get(), 3, 40);
        add("huabing_talisman", () -> ModItems.HUABING_TALISMAN.get(), 3, 45);
        add("fengling_talisman", () -> ModItems.FENGLING_TALISMAN.get(), 4, 80);
        add("pozhang_kaishan_talisman", () -> ModItems.POZHANG_KAISHAN_TALISMAN.get(), 4, 90);
        add("jinguang_huti_talisman", () -> ModItems.JINGUANG_HUTI_TALISMAN.get(), 4, 85);
        add("qianli_chuanxun_talisman", () -> ModItems.QIANLI_CHUANXUN_TALISMAN.get(), 4, 70);
        add("wuyue_bie_talisman", () -> ModItems.WUYUE_BIE_TALISMAN.get(), 5, 140);
        add("xuanyan_fenjie_talisman", () -> ModItems.XUANYAN_FENJIE_TALISMAN.get(), 5, 160);
        add("jinkong_talisman", () -> ModItems.JINKONG_TALISMAN.get(), 6, 240);
    }

    /**
     * One recipe. strengthTier is the talisman's grade; drawing it needs that talisman skill tier
     * (masterTier) and paper and ink of at least the given tiers.
     */
    public record Def(String id, Supplier<Item> item, int strengthTier, int masterTier, int minPaperTier,
                      int minInkTier, int qiCost) {
        /**
         * Builds a new one-item stack on every call, resolving the supplier at that moment.
         */
        public ItemStack result() {
            return new ItemStack(item.get());
        }
    }

    private TalismanRecipes() {
    }

    /**
     * Worked tiers: grade 1 gives paper max(1, 1-1+1) = 1, grade 2 gives 2, and grade 3 also gives
     * 2. Paper tier 2 therefore serves grades 2 and 3. Master tier and ink tier always equal the
     * grade.
     */
    private static void add(String id, Supplier<Item> item, int strength, int qiCost) {
        // Paper lags one tier behind ink from grade 3 on: grade 5 needs paper 4 and ink 5.
        RECIPES.put(id, new Def(id, item, strength, strength, Math.max(1, strength - 1 + (strength <= 2 ? 1 : 0)),
                strength, qiCost));
    }

    /**
     * Both a null id and an unknown id give null, so callers must check the result.
     */
    public static Def byId(String id) {
        return id == null ? null : RECIPES.get(id);
    }

    public static List<Def> all() {
        // Returns a read-only copy of the values, in table order; callers cannot change the table
        // through it.
        return Collections.unmodifiableList(new ArrayList<>(RECIPES.values()));
    }

    public static boolean acceptsPaper(Def recipe, ItemStack paper) {
        // The stack must be paper and have a high enough tier. Any other material fails whatever
        // its tier.
        return TalismanMaterialItem.isPaper(paper) && TalismanMaterialItem.tier(paper) >= recipe.minPaperTier();
    }

    public static boolean acceptsInk(Def recipe, ItemStack ink) {
        return TalismanMaterialItem.isInk(ink) && TalismanMaterialItem.tier(ink) >= recipe.minInkTier();
    }

    /** Talisman skill tier from proficiency: tier t needs 100·(t-1)² points, up to tier 9. */
    public static int masterTier(ModAttachments.CultivationData data) {
        // A missing key counts as 0, and negative stored values are clamped to 0, so the minimum
        // result is tier 1.
        int points = Math.max(0, data.methodProficiencies().getOrDefault(CRAFT_PROFICIENCY, 0));
        // Trace: 100 points passes 100·1² and becomes tier 2, then fails 400, so the result is 2.
        // 6400 points reaches the cap of 9.
        int tier = 1;
        while (tier < 9 && points >= 100 * tier * tier) tier++;
        return tier;
    }

    /**
     * Success and formula keys share the proficiency map with CRAFT_PROFICIENCY; the prefixes keep
     * their entries apart.
     */
    public static String successKey(String recipeId) {
        return "talisman_success:" + recipeId;
    }

    public static String formulaKey(String recipeId) {
        return "talisman_formula:" + recipeId;
    }

    public static int successCount(ModAttachments.CultivationData data, String recipeId) {
        // A recipe never drawn has no entry and counts 0; negative values are clamped to 0.
        return Math.max(0, data.methodProficiencies().getOrDefault(successKey(recipeId), 0));
    }

    /** Hand-drawn successes needed before a recipe can be drawn instantly: 5 per grade. */
    public static int masterySuccesses(Def recipe) {
        // Example: a grade 3 talisman needs 15 hand-drawn successes.
        return 5 * recipe.strengthTier();
    }

    public static boolean isMastered(ModAttachments.CultivationData data, String recipeId) {
        Def recipe = byId(recipeId);
        // An unknown recipe id is never mastered, whatever counter is stored under its key.
        return recipe != null && successCount(data, recipeId) >= masterySuccesses(recipe);
    }

    public static String patternNameKey(Def recipe) {
        // The language key ends with name() of the pattern that TalismanDrawingPatterns picks for
        // this recipe id.
        return "talisman_pattern.immortal_cultivation_mod." + TalismanDrawingPatterns.forRecipe(recipe.id()).name();
    }
}
