/*
 * Pill item whose m_7373_ override passes the stack and line list to PillData.tooltip, which
 * recognises this class and adds fixed legacy lines plus a common quality line.
 */
package com.example.immortal_cultivation_mod.alchemy;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Older pill items that show a fixed legacy tooltip. */
public class LegacyPillItem extends Item {
    public LegacyPillItem(Properties properties) {
        super(properties);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        PillData.tooltip(stack, lines);
    }
}
