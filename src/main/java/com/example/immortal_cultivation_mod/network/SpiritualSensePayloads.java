/*
 * Carries spiritual-sense state in both directions. A serverbound toggle with active and focused
 * flags is applied by SpiritualSenseSystem to the sending player. A clientbound snapshot of sense
 * parameters and detected signatures is passed to SpiritualSenseClient. writeState and readState
 * together form the snapshot codec and must stay field-for-field in step. Signature text fields
 * are cut in the record constructor to the same lengths that both the write and read calls pass,
 * so a stored string never exceeds the limit its codec call uses.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.SpiritualSenseClient;
import com.example.immortal_cultivation_mod.forgecompat.ByteBufCodecs;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.IPayloadContext;
import com.example.immortal_cultivation_mod.forgecompat.PayloadRegistrar;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;
import com.example.immortal_cultivation_mod.spiritual.SpiritualSenseSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

/** Custom-payload channel for the spiritual-sense state. Controls are sent
 *  to the server; the sense state and detected signatures are sent to the
 *  client. */
public final class SpiritualSensePayloads {
    /**
     * Signature cap enforced in two places. The payload constructor keeps only the first 160
     * entries, and readState clamps the decoded count it loops over to this value.
     */
    public static final int MAX_SIGNATURES = 160;
    private SpiritualSensePayloads() {}
    public record ServerboundSetSpiritualSensePayload(boolean active, boolean focused) implements CustomPacketPayload {
        public static final Type<ServerboundSetSpiritualSensePayload> TYPE = new Type<>(new ResourceLocation("immortal_cultivation_mod", "set_spiritual_sense"));
        public static final StreamCodec<FriendlyByteBuf, ServerboundSetSpiritualSensePayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, ServerboundSetSpiritualSensePayload::active, ByteBufCodecs.BOOL, ServerboundSetSpiritualSensePayload::focused, ServerboundSetSpiritualSensePayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    public record Signature(int id, int groupId, int kind, int tier, double x,double y,double z,float distance,float intensity,int flags,String name, String realm,int qiPercent,int healthPercent,String element,String method,String artifact){
        /**
         * The compact constructor runs safe() on every text field, so null or blank text becomes
         * an empty string and longer text is cut. For example, a 120-character name is stored as
         * its first 96 characters, matching the 96 passed when it is written.
         */
        public Signature{name=safe(name,96);realm=safe(realm,48);element=safe(element,48);method=safe(method,96);artifact=safe(artifact,96);} }
    public record ClientboundSpiritualSensePayload(boolean active, boolean unavailable, float radius,float maxRadius, float focus,boolean directionalFocus,float detectionPower,int ambientQi,boolean selfUsingQi,List<Signature> signatures)implements CustomPacketPayload{
        public static final Type<ClientboundSpiritualSensePayload> TYPE=new Type<>(new ResourceLocation("immortal_cultivation_mod","spiritual_sense_state"));
        public static final StreamCodec<FriendlyByteBuf,ClientboundSpiritualSensePayload> STREAM_CODEC=StreamCodec.of(SpiritualSensePayloads::writeState,SpiritualSensePayloads::readState);
        /**
         * Null becomes an empty list. Otherwise the first min(160, size) entries are copied with
         * List.copyOf into an immutable list, so later changes to the caller's list don't reach
         * the payload. For example, 200 signatures are stored as the first 160.
         */
        public ClientboundSpiritualSensePayload{signatures=signatures==null?List.of():List.copyOf(signatures.subList(0,Math.min(MAX_SIGNATURES,signatures.size())));}
        @Override public Type<? extends CustomPacketPayload> type(){return TYPE;}
    }

    /**
     * Negative ambientQi is written as 0. qiPercent and healthPercent are written plus one and
     * readState subtracts one, so a -1 goes out as 0 and comes back as -1. kind and tier go out as
     * single bytes and are read back unsigned, so only 0..255 survive unchanged; for example, 300
     * reads back as 44.
     */
    private static void writeState(FriendlyByteBuf b,ClientboundSpiritualSensePayload p){b.writeBoolean(p.active());b.writeBoolean(p.unavailable());b.writeFloat(p.radius());b.writeFloat(p.maxRadius());b.writeFloat(p.focus());b.writeBoolean(p.directionalFocus());b.writeFloat(p.detectionPower());b.m_130130_(Math.max(0,p.ambientQi()));b.writeBoolean(p.selfUsingQi());b.m_130130_(p.signatures().size());for(Signature s:p.signatures()){b.m_130130_(s.id());b.writeInt(s.groupId());b.writeByte(s.kind());b.writeByte(s.tier());b.writeDouble(s.x());b.writeDouble(s.y());b.writeDouble(s.z());b.writeFloat(s.distance());b.writeFloat(s.intensity());b.m_130130_(s.flags());b.m_130072_(s.name(),96);b.m_130072_(s.realm(),48);b.m_130130_(s.qiPercent()+1);b.m_130130_(s.healthPercent()+1);b.m_130072_(s.element(),48);b.m_130072_(s.method(),96);b.m_130072_(s.artifact(),96);}}
    /**
     * Reads every field in writeState's order, and the signature count is clamped to 0..160 before
     * the list is allocated. Java evaluates the Signature constructor arguments left to right,
     * which keeps each entry's reads in wire order; pulling a read out into a reordered local
     * would shift every later field.
     */
    private static ClientboundSpiritualSensePayload readState(FriendlyByteBuf b){boolean active=b.readBoolean();boolean unavailable=b.readBoolean();float r=b.readFloat();float m=b.readFloat();float f=b.readFloat();boolean directional=b.readBoolean();float power=b.readFloat();int ambient=Math.max(0,b.m_130242_());boolean selfUsing=b.readBoolean();int n=Math.min(MAX_SIGNATURES,Math.max(0,b.m_130242_()));List<Signature>list=new ArrayList<>(n);for(int i=0;i<n;i++)list.add(new Signature(b.m_130242_(),b.readInt(),b.readUnsignedByte(),b.readUnsignedByte(),b.readDouble(),b.readDouble(),b.readDouble(),b.readFloat(),b.readFloat(),b.m_130242_(),b.m_130136_(96),b.m_130136_(48),b.m_130242_()-1,b.m_130242_()-1,b.m_130136_(48),b.m_130136_(96),b.m_130136_(96)));return new ClientboundSpiritualSensePayload(active,unavailable,r,m,f,directional,power,ambient,selfUsing,list);}
    /**
     * Returns an empty string for null or whitespace-only input, the value itself when it has at
     * most max characters, and otherwise its first max characters.
     */
    private static String safe(String v,int max){if(v==null||v.isBlank())return""; return v.length()<=max?v:v.substring(0,max);}

    @Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class SpiritualSensePayloadsHandler {
        private SpiritualSensePayloadsHandler() {}
        @SubscribeEvent
        public static void register(final RegisterPayloadHandlersEvent event) {
            final PayloadRegistrar registrar = event.registrar("1");
            registrar.playToServer(ServerboundSetSpiritualSensePayload.TYPE, ServerboundSetSpiritualSensePayload.STREAM_CODEC, SpiritualSensePayloadsHandler::handleSetActive);
            registrar.playToClient(ClientboundSpiritualSensePayload.TYPE, ClientboundSpiritualSensePayload.STREAM_CODEC, SpiritualSensePayloadsHandler::handleState);
        }
        private static void handleSetActive(final ServerboundSetSpiritualSensePayload payload, final IPayloadContext context) {
            // The player is checked inside the queued work, and the toggle is dropped silently
            // when the context's player is not a ServerPlayer.
            context.enqueueWork(() -> { Object c=context.player(); if(c instanceof ServerPlayer player){SpiritualSenseSystem.setActive(player,payload.active(),payload.focused());}});
        }
        private static void handleState(final ClientboundSpiritualSensePayload payload, final IPayloadContext context) {
            // Only the physical client queues the snapshot, so SpiritualSenseClient is never
            // reached on other distributions.
            if(FMLEnvironment.dist.isClient())context.enqueueWork(()->SpiritualSenseClient.accept(payload));
        }
    }
}
