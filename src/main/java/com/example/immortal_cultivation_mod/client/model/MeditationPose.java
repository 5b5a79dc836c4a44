/*
 * Static helpers that force a PlayerModel into one fixed seated layout and later restore it. apply
 * writes absolute values onto seven parts, with only f_102808_.f_104204_ taken from the caller. It
 * then has five other parts copy from them. reset returns twelve parts to their stored initial
 * pose, and callers run it before each frame's animation so the fixed layout does not leak into
 * later frames.
 */
package com.example.immortal_cultivation_mod.client.model;

import java.util.List;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

public final class MeditationPose {
    public static void apply(PlayerModel<?> model, float yaw) {
        // Every value here is absolute rather than added to the current pose, so the result does
        // not depend on what the parent animation produced. The only exception is the yaw
        // argument.
        model.f_102817_ = false;
        model.f_102810_.f_104200_ = 0.0F;
        model.f_102810_.f_104201_ = 8.5F;
        model.f_102810_.f_104202_ = 0.8F;
        model.f_102810_.f_104203_ = 0.0F;
        model.f_102810_.f_104204_ = 0.0F;
        model.f_102810_.f_104205_ = 0.0F;

        model.f_102808_.f_104200_ = 0.0F;
        model.f_102808_.f_104201_ = 8.5F;
        model.f_102808_.f_104202_ = -0.4F;
        model.f_102808_.f_104203_ = -0.16F;
        // The yaw is supplied by the caller, which lets the seated head keep whatever value was
        // already computed for it this frame.
        model.f_102808_.f_104204_ = yaw;
        model.f_102808_.f_104205_ = 0.0F;
        // f_102809_ copies f_102808_ only after all six values above are set, so it mirrors the
        // finished head pose.
        model.f_102809_.m_104315_(model.f_102808_);

        model.f_102811_.f_104200_ = -4.8F;
        model.f_102811_.f_104201_ = 10.5F;
        model.f_102811_.f_104202_ = -0.7F;
        model.f_102811_.f_104203_ = -0.28F;
        model.f_102811_.f_104204_ = -0.18F;
        model.f_102811_.f_104205_ = -0.82F;

        model.f_102812_.f_104200_ = 4.8F;
        model.f_102812_.f_104201_ = 10.5F;
        model.f_102812_.f_104202_ = -0.7F;
        model.f_102812_.f_104203_ = -0.28F;
        model.f_102812_.f_104204_ = 0.18F;
        model.f_102812_.f_104205_ = 0.82F;

        model.f_102813_.f_104200_ = -5.45F;
        model.f_102813_.f_104201_ = 21.3F;
        model.f_102813_.f_104202_ = 2.45F;
        model.f_102813_.f_104203_ = -2.0F;
        model.f_102813_.f_104204_ = 0.0F;
        model.f_102813_.f_104205_ = 1.42F;

        model.f_102814_.f_104200_ = 5.45F;
        model.f_102814_.f_104201_ = 21.3F;
        model.f_102814_.f_104202_ = 2.45F;
        model.f_102814_.f_104203_ = -2.0F;
        model.f_102814_.f_104204_ = 0.0F;
        model.f_102814_.f_104205_ = -1.42F;

        // These copies must run last; moving any of them above the matching assignments would make
        // a part copy stale values.
        model.f_103378_.m_104315_(model.f_102810_);
        model.f_103375_.m_104315_(model.f_102811_);
        model.f_103374_.m_104315_(model.f_102812_);
        model.f_103377_.m_104315_(model.f_102813_);
        model.f_103376_.m_104315_(model.f_102814_);
    }

    /**
     * Undoes apply by giving each of the twelve parts the value returned by its own m_233566_().
     * This covers both the seven posed parts and the five that copy from them.
     */
    public static void reset(PlayerModel<?> model) {
        for (ModelPart part : List.of(
                model.f_102808_, model.f_102809_, model.f_102810_,
                model.f_102811_, model.f_102812_, model.f_102813_, model.f_102814_,
                model.f_103378_, model.f_103375_, model.f_103374_, model.f_103377_, model.f_103376_
        )) {
            part.m_171322_(part.m_233566_());
        }
    }

    /**
     * Only static helpers, so no instances are allowed.
     */
    private MeditationPose() {
    }
}
