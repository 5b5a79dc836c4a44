/*
 * Defines a harmful effect whose tick hook runs on every call, because m_6584_ returns true. Each
 * call keeps m_7311_ at 40 or more. Once per 20 ticks on the server, it drains 100 qi and a scaled
 * thought amount, either from a player's attachment data or from a cultivation NPC's profile.
 */
package com.example.immortal_cultivation_mod.effect;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.forgecompat.BackportedEffectTick;
import com.example.immortal_cultivation_mod.spell.ThoughtDamageHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

public class XinliaoEffect extends MobEffect implements BackportedEffectTick {
    private static final int QI_DRAIN_PER_SECOND = 100;
    private static final int THOUGHT_DRAIN_PER_SECOND = 10;

    public XinliaoEffect() {
        super(MobEffectCategory.HARMFUL, 0xE84816);
    }

    @Override
    public boolean cultivation$applyEffectTick(LivingEntity entity, int amplifier) {
        // This raises the value to 40 when it is lower and never reduces a larger one.
        entity.m_7311_(Math.max(entity.m_20094_(), 40));
        // The drain runs only when f_46443_ is false and on every 20th value of f_19797_.
        if (!entity.m_9236_().f_46443_ && entity.f_19797_ % 20 == 0) {
            int thoughtDamage = ThoughtDamageHelper.total(THOUGHT_DRAIN_PER_SECOND, amplifier);
            if (entity instanceof ServerPlayer player) {
                ModAttachments.CultivationData data = ModAttachments.getData(player);
                // Qi is clamped at zero, so 60 qi becomes 0 rather than -40.
                ModAttachments.setData(player, data.withQi(Math.max(0, data.qi() - QI_DRAIN_PER_SECOND)));
                ServerEvents.adjustThoughts(player, -thoughtDamage);
            } else if (entity instanceof PathfinderMob mob && entity instanceof CultivationNpc npc) {
                // An entity must be both a PathfinderMob and a CultivationNpc to be drained. Any
                // other entity only gets the m_7311_ floor.
                NpcProfile.drainQi(mob, npc.npcArchetype(), QI_DRAIN_PER_SECOND);
                NpcProfile.adjustThoughts(mob, npc.npcArchetype(), -thoughtDamage);
            }
        }
        return true;
    }

    /**
     * This returns true for every duration and amplifier.
     */
    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return true;
    }
}
