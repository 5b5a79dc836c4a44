package com.example.immortal_cultivation_mod.entity;

/**
 * Size, damage and impact rules of asteroids. A size factor of 1 is a 4-block rock; sizes run
 * from just above 0 up to 5.
 */
public final class AsteroidMechanics {
    public static final float MIN_SIZE = 0.001F;
    public static final float MAX_SIZE = 5.0F;
    public static final float BLOCKS_PER_SIZE = 4.0F;
    public static final double DAMAGING_SPEED = 8.0D;

    private AsteroidMechanics() {
    }

    public static float clampActiveSize(float size) {
        // NaN becomes size 1. Anything else is clamped, so size 10 acts as 5, a 20-block rock.
        if (Float.isNaN(size)) return 1.0F;
        return Math.max(MIN_SIZE, Math.min(MAX_SIZE, size));
    }

    public static float diameter(float size) {
        return clampActiveSize(size) * BLOCKS_PER_SIZE;
    }

    /** Damage needed to knock the rock into fast motion: 16 at size 1, more for bigger rocks. */
    public static float strongHitThreshold(float size) {
        // Example: size 5 needs 48 damage.
        return 8.0F + 8.0F * clampActiveSize(size);
    }

    public static boolean isStrongHit(float amount, float size) {
        return amount >= strongHitThreshold(size);
    }

    /** Every 100 damage takes one size unit off. */
    public static float sizeLost(float amount) {
        // Negative damage takes nothing off. 250 damage takes off 2.5 size units.
        return Math.max(0.0F, amount) / 100.0F;
    }

    public static double blocksPerSecond(double blocksPerTick) {
        // 20 ticks per second.
        return blocksPerTick * 20.0D;
    }

    /** The normal drift of 5 blocks per second is harmless; only rocks sent flying hurt. */
    public static boolean isDamagingImpact(double blocksPerSecond) {
        return blocksPerSecond >= DAMAGING_SPEED;
    }

    public static float collisionDamage(double blocksPerSecond) {
        // There is no ramp: 7.9 blocks per second does 0 damage and 8 does 12.
        return isDamagingImpact(blocksPerSecond) ? (float) (blocksPerSecond * 1.5D) : 0.0F;
    }
}
