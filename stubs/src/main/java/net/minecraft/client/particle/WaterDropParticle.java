// Stand-in for Minecraft 1.20.1's net.minecraft.client.particle.WaterDropParticle (not the real class).
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public class WaterDropParticle extends TextureSheetParticle {
    protected WaterDropParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z, 0.0D, 0.0D, 0.0D);
        this.f_107215_ *= 0.3F;
        this.f_107216_ = Math.random() * 0.2F + 0.1F;
        this.f_107217_ *= 0.3F;
        m_107250_(0.01F, 0.01F);
        this.f_107226_ = 0.06F;
        this.f_107225_ = (int) (8.0D / (Math.random() * 0.8D + 0.2D));
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107430_;
    }

    @Override
    public void m_5989_() {
        this.f_107209_ = f_107212_;
        this.f_107210_ = f_107213_;
        this.f_107211_ = f_107214_;
        if (f_107225_-- <= 0) {
            m_107274_();
            return;
        }
        this.f_107216_ -= f_107226_;
        m_6257_(f_107215_, f_107216_, f_107217_);
        this.f_107215_ *= 0.98F;
        this.f_107216_ *= 0.98F;
        this.f_107217_ *= 0.98F;
        // The game's tick also removes the drop once it is below the top of the block collision
        // shape or fluid at its position; this stub skips that check.
        if (f_107218_) {
            if (Math.random() < 0.5D) {
                m_107274_();
            }
            this.f_107215_ *= 0.7F;
            this.f_107217_ *= 0.7F;
        }
    }

    public static class Provider implements ParticleProvider<net.minecraft.core.particles.SimpleParticleType> {
        private final SpriteSet sprite;

        public Provider(SpriteSet sprite) {
            this.sprite = sprite;
        }

        @Override
        public Particle m_6966_(net.minecraft.core.particles.SimpleParticleType type, ClientLevel level, double x,
                double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            WaterDropParticle particle = new WaterDropParticle(level, x, y, z);
            particle.m_108339_(sprite);
            return particle;
        }
    }
}
