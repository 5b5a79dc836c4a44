// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.ContainerSynchronizer (not the real class).
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public interface ContainerSynchronizer {
    /** sendInitialData */
    void m_142589_(AbstractContainerMenu menu, NonNullList<ItemStack> items, ItemStack carried, int[] data);

    /** sendSlotChange */
    void m_142074_(AbstractContainerMenu menu, int slot, ItemStack stack);

    /** sendCarriedChange */
    void m_142529_(AbstractContainerMenu menu, ItemStack carried);

    /** sendDataChange */
    void m_142145_(AbstractContainerMenu menu, int index, int value);
}
