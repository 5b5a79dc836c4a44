/*
 * Recipe data provider for the mod; its generation method adds nothing, so running it yields no
 * recipes.
 */
package com.example.immortal_cultivation_mod.magicritual.datagen;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.PackOutput;
import net.minecraft.data.recipes.FinishedRecipe;
import net.minecraft.data.recipes.RecipeProvider;
import net.minecraftforge.common.crafting.conditions.IConditionBuilder;

public class ModRecipeProvider extends RecipeProvider implements IConditionBuilder {
    /**
     * Only the output is handed to the superclass; the registries future is not stored.
     */
    public ModRecipeProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> registries) {
        super(output);
    }

    /**
     * Empty body: no recipe is sent to recipeOutput.
     */
    @Override
    protected void m_245200_(Consumer<FinishedRecipe> recipeOutput) {
    }
}
