/*
 * Chooses the Component an ItemStack of this block item reports, using the block entity data
 * stored on the stack. It tries a custom text first, then a registered center type's translation
 * key, and finally the inherited result.
 */
package com.example.immortal_cultivation_mod.magicritual.item;

import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterTypeRegistry;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public final class MagicCenterBlockItem extends BlockItem {
    public MagicCenterBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // When the stack carries no block entity data, CustomData.EMPTY stands in, so both lookups
        // below run on an empty tag.
        CompoundTag blockData = StackData.getOrDefault(stack, DataComponents.BLOCK_ENTITY_DATA, CustomData.EMPTY).copyTag();
        String customName = blockData.m_128461_("CustomNameText");
        // A blank custom text falls through to the center type lookup.
        if (!customName.isBlank()) {
            return Component.m_237113_(customName);
        }
        // Both the null check and the registry check fall back to the inherited result when
        // CenterType is not a parsed, registered id.
        ResourceLocation centerType = ResourceLocation.m_135820_(blockData.m_128461_("CenterType"));
        if (centerType != null && MagicCenterTypeRegistry.contains(centerType)) {
            return Component.m_237115_(MagicCenterTypeRegistry.getOrBlank(centerType).translationKey());
        }
        return super.m_7626_(stack);
    }
}
