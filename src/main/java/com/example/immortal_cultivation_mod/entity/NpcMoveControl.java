/*
 * Move control that caps each rotation step at 18 degrees. For MOVE_TO movement on the ground, it
 * replaces the parent's speed with a smoothed speed scaled by how closely the mob faces its
 * destination.
 */
package com.example.immortal_cultivation_mod.entity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.control.MoveControl;

final class NpcMoveControl extends MoveControl {
    private float walkingSpeed;

    NpcMoveControl(PathfinderMob mob) { super(mob); }

    @Override
    protected float m_24991_(float from, float to, float maximumChange) {
        return super.m_24991_(from, to, Math.min(maximumChange, 18.0F));
    }

    @Override
    public void m_8126_() {
        // The operation is captured before the parent call, which may change it.
        Operation previous = f_24981_;
        super.m_8126_();
        if (previous != Operation.MOVE_TO || f_24981_ == Operation.JUMPING
            || !f_24974_.m_20096_() || f_24974_.m_20072_() || f_24974_.m_20077_()) {
            // Outside grounded MOVE_TO, smoothing restarts from 0 after WAIT, or from the full
            // speed otherwise.
            walkingSpeed = previous == Operation.WAIT ? 0.0F : f_24974_.m_6113_();
            return;
        }
        if (f_24974_.f_20902_ == 0.0F) {
            walkingSpeed = 0.0F;
            return;
        }
        // Slow down when the target lies off to the side, then ease toward that speed.
        float target = (float) Math.toDegrees(Math.atan2(-(f_24975_ - f_24974_.m_20185_()),
            f_24977_ - f_24974_.m_20189_()));
        // Alignment is 1 minus the heading error over 90, with a floor of 0.15. A 45° error gives
        // 0.5, and 90° or more gives 0.15.
        float alignment = Mth.m_14036_(1.0F
            - Math.abs(Mth.m_14177_(target - f_24974_.m_146908_())) / 90.0F, 0.15F, 1.0F);
        float maximum = f_24974_.m_6113_() * alignment;
        // Each tick changes the speed by 20% of the base speed, at least 0.015. A base speed of
        // 0.25 gives 0.05.
        float acceleration = Math.max(0.015F, f_24974_.m_6113_() * 0.20F);
        walkingSpeed = Mth.m_14121_(walkingSpeed, maximum, acceleration);
        f_24974_.m_7910_(walkingSpeed);
    }
}
