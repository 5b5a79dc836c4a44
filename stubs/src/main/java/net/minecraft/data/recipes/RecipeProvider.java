// Stand-in for Minecraft 1.20.1's net.minecraft.data.recipes.RecipeProvider (not the real class).
package net.minecraft.data.recipes;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.data.PackOutput;

/** A data generator for recipes: buildRecipes hands each finished recipe to the consumer. */
public abstract class RecipeProvider {
    private final PackOutput output;

    public RecipeProvider(PackOutput output) {
        this.output = output;
    }

    /** buildRecipes */
    protected abstract void m_245200_(Consumer<FinishedRecipe> writer);

    /** Runs buildRecipes and returns what it produced. */
    public List<FinishedRecipe> collect() {
        // The game writes these to files instead.
        List<FinishedRecipe> out = new ArrayList<>();
        m_245200_(out::add);
        return out;
    }
}
