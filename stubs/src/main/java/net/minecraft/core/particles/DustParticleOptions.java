// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.DustParticleOptions (not the real class).
package net.minecraft.core.particles;

import java.util.Locale;

import org.joml.Vector3f;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;

/** A coloured dust particle: red, green, blue in 0..1 and a scale. */
public class DustParticleOptions implements ParticleOptions {
    public static final ParticleOptions.Deserializer<DustParticleOptions> f_123856_ =
            (type, buf) -> new DustParticleOptions(new Vector3f(buf.readFloat(), buf.readFloat(), buf.readFloat()), buf.readFloat());

    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = new Vector3f(color);
        this.scale = Mth.m_14036_(scale, 0.01F, 4.0F);
    }

    @Override
    public ParticleType<DustParticleOptions> m_6012_() {
        return ParticleTypes.f_123811_;
    }

    @Override
    public void m_7711_(FriendlyByteBuf buf) {
        buf.writeFloat(color.x());
        buf.writeFloat(color.y());
        buf.writeFloat(color.z());
        buf.writeFloat(scale);
    }

    @Override
    public String m_5942_() {
        return String.format(Locale.ROOT, "%s %.2f %.2f %.2f %.2f", m_6012_(), color.x(), color.y(), color.z(), scale);
    }
}
