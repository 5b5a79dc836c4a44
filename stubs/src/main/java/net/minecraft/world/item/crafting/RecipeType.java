// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.RecipeType (not the real class).
package net.minecraft.world.item.crafting;

public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CraftingRecipe> CRAFTING = m_44119_("crafting");

    /** register */
    static <T extends Recipe<?>> RecipeType<T> m_44119_(String name) {
        // Unlike Minecraft, no registry entry is made; the type only carries its name.
        return new RecipeType<T>() {
            @Override
            public String toString() {
                return name;
            }
        };
    }
}
