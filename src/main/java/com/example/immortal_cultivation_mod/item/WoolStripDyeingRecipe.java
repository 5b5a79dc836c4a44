/*
 * Shapeless crafting rule that recolours a wool strip. The grid must hold exactly one wool strip
 * and one dye and nothing else, and the result is a fresh wool strip of the dye's colour.
 */
package com.example.immortal_cultivation_mod.item;

import java.util.stream.IntStream;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

public class WoolStripDyeingRecipe extends CustomRecipe {
    public WoolStripDyeingRecipe(ResourceLocation id, CraftingBookCategory category) {
        super(id, category);
    }

    @Override
    public boolean matches(CraftingContainer input, Level level) {
        int strips = 0;
        int dyes = 0;
        // Empty slots are skipped, and any item that is neither a wool strip nor a dye rejects the
        // grid.
        for (ItemStack stack : IntStream.range(0, input.m_6643_()).mapToObj(input::m_8020_).toList()) {
            if (stack.m_41619_()) continue;
            if (stack.m_41720_() instanceof WoolStripItem) strips++;
            else if (stack.m_41720_() instanceof DyeItem) dyes++;
            else return false;
        }
        return strips == 1 && dyes == 1;
    }

    @Override
    public ItemStack assemble(CraftingContainer input, RegistryAccess registries) {
        // The result comes from the first dye found, and nothing from the original strip is
        // carried over. With no dye in the grid, an empty stack is returned.
        for (ItemStack stack : IntStream.range(0, input.m_6643_()).mapToObj(input::m_8020_).toList()) {
            if (stack.m_41720_() instanceof DyeItem dye) return new ItemStack(ModItems.woolStrip(dye.m_41089_()));
        }
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_8004_(int width, int height) {
        // Any grid with at least two slots can hold the strip and the dye, for example 2 by 1.
        return width * height >= 2;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return ModRecipeSerializers.WOOL_STRIP_DYEING.get();
    }
}
