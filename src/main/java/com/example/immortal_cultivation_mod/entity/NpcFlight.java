/*
 * Handles flight Qi upkeep and turning for cultivation NPCs. payUpkeep charges 100 Qi with
 * creative flight or 30 without, then stores a game time 20 ticks ahead under "FlightQiPaidUntil",
 * so further calls within that window cost nothing. A tick handler turns server-side, living
 * CultivationNpc mobs toward the direction they moved since the last position, with the turn
 * capped per call. approachVelocity and brake move velocity toward a target by a fixed step.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.forgecompat.EntityTickEvent;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class NpcFlight {
    private static final String PAID_UNTIL = "FlightQiPaidUntil";
    private NpcFlight() {}

    public static int qiPerSecond(PathfinderMob mob) {
        return NpcSpellcasting.hasCreativeFlight(mob) ? 100 : 30;
    }

    // True while the upkeep paid for the current second has not yet run out.
    private static boolean paid(PathfinderMob mob) {
        long remaining = NpcProfile.cultivationProfile(mob).m_128454_(PAID_UNTIL)
            - mob.m_9236_().m_46467_();
        // Stored times already past, or more than 20 ticks ahead, count as unpaid.
        return remaining > 0L && remaining <= 20L;
    }

    public static boolean canSustain(PathfinderMob mob) {
        return mob instanceof CultivationNpc npc
            && (paid(mob) || NpcProfile.qi(mob, npc.npcArchetype()) >= qiPerSecond(mob));
    }

    public static boolean payUpkeep(PathfinderMob mob) {
        if (mob.m_9236_().f_46443_ || !(mob instanceof CultivationNpc npc)) return false;
        if (paid(mob)) return true;
        // If spendQi fails, the paid window is left unchanged.
        if (!NpcProfile.spendQi(mob, npc.npcArchetype(), qiPerSecond(mob))) return false;
        NpcProfile.cultivationProfile(mob).m_128356_(PAID_UNTIL,
            mob.m_9236_().m_46467_() + 20L);
        return true;
    }

    @SubscribeEvent
    public static void faceTravel(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof PathfinderMob mob)
            || !(mob instanceof CultivationNpc)
            || mob.m_9236_().f_46443_ || !mob.m_6084_() || mob.m_20159_()) return;
        Vec3 movement = mob.m_20182_().m_82492_(mob.f_19854_, mob.f_19855_, mob.f_19856_);
        faceMovement(mob, movement);
    }

    static void faceMovement(PathfinderMob mob, Vec3 movement) {
        // Non-finite steps, oversized steps and nearly motionless steps are ignored, so yaw is not
        // set from noise.
        if (!Double.isFinite(movement.m_82556_()) || movement.m_82556_() > 100.0D
            || movement.m_165925_() < 0.00001D) return;
        // Converts the step to yaw degrees. Motion along +z gives 0, and along +x gives -90.
        float target = (float) Math.toDegrees(Math.atan2(
            -movement.f_82479_, movement.f_82481_));
        float limit = mob.m_20068_() ? 12.0F : 18.0F;
        mob.m_146922_(turnToward(mob.f_19859_, target, limit));
        mob.m_5618_(turnToward(mob.f_20884_, target, limit));
        mob.m_5616_(turnToward(mob.f_20886_, target, limit));
    }

    private static float turnToward(float previous, float wanted, float limit) {
        // Adds the wrapped difference clamped to the limit. From 170 toward -170, the difference
        // -340 wraps to 20, is clamped to 18 and gives 188.
        return previous + Mth.m_14036_(Mth.m_14177_(wanted - previous), -limit, limit);
    }

    static Vec3 approachVelocity(Vec3 current, Vec3 desired, double acceleration) {
        Vec3 change = desired.m_82546_(current);
        double distance = change.m_82553_();
        // Within one step, it snaps to the target so there is no overshoot. Otherwise it moves
        // exactly acceleration along the change: from 0 toward 0.5 with 0.065, the result is
        // 0.065.
        if (distance <= acceleration) return desired;
        return current.m_82549_(change.m_82490_(acceleration / distance));
    }

    static void brake(PathfinderMob mob) {
        // Deceleration is 0.22 per call with creative flight, otherwise 0.065, toward the zero
        // vector.
        double deceleration = NpcSpellcasting.hasCreativeFlight(mob) ? 0.22D : 0.065D;
        mob.m_20256_(approachVelocity(mob.m_20184_(), Vec3.f_82478_, deceleration));
    }
}
