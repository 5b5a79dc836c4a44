/*
 * Gives the mod's self-drawing sprite particles a helper that builds their quad at any
 * orientation: the particle's position is interpolated for the partial tick and taken relative to
 * the camera, then each of four unit corners is rotated, scaled by the particle size, moved to
 * that point and written with the sprite's texture coordinates, colour and light.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Base of the mod's sprite particles that draw themselves: a texture-sheet particle that starts at
 * rest at the given position and can draw its quad turned by any rotation.
 */
public abstract class RenderTextureSheetParticle extends TextureSheetParticle {
    protected RenderTextureSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    /** The particle's sprite quad at its interpolated position, turned by the rotation. */
    protected void renderRotatedQuad(VertexConsumer buffer, Camera camera, Quaternionf rotation, float partialTick) {
        Vec3 view = camera.m_90583_();
        // Each axis is interpolated between the particle's two stored positions by partialTick and
        // has the camera position subtracted, since the vertices are built relative to the camera.
        float x = (float) (Mth.m_14139_(partialTick, this.f_107209_, this.f_107212_) - view.f_82479_);
        float y = (float) (Mth.m_14139_(partialTick, this.f_107210_, this.f_107213_) - view.f_82480_);
        float z = (float) (Mth.m_14139_(partialTick, this.f_107211_, this.f_107214_) - view.f_82481_);
        // Size and light are read once per quad so all four corners share them.
        float size = this.m_5902_(partialTick);
        int light = this.m_6355_(partialTick);
        // Corners go round the square in turn, (1,-1), (1,1), (-1,1), (-1,-1); the two corners
        // with x of 1 share one U and the two with x of -1 the other, so the sprite is not
        // mirrored. With size 0.1 and no rotation the first corner lands 0.1 right of and 0.1
        // below the centre.
        corner(buffer, rotation, x, y, z, 1.0F, -1.0F, size, this.m_5952_(), this.m_5950_(), light);
        corner(buffer, rotation, x, y, z, 1.0F, 1.0F, size, this.m_5952_(), this.m_5951_(), light);
        corner(buffer, rotation, x, y, z, -1.0F, 1.0F, size, this.m_5970_(), this.m_5951_(), light);
        corner(buffer, rotation, x, y, z, -1.0F, -1.0F, size, this.m_5970_(), this.m_5950_(), light);
    }

    private void corner(VertexConsumer buffer, Quaternionf rotation, float x, float y, float z,
            float cornerX, float cornerY, float size, float u, float v, int light) {
        // The unit corner is rotated before it is scaled and moved; moving first would swing the
        // whole quad around the camera instead of around its own centre.
        Vector3f point = new Vector3f(cornerX, cornerY, 0.0F).rotate(rotation).mul(size).add(x, y, z);
        // Texture, the particle's four colour fields and light are added to the vertex, then the
        // final call closes it.
        VertexCompat.vertex(buffer, point.x(), point.y(), point.z())
                .m_7421_(u, v)
                .m_85950_(this.f_107227_, this.f_107228_, this.f_107229_, this.f_107230_)
                .m_85969_(light)
                .m_5752_();
    }
}
