/*
 * Routes every mod payload through one Forge SimpleChannel by wrapping it in an Envelope
 * registered as message 0. Payload types go into a shared table that maps each type id to a codec,
 * a handler and an allowed direction. The encoder writes the id before the body, and the decoder
 * reads it back to pick the codec. The handler checks the direction before queueing the callback.
 * A type must be registered before any send or receive involving it, because each of these paths
 * goes through require, which throws for unknown ids.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Sends all payloads of the mod over a single channel, keyed by payload id.
 */
public final class PacketDistributor {
    /**
     * This side offers this string, and both the client and server acceptance checks compare
     * against it with equals, so changing it makes peers that hold a different string reject the
     * channel.
     */
    private static final String VERSION = "cultivation-forge-1";

    /**
     * The codec and handler lose their payload type in register; each is used only with payloads
     * whose type id selected this entry.
     */
    private record Entry(StreamCodec<FriendlyByteBuf, CustomPacketPayload> codec,
                         BiConsumer<CustomPacketPayload, IPayloadContext> handler,
                         NetworkDirection direction) {}

    /**
     * Wrapping every payload in one message class lets all payload types share message index 0 and
     * the id-prefixed encoding below.
     */
    private record Envelope(CustomPacketPayload payload) {}

    /**
     * The map is concurrent because registration and the channel's encode, decode and handle
     * callbacks may use it from different threads.
     */
    private static final Map<ResourceLocation, Entry> ENTRIES = new ConcurrentHashMap<>();
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("immortal_cultivation_mod", "payloads"),
            () -> VERSION, VERSION::equals, VERSION::equals);

    static {
        CHANNEL.registerMessage(0, Envelope.class,
                (envelope, buffer) -> {
                    var id = envelope.payload.type().id();
                    // The lookup runs before anything is written, so an unregistered payload fails
                    // before any bytes reach the buffer.
                    var entry = require(id);
                    buffer.m_130085_(id);
                    entry.codec.encode(buffer, envelope.payload);
                },
                buffer -> {
                    // The id written by the encoder is read first; an id that is not registered on
                    // this side makes require throw during decode.
                    var entry = require(buffer.m_130281_());
                    return new Envelope(entry.codec.decode(buffer));
                },
                (envelope, supplier) -> {
                    var context = supplier.get();
                    var entry = require(envelope.payload.type().id());
                    // A payload arriving in the opposite direction to its registration is
                    // rejected, for example a PLAY_TO_SERVER payload received on the client.
                    if (context.getDirection() != entry.direction) {
                        throw new IllegalArgumentException("Wrong payload direction");
                    }
                    // The callback is deferred through enqueueWork, and the packet is marked
                    // handled at once, before the queued work runs.
                    context.enqueueWork(() -> entry.handler.accept(
                            envelope.payload, new IPayloadContext(context)));
                    context.setPacketHandled(true);
                });
    }

    private static Entry require(ResourceLocation id) {
        var entry = ENTRIES.get(id);
        if (entry == null) {
            throw new IllegalArgumentException("Unknown cultivation packet " + id);
        }
        return entry;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
                                                         StreamCodec<? super FriendlyByteBuf, T> codec,
                                                         BiConsumer<T, IPayloadContext> handler,
                                                         NetworkDirection direction) {
        // putIfAbsent makes the check and the insert one atomic step, so a second registration of
        // the same id throws and the first one stays.
        if (ENTRIES.putIfAbsent(type.id(),
                new Entry((StreamCodec) codec, (BiConsumer) handler, direction)) != null) {
            throw new IllegalStateException("Duplicate packet " + type.id());
        }
    }

    public static void sendToServer(CustomPacketPayload payload,
                                    CustomPacketPayload... additional) {
        // The direction is checked before sending; extras are then sent one by one through
        // recursive calls in argument order, so a bad later payload throws only after the earlier
        // ones are out.
        check(payload, NetworkDirection.PLAY_TO_SERVER);
        CHANNEL.sendToServer(new Envelope(payload));
        for (var next : additional) {
            sendToServer(next);
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload,
                                    CustomPacketPayload... additional) {
        check(payload, NetworkDirection.PLAY_TO_CLIENT);
        CHANNEL.send(net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player),
                new Envelope(payload));
        for (var next : additional) {
            sendToPlayer(player, next);
        }
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity,
                                                          CustomPacketPayload payload,
                                                          CustomPacketPayload... additional) {
        check(payload, NetworkDirection.PLAY_TO_CLIENT);
        CHANNEL.send(net.minecraftforge.network.PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                new Envelope(payload));
        for (var next : additional) {
            sendToPlayersTrackingEntityAndSelf(entity, next);
        }
    }

    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded,
                                         double x, double y, double z, double radius,
                                         CustomPacketPayload payload) {
        // One packet goes to each matching player; excluded is compared by identity, so null
        // excludes nobody.
        for (var player : level.m_6907_()) {
            // The value is compared with the squared radius, so radius 16 gives a bound of 256,
            // and a value of exactly 256 is left out.
            if (player != excluded && player.m_20275_(x, y, z) < radius * radius) {
                sendToPlayer(player, payload);
            }
        }
    }

    private static void check(CustomPacketPayload payload, NetworkDirection direction) {
        // An unregistered payload fails inside require with the unknown-packet error before any
        // direction is compared.
        if (require(payload.type().id()).direction != direction) {
            throw new IllegalArgumentException("Wrong send direction");
        }
    }
}
