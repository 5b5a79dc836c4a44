/*
 * A sword whose durability is the netherite tier's use count and whose attack attributes add 6
 * damage at -2.4 speed on top of the netherite tier.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.forgecompat.AttributeItemProperties;
import com.example.immortal_cultivation_mod.forgecompat.AttributeSwordItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Tiers;

public class FlyingSwordItem extends AttributeSwordItem {
    public FlyingSwordItem(Item.Properties properties) {
        super(Tiers.NETHERITE, AttributeItemProperties.withAttributes(
                properties.m_41503_(Tiers.NETHERITE.m_6609_()),
                AttributeItemProperties.sword(Tiers.NETHERITE, 6.0F, -2.4F)
        ));
    }
}
