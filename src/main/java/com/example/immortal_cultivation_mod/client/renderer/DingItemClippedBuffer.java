/*
 * Wraps a buffer source so that item geometry drawn through it is cut against a basin volume
 * before reaching the parent buffers. Each consumer it hands out collects vertices into whole
 * triangles or quads and maps each position through toBasin into basin space. When a primitive is
 * complete it asks the volume to clip it: unchanged faces pass through as written, and cut
 * polygons are re-emitted as triangles. Complete faces are held back until a later vertex, a new
 * consumer request or close flushes them, so the buffer must be closed after drawing.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.block.DingBasinVolume;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Owns every consumer it creates; they stay in the list until this object is discarded, so close
 * can flush each of them.
 */
final class DingItemClippedBuffer implements MultiBufferSource, AutoCloseable {
    private final MultiBufferSource parent;
    /**
     * Maps positions as written by the item renderer back into the coordinate space the volume is
     * defined in.
     */
    private final Matrix4f toBasin;
    private final DingBasinVolume volume;
    private final List<CroppedConsumer> consumers = new ArrayList<>();

    DingItemClippedBuffer(MultiBufferSource parent, Matrix4f toBasin, DingBasinVolume volume) {
        this.parent = parent;
        this.toBasin = toBasin;
        this.volume = volume;
    }

    @Override
    public VertexConsumer m_6299_(RenderType type) {
        for (CroppedConsumer consumer : consumers) {
            consumer.flush();
        }
        // The parent's consumer for this type is wrapped, and the type's vertex mode decides
        // whether faces of three, four or no vertices are collected.
        CroppedConsumer consumer = new CroppedConsumer(parent.m_6299_(type), type.m_173186_());
        consumers.add(consumer);
        return consumer;
    }

    @Override
    public void close() {
        for (CroppedConsumer consumer : consumers) {
            consumer.flush();
        }
    }

    /**
     * Plain record of one vertex's attributes, with white opaque colour by default and its
     * basin-space position in basin.
     */
    private static final class Vertex {
        float x, y, z, u, v, nx, ny, nz;
        int red = 255, green = 255, blue = 255, alpha = 255;
        int overlayU, overlayV, lightU, lightV;
        Vec3 basin = Vec3.f_82478_;

        /**
         * Builds a vertex on the edge between a and b at the given fraction; colour and light are
         * interpolated and rounded, e.g. red 255 to 0 at 0.5 gives 127.5, rounded to 128, while
         * the overlay is taken from a unchanged.
         */
        static Vertex interpolate(Vertex a, Vertex b, double alpha) {
            float fraction = (float) alpha;
            Vertex vertex = new Vertex();
            vertex.x = lerp(a.x, b.x, fraction);
            vertex.y = lerp(a.y, b.y, fraction);
            vertex.z = lerp(a.z, b.z, fraction);
            vertex.u = lerp(a.u, b.u, fraction);
            vertex.v = lerp(a.v, b.v, fraction);
            vertex.nx = lerp(a.nx, b.nx, fraction);
            vertex.ny = lerp(a.ny, b.ny, fraction);
            vertex.nz = lerp(a.nz, b.nz, fraction);
            vertex.red = Math.round(lerp(a.red, b.red, fraction));
            vertex.green = Math.round(lerp(a.green, b.green, fraction));
            vertex.blue = Math.round(lerp(a.blue, b.blue, fraction));
            vertex.alpha = Math.round(lerp(a.alpha, b.alpha, fraction));
            vertex.overlayU = a.overlayU;
            vertex.overlayV = a.overlayV;
            vertex.lightU = Math.round(lerp(a.lightU, b.lightU, fraction));
            vertex.lightV = Math.round(lerp(a.lightV, b.lightV, fraction));
            vertex.basin = a.basin.m_165921_(b.basin, alpha);
            return vertex;
        }

        private static float lerp(float a, float b, float t) {
            return a + (b - a) * t;
        }

        /**
         * Writes the attributes in a fixed order (position, colour, texture, overlay, light,
         * normal) and then ends the vertex on the target.
         */
        void emit(VertexConsumer consumer) {
            VertexCompat.normal(VertexCompat.vertex(consumer, x, y, z)
                    .m_6122_(red, green, blue, alpha)
                    .m_7421_(u, v)
                    .m_7122_(overlayU, overlayV)
                    .m_7120_(lightU, lightV), nx, ny, nz)
                    .m_5752_();
        }
    }

    private final class CroppedConsumer implements VertexConsumer {
        private final VertexConsumer target;
        private final boolean quads;
        private final int primitiveSize;
        /**
         * Holds the vertices of the primitive being assembled; it is full when its size equals
         * primitiveSize.
         */
        private final List<Vertex> face = new ArrayList<>(4);
        private Vertex current;
        /**
         * A default colour set through m_7404_ is copied into every vertex started afterwards
         * until m_141991_ turns it off.
         */
        private boolean defaultColor;
        private int defaultRed, defaultGreen, defaultBlue, defaultAlpha;

        CroppedConsumer(VertexConsumer target, VertexFormat.Mode mode) {
            this.target = target;
            this.quads = mode == VertexFormat.Mode.QUADS;
            // Modes other than quads and triangles get size 0, which makes this consumer keep no
            // vertices, so flush never emits anything for them.
            this.primitiveSize = quads ? 4 : mode == VertexFormat.Mode.TRIANGLES ? 3 : 0;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            if (face.size() == primitiveSize) {
                flush();
            }
            current = new Vertex();
            if (defaultColor) {
                current.red = defaultRed;
                current.green = defaultGreen;
                current.blue = defaultBlue;
                current.alpha = defaultAlpha;
            }
            current.x = (float) x;
            current.y = (float) y;
            current.z = (float) z;
            // The basin-space position is computed here, once per vertex, so clipping can compare
            // it against the volume without redoing the transform.
            Vector3f basin = toBasin.transformPosition(new Vector3f((float) x, (float) y, (float) z));
            current.basin = new Vec3(basin.x, basin.y, basin.z);
            if (primitiveSize != 0) {
                face.add(current);
            }
            return this;
        }

        void flush() {
            // With nothing collected, or a mode that collects nothing, there is nothing to emit.
            if (primitiveSize == 0 || face.isEmpty()) {
                return;
            }
            if (face.size() == primitiveSize) {
                // A face that the volume leaves unchanged comes back as the same list, which the
                // identity check uses to skip re-triangulation.
                List<Vertex> cropped = volume.clip(face, vertex -> vertex.basin, Vertex::interpolate);
                if (cropped == face) {
                    for (Vertex vertex : face) {
                        vertex.emit(target);
                    }
                } else {
                    // Fan-triangulate the clipped polygon; quads repeat the last vertex.
                    for (int i = 1; i + 1 < cropped.size(); i++) {
                        GameApi.getFirst(cropped).emit(target);
                        cropped.get(i).emit(target);
                        cropped.get(i + 1).emit(target);
                        if (quads) {
                            cropped.get(i + 1).emit(target);
                        }
                    }
                }
            }
            // Cleared in every case, so a partial face never leaks into the next primitive.
            face.clear();
        }

        @Override public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            // Every attribute setter writes into current, so a position must be given first;
            // before that, current is null.
            current.red = red; current.green = green; current.blue = blue; current.alpha = alpha; return this;
        }
        @Override public VertexConsumer m_7421_(float u, float v) {
            current.u = u; current.v = v; return this;
        }
        @Override public VertexConsumer m_7122_(int u, int v) {
            current.overlayU = u; current.overlayV = v; return this;
        }
        @Override public VertexConsumer m_7120_(int u, int v) {
            current.lightU = u; current.lightV = v; return this;
        }
        @Override public VertexConsumer m_5601_(float x, float y, float z) {
            current.nx = x; current.ny = y; current.nz = z; return this;
        }
        /**
         * Ending a vertex emits nothing here; output happens only when the whole face is flushed.
         */
        @Override public void m_5752_() {
        }
        public void m_7404_(int red, int green, int blue, int alpha) {
            defaultColor = true;
            defaultRed = red; defaultGreen = green; defaultBlue = blue; defaultAlpha = alpha;
        }
        public void m_141991_() {
            defaultColor = false;
        }
    }
}
