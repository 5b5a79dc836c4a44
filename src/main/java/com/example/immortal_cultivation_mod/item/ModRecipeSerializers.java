/*
 * Registers three recipe serializers through a Forge DeferredRegister under the
 * immortal_cultivation_mod namespace. Each one is a SimpleCraftingRecipeSerializer that builds its
 * recipe with the matching constructor reference. The suppliers give a value only after
 * RECIPE_SERIALIZERS has been registered with the mod event bus and registration has run.
 */
package com.example.immortal_cultivation_mod.item;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraftforge.registries.DeferredRegister;

public final class ModRecipeSerializers {
    public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS =
            DeferredRegister.create(
                    Registries.f_256764_, "immortal_cultivation_mod");

    /**
     * The registry name string is the recipe type id that recipe JSON must use, so renaming it
     * breaks existing recipe files.
     */
    public static final Supplier<RecipeSerializer<WoolStrippingRecipe>> WOOL_STRIPPING =
            RECIPE_SERIALIZERS.register("wool_stripping",
                    () -> new SimpleCraftingRecipeSerializer<>(WoolStrippingRecipe::new));
    public static final Supplier<RecipeSerializer<WoolStripDyeingRecipe>> WOOL_STRIP_DYEING =
            RECIPE_SERIALIZERS.register("wool_strip_dyeing",
                    () -> new SimpleCraftingRecipeSerializer<>(WoolStripDyeingRecipe::new));
    public static final Supplier<RecipeSerializer<ClothSheathRecipe>> CLOTH_SHEATH =
            RECIPE_SERIALIZERS.register("cloth_sheath",
                    () -> new SimpleCraftingRecipeSerializer<>(ClothSheathRecipe::new));

    private ModRecipeSerializers() {}
}
