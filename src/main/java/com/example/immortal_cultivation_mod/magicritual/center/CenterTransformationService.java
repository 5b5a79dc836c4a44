/*
 * Runs a ritual activation on the server when a player uses a dagger on a center block. It first
 * checks that the center is blank and that the player may edit it, and an unowned center is
 * claimed by that player. It then asks CenterRitualMatcher for a match across all loaded
 * definitions and confirms that match again against only the winning definition. Only if every
 * consumed position still holds a magic circle block does it clear those positions with particles,
 * complete the transformation, damage the dagger and record guidance progress. Each matcher
 * failure goes through fail, which picks a message by status and marks the error positions with
 * red dust.
 */
package com.example.immortal_cultivation_mod.magicritual.center;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceSystem;
import com.example.immortal_cultivation_mod.magicritual.block.ModBlocks;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Vector3f;

/**
 * 服务端仪式激活：只负责询问匹配器，校验通过后消耗图案方块并改写空白中心。
 */
public final class CenterTransformationService {
    /**
     * Red dust at scale 1.25, used only by fail to mark each error position the matcher reports.
     */
    private static final DustParticleOptions ERROR_PARTICLE = new DustParticleOptions(
            new Vector3f(1.0F, 0.08F, 0.08F), 1.25F);

    private CenterTransformationService() {}

    /**
     * Returns silently when the position holds no MagicCenterBlockEntity; every other early exit
     * sends the player a translated message first.
     */
    public static void activate(ServerPlayer player, BlockPos centerPos, ItemStack dagger) {
        ServerLevel level = player.m_284548_();
        BlockEntity blockEntity = level.m_7702_(centerPos);
        if (!(blockEntity instanceof MagicCenterBlockEntity center)) {
            return;
        }
        if (!center.isBlank()) {
            player.m_5661_(Component.m_237110_(
                    "message.immortal_cultivation_mod.center.already_transformed", center.m_5446_()), true);
            return;
        }
        if (!CenterTargetPolicy.canEdit(center, player)) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.center.not_owner"), true);
            return;
        }
        // Ownership is claimed as soon as canEdit passes, before any matching, so the first player
        // to try keeps the center even if the pattern then fails.
        if (center.getOwnerUuid() == null) {
            center.setOwnerUuid(player.m_20148_());
        }

        CenterRitualMatcher.Result result = CenterRitualMatcher.match(
                level, centerPos, CenterRitualManager.INSTANCE.definitions());
        if (result.status() != CenterRitualMatcher.Status.SUCCESS || result.match() == null) {
            fail(player, level, result);
            return;
        }
        CenterRitualMatcher.Match match = result.match();
        // Re-runs the matcher with a one-element list holding only the chosen definition; unless
        // it succeeds with the same output id, fail reports this confirmed result's status and
        // error positions, not the first result's.
        CenterRitualMatcher.Result confirmed = CenterRitualMatcher.match(
                level, centerPos, List.of(match.definition()));
        if (confirmed.status() != CenterRitualMatcher.Status.SUCCESS
                || confirmed.match() == null
                || !confirmed.match().definition().output().equals(match.definition().output())) {
            fail(player, level, confirmed);
            return;
        }

        ResourceLocation output = match.definition().output();
        List<BlockPos> consumed = match.consumedPositions();
        // Every consumed position is checked before any block is touched, so a changed pattern
        // aborts with no block removed and the center still blank.
        for (BlockPos position : consumed) {
            if (!level.m_8055_(position).m_60713_(ModBlocks.MAGIC_CIRCLE_BLOCK.get())) {
                player.m_5661_(Component.m_237115_(
                        "message.immortal_cultivation_mod.center.pattern_changed"), true);
                return;
            }
        }
        // The pending transformation is begun before the removal loop and completed after it, so
        // the center holds the output and consumed list while the blocks are being cleared.
        center.beginPendingTransformation(output, consumed);
        for (BlockPos position : consumed) {
            // The x and z spread arguments scale the offset from this block to the center by
            // 0.035; a block 4 west of the center gets 0.14 on x and 0 on z.
            level.m_8767_(ParticleTypes.f_123809_,
                    position.m_123341_() + 0.5, position.m_123342_() + 0.2, position.m_123343_() + 0.5,
                    18, (centerPos.m_123341_() - position.m_123341_()) * 0.035, 0.08,
                    (centerPos.m_123343_() - position.m_123343_()) * 0.035, 0.03);
            level.m_7731_(position, Blocks.f_50016_.m_49966_(), 3);
        }
        center.completeTransformation(output);
        // The dagger loses 1 durability only on a successful activation; failed or aborted
        // attempts leave it unchanged.
        GameApi.hurtAndBreak(dagger, 1, player, EquipmentSlot.MAINHAND);
        level.m_5594_((Player) null, centerPos, SoundEvents.f_11887_, SoundSource.BLOCKS, 1.3F, 0.7F);
        level.m_8767_(ParticleTypes.f_123810_,
                centerPos.m_123341_() + 0.5, centerPos.m_123342_() + 0.75, centerPos.m_123343_() + 0.5,
                70, 0.8, 0.5, 0.8, 0.08);
        player.m_5661_(Component.m_237110_(
                "message.immortal_cultivation_mod.center.transformed", center.m_5446_()), true);
        DaoGuidanceSystem.record(player, "build_pattern");
        DaoGuidanceSystem.record(player, "activate_formation");
    }

    /**
     * AMBIGUOUS and UNLOADED get their own message keys; every other status, including SUCCESS
     * with a null match, falls through to no_pattern. The formation_mismatch hint is sent on every
     * failure.
     */
    private static void fail(ServerPlayer player, ServerLevel level, CenterRitualMatcher.Result result) {
        DaoGuidanceSystem.hint(player, "formation_mismatch");
        String key = switch (result.status()) {
            case AMBIGUOUS -> "message.immortal_cultivation_mod.center.ambiguous";
            case UNLOADED -> "message.immortal_cultivation_mod.center.unloaded";
            default -> "message.immortal_cultivation_mod.center.no_pattern";
        };
        player.m_5661_(Component.m_237115_(key), true);
        for (BlockPos position : result.errorPositions()) {
            level.m_8767_(ERROR_PARTICLE,
                    position.m_123341_() + 0.5, position.m_123342_() + 0.35, position.m_123343_() + 0.5,
                    10, 0.18, 0.18, 0.18, 0.01);
        }
    }
}
