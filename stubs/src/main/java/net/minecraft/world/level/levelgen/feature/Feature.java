// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.feature.Feature (not the real class).
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public abstract class Feature<FC extends FeatureConfiguration> {
    private final Codec<FC> configuredCodec;

    public Feature(Codec<FC> codec) {
        this.configuredCodec = codec;
    }

    public abstract boolean m_142674_(FeaturePlaceContext<FC> context);

    public boolean m_225028_(FC config, net.minecraft.world.level.WorldGenLevel level, net.minecraft.world.level.chunk.ChunkGenerator generator,
            net.minecraft.util.RandomSource random, net.minecraft.core.BlockPos origin) {
        // Minecraft first returns false when origin is not writable; this stub always places.
        return this.m_142674_(new FeaturePlaceContext<>(java.util.Optional.empty(), level, generator, random, origin, config));
    }

    public Codec<FC> configuredCodec() {
        return this.configuredCodec;
    }
}
