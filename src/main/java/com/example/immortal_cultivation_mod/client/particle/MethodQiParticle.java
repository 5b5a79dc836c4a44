/*
 * Coloured qi particle. A provider holding a packed RGB int builds each particle with that colour,
 * an f_107225_ of 14 plus a random amount, and velocity jittered from the spawn speeds. Each step
 * after the superclass update, it re-picks the sprite, fades f_107230_, grows f_107663_ linearly
 * with f_107224_/f_107225_, and damps the velocity. Rendering draws every particle twice.
 */
package com.example.immortal_cultivation_mod.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

public class MethodQiParticle extends TextureSheetParticle {
    
    private final SpriteSet sprites;
    private final float initialSize;

    // Draws a large faint halo pass before the normal sprite.
    @Override
    public void m_5744_(VertexConsumer vertices, Camera camera, float partialTick) {
        // Saves f_107663_ and f_107230_, draws at 2.4× and 0.12× of them, then restores them, so
        // the stored values are unchanged after the second draw.
        float s=f_107663_;float a=f_107230_;f_107663_=s*2.4f;f_107230_=a*.12f;super.m_5744_(vertices,camera,partialTick);f_107663_=s;f_107230_=a;super.m_5744_(vertices,camera,partialTick);
    }

    protected MethodQiParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, SpriteSet sprites, int color) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
        this.sprites = sprites;
        this.f_107225_ = 14 + this.f_107223_.m_188503_(9);
        this.f_107226_ = -0.018F;
        this.f_107219_ = false;
        this.initialSize = 0.1F + this.f_107223_.m_188501_() * 0.09F;
        this.f_107663_ = this.initialSize;
        this.f_107230_ = 0.92F;

        // Unpacks 0xRRGGBB: 0x33CCFF gives 0.2, 0.8 and 1.0.
        this.f_107227_ = (float)(color >> 16 & 255) / 255.0F;
        this.f_107228_ = (float)(color >> 8 & 255) / 255.0F;
        this.f_107229_ = (float)(color & 255) / 255.0F;

        // X and Z keep the caller's speed plus (random - 0.5) × 0.025.
        this.f_107215_ = xSpeed + (this.f_107223_.m_188500_() - 0.5) * 0.025;
        // The sign of ySpeed is dropped; 35% of its size is kept, plus 0.025 and a random term.
        this.f_107216_ = Math.abs(ySpeed) * 0.35 + 0.025 + this.f_107223_.m_188500_() * 0.025;
        this.f_107217_ = zSpeed + (this.f_107223_.m_188500_() - 0.5) * 0.025;

        m_108339_(sprites);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // Runs only while f_107220_ is still false after the superclass step.
        if (!this.f_107220_) {
            this.m_108339_(this.sprites);
            float progress = (float)this.f_107224_ / (float)this.f_107225_;
            // With f_107225_ 20 and f_107224_ 10, progress is 0.5, f_107230_ is 0.46 and f_107663_
            // is 1.075 times initialSize.
            this.f_107230_ = 0.92F * (1.0F - progress);
            this.f_107663_ = this.initialSize * (0.85F + progress * 0.45F);
            // Horizontal speed loses 4% per step and vertical only 1.5%, so the drift fades faster
            // than the rise.
            this.f_107215_ *= 0.96;
            this.f_107216_ *= 0.985;
            this.f_107217_ *= 0.96;
        }
    }

    @Override
    protected int m_6355_(float partialTick) {
        // 15728880 is 0xF000F0, the same value the other particles here return.
        return 15728880;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    /**
     * Each colour needs its own provider; the type argument is not used.
     */
    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        private final int color;

        public Provider(SpriteSet sprites, int color) {
            this.sprites = sprites;
            this.color = color;
        }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            return new MethodQiParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites, this.color);
        }
    }
}
