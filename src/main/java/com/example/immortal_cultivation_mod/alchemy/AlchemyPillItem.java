/*
 * Consumable pill item that stacks to 16. Using it on the server passes the stack to
 * AlchemyEffects.consume and removes one pill only when that call reports success. Its tooltip
 * comes entirely from PillData.
 */
package com.example.immortal_cultivation_mod.alchemy;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class AlchemyPillItem extends Item {
    /**
     * Formula key for this pill, fixed at construction.
     */
    public final String formula;

    public AlchemyPillItem(String formula) {
        super(new Properties().m_41487_(16));
        this.formula = formula;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Nothing is consumed on the client side.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer
                && AlchemyEffects.consume(serverPlayer, stack)) {
            stack.m_41774_(1);
        }
        // Returns the same stack object, already shrunk if a pill was eaten, with the result
        // flagged for the current side.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        PillData.tooltip(stack, lines);
    }
}
