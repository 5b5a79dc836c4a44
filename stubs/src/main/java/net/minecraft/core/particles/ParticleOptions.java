// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.ParticleOptions (not the real class).
package net.minecraft.core.particles;

import net.minecraft.network.FriendlyByteBuf;

/** A particle type plus its settings. */
public interface ParticleOptions {
    /** getType */
    ParticleType<?> m_6012_();

    /** writeToNetwork */
    void m_7711_(FriendlyByteBuf buf);

    /** writeToString */
    String m_5942_();

    /** Reads options of one type back from the network. */
    interface Deserializer<T extends ParticleOptions> {
        /** fromNetwork */
        T m_6507_(ParticleType<T> type, FriendlyByteBuf buf);
    }
}
