package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.alchemy.LegacyPillItem;
import com.example.immortal_cultivation_mod.fate.FateCrafting;
import com.example.immortal_cultivation_mod.spell.BodyCultivation;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The body tempering pill: taking one tempers the body (BodyCultivation), up to its use limit. */
public class BodyTemperingPillItem extends LegacyPillItem {
    public BodyTemperingPillItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Like the other pills: taken on the server, and one is used up only when it took effect.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer
                && BodyCultivation.useBodyTemperingPill(serverPlayer)) {
            FateCrafting.consumedPill(serverPlayer, stack);
            stack.m_41774_(1);
        }
        // Success on the client and consume on the server, so the use is acted on only on the
        // server.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }
}
