/*
 * Sends a debug snapshot from server to client: a tick number and six pages of chat components. On
 * the wire it is a long, then each page's line count followed by its lines. Only a client
 * distribution passes the snapshot to DebugEyeClient.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.DebugEyeClient;
import com.example.immortal_cultivation_mod.forgecompat.ComponentSerialization;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

public final class DebugEyePayloads {
    public record Snapshot(
            long tick,
            List<Component> hud,
            List<Component> luck,
            List<Component> player,
            List<Component> target,
            List<Component> events,
            List<Component> raw
    ) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Snapshot> TYPE =
                new CustomPacketPayload.Type<>(new ResourceLocation("immortal_cultivation_mod", "debug_eye_snapshot"));
        public static final StreamCodec<FriendlyByteBuf, Snapshot> STREAM_CODEC = StreamCodec.of(
                (buf, data) -> {
                    buf.writeLong(data.tick);
                    // Pages go out in component order: hud, luck, player, target, events, raw. The
                    // decoder's six read calls rebuild them in the same order only because Java
                    // evaluates constructor arguments left to right.
                    for (List<Component> page : List.of(
                            data.hud,
                            data.luck,
                            data.player,
                            data.target,
                            data.events,
                            data.raw
                    )) {
                        buf.m_130130_(page.size());
                        for (Component line : page) {
                            ComponentSerialization.STREAM_CODEC.encode(buf, line);
                        }
                    }
                },
                buf -> new Snapshot(
                        buf.readLong(),
                        read(buf),
                        read(buf),
                        read(buf),
                        read(buf),
                        read(buf),
                        read(buf)
                )
        );

        /**
         * Reads one page as a count followed by that many components. A count below 0 or above 256
         * aborts decoding with IllegalArgumentException, so a 300-line page can be written but not
         * read back. A count of 0 gives an empty list, and the result is an unmodifiable copy.
         */
        private static List<Component> read(FriendlyByteBuf buf) {
            int size = buf.m_130242_();
            if (size < 0 || size > 256) {
                throw new IllegalArgumentException("Debug page too large");
            }
            List<Component> result = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                result.add(ComponentSerialization.STREAM_CODEC.decode(buf));
            }
            return List.copyOf(result);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    @Mod.EventBusSubscriber(
            modid = "immortal_cultivation_mod",
            bus = Mod.EventBusSubscriber.Bus.MOD
    )
    public static final class DebugEyePayloadsRegistration {
        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            event.registrar("1").playToClient(Snapshot.TYPE, Snapshot.STREAM_CODEC,
                    (payload, ctx) -> {
                        // On any other distribution the snapshot is dropped without touching
                        // client classes. On a client it is handed to enqueueWork rather than
                        // applied inside the handler.
                        if (FMLEnvironment.dist == Dist.CLIENT) {
                            ctx.enqueueWork(() -> DebugEyeClient.accept(payload));
                        }
                    });
        }
    }
}
