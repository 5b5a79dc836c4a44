/*
 * Turns an age, a radius, a seed and a quality level into the lines, cores and leaves of a flame
 * impact, and sends them to a ChargedFlameShape.Sink. emit is the entry point: it checks its
 * inputs and wraps the caller's sink in a BoundedSink. It runs the explosion and debris layers
 * only before REVEAL_END, and the dust, smoke and per-element layers until EXPIRE. Every
 * random-looking choice comes from unit(seed, salt), so the same seed and age always give the same
 * picture and any frame can be redrawn without stored state. The BoundedSink caps each primitive
 * kind per emit call and pulls points back inside the radius.
 */
package com.example.immortal_cultivation_mod.flame;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Deterministic cosmetic geometry for flame impact explosions and aftermath. */
public final class FlameImpactShape {
    /**
     * Boundaries on the age axis: phase, intensity, expansionRadius and the layers compare age
     * against these, and nothing is drawn once age reaches EXPIRE.
     */
    public static final int EXPAND_END = 5;
    public static final int REVEAL_END = 30;
    public static final int AFTERMATH_END = 160;
    public static final int EXPIRE = 600;
    /**
     * Per-kind limits kept by each BoundedSink instance; emit builds a new one per call, so the
     * counts restart on every call.
     */
    public static final int MAX_LINES = 1_200;
    public static final int MAX_CORES = 96;
    public static final int MAX_LEAVES = 96;
    /**
     * Upper bound applied by validRadius; larger target radii are drawn as if they were 60.
     */
    public static final float MAX_TARGET_RADIUS = 60F;

    private static final double TAU = Math.PI * 2;
    /**
     * Age up to which intensity stays at 1 and expansionRadius holds the target; the reveal fade
     * then runs 16 age units to REVEAL_END.
     */
    private static final float HOLD_END = 14F;

    /**
     * Returned by phase; emit tests only for EXPIRED.
     */
    public enum Phase { COMPRESS, EXPAND, REVEAL, IMMEDIATE_AFTERMATH, LONG_AFTERMATH, EXPIRED }

    private FlameImpactShape() {
    }

    /**
     * Thresholds are checked in order and the first match wins: age 0.5 or any negative age is
     * COMPRESS, 3 is EXPAND, 29.9 is REVEAL, 160 is LONG_AFTERMATH, and NaN, infinities or 600 and
     * above are EXPIRED.
     */
    public static Phase phase(float age) {
        if (!Float.isFinite(age) || age >= EXPIRE) return Phase.EXPIRED;
        if (age <= 1F) return Phase.COMPRESS;
        if (age < EXPAND_END) return Phase.EXPAND;
        if (age < REVEAL_END) return Phase.REVEAL;
        return age < AFTERMATH_END ? Phase.IMMEDIATE_AFTERMATH : Phase.LONG_AFTERMATH;
    }

    /**
     * Brightness factor that scales every layer: it holds 1 through HOLD_END, then passes through
     * two smoothed stages using 0.64 and 0.34, and finally decays along a power curve.
     */
    public static float intensity(float ageFloat) {
        if (!Float.isFinite(ageFloat) || ageFloat >= EXPIRE) return 0F;
        // Negative ages are treated as 0, so they fall inside the full-brightness hold.
        float age = Math.max(0F, ageFloat);
        if (age <= HOLD_END) return 1F;
        if (age < REVEAL_END) return Mth.m_14179_(smooth((age - HOLD_END) / (REVEAL_END - HOLD_END)), 1F, 0.64F);
        if (age < AFTERMATH_END) return Mth.m_14179_(smooth((age - REVEAL_END) / (AFTERMATH_END - REVEAL_END)), 0.64F, 0.34F);
        // Tail from AFTERMATH_END to EXPIRE is 0.34 × (1 - progress)^1.4; at age 380 progress is
        // 0.5, giving 0.34 × 0.379 ≈ 0.129, and it heads toward 0 as age nears 600.
        return 0.34F * (float) Math.pow(1F - ((age - AFTERMATH_END) / (EXPIRE - AFTERMATH_END)), 1.4);
    }

    /**
     * Radius of the explosion sphere over time: a squeeze to 35% of the start by age 1, growth to
     * the target by age 5, a hold until HOLD_END, then a shrink to 0 at REVEAL_END.
     */
    public static float expansionRadius(float ageFloat, float initialRadius, float targetRadiusFloat) {
        float targetRadius = validRadius(targetRadiusFloat);
        // A zero target, a non-finite age, or an age at or past REVEAL_END all mean no sphere.
        if (!Float.isFinite(ageFloat) || targetRadius == 0F || ageFloat >= REVEAL_END) return 0F;
        // A non-finite initial radius falls back to 1.15, limited by the target so a small impact
        // never starts larger than its target.
        float initial = Float.isFinite(initialRadius)
                ? Mth.m_14036_(initialRadius, Math.min(0.05F, targetRadius), targetRadius)
                : Math.min(1.15F, targetRadius);
        float age = Math.max(0F, ageFloat);
        // Squeeze size for the first stage; with the 1.15 start that explosion passes for larger
        // impacts, it is 0.4025.
        float compressed = initial * 0.35F;
        if (age <= 1F) return Mth.m_14179_(smooth(age), initial, compressed);
        if (age < EXPAND_END) return Mth.m_14179_(smooth((age - 1F) / (EXPAND_END - 1F)), compressed, targetRadius);
        if (age <= HOLD_END) return targetRadius;
        // Shrink stage: at age 22 the fraction is (22 - 14) / 16 = 0.5, smooth gives 0.5, so the
        // radius is half the target.
        return targetRadius * (1F - smooth((age - HOLD_END) / (REVEAL_END - HOLD_END)));
    }

    /**
     * Draws one frame; quality picks the level of detail, with 2 the richest, and seed fixes every
     * per-impact choice.
     */
    public static void emit(FlameKind kind, float ageFloat, float targetRadiusFloat, long seed, int quality,
            ChargedFlameShape.Sink rawSink) {
        float radius = validRadius(targetRadiusFloat);
        // Nothing is drawn without a sink, with a zero or invalid radius, or once phase reports
        // EXPIRED.
        if (rawSink == null || radius == 0F || phase(ageFloat) == Phase.EXPIRED) return;
        // A null kind is drawn as CRIMSON, which has no case of its own in elemental and so takes
        // the default branch.
        FlameKind element = kind == null ? FlameKind.CRIMSON : kind;
        float age = Math.max(0F, ageFloat);
        float intensity = intensity(age);
        int level = Mth.m_14045_(quality, 0, 2);
        // One BoundedSink is shared by all layers, so its caps are used up in call order,
        // explosion first and elemental last; when a cap is reached, the later layers lose
        // primitives first.
        BoundedSink sink = new BoundedSink(rawSink, radius);
        int primary = element.color();
        int hot = ChargedFlameShape.coreColor(element, 0.9F);

        // Explosion and debris belong to the blast and are skipped from REVEAL_END on; the
        // remaining layers continue until EXPIRE.
        if (age < REVEAL_END) {
            explosion(element, age, radius, seed, level, sink, primary, hot);
            debris(age, radius, seed, level, sink, intensity);
        }
        dust(element, age, radius, seed, level, sink, intensity);
        smoke(element, age, radius, seed, level, sink, intensity);
        elemental(element, age, radius, seed, level, sink, primary, hot, intensity);
    }

    /**
     * Draws the blast sphere: three stacked cores, an early white flash, strands running over the
     * sphere surface, and two families of rings.
     */
    private static void explosion(FlameKind element, float age, float radius, long seed, int lod,
                                  ChargedFlameShape.Sink sink, int primary, int hot) {
        float current = expansionRadius(age, Math.min(1.15F, radius), radius);
        // fade is 1 at HOLD_END and 0 at REVEAL_END, the same curve as the shrink stage of
        // expansionRadius.
        float fade = 1F - smooth((age - HOLD_END) / (REVEAL_END - HOLD_END));
        sink.core(Vec3.f_82478_, current, primary, fade * 0.96F);
        sink.core(Vec3.f_82478_, current * 0.82F, hot, fade * 0.92F);
        // Three nested cores at 100%, 82% and 54% of the current radius; the innermost uses a
        // separate fixed color for NETHER.
        sink.core(Vec3.f_82478_, current * 0.54F, element == FlameKind.NETHER ? 0x10051D : 0xFFF5DF, fade);
        // Flash during the first 3 age units: its alpha falls linearly from 0.95 toward 0, and its
        // size never exceeds the impact radius.
        if (age < 3F) {
            float flash = age / 3F;
            sink.core(Vec3.f_82478_, Math.min(radius, 0.6F + radius * smooth(flash)), 0xFFFFFF, (1F - flash) * 0.95F);
        }

        // Counts scale with lod; at lod 2 the strands alone emit 20 × 12 × 2 = 480 lines, a large
        // share of the 1,200-line cap.
        int strands = lod >= 2 ? 20 : lod == 1 ? 14 : 8;
        int segments = lod >= 2 ? 12 : 8;
        // Strands turn with age, faster for THUNDER, and start from a seeded angle so different
        // impacts do not line up.
        double phase = age * (element == FlameKind.THUNDER ? 0.27 : 0.11) + unit(seed, 7) * TAU;
        for (int i = 0; i < strands; i++) {
            // Latitudes are asin of evenly spaced values in -0.91..0.91, which spaces strands by
            // equal surface area and keeps them off the poles; with 8 strands the first is
            // asin(-0.79625).
            double lat = Math.asin(-0.91 + 1.82 * (i + 0.5) / strands);
            Vec3 previous = null;
            for (int j = 0; j <= segments; j++) {
                double t = j / (double) segments;
                // Each strand sweeps 3 radians of longitude from its start, and the fixed step
                // times i staggers the starts of different strands.
                double lon = i * 2.39996 + phase + t * 3.0;
                double currentLat = lat + Math.sin(lon * 2.0 + i) * 0.12;
                // Points lie between 88% and 98% of the current radius, bulging out most at the
                // middle of the strand.
                double distance = current * (0.88 + 0.1 * Math.sin(t * Math.PI));
                Vec3 point = sphere(lon, currentLat, distance);
                // The first point of a strand only sets previous; segments begin at the second
                // point.
                if (previous != null) {
                    float alpha = fade * (0.35F + 0.55F * (float) Math.sin(t * Math.PI));
                    // Two passes per segment: a wide primary line that narrows to 35% width at the
                    // strand's end, with a thin hot line drawn over it.
                    sink.line(previous, point, Math.max(0.018F, current * 0.045F * (1F - (float) t * 0.65F)),
                            primary, alpha);
                    sink.line(previous, point, Math.max(0.009F, current * 0.008F), hot, alpha * 0.7F);
                }
                previous = point;
            }
        }

        int ringDetail = lod >= 2 ? 40 : 24;
        for (int wave = 0; wave < 3; wave++) {
            // Three shock waves start 0.65 apart and each lasts 9 age units; a wave is drawn only
            // while its progress is strictly between 0 and 1.
            float waveAge = Mth.m_14036_((age - wave * 0.65F) / 9F, 0F, 1F);
            if (waveAge > 0F && waveAge < 1F) {
                // A wave's radius approaches 1.3 times the impact radius, past the bound;
                // BoundedSink pulls those points back inside rather than dropping them, since they
                // stay within 2·radius+4.
                ring(sink, new Vec3(0, 0.05 + wave * 0.025, 0), radius * (0.05 + waveAge * 1.25),
                        phase * 0.1, 0.02, hot, Math.max(0.025F, radius * 0.008F), (1F - waveAge) * 0.78F, ringDetail);
            }
            // With each wave comes a ring on the sphere itself at 99% of the current radius,
            // tilted 0, 60 and 120 degrees for the three waves.
            if (current > 0.01)
                ring(sink, Vec3.f_82478_, current * 0.99, phase + wave, wave * Math.PI / 3, primary,
                        Math.max(0.014F, current * 0.01F), fade * 0.5F, ringDetail);
        }
    }

    /**
     * Rock fragments thrown out on arcs during the blast, coming down onto the crater floor by the
     * end of their flight.
     */
    private static void debris(float age, float radius, long seed, int lod, ChargedFlameShape.Sink sink, float intensity) {
        int count = lod >= 2 ? 18 : lod == 1 ? 12 : 6;
        for (int i = 0; i < count; i++) {
            // Each fragment has its own launch delay of up to 2, then covers its path over
            // REVEAL_END - 3 = 27 age units.
            float delay = (float) unit(seed, 100 + i) * 2F;
            float p = Mth.m_14036_((age - delay) / (REVEAL_END - 3F), 0F, 1F);
            double lon = unit(seed, 200 + i) * TAU;
            double horizontal = radius * (0.12 + p * (0.62 + unit(seed, 300 + i) * 0.5));
            // 4p(1 - p) is 0 at launch and landing and 1 at p = 0.5, so arc height peaks
            // mid-flight.
            double arc = radius * (0.15 + unit(seed, 400 + i) * 0.7) * 4 * p * (1 - p);
            // Adding the crater floor scaled by p moves a fragment from height 0 at launch down to
            // the bowl surface when it lands.
            Vec3 fragment = ground(lon, horizontal, arc + floor(radius, horizontal / radius) * p);
            float size = Math.min(0.85F, 0.08F + radius * (0.006F + 0.009F * (float) unit(seed, 500 + i)));
            // Fragments fade out over the last 7 units before REVEAL_END, on top of the global
            // intensity.
            float alpha = intensity * (1F - smooth((age - (REVEAL_END - 7F)) / 7F));
            int color = i % 3 == 0 ? 0x574434 : 0x373332;
            sink.core(fragment, size, color, alpha);
            // A short bar through each fragment, turning with age and as long as the fragment is
            // large, suggests spin.
            Vec3 spin = new Vec3(Math.cos(age * 0.5 + i), Math.sin(age * 0.37 + i), Math.sin(age * 0.5 + i))
                    .m_82490_(size);
            sink.line(fragment.m_82546_(spin), fragment.m_82549_(spin), size * 0.3F, 0x8D6D50, alpha * 0.75F);
            // A faint trail hangs below each fragment and grows longer as it falls.
            sink.line(fragment, fragment.m_82520_(0, -0.12 - p * radius * 0.12, 0), Math.max(0.02F, size * 0.2F),
                    0xAD8968, alpha * 0.32F);
        }
    }

    /**
     * Dust clouds that rise and fade in repeating loops, spreading outward during the reveal and
     * drifting near the rim afterwards.
     */
    private static void dust(FlameKind element, float age, float radius, long seed, int lod,
                             ChargedFlameShape.Sink sink, float intensity) {
        int count = lod >= 2 ? 18 : lod == 1 ? 12 : 7;
        int color = element == FlameKind.EARTH ? 0x68503E : element == FlameKind.NETHER ? 0x30283D : 0xA1876D;
        for (int i = 0; i < count; i++) {
            double lon = unit(seed, 1_000 + i) * TAU;
            // rise loops from 0 to 1 every 34 age units during the reveal and every 95 after it;
            // the seeded offset staggers the loops of different clouds.
            double rise = fraction(age / (age < REVEAL_END ? 34.0 : 95.0) + unit(seed, 1_100 + i));
            // During the reveal the reach grows from 25% toward 110% of the radius; afterwards it
            // follows rise, from 38% to 88%.
            double reach = radius * (age < REVEAL_END ? 0.25 + 0.85 * smooth(age / REVEAL_END) : 0.38 + 0.5 * rise);
            double drift = Math.sin(lon * 3 + age * 0.035) * radius * 0.025;
            // drift is a distance, so it is divided by the radius (at least 1) to use it as an
            // angle.
            Vec3 cloud = ground(lon + drift / Math.max(1F, radius), reach,
                    floor(radius, reach / radius) + 0.1 + rise * Math.min(1.8, radius * 0.1));
            // sin(rise·π) is 0 at both ends of a loop, so a cloud fades out before it wraps back
            // to the bottom.
            float alpha = intensity * (float) Math.sin(rise * Math.PI) * (age < REVEAL_END ? 0.32F : 0.11F);
            float size = Math.min(3.2F, 0.18F + radius * 0.035F + (float) rise * radius * 0.018F);
            sink.core(cloud, size, color, alpha);
            double capFlow = fraction(age / 117F + unit(seed, 1_200 + i));
            // In the aftermath, for the first 11% of each 117-unit loop, a smaller puff rolls down
            // from the rim at 84% of the radius.
            if (age > REVEAL_END && capFlow < 0.11) {
                Vec3 rolling = ground(lon, radius * 0.84,
                        floor(radius, 0.84) - capFlow * Math.min(3.0, radius * 0.15));
                sink.core(rolling, size * 0.65F, color, intensity * 0.18F * (float) Math.sin(capFlow / 0.11 * Math.PI));
            }
        }
    }

    /**
     * Smoke plumes at fixed seeded spots, each with several puffs climbing in a loop; speed,
     * opacity and color depend on the element.
     */
    private static void smoke(FlameKind element, float age, float radius, long seed, int lod,
                              ChargedFlameShape.Sink sink, float intensity) {
        int plumes = lod >= 2 ? 9 : lod == 1 ? 6 : 3;
        int levels = lod >= 2 ? 3 : 2;
        float speed = element == FlameKind.NETHER ? 0.003F : element == FlameKind.EARTH ? 0.006F : 0.012F;
        // SOLAR and WOOD smoke is nearly invisible at 0.025 opacity, and NETHER and EARTH smoke is
        // the densest.
        float opacity = element == FlameKind.NETHER ? 0.19F : element == FlameKind.EARTH ? 0.24F
                : element == FlameKind.SOLAR || element == FlameKind.WOOD ? 0.025F : 0.14F;
        int color = element == FlameKind.NETHER ? 0x130B20 : element == FlameKind.SOLAR ? 0xCDBA86 :
                element == FlameKind.WOOD ? 0x44634C : 0x252329;
        for (int plume = 0; plume < plumes; plume++) {
            double lon = unit(seed, 1_500 + plume) * TAU;
            double distance = radius * (0.18 + unit(seed, 1_600 + plume) * 0.58);
            for (int level = 0; level < levels; level++) {
                // Puffs of one plume are offset by 1/levels of a loop, so at lod 2 its three puffs
                // sit a third of a cycle apart.
                double p = fraction(age * speed + unit(seed, 1_700 + plume) + level / (double) levels);
                // NETHER smoke stays low and rises only radius × 0.05 at mid-loop; other kinds
                // climb linearly with p.
                double y = element == FlameKind.NETHER ? 0.15 + Math.sin(p * Math.PI) * radius * 0.05
                        : p * (0.75 + radius * 0.33);
                // Sideways sway grows with p, so higher puffs wander further.
                double sway = radius * p * 0.08;
                Vec3 cloud = ground(lon, distance, floor(radius, distance / radius) + y)
                        .m_82520_(Math.sin(age * 0.018 + plume) * sway, 0, Math.cos(age * 0.014 + plume) * sway);
                float size = Math.min(3.5F, 0.22F + radius * 0.025F + (float) p * radius * 0.045F);
                sink.core(cloud, size, color, intensity * opacity * (float) Math.sin(p * Math.PI));
            }
        }
    }

    /**
     * Per-element ground effects: a shared set of flickering flames, then one branch per kind.
     */
    private static void elemental(FlameKind element, float age, float radius, long seed, int lod,
                                  ChargedFlameShape.Sink sink, int primary, int hot, float intensity) {
        int fine = lod >= 2 ? 14 : lod == 1 ? 9 : 5;
        int steps = lod >= 2 ? 28 : 18;
        // scale sizes the element shapes; radius 20 gives 0.07 + 0.36 = 0.43.
        float scale = Math.min(1.35F, 0.07F + radius * 0.018F);
        // ignition is 0 at age 3 and 1 at age 15, so the ground flames come in after the flash.
        float ignition = smooth((age - 3F) / 12F);

        // Shared flames sit at seeded spots 12% to 79% of the radius out, raised by about half a
        // scale above the crater floor.
        for (int i = 0; i < fine; i++) {
            double lon = unit(seed, 2_000 + i) * TAU;
            double dist = radius * (0.12 + unit(seed, 2_100 + i) * 0.67);
            Vec3 base = ground(lon, dist, floor(radius, dist / radius) + scale * 0.45);
            float pulse = 0.65F + 0.35F * Mth.m_14031_(age * 0.18F + i * 2.7F);
            float fadeOut = intensity * ignition * pulse;
            sink.core(base, scale * 0.46F, hot, fadeOut * 0.32F);
            sink.line(base, base.m_82520_(Math.sin(lon + age * 0.07) * scale * 0.5, scale * (1.3 + pulse),
                    Math.cos(lon) * scale * 0.3), scale * 0.3F, primary, fadeOut * 0.68F);
        }

        // Kinds with no case below, CRIMSON among them, get cracks plus rising ember streaks.
        switch (element) {
            default -> {
                cracks(sink, radius, seed, age, fine, 0xFF842B, intensity * 0.64F, false);
                embers(sink, age, radius, seed, fine, hot, primary, intensity, false);
            }
            case EARTH -> {
                cracks(sink, radius, seed, age, fine, 0xFF7928, intensity * 0.62F, true);
                // Molten blobs bob in 98-unit loops, 10% to 44% of the radius from the center.
                for (int i = 0; i < fine; i++) {
                    double p = fraction(age / 98.0 + unit(seed, 2_500 + i));
                    double lon = i * 2.39996;
                    double reach = radius * (0.1 + unit(seed, 2_600 + i) * 0.34);
                    Vec3 molten = ground(lon, reach, floor(radius, reach / radius)
                            + Math.sin(p * Math.PI) * scale * 1.2);
                    // Lava cools from bright orange towards dark rock over the whole lifetime
                    int cooling = ChargedFlameShape.mix(0xFFB23D, 0x2A1412, smooth(age / EXPIRE));
                    sink.core(molten, scale * (0.28F + 0.3F * (float) Math.sin(p * Math.PI)), cooling,
                            intensity * 0.7F);
                    // For p below 0.14 at the start of each loop, a spurt climbs to twice scale
                    // while fading out.
                    if (p < 0.14) {
                        sink.line(molten, molten.m_82520_(0, scale * 2F * p / 0.14, 0), scale * 0.15F,
                                0xFF6628, intensity * (1F - (float) p / 0.14F));
                    }
                }
            }
            case NETHER -> {
                cracks(sink, radius, seed, age, fine, 0xA66AFF, intensity * 0.48F, false);
                for (int i = 0; i < fine; i++) {
                    // Wisps spiral inward over a 145-unit loop: reach falls from 86% to 14% of the
                    // radius while lon turns 4 radians.
                    double p = fraction(age / 145.0 + unit(seed, 4_500 + i));
                    double lon = i * 2.39996 - p * 4;
                    double reach = radius * (0.86 - p * 0.72);
                    Vec3 wisp = ground(lon, reach, floor(radius, reach / radius)
                            + Math.sin(p * Math.PI) * (1 + radius * 0.13));
                    float alpha = intensity * (float) Math.sin(p * Math.PI);
                    sink.core(wisp, scale * 0.32F, 0xCCADEA, alpha * 0.35F);
                    sink.line(wisp, wisp.m_82520_(Math.sin(lon) * scale, -scale * 1.5, Math.cos(lon) * scale),
                            scale * 0.2F, 0x7660AF, alpha * 0.48F);
                    sink.line(wisp.m_82520_(0, -0.2, 0), wisp.m_82490_(0.97).m_82520_(0, -0.2, 0), 0.014F,
                            0xA391B3, alpha * 0.55F);
                }
            }
            case SOLAR -> {
                // A sun core sits just above the bowl's lowest point, floor(radius, 0), with three
                // rings around it turning in alternate directions.
                Vec3 sun = new Vec3(0, floor(radius, 0) + scale, 0);
                sink.core(sun, Math.min(2F, scale * 1.3F), 0xFFF2B8, intensity * 0.78F);
                for (int ring = 0; ring < 3; ring++) {
                    ring(sink, sun, radius * (0.17 + ring * 0.095), age * 0.018 * (ring % 2 == 0 ? 1 : -1),
                            0.06, 0xFFDC83, Math.max(0.015F, radius * 0.0014F), intensity * (0.56F - ring * 0.12F),
                            steps);
                }
                for (int i = 0; i < fine; i++) {
                    // Rays are evenly spaced around the circle and rotated as a group by one
                    // seeded angle.
                    double lon = i * TAU / fine + unit(seed, 4_000) * TAU;
                    Vec3 inner = ground(lon, radius * 0.18, floor(radius, 0.18) + 0.1);
                    Vec3 outer = ground(lon, radius * 0.7, floor(radius, 0.7) + 0.1);
                    sink.line(inner, outer, Math.max(0.015F, radius * 0.0015F), hot, intensity * 0.45F);
                    // Each ray fires a vertical beam up to 18 tall during a 9-unit window every 83
                    // units, staggered by 7 per ray.
                    float orbit = pulse(age, 83, i * 7, 9);
                    sink.line(outer, outer.m_82520_(0, Math.min(18, radius * 0.4), 0), Math.max(0.018F, radius * 0.0018F),
                            0xFFF8D2, intensity * orbit * 0.5F);
                }
            }
            case WOOD -> {
                // Leaves rise and swirl in 126-unit loops, alternating between a fixed color and
                // primary.
                for (int i = 0; i < fine; i++) {
                    double p = fraction(age / 126.0 + unit(seed, 3_000 + i));
                    double lon = i * 2.39996 + p * 3;
                    double reach = radius * (0.24 + unit(seed, 3_100 + i) * 0.54);
                    Vec3 leaf = ground(lon, reach, floor(radius, reach / radius) + p * (1.2 + radius * 0.18));
                    sink.leaf(leaf, new Vec3(-Math.sin(lon), 0.7, Math.cos(lon)), scale * 0.7F,
                            i % 2 == 0 ? 0xB5F6A7 : primary, intensity * (float) Math.sin(p * Math.PI) * 0.7F);
                    // After the reveal each leaf also grows a 6-segment vine outward that fades in
                    // over 50 units, with small leaves at j 0, 3 and 6.
                    if (age > REVEAL_END) {
                        Vec3 previous = null;
                        for (int j = 0; j <= 6; j++) {
                            double twist = lon + j * 0.13;
                            double distance = reach + j * radius * 0.013;
                            Vec3 vine = ground(twist, distance, floor(radius, distance / radius) + 0.1);
                            if (previous != null)
                                sink.line(previous, vine, Math.max(0.015F, radius * 0.0015F), primary,
                                        intensity * 0.45F * smooth((age - REVEAL_END) / 50));
                            if (j % 3 == 0)
                                sink.leaf(vine, new Vec3(Math.cos(twist), 0.25, Math.sin(twist)), scale * 0.42F,
                                        0xC4FFAD, intensity * 0.38F);
                            previous = vine;
                        }
                    }
                }
            }
            case THUNDER -> {
                cracks(sink, radius, seed, age, fine, 0x97B9FF, intensity * 0.7F, true);
                // Each arc flashes for 7 units in a period of 47, 58, 69 or 80 chosen by i % 4,
                // staggered by 9 per arc.
                for (int i = 0; i < fine; i++) {
                    double lon = unit(seed, 5_000 + i) * TAU;
                    double distance = radius * (0.22 + unit(seed, 5_100 + i) * 0.56);
                    Vec3 from = ground(lon, distance, floor(radius, distance / radius) + 0.25);
                    Vec3 to = from.m_82520_(Math.cos(lon + 1) * scale * 3, scale * (0.3 + unit(seed, 5_200 + i)),
                            Math.sin(lon + 1) * scale * 3);
                    float alpha = pulse(age, 47 + i % 4 * 11, i * 9, 7);
                    bolt(sink, from, to, seed + i, age, Math.max(0.012F, scale * 0.025F), hot, intensity * alpha, 7);
                    sink.core(from.m_82520_(0, scale, 0), scale * 0.16F, hot, intensity * alpha * 0.6F);
                }
                // A large discharge every 104 units at a seeded offset, lasting 6, jumps between
                // two fixed points at 72% of the radius.
                float grandDischarge = pulse(age, 104, unit(seed, 5_300) * 104, 6);
                if (grandDischarge > 0F) {
                    Vec3 a = ground(0.3, radius * 0.72, floor(radius, 0.72) + 0.5);
                    Vec3 b = ground(3.441592653589793, radius * 0.72, floor(radius, 0.72) + 0.5);
                    bolt(sink, a, b, seed, age, Math.max(0.018F, radius * 0.002F), 0xDDEBFF,
                            intensity * grandDischarge * 0.65F, 15);
                }
            }
            case DRAGON -> {
                // endAura is the full intensity up to AFTERMATH_END, then keeps a share that drops
                // to 35% by EXPIRE.
                float endAura = intensity * (1F - 0.65F * smooth((age - AFTERMATH_END) / (EXPIRE - AFTERMATH_END)));
                for (int coil = 0; coil < 2; coil++) {
                    Vec3 previous = null;
                    Vec3 headDragon = null;
                    // Two coils half a turn apart, each a body spiralling outward from 28% to 65%
                    // of the radius; its last point becomes the head.
                    for (int i = 0; i <= steps; i++) {
                        double t = i / (double) steps;
                        double lon = t * TAU * 1.2 + age * 0.035 + coil * Math.PI;
                        double reach = radius * (0.28 + t * 0.37);
                        double y = floor(radius, reach / radius) + scale
                                + Math.sin(t * TAU + age * 0.04) * scale * 1.4;
                        Vec3 body = ground(lon, reach, y);
                        if (previous != null) {
                            sink.line(previous, body, scale * (0.12F + 0.38F * (float) t),
                                    i % 3 == 0 ? 0xFFD17A : primary, endAura * 0.73F);
                        }
                        if (i % 4 == 0) sink.leaf(body, new Vec3(Math.cos(lon), 0.2, Math.sin(lon)),
                                scale * 0.65F, 0xF9BF5A, endAura * 0.65F);
                        previous = body;
                        // The loop runs at least 19 times, so headDragon is set before the head
                        // and horns use it.
                        headDragon = body;
                    }
                    sink.core(headDragon, scale * 0.72F, 0xFFB651, endAura * 0.55F);
                    // horn takes -1 and 1, mirroring a horn and a whisker on each side of the head
                    // along x.
                    for (int horn = -1; horn <= 1; horn += 2) {
                        Vec3 root = headDragon.m_82520_(horn * scale * 0.4, scale * 0.35, 0);
                        sink.line(root, root.m_82520_(horn * scale * 0.4, scale * 0.8, -scale * 0.5),
                                scale * 0.06F, hot, endAura * 0.8F);
                        sink.line(headDragon, headDragon.m_82520_(horn * scale * 1.4, scale * 0.05, scale * 0.5),
                                scale * 0.025F, 0xFFD992, endAura * 0.55F);
                    }
                }
                embers(sink, age, radius, seed, fine, 0xFFD47A, primary, intensity, true);
            }
            case HEAVENLY -> {
                cracks(sink, radius, seed, age, fine, 0xCB8FFF, intensity * 0.55F, true);
                // Three rings a third of a 110-unit loop apart drift outward from 13% to 82% of
                // the radius, fading as they go and following the bowl's height.
                for (int formation = 0; formation < 3; formation++) {
                    float p = (float) fraction(age / 110.0 + formation / 3.0);
                    ring(sink, new Vec3(0, floor(radius, p * 0.8) + 0.15, 0), radius * (0.13 + p * 0.69),
                            age * 0.014 * (formation % 2 == 0 ? 1 : -1), 0.025,
                            formation % 2 == 0 ? primary : 0xEED49A, Math.max(0.012F, radius * 0.0013F),
                            intensity * (1F - p) * 0.4F, steps);
                }
                for (int i = 0; i < fine; i++) {
                    double p = fraction(age / 153.0 + unit(seed, 6_000 + i));
                    double lon = i * 2.39996 + age * 0.007;
                    double reach = radius * (0.2 + unit(seed, 6_100 + i) * 0.63);
                    Vec3 star = ground(lon, reach, floor(radius, reach / radius) + p * (1 + radius * 0.28));
                    float size = scale * (0.22F + 0.12F * Mth.m_14031_(age * 0.08F + i));
                    float alpha = intensity * (float) Math.sin(p * Math.PI) * 0.8F;
                    star(sink, star, size, i % 2 == 0 ? 0xFFDEAA : hot, alpha);
                }
                // A vertical beam from the bowl's lowest point shows for 9 units every 123, at
                // most 35 tall.
                float intercession = pulse(age, 123, unit(seed, 6_200) * 123, 9);
                Vec3 sky = new Vec3(0, floor(radius, 0) + 0.2, 0);
                sink.line(sky, sky.m_82520_(0, Math.min(35, radius * 0.95), 0), Math.max(0.025F, scale * 0.24F),
                        0xCD9AFF, intensity * intercession * 0.28F);
            }
        }
    }

    /**
     * Radial cracks in 5 jittered segments from 8% to 75.5% of the radius, just above the crater
     * floor; forked adds side branches at j 2 and 4.
     */
    private static void cracks(ChargedFlameShape.Sink sink, float radius, long seed, float age, int count,
                               int color, float intensity, boolean forked) {
        for (int i = 0; i < count; i++) {
            double lon = unit(seed, 7_000 + i) * TAU;
            Vec3 previous = null;
            float pulse = intensity * (0.76F + 0.24F * Mth.m_14031_(age * 0.025F + i));
            for (int j = 0; j <= 5; j++) {
                double distance = radius * (0.08 + j * 0.135);
                // Each point strays up to ±0.12 radians from the crack's seeded angle.
                double jittered = lon + (unit(seed, 7_100 + i * 7 + j) - 0.5) * 0.24;
                Vec3 point = ground(jittered, distance,
                        floor(radius, distance / radius) + 0.07);
                if (previous != null)
                    sink.line(previous, point, Math.max(0.01F, radius * 0.0022F), color, pulse);
                if (forked && j > 1 && j % 2 == 0) {
                    Vec3 branch = ground(jittered + (j % 3 == 0 ? 0.14 : -0.14), distance + radius * 0.11,
                            floor(radius, distance / radius + 0.11) + 0.07);
                    sink.line(point, branch, Math.max(0.009F, radius * 0.0014F), color, pulse * 0.6F);
                }
                previous = point;
            }
        }
    }

    /**
     * Embers rise in 88-unit loops; ribbonLike draws them as leaves in alternating colors instead
     * of short upward streaks.
     */
    private static void embers(ChargedFlameShape.Sink sink, float age, float radius, long seed, int count,
                               int hot, int cool, float intensity, boolean ribbonLike) {
        for (int i = 0; i < count; i++) {
            double p = fraction(age / 88.0 + unit(seed, 8_000 + i));
            double lon = i * 2.39996 + p * 0.5;
            double reach = radius * (0.2 + unit(seed, 8_100 + i) * 0.57);
            Vec3 ember = ground(lon, reach, floor(radius, reach / radius) + p * (1.2 + radius * 0.2));
            float alpha = intensity * (float) Math.sin(p * Math.PI);
            float size = Math.min(0.65F, 0.035F + radius * 0.007F);
            if (ribbonLike) sink.leaf(ember, new Vec3(Math.cos(lon), 0.45, Math.sin(lon)),
                    size, i % 2 == 0 ? hot : cool, alpha * 0.72F);
            else sink.line(ember, ember.m_82520_(0.03 * Math.sin(lon), 0.1 + p * 0.16, 0.03 * Math.cos(lon)),
                    size * 0.22F, hot, alpha * 0.86F);
            // Every 139 units, staggered by 17 per ember, a brief flare rises from the ember's
            // ground spot for 8 units.
            float reignite = pulse(age, 139, i * 17, 8);
            Vec3 base = ground(lon, reach, floor(radius, reach / radius) + 0.1);
            sink.line(base, base.m_82520_(0, size * 4, 0), size * 0.65F, cool, intensity * reignite * 0.6F);
        }
    }

    /**
     * Jagged lightning from one point to another as segmentCount lines, pushed sideways and
     * slightly upward.
     */
    private static void bolt(ChargedFlameShape.Sink sink, Vec3 from, Vec3 to, long seed, float age,
                             float width, int color, float alpha, int segmentCount) {
        Vec3 axis = to.m_82546_(from);
        Vec3 side = axis.m_82537_(new Vec3(0, 1, 0));
        // For a vertical axis the cross product with up is near zero, so a fixed x side is used
        // instead.
        if (side.m_82556_() < 1.0E-3) side = new Vec3(1, 0, 0);
        side = side.m_82541_();
        // Largest sideways push is 8% of the bolt length, capped at 1.7.
        double distance = Math.min(1.7, axis.m_82553_() * 0.08);
        Vec3 previous = from;
        for (int i = 1; i <= segmentCount; i++) {
            double t = i / (double) segmentCount;
            // The salt uses floor(age / 2), so the jagged shape changes every 2 age units and not
            // every frame; sin(tπ) shrinks the push toward both ends.
            double jitter = (unit(seed, (long) Math.floor(age / 2) * 31L + i) - 0.5)
                    * distance * Math.sin(t * Math.PI);
            Vec3 point = from.m_165921_(to, t).m_82549_(side.m_82490_(jitter)).m_82520_(0, jitter * 0.35, 0);
            sink.line(previous, point, width, color, alpha);
            previous = point;
        }
    }

    /**
     * Circle of segmentCount lines about center; tilt leans it about the x axis (0 is flat in the
     * x-z plane), and rotation only moves where the segments start.
     */
    private static void ring(ChargedFlameShape.Sink sink, Vec3 center, double radius, double rotation, double tilt,
                             int color, float width, float alpha, int segmentCount) {
        Vec3 previous = null;
        for (int i = 0; i <= segmentCount; i++) {
            double a = rotation + i * TAU / segmentCount;
            Vec3 point = center.m_82520_(Math.cos(a) * radius, Math.sin(a) * radius * Math.sin(tilt),
                    Math.sin(a) * radius * Math.cos(tilt));
            if (previous != null) sink.line(previous, point, width, color, alpha);
            previous = point;
        }
    }

    /**
     * Three crossed bars along the axes; the z bar is thinner and dimmer than the other two.
     */
    private static void star(ChargedFlameShape.Sink sink, Vec3 center, float size, int color, float alpha) {
        sink.line(center.m_82520_(-size, 0, 0), center.m_82520_(size, 0, 0), size * 0.12F, color, alpha);
        sink.line(center.m_82520_(0, -size, 0), center.m_82520_(0, size, 0), size * 0.12F, color, alpha);
        sink.line(center.m_82520_(0, 0, -size), center.m_82520_(0, 0, size), size * 0.1F, color, alpha * 0.65F);
    }

    /**
     * Spherical coordinates with y up: lat is elevation and lon turns in the x-z plane.
     */
    private static Vec3 sphere(double lon, double lat, double radius) {
        return new Vec3(Math.cos(lon) * Math.cos(lat) * radius, Math.sin(lat) * radius,
                Math.sin(lon) * Math.cos(lat) * radius);
    }

    /**
     * Polar position in the x-z plane at a given height.
     */
    private static Vec3 ground(double lon, double horizontal, double y) {
        return new Vec3(Math.cos(lon) * horizontal, y, Math.sin(lon) * horizontal);
    }

    /**
     * Height of the bowl-shaped crater: -radius + 0.35 at the center and 0.35 at the rim; radius
     * 10 at normalized distance 0.6 gives -10 × 0.8 + 0.35 = -7.65.
     */
    private static double floor(float radius, double normalizedHorizontal) {
        double clamped = Mth.m_14008_(normalizedHorizontal, 0, 1);
        return -radius * Math.sqrt(Math.max(0, 1.0 - clamped * clamped)) + 0.35;
    }

    /**
     * Short hump in a repeating period: age 50, period 47, offset 0, duration 7 gives phase 3, so
     * sin(3π/7) ≈ 0.975; a phase of 7 or more gives 0.
     */
    private static float pulse(float age, double period, double offset, double duration) {
        double phase = fraction((age + offset) / period) * period;
        return phase >= duration ? 0F : (float) Math.sin(phase / duration * Math.PI);
    }

    /**
     * Smoothstep curve: 0.25 maps to 0.15625 and 0.5 to 0.5, flat at both ends.
     */
    private static float smooth(float t) {
        float value = Mth.m_14036_(t, 0F, 1F);
        return value * value * (3F - 2F * value);
    }

    /**
     * Fractional part that stays non-negative, so -0.25 gives 0.75; the looping animations use it.
     */
    private static double fraction(double value) {
        return value - Math.floor(value);
    }

    /**
     * Hashes seed and salt into a double in [0,1) built from the top 53 bits; each feature draws
     * from its own salt range, so different features get different values from the same seed.
     */
    private static double unit(long seed, long salt) {
        long value = seed + salt * 0x9E3779B97F4A7C15L;
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return ((value ^ (value >>> 31)) >>> 11) * (1.0 / (1L << 53));
    }

    /**
     * Non-finite, zero or negative radii become 0, which callers treat as nothing to draw.
     */
    private static float validRadius(float radius) {
        return Float.isFinite(radius) && radius > 0F ? Math.min(MAX_TARGET_RADIUS, radius) : 0F;
    }

    /** Pulls a point inward so that it, plus the given padding, stays inside the radius. */
    public static Vec3 fitWithinRadius(Vec3 point, float targetEpsilon, float targetRadius) {
        // A null or non-finite point, or a non-finite padding, maps to Vec3.f_82478_.
        if (point == null || !Double.isFinite(point.m_82556_()) || !Float.isFinite(targetEpsilon))
            return Vec3.f_82478_;
        // Allowed distance is the valid radius minus the padding, never below 0: radius 10 with
        // padding 0.5 allows 9.5, so a point at distance 19 is scaled by 0.5.
        double limit = Math.max(0F, validRadius(targetRadius) - Math.max(0F, targetEpsilon));
        double length = point.m_82553_();
        return length > limit ? point.m_82490_(limit / length) : point;
    }

    /**
     * Gives other callers the same caps and bounds that emit uses; each call starts with fresh
     * counters.
     */
    public static ChargedFlameShape.Sink withinRadius(ChargedFlameShape.Sink sink, float targetRadius) {
        return new BoundedSink(sink, validRadius(targetRadius));
    }

    /**
     * Checks and clamps every primitive before forwarding it to target, and counts what it
     * forwards.
     */
    private static final class BoundedSink implements ChargedFlameShape.Sink {
        private final ChargedFlameShape.Sink target;
        /**
         * Squared outer reach: radius 10 gives (20 + 4)² = 576.
         */
        private final double reachSquared;
        private final float outerRadius;
        /**
         * Forwarded primitives so far, compared with MAX_LINES, MAX_CORES and MAX_LEAVES.
         */
        private int lines;
        private int cores;
        private int leaves;

        BoundedSink(ChargedFlameShape.Sink target, float outerRadius) {
            this.target = target;
            this.outerRadius = outerRadius;
            this.reachSquared = Math.pow(outerRadius * 2F + 4F, 2);
        }

        /**
         * Points farther than 2·radius+4 are rejected outright, not pulled in.
         */
        private boolean finite(Vec3 point) {
            return point != null && Double.isFinite(point.m_82556_()) && point.m_82556_() <= reachSquared;
        }

        /**
         * A zero outer radius or a non-finite alpha gives 0, which makes every caller drop the
         * primitive.
         */
        private float opacity(float alpha) {
            return outerRadius <= 0F || !Float.isFinite(alpha) ? 0F : Mth.m_14036_(alpha, 0F, 1F);
        }

        @Override
        public void line(Vec3 a, Vec3 b, float width, int rgb, float alpha) {
            float visible = opacity(alpha);
            // Only forwarded lines count toward the cap; rejected ones do not use it up.
            if (lines >= MAX_LINES || !finite(a) || !finite(b) || !Float.isFinite(width)
                    || width <= 0F || visible <= 0F) return;
            lines++;
            // Width is capped at 3 and at the radius, then used as padding so a thick line's edge
            // stays inside.
            width = Math.min(outerRadius, Math.min(3F, width));
            // rgb is masked to 24 bits, dropping any alpha byte before it reaches target.
            target.line(fitWithinRadius(a, width, outerRadius), fitWithinRadius(b, width, outerRadius),
                    width, rgb & 0xFFFFFF, visible);
        }

        @Override
        public void core(Vec3 center, float radius, int rgb, float alpha) {
            float visible = opacity(alpha);
            if (cores >= MAX_CORES || !finite(center) || !Float.isFinite(radius)
                    || radius <= 0F || visible <= 0F) return;
            cores++;
            // Core radii are capped only by the outer radius, not also at 3 as lines and leaves
            // are.
            radius = Math.min(outerRadius, radius);
            target.core(fitWithinRadius(center, radius, outerRadius), radius, rgb & 0xFFFFFF, visible);
        }

        @Override
        public void leaf(Vec3 center, Vec3 direction, float radius, int rgb, float alpha) {
            float visible = opacity(alpha);
            // direction must also pass finite, but it is forwarded unchanged.
            if (leaves >= MAX_LEAVES || !finite(center) || !finite(direction) || !Float.isFinite(radius)
                    || radius <= 0F || visible <= 0F) return;
            leaves++;
            radius = Math.min(outerRadius, Math.min(3F, radius));
            target.leaf(fitWithinRadius(center, radius, outerRadius), direction, radius, rgb & 0xFFFFFF, visible);
        }
    }
}
