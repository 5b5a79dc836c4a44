/*
 * Item whose tooltip gains one aqua line keyed by tooltip.immortal_cultivation_mod.zhenwen_jade,
 * placed before any lines the superclass adds; the constructor only forwards the properties.
 */
package com.example.immortal_cultivation_mod.magicritual.item.custom;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class ZhenwenJadeItem extends Item {
    public ZhenwenJadeItem(Properties properties) {
        super(properties);
    }

    @Override
    public void m_7373_(ItemStack itemStack, Level level, List<Component> lines, TooltipFlag flag) {
        // The line is added before the call to super.m_7373_, so it sits above anything the
        // superclass appends to the same list.
        lines.add(Component.m_237115_("tooltip.immortal_cultivation_mod.zhenwen_jade")
                .m_130940_(ChatFormatting.AQUA));
        super.m_7373_(itemStack, level, lines, flag);
    }
}
