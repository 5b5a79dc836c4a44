/*
 * Defines two client-bound spell visual payloads and registers them on the mod event bus, so that
 * each decoded payload is handed to NativeSpellVfx. Visual carries one effect of a given Kind,
 * tied to an entity id and a position, with a strength and a duration. BeamMarkers carries an
 * array of entity ids that share one duration. Each codec's reader must consume fields in exactly
 * the order its writer produces them. Both handlers reach the client-only class only when
 * FMLEnvironment.dist is CLIENT.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.NativeSpellVfx;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.PayloadRegistrar;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SpellVfxPayloads {
    public enum Kind { WATER_SHIELD, PUDDLE, PRESSURE, LINGBENG }
    private SpellVfxPayloads() {}

    public record Visual(ResourceLocation dimension, Kind kind, int entityId, Vec3 position, int strength, int duration) implements CustomPacketPayload {
        public static final Type<Visual> TYPE = new Type<>(new ResourceLocation("immortal_cultivation_mod", "spell_visual"));
        /**
         * Writes dimension, kind, entity id, position, strength and duration, and the reader
         * lambda reads them back in that same order. Adding or reordering a field means editing
         * both lambdas at the same position, or every later field decodes from the wrong bytes.
         */
        public static final StreamCodec<FriendlyByteBuf, Visual> CODEC = StreamCodec.of((buf, value) -> {
            buf.m_130085_(value.dimension); buf.m_130068_(value.kind); buf.m_130130_(value.entityId); GameApi.writeVec3(buf, value.position); buf.m_130130_(value.strength); buf.m_130130_(value.duration);
        }, buf -> new Visual(buf.m_130281_(), buf.m_130066_(Kind.class), buf.m_130242_(), GameApi.readVec3(buf), buf.m_130242_(), buf.m_130242_()));
        @Override public Type<Visual> type() { return TYPE; }
    }

    public record BeamMarkers(ResourceLocation dimension, int[] entityIds, int duration) implements CustomPacketPayload {
        /**
         * Limit passed to the array read in the decoder only. The writer puts entityIds on the
         * wire without checking its length against this value.
         */
        public static final int MAX_TARGETS=4096;
        public static final Type<BeamMarkers> TYPE = new Type<>(new ResourceLocation("immortal_cultivation_mod", "beam_markers"));
        public static final StreamCodec<FriendlyByteBuf, BeamMarkers> CODEC = StreamCodec.of((buf,value)->{buf.m_130085_(value.dimension);buf.m_130089_(value.entityIds);buf.m_130130_(value.duration);},
            buf->new BeamMarkers(buf.m_130281_(), buf.m_130116_(MAX_TARGETS), buf.m_130242_()));
        @Override public Type<BeamMarkers> type(){return TYPE;}
    }

    @SubscribeEvent public static void register(RegisterPayloadHandlersEvent event){
        PayloadRegistrar registrar=event.registrar("1");
        // The call is queued through enqueueWork rather than run inside the handler. The dist
        // check keeps NativeSpellVfx from being referenced on a non-client distribution.
        registrar.playToClient(Visual.TYPE, Visual.CODEC,(payload,context)->{if(FMLEnvironment.dist==Dist.CLIENT)context.enqueueWork(()->NativeSpellVfx.accept(payload));});
        registrar.playToClient(BeamMarkers.TYPE, BeamMarkers.CODEC,(payload,context)->{if(FMLEnvironment.dist==Dist.CLIENT)context.enqueueWork(()->NativeSpellVfx.accept(payload));});
    }
}
