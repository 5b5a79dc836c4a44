/*
 * Turns an anchor's motion into pitch and roll. advance measures velocity from the anchor's
 * displacement and smooths it. It takes the acceleration from that and drives a damped spring per
 * angle toward a target set by the acceleration. State carries between calls, so advance needs
 * repeated calls with increasing times.
 */
package com.example.immortal_cultivation_mod.physics;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;

import net.minecraft.world.phys.Vec3;

/** Damped pendulum that realizes whole-body inertia as a bounded lantern tilt. */
public final class LanternSwing {
    public static final double MAX_ANGLE = 32.0;

    private Vec3 anchor;
    private Vec3 velocity = Vec3.f_82478_;
    private double time;
    private double pitch;
    private double roll;
    private double pitchSpeed;
    private double rollSpeed;

    public double pitch() {
        return pitch;
    }

    public double roll() {
        return roll;
    }

    public void advance(double currentTime, Vec3 currentAnchor, Vec3 rightReference, Vec3 forward) {
        double elapsed = currentTime - time;
        // The first call, time going backwards, a gap over 0.25 or an anchor jump over 4 (squared
        // 16) zero the swing instead of kicking it.
        if (anchor == null
                || elapsed < 0.0
                || elapsed > 0.25
                || currentAnchor.m_82557_(anchor) > 16.0) {
            anchor = currentAnchor;
            velocity = Vec3.f_82478_;
            time = currentTime;
            pitch = roll = pitchSpeed = rollSpeed = 0.0;
            return;
        }
        if (elapsed <= 1.0e-6) {
            return;
        }

        Vec3 measuredVelocity = currentAnchor.m_82546_(anchor).m_82490_(1.0 / elapsed);
        // Smoothing at rate 12: a 0.05 gap blends in 1 - e^-0.6, about 45 percent, of the new
        // measurement.
        Vec3 smoothedVelocity = velocity.m_165921_(measuredVelocity, 1.0 - Math.exp(-12.0 * elapsed));
        Vec3 acceleration = smoothedVelocity.m_82546_(velocity).m_82490_(1.0 / elapsed);
        // Opposite acceleration leans the weight away like a real pendulum.
        double targetPitch = GameApi.clamp(-acceleration.m_82526_(forward) * 2.6, -24.0, 24.0);
        double targetRoll = GameApi.clamp(acceleration.m_82526_(rightReference) * 2.6, -24.0, 24.0);

        // A 0.05 gap runs 6 substeps of 1/120, so each spring update covers at most 1/120.
        int steps = Math.max(1, (int) Math.ceil(elapsed * 120.0));
        double step = elapsed / steps;
        double stiffness = 32.0;
        double damping = 4.8;
        for (int i = 0; i < steps; i++) {
            pitchSpeed += ((targetPitch - pitch) * stiffness - damping * pitchSpeed) * step;
            rollSpeed += ((targetRoll - roll) * stiffness - damping * rollSpeed) * step;
            pitch = GameApi.clamp(pitch + pitchSpeed * step, -MAX_ANGLE, MAX_ANGLE);
            roll = GameApi.clamp(roll + rollSpeed * step, -MAX_ANGLE, MAX_ANGLE);
        }
        anchor = currentAnchor;
        velocity = smoothedVelocity;
        time = currentTime;
    }
}
