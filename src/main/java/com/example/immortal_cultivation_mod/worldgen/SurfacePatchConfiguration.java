package com.example.immortal_cultivation_mod.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/**
 * A round patch of one block laid over the surface: the block id, the patch radius, and how many
 * blocks deep the surface is replaced.
 */
public record SurfacePatchConfiguration(ResourceLocation block, int radius, int depth) implements FeatureConfiguration {
    /**
     * Decoding fails unless radius is 1..16 and depth is 1..8. A missing depth becomes 1. The
     * codec does not check that the block id names a registered block.
     */
    public static final Codec<SurfacePatchConfiguration> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ResourceLocation.f_135803_.fieldOf("block").forGetter(SurfacePatchConfiguration::block),
            Codec.intRange(1, 16).fieldOf("radius").forGetter(SurfacePatchConfiguration::radius),
            Codec.intRange(1, 8).optionalFieldOf("depth", 1).forGetter(SurfacePatchConfiguration::depth)
    ).apply(instance, SurfacePatchConfiguration::new));
}
