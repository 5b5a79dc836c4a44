// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.DensityFunction (not the real class).
package net.minecraft.world.level.levelgen;

/** A density at each block of a level; terrain is solid where the final density is above zero. */
public interface DensityFunction {
    /** The density at the block, its noises taken from the level's random state. */
    double compute(int x, int y, int z, RandomState random);
}
