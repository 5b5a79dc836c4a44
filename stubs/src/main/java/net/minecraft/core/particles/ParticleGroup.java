// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.ParticleGroup (not the real class).
package net.minecraft.core.particles;

/** A cap on how many particles of one group may live at once. */
public class ParticleGroup {
    private final int limit;

    public ParticleGroup(int limit) {
        this.limit = limit;
    }

    /** getLimit */
    public int m_175819_() {
        return limit;
    }
}
