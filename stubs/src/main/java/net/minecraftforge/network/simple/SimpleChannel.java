// Stand-in for Forge 47's net.minecraftforge.network.simple.SimpleChannel (not the real class).
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.LocalConnection;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * A message channel over the in-process connection. Each message is written to bytes (its index
 * byte first, then the encoder's output) and read back by the decoder on the receiving side, whose
 * handler then runs with that side's context.
 */
public class SimpleChannel {
    private record Entry<MSG>(int index, Class<MSG> type, BiConsumer<MSG, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) {
    }

    private final ResourceLocation name;
    private final String version;
    private final boolean accepted;
    private final Map<Integer, Entry<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, Entry<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name, String version, boolean accepted) {
        this.name = name;
        this.version = version;
        this.accepted = accepted;
    }

    public ResourceLocation getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public synchronized <MSG> void registerMessage(int index, Class<MSG> messageType, BiConsumer<MSG, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> messageConsumer) {
        if (index < 0 || index > 255) {
            throw new IllegalArgumentException("Message index out of range: " + index);
        }
        if (byIndex.containsKey(index) || byType.containsKey(messageType)) {
            throw new IllegalArgumentException("Message " + messageType.getName() + " or index " + index + " already registered on " + name);
        }
        Entry<MSG> entry = new Entry<>(index, messageType, encoder, decoder, messageConsumer);
        byIndex.put(index, entry);
        byType.put(messageType, entry);
    }

    /** Writes the message as the bytes that would cross the connection. */
    @SuppressWarnings("unchecked")
    public <MSG> FriendlyByteBuf encode(MSG message) {
        Entry<MSG> entry = (Entry<MSG>) byType.get(message.getClass());
        if (entry == null) {
            throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        buffer.writeByte(entry.index());
        entry.encoder().accept(message, buffer);
        return buffer;
    }

    /** Reads a message from its bytes and runs its handler with the given receiving side's context. */
    @SuppressWarnings("unchecked")
    public void receive(FriendlyByteBuf buffer, NetworkDirection direction, ServerPlayer sender) {
        int index = buffer.readUnsignedByte();
        Entry<Object> entry = (Entry<Object>) byIndex.get(index);
        if (entry == null) {
            throw new IllegalStateException("Received unknown message index " + index + " on " + name);
        }
        Object message = entry.decoder().apply(buffer);
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        entry.handler().accept(message, () -> context);
    }

    private void checkAccepted() {
        if (!accepted) {
            throw new IllegalStateException("Channel " + name + " was refused: protocol version " + version + " not accepted");
        }
    }

    /** Client to server: handled on the server with the local client's player as sender; dropped when no player is logged in. */
    public <MSG> void sendToServer(MSG message) {
        checkAccepted();
        FriendlyByteBuf bytes = encode(message);
        ServerPlayer sender = LocalConnection.clientPlayer();
        if (sender == null) {
            return;
        }
        receive(bytes, NetworkDirection.PLAY_TO_SERVER, sender);
    }

    /** Server to its target: client-bound messages reach the client when the local client's player is among the receivers. */
    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        checkAccepted();
        if (target.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
            sendToServer(message);
            return;
        }
        FriendlyByteBuf bytes = encode(message);
        for (ServerPlayer player : target.players()) {
            if (LocalConnection.isLocalClient(player)) {
                receive(bytes, NetworkDirection.PLAY_TO_CLIENT, null);
                return;
            }
        }
    }

    public <MSG> void sendTo(MSG message, ServerPlayer player) {
        send(PacketDistributor.PLAYER.with(() -> player), message);
    }
}
