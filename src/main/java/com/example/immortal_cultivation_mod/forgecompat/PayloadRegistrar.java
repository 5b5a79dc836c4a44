/*
 * Chainable front end that records payload types in PacketDistributor's shared table, with a fixed
 * direction for each method; a duplicate type id throws IllegalStateException from there.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import java.util.function.BiConsumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkDirection;

public final class PayloadRegistrar {
    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec,
            BiConsumer<T, IPayloadContext> handler) {
        // A handler registered here runs only for payloads received on the client; sending such a
        // payload with sendToServer fails the direction check.
        PacketDistributor.register(type, codec, handler, NetworkDirection.PLAY_TO_CLIENT);
        // Returning this lets several registrations be chained on one registrar.
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec,
            BiConsumer<T, IPayloadContext> handler) {
        PacketDistributor.register(type, codec, handler, NetworkDirection.PLAY_TO_SERVER);
        return this;
    }
}
