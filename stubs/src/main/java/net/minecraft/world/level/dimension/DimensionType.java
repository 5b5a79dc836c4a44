// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.dimension.DimensionType (not the real class).
package net.minecraft.world.level.dimension;

public record DimensionType(int f_156647_, int f_156648_, boolean f_223549_, boolean f_63857_) {
    /** hasSkyLight */
    public boolean f_63856_() {
        return this.f_223549_;
    }

    public int m_156433_() {
        return this.f_156647_;
    }

    public int m_156434_() {
        return this.f_156648_;
    }
}
