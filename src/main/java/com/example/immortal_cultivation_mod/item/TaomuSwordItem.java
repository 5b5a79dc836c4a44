/*
 * Defines a sword on the wood tier whose combat attributes are attached through its item
 * properties.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.forgecompat.AttributeItemProperties;
import com.example.immortal_cultivation_mod.forgecompat.AttributeSwordItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Tiers;

/**
 * 桃木剑：木品阶的剑
 */
public class TaomuSwordItem extends AttributeSwordItem {
    /**
     * Durability equals the wood tier's uses, and the tier together with 3.0 and -2.4 is passed to
     * the sword attribute builder.
     */
    public TaomuSwordItem(Properties properties) {
        super(Tiers.WOOD, AttributeItemProperties.withAttributes(properties.m_41503_(Tiers.WOOD.m_6609_()),
                AttributeItemProperties.sword(Tiers.WOOD, 3.0F, -2.4F)));
    }
}
