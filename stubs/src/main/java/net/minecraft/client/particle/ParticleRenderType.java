// Stand-in for Minecraft 1.20.1's net.minecraft.client.particle.ParticleRenderType (not the real class).
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.client.renderer.texture.TextureManager;

public interface ParticleRenderType {
    ParticleRenderType f_107429_ = sheet("TERRAIN_SHEET");
    ParticleRenderType f_107430_ = sheet("PARTICLE_SHEET_OPAQUE");
    ParticleRenderType f_107431_ = sheet("PARTICLE_SHEET_TRANSLUCENT");
    ParticleRenderType f_107432_ = sheet("PARTICLE_SHEET_LIT");
    ParticleRenderType f_107433_ = new ParticleRenderType() {
        @Override
        public void m_6505_(BufferBuilder builder, TextureManager textureManager) {
        }

        @Override
        public void m_6294_(Tesselator tesselator) {
        }

        @Override
        public String toString() {
            return "CUSTOM";
        }
    };
    ParticleRenderType f_107434_ = new ParticleRenderType() {
        @Override
        public void m_6505_(BufferBuilder builder, TextureManager textureManager) {
        }

        @Override
        public void m_6294_(Tesselator tesselator) {
        }

        @Override
        public String toString() {
            return "NO_RENDER";
        }
    };

    private static ParticleRenderType sheet(String name) {
        return new ParticleRenderType() {
            @Override
            public void m_6505_(BufferBuilder builder, TextureManager textureManager) {
                // Sheet types here only begin a quad buffer and draw through the tesselator,
                // ignoring the texture manager; the game's also bind the atlas and set the shader,
                // blending and depth state.
                builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85813_);
            }

            @Override
            public void m_6294_(Tesselator tesselator) {
                tesselator.m_85914_();
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    void m_6505_(BufferBuilder builder, TextureManager textureManager);

    void m_6294_(Tesselator tesselator);

    default boolean isTranslucent() {
        return true;
    }
}
