/*
 * Curios item used for both real hair and accessories: the accessory flag picks the only Curios
 * slot id it can be equipped in, and style holds the style ordinal or the accessory index. Hair
 * items show their stored color as a six-digit hex tooltip line.
 */
package com.example.immortal_cultivation_mod.hair;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/** True hair and cosmetic accessory Curios item. */
public final class HairItem extends Item implements ICurioItem {
    public final int style; public final boolean accessory;
    public HairItem(int style,boolean accessory){super(new Item.Properties().m_41487_(1));this.style=style;this.accessory=accessory;}
    @Override public boolean canEquip(SlotContext c,ItemStack s){return c.identifier().equals(accessory?"hair_accessory":"hair");}
    @Override public void m_7373_(ItemStack s,Level l,List<Component>t,TooltipFlag f){if(!accessory)t.add(Component.m_237113_(String.format("#%06X",HairData.color(s))));}
}
