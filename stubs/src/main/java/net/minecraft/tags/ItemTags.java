// Stand-in for Minecraft 1.20.1's net.minecraft.tags.ItemTags (not the real class).
package net.minecraft.tags;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;

public final class ItemTags {
    /** wool */
    public static final TagKey<Item> f_13167_ = create("wool");
    /** swords */
    public static final TagKey<Item> f_271388_ = create("swords");

    static {
        // The stand-in's own vanilla entries for the vanilla items it has.
        List<String> wool = new ArrayList<>();
        for (DyeColor color : DyeColor.values()) {
            wool.add("minecraft:" + color.m_41065_() + "_wool");
        }
        TagLoader.addEntries(Registries.f_256913_, new ResourceLocation("wool"), wool);
        TagLoader.addEntries(Registries.f_256913_, new ResourceLocation("swords"), List.of("minecraft:iron_sword"));
    }

    private ItemTags() {
    }

    private static TagKey<Item> create(String name) {
        return TagKey.m_203882_(Registries.f_256913_, new ResourceLocation(name));
    }
}
