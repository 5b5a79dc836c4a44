/*
 * Carries a player's use of a scaled ding from client to server as the anchor block position plus
 * the hit point as three doubles. The nested handler registers this one serverbound payload on the
 * mod bus. On receipt it moves to the server thread, rebuilds the hit point as a Vec3 and passes
 * it with the anchor to ScaledDingInteractionSupport.interact.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.block.ScaledDingInteractionSupport;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.IPayloadContext;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public final class ScaledDingInteractionPayloads {
    private ScaledDingInteractionPayloads() {
    }

    @Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ScaledDingInteractionPayloadsHandler {
        private ScaledDingInteractionPayloadsHandler() {
        }

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // This registrar is created with "1" and holds just the one use payload.
            event.registrar("1")
                    .playToServer(ServerboundUseScaledDingPayload.TYPE, ServerboundUseScaledDingPayload.STREAM_CODEC,
                            ScaledDingInteractionPayloadsHandler::handleUse);
        }

        /**
         * Senders that are not a ServerPlayer are ignored; nothing here checks the anchor or hit
         * point, so interact receives them exactly as decoded.
         */
        private static void handleUse(ServerboundUseScaledDingPayload payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                Object contextPlayer = context.player();
                if (contextPlayer instanceof ServerPlayer player) {
                    ScaledDingInteractionSupport.interact(player, payload.anchor(),
                            new Vec3(payload.hitX(), payload.hitY(), payload.hitZ()));
                }
            });
        }
    }

    public record ServerboundUseScaledDingPayload(BlockPos anchor, double hitX, double hitY, double hitZ)
            implements CustomPacketPayload {
        public static final Type<ServerboundUseScaledDingPayload> TYPE = new Type<>(new ResourceLocation(
                "immortal_cultivation_mod",
                "use_scaled_ding"
        ));
        /**
         * The anchor comes first, then the coordinates as full doubles in x, y, z order; the
         * reader takes them back in that same order, so swapping lines on one side alone would mix
         * up the axes.
         */
        public static final StreamCodec<FriendlyByteBuf, ServerboundUseScaledDingPayload> STREAM_CODEC =
                StreamCodec.of((buffer, payload) -> {
                    buffer.m_130064_(payload.anchor());
                    buffer.writeDouble(payload.hitX());
                    buffer.writeDouble(payload.hitY());
                    buffer.writeDouble(payload.hitZ());
                }, buffer -> new ServerboundUseScaledDingPayload(
                        buffer.m_130135_(),
                        buffer.readDouble(),
                        buffer.readDouble(),
                        buffer.readDouble()
                ));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
