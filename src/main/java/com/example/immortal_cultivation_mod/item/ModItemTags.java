/*
 * Holds the item tag key immortal_cultivation_mod:corpse_control_tools on registry
 * Registries.f_256913_. Which items belong to the tag comes from tag data.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public final class ModItemTags {
    public static final TagKey<Item> CORPSE_CONTROL_TOOLS = TagKey.m_203882_(
            Registries.f_256913_,
            new ResourceLocation("immortal_cultivation_mod", "corpse_control_tools"));

    private ModItemTags() {}
}
