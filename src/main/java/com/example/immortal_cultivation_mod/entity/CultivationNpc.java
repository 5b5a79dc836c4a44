/*
 * Defines what a mod NPC must supply, an archetype and a skin id, and derives each cultivation
 * reader by passing the mob itself and that archetype to NpcProfile. The state and casting hooks
 * default to doing nothing and reading zero, so an implementer overrides only what it tracks.
 */
package com.example.immortal_cultivation_mod.entity;

import net.minecraft.world.entity.PathfinderMob;

/**
 * A mod NPC whose cultivation data lives in NpcProfile. The npc* readers look the values up there.
 */
public interface CultivationNpc {
    String npcArchetype();

    String getNpcSkinId();

    void setNpcSkinId(String skinId);

    default PathfinderMob asNpcMob() {
        // Throws ClassCastException if the implementer is not a PathfinderMob, and every profile
        // reader below goes through this cast.
        return (PathfinderMob) this;
    }

    default int npcCultivationState() {
        return 0;
    }

    default void setNpcCultivationState(int state) {
    }

    default void beginNpcCast(int ticks) {
    }

    default void endNpcCast() {
    }

    default int npcCastingTicks() {
        return 0;
    }

    default String npcRealm() {
        return NpcProfile.realm(asNpcMob(), npcArchetype());
    }

    default int npcQi() {
        return NpcProfile.qi(asNpcMob(), npcArchetype());
    }

    default int npcMaxQi() {
        return NpcProfile.maxQi(asNpcMob(), npcArchetype());
    }

    default String npcIdentity() {
        return NpcProfile.identity(asNpcMob(), npcArchetype());
    }

    default String npcSpiritRoots() {
        // Roots are joined with a slash, e.g. ids "a" and "b" give "a/b", and an empty list gives
        // an empty string.
        return String.join("/", NpcProfile.spiritRootIds(asNpcMob(), npcArchetype()));
    }

    default String npcCultivationMethod() {
        return NpcProfile.methodId(asNpcMob(), npcArchetype());
    }
}
