/*
 * When used on the server, samples two grids through YinQiField around the player's m_20183_
 * position and sends both to that player in one ClientboundYinYangCompassPayload. On the client it
 * only returns the result holder.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.world.YinQiField;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class YinYangCompassItem extends Item {
    /**
     * Both constants go to both samplers and into the payload, so the receiver gets the same size
     * and step that were used to sample.
     */
    private static final int GRID_SIZE = 33;
    private static final int GRID_STEP = 16;

    public YinYangCompassItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer) {
            BlockPos center = player.m_20183_();
            // values comes from sampleGrid and qiValues from sampleQiGrid, with identical
            // arguments. The payload keeps them as separate lists in that order.
            List<Integer> values = YinQiField.sampleGrid(serverLevel, center, GRID_SIZE, GRID_STEP);
            List<Integer> qiValues = YinQiField.sampleQiGrid(serverLevel, center, GRID_SIZE, GRID_STEP);
            PacketDistributor.sendToPlayer(
                    serverPlayer,
                    new ModPayloads.ClientboundYinYangCompassPayload(
                            center.m_123341_(), center.m_123343_(), GRID_STEP,
                            GRID_SIZE, values, qiValues));
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }
}
