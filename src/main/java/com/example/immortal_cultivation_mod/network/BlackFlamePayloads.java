/*
 * Defines two server-to-client black-flame payloads: a bounded list of block visuals, and the
 * start of one entity's death. Stream codecs write and read each field. A mod-bus handler
 * registers both payloads under protocol version "1" with playToClient. Their handlers pass the
 * decoded data to BlackFlameClient through context.enqueueWork, but only when the running
 * distribution is the client. The private type helper gives each payload an id in the
 * immortal_cultivation_mod namespace.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.BlackFlameClient;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.IPayloadContext;
import com.example.immortal_cultivation_mod.forgecompat.PayloadRegistrar;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;

public final class BlackFlamePayloads {
    /**
     * The encoder and the decoder share this cap: the encoder sends at most this many entries, and
     * the decoder rejects any larger count.
     */
    private static final int MAX_BLOCK_VISUALS = 64;
    private BlackFlamePayloads() {}

    public record BlockVisual(long position, float progress) {}

    public record ClientboundBlockCorrosion(List<BlockVisual> visuals) implements CustomPacketPayload {
        public static final Type<ClientboundBlockCorrosion> TYPE = BlackFlamePayloads.type("black_flame_block_corrosion");
        public static final StreamCodec<FriendlyByteBuf, ClientboundBlockCorrosion> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> {
                    // Longer lists are cut. With 70 visuals only the first 64 are written, so the
                    // count written always matches the number of entries that follow it.
                    int count = Math.min(MAX_BLOCK_VISUALS, payload.visuals.size());
                    buf.m_130130_(count);
                    for (int i = 0; i < count; i++) {
                        BlockVisual visual = payload.visuals.get(i);
                        buf.writeLong(visual.position);
                        buf.writeFloat(visual.progress);
                    }
                },
                buf -> {
                    // The count is checked before the list is allocated, so a negative or
                    // oversized value fails decoding with IllegalArgumentException. A count of 0
                    // is valid and gives an empty list.
                    int count = buf.m_130242_();
                    if (count < 0 || count > MAX_BLOCK_VISUALS) throw new IllegalArgumentException("Invalid black-flame block visual count: " + count);
                    List<BlockVisual> visuals = new ArrayList<>(count);
                    // Fields are read in the order they were written, the position long and then
                    // the progress float; reading them in a different order would misread every
                    // later entry.
                    for (int i = 0; i < count; i++) visuals.add(new BlockVisual(buf.readLong(), buf.readFloat()));
                    // List.copyOf hands the client an unmodifiable list.
                    return new ClientboundBlockCorrosion(List.copyOf(visuals));
                });
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record ClientboundDeathStart(int entityId, int durationTicks) implements CustomPacketPayload {
        public static final Type<ClientboundDeathStart> TYPE = BlackFlamePayloads.type("black_flame_death_start");
        public static final StreamCodec<FriendlyByteBuf, ClientboundDeathStart> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> {
                    // The entity id is written first and the duration second, both with m_130130_.
                    // The decoder reads them back with two m_130242_ calls, and Java evaluates
                    // constructor arguments left to right, so the first read becomes the entity
                    // id.
                    buf.m_130130_(payload.entityId); buf.m_130130_(payload.durationTicks);
                }, buf -> new ClientboundDeathStart(buf.m_130242_(), buf.m_130242_()));
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    @net.minecraftforge.fml.common.Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = net.minecraftforge.fml.common.Mod.EventBusSubscriber.Bus.MOD)
    public static final class BlackFlamePayloadsHandler {
        private BlackFlamePayloadsHandler() {}

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // Both payloads share the protocol version string "1".
            PayloadRegistrar registrar = event.registrar("1");
            registrar.playToClient(ClientboundBlockCorrosion.TYPE, ClientboundBlockCorrosion.STREAM_CODEC, BlackFlamePayloadsHandler::handleBlocks);
            registrar.playToClient(ClientboundDeathStart.TYPE, ClientboundDeathStart.STREAM_CODEC, BlackFlamePayloadsHandler::handleDeath);
        }

        private static void handleBlocks(ClientboundBlockCorrosion payload, IPayloadContext context) {
            // On a non-client distribution the payload is decoded but ignored, so BlackFlameClient
            // is touched only on the client.
            if (FMLEnvironment.dist != net.minecraftforge.api.distmarker.Dist.CLIENT) {
                return;
            }
            context.enqueueWork(() -> BlackFlameClient.acceptBlockVisuals(payload.visuals));
        }

        private static void handleDeath(ClientboundDeathStart payload, IPayloadContext context) {
            if (FMLEnvironment.dist != net.minecraftforge.api.distmarker.Dist.CLIENT) {
                return;
            }
            context.enqueueWork(() -> BlackFlameClient.beginDeath(payload.entityId, payload.durationTicks));
        }
    }

    /**
     * Builds the payload id from the mod namespace and the given path, for example
     * "black_flame_death_start"; each payload needs its own path.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String name) {
        return new CustomPacketPayload.Type<>(new ResourceLocation("immortal_cultivation_mod", name));
    }
}
