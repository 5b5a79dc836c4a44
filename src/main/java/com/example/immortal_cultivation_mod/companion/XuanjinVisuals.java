/*
 * Builds one `Effect` packet from a source entity and sends it to every non-fake player in that
 * level within 96 blocks. The shorter overload picks the end point along the source's look
 * direction and delegates. Nothing happens on a client-side level.
 */
package com.example.immortal_cultivation_mod.companion;

import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.XuanjinPayloads;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;

/** Local presentation router; effects never affect entity or world state. */
public final class XuanjinVisuals {
    public static void emit(LivingEntity source, XuanjinPayloads.EffectKind kind,
            Vec3 to, int option) {
        if (!(source.m_9236_() instanceof ServerLevel level)) return;
        // Roar starts at the eye so it lines up with `inRoarCone`; other effects start at 65% of
        // entity height.
        Vec3 from = kind == XuanjinPayloads.EffectKind.ROAR ? source.m_146892_()
                : source.m_20182_().m_82520_(0, source.m_20206_() * .65, 0);
        XuanjinPayloads.Effect packet = new XuanjinPayloads.Effect(
                level.m_46472_().m_135782_(), kind, source.m_19879_(), from, to, option);
        for (ServerPlayer viewer : level.m_6907_()) // 96-block interest set
            if (viewer.m_20280_(source) < 9_216D
                    && !(viewer instanceof FakePlayer))
                PacketDistributor.sendToPlayer(viewer, packet);
    }

    public static void emit(LivingEntity source, XuanjinPayloads.EffectKind kind, int option) {
        // The roar end point is 32 blocks ahead, the same as `ROAR_RANGE`; other effects end 3
        // blocks ahead.
        emit(source, kind, source.m_146892_().m_82549_(
                source.m_20154_().m_82490_(kind == XuanjinPayloads.EffectKind.ROAR ? 32 : 3)), option);
    }
}
