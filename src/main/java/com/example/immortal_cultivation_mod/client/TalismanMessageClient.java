/*
 * Opens the talisman message screen on the client, passing the long-range flag through to the
 * screen.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.screen.TalismanMessageScreen;

import net.minecraft.client.Minecraft;

public final class TalismanMessageClient {

    private TalismanMessageClient() {
    }

    public static void open(boolean longRange) {
        Minecraft.m_91087_().m_91152_(new TalismanMessageScreen(longRange));
    }
}
