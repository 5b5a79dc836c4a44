/*
 * Handles the two packets for choosing a disguise mask skin. The server calls openSkinPicker to
 * send ClientboundOpenSkinPicker, which opens a picker on the client. The client answers with
 * ServerboundSelectSkin, naming the chosen skin. Both packets carry a hand flag, so the server
 * checks the same hand that held the mask when the picker opened. The nested handler registers
 * both types under protocol version "1" on the mod event bus. Client-bound packets go to
 * ClientPayloadHandlers, and server-bound packets go to handleSelection, which applies the skin on
 * the game thread.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.ClientPayloadHandlers;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.IPayloadContext;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.forgecompat.PayloadRegistrar;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;
import com.example.immortal_cultivation_mod.item.DisguiseMaskItem;
import com.example.immortal_cultivation_mod.item.ModItems;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public final class DisguiseMaskPayloads {
    /**
     * Both codecs pass this same cap when they write and when they read the skin id, so the two
     * ends agree on the limit.
     */
    private static final int MAX_SKIN_ID_LENGTH = 32;

    private DisguiseMaskPayloads() {}

    /**
     * Builds an id in the immortal_cultivation_mod namespace; the generic parameter lets each
     * record's TYPE field be typed to that record.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String id) {
        return new CustomPacketPayload.Type<>(new ResourceLocation("immortal_cultivation_mod", id));
    }

    public record ClientboundOpenSkinPicker(boolean mainHand, String selectedSkin) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ClientboundOpenSkinPicker> TYPE =
                DisguiseMaskPayloads.type("disguise_mask_open_skin_picker");
        public static final StreamCodec<FriendlyByteBuf, ClientboundOpenSkinPicker> STREAM_CODEC =
                StreamCodec.of(
                        (b, p) -> {
                            // The writer and the reader must use the same order: hand flag first,
                            // then skin id; swapping them in one place only would corrupt every
                            // packet.
                            b.writeBoolean(p.mainHand());
                            b.m_130072_(p.selectedSkin(), MAX_SKIN_ID_LENGTH);
                        },
                        b -> new ClientboundOpenSkinPicker(b.readBoolean(), b.m_130136_(MAX_SKIN_ID_LENGTH)));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ServerboundSelectSkin(boolean mainHand, String skin) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundSelectSkin> TYPE =
                DisguiseMaskPayloads.type("disguise_mask_select_skin");
        public static final StreamCodec<FriendlyByteBuf, ServerboundSelectSkin> STREAM_CODEC =
                StreamCodec.of(
                        (b, p) -> {
                            // Same layout as the picker packet, so the hand flag the client got is
                            // sent back unchanged with the chosen skin.
                            b.writeBoolean(p.mainHand());
                            b.m_130072_(p.skin(), MAX_SKIN_ID_LENGTH);
                        },
                        b -> new ServerboundSelectSkin(b.readBoolean(), b.m_130136_(MAX_SKIN_ID_LENGTH)));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    @Mod.EventBusSubscriber(
            modid = "immortal_cultivation_mod",
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class DisguiseMaskPayloadsHandler {
        private DisguiseMaskPayloadsHandler() {}

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            PayloadRegistrar registrar = event.registrar("1");
            registrar.playToClient(
                    ClientboundOpenSkinPicker.TYPE,
                    ClientboundOpenSkinPicker.STREAM_CODEC,
                    (packet, context) -> ClientPayloadHandlers
                            .handleOpenDisguiseMaskPicker(packet, context));
            registrar.playToServer(
                    ServerboundSelectSkin.TYPE,
                    ServerboundSelectSkin.STREAM_CODEC,
                    DisguiseMaskPayloadsHandler::handleSelection);
        }

        private static void handleSelection(
                ServerboundSelectSkin packet, IPayloadContext context) {
            context.enqueueWork(() -> {
                // The body runs later through enqueueWork; if the sender is not a ServerPlayer,
                // the selection is dropped without effect.
                if (!(context.player() instanceof ServerPlayer player)) {
                    return;
                }
                // true selects the main hand, which matches openSkinPicker, where the flag is hand
                // == MAIN_HAND.
                InteractionHand hand = packet.mainHand()
                        ? InteractionHand.MAIN_HAND
                        : InteractionHand.OFF_HAND;
                ItemStack mask = player.m_21120_(hand);
                // Only accept a selection while the mask is still held in that hand
                if (!mask.m_150930_(ModItems.DISGUISE_MASK.get())) {
                    return;
                }
                // The inventory and the open menu are marked for resync only when setDisguiseSkin
                // returns true; a skin it turns down sends nothing to the client.
                if (DisguiseMaskItem.setDisguiseSkin(mask, packet.skin())) {
                    player.m_150109_().m_6596_();
                    player.f_36096_.m_38946_();
                }
            });
        }
    }

    /**
     * The caller passes the hand that holds the mask; OFF_HAND becomes false, so the client's
     * reply points back to that same hand.
     */
    public static void openSkinPicker(
            ServerPlayer player, InteractionHand hand, String selectedSkin) {
        PacketDistributor.sendToPlayer(
                player,
                new ClientboundOpenSkinPicker(
                        hand == InteractionHand.MAIN_HAND, selectedSkin));
    }
}
