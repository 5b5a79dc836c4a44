/*
 * Draws procedural flame effects as translucent vertex geometry: a shaded core sphere, twisting
 * tongue ribbons, extra rings, lightning or a coiling dragon for some kinds, and an optional
 * ground ring. The public entry points choose a palette, a flame height and whether the per-frame
 * source budget applies, then all funnel into the private twelve-argument render. Animation comes
 * from a phase angle that repeats every 240 ticks. Two pieces of static state are shared: the
 * rendered counter, cleared on each AFTER_SKY stage event, and a cache of sphere tables keyed by
 * resolution. Every strip is built by softRibbon, whose alpha fades to zero at the edges.
 */
package com.example.immortal_cultivation_mod.client.flame;

import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Registered on the client event bus only so that frame can clear the source counter. Everything
 * else is called directly by other render code.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class FlameVfxRenderer {
    private static final float TAU = (float) (Math.PI * 2F);
    /**
     * Cap on budgeted sources per frame. The 49th budgeted call and every later one before the
     * next reset return without drawing.
     */
    private static final int MAX_SOURCES = 48;
    /**
     * Number of budgeted sources seen since the last AFTER_SKY stage. It is written only from
     * render-thread entry points.
     */
    private static int rendered;

    @SubscribeEvent
    public static void frame(RenderLevelStageEvent event) {
        // Only the AFTER_SKY stage resets the count, so the budget covers everything drawn between
        // two consecutive AFTER_SKY events.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) rendered = 0;
    }

    /**
     * Vertical bobbing offset for the given flame kind.
     */
    public static float bob(FlameKind kind, float timeTicks) {
        float phase = phase(timeTicks);
        // CRIMSON and THUNDER bob at twice the rate of the other kinds. EARTH moves with half the
        // amplitude (.022 against .045).
        float freq = kind == FlameKind.CRIMSON || kind == FlameKind.THUNDER ? 4 : 2;
        float amp = kind == FlameKind.EARTH ? 0.022F : 0.045F;
        return Mth.m_14031_(phase * freq) * amp;
    }

    /** @param timeTicks continuous animation clock in ticks */
    public static void render(FlameKind kind, float timeTicks, PoseStack poses,
                              MultiBufferSource buffers, double distanceSq, boolean continuous) {
        render(kind, timeTicks, poses, buffers, distanceSq, continuous,
                coreColor(kind), shellColor(kind), tipColor(kind), kind.color(), true);
    }

    /** Qi fire uses the mortal flame shape with its own pale blue palette. */
    public static void renderQiFire(float timeTicks, PoseStack poses,
                                    MultiBufferSource buffers, double distanceSq) {
        // Budgeted and continuous like a world flame. It passes its own core, shell, tip and
        // ground colours instead of the MORTAL palette.
        render(FlameKind.MORTAL, timeTicks, poses, buffers, distanceSq, true,
                0xBDFBFF, 0x39BFCF, 0xE5FFFF, 0x73EDFF, true);
    }

    /** Item rendering is not counted against the per-frame source budget. */
    public static void renderItem(FlameKind kind, float timeTicks, PoseStack poses, MultiBufferSource buffers) {
        // A distance of 0 always falls under the near threshold, so items get the 12x6 core, six
        // tongues and nine-segment ribbons.
        render(kind, timeTicks, poses, buffers, 0, true,
                coreColor(kind), shellColor(kind), tipColor(kind), kind.color(), false);
    }

    /** Like {@link #renderItem}, but with an enlarged core and stretched tongues. */
    public static void renderContainedItem(FlameKind kind, float timeTicks, PoseStack poses, MultiBufferSource buffers) {
        // The trailing true selects the contained variant, which scales only the core and tongue
        // matrices. Rings keep the unscaled matrix.
        render(kind, timeTicks, poses, buffers, 0, true,
                coreColor(kind), shellColor(kind), tipColor(kind), kind.color(), false, true);
    }

    public static void renderFireball(FlameKind kind, float timeTicks, PoseStack poses, MultiBufferSource buffers) {
        // A fireball counts once against the budget here. The inner render call passes
        // applySourceBudget false so it is not counted twice.
        if (++rendered > MAX_SOURCES) return;
        render(kind, timeTicks, poses, buffers, 0, false,
                coreColor(kind), shellColor(kind), tipColor(kind), kind.color(), false);
        // Adds a second, larger core (.30 against .175 times pulse) at 12x8 resolution around the
        // short non-continuous tongues. Being non-continuous, the fireball gets no ground ring.
        sphere(buffers.m_6299_(FlameRenderTypes.core()), poses.m_85850_().m_252922_(),
                Vec3.f_82478_, 0.30F * pulse(kind, phase(timeTicks)), coreColor(kind), 1, 12, 8);
    }

    /**
     * Overload that fills in contained as false for the non-contained entry points.
     */
    private static void render(FlameKind kind, float timeTicks, PoseStack poses,
                               MultiBufferSource buffers, double distanceSq, boolean continuous,
                               int coreColor, int shellColor, int tipColor, int groundColor,
                               boolean applySourceBudget) {
        render(kind, timeTicks, poses, buffers, distanceSq, continuous,
                coreColor, shellColor, tipColor, groundColor, applySourceBudget, false);
    }

    private static void render(FlameKind kind, float timeTicks, PoseStack poses,
                               MultiBufferSource buffers, double distanceSq, boolean continuous,
                               int coreColor, int shellColor, int tipColor, int groundColor,
                               boolean applySourceBudget, boolean contained) {
        // Budgeted sources are skipped once the per-frame limit is hit or when too far away.
        if (applySourceBudget && (++rendered > MAX_SOURCES || distanceSq > 48.0 * 48.0)) return;
        float phase = phase(timeTicks);
        // Near means a squared distance below 576. It selects finer spheres, more tongues and more
        // ribbon segments.
        boolean near = distanceSq < 24.0 * 24.0;
        int sides = near ? 12 : 8, bands = near ? 6 : 4;
        VertexConsumer core = buffers.m_6299_(FlameRenderTypes.core());
        Matrix4f matrix = poses.m_85850_().m_252922_();
        // Contained flames get separate matrix copies, so scaling does not change the pose's own
        // matrix that the rings still use.
        Matrix4f coreMatrix = contained ? new Matrix4f(matrix).scale(3.2F) : matrix;
        Matrix4f tongueMatrix = contained ? new Matrix4f(matrix).scale(2.0F, 1.7F, 2.0F) : matrix;
        float pulse = pulse(kind, phase);
        // Core radius is .175 scaled by the kind's pulse factor, which is exactly 1 for kinds
        // without a pulse case.
        sphere(core, coreMatrix, Vec3.f_82478_, 0.175F * pulse, coreColor, 1, sides, bands);

        VertexConsumer energy = buffers.m_6299_(FlameRenderTypes.energy());
        // HEAVENLY draws three tongue layers and the rest draw two. In tongue and ribbon, higher
        // layers sit .027 further out per layer and are drawn narrower and fainter.
        int layers = kind == FlameKind.HEAVENLY ? 3 : 2;
        int tongues = near ? 6 : 4;
        for (int layer = 0; layer < layers; layer++) {
            // The middle HEAVENLY layer spins in the opposite direction to the others.
            float turn = (kind == FlameKind.HEAVENLY && layer == 1) ? -1 : 1;
            // Spin rate multiplies the phase inside tongue and ribbon. HEAVENLY layers get rates
            // 2, 3 and 4, and THUNDER spins fastest at 9.
            float speed = switch (kind) {
                case WOOD, SOLAR, NETHER -> 2;
                case EARTH -> 1;
                case THUNDER -> 9;
                case HEAVENLY -> layer + 2;
                default -> 6;
            };
            for (int i = 0; i < tongues; i++) {
                // Tongues are spaced evenly round the circle, and each layer is shifted by .6
                // radians. With six near tongues, layer 1's first tongue starts at .6 rather than
                // 0.
                float seed = i * TAU / tongues + layer * .6F;
                ribbon(energy, tongueMatrix, kind, phase, seed, turn * speed, layer, continuous, near ? 9 : 6, pulse, shellColor, tipColor);
            }
        }
        switch (kind) {
            case EARTH -> {
                // The cycle restarts three times per 240-tick period, so the ripple grows from
                // radius .19 to .54 every 80 ticks. Its alpha falls from .38 toward 0 as it grows.
                float cycle = fraction(phase / TAU * 3);
                ring(energy, matrix, .19F + cycle * .35F, .012F, 0, .3F, phase, 0xC62E12, .38F * (1 - cycle));
            }
            case SOLAR -> {
                ring(energy, matrix, .37F, .017F, .015F, .33F, phase, 0xFFE99B, .72F);
                ring(energy, matrix, .395F, .004F, .015F, .33F, -phase, 0xFFC64B, .34F);
            }
            case NETHER -> {
                ring(energy, matrix, .31F, .023F, -.03F, .60F, -phase, 0x502375, .16F);
                ring(energy, matrix, .24F, .012F, .08F, -.40F, phase, 0x1C092D, .28F);
            }
            case THUNDER -> {
                ring(energy, matrix, .37F, .009F, 0, .45F, phase * 4, 0xA2A3FF, .55F);
                lightning(energy, matrix, phase);
            }
            case HEAVENLY -> {
                ring(energy, matrix, .30F, .009F, -.08F, .25F, phase * 2, 0xE0ABFF, .55F);
                ring(energy, matrix, .38F, .008F, .08F, -.35F, -phase * 3, 0xA357FF, .42F);
                // Restarts twice per period. For the first 16% of each 120-tick half, about 19
                // ticks, a vertical beam runs from y -.48 to .86.
                float burst = fraction(phase / TAU * 2);
                // Width and alpha take the same factor of burst/.16 times pi, so the beam thickens
                // and brightens together.
                if (burst < .16F) beam(energy, matrix, new Vec3(0, -.48, 0), new Vec3(0, .86, 0),
                        .025F * Mth.m_14031_(burst / .16F * 3.1415927F), 0xEED6FF, .65F * Mth.m_14031_(burst / .16F * 3.1415927F));
                lightning(energy, matrix, phase * 2, 0xD3ABFF, .48F);
            }
            case DRAGON -> {
                dragon(energy, matrix, phase, near);
                float emerge = fraction(phase / TAU * 3);
                // The emerge ring expands from .20 outward, and its alpha uses the square of (1 -
                // emerge), so it fades faster than the EARTH ripple.
                ring(energy, matrix, .20F + emerge * .45F, .024F, -.03F, .12F, phase, 0xFFA636, .5F * (1 - emerge) * (1 - emerge));
            }
            default -> {}
        }
        // The ground ring sits flat at y -.55 and uses groundColor, which is kind.color() except
        // for qi fire. Only continuous flames draw it.
        if (continuous) ring(energy, matrix, .29F + .015F * Mth.m_14031_(phase * 3), .04F, -.55F, 0, phase, groundColor, .2F);
    }

    private static float phase(float ticks) {
        // Folds any tick count, including negative ones, into [0, 240) before scaling to an angle.
        // For example, -30 ticks gives -30 + 240 = 210, which is 0.875 of TAU.
        return (ticks % 240 + 240) % 240 / 240 * TAU;
    }

    private static float fraction(float value) {
        // Returns value minus Mth.m_14143_(value). Callers use the result as a cycle position and
        // test it against thresholds between 0 and 1.
        return value - Mth.m_14143_(value);
    }

    /**
     * Scale factor for core and tongue radii. Kinds without a case, such as MORTAL, stay at
     * exactly 1. THUNDER and CRIMSON combine high-frequency terms to get a jittery flicker.
     */
    private static float pulse(FlameKind kind, float phase) {
        return switch (kind) {
            case EARTH -> 1 + .045F * Mth.m_14031_(phase * 2);
            case WOOD -> 1 + .06F * Mth.m_14031_(phase);
            case SOLAR -> 1 + .04F * Mth.m_14031_(phase * 2);
            case THUNDER -> 1 + .06F * Mth.m_14031_(phase * 19) * Mth.m_14031_(phase * 31);
            case NETHER -> 1 + .025F * Mth.m_14031_(phase);
            case DRAGON -> 1 + .045F * Mth.m_14031_(phase * 3);
            case CRIMSON -> 1 + .045F * Mth.m_14031_(phase * 11) + .025F * Mth.m_14031_(phase * 23);
            case HEAVENLY -> 1 + .035F * Mth.m_14031_(phase * 2);
            default -> 1;
        };
    }

    private static int coreColor(FlameKind kind) {
        return switch (kind) {
            case NETHER -> 0x170721;
            case CRIMSON -> 0xF63312;
            case EARTH -> 0x4A110A;
            case WOOD -> 0xCCFFB8;
            case SOLAR -> 0xFFF7D1;
            case THUNDER -> 0xF0F1FF;
            case HEAVENLY -> 0xB645F5;
            case DRAGON -> 0xFFB32E;
            default -> 0xFF9F3A;
        };
    }

    private static int shellColor(FlameKind kind) {
        return switch (kind) {
            case NETHER -> 0x6150B9;
            case CRIMSON -> 0xEF431B;
            case EARTH -> 0xFF7424;
            case WOOD -> 0x47CE86;
            case SOLAR -> 0xFFC84D;
            case THUNDER -> 0x6678FF;
            case HEAVENLY -> 0xA67AFF;
            case DRAGON -> 0xF84924;
            default -> 0xFF973B;
        };
    }

    /**
     * Only four kinds have their own tip colour. CRIMSON, EARTH, SOLAR, DRAGON and the default
     * share the same tip.
     */
    private static int tipColor(FlameKind kind) {
        return switch (kind) {
            case NETHER -> 0xB697EF;
            case WOOD -> 0xD9FFD8;
            case THUNDER -> 0xDBE8FF;
            case HEAVENLY -> 0xF1DBFF;
            default -> 0xFFF1B3;
        };
    }

    /**
     * Builds one tongue as a chain of segments. Each end point is taken from tongue at t steps of
     * 1/segments, and each segment reuses the previous end point so the pieces join.
     */
    private static void ribbon(VertexConsumer out, Matrix4f m, FlameKind kind, float phase, float seed, float rate,
                               int layer, boolean continuous, int segments, float pulse, int shellColor, int tipColor) {
        Vec3 from = tongue(kind, phase, seed, rate, layer, 0, continuous, pulse);
        for (int i = 0; i < segments; i++) {
            float t0 = i / (float) segments, t1 = (i + 1) / (float) segments;
            Vec3 to = tongue(kind, phase, seed, rate, layer, t1, continuous, pulse);
            // Width tapers linearly from .052 at the base to 0 at the tip. Outer layers are 72% as
            // wide.
            float width0 = .052F * (1 - t0) * (layer == 0 ? 1 : .72F);
            float width1 = .052F * (1 - t1) * (layer == 0 ? 1 : .72F);
            // Alpha is shaped along the length by t times pi. The peak factor is .62 for layer 0
            // and .40 for outer layers.
            float alpha0 = Mth.m_14031_(t0 * 3.1415927F) * (layer == 0 ? .62F : .40F);
            float alpha1 = Mth.m_14031_(t1 * 3.1415927F) * (layer == 0 ? .62F : .40F);
            // The blend toward the tip colour reaches at most 60%, and only near the last segment.
            int color = mix(shellColor, tipColor, t0 * 0.60F);
            // The side direction turns with the same spin and an extra 2.4 radians along the
            // length, so the flat strip twists as it rises.
            float edge = seed + phase * rate + t0 * 2.4F;
            Vec3 side = new Vec3(-Mth.m_14031_(edge), .12, Mth.m_14089_(edge)).m_82541_();
            softRibbon(out, m, from, to, side, width0, width1, color, alpha0, alpha1);
            // A second strip at 20% width and half alpha in the tip colour makes a bright inner
            // streak down each tongue.
            softRibbon(out, m, from, to, side, width0 * .20F, width1 * .20F, tipColor, alpha0 * .5F, alpha1 * .5F);
            from = to;
        }
    }

    /**
     * Gives a point on a tongue at parameter t, where 0 is the base and 1 is the tip.
     */
    private static Vec3 tongue(FlameKind kind, float phase, float seed, float rate, int layer, float t,
                               boolean continuous, float pulse) {
        // Twist in radians from base to tip: .7 for EARTH, 1.3 for WOOD and 2.4 otherwise.
        float sway = kind == FlameKind.EARTH ? .7F : kind == FlameKind.WOOD ? 1.3F : 2.4F;
        float angle = seed + phase * rate + t * sway;
        float flicker = Mth.m_14031_(phase * (kind == FlameKind.THUNDER ? 23 : 6) + seed * 2 + t * 8) * .023F;
        // The radius swells in the middle of the tongue, is pushed out per layer, and shrinks by
        // up to 45% toward the tip. The whole radius is then scaled by pulse.
        float radius = (.15F + .16F * Mth.m_14031_(t * 3.1415927F) + layer * .027F + flicker) * (1 - t * .55F) * pulse;
        // Continuous flames run from y -.52 to .47. Non-continuous ones (fireballs) run from -.19
        // to .46.
        float bottom = continuous ? -.52F : -.19F;
        float height = continuous ? .99F : .65F;
        float y = bottom + t * height;
        // NETHER overrides the height so tongues start at y .12 and descend to -.35 while widening
        // by .07, drawing the flame hanging downward.
        if (kind == FlameKind.NETHER) {
            y = .12F - t * .47F;
            radius += t * .07F;
        }
        // Offsets that grow with t squared bend the upper part of each tongue sideways, leaving
        // the base almost fixed.
        float wave = t * t * Mth.m_14031_(phase * 2 + seed) * .08F;
        return new Vec3(Mth.m_14089_(angle) * radius + wave, y, Mth.m_14031_(angle) * radius + t * t * Mth.m_14089_(phase * 2 + seed) * .08F);
    }

    /** Cached latitude/longitude tables and face shading for a sphere resolution. */
    private static SphereGrid grid(int sides, int bands) {
        // Sides go in the high 32 bits and bands in the low 32, so each (sides, bands) pair gets
        // its own key. For example, 12x6 and 8x4 map to different keys.
        long key = (long) sides << 32 | bands & 0xffff_ffffL;
        SphereGrid cached = SPHERE_GRIDS.get(key);
        if (cached != null) return cached;
        float[] lat0 = new float[bands + 1], lat1 = new float[bands + 1];
        float[] lon0 = new float[sides + 1], lon1 = new float[sides + 1];
        // One shade per face, indexed j * sides + i. The latitude and longitude arrays hold one
        // extra entry so that j + 1 and i + 1 stay in range in sphere.
        float[] shades = new float[bands * sides];
        for (int j = 0; j <= bands; j++) {
            // Latitude steps from -1.5707964 up by pi/bands, so with 6 bands the rows sit at
            // 30-degree spacing.
            float a = -1.5707964F + j * 3.1415927F / bands;
            lat0[j] = Mth.m_14089_(a);
            lat1[j] = Mth.m_14031_(a);
        }
        for (int i = 0; i <= sides; i++) {
            float a = i * TAU / sides;
            lon0[i] = Mth.m_14089_(a);
            lon1[i] = Mth.m_14031_(a);
        }
        for (int j = 0; j < bands; j++) {
            for (int i = 0; i < sides; i++) {
                // The face brightness starts at .70 and adds at most .30 of a positive-only term,
                // so no face drops below 70% of its colour.
                shades[j * sides + i] = .70F + .30F * Math.max(0,
                        Mth.m_14089_(i * TAU / sides - 0.7F) * lat0[j]);
            }
        }
        // The cache keeps one entry per resolution requested so far. Within this renderer those
        // are 12x6, 8x4 and 12x8.
        cached = new SphereGrid(lat0, lat1, lon0, lon1, shades);
        SPHERE_GRIDS.put(key, cached);
        return cached;
    }

    /**
     * Emits one four-vertex quad per band and side: bands * sides quads in all, or 72 at 12x6.
     */
    static void sphere(VertexConsumer out, Matrix4f m, Vec3 center, float radius, int color, float alpha, int sides, int bands) {
        SphereGrid grid = grid(sides, bands);
        for (int j = 0; j < bands; j++) {
            // Each band ring's horizontal radius and height come from the cached latitude tables
            // at the band's lower and upper edges.
            float radius0 = radius * grid.cosLatitude[j], radius1 = radius * grid.cosLatitude[j + 1];
            float y0 = radius * grid.sinLatitude[j], y1 = radius * grid.sinLatitude[j + 1];
            for (int i = 0; i < sides; i++) {
                int faceColor = shade(color, grid.shades[j * sides + i]);
                // The vertex order (lower i, lower i+1, upper i+1, upper i) walks round each face.
                // Reordering it would change the quad's winding.
                sphereVertex(out, m, center, radius0, y0, grid, i, faceColor, alpha);
                sphereVertex(out, m, center, radius0, y0, grid, i + 1, faceColor, alpha);
                sphereVertex(out, m, center, radius1, y1, grid, i + 1, faceColor, alpha);
                sphereVertex(out, m, center, radius1, y1, grid, i, faceColor, alpha);
            }
        }
    }

    private static Vec3 spherical(float radius, float latitude, float longitude) {
        float horizontal = radius * Mth.m_14089_(latitude);
        return new Vec3(horizontal * Mth.m_14089_(longitude), radius * Mth.m_14031_(latitude), horizontal * Mth.m_14031_(longitude));
    }

    /**
     * Draws a flat band of 32 segments around the vertical axis at height y. tilt sets how the
     * circle leans, and spin rotates it and drives its brightness wave.
     */
    private static void ring(VertexConsumer out, Matrix4f m, float radius, float width, float y, float tilt,
                             float spin, int color, float alpha) {
        int segments = 32;
        float tiltSin = Mth.m_14031_(tilt), tiltCos = Mth.m_14089_(tilt);
        for (int i = 0; i < segments; i++) {
            float a0 = i * TAU / segments + spin, a1 = (i + 1) * TAU / segments + spin;
            float s0 = Mth.m_14031_(a0), c0 = Mth.m_14089_(a0), s1 = Mth.m_14031_(a1), c1 = Mth.m_14089_(a1);
            // The ring has a real cross-section and radial fade, so it reads
            // like a transparent shell rather than a screen-space line.
            float pulse = .5F + .5F * Mth.m_14031_(i * TAU / segments * 3 + spin);
            float fade = alpha * (.5F + .5F * pulse);
            // First quad runs from the inner edge (radius - width, alpha 0) to the centre line at
            // full fade. The second quad runs from the centre line to the outer edge, so the band
            // is brightest in its middle.
            ringVertex(out, m, s0, c0, radius - width, y, tiltSin, tiltCos, color, 0);
            ringVertex(out, m, s0, c0, radius, y, tiltSin, tiltCos, color, fade);
            ringVertex(out, m, s1, c1, radius, y, tiltSin, tiltCos, color, fade);
            ringVertex(out, m, s1, c1, radius - width, y, tiltSin, tiltCos, color, 0);
            ringVertex(out, m, s0, c0, radius, y, tiltSin, tiltCos, color, fade);
            ringVertex(out, m, s0, c0, radius + width, y, tiltSin, tiltCos, color, 0);
            ringVertex(out, m, s1, c1, radius + width, y, tiltSin, tiltCos, color, 0);
            ringVertex(out, m, s1, c1, radius, y, tiltSin, tiltCos, color, fade);
        }
    }

    private static Vec3 ringPoint(float angle, float radius, float y, float tilt) {
        float wave = Mth.m_14031_(angle) * radius;
        return new Vec3(Mth.m_14089_(angle) * radius, y + wave * Mth.m_14031_(tilt), wave * Mth.m_14089_(tilt));
    }

    private static void lightning(VertexConsumer out, Matrix4f m, float phase) {
        lightning(out, m, phase, 0xE5F0FF, 0.72F);
    }

    /**
     * Draws up to three jagged strokes that jump outward from radius .16 to a random-looking outer
     * radius between .30 and reach.
     */
    private static void lightning(VertexConsumer out, Matrix4f m, float phase, int color, float reach) {
        // Splits the 240-tick period into 120 steps, so tick changes every 2 ticks.
        int tick = Mth.m_14143_(phase / TAU * 120);
        for (int stroke = 0; stroke < 3; stroke++) {
            // Integer division by 3 keeps a burst value fixed for three steps (6 ticks), so each
            // stroke pattern holds briefly before jumping.
            int burst = (tick / 3) * 31 + stroke * 73;
            // Keeps a stroke only when burst * 17 mod 11 is 0 to 5. At tick 0, stroke 0 (0 mod 11)
            // is drawn, while strokes 1 and 2 (remainders 9 and 7) are skipped.
            if (Math.floorMod(burst * 17, 11) > 5) continue;
            float angle = fraction(burst * .137F) * TAU;
            float outer = 0.30F + fraction(burst * .311F) * (reach - 0.30F);
            Vec3 from = new Vec3(Mth.m_14089_(angle) * .16, .025, Mth.m_14031_(angle) * .16);
            // Four straight segments per stroke, each beam .006 wide. The height and sideways
            // wobble come from the burst value and the segment index.
            for (int i = 1; i <= 4; i++) {
                float t = i / 4F;
                float r = .16F + (outer - .16F) * t;
                float turn = angle + Mth.m_14031_(burst * 1.3F + i * 9) * .075F;
                Vec3 to = new Vec3(Mth.m_14089_(turn) * r, Mth.m_14031_(burst + i * 6) * .09, Mth.m_14031_(turn) * r);
                beam(out, m, from, to, .006F, color, .88F);
                from = to;
            }
        }
    }

    /**
     * Draws a glowing serpent that circles the flame during the last 45% of each half period, with
     * a head sphere, snout and two horns.
     */
    private static void dragon(VertexConsumer out, Matrix4f m, float phase, boolean near) {
        float cycle = fraction(phase / TAU * 2);
        // The coil is only drawn during the last 45% of each cycle.
        if (cycle < .55F) return;
        // Rescales the visible part of the cycle to t from 0 to 1. strength, which scales size and
        // alpha, is shaped by t times pi.
        float t = (cycle - .55F) / .45F;
        float strength = Mth.m_14031_(t * 3.1415927F);
        // The body trails the head by 2.3 radians of arc and is sampled as 18 segments near the
        // camera or 12 farther away.
        int samples = near ? 18 : 12;
        Vec3 from = dragonPoint(t * TAU - 2.3F, .27F * strength, phase);
        for (int i = 1; i <= samples; i++) {
            float u = i / (float) samples;
            float angle = t * TAU - (1 - u) * 2.3F;
            Vec3 to = dragonPoint(angle, .27F * strength, phase);
            // Width grows from .004 at the tail to .029 at the head, then is scaled by strength. A
            // second beam at 35% width forms a bright inner line.
            float width = (.004F + .025F * u) * strength;
            beam(out, m, from, to, width, 0xF55623, .78F * strength);
            beam(out, m, from, to, width * .35F, 0xFFE394, .86F * strength);
            from = to;
        }
        // After the loop, from is the head position, where a small 8x4 sphere is drawn as the
        // head.
        sphere(out, m, from, .038F * strength, 0xFFD571, .86F * strength, 8, 4);
        Vec3 facing = new Vec3(-Mth.m_14031_(t * TAU), .08, Mth.m_14089_(t * TAU));
        beam(out, m, from, from.m_82549_(facing.m_82490_(.065 * strength)), .016F * strength, 0xFFD571, .86F * strength);
        // horn takes only -1 and +1, placing one horn on each side of the head, raised by .073
        // times strength.
        for (int horn = -1; horn <= 1; horn += 2) {
            Vec3 hornTip = from.m_82520_(Mth.m_14089_(t * TAU) * horn * .026 * strength,
                    .073 * strength, Mth.m_14031_(t * TAU) * horn * .026 * strength);
            beam(out, m, from, hornTip, .006F * strength, 0xFFF1BB, .90F * strength);
        }
    }

    private static Vec3 dragonPoint(float angle, float radius, float phase) {
        // Height undulates around .07 three times per turn and shifts with the phase, so the body
        // ripples as it moves.
        return new Vec3(Mth.m_14089_(angle) * radius, .07 + Mth.m_14031_(angle * 3 + phase * 2) * .07,
                Mth.m_14031_(angle) * radius);
    }

    /**
     * Draws a constant-width segment as two crossed soft ribbons, so it keeps some visible width
     * from more than one viewing direction.
     */
    static void beam(VertexConsumer out, Matrix4f m, Vec3 from, Vec3 to, float width, int color, float alpha) {
        Vec3 axis = to.m_82546_(from);
        // Skips beams thinner than .0001 and segments shorter than .001 (squared length below
        // 1e-6), which would give degenerate side vectors.
        if (width < 0.0001F || axis.m_82556_() < 1.0e-6) return;
        Vec3 side = axis.m_82537_(new Vec3(0, 1, 0));
        // If the side built from the up vector is near zero length, it is rebuilt from the x axis
        // instead, so vertical beams still get a side direction.
        if (side.m_82556_() < 1.0e-6) side = axis.m_82537_(new Vec3(1, 0, 0));
        side = side.m_82541_();
        softRibbon(out, m, from, to, side, width, width, color, alpha, alpha);
        softRibbon(out, m, from, to, side.m_82537_(axis).m_82541_(), width, width, color, alpha, alpha);
    }

    /**
     * Emits two quads that share the centre line from-to. Each quad fades from alpha0/alpha1 at
     * the centre to 0 at an edge offset by side times width.
     */
    private static void softRibbon(VertexConsumer out, Matrix4f m, Vec3 from, Vec3 to, Vec3 side,
                                   float width0, float width1, int color, float alpha0, float alpha1) {
        double sx0 = side.f_82479_ * width0, sy0 = side.f_82480_ * width0, sz0 = side.f_82481_ * width0;
        double sx1 = side.f_82479_ * width1, sy1 = side.f_82480_ * width1, sz1 = side.f_82481_ * width1;
        // Side offsets are applied separately at each end, so width0 and width1 can taper the
        // strip.
        vertex(out, m, from.f_82479_ - sx0, from.f_82480_ - sy0, from.f_82481_ - sz0, color, 0);
        vertex(out, m, from, color, alpha0);
        vertex(out, m, to, color, alpha1);
        vertex(out, m, to.f_82479_ - sx1, to.f_82480_ - sy1, to.f_82481_ - sz1, color, 0);

        vertex(out, m, from, color, alpha0);
        vertex(out, m, from.f_82479_ + sx0, from.f_82480_ + sy0, from.f_82481_ + sz0, color, 0);
        vertex(out, m, to.f_82479_ + sx1, to.f_82480_ + sy1, to.f_82481_ + sz1, color, 0);
        vertex(out, m, to, color, alpha1);
    }

    /**
     * Multiplies each RGB channel by amount and truncates. For example, 0xFF9F3A at .70 gives
     * 0xB26F28. Any bits above the low 24 are dropped.
     */
    private static int shade(int color, float amount) {
        return ((int) (((color >> 16) & 0xff) * amount) << 16)
                | ((int) (((color >> 8) & 0xff) * amount) << 8)
                | (int) ((color & 0xff) * amount);
    }

    /**
     * Blends each channel on its own through Mth.m_14179_ with the same amount, then repacks the
     * result as 0xRRGGBB.
     */
    private static int mix(int from, int to, float amount) {
        return ((int) Mth.m_14179_(amount, (from >> 16) & 0xff, (to >> 16) & 0xff) << 16)
                | ((int) Mth.m_14179_(amount, (from >> 8) & 0xff, (to >> 8) & 0xff) << 8)
                | (int) Mth.m_14179_(amount, from & 0xff, to & 0xff);
    }

    /**
     * Unpacks 0xRRGGBB into 0..1 floats and passes alpha through Mth.m_14036_ with bounds 0 and 1.
     * The double-coordinate overload at the end of the class uses the same steps.
     */
    static void vertex(VertexConsumer out, Matrix4f m, Vec3 p, int color, float a) {
        VertexCompat.vertex(out, m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_85950_(((color >> 16) & 0xff) / 255F, ((color >> 8) & 0xff) / 255F,
                        (color & 0xff) / 255F, Mth.m_14036_(a, 0, 1)).m_5752_();
    }

    /**
     * slice indexes the longitude tables. Callers pass values up to sides, which the extra table
     * entry allows.
     */
    private static void sphereVertex(VertexConsumer out, Matrix4f m, Vec3 center, float radius,
                                     float y, SphereGrid grid, int slice, int color, float alpha) {
        vertex(out, m,
                center.f_82479_ + radius * grid.cosLongitude[slice],
                center.f_82480_ + y,
                center.f_82481_ + radius * grid.sinLongitude[slice],
                color, alpha);
    }

    /**
     * Precomputed tables for one sphere resolution. The float arrays are shared by every later
     * call for that resolution, so they must not be written to after caching.
     */
    private record SphereGrid(float[] cosLatitude, float[] sinLatitude, float[] cosLongitude, float[] sinLongitude,
                              float[] shades) {
    }

    /**
     * Filled lazily by grid. It is a plain HashMap read and written from the rendering calls in
     * this class.
     */
    private static final Map<Long, SphereGrid> SPHERE_GRIDS = new HashMap<>();

    /**
     * The circle's second component is split between y and z by the tilt factors computed once per
     * ring in ring.
     */
    private static void ringVertex(VertexConsumer out, Matrix4f m, float sin, float cos, float radius,
                                   float y, float tiltSin, float tiltCos, int color, float alpha) {
        float wave = sin * radius;
        vertex(out, m, cos * radius, y + wave * tiltSin, wave * tiltCos, color, alpha);
    }

    /**
     * Coordinate-based variant used for edge vertices that are offset from a Vec3. Its colour and
     * alpha handling matches the Vec3 overload.
     */
    private static void vertex(VertexConsumer out, Matrix4f m, double x, double y, double z, int color, float a) {
        VertexCompat.vertex(out, m, (float) x, (float) y, (float) z)
                .m_85950_(((color >> 16) & 0xff) / 255F, ((color >> 8) & 0xff) / 255F,
                        (color & 0xff) / 255F, Mth.m_14036_(a, 0, 1)).m_5752_();
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private FlameVfxRenderer() {
    }
}
