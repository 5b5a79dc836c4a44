package com.example.immortal_cultivation_mod.item;

import net.minecraft.world.item.ItemStack;

/** A weapon that stores souls on its stack, filled for example from a soul bottle. */
public interface SoulStorageWeapon {
    /**
     * Soul amounts are doubles and are read from the given stack, not the item.
     */
    double storedSouls(ItemStack stack);

    void setStoredSouls(ItemStack stack, double amount);

    double soulCapacity(ItemStack stack);
}
