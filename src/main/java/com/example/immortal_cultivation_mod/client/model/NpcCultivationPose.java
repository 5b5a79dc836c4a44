/*
 * Chooses which NPC-specific pose, if any, overrides a cultivator model after the parent animation
 * has run. A guard effect takes priority, a nonzero cultivation state falls back to
 * MeditationPose, and otherwise the model is left alone. The boolean result tells callers whether
 * to skip their own overrides.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;

import net.minecraft.client.model.PlayerModel;

final class NpcCultivationPose {
    static boolean apply(PlayerModel<?> model, CultivationNpc npc) {
        // Checked first, so an NPC that has NPC_WEAPON_GUARD and a nonzero cultivation state shows
        // the guard pose, not the meditation pose.
        if (npc.asNpcMob().m_21023_(ModEffects.NPC_WEAPON_GUARD.get())) {
            model.f_102811_.f_104203_ = -1.25F;
            model.f_102811_.f_104204_ = -0.55F;
            model.f_102811_.f_104205_ = -0.3F;
            model.f_102812_.f_104203_ = -1.15F;
            model.f_102812_.f_104204_ = 0.55F;
            model.f_102812_.f_104205_ = 0.3F;
            model.f_103375_.m_104315_(model.f_102811_);
            model.f_103374_.m_104315_(model.f_102812_);
            return true;
        }
        // Only 0 means no pose; any other value, including a negative one, leads to meditation.
        if (npc.npcCultivationState() == 0) {
            return false;
        }
        // The yaw passed on is the value already set on f_102808_ this frame, so meditation keeps
        // it instead of zeroing it.
        MeditationPose.apply(model, model.f_102808_.f_104204_);
        return true;
    }

    static void reset(PlayerModel<?> model) {
        MeditationPose.reset(model);
    }

    private NpcCultivationPose() {
    }
}
