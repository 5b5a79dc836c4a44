// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.biome.Biome (not the real class).
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

/** A biome with a temperature and whether it rains; snow falls where it is cold. */
public final class Biome {
    private final float temperature;
    private final boolean hasPrecipitation;

    public Biome(float temperature, boolean hasPrecipitation) {
        this.temperature = temperature;
        this.hasPrecipitation = hasPrecipitation;
    }

    public float m_47554_() {
        return this.temperature;
    }

    public boolean m_264473_() {
        return this.hasPrecipitation;
    }

    public Biome.Precipitation m_264600_(BlockPos pos) {
        if (!this.hasPrecipitation) {
            return Biome.Precipitation.NONE;
        }
        // The pos is ignored here; vanilla lowers the temperature with height before this 0.15
        // test.
        return this.temperature < 0.15F ? Biome.Precipitation.SNOW : Biome.Precipitation.RAIN;
    }

    public enum Precipitation {
        NONE,
        RAIN,
        SNOW
    }
}
