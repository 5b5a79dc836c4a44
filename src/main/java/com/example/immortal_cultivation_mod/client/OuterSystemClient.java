/*
 * Client-side entry points for the outer-system feature. sync forwards the state into ClientData,
 * openBoot shows the boot screen, and openOrUpdate routes a state tag to its screen.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.screen.LifeSimulationScreen;
import com.example.immortal_cultivation_mod.screen.SystemBootScreen;
import com.example.immortal_cultivation_mod.screen.SystemScreen;
import com.example.immortal_cultivation_mod.system.OuterSystemType;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;

public final class OuterSystemClient {
    private OuterSystemClient() {}

    public static void sync(String type, boolean active) {
        ClientData.updateOuterSystem(type, active);
    }

    public static void openBoot(String type) {
        Minecraft.m_91087_().m_91152_(new SystemBootScreen(type));
    }

    public static void openOrUpdate(CompoundTag state) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The tag's Type field selects the life-simulation screen; any other type goes to
        // SystemScreen. An open screen of the matching kind is updated in place rather than
        // replaced, so its UI state is kept.
        if (OuterSystemType.LIFE_SIMULATION.id().equals(state.m_128461_("Type"))) {
            if (minecraft.f_91080_ instanceof LifeSimulationScreen screen) screen.updateState(state);
            else minecraft.m_91152_(new LifeSimulationScreen(state));
        } else if (minecraft.f_91080_ instanceof SystemScreen screen) {
            screen.updateState(state);
        } else {
            minecraft.m_91152_(new SystemScreen(state));
        }
    }
}
