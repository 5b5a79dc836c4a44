/*
 * Retaliation targeting that defers to NpcProfile.shouldAttackPlayer when the attacker or current
 * target is a ServerPlayer. It won't start against a player the check rejects, and once running it
 * clears the target and stops when the check turns false. Non-player attackers follow
 * HurtByTargetGoal unchanged.
 */
package com.example.immortal_cultivation_mod.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;

final class NpcHurtByTargetGoal extends HurtByTargetGoal {
    private final PathfinderMob npc;
    NpcHurtByTargetGoal(PathfinderMob npc) {
        super(npc);
        this.npc = npc;
    }
    @Override public boolean m_8036_() {
        if (!super.m_8036_()) return false;
        LivingEntity attacker = npc.m_21188_();
        return !(attacker instanceof ServerPlayer player)
            || NpcProfile.shouldAttackPlayer(npc, player);
    }
    @Override public boolean m_8045_() {
        LivingEntity target = npc.m_5448_();
        if (target instanceof ServerPlayer player && !NpcProfile.shouldAttackPlayer(npc, player)) {
            npc.m_6710_(null);
            return false;
        }
        return super.m_8045_();
    }
}
