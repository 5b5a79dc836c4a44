/*
 * Pill item whose use, on the server, calls BloodQiShield.grant and FateCrafting.consumedPill and
 * then removes one pill from the held stack.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.alchemy.LegacyPillItem;
import com.example.immortal_cultivation_mod.fate.FateCrafting;
import com.example.immortal_cultivation_mod.spell.BloodQiShield;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The blood qi pill: taking one adds a blood qi shield of 5% of max health (BloodQiShield). */
public class BloodQiPillItem extends LegacyPillItem {
    public BloodQiPillItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Only the server side with a ServerPlayer grants the shield; the client only returns the
        // sided result.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            BloodQiShield.grant(serverPlayer);
            FateCrafting.consumedPill(serverPlayer, stack);
            // One pill is used up on every server-side use, since grant's outcome is not checked.
            stack.m_41774_(1);
        }
        // The side flag decides which success result goes back for the same stack.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }
}
