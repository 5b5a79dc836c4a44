/*
 * Formula item that stacks to one and places the inherited ForgingYujianItem tooltip between a
 * grey usage line above and a dark-aqua hint line below.
 */
package com.example.immortal_cultivation_mod.alchemy;

import com.example.immortal_cultivation_mod.item.ForgingYujianItem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class AlchemyFormulaItem extends ForgingYujianItem {
    /**
     * Formula id passed in at construction.
     */
    public final String formula;

    public AlchemyFormulaItem(String id) {
        super(new Item.Properties().m_41487_(1));
        formula = id;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        // Order matters: the use line goes before the superclass lines and the hint goes after
        // them.
        lines.add(Component.m_237115_("alchemy.formula.use").m_130940_(ChatFormatting.GRAY));
        super.m_7373_(stack, level, lines, flag);
        lines.add(Component.m_237115_("alchemy.extra_hint").m_130940_(ChatFormatting.DARK_AQUA));
    }
}
