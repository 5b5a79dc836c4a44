// Stand-in for Minecraft 1.20.1's net.minecraft.data.recipes.FinishedRecipe (not the real class).
package net.minecraft.data.recipes;

import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;

public interface FinishedRecipe {
    /** serializeRecipeData */
    void m_7917_(JsonObject json);

    /** getId */
    ResourceLocation m_6445_();
}
