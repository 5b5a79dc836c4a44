/*
 * Holds an ordered list of item stacks for saving to and loading from an NBT ListTag, passing each
 * stack through m_41777_ both when storing it and when streaming it out. save writes one
 * CompoundTag per stack in list order and load reads them back by index, so order survives a round
 * trip.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents
{
    public static final ItemContainerContents EMPTY =
        new ItemContainerContents(List.of());

    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items)
    {
        // toList() makes the stored list unmodifiable.
        this.items = items.stream()
            .map(ItemStack::m_41777_)
            .toList();
    }

    public static ItemContainerContents fromItems(List<ItemStack> items)
    {
        return new ItemContainerContents(items);
    }

    public Stream<ItemStack> stream()
    {
        return items.stream().map(ItemStack::m_41777_);
    }

    public ListTag save()
    {
        ListTag result = new ListTag();
        for (ItemStack item : items)
        {
            result.add(item.m_41739_(new CompoundTag()));
        }
        return result;
    }

    public static ItemContainerContents load(ListTag tag)
    {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < tag.size(); ++i)
        {
            items.add(ItemStack.m_41712_(tag.m_128728_(i)));
        }
        // An empty tag yields a new empty instance, not EMPTY.
        return fromItems(items);
    }
}
