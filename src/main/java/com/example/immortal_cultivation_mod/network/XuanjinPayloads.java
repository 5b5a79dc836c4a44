/*
 * Declares four Xuanjin messages and registers their handlers: View and Effect travel from server
 * to client, while Action and Cast travel from client to server. A client sends an Action carrying
 * a session id and an action name, or a bare Cast, and the server passes either to
 * XuanjinInterface for the sending ServerPlayer. The server pushes View state snapshots and Effect
 * visuals back to the client. Each codec writes fields in declaration order and reads them back in
 * the same order, so a record's fields and its codec must change together.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.ClientPayloadHandlers;
import com.example.immortal_cultivation_mod.client.XuanjinEffects;
import com.example.immortal_cultivation_mod.companion.XuanjinInterface;
import com.example.immortal_cultivation_mod.forgecompat.ComponentSerialization;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.PayloadRegistrar;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class XuanjinPayloads {
    private XuanjinPayloads() {
    }

    /**
     * Builds every payload type under the mod's namespace, so each record only has to supply its
     * own path, such as "xuanjin_view".
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(final String id) {
        return new CustomPacketPayload.Type<>(new ResourceLocation("immortal_cultivation_mod", id));
    }

    public record View(UUID session, CompoundTag state, Component feedback, boolean open, boolean close) implements CustomPacketPayload {
        public static final Type<View> TYPE = XuanjinPayloads.type("xuanjin_view");
        /**
         * Writes the session, the state tag, the feedback component, then the open and close
         * flags; the decoder reads them back in that same order.
         */
        public static final StreamCodec<FriendlyByteBuf, View> CODEC = StreamCodec.of((buffer, payload) -> {
            buffer.m_130077_(payload.session); buffer.m_130079_(payload.state);
            ComponentSerialization.STREAM_CODEC.encode(buffer, payload.feedback);
            buffer.writeBoolean(payload.open); buffer.writeBoolean(payload.close);
        }, buffer -> new View(buffer.m_130259_(), Objects.requireNonNullElseGet(buffer.m_130260_(), CompoundTag::new), ComponentSerialization.STREAM_CODEC.decode(buffer), buffer.readBoolean(), buffer.readBoolean()));
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Action(UUID session, String action) implements CustomPacketPayload {
        public static final Type<Action> TYPE = XuanjinPayloads.type("xuanjin_action");
        /**
         * The same limit of 24 is passed to both the string write and the string read, so both
         * sides agree on the longest allowed action name.
         */
        public static final StreamCodec<FriendlyByteBuf, Action> CODEC = StreamCodec.of((buffer, payload) -> { buffer.m_130077_(payload.session); buffer.m_130072_(payload.action, 24); }, buffer -> new Action(buffer.m_130259_(), buffer.m_130136_(24)));
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Cast() implements CustomPacketPayload {
        public static final Type<Cast> TYPE = XuanjinPayloads.type("xuanjin_cast");
        /**
         * Cast has no fields, so the unit codec stands for the whole message around one shared
         * instance.
         */
        public static final StreamCodec<FriendlyByteBuf, Cast> CODEC = StreamCodec.unit(new Cast());
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public enum EffectKind { CLAW, BITE, ROAR, TAILS, DEVOUR, VORTEX, RETURN, REFINE, DASH, SIGHT, MANIFEST }
    public record Effect(ResourceLocation dimension, EffectKind kind, int actorId, Vec3 origin, Vec3 target, int duration) implements CustomPacketPayload {
        public static final Type<Effect> TYPE = XuanjinPayloads.type("xuanjin_effect");
        /**
         * Origin and target go through the GameApi vector helpers. The dimension, kind, actor id
         * and duration use buffer calls whose read order mirrors the writes.
         */
        public static final StreamCodec<FriendlyByteBuf, Effect> CODEC = StreamCodec.of((buffer, payload) -> {
            buffer.m_130085_(payload.dimension); buffer.m_130068_(payload.kind); buffer.m_130130_(payload.actorId);
            GameApi.writeVec3(buffer, payload.origin); GameApi.writeVec3(buffer, payload.target); buffer.m_130130_(payload.duration);
        }, buffer -> new Effect(buffer.m_130281_(), buffer.m_130066_(EffectKind.class), buffer.m_130242_(), GameApi.readVec3(buffer), GameApi.readVec3(buffer), buffer.m_130242_()));
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("1");
        // View goes straight to ClientPayloadHandlers together with its context, so any deferral
        // of the work is left to that handler.
        r.playToClient(View.TYPE, View.CODEC, (p, c) -> ClientPayloadHandlers.handleXuanjinView(p, c));
        // Action and Cast are queued with enqueueWork and dropped unless the sender is a
        // ServerPlayer; the session and action values are forwarded to XuanjinInterface unchanged.
        r.playToServer(Action.TYPE, Action.CODEC, (p, c) -> c.enqueueWork(() -> { if (c.player() instanceof ServerPlayer player) XuanjinInterface.action(player, p.session, p.action); }));
        r.playToServer(Cast.TYPE, Cast.CODEC, (p, c) -> c.enqueueWork(() -> { if (c.player() instanceof ServerPlayer player) XuanjinInterface.castSelected(player); }));
        // Effect is queued through enqueueWork before XuanjinEffects.accept receives it.
        r.playToClient(Effect.TYPE, Effect.CODEC, (p, c) -> c.enqueueWork(() -> XuanjinEffects.accept(p)));
    }
}
