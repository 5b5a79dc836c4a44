// Stand-in for Minecraft 1.20.1's net.minecraft.server.network.ServerGamePacketListenerImpl (not the real class).
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

// The in-process connection of one player: packets and system messages sent to the player are kept
// in order and handed to the listeners (the stand-in's game prints messages, the client side reads packets).
public class ServerGamePacketListenerImpl implements PacketListener {
    public ServerPlayer player;
    private final MinecraftServer server;
    private final List<Packet<?>> sentPackets = new ArrayList<>();
    private final List<Component> messages = new ArrayList<>();
    private final List<Consumer<Component>> messageListeners = new ArrayList<>();
    private final List<Consumer<Packet<?>>> packetListeners = new ArrayList<>();
    private boolean connected = true;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public void m_9829_(Packet<?> packet) {
        if (!connected) {
            return;
        }
        sentPackets.add(packet);
        for (Consumer<Packet<?>> listener : new ArrayList<>(packetListeners)) {
            listener.accept(packet);
        }
    }

    // Once per server tick, after the levels.
    public void tick() {
    }

    public void sendSystemMessage(Component message) {
        if (!connected) {
            return;
        }
        messages.add(message);
        for (Consumer<Component> listener : new ArrayList<>(messageListeners)) {
            listener.accept(message);
        }
    }

    public void addMessageListener(Consumer<Component> listener) {
        messageListeners.add(listener);
    }

    public void addPacketListener(Consumer<Packet<?>> listener) {
        packetListeners.add(listener);
    }

    public List<Component> messages() {
        return messages;
    }

    public List<Packet<?>> sentPackets() {
        return sentPackets;
    }

    public MinecraftServer server() {
        return server;
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect(Component reason) {
        connected = false;
    }
}
