// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.NoiseGeneratorSettings (not the real class).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

/**
 * A worldgen/noise_settings file as the stand-in uses it: the default block where the router's final density is
 * above zero, the default fluid below the sea level elsewhere, and the noise's height range.
 */
public record NoiseGeneratorSettings(int seaLevel, BlockState defaultBlock, BlockState defaultFluid, int minY, int height,
        DensityFunction finalDensity) {
}
