/*
 * Draws small client-side flame accent particles in one of fifteen shapes, each moving around a
 * fixed centre point. The constructor rolls a random phase, radius, travel, size, lifetime and
 * colour for the shape. Each tick advances age and recomputes the position as an offset from the
 * centre through updatePosition, keeping the previous position so rendering can interpolate
 * between the two. Rendering builds camera-facing geometry from the static outline tables with fan
 * and line, which both emit through vertex into a QUADS buffer prepared by the shared render type.
 */
package com.example.immortal_cultivation_mod.client.flame;

import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleGroup;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class FlameAccentParticle extends Particle {
    /**
     * Shape decides size, lifetime, default colour, motion path and drawn geometry; PULSE has no
     * motion case, so it stays on the centre.
     */
    enum Shape { EMBER, BURST, MOLTEN, SMOKE, MOTE, LEAF, SOLAR_SPARK, GHOST, SOUL, MIST, ELECTRIC, CHARGED, SCALE, STAR, PULSE }
    /**
     * Outline tables hold unit-scale 2D points in the particle's camera-facing plane, listed in
     * order around the centre so fan can join each point to the next; fan scales x by width and y
     * by height.
     */
    private static final float[][] DIAMOND = {{0f,1f},{-1f,0f},{0f,-1f},{1f,0f}};
    private static final float[][] LEAF = {{0f,1f},{-.48f,.5f},{-.65f,-.1f},{-.35f,-.65f},{0f,-1f},{.35f,-.65f},{.65f,-.1f},{.48f,.5f}};
    private static final float[][] STAR = {{0f,1f},{-.18f,.18f},{-1f,0f},{-.18f,-.18f},{0f,-1f},{.18f,-.18f},{1f,0f},{.18f,.18f}};
    private static final float[][] SCALE = {{0f,.65f},{-.72f,.1f},{-.45f,-.8f},{0f,-1f},{.45f,-.8f},{.72f,.1f}};
    /**
     * Filled in the static block with twelve points on the unit circle, 30 degrees apart, and used
     * as the smoke and mist disc.
     */
    private static final float[][] HALO = new float[12][2];
    /**
     * Begin sets the shader, enables default blending and turns depth writes off, then starts the
     * builder in QUADS mode; end flushes the tesselator and restores depth writes and blending so
     * later rendering is unaffected.
     */
    private static final ParticleRenderType RENDER_TYPE = new ParticleRenderType() {
        @Override public void m_6505_(BufferBuilder builder, TextureManager textures) {
            RenderSystem.setShader(GameRenderer::m_172811_);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(false);
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        }
        @Override public void m_6294_(Tesselator tesselator) {
            tesselator.m_85914_();
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
        }
        @Override public String toString() { return "CULTIVATION_FLAME_ACCENT"; }
    };

    /**
     * Fixed anchor: all motion is an offset from it, and the level check in the tick uses its
     * block.
     */
    private final Vec3 center;
    private final Shape shape;
    /**
     * phase is a random angle in radians, radius the base orbit distance, travel the rise height
     * used by EMBER, and size the base half-extent of the drawn outline.
     */
    private final float phase;
    private final float radius;
    private final float travel;
    private final float size;
    /**
     * RGB in the low 24 bits; vertex ignores the top byte.
     */
    private final int color;

    static {
        for (int i = 0; i < HALO.length; i++) {
            float angle = (float) (Math.PI * 2.0 * i / HALO.length);
            HALO[i][0] = Mth.m_14089_(angle);
            HALO[i][1] = Mth.m_14031_(angle);
        }
    }

    FlameAccentParticle(ClientLevel level, Vec3 center, FlameKind kind, Shape shape) {
        // 0xFFFFFFFF as an int is -1, which is negative, so this constructor always falls back to
        // the shape's default colour.
        this(level, center, kind, shape, 0xFFFFFFFF);
    }

    FlameAccentParticle(ClientLevel level, Vec3 center, FlameKind kind, Shape shape, int tint) {
        super(level, center.f_82479_, center.f_82480_, center.f_82481_);
        this.center = center;
        this.shape = shape;
        this.f_107219_ = false;
        this.f_107226_ = 0.0F;
        this.phase = this.f_107223_.m_188501_() * (float) (Math.PI * 2.0);
        this.radius = 0.14F + this.f_107223_.m_188501_() * 0.18F;
        this.travel = 0.5F + this.f_107223_.m_188501_() * 0.7F;
        // SMOKE and MIST get the largest base, PULSE a fixed 0.024, and the other shapes a base
        // plus a random share.
        this.size = switch (shape) {
            case SMOKE, MIST -> 0.065F + this.f_107223_.m_188501_() * 0.025F;
            case LEAF -> 0.055F + this.f_107223_.m_188501_() * 0.025F;
            case GHOST -> 0.035F + this.f_107223_.m_188501_() * 0.015F;
            case SCALE -> 0.032F + this.f_107223_.m_188501_() * 0.018F;
            case PULSE -> 0.024F;
            default -> 0.013F + this.f_107223_.m_188501_() * 0.018F;
        };
        // Lifetime in ticks: ELECTRIC is shortest, PULSE is fixed at 16, and the drifting MIST,
        // LEAF and GHOST live longest.
        this.f_107225_ = switch (shape) {
            case MIST, LEAF, GHOST -> 38 + this.f_107223_.m_188503_(12);
            case BURST, SOLAR_SPARK -> 12 + this.f_107223_.m_188503_(7);
            case MOLTEN -> 34 + this.f_107223_.m_188503_(7);
            case ELECTRIC -> 7 + this.f_107223_.m_188503_(4);
            case PULSE -> 16;
            default -> 26 + this.f_107223_.m_188503_(12);
        };
        // A negative tint selects the shape's default colour
        this.color = tint >= 0 ? tint : switch (shape) {
            // Only a DRAGON ember can take the brighter colour, on a random coin flip; embers of
            // any other kind always use 0xFFA047.
            case EMBER -> kind == FlameKind.DRAGON && this.f_107223_.m_188499_() ? 0xFFD264 : 0xFFA047;
            case BURST -> 0xFF602B;
            case MOLTEN -> 0xFF921F;
            case SMOKE -> 0x302126;
            case MOTE -> 0xB4FFD3;
            case LEAF -> 0x61ECA0;
            case MIST -> 0x261238;
            case SOUL -> 0xBA8AFF;
            case GHOST -> 0x7C85FF;
            case ELECTRIC -> 0xD9E8FF;
            case SOLAR_SPARK -> 0xFFE7A0;
            case CHARGED -> 0x9C98FF;
            case STAR -> this.f_107223_.m_188499_() ? 0xFFE397 : 0xC09AFF;
            case SCALE -> this.f_107223_.m_188499_() ? 0xFFE078 : 0xFF6C3A;
            case PULSE -> 0xD8B7FF;
        };
        // The particle is placed on its path at progress 0 and that point is copied into the
        // previous-position fields, so the first frame has no interpolation gap.
        this.updatePosition(0.0F);
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
    }

    @Override public void m_5989_() {
        // The current position is saved as previous before moving, so render can blend between the
        // two with the partial tick.
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        // Age is pre-incremented, so the particle is removed as soon as age reaches lifetime; with
        // PULSE's 16 ticks, progress here runs from 0.0625 up to 0.9375.
        if (++this.f_107224_ >= this.f_107225_ || !this.f_107208_.m_46805_(BlockPos.m_274446_(center))) {
            this.m_107274_();
            return;
        }
        float progress = (float) this.f_107224_ / (float) this.f_107225_;
        this.updatePosition(progress);
        // Molten drops are removed once more than 0.49 below the centre; their fall term is zero
        // until progress 0.45 and at most 0.63, so this only triggers late.
        if (shape == Shape.MOLTEN && this.f_107213_ < center.f_82480_ - 0.49) this.m_107274_();
    }

    /**
     * angle defaults to phase plus 0.09 radians per tick of age, and several shapes replace it
     * with their own spin rate or direction.
     */
    private void updatePosition(float progress) {
        double dx = 0.0;
        double dy = 0.0;
        double dz = 0.0;
        float angle = phase + this.f_107224_ * 0.09F;
        switch (shape) {
            case SMOKE -> {
                // A slow orbit whose x reach widens by up to 0.16 while the smoke rises from 0.12
                // to 0.76.
                dx = Mth.m_14089_(angle * 0.4F) * (radius + progress * 0.16);
                dy = 0.12 + progress * 0.64;
                dz = Mth.m_14031_(angle * 0.4F) * radius;
            }
            case MIST, SOUL -> {
                // The negative spin turns mist and soul the other way at radius plus 0.08, bobbing
                // by up to 0.13 while sinking by up to 0.24.
                angle = phase - this.f_107224_ * 0.045F;
                dx = Mth.m_14089_(angle) * (radius + 0.08);
                dz = Mth.m_14031_(angle) * (radius + 0.08);
                dy = Mth.m_14031_(phase + this.f_107224_ * 0.038F) * 0.13 - progress * 0.24;
            }
            case LEAF -> {
                angle = phase + this.f_107224_ * 0.065F;
                double spiral = radius * (1.0 - progress * 0.35);
                dx = Mth.m_14089_(angle) * spiral; dz = Mth.m_14031_(angle) * spiral;
                dy = progress * 0.78 + Mth.m_14031_(angle) * 0.025;
            }
            case GHOST -> {
                angle = phase - this.f_107224_ * 0.035F;
                // The orbit shrinks by 1 minus progress squared, to 75% at progress 0.5 and to the
                // centre at the end, while the bob dies out linearly.
                double orbit = (radius + 0.26) * (1.0F - progress * progress);
                dx = Mth.m_14089_(angle) * orbit; dz = Mth.m_14031_(angle) * orbit;
                dy = Mth.m_14031_(angle * 1.5F) * 0.16 * (1.0F - progress);
            }
            case SCALE -> {
                angle = phase + this.f_107224_ * 0.15F;
                // The spiral widens from 0.7 to 1.45 times radius as the scale rises 0.68.
                double spiral = radius * (0.7 + progress * 0.75);
                dx = Mth.m_14089_(angle) * spiral; dz = Mth.m_14031_(angle) * spiral;
                dy = progress * 0.68;
            }
            case MOTE -> {
                angle = phase + this.f_107224_ * 0.12F;
                // Same path as LEAF, with a faster spin.
                double spiral = radius * (1.0 - progress * 0.35);
                dx = Mth.m_14089_(angle) * spiral;
                dz = Mth.m_14031_(angle) * spiral;
                dy = progress * 0.78 + Mth.m_14031_(angle) * 0.025;
            }
            case MOLTEN -> {
                angle = phase + this.f_107224_ * 0.045F;
                dx = Mth.m_14089_(angle) * radius;
                dz = Mth.m_14031_(angle) * radius;
                // fall stays 0 until progress 0.45 and then climbs linearly to 1; squaring it
                // makes the drop accelerate, so at progress 0.725 fall is 0.5 and the drop is
                // 0.1575.
                double fall = Math.max(0.0, progress - 0.45) / 0.55;
                dy = 0.08 + Mth.m_14031_(angle * 1.2F) * 0.055 - fall * fall * 0.63;
            }
            case ELECTRIC -> {
                // Uses phase with no age term, so the spark stays at one point for its whole life.
                dx = Mth.m_14089_(phase) * radius; dz = Mth.m_14031_(phase) * radius;
                dy = Mth.m_14031_(phase * 2.0F) * 0.14;
            }
            case BURST, SOLAR_SPARK -> {
                // Flies straight out along phase from 0.3 times radius, BURST faster than
                // SOLAR_SPARK, on an arc whose height peaks at 0.12 when progress reaches 1.
                double outward = radius * 0.3 + progress * (shape == Shape.BURST ? 0.65 : 0.50);
                dx = Mth.m_14089_(phase) * outward; dz = Mth.m_14031_(phase) * outward;
                dy = progress * 0.24 - progress * progress * 0.12;
            }
            case CHARGED -> {
                angle = phase + this.f_107224_ * 0.22F;
                // A fixed 0.36 ring that ignores radius, with the fastest spin at 0.22 radians per
                // tick.
                dx = Mth.m_14089_(angle) * 0.36;
                dz = Mth.m_14031_(angle) * 0.36;
                dy = Mth.m_14031_(angle * 2.0F) * 0.025;
            }
            case STAR -> {
                angle = phase + this.f_107224_ * 0.018F;
                double outward = radius + progress * 0.48;
                dx = Mth.m_14089_(angle) * outward;
                dz = Mth.m_14031_(angle) * outward;
                // The sign and size of the vertical drift come from sin(phase), so each star tilts
                // its own way.
                dy = Mth.m_14031_(phase) * progress * 0.36;
            }
            case EMBER -> {
                // The orbit widens from 0.4 to 0.9 of radius while the ember rises by travel.
                dx = Mth.m_14089_(angle) * radius * (0.4 + progress * 0.5);
                dz = Mth.m_14031_(angle) * radius * (0.4 + progress * 0.5);
                dy = progress * travel;
            }
        }
        this.m_107264_(center.f_82479_ + dx, center.f_82480_ + dy, center.f_82481_ + dz);
    }

    @Override public void m_5744_(VertexConsumer buffer, Camera camera, float partial) {
        // The partial tick is added and the result is clamped to 0..1 so motion and fading stay
        // smooth between ticks.
        float progress = Mth.m_14036_((this.f_107224_ + partial) / this.f_107225_, 0.0F, 1.0F);
        // The fade ramps in over the first fifth of life and then falls linearly: progress 0.1
        // gives 0.5×0.9=0.45, and 0.6 gives 1×0.4=0.4; BURST and ELECTRIC skip the ramp and start
        // at full strength.
        float fade = Math.min(progress * 5.0F, 1.0F) * (1.0F - progress);
        if (shape == Shape.BURST || shape == Shape.ELECTRIC) fade = 1.0F - progress;
        fade *= switch (shape) {
            case SMOKE, MIST -> 0.28F;
            case LEAF -> 0.70F;
            case GHOST -> 0.56F;
            default -> 0.95F;
        };
        Vec3 view = camera.m_90583_();
        // Interpolated between the previous and current position, then made relative to the
        // camera.
        float px = (float) (Mth.m_14139_(partial, this.f_107209_, this.f_107212_) - view.f_82479_);
        float py = (float) (Mth.m_14139_(partial, this.f_107210_, this.f_107213_) - view.f_82480_);
        float pz = (float) (Mth.m_14139_(partial, this.f_107211_, this.f_107214_) - view.f_82481_);
        // The camera rotation is copied so the extra Z spin for LEAF, SCALE and STAR leaves the
        // camera's own quaternion unchanged.
        Quaternionf rot = new Quaternionf(camera.m_253121_());
        if (shape == Shape.LEAF || shape == Shape.SCALE || shape == Shape.STAR) {
            rot.rotateZ(phase + (this.f_107224_ + partial) * 0.065F);
        }
        // Most shapes shrink to 65% of size by the end, while smoke and mist swell from 0.65 to
        // 2.05 times size.
        float s = size * (1.0F - progress * 0.35F);
        if (shape == Shape.SMOKE || shape == Shape.MIST) s = size * (0.65F + progress * 1.40F);
        switch (shape) {
            // A HALO disc squashed to 80% height, with a fully transparent rim.
            case SMOKE, MIST -> fan(buffer, rot, px, py, pz, HALO, s, s * 0.80F, color, fade, 0.0F);
            case LEAF -> {
                fan(buffer, rot, px, py, pz, LEAF, s, s, color, fade, fade * 0.5F);
                // A thin pale vein from below to above the leaf's centre.
                line(buffer, rot, px, py, pz, 0, -s * 0.7F, 0, s * 0.75F, s * 0.035F, 0xD0FFE0, fade);
            }
            case GHOST -> {
                // A three-segment tail hangs down to three times s, each segment narrower and
                // fainter than the last, bent sideways by flutter times t squared so the tip sways
                // most; a pale narrow diamond at the centre forms the head.
                float flutter = Mth.m_14031_(phase + (this.f_107224_ + partial) * 0.08F) * s;
                for (int i = 0; i < 3; i++) {
                    float t0 = i / 3.0F;
                    float t1 = (i + 1) / 3.0F;
                    float x0 = flutter * t0 * t0;
                    float x1 = flutter * t1 * t1;
                    line(buffer, rot, px, py, pz, x0, -s * t0 * 3.0F, x1, -s * t1 * 3.0F, s * (0.36F - t0 * 0.26F), color, fade * (1.0F - t0));
                }
                fan(buffer, rot, px, py, pz, DIAMOND, s * 0.50F, s, 0xCFD0FF, fade, 0.0F);
            }
            case SCALE -> {
                // Two nested scales: a pale outer one and a smaller inner one in the particle
                // colour.
                fan(buffer, rot, px, py, pz, SCALE, s, s, 0xFFE4A6, fade, fade * 0.45F);
                fan(buffer, rot, px, py, pz, SCALE, s * 0.68F, s * 0.62F, color, fade, fade * 0.6F);
            }
            case PULSE -> {
                // This height is absolute, not scaled by s: 0.2 at the start and end and 0.85 at
                // progress 0.5, while the width stays s.
                float pulse = 0.2F + Mth.m_14031_(progress * (float) Math.PI) * 0.65F;
                fan(buffer, rot, px, py, pz, DIAMOND, s, pulse, color, fade * 0.65F, 0.0F);
                fan(buffer, rot, px, py, pz, DIAMOND, s * 0.32F, pulse * 0.8F, 0xF6E8FF, fade, 0.0F);
            }
            case STAR -> fan(buffer, rot, px, py, pz, STAR, s * 1.7F, s * 1.7F, color, fade, fade * 0.30F);
            case ELECTRIC -> {
                // Three joined segments form a zigzag whose kinks shift with age by up to 0.08
                // through jitter; the last, thinnest segment is bluer.
                float length = 0.30F + radius;
                float jitter = Mth.m_14031_(this.f_107224_ * 2.17F + phase) * 0.08F;
                line(buffer, rot, px, py, pz, -length * 0.45F, 0, -length * 0.10F, jitter, 0.007F, color, fade);
                line(buffer, rot, px, py, pz, -length * 0.10F, jitter, length * 0.17F, -jitter * 0.6F, 0.006F, color, fade);
                line(buffer, rot, px, py, pz, length * 0.17F, -jitter * 0.6F, length * 0.55F, jitter * 0.2F, 0.004F, 0x8CA0FF, fade);
            }
            case SOLAR_SPARK -> fan(buffer, rot, px, py, pz, STAR, s * 1.7F, s * 1.7F, color, fade, fade * 0.30F);
            default -> {
                // The remaining shapes, EMBER, BURST, MOLTEN, MOTE, SOUL and CHARGED, draw a wide
                // glow diamond at a quarter of the fade behind a smaller solid core.
                fan(buffer, rot, px, py, pz, DIAMOND, s * 1.7F, s * 2.0F, color, fade * 0.25F, 0.0F);
                fan(buffer, rot, px, py, pz, DIAMOND, s * 0.70F, s, color, fade, fade * 0.10F);
            }
        }
    }

    // Each segment is emitted as a quad whose last vertex repeats, forming a triangle from the centre
    private static void fan(VertexConsumer buffer, Quaternionf rotation, float x, float y, float z, float[][] points, float width, float height, int rgb, float alpha, float edge) {
        // Centre vertices carry alpha and rim vertices carry edge, so colour fades from the middle
        // outward; the modulo wraps the last point back to the first to close the outline, so
        // DIAMOND gives four triangles and sixteen vertices.
        for (int i = 0; i < points.length; i++) {
            float[] a = points[i];
            float[] b = points[(i + 1) % points.length];
            vertex(buffer, rotation, x, y, z, 0.0F, 0.0F, rgb, alpha);
            vertex(buffer, rotation, x, y, z, a[0] * width, a[1] * height, rgb, edge);
            vertex(buffer, rotation, x, y, z, b[0] * width, b[1] * height, rgb, edge);
            vertex(buffer, rotation, x, y, z, b[0] * width, b[1] * height, rgb, edge);
        }
    }

    private static void line(VertexConsumer buffer, Quaternionf rotation, float x, float y, float z, float x0, float y0, float x1, float y1, float half, int rgb, float alpha) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        // A quad of total width 2×half is built by offsetting both ends along the unit normal
        // (-dy, dx); from (0,0) to (0,1) with half 0.01 the offset is (-0.01, 0), giving edges at
        // x=±0.01, and the 0.0001 floor keeps a zero-length segment from dividing by zero.
        float length = Math.max(0.0001F, Mth.m_14116_(dx * dx + dy * dy));
        float nx = -dy / length * half;
        float ny = dx / length * half;
        vertex(buffer, rotation, x, y, z, x0 - nx, y0 - ny, rgb, alpha);
        vertex(buffer, rotation, x, y, z, x1 - nx, y1 - ny, rgb, alpha);
        vertex(buffer, rotation, x, y, z, x1 + nx, y1 + ny, rgb, alpha);
        vertex(buffer, rotation, x, y, z, x0 + nx, y0 + ny, rgb, alpha);
    }

    private static void vertex(VertexConsumer buffer, Quaternionf rotation, float x, float y, float z, float localX, float localY, int rgb, float alpha) {
        // The 2D offset is rotated into the camera-facing plane and added to the camera-relative
        // position; the RGB is then split so 0xFFA047 becomes 1.0, 0.627, 0.278, with alpha passed
        // in separately.
        Vector3f point = new Vector3f(localX, localY, 0.0F).rotate(rotation).add(x, y, z);
        VertexCompat.vertex(buffer, point.x, point.y, point.z)
                .m_85950_((rgb >>> 16 & 0xFF) / 255.0F, (rgb >>> 8 & 0xFF) / 255.0F, (rgb & 0xFF) / 255.0F, alpha)
                .m_5752_();
    }

    @Override public ParticleRenderType m_7556_() { return RENDER_TYPE; }
    /**
     * Every accent reports the shared FlameClientEffects particle group.
     */
    @Override public Optional<ParticleGroup> m_142654_() { return Optional.of(FlameClientEffects.PARTICLE_GROUP); }
}
