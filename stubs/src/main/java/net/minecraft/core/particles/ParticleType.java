// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.ParticleType (not the real class).
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;

public class ParticleType<T extends ParticleOptions> {
    private final boolean overrideLimiter;
    private final ParticleOptions.Deserializer<T> deserializer;

    public ParticleType(boolean overrideLimiter, ParticleOptions.Deserializer<T> deserializer) {
        this.overrideLimiter = overrideLimiter;
        this.deserializer = deserializer;
    }

    /** getOverrideLimiter */
    public boolean m_123742_() {
        return overrideLimiter;
    }

    /** getDeserializer: reads this type's options back from the network. */
    public ParticleOptions.Deserializer<T> m_123743_() {
        return deserializer;
    }

    @Override
    public String toString() {
        Object name = BuiltInRegistries.f_257034_.m_7981_(this);
        return name != null ? name.toString() : super.toString();
    }
}
