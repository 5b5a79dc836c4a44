/*
 * Defines three dragon effect particles, each with a provider that hands its SpriteSet to the
 * constructor. Ember and ScaleSpark take the spawn velocity and draw a random size, spin and
 * f_107225_ tick count. Each tick they refade f_107230_ and rescale f_107663_ from the fraction of
 * f_107225_ used, and Ember also swirls and rises. FireSigil reads its three numeric arguments as
 * size, spin and lifetime, clamps them, and runs its own tick and render with a fixed tilt. All
 * three return the same constant light value.
 */
package com.example.immortal_cultivation_mod.client.particle;

import com.example.immortal_cultivation_mod.forgecompat.RenderTextureSheetParticle;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;

public final class DragonVfxParticles {
    private DragonVfxParticles() {
    }

    private static final class Ember extends RenderTextureSheetParticle {
        private final SpriteSet sprites;
        private final float initialSize;
        private final float spinSpeed;

        private Ember(ClientLevel level, double x, double y, double z,
                double vx, double vy, double vz, SpriteSet sprites) {
            super(level, x, y, z);
            this.sprites = sprites;
            // Ember draws its tick count, size, spin, start angle and f_107228_ at random, and vy
            // gets an extra 0.008 upward.
            this.f_107225_ = 16 + this.f_107223_.m_188503_(10);
            this.f_107219_ = false;
            this.f_107226_ = -0.015F;
            this.f_172258_ = 0.940F;
            this.initialSize = 0.24F + this.f_107223_.m_188501_() * 0.24F;
            this.f_107663_ = initialSize;
            this.spinSpeed = (this.f_107223_.m_188499_() ? 1.0F : -1.0F)
                    * (0.08F + this.f_107223_.m_188501_() * 0.13F);
            this.f_107231_ = this.f_107223_.m_188501_() * ((float) Math.PI * 2.0F);
            this.f_107204_ = this.f_107231_;
            this.f_107227_ = 1.0F;
            this.f_107228_ = 0.12F + this.f_107223_.m_188501_() * 0.24F;
            this.f_107229_ = 0.015F;
            this.f_107230_ = 0.96F;
            this.f_107215_ = vx;
            this.f_107216_ = vy + 0.008D;
            this.f_107217_ = vz;
            this.m_108339_(sprites);
        }

        @Override
        public void m_5989_() {
            super.m_5989_();
            if (this.f_107220_) {
                return;
            }

            this.m_108339_(sprites);
            float life = (float) this.f_107224_ / this.f_107225_;
            // f_107230_ stays at 0.96 until about 26% of life, where (1 - life) × 1.35 drops below
            // 1, and then falls linearly; at life 0.5 it is 0.96 × 0.675 ≈ 0.65.
            this.f_107230_ = 0.96F * Mth.m_14036_((1.0F - life) * 1.35F, 0.0F, 1.0F);
            // Sine swell that gives 0.72× initialSize at spawn and at the end, and 1.44× at
            // mid-life.
            this.f_107663_ = initialSize * (0.72F + Mth.m_14031_(life * (float) Math.PI) * 0.72F);

            this.f_107204_ = this.f_107231_;
            this.f_107231_ += spinSpeed;

            // oldX keeps the pre-update f_107215_ for the f_107217_ line. Both values are scaled
            // by 0.985 and mixed by 0.045, so 0.1 and 0 become 0.0985 and 0.0045, and f_107216_
            // gains 0.0025 each tick.
            double oldX = this.f_107215_;
            this.f_107215_ = oldX * 0.985D - this.f_107217_ * 0.045D;
            this.f_107217_ = this.f_107217_ * 0.985D + oldX * 0.045D;
            this.f_107216_ += 0.0025D;
        }

        @Override
        protected int m_6355_(float partialTick) {
            // Same value as 0xF000F0 in BlackFlameVfxParticles, returned whatever partialTick is.
            return 15_728_880;
        }

        @Override
        public ParticleRenderType m_7556_() {
            return ParticleRenderType.f_107431_;
        }
    }

    public static final class EmberProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public EmberProvider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double vx, double vy, double vz) {
            return new Ember(level, x, y, z, vx, vy, vz, sprites);
        }
    }

    private static final class ScaleSpark extends RenderTextureSheetParticle {
        private final SpriteSet sprites;
        private final float initialSize;
        private final float spinSpeed;

        private ScaleSpark(ClientLevel level, double x, double y, double z,
                double vx, double vy, double vz, SpriteSet sprites) {
            super(level, x, y, z);
            this.sprites = sprites;
            this.f_107225_ = 9 + this.f_107223_.m_188503_(8);
            this.f_107219_ = false;
            // Unlike Ember, f_107226_ is positive at 0.18, and the spark lives 9 ticks plus a
            // random offset.
            this.f_107226_ = 0.18F;
            this.f_172258_ = 0.910F;
            this.initialSize = 0.13F + this.f_107223_.m_188501_() * 0.13F;
            this.f_107663_ = initialSize;
            this.spinSpeed = (this.f_107223_.m_188499_() ? 1.0F : -1.0F)
                    * (0.28F + this.f_107223_.m_188501_() * 0.32F);
            this.f_107231_ = this.f_107223_.m_188501_() * ((float) Math.PI * 2.0F);
            this.f_107204_ = this.f_107231_;
            this.f_107227_ = 1.0F;
            this.f_107228_ = 0.58F + this.f_107223_.m_188501_() * 0.30F;
            this.f_107229_ = 0.05F;
            this.f_107230_ = 1.0F;
            this.f_107215_ = vx;
            this.f_107216_ = vy;
            this.f_107217_ = vz;
            this.m_108339_(sprites);
        }

        @Override
        public void m_5989_() {
            super.m_5989_();
            if (this.f_107220_) {
                return;
            }

            this.m_108339_(sprites);
            float remaining = 1.0F - (float) this.f_107224_ / this.f_107225_;
            // f_107230_ stays full until about 31% of life, where remaining × 1.45 drops below 1,
            // and then falls linearly to 0; at remaining 0.5 it is 0.725.
            this.f_107230_ = Mth.m_14036_(remaining * 1.45F, 0.0F, 1.0F);
            // Shrinks linearly from 1.6× initialSize at spawn to 0.25× at the end.
            this.f_107663_ = initialSize * (0.25F + remaining * 1.35F);
            this.f_107204_ = this.f_107231_;
            this.f_107231_ += spinSpeed;
        }

        @Override
        protected int m_6355_(float partialTick) {
            return 15_728_880;
        }

        @Override
        public ParticleRenderType m_7556_() {
            return ParticleRenderType.f_107431_;
        }
    }

    public static final class ScaleSparkProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public ScaleSparkProvider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double vx, double vy, double vz) {
            return new ScaleSpark(level, x, y, z, vx, vy, vz, sprites);
        }
    }

    private static final class FireSigil extends RenderTextureSheetParticle {
        private final SpriteSet sprites;
        private final float initialSize;
        private final float spinSpeed;

        /**
         * The last three numbers are size, spin and lifetime, passed unchanged from
         * FireSigilProvider, so no velocity is set.
         */
        private FireSigil(ClientLevel level, double x, double y, double z,
                double size, double spin, double lifetime, SpriteSet sprites) {
            super(level, x, y, z);
            this.sprites = sprites;
            // Size is clamped by magnitude to 0.75–16, spin to ±0.5 per tick, and lifetime is
            // rounded from its magnitude and clamped to 10–240 ticks. So -3 becomes 3, 4.4 rounds
            // to 4 and rises to 10, and 500 falls to 240.
            this.initialSize = Mth.m_14036_((float) Math.abs(size), 0.75F, 16.0F);
            this.spinSpeed = Mth.m_14036_((float) spin, -0.5F, 0.5F);
            this.f_107225_ = Mth.m_14045_((int) Math.round(Math.abs(lifetime)), 10, 240);
            this.f_107219_ = false;
            this.f_107663_ = initialSize;
            this.f_107227_ = 1.0F;
            this.f_107228_ = 0.11F;
            this.f_107229_ = 0.015F;
            this.f_107230_ = 0.0F;
            this.f_107231_ = this.f_107223_.m_188501_() * ((float) Math.PI * 2.0F);
            this.f_107204_ = this.f_107231_;
            this.m_108339_(sprites);
        }

        /**
         * Super is not called, so only these steps run: f_107212_ to f_107214_ are copied into
         * f_107209_ to f_107211_, the counter advances, and f_107230_, f_107663_ and the spin are
         * updated.
         */
        @Override
        public void m_5989_() {
            this.f_107209_ = this.f_107212_;
            this.f_107210_ = this.f_107213_;
            this.f_107211_ = this.f_107214_;

            // The post-increment tests the old count, so starting from 0 with f_107225_ 10,
            // updates run at counts 1 to 10 and the next tick calls m_107274_.
            if (this.f_107224_++ >= this.f_107225_) {
                this.m_107274_();
                return;
            }

            this.m_108339_(sprites);
            float life = (float) this.f_107224_ / this.f_107225_;
            // Fades in over the first 12% of life and out over the last 24%, capped at 0.78; at
            // life 0.9, fadeOut is 0.1 / 0.24 ≈ 0.42, which gives about 0.32.
            float fadeIn = Mth.m_14036_(life / 0.12F, 0.0F, 1.0F);
            float fadeOut = Mth.m_14036_((1.0F - life) / 0.24F, 0.0F, 1.0F);
            this.f_107230_ = 0.78F * Math.min(fadeIn, fadeOut);
            // Pulses between 0.92× and 1.00× initialSize with a period of about 18 ticks (2π /
            // 0.35).
            this.f_107663_ = initialSize * (0.96F + 0.04F * Mth.m_14031_(this.f_107224_ * 0.35F));
            this.f_107204_ = this.f_107231_;
            this.f_107231_ += spinSpeed;
        }

        @Override
        public void m_5744_(VertexConsumer buffer, Camera camera, float partialTicks) {
            // Builds the orientation here: a quarter turn about X, then a turn about Z by the
            // angle between f_107204_ and f_107231_ at partialTicks. This is passed to
            // renderRotatedQuad, so only the spin changes while the tilt stays fixed.
            Quaternionf rotation = new Quaternionf()
                    .rotationX(-((float) Math.PI / 2.0F))
                    .rotateZ(Mth.m_14179_(partialTicks, this.f_107204_, this.f_107231_));
            this.renderRotatedQuad(buffer, camera, rotation, partialTicks);
        }

        @Override
        protected int m_6355_(float partialTick) {
            return 15_728_880;
        }

        @Override
        public ParticleRenderType m_7556_() {
            return ParticleRenderType.f_107431_;
        }
    }

    public static final class FireSigilProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public FireSigilProvider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        /**
         * The three values in the velocity slots arrive as size, spin and lifetime, so whoever
         * spawns a sigil must put them there.
         */
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double size, double spin, double lifetime) {
            return new FireSigil(level, x, y, z, size, spin, lifetime, sprites);
        }
    }

}
