/*
 * Starts wind-riding flight for a cultivator NPC. It first checks that the NPC knows the art and
 * can sustain flight. Then it gives the NPC the flight effect for 600 ticks, kicks it upward,
 * clears its fall distance and sends particles when it is on the server.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.NpcFlight;
import com.example.immortal_cultivation_mod.entity.NpcProfile;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.PathfinderMob;

/** 御风诀: wind-riding flight. NPCs fly while the effect lasts and their qi pays the upkeep. */
public final class YufengJue {
    public static final int DURATION_TICKS = 600;
    public static final String SPELL_ID = "yufeng_jue";

    private YufengJue() {}

    /** A cultivator NPC that knows the art and can pay the flight upkeep. */
    public static boolean hasFlightSupport(PathfinderMob mob) {
        // All three checks must pass. A mob that is not a cultivator NPC fails the first one, and
        // the spell and upkeep checks are skipped.
        return mob instanceof CultivationNpc npc
                && NpcProfile.knowsSpell(mob, npc.npcArchetype(), SPELL_ID)
                && NpcFlight.canSustain(mob);
    }

    public static boolean activateNpc(PathfinderMob caster) {
        if (!hasFlightSupport(caster)) {
            return false;
        }
        caster.m_7292_(new MobEffectInstance(ModEffects.YUFENG_JUE.get(), DURATION_TICKS, 0, false, true, true));
        // Adds 0.42 upward to the current velocity, a jump-sized kick that gets the NPC off the
        // ground.
        caster.m_20256_(caster.m_20184_().m_82520_(0.0D, 0.42D, 0.0D));
        // Resets the fall distance gathered so far, so a cast made mid-fall does not count that
        // fall on landing.
        caster.m_183634_();
        if (caster.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123796_, caster.m_20185_(), caster.m_20186_() + 0.2D, caster.m_20189_(),
                    16, 0.6D, 0.1D, 0.6D, 0.04D);
        }
        return true;
    }
}
