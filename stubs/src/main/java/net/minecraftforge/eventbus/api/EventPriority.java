// Stand-in for Forge 47's net.minecraftforge.eventbus.api.EventPriority (not the real class).
package net.minecraftforge.eventbus.api;

/** Listeners run from HIGHEST to LOWEST. */
public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
