// Stand-in for Forge 47's net.minecraftforge.items.IItemHandler (not the real class).
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

/** Slots of items that can be read, inserted into and extracted from; simulate leaves them unchanged. */
public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    /** Returns what did not fit. */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    /** Returns what was taken out. */
    ItemStack extractItem(int slot, int amount, boolean simulate);

    int getSlotLimit(int slot);

    boolean isItemValid(int slot, ItemStack stack);
}
