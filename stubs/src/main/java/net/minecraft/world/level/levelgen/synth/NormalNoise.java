// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.synth.NormalNoise (not the real class).
package net.minecraft.world.level.levelgen.synth;

import java.util.List;
import net.minecraft.util.RandomSource;

/**
 * A data-pack noise (worldgen/noise): two Perlin noises of the same octaves, the second sampled at a slightly
 * stretched input, summed and scaled so the values spread about -1 to 1 whatever the octave span.
 */
public final class NormalNoise {
    private static final double INPUT_FACTOR = 1.0181268882175227D;
    private final PerlinNoise first;
    private final PerlinNoise second;
    private final double valueFactor;

    private NormalNoise(RandomSource random, NormalNoise.NoiseParameters parameters) {
        this.first = new PerlinNoise(random, parameters.firstOctave(), parameters.amplitudes());
        this.second = new PerlinNoise(random, parameters.firstOctave(), parameters.amplitudes());
        int lowest = Integer.MAX_VALUE;
        int highest = Integer.MIN_VALUE;
        for (int i = 0; i < parameters.amplitudes().size(); i++) {
            if (parameters.amplitudes().get(i) != 0.0D) {
                lowest = Math.min(lowest, i);
                highest = Math.max(highest, i);
            }
        }
        this.valueFactor = 1.0D / 6.0D / (0.1D * (1.0D + 1.0D / (highest - lowest + 1)));
    }

    public static NormalNoise create(RandomSource random, NormalNoise.NoiseParameters parameters) {
        return new NormalNoise(random, parameters);
    }

    public double getValue(double x, double y, double z) {
        return (this.first.getValue(x, y, z)
                + this.second.getValue(x * INPUT_FACTOR, y * INPUT_FACTOR, z * INPUT_FACTOR)) * this.valueFactor;
    }

    /** A noise file: its first (lowest) octave and the amplitude of each octave from there. */
    public record NoiseParameters(int firstOctave, List<Double> amplitudes) {
    }
}
