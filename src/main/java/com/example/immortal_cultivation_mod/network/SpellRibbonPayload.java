/*
 * Sends spell ribbon effects from the server to clients. cast picks, by spell name, the position,
 * direction, entity id, duration and radius of one or two ribbons and calls send. send drops any
 * spell that is neither in SpellRibbonShapes.SPELLS nor "fire_burst", then passes the payload,
 * tagged with the level's dimension id, to sendToPlayersNear with a range of 112.0. The record is
 * also a mod bus subscriber whose registered client handler hands each payload to
 * SpellRibbonRenderer through enqueueWork.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.SpellRibbonRenderer;
import com.example.immortal_cultivation_mod.effect.SpellRibbonShapes;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD)
public record SpellRibbonPayload(ResourceLocation dimension, String spell, Vec3 position, Vec3 direction,
                                 int entityId, int duration, float radius) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SpellRibbonPayload> TYPE = new CustomPacketPayload.Type<>(new ResourceLocation("immortal_cultivation_mod", "spell_ribbon"));
    /**
     * The spell string is written and read with the same limit, 64, and entityId uses writeInt and
     * readInt, so the -1 that cast passes round-trips unchanged.
     */
    public static final StreamCodec<FriendlyByteBuf, SpellRibbonPayload> CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.m_130085_(payload.dimension);
                buf.m_130072_(payload.spell, 64);
                GameApi.writeVec3(buf, payload.position);
                GameApi.writeVec3(buf, payload.direction);
                buf.writeInt(payload.entityId);
                buf.m_130130_(payload.duration);
                buf.writeFloat(payload.radius);
            },
            buf -> new SpellRibbonPayload(buf.m_130281_(), buf.m_130136_(64),
                    GameApi.readVec3(buf),
                    GameApi.readVec3(buf),
                    buf.readInt(), buf.m_130242_(),
                    buf.readFloat())
    );

    @Override
    public CustomPacketPayload.Type<SpellRibbonPayload> type() {
        return TYPE;
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Off the client the handler does nothing; on the client, rendering is deferred through
        // enqueueWork.
        event.registrar("1").playToClient(TYPE, CODEC, (payload, context) -> {
            if (FMLEnvironment.dist == Dist.CLIENT) {
                context.enqueueWork(() -> SpellRibbonRenderer.accept(payload));
            }
        });
    }

    public static void send(ServerLevel level, String spell, Vec3 pos, Vec3 direction, int entity,
                            int ticks, float radius) {
        // Any other spell name returns here without sending; the first argument to
        // sendToPlayersNear is null and the range is 112.0 around pos.
        if (SpellRibbonShapes.SPELLS.contains(spell) || "fire_burst".equals(spell)) {
            PacketDistributor.sendToPlayersNear(level, null, pos.f_82479_, pos.f_82480_, pos.f_82481_, 112.0D,
                    new SpellRibbonPayload(level.m_46472_().m_135782_(), spell, pos, direction, entity, ticks, radius));
        }
    }

    public static void cast(LivingEntity caster, String spell, Vec3 before) {
        // Returns at once when the caster's level is not a ServerLevel; spell names other than the
        // five matched below send nothing.
        if (!(caster.m_9236_() instanceof ServerLevel level)) return;
        // leishan sends two ribbons, each lasting 18 ticks at radius 1 with entity -1: the first
        // is built from before and the caster's position relative to it, the second from the
        // caster's current position.
        if (spell.equals("leishan")) {
            send(level, spell, before.m_82520_(0, 1, 0), caster.m_20182_().m_82546_(before), -1, 18, 1f);
            send(level, spell, caster.m_20182_().m_82520_(0, 1, 0), caster.m_20154_(), -1, 18, 1f);
        } else if (spell.equals("yinlei_jue") || spell.equals("wulei_zhengfa")) {
            send(level, spell, caster.m_20182_(), new Vec3(0, 0, 1), caster.m_19879_(), 14, 0.65f);
        } else if (spell.equals("ignite_flare")) {
            send(level, spell, caster.m_146892_().m_82549_(caster.m_20154_().m_82490_(0.8)).m_82520_(0, -0.3, 0),
                    new Vec3(0, 0, 1), -1, 12, 0.25f);
        } else if (spell.equals("shengxi_baofa")) {
            send(level, spell, caster.m_20182_(), caster.m_20154_(), caster.m_19879_(), 30, 1f);
        }
    }
}
