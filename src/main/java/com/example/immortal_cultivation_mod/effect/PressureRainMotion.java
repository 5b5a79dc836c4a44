/*
 * Advances a falling drop by one tick. A held drop stays still and its velocity resets to 0. A
 * free drop gains 0.035 downward speed per tick up to a cap of 0.7, so starting from rest it hits
 * the cap after 20 ticks.
 */
package com.example.immortal_cultivation_mod.effect;

import net.minecraft.world.phys.Vec3;

public final class PressureRainMotion {
    private PressureRainMotion() {
    }

    public record Step(Vec3 position, double velocity) {
    }

    public static Step advance(Vec3 current, double velocity, boolean heldByPressure) {
        if (heldByPressure) {
            return new Step(current, 0.0);
        }
        double nextVelocity = Math.max(-0.7, velocity - 0.035);
        return new Step(current.m_82520_(0.0, nextVelocity, 0.0), nextVelocity);
    }
}
