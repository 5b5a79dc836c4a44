/*
 * Creates and draws the client-side flame particles for each FlameKind as a camera-facing textured
 * quad that fades and shrinks over its life. Provider is the entry point. It asks
 * FlameClientEffects.admitParticle whether the spot may take a particle, and only then builds one
 * with its own SpriteSet and kind. The constructor fixes motion, lifetime and base size once, and
 * m_5989_ recomputes the fade after the superclass step. m_5744_ hands camera-relative coordinates
 * to renderRotatedQuad, which reads the size from m_5902_ and emits four corners through vertex.
 */
package com.example.immortal_cultivation_mod.client.flame;

import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.example.immortal_cultivation_mod.forgecompat.RenderTextureSheetParticle;
import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.ParticleGroup;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class VesselFlameParticle extends RenderTextureSheetParticle {
    private VesselFlameParticle(ClientLevel level, double x, double y, double z, double mx, double my, double mz,
                                SpriteSet sprites, FlameKind kind) {
        super(level, x, y, z);
        // No world collision; each kind gets its own vertical drift (nether sinks, earth rises slightly).
        f_107215_ = mx;
        // The per-kind offset is added on top of the caller's my, so a NETHER particle spawned
        // with my of 0.01 ends up with 0.002.
        f_107216_ = my + (kind == FlameKind.NETHER ? -0.008 : kind == FlameKind.EARTH ? 0.006 : 0.012);
        f_107217_ = mz;
        f_107219_ = false;
        f_172258_ = 0.94F;
        // Nether and wood flames live longer, with a little random variance.
        f_107225_ = (kind == FlameKind.NETHER || kind == FlameKind.WOOD ? 22 : 16) + f_107223_.m_188503_(9);
        // f_107663_ is the base size that m_5902_ shrinks over time. Quad corners sit this far
        // from the centre, so the quad spans twice this value.
        f_107663_ = 0.07F + f_107223_.m_188501_() * 0.035F;
        m_107253_(1.0F, 1.0F, 1.0F);
        m_108335_(sprites);
    }

    @Override
    public void m_5989_() {
        // The fade is computed after the superclass step and starts at 0.85. For example,
        // f_107224_ of 8 against f_107225_ of 16 gives 0.425. f_107230_ is the last of the four
        // colour values handed to m_85950_ in vertex.
        super.m_5989_();
        // Fade out linearly over the particle's lifetime.
        f_107230_ = 0.85F * (1.0F - (float) f_107224_ / f_107225_);
    }

    @Override
    public float m_5902_(float scaleFactor) {
        // renderRotatedQuad passes partialTicks here, so the fraction is added to f_107224_.
        // Because progress is clamped to [0,1], the size ends at 55% of f_107663_ and never goes
        // negative. Halfway through it is 77.5%.
        float progress = Mth.m_14036_((f_107224_ + scaleFactor) / f_107225_, 0.0F, 1.0F);
        return f_107663_ * (1.0F - progress * 0.45F);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return FlameRenderTypes.PARTICLE;
    }

    @Override
    public Optional<ParticleGroup> m_142654_() {
        return Optional.of(FlameClientEffects.PARTICLE_GROUP);
    }

    // Billboard the flame quad toward the camera, applying the particle's roll.
    @Override
    public void m_5744_(VertexConsumer vc, Camera camera, float partialTicks) {
        Vec3 cam = camera.m_90583_();
        // The camera rotation is copied into a new Quaternionf, so rotateZ below changes only this
        // particle's copy.
        Quaternionf quaternion = new Quaternionf(camera.m_253121_());
        if (f_107231_ != 0.0F) {
            quaternion.rotateZ(Mth.m_14179_(partialTicks, f_107204_, f_107231_));
        }
        // Each coordinate from Mth.m_14139_ over partialTicks has the matching camera coordinate
        // subtracted, so vertex places the quad relative to the camera.
        renderRotatedQuad(vc, quaternion, (float) (Mth.m_14139_(partialTicks, f_107209_, f_107212_) - cam.f_82479_),
            (float) (Mth.m_14139_(partialTicks, f_107210_, f_107213_) - cam.f_82480_),
            (float) (Mth.m_14139_(partialTicks, f_107211_, f_107214_) - cam.f_82481_), partialTicks);
    }

    protected void renderRotatedQuad(VertexConsumer vc, Quaternionf quaternion, float selfX, float selfY,
                                     float selfZ, float partialTicks) {
        // Corners sit at plus or minus one unit and are scaled by size, so a size of 0.07 gives a
        // quad 0.14 across. The four calls walk the corners around the quad's edge. They pair
        // m_5952_ with the positive x side, m_5970_ with the negative, m_5950_ with the negative y
        // side and m_5951_ with the positive. Keep that order so consecutive vertices trace the
        // outline.
        float size = m_5902_(partialTicks);
        vertex(vc, quaternion, selfX, selfY, selfZ, 1.0F, -1.0F, size, m_5952_(), m_5950_());
        vertex(vc, quaternion, selfX, selfY, selfZ, 1.0F, 1.0F, size, m_5952_(), m_5951_());
        vertex(vc, quaternion, selfX, selfY, selfZ, -1.0F, 1.0F, size, m_5970_(), m_5951_());
        vertex(vc, quaternion, selfX, selfY, selfZ, -1.0F, -1.0F, size, m_5970_(), m_5950_());
    }

    private void vertex(VertexConsumer vc, Quaternionf quaternion, float selfX, float selfY, float selfZ,
                        float cornerX, float cornerY, float size, float u, float v) {
        // Rotation comes before scaling and the offset, so the corner turns about the particle's
        // own centre before being moved to selfX, selfY, selfZ.
        Vector3f point = new Vector3f(cornerX, cornerY, 0.0F).rotate(quaternion).mul(size).add(selfX, selfY, selfZ);
        VertexCompat.vertex(vc, point.x(), point.y(), point.z()).m_7421_(u, v)
            .m_85950_(f_107227_, f_107228_, f_107229_, f_107230_)
            .m_5752_();
    }

    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        /**
         * Each provider is built for one SpriteSet and one FlameKind and passes both to every
         * particle it creates.
         */
        private final SpriteSet sprites;
        private final FlameKind kind;

        public Provider(SpriteSet sprites, FlameKind kind) {
            this.sprites = sprites;
            this.kind = kind;
        }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                double mx, double my, double mz) {
            // Skip the particle when the client-side flame budget refuses it.
            if (!FlameClientEffects.admitParticle(x, y, z)) {
                return null;
            }
            return new VesselFlameParticle(level, x, y, z, mx, my, mz, sprites, kind);
        }
    }
}
