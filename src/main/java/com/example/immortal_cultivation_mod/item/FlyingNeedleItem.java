/*
 * A weapon item limited to one per stack with 1000 durability, whose attack attributes come from
 * the wooden sword tier plus 3 damage at -2.4 speed; it also exposes its base damage and per-shot
 * durability cost as constants.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.forgecompat.AttributeItemProperties;
import com.example.immortal_cultivation_mod.forgecompat.AttributePlainItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Tiers;

public class FlyingNeedleItem extends AttributePlainItem {
    public static final float BASE_DAMAGE = 4.0F;
    public static final int MAX_DURABILITY = 1000;
    /**
     * At 10 per shot, a needle at full 1000 durability lasts 100 shots.
     */
    public static final int DURABILITY_PER_SHOT = 10;

    public FlyingNeedleItem(Item.Properties properties) {
        super(AttributeItemProperties.withAttributes(
                properties.m_41487_(1).m_41503_(MAX_DURABILITY),
                AttributeItemProperties.sword(Tiers.WOOD, 3.0F, -2.4F)
        ));
    }
}
