package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.entity.BeastRealms;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.StackData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A material dropped by cultivation beasts. Drops carry the beast's realm under BeastRealms.NBT_KEY
 * and show it as a name prefix; stacks without one show the material's own base realm.
 */
public class BeastMaterialItem extends Item {
    private final int baseRealm;

    public BeastMaterialItem(Item.Properties properties, int baseRealm) {
        super(properties);
        this.baseRealm = baseRealm;
    }

    public int baseRealm() {
        return baseRealm;
    }

    public static int realm(ItemStack stack) {
        CompoundTag tag = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // A stored realm wins even when it is 0. Only a missing key falls back to the base realm.
        if (tag.m_128441_(BeastRealms.NBT_KEY)) return tag.m_128451_(BeastRealms.NBT_KEY);
        // Stacks of any other item report realm 0.
        return stack.m_41720_() instanceof BeastMaterialItem material ? material.baseRealm : 0;
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        return BeastRealms.prefix(realm(stack), super.m_7626_(stack));
    }
}
