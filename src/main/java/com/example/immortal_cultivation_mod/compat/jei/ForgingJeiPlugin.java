/*
 * Registers the mod's recipe screens with JEI: one forging category plus four acquisition
 * categories that share the AcquisitionRecipe class and differ only by Kind. Recipes come from
 * three builders: WoolStripJeiRecipes feeds JEI's crafting type, collectRecipes feeds forging, and
 * AcquisitionCatalog returns one list that is split by kind across the four acquisition types. A
 * subtype interpreter keeps flame vessels with different flames apart. The flame entries' result
 * stacks are added as extra ingredients. Catalysts tie three mod blocks to forging and the flame
 * vessel to flame capture.
 */
package com.example.immortal_cultivation_mod.compat.jei;

import com.example.immortal_cultivation_mod.alchemy.AlchemyChemistry;
import com.example.immortal_cultivation_mod.alchemy.AlchemyForgeRecipes;
import com.example.immortal_cultivation_mod.alchemy.PillData;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.example.immortal_cultivation_mod.flame.FlameVesselItem;
import com.example.immortal_cultivation_mod.item.ForgingSystem;
import com.example.immortal_cultivation_mod.item.ForgingYujianItem;
import com.example.immortal_cultivation_mod.item.ModItems;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.registration.IExtraIngredientRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

@JeiPlugin
public final class ForgingJeiPlugin implements IModPlugin {
    /**
     * Recipe type immortal_cultivation_mod:forging; ForgingRecipeCategory returns this same
     * constant, so the category and the recipes registered under it line up.
     */
    public static final RecipeType<ForgingJeiRecipe> FORGING = RecipeType.create(
            "immortal_cultivation_mod",
            "forging",
            ForgingJeiRecipe.class);
    /**
     * All four acquisition types use the AcquisitionRecipe class and the mod namespace and differ
     * only in path, so one category class can serve each of them.
     */
    private static RecipeType<AcquisitionRecipe> acquisitionType(String path) {
        return RecipeType.create("immortal_cultivation_mod", path, AcquisitionRecipe.class);
    }
    public static final RecipeType<AcquisitionRecipe> MOB_DROPS = acquisitionType("mob_drops");
    public static final RecipeType<AcquisitionRecipe> BLOCK_DROPS = acquisitionType("block_drops");
    public static final RecipeType<AcquisitionRecipe> CHEST_LOOT = acquisitionType("chest_loot");
    public static final RecipeType<AcquisitionRecipe> FLAME_CAPTURE =
            acquisitionType("flame_capture");
    /**
     * Identifies this plugin to JEI through getPluginUid.
     */
    private static final ResourceLocation PLUGIN_ID = new ResourceLocation(
            "immortal_cultivation_mod",
            "forging_jei");

    @Override
    public ResourceLocation getPluginUid() {
        return PLUGIN_ID;
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        // One GUI helper is shared by all five categories to build their icons and drawables.
        var helper = registration.getJeiHelpers().getGuiHelper();
        // Each acquisition category gets its recipe type, the Kind it shows and an icon stack; the
        // flame-capture category uses the mod's flame vessel as its icon.
        registration.addRecipeCategories(
                new ForgingRecipeCategory(helper),
                new AcquisitionRecipeCategory(helper, MOB_DROPS,
                        AcquisitionRecipe.Kind.MOB, new ItemStack(Items.f_42583_)),
                new AcquisitionRecipeCategory(helper, BLOCK_DROPS,
                        AcquisitionRecipe.Kind.BLOCK, new ItemStack(Items.f_42385_)),
                new AcquisitionRecipeCategory(helper, CHEST_LOOT,
                        AcquisitionRecipe.Kind.CHEST, new ItemStack(Items.f_42009_)),
                new AcquisitionRecipeCategory(helper, FLAME_CAPTURE,
                        AcquisitionRecipe.Kind.FLAME, new ItemStack(ModItems.FLAME_VESSEL.get())));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        registration.addRecipes(RecipeTypes.CRAFTING, WoolStripJeiRecipes.collect());
        registration.addRecipes(FORGING, collectRecipes());
        // The catalog is collected once and filtered four times, so each acquisition recipe is
        // registered under the type whose kind it carries.
        var acquisition = AcquisitionCatalog.collect();
        registration.addRecipes(MOB_DROPS,
                acquisition.stream().filter(r -> r.kind() == AcquisitionRecipe.Kind.MOB).toList());
        registration.addRecipes(BLOCK_DROPS,
                acquisition.stream().filter(r -> r.kind() == AcquisitionRecipe.Kind.BLOCK).toList());
        registration.addRecipes(CHEST_LOOT,
                acquisition.stream().filter(r -> r.kind() == AcquisitionRecipe.Kind.CHEST).toList());
        registration.addRecipes(FLAME_CAPTURE,
                acquisition.stream().filter(r -> r.kind() == AcquisitionRecipe.Kind.FLAME).toList());
    }

    @Override
    public void registerItemSubtypes(ISubtypeRegistration registration) {
        // Vessels with different flames must not collapse to their empty ID.
        registration.registerSubtypeInterpreter(ModItems.FLAME_VESSEL.get(),
                new ISubtypeInterpreter<>() {
                    @Override
                    public Object getSubtypeData(ItemStack stack, UidContext context) {
                        // A vessel with no flame yields the key "empty", so all empty vessels
                        // share one subtype, while each flame id gives its own entry.
                        FlameKind flame = FlameVesselItem.flame(stack);
                        return flame == null ? "empty" : flame.id();
                    }

                    @Override
                    public String getLegacyStringSubtypeInfo(ItemStack stack,
                                                             UidContext context) {
                        // Reuses getSubtypeData and casts its result, so the legacy string matches
                        // the current subtype key exactly.
                        return (String) getSubtypeData(stack, context);
                    }
                });
    }

    @Override
    public void registerExtraIngredients(IExtraIngredientRegistration registration) {
        // Adds the result stack of each flame entry from AcquisitionCatalog, so these stacks
        // appear in the ingredient list beside the registered items.
        registration.addExtraItemStacks(AcquisitionCatalog.flames().stream()
                .map(AcquisitionRecipe::result).toList());
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        // Any of these three blocks is shown as a catalyst that opens the forging category.
        registration.addRecipeCatalysts(
                FORGING,
                ModBlocks.CU_TIE_XIAODING.get(),
                ModBlocks.QINGTONG_YINHUO_DING.get(),
                ModBlocks.CHI_JIN_SANYANG_DING.get());
        registration.addRecipeCatalysts(FLAME_CAPTURE, ModItems.FLAME_VESSEL.get());
    }

    /**
     * Scans every registered item and keeps only this mod's ForgingYujianItem entries; each one
     * becomes a jade slip stack whose ForgingSystem recipe, if there is one, becomes a single
     * display recipe. Items with no recipe are skipped.
     */
    private static List<ForgingJeiRecipe> collectRecipes() {
        List<ForgingJeiRecipe> recipes = new ArrayList<>();
        for (Item item : BuiltInRegistries.f_257033_) {
            ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(item);
            if (!itemId.m_135827_().equals("immortal_cultivation_mod")
                    || !(item instanceof ForgingYujianItem)) {
                continue;
            }
            ItemStack jadeSlip = new ItemStack(item);
            ForgingSystem.ForgingRecipe forgingRecipe = ForgingSystem.recipe(jadeSlip);
            if (forgingRecipe == null) {
                continue;
            }
            ItemLike resultItem = ForgingSystem.resultItem(forgingRecipe);
            // Skip recipes whose result resolves to air.
            if (resultItem.m_5456_() == Items.f_41852_) {
                continue;
            }
            // The display id is the forging recipe id placed under a forging/ prefix; for a recipe
            // id x it is immortal_cultivation_mod:forging/x. ForgingRecipeCategory.getRegistryName
            // hands this id back to JEI.
            ResourceLocation recipeId = new ResourceLocation(
                    "immortal_cultivation_mod",
                    "forging/" + forgingRecipe.id());
            // For a pill recipe, the output comes from PillData.create. It is brewed from the
            // formula looked up by the recipe id without its first eight characters, using that
            // formula's required amounts. Every other recipe shows a plain stack of the result
            // item.
            recipes.add(new ForgingJeiRecipe(
                    recipeId,
                    jadeSlip,
                    forgingRecipe,
                    // Pill outputs carry alchemy data brewed from the registered formula.
                    AlchemyForgeRecipes.isPill(forgingRecipe.id())
                            ? PillData.create(AlchemyChemistry.brew(
                            AlchemyChemistry.formula(forgingRecipe.id().substring(8)),
                            AlchemyChemistry.formula(forgingRecipe.id().substring(8)).required()))
                            : new ItemStack(resultItem)));
        }
        // Sorting by id string gives JEI a stable order that does not depend on registry
        // iteration; List.copyOf then returns an unmodifiable list.
        recipes.sort(Comparator.comparing(recipe -> recipe.id().toString()));
        return List.copyOf(recipes);
    }
}
