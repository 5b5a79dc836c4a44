/*
 * Registers one server-to-client message, Trail, that gives a dimension, an entity id and UUID, a
 * colour int and a strength float to CultivationFlightTrailRenderer. register runs on the mod
 * event bus with registrar version "1". On a client distribution its handler queues the payload
 * for the renderer; otherwise it drops it.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.CultivationFlightTrailRenderer;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.PayloadRegistrar;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CultivationFlightPayloads {
    private CultivationFlightPayloads() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        // Only the client registers a real consumer. The dist check keeps
        // CultivationFlightTrailRenderer from being touched elsewhere, and enqueueWork defers the
        // call out of the receive callback.
        registrar.playToClient(Trail.TYPE, Trail.CODEC, (payload, context) -> {
            if (FMLEnvironment.dist == Dist.CLIENT) {
                context.enqueueWork(() -> CultivationFlightTrailRenderer.accept(payload));
            }
        });
    }

    public record Trail(ResourceLocation dimension, int entityId, UUID uuid, int color, float strength)
            implements CustomPacketPayload {
        public static final Type<Trail> TYPE = new Type<>(new ResourceLocation("immortal_cultivation_mod",
                "cultivation_flight_trail"));
        /**
         * Fields are written as dimension, entityId, uuid, color, strength. The decoder's
         * constructor arguments read them back in that same order, and both sides must change
         * together.
         */
        public static final StreamCodec<FriendlyByteBuf, Trail> CODEC = StreamCodec.of(
                (buf, value) -> {
                    buf.m_130085_(value.dimension);
                    buf.m_130130_(value.entityId);
                    buf.m_130077_(value.uuid);
                    buf.writeInt(value.color);
                    buf.writeFloat(value.strength);
                },
                buf -> new Trail(buf.m_130281_(), buf.m_130242_(), buf.m_130259_(), buf.readInt(),
                        buf.readFloat()));

        @Override
        public Type<Trail> type() {
            return TYPE;
        }
    }
}
