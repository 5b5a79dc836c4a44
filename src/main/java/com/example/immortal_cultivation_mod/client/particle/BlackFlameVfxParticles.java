/*
 * Creates black-flame particles of four kinds from one particle class, with one provider subclass
 * per kind. The constructor draws spin, size, the f_107225_ tick count and f_107227_ to f_107229_
 * from per-kind ranges. Each tick recomputes f_107230_ from a fade envelope, rescales f_107663_
 * from initialSize along a per-kind curve and advances the spin; for CORE and EDGE it also curls
 * f_107215_ and f_107217_ into a swirl.
 */
package com.example.immortal_cultivation_mod.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

public final class BlackFlameVfxParticles {
    private BlackFlameVfxParticles() {
    }

    /**
     * Each kind gets its own ranges in the constructor and its own size curve in the tick, and
     * only CORE and EDGE also get the upward push and the swirl.
     */
    private enum Kind {
        CORE,
        EDGE,
        ASH,
        SPARK
    }

    private static final class BlackFlameParticle extends TextureSheetParticle {
        private final SpriteSet sprites;
        private final Kind kind;
        private final float initialSize;
        /**
         * Added to f_107231_ every tick; its sign is random and its magnitude depends on kind,
         * with SPARK's base of 0.280 well above ASH's 0.025.
         */
        private final float spinSpeed;

        private BlackFlameParticle(ClientLevel level, double x, double y, double z, double vx, double vy, double vz,
                SpriteSet sprites, Kind kind) {
            super(level, x, y, z);
            this.sprites = sprites;
            this.kind = kind;
            this.f_107219_ = false;
            this.f_172258_ = kind == Kind.SPARK ? 0.92F : 0.965F;
            this.f_107226_ = kind == Kind.ASH ? 0.018F : -0.012F;
            // f_107231_ starts at a random angle of up to one full turn, and f_107204_ copies it
            // so both begin equal.
            this.f_107231_ = this.f_107223_.m_188501_() * ((float) Math.PI * 2.0F);
            this.f_107204_ = this.f_107231_;

            // 每种粒子只保留一个清晰角色：核心包裹、边缘包覆、余烬升腾、星火散射。
            float spinSign = this.f_107223_.m_188499_() ? 1.0F : -1.0F;
            float spinMagnitude = switch (kind) {
                case CORE -> 0.045F + this.f_107223_.m_188501_() * 0.070F;
                case EDGE -> 0.080F + this.f_107223_.m_188501_() * 0.110F;
                case ASH -> 0.025F + this.f_107223_.m_188501_() * 0.045F;
                case SPARK -> 0.280F + this.f_107223_.m_188501_() * 0.360F;
            };
            this.spinSpeed = spinSign * spinMagnitude;

            this.initialSize = switch (kind) {
                case CORE -> 0.52F + this.f_107223_.m_188501_() * 0.42F;
                case EDGE -> 0.46F + this.f_107223_.m_188501_() * 0.44F;
                case ASH -> 0.10F + this.f_107223_.m_188501_() * 0.16F;
                case SPARK -> 0.10F + this.f_107223_.m_188501_() * 0.13F;
            };
            this.f_107225_ = switch (kind) {
                case CORE -> 20 + this.f_107223_.m_188503_(13);
                case EDGE -> 18 + this.f_107223_.m_188503_(12);
                case ASH -> 25 + this.f_107223_.m_188503_(18);
                case SPARK -> 8 + this.f_107223_.m_188503_(7);
            };
            this.f_107663_ = this.initialSize;
            this.f_107230_ = kind == Kind.ASH ? 0.74F : 0.98F;
            // CORE and SPARK use fixed values and EDGE randomises the first and third, while ASH
            // derives all three from one random value and so keeps the ratio 1 : 0.92 : 1.10.
            switch (kind) {
                case CORE -> {
                    this.f_107227_ = 0.12F;
                    this.f_107228_ = 0.012F;
                    this.f_107229_ = 0.20F;
                }
                case EDGE -> {
                    this.f_107227_ = 0.48F + this.f_107223_.m_188501_() * 0.16F;
                    this.f_107228_ = 0.018F;
                    this.f_107229_ = 0.82F + this.f_107223_.m_188501_() * 0.18F;
                }
                case ASH -> {
                    float ash = 0.13F + this.f_107223_.m_188501_() * 0.16F;
                    this.f_107227_ = ash;
                    this.f_107228_ = ash * 0.92F;
                    this.f_107229_ = ash * 1.10F;
                }
                case SPARK -> {
                    this.f_107227_ = 0.72F;
                    this.f_107228_ = 0.06F;
                    this.f_107229_ = 1.0F;
                }
            }
            this.f_107215_ = vx;
            // CORE and EDGE add 0.018 plus 0.018 times a random factor to the supplied vy; ASH and
            // SPARK keep vy as given.
            this.f_107216_ = vy + (kind == Kind.CORE || kind == Kind.EDGE
                    ? 0.018 + this.f_107223_.m_188500_() * 0.018
                    : 0.0);
            this.f_107217_ = vz;
            this.m_108339_(sprites);
        }

        @Override
        public void m_5989_() {
            super.m_5989_();
            // If super's tick set f_107220_, none of the updates below run.
            if (this.f_107220_) {
                return;
            }

            this.m_108339_(sprites);
            // f_107230_ ramps up over the first 10% of life and down over the last 34%. With
            // f_107225_ 25 and f_107224_ 20, life is 0.8 and fadeOut is 0.2 / 0.34 ≈ 0.59, so a
            // non-ash particle gets 0.98 × 0.59 ≈ 0.58.
            float life = this.f_107224_ / (float) this.f_107225_;
            float fadeIn = Mth.m_14036_(life / 0.10F, 0.0F, 1.0F);
            float fadeOut = Mth.m_14036_((1.0F - life) / 0.34F, 0.0F, 1.0F);
            this.f_107230_ = (kind == Kind.ASH ? 0.74F : 0.98F) * Math.min(fadeIn, fadeOut);
            // CORE and EDGE swell on a sine arch that peaks at mid-life; CORE goes from 0.72× to
            // 1.44× at life 0.5 and back to 0.72×. ASH grows from 0.82× to 1.27×, and SPARK
            // shrinks from 1.35× to 0.35×.
            this.f_107663_ = switch (kind) {
                case CORE -> initialSize * (0.72F + Mth.m_14031_(life * (float) Math.PI) * 0.72F);
                case EDGE -> initialSize * (0.62F + Mth.m_14031_(life * (float) Math.PI) * 0.92F);
                case ASH -> initialSize * (0.82F + life * 0.45F);
                case SPARK -> initialSize * (1.35F - life);
            };

            // The old f_107231_ goes into f_107204_ before spinSpeed is added, so the two values
            // stay one tick's spin apart.
            this.f_107204_ = this.f_107231_;
            this.f_107231_ += spinSpeed;

            if (kind == Kind.CORE || kind == Kind.EDGE) {
                // previousX holds the old f_107215_ because f_107215_ is overwritten before the
                // f_107217_ line reads it. Both values are scaled by 0.975 and mixed by curl, so
                // for EDGE a pair of 0.1 and 0 becomes 0.0975 and 0.0075; f_107216_ also gains
                // 0.0018 each tick.
                double previousX = this.f_107215_;
                double curl = kind == Kind.EDGE ? 0.075 : 0.052;
                this.f_107215_ = previousX * 0.975 - this.f_107217_ * curl;
                this.f_107217_ = this.f_107217_ * 0.975 + previousX * curl;
                this.f_107216_ += 0.0018;
            }
        }

        @Override
        protected int m_6355_(float partialTick) {
            // 灰烬使用环境光照，其余种类以全亮度发光。
            return this.kind == Kind.ASH ? super.m_6355_(partialTick) : 0xF000F0;
        }

        @Override
        public ParticleRenderType m_7556_() {
            return ParticleRenderType.f_107431_;
        }
    }

    /**
     * Shared factory whose private constructor is called only by the four kind subclasses below;
     * each particle it creates reuses the provider's SpriteSet and Kind.
     */
    private static abstract class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        private final Kind kind;

        private Provider(SpriteSet sprites, Kind kind) {
            this.sprites = sprites;
            this.kind = kind;
        }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double vx, double vy, double vz) {
            return new BlackFlameParticle(level, x, y, z, vx, vy, vz, sprites, kind);
        }
    }

    public static final class CoreProvider extends Provider {
        public CoreProvider(SpriteSet sprites) {
            super(sprites, Kind.CORE);
        }
    }

    public static final class EdgeProvider extends Provider {
        public EdgeProvider(SpriteSet sprites) {
            super(sprites, Kind.EDGE);
        }
    }

    public static final class AshProvider extends Provider {
        public AshProvider(SpriteSet sprites) {
            super(sprites, Kind.ASH);
        }
    }

    public static final class SparkProvider extends Provider {
        public SparkProvider(SpriteSet sprites) {
            super(sprites, Kind.SPARK);
        }
    }
}
