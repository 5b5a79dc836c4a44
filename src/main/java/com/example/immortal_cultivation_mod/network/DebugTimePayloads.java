/*
 * Defines and registers the three messages of the debug time fast-forward tool. The server can
 * tell a client to open DebugTimeScreen with the current day time. The client can ask the server
 * to fast-forward to a time of day at a speed multiplier. The server can push the running state
 * back to the client as day time, step size in ticks and an active flag. Every payload id is built
 * by the type helper inside the immortal_cultivation_mod namespace.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.TimeFastForwardClientState;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.IPayloadContext;
import com.example.immortal_cultivation_mod.forgecompat.PayloadRegistrar;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;
import com.example.immortal_cultivation_mod.screen.DebugTimeScreen;
import com.example.immortal_cultivation_mod.world.DebugTimeController;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

public final class DebugTimePayloads {
    private DebugTimePayloads() {}

    /**
     * T is inferred from the field being assigned, so each TYPE constant gets its own record's
     * type without a cast.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String path) {
        return new CustomPacketPayload.Type<>(new ResourceLocation("immortal_cultivation_mod", path));
    }

    public record ClientboundOpenTimeScreen(long dayTime) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ClientboundOpenTimeScreen> TYPE =
                DebugTimePayloads.type("open_debug_time_screen");
        /**
         * The day time travels as a full long in both directions of the codec, so no value is
         * narrowed.
         */
        public static final StreamCodec<FriendlyByteBuf, ClientboundOpenTimeScreen> STREAM_CODEC =
                StreamCodec.of(
                        (buffer, payload) -> buffer.writeLong(payload.dayTime),
                        buffer -> new ClientboundOpenTimeScreen(buffer.readLong())
                );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ServerboundStartFastForward(
            int targetTimeOfDay,
            int speedMultiplier
    ) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundStartFastForward> TYPE =
                DebugTimePayloads.type("start_debug_time_fast_forward");
        /**
         * The codec writes and reads targetTimeOfDay first, then speedMultiplier. Neither the
         * codec nor handleStart range-checks them, so DebugTimeController.start receives exactly
         * what the client sent.
         */
        public static final StreamCodec<FriendlyByteBuf, ServerboundStartFastForward> STREAM_CODEC =
                StreamCodec.of(
                        (buffer, payload) -> {
                            buffer.m_130130_(payload.targetTimeOfDay);
                            buffer.m_130130_(payload.speedMultiplier);
                        },
                        buffer -> new ServerboundStartFastForward(
                                buffer.m_130242_(),
                                buffer.m_130242_()
                        )
                );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * State pushed to the client: current day time, step size in ticks, and whether fast-forward
     * is active.
     */
    public record ClientboundFastForwardState(
            long dayTime,
            int stepTicks,
            boolean active
    ) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ClientboundFastForwardState> TYPE =
                DebugTimePayloads.type("debug_time_fast_forward_state");
        /**
         * On the wire the order is dayTime, stepTicks, active, and the decoder reads them back in
         * that order through its left-to-right constructor arguments.
         */
        public static final StreamCodec<FriendlyByteBuf, ClientboundFastForwardState> STREAM_CODEC =
                StreamCodec.of(
                        (buffer, payload) -> {
                            buffer.writeLong(payload.dayTime);
                            buffer.m_130130_(payload.stepTicks);
                            buffer.writeBoolean(payload.active);
                        },
                        buffer -> new ClientboundFastForwardState(
                                buffer.readLong(),
                                buffer.m_130242_(),
                                buffer.readBoolean()
                        )
                );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    @Mod.EventBusSubscriber(
            modid = "immortal_cultivation_mod",
            bus = Mod.EventBusSubscriber.Bus.MOD
    )
    public static final class DebugTimePayloadsHandler {
        private DebugTimePayloadsHandler() {}

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            PayloadRegistrar registrar = event.registrar("1");
            registrar.playToClient(
                    ClientboundOpenTimeScreen.TYPE,
                    ClientboundOpenTimeScreen.STREAM_CODEC,
                    DebugTimePayloadsHandler::handleOpenScreen
            );
            registrar.playToServer(
                    ServerboundStartFastForward.TYPE,
                    ServerboundStartFastForward.STREAM_CODEC,
                    DebugTimePayloadsHandler::handleStart
            );
            registrar.playToClient(
                    ClientboundFastForwardState.TYPE,
                    ClientboundFastForwardState.STREAM_CODEC,
                    DebugTimePayloadsHandler::handleState
            );
        }

        private static void handleOpenScreen(
                ClientboundOpenTimeScreen payload,
                IPayloadContext context
        ) {
            // Off a client distribution the message is ignored, which keeps DebugTimeScreen from
            // being loaded there. On a client, opening the screen is deferred through enqueueWork.
            if (FMLEnvironment.dist != Dist.CLIENT) return;
            context.enqueueWork(() -> DebugTimeScreen.open(payload.dayTime()));
        }

        private static void handleStart(
                ServerboundStartFastForward payload,
                IPayloadContext context
        ) {
            // The sender is checked inside the queued work, and only a ServerPlayer sender starts
            // a fast-forward.
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player) {
                    DebugTimeController.start(
                            player,
                            payload.targetTimeOfDay(),
                            payload.speedMultiplier()
                    );
                }
            });
        }

        private static void handleState(
                ClientboundFastForwardState payload,
                IPayloadContext context
        ) {
            // Client-only in the same way as handleOpenScreen. The three fields are passed
            // unpacked to TimeFastForwardClientState.accept.
            if (FMLEnvironment.dist != Dist.CLIENT) return;
            context.enqueueWork(() -> TimeFastForwardClientState.accept(
                    payload.dayTime(),
                    payload.stepTicks(),
                    payload.active()
            ));
        }
    }
}
