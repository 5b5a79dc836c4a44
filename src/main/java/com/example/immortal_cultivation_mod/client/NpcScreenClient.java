/*
 * Turns NPC data from the server into a screen. It refreshes the open NPC screen when that screen
 * shows the same entity in the same debug mode, and otherwise opens the debug or the interaction
 * screen.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.screen.NpcDataScreen;
import com.example.immortal_cultivation_mod.screen.NpcInteractionScreen;
import com.example.immortal_cultivation_mod.screen.NpcRelationshipDebugScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;

/** Opens or refreshes the NPC screens from the data the server sends. */
public final class NpcScreenClient {
    private NpcScreenClient() {
    }

    public static void accept(CompoundTag tag, boolean debug) {
        Minecraft minecraft = Minecraft.m_91087_();
        NpcClientData data = NpcClientData.from(tag);
        boolean debugOpen = minecraft.f_91080_ instanceof NpcRelationshipDebugScreen;
        // A debug or normal payload refreshes only a screen of its own kind; a non-debug payload
        // without openMenu leaves things as they are.
        if (minecraft.f_91080_ instanceof NpcDataScreen screen && screen.npcEntityId() == data.entityId()
                && debugOpen == debug) {
            screen.updateNpcData(data);
        } else if (debug) {
            minecraft.m_91152_(new NpcRelationshipDebugScreen(data));
        } else if (data.openMenu()) {
            minecraft.m_91152_(new NpcInteractionScreen(data));
        }
    }
}
