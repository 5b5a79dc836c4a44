/*
 * Makes a golden steam particle that fades in, then thins out and widens as it drifts, and
 * registers its factory for DING_GOLDEN_STEAM.
 */
package com.example.immortal_cultivation_mod.client.particle;

import com.example.immortal_cultivation_mod.particle.ModParticles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;

public final class DingGoldenSteamParticle extends TextureSheetParticle {
    private final SpriteSet sprites;
    private final float initialSize;

    private DingGoldenSteamParticle(ClientLevel level, double x, double y, double z,
            double vx, double vy, double vz, SpriteSet sprites) {
        // Super gets zero motion, and the given vx, vy and vz are written to f_107215_ to
        // f_107217_ below.
        super(level, x, y, z, 0.0D, 0.0D, 0.0D);
        this.sprites = sprites;
        this.f_107225_ = 30 + this.f_107223_.m_188503_(16);
        this.initialSize = 0.045F + this.f_107223_.m_188501_() * 0.025F;
        this.f_107663_ = initialSize;
        this.m_107253_(1.0F, 0.78F, 0.32F);
        this.f_107230_ = 0.0F;
        this.f_107215_ = vx;
        this.f_107216_ = vy;
        this.f_107217_ = vz;
        this.f_172258_ = 0.992F;
        this.f_107226_ = 0.0F;
        this.f_107219_ = false;
        this.m_108339_(sprites);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        this.m_108339_(sprites);
        float progress = (float) this.f_107224_ / (float) this.f_107225_;
        // f_107230_ ramps in over the first 6 ticks and falls linearly to 0 at the end, capped at
        // 0.32. With f_107225_ 40 and f_107224_ 3 this gives 0.5 × 0.925 × 0.32 ≈ 0.148.
        this.f_107230_ = Math.min(1.0F, this.f_107224_ / 6.0F) * (1.0F - progress) * 0.32F;
        // Grows linearly to 2.6× initialSize by the end of f_107225_.
        this.f_107663_ = initialSize * (1.0F + progress * 1.6F);
        this.f_107216_ += 0.00015D;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    public static void register(RegisterParticleProvidersEvent event) {
        // Each spawn builds a new particle with the SpriteSet that the event supplies.
        event.registerSpriteSet(ModParticles.DING_GOLDEN_STEAM.get(), sprites -> (type, level, x, y, z, vx, vy, vz)
                -> new DingGoldenSteamParticle(level, x, y, z, vx, vy, vz, sprites));
    }
}
