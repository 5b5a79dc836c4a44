/*
 * A single-stack item, also configured with m_41486_. On the server, using it first binds the
 * stack to the player through XuanjinCompanion and then acts on the companion, and it adds two
 * translated tooltip lines.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.companion.XuanjinCompanion;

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

/**
 * Xuanjin seal. Right-click to open the companion menu;
 * sneak + right-click to recall the companion.
 */
public final class XuanjinSealItem extends Item {

    public XuanjinSealItem(Properties properties) {
        super(properties.m_41487_(1).m_41486_());
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // bind runs first and gates both actions. If bind returns false, or the player is not a
        // ServerPlayer, neither recall nor the menu happens.
        if (player instanceof ServerPlayer p && XuanjinCompanion.bind(p, stack)) {
            if (player.m_6144_()) {
                XuanjinCompanion.execute(p, "recall");
            } else {
                XuanjinCompanion.menu(p);
            }
        }
        // The same m_19092_ holder with the f_46443_ flag is returned on both sides, whatever bind
        // returned.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level,
                        List<Component> lines, TooltipFlag flag) {
        // Both lines are translation keys, so their text comes from language files, not from this
        // code.
        lines.add(Component.m_237115_("xuanjin.tooltip"));
        lines.add(Component.m_237115_("xuanjin.tooltip_controls"));
    }

}
