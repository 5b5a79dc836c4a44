/*
 * Defines the outer-system network messages and connects each one to its handler. Three records
 * travel from server to client: a sync of a system type with an equipped flag, a boot trigger, and
 * a CompoundTag state snapshot. The rest travel from client to server as player requests. Every
 * record pairs a Type built by the shared type helper with a StreamCodec.
 * OuterSystemPayloadsHandler.register hands each TYPE and STREAM_CODEC pair, with its handler, to
 * one registrar. Client handlers forward into OuterSystemClient and server handlers forward into
 * OuterSystemManager, so no game logic runs in this class.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.OuterSystemClient;
import com.example.immortal_cultivation_mod.forgecompat.ByteBufCodecs;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.IPayloadContext;
import com.example.immortal_cultivation_mod.forgecompat.PayloadRegistrar;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;
import com.example.immortal_cultivation_mod.system.OuterSystemManager;

import io.netty.buffer.ByteBuf;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

public final class OuterSystemPayloads {
    /**
     * The private constructor stops instantiation, since this class only holds nested types and
     * the type helper.
     */
    private OuterSystemPayloads() {
    }

    /**
     * Builds a payload id in the immortal_cultivation_mod namespace from the given path, so
     * "outer_system_sync" becomes immortal_cultivation_mod:outer_system_sync. Every record here
     * passes a different path, so every payload gets its own id. The type parameter lets each
     * record's TYPE constant be typed to that record.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String path) {
        return new CustomPacketPayload.Type<>(new ResourceLocation("immortal_cultivation_mod", path));
    }

    /**
     * Server-to-client message with the player's system type and whether it is equipped.
     * handleSync passes both values to OuterSystemClient.sync.
     */
    public record ClientboundSync(String systemType, boolean equipped) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ClientboundSync> TYPE = OuterSystemPayloads.type("outer_system_sync");
        /**
         * Writes systemType as UTF-8 and then equipped as a boolean. Decoding reads them back in
         * the same order and calls the canonical constructor, so reordering the fields on only one
         * side breaks the format.
         */
        public static final StreamCodec<FriendlyByteBuf, ClientboundSync> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.STRING_UTF8, ClientboundSync::systemType,
                        ByteBufCodecs.BOOL, ClientboundSync::equipped, ClientboundSync::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Server-to-client trigger carrying only the system type string, which handleBoot passes to
     * OuterSystemClient.openBoot.
     */
    public record ClientboundBoot(String systemType) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ClientboundBoot> TYPE = OuterSystemPayloads.type("outer_system_boot");
        public static final StreamCodec<FriendlyByteBuf, ClientboundBoot> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.STRING_UTF8, ClientboundBoot::systemType, ClientboundBoot::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Server-to-client snapshot of screen state as one CompoundTag, which handleOpen passes to
     * OuterSystemClient.openOrUpdate.
     */
    public record ClientboundOpen(CompoundTag state) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ClientboundOpen> TYPE = OuterSystemPayloads.type("outer_system_open");
        /**
         * Custom codec. The encoder writes the tag with m_130079_. The decoder reads it with
         * m_130260_ and puts a fresh empty CompoundTag in its place when that read yields null, so
         * the receiving side never holds a null state.
         */
        public static final StreamCodec<FriendlyByteBuf, ClientboundOpen> STREAM_CODEC = StreamCodec.of(
                (buffer, payload) -> buffer.m_130079_(payload.state()),
                buffer -> new ClientboundOpen(Optional.ofNullable(buffer.m_130260_()).orElseGet(CompoundTag::new)));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Empty client request to open the screen. The codec is built from one fixed instance and
     * writes no fields, so the type id alone identifies the request.
     */
    public record ServerboundOpen() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundOpen> TYPE = OuterSystemPayloads.type("outer_system_open_request");
        public static final StreamCodec<ByteBuf, ServerboundOpen> STREAM_CODEC = StreamCodec.unit(new ServerboundOpen());

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Empty client request to close the screen, encoded the same way as ServerboundOpen.
     */
    public record ServerboundClose() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundClose> TYPE = OuterSystemPayloads.type("outer_system_close");
        public static final StreamCodec<ByteBuf, ServerboundClose> STREAM_CODEC = StreamCodec.unit(new ServerboundClose());

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Empty client request to claim a quest; handleClaimRequest turns it into
     * OuterSystemManager.claimQuest.
     */
    public record ServerboundClaimQuest() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundClaimQuest> TYPE = OuterSystemPayloads.type("outer_system_claim_quest");
        public static final StreamCodec<ByteBuf, ServerboundClaimQuest> STREAM_CODEC = StreamCodec.unit(new ServerboundClaimQuest());

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Client request to buy the shop item named by itemId, sent as a UTF-8 string followed by the
     * buyStack boolean. Both values reach OuterSystemManager.buyShopItem as decoded.
     */
    public record ServerboundShopBuy(String itemId, boolean buyStack) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundShopBuy> TYPE = OuterSystemPayloads.type("outer_system_shop_buy");
        public static final StreamCodec<FriendlyByteBuf, ServerboundShopBuy> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.STRING_UTF8, ServerboundShopBuy::itemId,
                        ByteBufCodecs.BOOL, ServerboundShopBuy::buyStack, ServerboundShopBuy::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Client request naming an inventory slot, carried as a VAR_INT. The decoded int goes to
     * OuterSystemManager.recycleShopItem as it is, because this class applies no range check.
     */
    public record ServerboundShopRecycle(int inventorySlot) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundShopRecycle> TYPE = OuterSystemPayloads.type("outer_system_shop_recycle");
        public static final StreamCodec<FriendlyByteBuf, ServerboundShopRecycle> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, ServerboundShopRecycle::inventorySlot, ServerboundShopRecycle::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Client request carrying an index as a VAR_INT. The index goes to
     * OuterSystemManager.submitShopRequest as decoded, without any bounds check here.
     */
    public record ServerboundShopRequest(int requestIndex) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundShopRequest> TYPE = OuterSystemPayloads.type("outer_system_shop_request");
        public static final StreamCodec<FriendlyByteBuf, ServerboundShopRequest> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, ServerboundShopRequest::requestIndex, ServerboundShopRequest::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Empty client request for a gacha draw; the type id alone tells it apart from the other empty
     * requests.
     */
    public record ServerboundGachaDraw() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundGachaDraw> TYPE = OuterSystemPayloads.type("outer_system_gacha_draw");
        public static final StreamCodec<ByteBuf, ServerboundGachaDraw> STREAM_CODEC = StreamCodec.unit(new ServerboundGachaDraw());

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Empty client request to claim gacha rewards, handled by
     * OuterSystemManager.claimGachaRewards.
     */
    public record ServerboundGachaClaim() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundGachaClaim> TYPE = OuterSystemPayloads.type("outer_system_gacha_claim");
        public static final StreamCodec<ByteBuf, ServerboundGachaClaim> STREAM_CODEC = StreamCodec.unit(new ServerboundGachaClaim());

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Client request carrying a free-form action string. This class does not interpret the string
     * and passes it to OuterSystemManager.handleLifeAction.
     */
    public record ServerboundLifeAction(String action) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundLifeAction> TYPE = OuterSystemPayloads.type("outer_system_life_action");
        public static final StreamCodec<FriendlyByteBuf, ServerboundLifeAction> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.STRING_UTF8, ServerboundLifeAction::action, ServerboundLifeAction::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Subscribed on the mod event bus, so register runs when RegisterPayloadHandlersEvent is
     * posted there.
     */
    @Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class OuterSystemPayloadsHandler {
        private OuterSystemPayloadsHandler() {
        }

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // Every payload in this class goes on the one registrar obtained with the string "1".
            // Each playToClient or playToServer call binds a TYPE to the codec that reads it and
            // to the handler that receives the decoded record. A record added above only takes
            // part in networking once it is listed here.
            PayloadRegistrar registrar = event.registrar("1");
            registrar.playToClient(ClientboundSync.TYPE, ClientboundSync.STREAM_CODEC, OuterSystemPayloadsHandler::handleSync);
            registrar.playToClient(ClientboundBoot.TYPE, ClientboundBoot.STREAM_CODEC, OuterSystemPayloadsHandler::handleBoot);
            registrar.playToClient(ClientboundOpen.TYPE, ClientboundOpen.STREAM_CODEC, OuterSystemPayloadsHandler::handleOpen);
            registrar.playToServer(ServerboundOpen.TYPE, ServerboundOpen.STREAM_CODEC, OuterSystemPayloadsHandler::handleOpenRequest);
            registrar.playToServer(ServerboundClose.TYPE, ServerboundClose.STREAM_CODEC, OuterSystemPayloadsHandler::handleCloseRequest);
            registrar.playToServer(ServerboundClaimQuest.TYPE, ServerboundClaimQuest.STREAM_CODEC, OuterSystemPayloadsHandler::handleClaimRequest);
            registrar.playToServer(ServerboundShopBuy.TYPE, ServerboundShopBuy.STREAM_CODEC, OuterSystemPayloadsHandler::handleShopBuy);
            registrar.playToServer(ServerboundShopRecycle.TYPE, ServerboundShopRecycle.STREAM_CODEC, OuterSystemPayloadsHandler::handleShopRecycle);
            registrar.playToServer(ServerboundShopRequest.TYPE, ServerboundShopRequest.STREAM_CODEC, OuterSystemPayloadsHandler::handleShopRequest);
            registrar.playToServer(ServerboundGachaDraw.TYPE, ServerboundGachaDraw.STREAM_CODEC, OuterSystemPayloadsHandler::handleGachaDraw);
            registrar.playToServer(ServerboundGachaClaim.TYPE, ServerboundGachaClaim.STREAM_CODEC, OuterSystemPayloadsHandler::handleGachaClaim);
            registrar.playToServer(ServerboundLifeAction.TYPE, ServerboundLifeAction.STREAM_CODEC, OuterSystemPayloadsHandler::handleLifeAction);
        }

        private static void handleSync(ClientboundSync payload, IPayloadContext context) {
            // Work is only queued when FMLEnvironment.dist is CLIENT, so OuterSystemClient is
            // reached only on the physical client. On any other dist the message is ignored.
            if (FMLEnvironment.dist == Dist.CLIENT) {
                context.enqueueWork(() -> OuterSystemClient.sync(payload.systemType(), payload.equipped()));
            }
        }

        private static void handleBoot(ClientboundBoot payload, IPayloadContext context) {
            // Same client-dist guard as handleSync, here before OuterSystemClient.openBoot.
            if (FMLEnvironment.dist == Dist.CLIENT) {
                context.enqueueWork(() -> OuterSystemClient.openBoot(payload.systemType()));
            }
        }

        private static void handleOpen(ClientboundOpen payload, IPayloadContext context) {
            // Same client-dist guard, here before handing the state tag to
            // OuterSystemClient.openOrUpdate.
            if (FMLEnvironment.dist == Dist.CLIENT) {
                context.enqueueWork(() -> OuterSystemClient.openOrUpdate(payload.state()));
            }
        }

        private static void handleOpenRequest(ServerboundOpen payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                // The sender is looked up inside the queued task. If context.player() is not a
                // ServerPlayer, including when it is null, the request does nothing.
                if (context.player() instanceof ServerPlayer player) {
                    OuterSystemManager.openScreen(player);
                }
            });
        }

        private static void handleCloseRequest(ServerboundClose payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                // Same sender check as handleOpenRequest; a request without a ServerPlayer is
                // dropped.
                if (context.player() instanceof ServerPlayer player) {
                    OuterSystemManager.closeScreen(player);
                }
            });
        }

        private static void handleClaimRequest(ServerboundClaimQuest payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                // Same sender check; the claim itself and any validation belong to
                // OuterSystemManager.claimQuest.
                if (context.player() instanceof ServerPlayer player) {
                    OuterSystemManager.claimQuest(player);
                }
            });
        }

        private static void handleShopBuy(ServerboundShopBuy payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                // Passes the item id and stack flag as received to OuterSystemManager.buyShopItem.
                if (context.player() instanceof ServerPlayer player) {
                    OuterSystemManager.buyShopItem(player, payload.itemId(), payload.buyStack());
                }
            });
        }

        private static void handleShopRecycle(ServerboundShopRecycle payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                // Passes the decoded slot number, unchanged, to
                // OuterSystemManager.recycleShopItem.
                if (context.player() instanceof ServerPlayer player) {
                    OuterSystemManager.recycleShopItem(player, payload.inventorySlot());
                }
            });
        }

        private static void handleShopRequest(ServerboundShopRequest payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                // Passes the decoded index, unchanged, to OuterSystemManager.submitShopRequest.
                if (context.player() instanceof ServerPlayer player) {
                    OuterSystemManager.submitShopRequest(player, payload.requestIndex());
                }
            });
        }

        private static void handleGachaDraw(ServerboundGachaDraw payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                // Same sender check before OuterSystemManager.drawGacha.
                if (context.player() instanceof ServerPlayer player) {
                    OuterSystemManager.drawGacha(player);
                }
            });
        }

        private static void handleGachaClaim(ServerboundGachaClaim payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                // Same sender check before OuterSystemManager.claimGachaRewards.
                if (context.player() instanceof ServerPlayer player) {
                    OuterSystemManager.claimGachaRewards(player);
                }
            });
        }

        private static void handleLifeAction(ServerboundLifeAction payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                // Passes the raw action string to OuterSystemManager.handleLifeAction, which
                // decides what it means.
                if (context.player() instanceof ServerPlayer player) {
                    OuterSystemManager.handleLifeAction(player, payload.action());
                }
            });
        }
    }
}
