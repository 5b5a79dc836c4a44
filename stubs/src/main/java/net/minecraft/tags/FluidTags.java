// Stand-in for Minecraft 1.20.1's net.minecraft.tags.FluidTags (not the real class).
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    private static final ResourceKey<Registry<Fluid>> FLUID = ResourceKey.m_135788_(new ResourceLocation("fluid"));

    /** water */
    public static final TagKey<Fluid> f_13131_ = create("water");
    /** lava */
    public static final TagKey<Fluid> f_13132_ = create("lava");

    static {
        // The stand-in's own vanilla entries.
        TagLoader.addEntries(FLUID, new ResourceLocation("water"), java.util.List.of("minecraft:water", "minecraft:flowing_water"));
        // Both fluid tags are filled here when the class loads, not from data pack files as in
        // vanilla.
        TagLoader.addEntries(FLUID, new ResourceLocation("lava"), java.util.List.of("minecraft:lava", "minecraft:flowing_lava"));
    }

    private FluidTags() {
    }

    private static TagKey<Fluid> create(String name) {
        return TagKey.m_203882_(FLUID, new ResourceLocation(name));
    }
}
