/*
 * Builds a sword-style item whose attributes come from AttributeItemProperties.sword with the
 * tier, 1.0f and -2.4f. These are merged into the given properties before the superclass receives
 * them.
 */
package com.example.immortal_cultivation_mod.magicritual.item.custom;

import com.example.immortal_cultivation_mod.forgecompat.AttributeItemProperties;
import com.example.immortal_cultivation_mod.forgecompat.AttributeSwordItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Tier;

public class RitualDaggerItem extends AttributeSwordItem {
    public RitualDaggerItem(Tier tier, Item.Properties properties) {
        super(tier, AttributeItemProperties.withAttributes(
                properties,
                AttributeItemProperties.sword(tier, 1.0f, -2.4f)
        ));
    }
}
