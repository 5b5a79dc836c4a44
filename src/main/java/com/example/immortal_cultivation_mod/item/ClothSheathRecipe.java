/*
 * Crafting recipe that turns five wool strips of one colour, laid in a fixed shape or its mirror
 * in the top-left 3×3 of the grid, into a cloth sheath of that colour. matches checks the shape
 * and colour, assemble reads the colour from the first strip, and the overrides route the vanilla
 * Container methods to these typed ones.
 */
package com.example.immortal_cultivation_mod.item;

import java.util.stream.IntStream;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

public class ClothSheathRecipe extends CustomRecipe {
    public ClothSheathRecipe(ResourceLocation id, CraftingBookCategory category) {
        super(id, category);
    }

    public boolean matches(CraftingContainer input, Level level) {
        // Grids smaller than 3×3 can never match; either pattern may then succeed.
        return input.m_39347_() >= 3 && input.m_39346_() >= 3
            && (matchesPattern(input, false) || matchesPattern(input, true));
    }

    private boolean matchesPattern(CraftingContainer input, boolean mirrored) {
        DyeColor color = null;
        // Scans the whole grid so any item outside the shape, even beyond the 3×3 corner, makes
        // the match fail.
        for (int y = 0; y < input.m_39346_(); y++) {
            for (int x = 0; x < input.m_39347_(); x++) {
                ItemStack stack = input.m_8020_(x + y * input.m_39347_());
                // Cells outside the top-left 3×3 are always expected empty.
                boolean expected = x < 3 && y < 3 && expectedAt(x, y, mirrored);
                // Fails when presence differs from expectation: a gap in the shape or an extra
                // item anywhere.
                if (expected != !stack.m_41619_()) {
                    return false;
                }
                if (expected) {
                    if (!(stack.m_41720_() instanceof WoolStripItem strip)) {
                        return false;
                    }
                    // The first strip sets the colour; any later strip of another colour rejects
                    // the grid.
                    if (color == null) {
                        color = strip.color();
                    } else if (color != strip.color()) {
                        return false;
                    }
                }
            }
        }
        // Non-null whenever the loop finishes, since the shape has five cells that each needed a
        // strip.
        return color != null;
    }

    // Top centre, both middle sides, and two adjacent bottom cells (left or right pair when mirrored)
    private boolean expectedAt(int x, int y, boolean mirrored) {
        if (y == 0) return x == 1;
        if (y == 1) return x == 0 || x == 2;
        return mirrored ? (x == 1 || x == 2) : (x == 0 || x == 1);
    }

    public ItemStack assemble(CraftingContainer input, RegistryAccess registries) {
        // Takes the first strip in slot order; matches already required every strip to share one
        // colour.
        for (ItemStack stack : IntStream.range(0, input.m_6643_()).mapToObj(input::m_8020_).toList()) {
            if (stack.m_41720_() instanceof WoolStripItem strip) {
                ItemStack sheath = new ItemStack(ModItems.CLOTH_SHEATH.get());
                ClothSheathItem.setColor(sheath, strip.color());
                return sheath;
            }
        }
        // Empty result when the grid holds no strip at all.
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_8004_(int width, int height) {
        // Only grids of at least 3×3 can hold the shape.
        return width >= 3 && height >= 3;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return ModRecipeSerializers.CLOTH_SHEATH.get();
    }

    /**
     * The cast assumes the game passes a crafting container here.
     */
    @Override
    public ItemStack m_5874_(Container container, RegistryAccess access) {
        return assemble((CraftingContainer) container, access);
    }

    /**
     * Same cast assumption as above, routed to the typed matches.
     */
    @Override
    public boolean m_5818_(Container container, Level level) {
        return matches((CraftingContainer) container, level);
    }
}
