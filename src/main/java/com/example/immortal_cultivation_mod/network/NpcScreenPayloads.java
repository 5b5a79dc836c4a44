/*
 * Carries an NBT tag and a debug flag from the server to one player as a single payload type, with
 * send and sendDebug differing only in that flag. register binds the type to its codec under
 * registrar version "1" and installs a handler. On the client distribution, that handler queues
 * NpcScreenClient.accept with the tag and the flag. The codec's write and read steps must stay in
 * the same order for the packet to decode.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.NpcScreenClient;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Server-to-client NPC screen data: the tag NpcClientData reads, opening the NPC menu or the
 * relationship debug screen, or refreshing the one already open.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NpcScreenPayloads {
    private NpcScreenPayloads() {
    }

    public record NpcData(CompoundTag data, boolean debug) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<NpcData> TYPE = new CustomPacketPayload.Type<>(
                new ResourceLocation("immortal_cultivation_mod", "npc_data"));
        /**
         * The writer puts the tag first and then the boolean, and the reader rebuilds them in that
         * same order, so adding a field means changing both lambdas together or the stream is
         * misread.
         */
        public static final StreamCodec<FriendlyByteBuf, NpcData> CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.m_130079_(payload.data);
                    buf.writeBoolean(payload.debug);
                },
                buf -> new NpcData(buf.m_130260_(), buf.readBoolean()));

        @Override
        public CustomPacketPayload.Type<NpcData> type() {
            return TYPE;
        }
    }

    /**
     * Uses debug false, so the client treats the tag as the normal NPC menu data.
     */
    public static void send(ServerPlayer player, CompoundTag data) {
        PacketDistributor.sendToPlayer(player, new NpcData(data, false));
    }

    public static void sendDebug(ServerPlayer player, CompoundTag data) {
        PacketDistributor.sendToPlayer(player, new NpcData(data, true));
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToClient(NpcData.TYPE, NpcData.CODEC, (payload, context) -> {
            // On any other distribution the payload is dropped without calling into the client
            // screen code.
            if (FMLEnvironment.dist == Dist.CLIENT) {
                // Defers the screen update through the context's work queue rather than running it
                // inside the handler call itself.
                context.enqueueWork(() -> NpcScreenClient.accept(payload.data(), payload.debug()));
            }
        });
    }
}
