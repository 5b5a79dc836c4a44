// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration (not the real class).
package net.minecraft.world.level.levelgen.feature.configurations;

public class NoneFeatureConfiguration implements FeatureConfiguration {
    public static final NoneFeatureConfiguration f_67816_ = new NoneFeatureConfiguration();
    public static final com.mojang.serialization.Codec<NoneFeatureConfiguration> f_67815_ = com.mojang.serialization.Codec.unit(() -> f_67816_);
}
