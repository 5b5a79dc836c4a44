package com.example.immortal_cultivation_mod.magicritual.center;

/** What a center type does while active, and what it costs. */
public interface MagicCenterBehavior {
    /**
     * Called on the server with the center's context for one tick.
     */
    void serverTick(CenterContext context);

    /**
     * Cost is per minute, not per tick.
     */
    int getFuelCostPerMinute(CenterContext context);

    /** Whether the center screen offers the "affect hostile mobs" switch for this type. */
    default boolean supportsHostileMobSetting() {
        return false;
    }

    /** Whether the center screen offers the "affect passive mobs" switch for this type. */
    default boolean supportsPassiveMobSetting() {
        return false;
    }
}
