/*
 * Sets up a sword-based spear on the netherite tier. The passed properties go through m_41503_
 * with that tier's m_6609_ value, and AttributeItemProperties.sword attaches the values 10.0F and
 * -2.4F.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.forgecompat.AttributeItemProperties;
import com.example.immortal_cultivation_mod.forgecompat.AttributeSwordItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Tiers;

public class JingtieSpearItem extends AttributeSwordItem {
    public JingtieSpearItem(Item.Properties properties) {
        super(Tiers.NETHERITE, AttributeItemProperties.withAttributes(
                properties.m_41503_(Tiers.NETHERITE.m_6609_()),
                AttributeItemProperties.sword(Tiers.NETHERITE, 10.0F, -2.4F)));
    }
}
