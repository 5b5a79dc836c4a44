// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.biome.MultiNoiseBiomeSource (not the real class).
package net.minecraft.world.level.biome;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

/**
 * The overworld's biomes, by a plain rule in place of vanilla's climate noise: the world is cut into square
 * regions of 512 blocks, the one around the origin (the spawn) plains and every other one a land biome picked by
 * a hash of the seed and the region; a river 8 blocks wide runs along every region border, centred on it. The
 * borders run along the middle column of chunks (x or z = 512n + 264), where a structure centred on a chunk's
 * middle column can span the river.
 */
public class MultiNoiseBiomeSource extends BiomeSource {
    private static final int REGION_QUARTS = 128;
    /** Quarts from a region's west (north) border to the origin's quart. */
    private static final int ORIGIN_QUARTS = 62;
    private static final List<String> LAND = List.of("plains", "sunflower_plains", "meadow", "cherry_grove", "forest",
            "birch_forest", "flower_forest", "dark_forest", "taiga", "old_growth_pine_taiga", "snowy_taiga", "grove",
            "snowy_slopes", "frozen_peaks", "stony_peaks", "windswept_hills", "desert", "savanna", "savanna_plateau",
            "badlands", "jungle", "swamp", "mangrove_swamp", "stony_shore");

    public MultiNoiseBiomeSource() {
        super(null);
    }

    @Override
    public Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler) {
        // The y coordinate and climate noise are ignored, so unlike vanilla no ocean, beach or
        // cave biome is ever returned.
        int localX = Math.floorMod(x + ORIGIN_QUARTS, REGION_QUARTS);
        int localZ = Math.floorMod(z + ORIGIN_QUARTS, REGION_QUARTS);
        if (localX == 0 || localZ == 0 || localX == REGION_QUARTS - 1 || localZ == REGION_QUARTS - 1) {
            return Biomes.holder(new ResourceLocation("river"));
        }
        long regionX = Math.floorDiv(x + ORIGIN_QUARTS, REGION_QUARTS);
        long regionZ = Math.floorDiv(z + ORIGIN_QUARTS, REGION_QUARTS);
        if (regionX == 0 && regionZ == 0) {
            return Biomes.holder(new ResourceLocation("plains"));
        }
        long hash = sampler.seed() ^ regionX * 0x9E3779B97F4A7C15L ^ regionZ * 0xC2B2AE3D27D4EB4FL;
        hash = (hash ^ hash >>> 33) * 0xFF51AFD7ED558CCDL;
        hash = (hash ^ hash >>> 33) * 0xC4CEB9FE1A85EC53L;
        return Biomes.holder(new ResourceLocation(LAND.get((int) Math.floorMod(hash ^ hash >>> 33, (long) LAND.size()))));
    }
}
