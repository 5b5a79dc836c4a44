/*
 * A NETHERITE-tier sword item whose durability is set from Tiers.NETHERITE.m_6609_() and whose
 * attributes come from AttributeItemProperties.sword, called with 5 and -2.4.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.forgecompat.AttributeItemProperties;
import com.example.immortal_cultivation_mod.forgecompat.AttributeSwordItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Tiers;

public class DaoItem extends AttributeSwordItem {

    public DaoItem(Item.Properties properties) {
        super(Tiers.NETHERITE, AttributeItemProperties.withAttributes(
                properties.m_41503_(Tiers.NETHERITE.m_6609_()),
                AttributeItemProperties.sword(Tiers.NETHERITE, 5F, -2.4F)
        ));
    }
}
