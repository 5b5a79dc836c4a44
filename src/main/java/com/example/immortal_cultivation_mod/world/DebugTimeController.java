/*
 * Fast-forwards a server level's day time to a chosen time of day, one step per level tick, and
 * reports progress to that level's players. start rejects a target outside one day or a player not
 * holding the debug item in either hand. It then computes a forward-only distance and stores a
 * FastForward for the level in ACTIVE, replacing any run already there. onLevelTick advances it at
 * the end of each tick with a step that eases off near the target. finish snaps to the exact
 * target, drops the entry and broadcasts an inactive state.
 */
package com.example.immortal_cultivation_mod.world;

import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.network.DebugTimePayloads;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class DebugTimeController {
    public static final int DAY_TICKS = 24_000;
    /**
     * 24000 / 48 gives 500 ticks; a target closer ahead than this is pushed a full day further.
     */
    public static final int MINIMUM_FORWARD_TICKS = DAY_TICKS / 48;
    public static final int MAX_SPEED_MULTIPLIER = 5;
    private static final int BASE_TIME_STEP = 10;
    private static final int DECELERATION_TICKS = 40;
    private static final int SETTLING_TICKS = 12;
    /**
     * Keyed by level instance; an entry exists from start until finish removes it.
     */
    private static final Map<ServerLevel, FastForward> ACTIVE = new IdentityHashMap<>();

    private DebugTimeController() {
    }

    public static void start(ServerPlayer player, int targetTimeOfDay, int speedMultiplier) {
        if (targetTimeOfDay < 0 || targetTimeOfDay >= DAY_TICKS
                || (!player.m_21205_().m_150930_(ModItems.DEBUG_TIME_CONTROLLER.get())
                && !player.m_21206_().m_150930_(ModItems.DEBUG_TIME_CONTROLLER.get()))) {
            return;
        }

        ServerLevel level = player.m_284548_();
        long current = level.m_46468_();
        // floorMod keeps the time of day in 0..23999 even when the absolute day time is negative.
        long currentTimeOfDay = Math.floorMod(current, DAY_TICKS);
        // Always moves forward: current 23000 and target 1000 give floorMod(-22000, 24000) = 2000;
        // target 23200 gives 200, which is below 500 and becomes 24200.
        long delta = Math.floorMod(targetTimeOfDay - currentTimeOfDay, DAY_TICKS);
        if (delta < MINIMUM_FORWARD_TICKS) {
            delta += DAY_TICKS;
        }

        // Speed is clamped to 1..5, so the top step is 10 to 50 ticks per level tick.
        int validatedSpeed = Math.max(1, Math.min(MAX_SPEED_MULTIPLIER, speedMultiplier));
        int stepTicks = BASE_TIME_STEP * validatedSpeed;
        FastForward fastForward = new FastForward(current, current + delta, stepTicks);
        ACTIVE.put(level, fastForward);
        broadcast(level, current, effectiveStep(fastForward, delta), true);
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!(event.level instanceof ServerLevel level)) {
            return;
        }
        FastForward fastForward = ACTIVE.get(level);
        if (fastForward == null) {
            return;
        }

        // A zero or negative remaining distance finishes immediately, without advancing first.
        long remaining = fastForward.targetDayTime - fastForward.currentDayTime;
        if (remaining <= 0) {
            finish(level, fastForward);
            return;
        }

        int currentStep = effectiveStep(fastForward, remaining);
        // The step is capped at the remaining distance, so day time never passes the target.
        long next = fastForward.currentDayTime + Math.min(remaining, currentStep);
        fastForward.currentDayTime = next;
        level.m_8615_(next);
        if (next >= fastForward.targetDayTime) {
            finish(level, fastForward);
        } else {
            // The step sent is the one the next tick will use, so clients can predict the motion
            // between updates.
            broadcast(level, next, effectiveStep(fastForward, fastForward.targetDayTime - next), true);
        }
    }

    // Full speed until the braking distance, then the step shrinks towards 1 as the target approaches.
    private static int effectiveStep(FastForward fastForward, long remaining) {
        int maximumStep = fastForward.stepTicks;
        // The last 12 ticks before the target always advance one tick per level tick.
        if (maximumStep <= 1 || remaining <= SETTLING_TICKS) {
            return 1;
        }

        // The braking distance is the distance covered while the step shrinks linearly from the
        // top step to 1 over 40 ticks; a top step of 50 gives 51 * 40 * 0.5 = 1020.
        double brakingDistance = (maximumStep + 1.0) * DECELERATION_TICKS * 0.5;
        if (remaining >= brakingDistance) {
            return maximumStep;
        }

        double ratio = Math.max(0.0, (double) remaining / brakingDistance);
        // The squared speed falls linearly with the distance left, like constant deceleration;
        // with a top step of 50 and 510 left, ratio 0.5 gives 1 + 2499 * 0.5 = 1250.5, and its
        // square root rounds to 35.
        double squaredSpeed = 1.0 + (((double) maximumStep * maximumStep) - 1.0) * ratio;
        int curvedStep = Math.max(1, Math.min(maximumStep, (int) Math.round(Math.sqrt(squaredSpeed))));
        // Capping at remaining minus 12 makes the curve land exactly where the one-tick settling
        // phase starts.
        return (int) Math.max(1, Math.min(curvedStep, remaining - SETTLING_TICKS));
    }

    private static void finish(ServerLevel level, FastForward fastForward) {
        // Sets the target explicitly, so the final state is exact however the steps added up.
        level.m_8615_(fastForward.targetDayTime);
        ACTIVE.remove(level);
        // A step of 0 with active false tells clients the fast-forward has ended.
        broadcast(level, fastForward.targetDayTime, 0, false);
    }

    private static void broadcast(ServerLevel level, long dayTime, int stepTicks, boolean active) {
        DebugTimePayloads.ClientboundFastForwardState payload =
                new DebugTimePayloads.ClientboundFastForwardState(dayTime, stepTicks, active);
        for (ServerPlayer player : level.m_6907_()) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    private static final class FastForward {
        private long currentDayTime;
        private final long targetDayTime;
        private final int stepTicks;

        private FastForward(long currentDayTime, long targetDayTime, int stepTicks) {
            this.currentDayTime = currentDayTime;
            this.targetDayTime = targetDayTime;
            this.stepTicks = stepTicks;
        }
    }
}
