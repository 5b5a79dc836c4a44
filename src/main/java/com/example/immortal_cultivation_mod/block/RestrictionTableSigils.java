/*
 * Computes, from a seed, a slot and an animation time, where each of five sigils floats around the
 * table and which artwork it shows. It keeps no state, so the same inputs always give the same
 * pose.
 */
package com.example.immortal_cultivation_mod.block;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Shared deterministic geometry and symbol assignment for the floating sigils. */
public final class RestrictionTableSigils {
    public static final List<String> ARTWORK = List.of("armor_breaking", "qi_storage",
        "sharpness", "spirit_devouring", "spirit_gathering", "sturdy", "swift_flight");
    public static final int COUNT = 5;
    public static final double RADIUS = 0.84D;
    public static final float HALF_SIZE = 0.19F;

    private RestrictionTableSigils() {}

    public static Pose sample(long seed, int slot, double animationTicks) {
        if (slot < 0 || slot >= COUNT) throw new IllegalArgumentException("Invalid sigil slot");
        // The top 53 bits of the mixed seed scale into a phase in [0, 2π), giving each table its
        // own starting rotation.
        double phase = (mix(seed) >>> 11) * (Math.PI * 2.0D * 0x1.0p-53D);
        // Slots are spaced 72 degrees apart and the ring turns once every 400 ticks.
        double angle = phase + Math.PI * 2.0D * slot / COUNT
            + animationTicks * Math.PI * 2.0D / 400.0D;
        double cosine = Math.cos(angle);
        double westSine = Math.sin(angle);
        // Each sigil bobs 0.05 around a height of 1.03 with a 200-tick period, offset per slot.
        double y = 1.03D + 0.05D * Math.sin(animationTicks * Math.PI * 2.0D / 200.0D
            + Math.PI * 2.0D * slot / COUNT);
        // Artwork is hashed per slot, and floorMod keeps the index non-negative; two slots may
        // show the same artwork.
        int texture = Math.floorMod(mix(seed + slot * -0x61c8864680b583ebL), ARTWORK.size());
        Vec3 center = new Vec3(0.5D + cosine * RADIUS, y, 0.5D + westSine * RADIUS);
        Vec3 right = new Vec3(-westSine, 0.0D, cosine);
        // The normal points at (0.5, 0.86, 0.5), so every sigil faces that point while its tangent
        // follows the orbit.
        Vec3 toOrb = new Vec3(0.5D, 0.86D, 0.5D).m_82546_(center).m_82541_();
        Vec3 forward = toOrb.m_82537_(right).m_82541_();
        return new Pose(center, right, forward, toOrb, texture);
    }

    private static long mix(long value) {
        value = (value ^ value >>> 30) * -0x40a7b892e31b1a47L;
        value = (value ^ value >>> 27) * -0x6b2fb644ecceee15L;
        return value ^ value >>> 31;
    }

    /** World-space basis and texture index for one sigil. */
    public record Pose(Vec3 center, Vec3 tangent, Vec3 up, Vec3 inwardNormal, int textureIndex) {}
}
