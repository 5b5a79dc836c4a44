// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.RecipeSerializer (not the real class).
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.core.NonNullList;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface RecipeSerializer<T extends Recipe<?>> {
    RecipeSerializer<ShapelessRecipe> SHAPELESS_RECIPE = new RecipeSerializer<>() {
        @Override
        public ShapelessRecipe m_6729_(ResourceLocation id, JsonObject json) {
            String group = json.has("group") ? json.get("group").getAsString() : "";
            CraftingBookCategory category = CraftingBookCategory.byName(
                    json.has("category") ? json.get("category").getAsString() : "misc", CraftingBookCategory.MISC);
            NonNullList<Ingredient> ingredients = NonNullList.m_122779_();
            JsonArray array = json.getAsJsonArray("ingredients");
            for (JsonElement element : array) {
                Ingredient ingredient = Ingredient.m_43917_(element);
                if (!ingredient.m_43947_()) {
                    ingredients.add(ingredient);
                }
            }
            // Minecraft throws JsonParseException when no ingredients remain and also rejects a
            // list longer than the crafting grid; this stub throws IllegalArgumentException and
            // sets no upper limit.
            if (ingredients.isEmpty()) {
                throw new IllegalArgumentException("No ingredients for shapeless recipe " + id);
            }
            ItemStack result = Ingredient.itemStackFromJson(json.getAsJsonObject("result"));
            return new ShapelessRecipe(id, group, category, result, ingredients);
        }

        @Override
        public ShapelessRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buf) {
            String group = buf.m_130277_();
            CraftingBookCategory category = buf.m_130066_(CraftingBookCategory.class);
            int size = buf.m_130242_();
            NonNullList<Ingredient> ingredients = NonNullList.m_122780_(size, Ingredient.f_43901_);
            for (int i = 0; i < size; i++) {
                ingredients.set(i, Ingredient.m_43940_(buf));
            }
            return new ShapelessRecipe(id, group, category, buf.m_130267_(), ingredients);
        }

        @Override
        public void m_6178_(FriendlyByteBuf buf, ShapelessRecipe recipe) {
            buf.m_130070_(recipe.group);
            buf.m_130068_(recipe.category);
            buf.m_130130_(recipe.ingredients.size());
            for (Ingredient ingredient : recipe.ingredients) {
                ingredient.m_43923_(buf);
            }
            buf.m_130055_(recipe.result);
        }
    };

    /** fromJson */
    T m_6729_(ResourceLocation id, JsonObject json);

    /** fromNetwork */
    T m_8005_(ResourceLocation id, FriendlyByteBuf buf);

    /** toNetwork */
    void m_6178_(FriendlyByteBuf buf, T recipe);
}
