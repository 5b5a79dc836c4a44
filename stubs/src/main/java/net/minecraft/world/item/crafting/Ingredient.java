// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.Ingredient (not the real class).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

/** Accepts stacks of listed items or of items in listed tags (tags resolved when asked). */
public class Ingredient implements Predicate<ItemStack> {
    /** EMPTY */
    public static final Ingredient f_43901_ = new Ingredient(List.of(), List.of());

    private final List<ItemStack> stacks;
    private final List<TagKey<Item>> tags;

    protected Ingredient(List<ItemStack> stacks, List<TagKey<Item>> tags) {
        this.stacks = List.copyOf(stacks);
        this.tags = List.copyOf(tags);
    }

    /** getItems: the listed stacks, then one stack per item in the listed tags. */
    public ItemStack[] m_43908_() {
        // Fresh stacks and a fresh array are built on every call, while Minecraft computes the
        // item array once and returns that same array.
        List<ItemStack> out = new ArrayList<>(stacks);
        for (TagKey<Item> tag : tags) {
            for (ResourceLocation id : net.minecraft.tags.TagLoader.idsOf(tag)) {
                Item item = BuiltInRegistries.f_257033_.m_7745_(id);
                if (item != null && item != Items.f_41852_) {
                    out.add(new ItemStack(item));
                }
            }
        }
        return out.toArray(new ItemStack[0]);
    }

    @Override
    public boolean test(@Nullable ItemStack stack) {
        if (stack == null) {
            return false;
        }
        if (m_43947_()) {
            return stack.m_41619_();
        }
        for (ItemStack listed : stacks) {
            if (stack.m_150930_(listed.m_41720_())) {
                return true;
            }
        }
        for (TagKey<Item> tag : tags) {
            if (stack.m_204117_(tag)) {
                return true;
            }
        }
        return false;
    }

    /** isEmpty */
    public boolean m_43947_() {
        return stacks.isEmpty() && tags.isEmpty();
    }

    /** toNetwork: the resolved stacks. */
    public void m_43923_(FriendlyByteBuf buf) {
        ItemStack[] items = m_43908_();
        buf.m_130130_(items.length);
        for (ItemStack stack : items) {
            buf.m_130055_(stack);
        }
    }

    /** fromNetwork */
    public static Ingredient m_43940_(FriendlyByteBuf buf) {
        int size = buf.m_130242_();
        List<ItemStack> stacks = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            stacks.add(buf.m_130267_());
        }
        return new Ingredient(stacks, List.of());
    }

    /** fromJson: {"item": id}, {"tag": id} or an array of those. */
    public static Ingredient m_43917_(@Nullable JsonElement json) {
        // Minecraft reports this and the entry errors below as Gson JsonSyntaxException or
        // JsonParseException, not IllegalArgumentException.
        if (json == null || json.isJsonNull()) {
            throw new IllegalArgumentException("Item cannot be null");
        }
        List<ItemStack> stacks = new ArrayList<>();
        List<TagKey<Item>> tags = new ArrayList<>();
        if (json.isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray()) {
                readValue(element.getAsJsonObject(), stacks, tags);
            }
        } else {
            readValue(json.getAsJsonObject(), stacks, tags);
        }
        return new Ingredient(stacks, tags);
    }

    private static void readValue(JsonObject json, List<ItemStack> stacks, List<TagKey<Item>> tags) {
        if (json.has("item")) {
            stacks.add(new ItemStack(itemFromId(json.get("item").getAsString())));
        } else if (json.has("tag")) {
            tags.add(TagKey.m_203882_(Registries.f_256913_, new ResourceLocation(json.get("tag").getAsString())));
        } else {
            throw new IllegalArgumentException("An ingredient entry needs either a tag or an item");
        }
    }

    private static Item itemFromId(String id) {
        // Loading Items registers the vanilla items before the lookup.
        Items.f_41852_.m_5456_();
        ResourceLocation location = new ResourceLocation(id);
        Item item = BuiltInRegistries.f_257033_.m_7745_(location);
        if (item == null || item == Items.f_41852_) {
            throw new IllegalArgumentException("Unknown item '" + id + "'");
        }
        return item;
    }

    /** Reads a result stack: {"item": id, "count": n}. */
    public static ItemStack itemStackFromJson(JsonObject json) {
        Item item = itemFromId(json.get("item").getAsString());
        // A count below one is accepted here, while Minecraft's ShapedRecipe.itemStackFromJson
        // rejects it as an invalid output count.
        int count = json.has("count") ? json.get("count").getAsInt() : 1;
        return new ItemStack(item, count);
    }

    /** of(items) */
    public static Ingredient m_43929_(ItemLike... items) {
        List<ItemStack> stacks = new ArrayList<>();
        for (ItemLike item : items) {
            if (item != null) {
                stacks.add(new ItemStack(item));
            }
        }
        return new Ingredient(stacks, List.of());
    }

    /** of(stacks) */
    public static Ingredient m_43927_(ItemStack... stacks) {
        List<ItemStack> list = new ArrayList<>();
        for (ItemStack stack : stacks) {
            if (!stack.m_41619_()) {
                list.add(stack);
            }
        }
        return new Ingredient(list, List.of());
    }

    /** of(tag) */
    public static Ingredient m_204132_(TagKey<Item> tag) {
        return new Ingredient(List.of(), List.of(tag));
    }
}
