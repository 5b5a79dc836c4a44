// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.ChunkGenerator (not the real class).
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/** The flat generator: stone, dirt, grass up to y 63, plains biome everywhere. */
public class ChunkGenerator {
    private final BiomeSource biomeSource;

    public ChunkGenerator() {
        this(new BiomeSource(Holder.m_205709_(new Biome(0.8F, true))));
    }

    public ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public BiomeSource m_62218_() {
        return this.biomeSource;
    }

    public int m_6337_() {
        return 63;
    }

    public int m_6331_() {
        return -64;
    }

    public BlockState stateAt(int x, int y, int z) {
        if (y < -64 || y > 63) {
            return Blocks.f_50016_.m_49966_();
        }
        if (y == 63) {
            return Blocks.f_50440_.m_49966_();
        }
        return y >= 60 ? Blocks.f_50493_.m_49966_() : Blocks.f_50069_.m_49966_();
    }

    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        for (int y = Math.min(level.m_151558_() - 1, 63); y >= level.m_141937_(); y--) {
            if (type.m_64299_().test(this.stateAt(x, y, z))) {
                return y + 1;
            }
        }
        return level.m_141937_();
    }

    public int m_223235_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        return this.m_214096_(x, z, type, level, random);
    }

    public int m_223221_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        return this.m_214096_(x, z, type, level, random) - 1;
    }

    public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor level, RandomState random) {
        BlockState[] column = new BlockState[level.m_141928_()];
        for (int i = 0; i < column.length; i++) {
            column[i] = this.stateAt(x, level.m_141937_() + i, z);
        }
        return new NoiseColumn(level.m_141937_(), column);
    }

    public Holder<Biome> biomeAt(BlockPos pos, RandomState random) {
        return this.biomeSource.m_203407_(pos.m_123341_() >> 2, pos.m_123342_() >> 2, pos.m_123343_() >> 2, random.m_224579_());
    }
}
