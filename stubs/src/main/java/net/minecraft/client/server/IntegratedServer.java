// Stand-in for Minecraft 1.20.1's net.minecraft.client.server.IntegratedServer (not the real class).
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

// The single-player server that runs in the same JVM as the client.
public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(long seed) {
        super(seed);
        setPlayerList(new IntegratedPlayerList(this));
    }
}
