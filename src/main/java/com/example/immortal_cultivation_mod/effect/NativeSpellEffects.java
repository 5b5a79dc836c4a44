/*
 * Tells clients to show spell visuals. Most methods send a Visual payload carrying the dimension
 * id, a kind, an entity id (or -1), a position, a strength and a duration in ticks. The remove
 * methods resend the same kind with duration 0. iceImpact instead spawns an anchor entity on the
 * server, and beamSpell sends a list of entity ids only to the caster.
 */
package com.example.immortal_cultivation_mod.effect;

import com.example.immortal_cultivation_mod.entity.IceFxAnchorEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.SpellVfxPayloads;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class NativeSpellEffects {
    private NativeSpellEffects() {}

    public static void waterShield(ServerLevel level, Entity entity, int tier) {
        // Goes to players tracking the entity and to the entity itself. The tier is clamped to 1
        // to 3, and the visual lasts 30 ticks.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, new SpellVfxPayloads.Visual(
                level.m_46472_().m_135782_(), SpellVfxPayloads.Kind.WATER_SHIELD,
                entity.m_19879_(), entity.m_20182_(), GameApi.clamp(tier, 1, 3), 30));
    }

    public static void removeWaterShield(ServerLevel level, Entity entity) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, new SpellVfxPayloads.Visual(
                level.m_46472_().m_135782_(), SpellVfxPayloads.Kind.WATER_SHIELD,
                entity.m_19879_(), entity.m_20182_(), 1, 0));
    }

    public static void puddle(ServerLevel level, double x, double y, double z) {
        at(level, SpellVfxPayloads.Kind.PUDDLE, new Vec3(x, y, z), 1, 30);
    }

    public static void removePuddle(ServerLevel level, BlockPos pos) {
        // Centres x and z in the block and keeps y at the block's base, while puddle takes raw
        // coordinates.
        at(level, SpellVfxPayloads.Kind.PUDDLE, new Vec3(
                pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5), 1, 0);
    }

    public static void deadSkeletonPressure(ServerLevel level, BlockPos pos) {
        deadSkeletonPressure(level, pos, 1);
    }

    public static void deadSkeletonPressure(ServerLevel level, BlockPos pos, int stage) {
        // Stage is clamped to 1 to 27 before it is sent as strength.
        at(level, SpellVfxPayloads.Kind.PRESSURE, Vec3.m_82539_(pos),
                GameApi.clamp(stage, 1, 27), 30);
    }

    public static void lingbengExplosion(ServerLevel level, Vec3 center, float power) {
        at(level, SpellVfxPayloads.Kind.LINGBENG, center, 1, 6);
    }

    public static void iceImpact(ServerLevel level, double x, double y, double z) {
        // If the entity type creates nothing, the method returns and no visual appears. Otherwise
        // the anchor is placed with zero yaw and pitch, then added to the level.
        IceFxAnchorEntity anchor = (IceFxAnchorEntity) ((EntityType) ModEntities.ICE_FX_ANCHOR.get()).m_20615_(level);
        if (anchor == null) {
            return;
        }
        anchor.m_7678_(x, y, z, 0.0F, 0.0F);
        level.m_7967_(anchor);
    }

    public static void beamSpell(ServerLevel level, ServerPlayer caster, int durationTicks) {
        // Collects every entity not marked removed within 128 blocks of the caster's block box,
        // leaving out the caster itself.
        List<Entity> targets = level.m_6249_(caster,
                new AABB(caster.m_20183_()).m_82400_(128.0),
                entity -> !entity.m_213877_());
        // Putting the caster first makes index 0 always the caster's id. The list is then capped
        // at 4096 ids.
        GameApi.addFirst(targets, caster);
        int[] indices = targets.stream().limit(4096).mapToInt(Entity::m_19879_).toArray();
        PacketDistributor.sendToPlayer(caster, new SpellVfxPayloads.BeamMarkers(
                level.m_46472_().m_135782_(), indices, durationTicks));
    }

    /**
     * Entity id -1 ties the visual to a position rather than an entity. The packet goes to players
     * within 64 blocks, and the null player means no one is skipped.
     */
    private static void at(ServerLevel level, SpellVfxPayloads.Kind kind,
            Vec3 position, int strength, int duration) {
        PacketDistributor.sendToPlayersNear(level, null,
                position.f_82479_, position.f_82480_, position.f_82481_, 64.0,
                new SpellVfxPayloads.Visual(level.m_46472_().m_135782_(), kind, -1,
                        position, strength, duration));
    }
}
