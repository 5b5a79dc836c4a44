/*
 * Wraps a Forge NetworkEvent.Context for packet handlers, giving them the relevant player and work
 * scheduling through one small object.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/**
 * Payload-context style wrapper around a Forge network context. Player
 * resolution is kept here rather than in shared gameplay code.
 */
public final class IPayloadContext
{
    private final NetworkEvent.Context context;

    /**
     * Package-private, so only code in this package can build one.
     */
    IPayloadContext(NetworkEvent.Context context)
    {
        this.context = context;
    }

    public Player player()
    {
        // Server-bound packets resolve to the sender. Every other direction resolves to the local
        // client player.
        return context.getDirection() == NetworkDirection.PLAY_TO_SERVER
            ? context.getSender()
            : ClientPlayer.get();
    }

    public CompletableFuture<Void> enqueueWork(Runnable runnable)
    {
        return context.enqueueWork(runnable);
    }

    /**
     * Holds the only reference to Minecraft, and it is reached only on the non-server-bound branch
     * of player().
     */
    private static final class ClientPlayer
    {
        static Player get()
        {
            return Minecraft.m_91087_().f_91074_;
        }
    }
}
