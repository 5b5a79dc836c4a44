// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.synth.PerlinNoise (not the real class).
package net.minecraft.world.level.levelgen.synth;

import java.util.List;
import net.minecraft.util.RandomSource;

/**
 * Octaves of improved noise from the first octave up (octave n samples at 2^n times the input), each weighed by
 * its amplitude; the lowest octave counts most and the weights sum to one.
 */
public final class PerlinNoise {
    private final ImprovedNoise[] levels;
    private final List<Double> amplitudes;
    private final double lowestFreqInputFactor;
    private final double lowestFreqValueFactor;

    public PerlinNoise(RandomSource random, int firstOctave, List<Double> amplitudes) {
        this.amplitudes = List.copyOf(amplitudes);
        this.levels = new ImprovedNoise[amplitudes.size()];
        for (int i = 0; i < this.levels.length; i++) {
            // Octaves take this random in turn, unlike Minecraft's per-octave positional forks, so
            // values differ.
            this.levels[i] = amplitudes.get(i) != 0.0D ? new ImprovedNoise(random) : null;
        }
        this.lowestFreqInputFactor = Math.pow(2.0D, firstOctave);
        this.lowestFreqValueFactor = Math.pow(2.0D, this.levels.length - 1) / (Math.pow(2.0D, this.levels.length) - 1.0D);
    }

    public double getValue(double x, double y, double z) {
        double value = 0.0D;
        double input = this.lowestFreqInputFactor;
        double weight = this.lowestFreqValueFactor;
        for (int i = 0; i < this.levels.length; i++) {
            if (this.levels[i] != null) {
                value += this.amplitudes.get(i) * weight * this.levels[i].noise(x * input, y * input, z * input);
            }
            input *= 2.0D;
            weight /= 2.0D;
        }
        return value;
    }
}
