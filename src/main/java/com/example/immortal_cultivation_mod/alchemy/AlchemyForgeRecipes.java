/*
 * Turns forging-table recipe ids into ForgingSystem recipes and computes the brewed pill for a
 * finished alchemy recipe. recipe() accepts three id shapes: "legacy_alchemy/<name>" built from
 * the fixed LEGACY_REQUIRED table, the literal "jade_pill_bottle", and "alchemy/<formula>" built
 * from AlchemyChemistry's formula list. Any other id yields null. herbs() counts the plant ids
 * among the supplied materials, and output() passes those counts with the matching formula to
 * AlchemyChemistry.brew, then wraps the result through PillData.
 */
package com.example.immortal_cultivation_mod.alchemy;

import com.example.immortal_cultivation_mod.item.ForgingSystem;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

/**
 * Builds forging-table recipes for alchemy pills, legacy pills and the jade pill bottle.
 */
public final class AlchemyForgeRecipes {
    /**
     * Maps a legacy pill name to its ingredient counts. A key containing a colon is a full
     * registry id; a bare key is resolved in the mod's own namespace.
     */
    public static final Map<String, Map<String, Integer>> LEGACY_REQUIRED = new LinkedHashMap<>();

    static {
        LEGACY_REQUIRED.put("bigu", Map.of("minecraft:wheat", 3, "lingquan_leaf", 1, "qingling_grass", 1));
        LEGACY_REQUIRED.put("body_tempering", Map.of("ziyun_vine", 3, "harmonizing_herb", 2, "catalyst_blossom", 1));
        LEGACY_REQUIRED.put("blood_qi", Map.of("chiyan_flower", 2, "ziyun_vine", 2, "ninglu_zhi", 2, "blood", 1));
        LEGACY_REQUIRED.put("enlightenment", Map.of("enlightenment_leaf", 1, "jiuye_xianlan", 2, "ningling_flower", 2, "harmonizing_herb", 1));
        LEGACY_REQUIRED.put("breakthrough", Map.of("jiuye_xianlan", 3, "xuanbing_lotus", 2, "ningling_flower", 2, "catalyst_blossom", 1));
    }

    private AlchemyForgeRecipes() {
    }

    public static boolean isPill(String id) {
        return id.startsWith("alchemy/");
    }

    public static ForgingSystem.ForgingRecipe recipe(String id) {
        // Example: "legacy_alchemy/bigu" gives the name "bigu", takes its ingredients from
        // LEGACY_REQUIRED and outputs the item "immortal_cultivation_mod:bigu_pill". An unknown
        // name returns null.
        if (id.startsWith("legacy_alchemy/")) {
            String name = id.substring("legacy_alchemy/".length());
            Map<String, Integer> ingredients = LEGACY_REQUIRED.get(name);
            if (ingredients == null) return null;
            Map<Item, Integer> required = new LinkedHashMap<>();
            // Each ingredient key is looked up in the item registry. "minecraft:wheat" is used as
            // written, while "lingquan_leaf" becomes "immortal_cultivation_mod:lingquan_leaf".
            ingredients.forEach((ingredient, count) -> required.put(
                    BuiltInRegistries.f_257033_.m_7745_(ingredient.contains(":")
                            ? new ResourceLocation(ingredient)
                            : new ResourceLocation("immortal_cultivation_mod", ingredient)),
                    count));
            Item output = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("immortal_cultivation_mod", name + "_pill"));
            return new ForgingSystem.ForgingRecipe(id, output, 1200, required, true, 64, "normal_fire");
        }
        if (id.equals("jade_pill_bottle")) {
            return new ForgingSystem.ForgingRecipe(id,
                    (ItemLike) AlchemyContent.BOTTLE.get(),
                    1200,
                    Map.of(Items.f_42590_, 1, Items.f_42616_, 1), true, 64, "normal_fire");
        }
        // Past this point only "alchemy/" ids can produce a recipe.
        if (!isPill(id)) return null;
        String key = id.substring("alchemy/".length());
        // The key is checked against FORMULAS first, so an unknown formula key returns null
        // instead of reaching AlchemyChemistry.formula.
        if (AlchemyChemistry.FORMULAS.stream().noneMatch(f -> f.id().equals(key))) return null;
        AlchemyChemistry.Formula formula = AlchemyChemistry.formula(key);
        Map<Item, Integer> required = new LinkedHashMap<>();
        // Unlike legacy ingredients, formula ingredients are always resolved in the mod namespace,
        // with no colon handling.
        formula.required().forEach((ingredient, count) ->
                required.put(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("immortal_cultivation_mod", ingredient)), count));
        return new ForgingSystem.ForgingRecipe(id,
                AlchemyContent.pill(key),
                1200,
                required,
                true,
                64,
                "normal_fire");
    }

    /**
     * Counts are keyed by plant id and summed across stacks, and non-plant stacks are skipped. A
     * stack that ForgingSystem says can stack in a recipe adds its full count. Any other plant
     * stack counts as one, so three separate stacks of the same herb give 3.
     */
    public static Map<String, Integer> herbs(List<ItemStack> materials) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (ItemStack stack : materials) {
            String id = AlchemyMenu.plantId(stack);
            if (id != null) counts.merge(id, ForgingSystem.canStackInForgingRecipe(stack) ? stack.m_41613_() : 1,
                    Integer::sum);
        }
        return counts;
    }

    /**
     * Precondition: id starts with "alchemy/", because that prefix length is cut off without any
     * check.
     */
    public static ItemStack output(String id, List<ItemStack> materials) {
        return PillData.create(AlchemyChemistry.brew(AlchemyChemistry.formula(id.substring("alchemy/".length())),
                herbs(materials)));
    }
}
