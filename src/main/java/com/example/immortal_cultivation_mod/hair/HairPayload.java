/*
 * Client-to-server request carrying a menu id, style, color, helmet mode and a flag for saving the
 * color. The handler runs on the work queue, and only when the player's open menu is a HairMenu
 * with the same container id and apply succeeds does it record a "hair_saved" guidance observation
 * for a ServerPlayer and call m_6915_ on the player.
 */
package com.example.immortal_cultivation_mod.hair;

import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceObservations;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Main-thread-safe authoritative hair edit request. */
public record HairPayload(int menu,int style,int color,int helmet,boolean saveColor) implements CustomPacketPayload {
    public static final Type<HairPayload> TYPE=new Type<>(new ResourceLocation("immortal_cultivation_mod","hair_apply"));
    /**
     * The writer and reader must keep the same field order; color goes through writeInt/readInt
     * and the other ints through their paired buffer calls.
     */
    public static final StreamCodec<FriendlyByteBuf,HairPayload> CODEC=StreamCodec.of((b,p)->{b.m_130130_(p.menu);b.m_130130_(p.style);b.writeInt(p.color);b.m_130130_(p.helmet);b.writeBoolean(p.saveColor);},b->new HairPayload(b.m_130242_(),b.m_130242_(),b.readInt(),b.m_130242_(),b.readBoolean()));
    @Override public Type<? extends CustomPacketPayload> type(){return TYPE;}
    /**
     * Matching the container id drops requests aimed at a menu the player has since closed or
     * replaced.
     */
    @Mod.EventBusSubscriber(modid="immortal_cultivation_mod",bus=Mod.EventBusSubscriber.Bus.MOD) public static final class HairPayloadRegistration{@SubscribeEvent public static void register(RegisterPayloadHandlersEvent e){e.registrar("1").playToServer(TYPE,CODEC,(p,c)->c.enqueueWork(()->{Player player=c.player();if(player.f_36096_ instanceof HairMenu m&&m.f_38840_==p.menu&&m.apply(player,p.style,p.color,p.helmet,p.saveColor)){if(player instanceof ServerPlayer sp)DaoGuidanceObservations.record(sp,"hair_saved");player.m_6915_();}}));}}
}
