// Stand-in for Minecraft 1.20.1's net.minecraft.client.particle.ParticleProvider (not the real class).
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

public interface ParticleProvider<T extends ParticleOptions> {
    Particle m_6966_(T options, ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed,
            double zSpeed);

    interface Sprite<T extends ParticleOptions> {
        TextureSheetParticle m_272232_(T options, ClientLevel level, double x, double y, double z, double xSpeed,
                double ySpeed, double zSpeed);
    }
}
