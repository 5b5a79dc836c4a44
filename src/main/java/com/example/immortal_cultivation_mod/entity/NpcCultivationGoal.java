/*
 * Holds the NPC in place, claiming move, look and jump, while its cultivation state is nonzero and
 * blocker reports nothing. Whenever the goal stops, NpcCultivation.interrupt resets the session
 * with reason "interrupted".
 */
package com.example.immortal_cultivation_mod.entity;

import java.util.EnumSet;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;

public final class NpcCultivationGoal extends Goal {
    private final PathfinderMob mob;

    public NpcCultivationGoal(PathfinderMob mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override public boolean m_8036_() {
        return mob instanceof CultivationNpc npc
            && npc.npcCultivationState() > 0
            && NpcCultivation.blocker(mob).isEmpty();
    }

    @Override public boolean m_8045_() { return m_8036_(); }

    @Override public void m_8056_() { mob.m_21573_().m_26573_(); }

    // Keeps the mob standing still while it cultivates.
    @Override public void m_8037_() { mob.m_21573_().m_26573_(); }

    @Override public void m_8041_() { NpcCultivation.interrupt(mob, "interrupted"); }
}
