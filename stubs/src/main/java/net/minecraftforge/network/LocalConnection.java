// Stand-in part of Forge 47's network layer (not a real Forge class): the in-process server-client connection.
package net.minecraftforge.network;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * There is one server and one client in the JVM. The client's player on the server side is, unless
 * the launcher says otherwise, the first real (non-fake) player in the server's player list.
 * Messages to the client are delivered only while the launcher reports a client as connected.
 */
public final class LocalConnection {
    /** The server-side player of the local client; null when none is logged in. */
    public static volatile Supplier<ServerPlayer> clientPlayerOnServer = LocalConnection::firstRealPlayer;
    /** Whether a client is running to receive client-bound messages. */
    public static volatile BooleanSupplier clientConnected = () -> true;

    private LocalConnection() {
    }

    public static ServerPlayer clientPlayer() {
        return clientPlayerOnServer.get();
    }

    /** True when the message for this server player reaches the local client. */
    public static boolean isLocalClient(ServerPlayer player) {
        return player != null && clientConnected.getAsBoolean() && player == clientPlayer();
    }

    /** The local client's end of the connection when what is sent to this server player reaches it, else null. */
    public static net.minecraft.client.multiplayer.ClientPacketListener client(ServerPlayer player) {
        return isLocalClient(player) ? net.minecraft.client.Minecraft.m_91087_().m_91403_() : null;
    }

    private static ServerPlayer firstRealPlayer() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || server.m_6846_() == null) {
            return null;
        }
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (!(player instanceof FakePlayer)) {
                return player;
            }
        }
        return null;
    }
}
