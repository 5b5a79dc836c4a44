// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.CustomRecipe (not the real class).
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A special crafting recipe built from code. The mod's recipes implement the crafting-grid methods
 * {@code matches}, {@code assemble} and {@code getRemainingItems}; the recipe methods route to them.
 */
public abstract class CustomRecipe implements CraftingRecipe {
    private final ResourceLocation id;
    private final CraftingBookCategory category;

    public CustomRecipe(ResourceLocation id, CraftingBookCategory category) {
        this.id = id;
        this.category = category;
    }

    /** Whether the grid holds this recipe. */
    public abstract boolean matches(CraftingContainer input, Level level);

    /** The result for the grid. */
    public abstract ItemStack assemble(CraftingContainer input, RegistryAccess registries);

    /** What stays in the grid after crafting. */
    public NonNullList<ItemStack> getRemainingItems(CraftingContainer input) {
        return CraftingRecipe.super.m_7457_(input);
    }

    @Override
    public boolean m_5818_(Container container, Level level) {
        return container instanceof CraftingContainer input && matches(input, level);
    }

    @Override
    public ItemStack m_5874_(Container container, RegistryAccess registries) {
        return container instanceof CraftingContainer input ? assemble(input, registries) : ItemStack.f_41583_;
    }

    @Override
    public NonNullList<ItemStack> m_7457_(Container container) {
        return container instanceof CraftingContainer input ? getRemainingItems(input) : CraftingRecipe.super.m_7457_(container);
    }

    @Override
    public ResourceLocation m_6423_() {
        return id;
    }

    @Override
    public boolean m_5598_() {
        return true;
    }

    @Override
    public ItemStack m_8043_(RegistryAccess registries) {
        return ItemStack.f_41583_;
    }

    @Override
    public CraftingBookCategory m_245232_() {
        return category;
    }
}
