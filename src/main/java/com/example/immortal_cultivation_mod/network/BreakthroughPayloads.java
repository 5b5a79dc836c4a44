/*
 * Defines the single serverbound payload behind the breakthrough button and registers its handler
 * on the mod event bus. The payload has no fields, so its codec is built from one shared instance
 * and writes nothing. On arrival the handler queues work that hands the sending ServerPlayer to
 * CultivationBreakthrough.attempt, which decides whether anything happens.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.event.CultivationBreakthrough;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.IPayloadContext;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** The stat menu's breakthrough button. */
public final class BreakthroughPayloads {
    private BreakthroughPayloads() {}

    public record ServerboundAttemptBreakthroughPayload() implements CustomPacketPayload {
        public static final Type<ServerboundAttemptBreakthroughPayload> TYPE =
                new Type<>(new ResourceLocation("immortal_cultivation_mod", "attempt_breakthrough"));
        /**
         * A unit codec, since the button press carries no data beyond the payload type itself.
         */
        public static final StreamCodec<FriendlyByteBuf, ServerboundAttemptBreakthroughPayload> STREAM_CODEC =
                StreamCodec.unit(new ServerboundAttemptBreakthroughPayload());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    @Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class BreakthroughPayloadsHandler {
        private BreakthroughPayloadsHandler() {}

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // Registered play-to-server only, under version "1", pairing the type id, the codec
            // and the handler.
            event.registrar("1").playToServer(ServerboundAttemptBreakthroughPayload.TYPE,
                    ServerboundAttemptBreakthroughPayload.STREAM_CODEC, BreakthroughPayloadsHandler::handleAttempt);
        }

        private static void handleAttempt(ServerboundAttemptBreakthroughPayload payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                // The pattern match skips the attempt when the context carries no server player.
                if (context.player() instanceof ServerPlayer player) CultivationBreakthrough.attempt(player);
            });
        }
    }
}
