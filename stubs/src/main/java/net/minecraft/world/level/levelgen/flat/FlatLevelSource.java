// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.flat.FlatLevelSource (not the real class).
package net.minecraft.world.level.levelgen.flat;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** The "minecraft:flat" generator: its layers from the bottom of the world up (none: a void), one biome, features on or off. */
public class FlatLevelSource extends ChunkGenerator {
    private static final int MIN_Y = -64;
    private final List<BlockState> layers;
    private final boolean features;

    /** layers: one state per block of height, lowest first. */
    public FlatLevelSource(Holder<Biome> biome, List<BlockState> layers, boolean features) {
        super(new BiomeSource(biome));
        this.layers = List.copyOf(layers);
        this.features = features;
    }

    @Override
    public BlockState stateAt(int x, int y, int z, net.minecraft.world.level.levelgen.RandomState random) {
        int index = y - MIN_Y;
        return index >= 0 && index < this.layers.size() ? this.layers.get(index) : Blocks.f_50016_.m_49966_();
    }

    @Override
    public int m_6337_() {
        return MIN_Y + 1;
    }

    @Override
    protected boolean featuresEnabled() {
        return this.features;
    }
}
