/*
 * Derives a face colour and opacity from the flame kind, a block position and a seed. Both use the
 * same hash of the 4x4x4 block region around the position, so all faces in one region share the
 * colour variant and base opacity. The colour picks one of three RGB values per kind. The opacity
 * combines that regional variation with a fade-in and a fade-out over age, up to DURATION.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;

import net.minecraft.core.BlockPos;

/** Deterministic translucent tint used by aftermath faces. */
public final class FlameAftermathStyle {
    public static final int DURATION = 600;

    /** A small stable family chosen in 4-block regions keeps adjacent faces related without pattern. */
    public static int color(FlameKind kind, BlockPos pos, long seed) {
        // floorMod keeps the variant in 0..2 even for negative hashes, which matches the three
        // entries in every palette.
        int variant = Math.floorMod(FlameCraterShape.mix(seed ^ region(pos)), 3);
        int[] palette = switch (kind) {
            case MORTAL -> new int[] {0x302728, 0x51403b, 0x75513b};
            case CRIMSON -> new int[] {0x62281c, 0xa64021, 0xd7752e};
            case EARTH -> new int[] {0x54372b, 0x91603a, 0xbd7735};
            case WOOD -> new int[] {0x254c38, 0x36765b, 0x779e69};
            case SOLAR -> new int[] {0xa38545, 0xd1ab56, 0xefe0a4};
            case NETHER -> new int[] {0x281c3f, 0x46305f, 0x6f5487};
            case THUNDER -> new int[] {0x303349, 0x526182, 0x7892bd};
            case DRAGON -> new int[] {0x782727, 0xb64629, 0xd09c44};
            case HEAVENLY -> new int[] {0x655083, 0x9f79bb, 0xd0badd};
        };
        return palette[variant];
    }

    /** Opacity has a brief exposure, long plateau and cubic terminal fade. */
    public static float opacity(float age, BlockPos pos, long seed) {
        // Opacity is zero at or before age 8, at or past DURATION, and for NaN or infinite age.
        if (!Float.isFinite(age) || age <= 8f || age >= DURATION) return 0f;
        // Opacity rises linearly over 12 units: age 14 gives 0.5, and it is full from age 20.
        float growth = GameApi.clamp((age - 8f) / 12f, 0f, 1f);
        // The fade covers the last 200 units and is clamped to 1 until age 400; age 500 gives
        // factor 0.5, which the smoothstep on the next line turns into 0.5*0.5*(3-1)=0.5.
        float decayFactor = GameApi.clamp((DURATION - age) / 200f, 0f, 1f);
        float decay = decayFactor * decayFactor * (3f - 2f * decayFactor);
        // The top 24 bits of the regional hash are scaled so that variation runs from 0.38 to
        // about 0.64.
        float variation = 0.38f + (FlameCraterShape.mix(seed ^ region(pos)) >>> 40) * 1.5497207e-08f;
        return variation * growth * decay;
    }

    private static long region(BlockPos pos) {
        final int width = 4;
        // Floored division by 4 puts coordinates -1..-4 in region -1; the three region coordinates
        // are then packed into one long for hashing.
        return BlockPos.m_121882_(Math.floorDiv(pos.m_123341_(), width), Math.floorDiv(pos.m_123342_(), width),
                Math.floorDiv(pos.m_123343_(), width));
    }

    private FlameAftermathStyle() {}
}
