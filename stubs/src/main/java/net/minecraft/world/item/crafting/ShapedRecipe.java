// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.ShapedRecipe (not the real class).
package net.minecraft.world.item.crafting;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A pattern recipe: the pattern may sit anywhere in the grid and may be mirrored. */
public class ShapedRecipe implements CraftingRecipe {
    public static final RecipeSerializer<ShapedRecipe> SERIALIZER = new RecipeSerializer<>() {
        @Override
        public ShapedRecipe m_6729_(ResourceLocation id, JsonObject json) {
            String group = json.has("group") ? json.get("group").getAsString() : "";
            CraftingBookCategory category = CraftingBookCategory.byName(
                    json.has("category") ? json.get("category").getAsString() : "misc", CraftingBookCategory.MISC);
            Map<Character, Ingredient> key = new HashMap<>();
            JsonObject keys = json.getAsJsonObject("key");
            for (String symbol : keys.keySet()) {
                // Minecraft rejects key symbols that are not exactly one character, a space used
                // as a symbol, and symbols the pattern never uses; this stub keeps the first
                // character of each key and checks none of these.
                key.put(symbol.charAt(0), Ingredient.m_43917_(keys.get(symbol)));
            }
            JsonArray rows = json.getAsJsonArray("pattern");
            int height = rows.size();
            // Minecraft rejects an empty pattern, rows of unequal width and patterns with too many
            // rows or columns, and trims blank outer rows and columns. Here the width comes from
            // the first row, shorter rows leave empty slots, longer rows are cut off, and nothing
            // is trimmed.
            int width = rows.get(0).getAsString().length();
            NonNullList<Ingredient> ingredients = NonNullList.m_122780_(width * height, Ingredient.f_43901_);
            for (int y = 0; y < height; y++) {
                String row = rows.get(y).getAsString();
                for (int x = 0; x < width && x < row.length(); x++) {
                    char symbol = row.charAt(x);
                    if (symbol != ' ') {
                        Ingredient ingredient = key.get(symbol);
                        if (ingredient == null) {
                            // Minecraft throws JsonSyntaxException here instead.
                            throw new IllegalArgumentException("Pattern references symbol '" + symbol + "' but it's not defined in the key");
                        }
                        ingredients.set(x + y * width, ingredient);
                    }
                }
            }
            ItemStack result = Ingredient.itemStackFromJson(json.getAsJsonObject("result"));
            return new ShapedRecipe(id, group, category, width, height, ingredients, result);
        }

        @Override
        public ShapedRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buf) {
            int width = buf.m_130242_();
            int height = buf.m_130242_();
            String group = buf.m_130277_();
            CraftingBookCategory category = buf.m_130066_(CraftingBookCategory.class);
            NonNullList<Ingredient> ingredients = NonNullList.m_122780_(width * height, Ingredient.f_43901_);
            for (int i = 0; i < ingredients.size(); i++) {
                ingredients.set(i, Ingredient.m_43940_(buf));
            }
            return new ShapedRecipe(id, group, category, width, height, ingredients, buf.m_130267_());
        }

        @Override
        public void m_6178_(FriendlyByteBuf buf, ShapedRecipe recipe) {
            buf.m_130130_(recipe.width);
            buf.m_130130_(recipe.height);
            buf.m_130070_(recipe.group);
            buf.m_130068_(recipe.category);
            for (Ingredient ingredient : recipe.ingredients) {
                ingredient.m_43923_(buf);
            }
            buf.m_130055_(recipe.result);
        }
    };

    private final ResourceLocation id;
    final String group;
    final CraftingBookCategory category;
    final int width;
    final int height;
    final NonNullList<Ingredient> ingredients;
    final ItemStack result;

    public ShapedRecipe(ResourceLocation id, String group, CraftingBookCategory category, int width, int height,
            NonNullList<Ingredient> ingredients, ItemStack result) {
        this.id = id;
        this.group = group;
        this.category = category;
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
        this.result = result;
    }

    @Override
    public ResourceLocation m_6423_() {
        return id;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return SERIALIZER;
    }

    @Override
    public String m_6076_() {
        return group;
    }

    @Override
    public CraftingBookCategory m_245232_() {
        return category;
    }

    @Override
    public ItemStack m_8043_(RegistryAccess registries) {
        return result;
    }

    @Override
    public NonNullList<Ingredient> m_7527_() {
        return ingredients;
    }

    @Override
    public boolean m_8004_(int gridWidth, int gridHeight) {
        return gridWidth >= width && gridHeight >= height;
    }

    @Override
    public boolean m_5818_(Container container, Level level) {
        if (!(container instanceof CraftingContainer grid)) {
            return false;
        }
        for (int x = 0; x <= grid.m_39347_() - width; x++) {
            for (int y = 0; y <= grid.m_39346_() - height; y++) {
                if (matchesAt(grid, x, y, true) || matchesAt(grid, x, y, false)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean matchesAt(CraftingContainer grid, int offsetX, int offsetY, boolean mirrored) {
        for (int x = 0; x < grid.m_39347_(); x++) {
            for (int y = 0; y < grid.m_39346_(); y++) {
                int px = x - offsetX;
                int py = y - offsetY;
                Ingredient expected = Ingredient.f_43901_;
                if (px >= 0 && py >= 0 && px < width && py < height) {
                    expected = ingredients.get((mirrored ? width - px - 1 : px) + py * width);
                }
                if (!expected.test(grid.m_8020_(x + y * grid.m_39347_()))) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public ItemStack m_5874_(Container container, RegistryAccess registries) {
        return result.m_41777_();
    }
}
