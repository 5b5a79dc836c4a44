/*
 * Defines the talisman network messages: one clientbound request that opens the message composer,
 * and three serverbound messages. Those three send a talisman message, submit a finished drawing,
 * and start or cancel drawing. openMessageComposer sends the open request. ServerboundSendMessage
 * is checked by send() in a fixed order: non-empty text, then a matching talisman in either hand,
 * then a named target other than the sender, then the same level and range, then a successful
 * entity spawn. Only after all of these are the held stack's final calls applied. The two drawing
 * messages act only when the sender's f_36096_ holds a TalismanDrawingMenu; otherwise they do
 * nothing.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.TalismanMessageClient;
import com.example.immortal_cultivation_mod.entity.TalismanMessageEntity;
import com.example.immortal_cultivation_mod.forgecompat.ByteBufCodecs;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.IPayloadContext;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.forgecompat.PayloadRegistrar;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;
import com.example.immortal_cultivation_mod.item.UtilityTalismanItem;
import com.example.immortal_cultivation_mod.screen.TalismanDrawingMenu;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

public final class TalismanPayloads {
    private TalismanPayloads() {}

    /**
     * Builds a payload type id in the mod namespace from the given path. T is inferred from the
     * field the result is assigned to, so each record gets a Type of its own class.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(
            final String path) {
        return new CustomPacketPayload.Type<>(
                new ResourceLocation("immortal_cultivation_mod", path));
    }

    public record ClientboundOpenMessage(boolean longRange) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ClientboundOpenMessage> TYPE =
                TalismanPayloads.type("talisman_message_open");
        public static final StreamCodec<ByteBuf, ClientboundOpenMessage> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.BOOL, ClientboundOpenMessage::longRange,
                        ClientboundOpenMessage::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ServerboundSendMessage(
            String targetName, String message, boolean longRange)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundSendMessage> TYPE =
                TalismanPayloads.type("talisman_message_send");
        public static final StreamCodec<FriendlyByteBuf, ServerboundSendMessage> STREAM_CODEC =
                StreamCodec.of((buffer, payload) -> {
                    // Limits 16 and 200 match the reads in the decoder below. send() still trims
                    // both strings before validating them.
                    buffer.m_130072_(payload.targetName(), 16);
                    buffer.m_130072_(payload.message(), 200);
                    buffer.writeBoolean(payload.longRange());
                }, buffer -> new ServerboundSendMessage(
                        buffer.m_130136_(16), buffer.m_130136_(200), buffer.readBoolean()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Drawing result submitted to the open drawing menu; the trace length is
     * bounded when written and rejected when out of bounds on read.
     */
    public record ServerboundDrawTalisman(String formulaId, int qiControl,
                                          List<Integer> trace, boolean instant)
            implements CustomPacketPayload {
        /**
         * Asymmetric bound. The writer silently keeps at most this many values, while the reader
         * throws for any count outside 0..2050. A malformed count therefore fails decoding before
         * any list is allocated for it.
         */
        private static final int MAX_TRACE_VALUES = 2050;
        public static final CustomPacketPayload.Type<ServerboundDrawTalisman> TYPE =
                TalismanPayloads.type("talisman_draw_submit");
        public static final StreamCodec<FriendlyByteBuf, ServerboundDrawTalisman> STREAM_CODEC =
                StreamCodec.of((buffer, payload) -> {
                    buffer.m_130072_(payload.formulaId(), 64);
                    buffer.m_130130_(payload.qiControl());
                    // Example: a 3000-value trace writes the count 2050 followed by only its first
                    // 2050 ints; a 10-value trace writes 10 and all ten.
                    int size = Math.min(MAX_TRACE_VALUES, payload.trace().size());
                    buffer.m_130130_(size);
                    for (int i = 0; i < size; i++) buffer.writeInt(payload.trace().get(i));
                    buffer.writeBoolean(payload.instant());
                }, buffer -> {
                    String formula = buffer.m_130136_(64);
                    int qi = buffer.m_130242_();
                    int size = buffer.m_130242_();
                    if (size < 0 || size > MAX_TRACE_VALUES) {
                        throw new IllegalArgumentException("Invalid talisman trace size: " + size);
                    }
                    List<Integer> trace = new ArrayList<>(size);
                    for (int i = 0; i < size; i++) trace.add(buffer.readInt());
                    // The decoded trace is made immutable with List.copyOf before it reaches the
                    // menu. The trailing boolean is read after the ints because the writer puts it
                    // last.
                    return new ServerboundDrawTalisman(formula, qi, List.copyOf(trace), buffer.readBoolean());
                });

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Starts or cancels drawing in the open drawing menu. */
    public record ServerboundDrawingAttempt(String formulaId, boolean begin)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundDrawingAttempt> TYPE =
                TalismanPayloads.type("talisman_drawing_attempt");
        public static final StreamCodec<FriendlyByteBuf, ServerboundDrawingAttempt> STREAM_CODEC =
                StreamCodec.of((buffer, payload) -> {
                    buffer.m_130072_(payload.formulaId(), 64);
                    buffer.writeBoolean(payload.begin());
                }, buffer -> new ServerboundDrawingAttempt(buffer.m_130136_(64), buffer.readBoolean()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Sends the open request to one player. On the client, handleOpen passes the same longRange
     * flag to TalismanMessageClient.open.
     */
    public static void openMessageComposer(final ServerPlayer player,
                                           final boolean longRange) {
        PacketDistributor.sendToPlayer(player,
                new ClientboundOpenMessage(longRange));
    }

    @Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class TalismanPayloadsHandler {
        private TalismanPayloadsHandler() {}

        @SubscribeEvent
        public static void register(final RegisterPayloadHandlersEvent event) {
            final PayloadRegistrar registrar = event.registrar("1");
            registrar.playToClient(
                    ClientboundOpenMessage.TYPE,
                    ClientboundOpenMessage.STREAM_CODEC,
                    TalismanPayloadsHandler::handleOpen);
            registrar.playToServer(
                    ServerboundSendMessage.TYPE,
                    ServerboundSendMessage.STREAM_CODEC,
                    TalismanPayloadsHandler::handleSend);
            registrar.playToServer(
                    ServerboundDrawTalisman.TYPE,
                    ServerboundDrawTalisman.STREAM_CODEC,
                    TalismanPayloadsHandler::handleDrawing);
            registrar.playToServer(
                    ServerboundDrawingAttempt.TYPE,
                    ServerboundDrawingAttempt.STREAM_CODEC,
                    TalismanPayloadsHandler::handleDrawingAttempt);
        }

        private static void handleOpen(
                final ClientboundOpenMessage payload,
                final IPayloadContext context) {
            // The dist check keeps TalismanMessageClient from being referenced outside the
            // physical client; the open itself runs as queued work.
            if (FMLEnvironment.dist == Dist.CLIENT) {
                context.enqueueWork(() -> TalismanMessageClient.open(payload.longRange()));
            }
        }

        private static void handleSend(
                final ServerboundSendMessage payload,
                final IPayloadContext context) {
            // The player lookup and all of send() run inside the queued work. A context whose
            // player is not a ServerPlayer drops the message with no reply.
            context.enqueueWork(() -> {
                Object candidate = context.player();
                if (candidate instanceof ServerPlayer sender) send(sender, payload);
            });
        }

        private static void handleDrawing(
                final ServerboundDrawTalisman payload,
                final IPayloadContext context) {
            context.enqueueWork(() -> {
                Object candidate = context.player();
                // The submission is ignored unless the player's f_36096_ holds a
                // TalismanDrawingMenu. The formula id, trace, qi control and instant flag are
                // passed through unchanged, so any further validation is left to the menu.
                if (candidate instanceof ServerPlayer player
                        && player.f_36096_ instanceof TalismanDrawingMenu menu) {
                    menu.submit(player, payload.formulaId(), payload.trace(),
                            payload.qiControl(), payload.instant());
                }
            });
        }

        private static void handleDrawingAttempt(
                final ServerboundDrawingAttempt payload,
                final IPayloadContext context) {
            context.enqueueWork(() -> {
                Object candidate = context.player();
                if (candidate instanceof ServerPlayer player
                        && player.f_36096_ instanceof TalismanDrawingMenu menu) {
                    // When begin is true, drawing starts with the given formula id. When it is
                    // false, the drawing is cancelled and formulaId is not used.
                    if (payload.begin()) menu.beginDrawing(player, payload.formulaId());
                    else menu.cancelDrawing(player);
                }
            });
        }

        private static void send(
                final ServerPlayer sender,
                final ServerboundSendMessage payload) {
            // Both strings are trimmed, so whitespace-only input counts as empty and produces the
            // "required" feedback before any item check.
            String name = payload.targetName().trim();
            String message = payload.message().trim();
            if (name.isEmpty() || message.isEmpty()) {
                sender.m_5661_(Component.m_237115_(
                        "message.immortal_cultivation_mod.talisman_message.required"), true);
                return;
            }

            // A long-range send requires a THOUSAND_LI_MESSAGE talisman and a short-range send a
            // VOICE_MESSAGE one. The hand found here is the one whose stack is used at the end.
            UtilityTalismanItem.Kind expected = payload.longRange()
                    ? UtilityTalismanItem.Kind.THOUSAND_LI_MESSAGE
                    : UtilityTalismanItem.Kind.VOICE_MESSAGE;
            InteractionHand hand = matchingHand(sender, expected);
            if (hand == null) {
                sender.m_5661_(Component.m_237115_(
                        "message.immortal_cultivation_mod.talisman_message.missing"), true);
                return;
            }

            // A lookup that returns the sender itself is rejected with the same target_missing
            // feedback as a name that finds nobody.
            ServerPlayer target = sender.f_8924_.m_6846_().m_11255_(name);
            if (target == null || target == sender) {
                sender.m_5661_(Component.m_237115_(
                        "message.immortal_cultivation_mod.talisman_message.target_missing"), true);
                return;
            }
            // The distance value is compared against range squared: 1,000,000 for long range and
            // 10,000 for short range. A value of 10,001 therefore fails a short-range send.
            // Players whose m_284548_() results differ are rejected regardless of distance.
            double range = payload.longRange() ? 1000.0D : 100.0D;
            if (target.m_284548_() != sender.m_284548_()
                    || target.m_20280_(sender) > range * range) {
                sender.m_5661_(Component.m_237115_(
                        "message.immortal_cultivation_mod.talisman_message.out_of_range"), true);
                return;
            }
            // Every earlier check returns before this point, so the held stack is only touched
            // after spawn reports success; a failed spawn leaves the item as it was.
            if (!TalismanMessageEntity.spawn(sender.m_284548_(), sender, target,
                    message, payload.longRange())) {
                sender.m_5661_(Component.m_237115_(
                        "message.immortal_cultivation_mod.talisman_message.activation_failed"), true);
                return;
            }

            // The stack is re-read from the hand matched earlier. The call with 10 is applied to
            // its item, and m_41774_(1) is skipped when f_35937_ is set.
            ItemStack stack = sender.m_21120_(hand);
            sender.m_36335_().m_41524_(stack.m_41720_(), 10);
            if (!sender.m_150110_().f_35937_) stack.m_41774_(1);
        }

        private static InteractionHand matchingHand(
                final ServerPlayer player,
                final UtilityTalismanItem.Kind kind) {
            // Checks hands in InteractionHand.values() order and returns the first whose item is a
            // UtilityTalismanItem of the wanted kind. A null result means neither hand matches,
            // which send() reports as "missing".
            for (InteractionHand hand : InteractionHand.values()) {
                if (player.m_21120_(hand).m_41720_()
                        instanceof UtilityTalismanItem talisman
                        && talisman.kind() == kind) {
                    return hand;
                }
            }
            return null;
        }
    }
}
