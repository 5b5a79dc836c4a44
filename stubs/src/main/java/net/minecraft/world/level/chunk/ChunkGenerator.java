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

/**
 * The overworld's terrain (kept simple: stone, dirt, grass up to y 63; a river's channel is carved 3 blocks deep
 * and filled with water up to the sea level, y 63, level with the banks' grass) with its biomes; subclasses give
 * other terrain. A new chunk gets the placed features its biome's modifiers add, then the structures of
 * the structure sets whose placement starts one there in a biome the structure allows.
 */
public class ChunkGenerator {
    private static final net.minecraft.resources.ResourceKey<Biome> RIVER = net.minecraft.resources.ResourceKey.m_135785_(
            net.minecraft.core.registries.Registries.f_256952_, new net.minecraft.resources.ResourceLocation("river"));
    /** The top of a river channel's floor. */
    private static final int RIVER_FLOOR = 60;
    private final BiomeSource biomeSource;

    public ChunkGenerator() {
        this(new net.minecraft.world.level.biome.MultiNoiseBiomeSource());
    }

    public ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public BiomeSource m_62218_() {
        return this.biomeSource;
    }

    public int m_6337_() {
        // Fixed at 63 here; Minecraft's generators take the sea level from their settings.
        return 63;
    }

    public int m_6331_() {
        return -64;
    }

    /** The highest y its terrain may reach, where height scans start. */
    public int terrainTop() {
        return 63;
    }

    public BlockState stateAt(int x, int y, int z, RandomState random) {
        if (y < -64 || y > 63) {
            return Blocks.f_50016_.m_49966_();
        }
        if (y > RIVER_FLOOR && this.isChannel(x, z, random)) {
            return Blocks.f_49990_.m_49966_();
        }
        if (y == 63) {
            return Blocks.f_50440_.m_49966_();
        }
        return y >= 60 ? Blocks.f_50493_.m_49966_() : Blocks.f_50069_.m_49966_();
    }

    /**
     * Whether the column is in a river's channel: a river column whose west and north neighbours are river too (a
     * river's westmost or northmost column stays its bank, so the 8 blocks of river hold a channel 7 wide).
     */
    private boolean isChannel(int x, int z, RandomState random) {
        return this.isRiver(x, z, random) && this.isRiver(x - 1, z, random) && this.isRiver(x, z - 1, random);
    }

    private boolean isRiver(int x, int z, RandomState random) {
        return this.biomeSource.m_203407_(x >> 2, 0, z >> 2, random.m_224579_()).m_203565_(RIVER);
    }

    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        for (int y = Math.min(level.m_151558_() - 1, this.terrainTop()); y >= level.m_141937_(); y--) {
            if (type.m_64299_().test(this.stateAt(x, y, z, random))) {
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
            column[i] = this.stateAt(x, level.m_141937_() + i, z, random);
        }
        return new NoiseColumn(level.m_141937_(), column);
    }

    public Holder<Biome> biomeAt(BlockPos pos, RandomState random) {
        return this.biomeSource.m_203407_(pos.m_123341_() >> 2, pos.m_123342_() >> 2, pos.m_123343_() >> 2, random.m_224579_());
    }

    /** Whether placed features run in this generator's chunks (flat settings may turn them off). */
    protected boolean featuresEnabled() {
        return true;
    }

    /** applyBiomeDecoration: the placed features the biome modifiers add to the chunk's biome, each with its own seeded random. */
    public void m_213609_(net.minecraft.world.level.WorldGenLevel level, ChunkAccess chunk) {
        if (!this.featuresEnabled()) {
            return;
        }
        net.minecraft.world.level.ChunkPos pos = chunk.m_7697_();
        BlockPos origin = new BlockPos(pos.m_45604_(), level.m_141937_(), pos.m_45605_());
        // Only the biome at the chunk's centre at sea level counts here; Minecraft's generator
        // gathers the features of every biome in the chunk, step by step.
        Holder<Biome> biome = this.biomeAt(new BlockPos(pos.m_45604_() + 8, level.m_5736_(), pos.m_45605_() + 8), level.m_6018_().m_7726_().m_214994_());
        net.minecraft.core.RegistryAccess registries = level.m_9598_();
        net.minecraft.core.Registry<net.minecraft.world.level.levelgen.placement.PlacedFeature> placed =
                registries.m_175515_(net.minecraft.core.registries.Registries.f_256988_);
        net.minecraft.core.Registry<net.minecraftforge.common.world.ForgeBiomeModifiers.BiomeModifier> modifiers =
                registries.m_175515_(net.minecraftforge.registries.ForgeRegistries.Keys.BIOME_MODIFIERS);
        int index = 0;
        for (net.minecraftforge.common.world.ForgeBiomeModifiers.BiomeModifier each : modifiers) {
            if (!(each instanceof net.minecraftforge.common.world.ForgeBiomeModifiers.AddFeaturesBiomeModifier modifier)
                    || !modifier.appliesTo(biome)) {
                continue;
            }
            for (net.minecraft.resources.ResourceLocation id : modifier.features()) {
                net.minecraft.world.level.levelgen.placement.PlacedFeature feature = placed.m_7745_(id);
                if (feature == null) {
                    throw new IllegalStateException("Unknown placed feature " + id);
                }
                net.minecraft.world.level.levelgen.WorldgenRandom random = new net.minecraft.world.level.levelgen.WorldgenRandom(0L);
                random.m_190068_(level.m_7328_() + index++, pos.f_45578_, pos.f_45579_);
                feature.m_226357_(level, this, random, origin);
            }
        }
    }

    /** createStructures: each structure set whose placement starts a structure in this chunk, in a biome the structure allows. */
    public void m_255037_(net.minecraft.server.level.ServerLevel level, net.minecraft.world.level.ChunkPos pos) {
        net.minecraft.core.RegistryAccess registries = level.m_9598_();
        net.minecraft.core.Registry<net.minecraft.world.level.levelgen.structure.StructureSet> sets =
                registries.m_175515_(net.minecraft.core.registries.Registries.f_256998_);
        net.minecraft.core.Registry<net.minecraft.world.level.levelgen.structure.Structure> structures =
                registries.m_175515_(net.minecraft.core.registries.Registries.f_256944_);
        for (net.minecraft.world.level.levelgen.structure.StructureSet set : sets) {
            if (set.f_210004_() == null || !set.f_210004_().isStructureChunk(level.m_7328_(), pos.f_45578_, pos.f_45579_)) {
                continue;
            }
            net.minecraft.world.level.levelgen.WorldgenRandom random = new net.minecraft.world.level.levelgen.WorldgenRandom(0L);
            random.m_190068_(level.m_7328_(), pos.f_45578_, pos.f_45579_);
            int total = set.f_210003_().stream().mapToInt(net.minecraft.world.level.levelgen.structure.StructureSet.StructureSelectionEntry::f_210012_).sum();
            // One weighted pick is tried per set; when Minecraft's generator fails to place its
            // pick, it draws again from the remaining entries.
            int pick = total > 0 ? random.m_188503_(total) : 0;
            for (net.minecraft.world.level.levelgen.structure.StructureSet.StructureSelectionEntry entry : set.f_210003_()) {
                pick -= entry.f_210012_();
                if (pick < 0) {
                    net.minecraft.world.level.levelgen.structure.Structure structure = structures.m_7745_(entry.f_210011_());
                    if (structure != null) {
                        level.generateStructure(structure, pos, biome -> allows(structure, biome));
                    }
                    break;
                }
            }
        }
    }

    /** Whether the structure's "biomes" (an id or a "#tag") takes the biome. */
    public static boolean allows(net.minecraft.world.level.levelgen.structure.Structure structure, Holder<Biome> biome) {
        String biomes = structure.settings().f_226688_();
        if (biomes.isEmpty()) {
            return true;
        }
        if (biomes.startsWith("#")) {
            return biome.m_203656_(net.minecraft.tags.TagKey.m_203882_(net.minecraft.core.registries.Registries.f_256952_,
                    new net.minecraft.resources.ResourceLocation(biomes.substring(1))));
        }
        return biome.m_203543_().map(key -> key.m_135782_().equals(new net.minecraft.resources.ResourceLocation(biomes))).orElse(false);
    }
}
