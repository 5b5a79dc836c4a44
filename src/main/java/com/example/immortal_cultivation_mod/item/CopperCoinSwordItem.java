/*
 * An iron-tier sword whose properties get Tiers.IRON's m_6609_ value through m_41503_, with
 * attributes built by AttributeItemProperties.sword from 4.0 and -2.4.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.forgecompat.AttributeItemProperties;
import com.example.immortal_cultivation_mod.forgecompat.AttributeSwordItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Tiers;

public class CopperCoinSwordItem extends AttributeSwordItem {
    public CopperCoinSwordItem(Item.Properties properties) {
        super(Tiers.IRON, AttributeItemProperties.withAttributes(
                properties.m_41503_(Tiers.IRON.m_6609_()),
                AttributeItemProperties.sword(Tiers.IRON, 4.0f, -2.4f)
        ));
    }
}
