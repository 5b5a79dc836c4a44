/*
 * Carries the qi pouch chest search text from client to server and applies it to the player's open
 * QiPouchMenu. The single record holds a container id and a query string. It is registered under
 * its own registrar string. Its handler sets the search only when the sender's current menu
 * matches that id.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.IPayloadContext;
import com.example.immortal_cultivation_mod.forgecompat.PayloadRegistrar;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;
import com.example.immortal_cultivation_mod.screen.QiPouchMenu;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public final class QiPouchPayloads {
    private QiPouchPayloads() {
    }

    /**
     * containerId ties the query to one menu instance, so text meant for a menu the player no
     * longer has open is ignored.
     */
    public record ServerboundChestSearch(int containerId, String query) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundChestSearch> TYPE =
                new CustomPacketPayload.Type<>(new ResourceLocation("immortal_cultivation_mod", "qi_pouch_chest_search"));
        /**
         * Hand-written codec: the id is written first and the query second, and the reader takes
         * them in that same order. The same 64 is passed to the query's write and its read, so
         * both sides agree.
         */
        public static final StreamCodec<FriendlyByteBuf, ServerboundChestSearch> STREAM_CODEC =
                StreamCodec.of(
                        (buffer, payload) -> {
                            buffer.m_130130_(payload.containerId());
                            buffer.m_130072_(payload.query(), 64);
                        },
                        buffer -> new ServerboundChestSearch(buffer.m_130242_(), buffer.m_130136_(64)));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    @Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class QiPouchPayloadsHandler {
        private QiPouchPayloadsHandler() {
        }

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // Uses its own registrar string, "qi-pouch-1", separate from the "1" used by
            // OuterSystemPayloads.
            PayloadRegistrar registrar = event.registrar("qi-pouch-1");
            registrar.playToServer(
                    ServerboundChestSearch.TYPE,
                    ServerboundChestSearch.STREAM_CODEC,
                    QiPouchPayloadsHandler::handleSearch
            );
        }

        private static void handleSearch(ServerboundChestSearch payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                // Applies the query only when the sender is a ServerPlayer whose f_36096_ is a
                // QiPouchMenu with f_38840_ equal to the payload's containerId. A stale id, a
                // different menu or a missing player drops the query without any reply.
                if (context.player() instanceof ServerPlayer player
                        && player.f_36096_ instanceof QiPouchMenu menu
                        && menu.f_38840_ == payload.containerId()) {
                    menu.setChestSearch(payload.query());
                }
            });
        }
    }
}
