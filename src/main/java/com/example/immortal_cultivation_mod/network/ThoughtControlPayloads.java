/*
 * Defines a client-to-server Attempt message and a server-to-client Balance reply that share a
 * sequence number, and registers their handlers. On the queued work for an Attempt, the server
 * drops it unless the sender is a ServerPlayer and the sequence is non-negative. If the player
 * checks pass, it calls ThoughtControlGuard.resist. It then replies with a Balance that echoes the
 * attempt's sequence and carries the player's current thoughts value from ModAttachments. The
 * client hands each Balance to ThoughtInputGuard.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.client.ThoughtInputGuard;
import com.example.immortal_cultivation_mod.combat.ThoughtControlGuard;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.forgecompat.PayloadRegistrar;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

@Mod.EventBusSubscriber(
        modid = "immortal_cultivation_mod",
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ThoughtControlPayloads {
    public record Attempt(int sequence) implements CustomPacketPayload {
        public static final Type<Attempt> TYPE = new Type<>(
                new ResourceLocation("immortal_cultivation_mod", "input_control_attempt"));
        /**
         * Encodes and decodes the single int field with a matching pair of buffer calls, so sender
         * and receiver must both use this codec for the bytes to line up.
         */
        public static final StreamCodec<FriendlyByteBuf, Attempt> CODEC = StreamCodec.of(
                (buf, payload) -> buf.m_130130_(payload.sequence),
                buf -> new Attempt(buf.m_130242_()));

        @Override
        public Type<Attempt> type() {
            return TYPE;
        }
    }

    public record Balance(int sequence, int thoughts) implements CustomPacketPayload {
        public static final Type<Balance> TYPE = new Type<>(
                new ResourceLocation("immortal_cultivation_mod", "input_control_balance"));
        /**
         * Writes sequence before thoughts, and the decoder reads them back in that order because
         * Java evaluates constructor arguments left to right; swapping either side would swap the
         * two values.
         */
        public static final StreamCodec<FriendlyByteBuf, Balance> CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.m_130130_(payload.sequence);
                    buf.m_130130_(payload.thoughts);
                },
                buf -> new Balance(buf.m_130242_(), buf.m_130242_()));

        @Override
        public Type<Balance> type() {
            return TYPE;
        }
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(
                Attempt.TYPE,
                Attempt.CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // A negative sequence or a sender that is not a ServerPlayer ends here with no
                    // reply at all.
                    if (!(context.player() instanceof ServerPlayer player) || payload.sequence < 0) {
                        return;
                    }
                    // resist runs only when all three checks on the player pass, with the string
                    // "generic_input", a null argument and 1; a failed check skips it but still
                    // reaches the reply below.
                    if (player.m_6084_() && !player.m_5833_()
                            && player.f_36096_ == player.f_36095_) {
                        ThoughtControlGuard.resist(
                                player,
                                "generic_input",
                                null,
                                1);
                    }
                    // The reply is sent whether or not resist ran, and it is built after resist,
                    // so the thoughts value includes any change resist made to the attachment.
                    PacketDistributor.sendToPlayer(
                            player,
                            new Balance(
                                    payload.sequence,
                                    ModAttachments.getData(player).thoughts()));
                }));
        registrar.playToClient(
                Balance.TYPE,
                Balance.CODEC,
                (payload, context) -> {
                    // Only a physical client enqueues the handoff, so ThoughtInputGuard.accept is
                    // never reached when this handler runs on a dedicated server.
                    if (FMLEnvironment.dist == Dist.CLIENT) {
                        context.enqueueWork(() -> ThoughtInputGuard.accept(payload));
                    }
                });
    }
}
