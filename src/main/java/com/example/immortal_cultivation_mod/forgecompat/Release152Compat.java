/*
 * Builds an item stack that carries another stack's tag data, and a standalone crafting container
 * filled from a list.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** Item stack and crafting container helpers. */
public final class Release152Compat {
    private Release152Compat() {}

    public static ItemStack transmuteCopy(ItemStack original, ItemLike item, int count) {
        var stack = new ItemStack(item, count);
        // An original without tag data gives a plain stack of the item and count; otherwise the
        // tag goes through m_6426_ before m_41751_ sets it on the new stack.
        if (original.m_41782_()) {
            stack.m_41751_(original.m_41783_().m_6426_());
        }
        return stack;
    }

    public static CraftingContainer crafting(int width, int height, List<ItemStack> items) {
        // Detached menu that only backs the crafting grid.
        var menu = new AbstractContainerMenu(null, -1) {
            @Override
            public boolean m_6875_(Player player) {
                // m_6875_ answers false for every player.
                return false;
            }

            @Override
            public ItemStack m_7648_(Player player, int index) {
                return ItemStack.f_41583_;
            }
        };
        var container = new TransientCraftingContainer(menu, width, height);
        // Items fill the slots in list order starting at slot 0, and the grid has width times
        // height slots, so a list of 9 fits a 3 by 3 grid exactly.
        for (int i = 0; i < items.size(); ++i) {
            container.m_6836_(i, items.get(i));
        }
        return container;
    }
}
