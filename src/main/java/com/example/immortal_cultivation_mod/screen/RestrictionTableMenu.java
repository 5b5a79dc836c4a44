/*
 * Server and client container menu for the restriction table, holding one equipment slot above the
 * player's 36 inventory slots. The server constructor reads three synced integers (tier, progress
 * and an active flag) straight from the block entity. The client constructor uses a local one-slot
 * container and a plain data holder filled in by data-slot syncing. While the active flag is
 * non-zero, the weapon slot refuses new items, blocks taking its item and blocks shift-click moves
 * out of it. startPuzzle and evolve only forward to the block entity on the server, where a table
 * is present.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.block.RestrictionTableBlockEntity;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class RestrictionTableMenu extends AbstractContainerMenu {
    public static final int IMAGE_WIDTH = 360;
    public static final int IMAGE_HEIGHT = 287;
    public static final int WEAPON_X = 171;
    public static final int WEAPON_Y = 63;
    public static final int PLAYER_INV_X = 99;
    public static final int PLAYER_INV_Y = 205;

    private final Container container;
    private final ContainerData data;
    private final RestrictionTableBlockEntity table;

    public RestrictionTableMenu(int containerId, Inventory inventory) {
        // Client-side form: no block entity, so table is null and the puzzle and evolve calls do
        // nothing here.
        this(containerId, inventory, new SimpleContainer(1), new SimpleContainerData(3), null);
    }

    public RestrictionTableMenu(int containerId, Inventory inventory, RestrictionTableBlockEntity table) {
        this(containerId, inventory, table, new ContainerData() {
            @Override
            public int m_6413_(int index) {
                // Values are read live from the block entity on every request; writes are ignored,
                // so syncing only flows outward from the table.
                return table.data(index);
            }
            @Override
            public void m_8050_(int index, int value) {
            }
            @Override
            public int m_6499_() {
                return 3;
            }
        }, table);
    }

    private RestrictionTableMenu(int containerId, Inventory inventory, Container container, ContainerData data, RestrictionTableBlockEntity table) {
        super((MenuType<?>) ModScreens.RESTRICTION_TABLE.get(), containerId);
        this.container = container;
        this.data = data;
        this.table = table;
        // Menu slot 0 is the weapon slot; all index checks in the quick-move logic depend on it
        // being added first.
        this.m_38897_(new Slot(container, 0, WEAPON_X, WEAPON_Y) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return WeaponRestrictionSystem.isEquipment(stack) && !RestrictionTableMenu.this.active();
            }
            @Override
            public boolean m_8010_(Player player) {
                return !RestrictionTableMenu.this.active();
            }
        });
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Rows map to inventory indices 9 to 35 as menu slots 1 to 27; for example, row 2,
                // column 4 is index 31 at (171, 241).
                int index = column + row * 9 + 9;
                this.m_38897_(new Slot(inventory, index, PLAYER_INV_X + column * 18, PLAYER_INV_Y + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            // Hotbar indices 0 to 8 become menu slots 28 to 36, placed 58 pixels below the top
            // inventory row.
            this.m_38897_(new Slot(inventory, column, PLAYER_INV_X + column * 18, PLAYER_INV_Y + 58));
        }
        this.m_38884_(data);
    }

    public void startPuzzle(Player player, int[] additions) {
        if (this.table != null && player instanceof ServerPlayer serverPlayer) {
            this.table.startPuzzle(serverPlayer, additions);
        }
    }

    public void evolve(Player player) {
        if (this.table != null && player instanceof ServerPlayer serverPlayer) {
            this.table.evolveWeapon(serverPlayer);
        }
    }

    public int tier() { return this.data.m_6413_(0); }
    public int progress() { return this.data.m_6413_(1); }
    /**
     * Slot layout of the synced data is 0 for tier, 1 for progress and 2 for the active flag,
     * where any non-zero value counts as active.
     */
    public boolean active() { return this.data.m_6413_(2) != 0; }

    @Override
    public boolean m_6875_(Player player) {
        return this.container.m_6542_(player);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = this.f_38839_.get(index);
        if (slot == null || !slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack result = stack.m_41777_();
        if (index == 0) {
            // Moving out of the weapon slot targets slots 1 to the end, searched from the end so
            // the hotbar fills first, and is refused outright while active.
            if (this.active() || !this.m_38903_(stack, 1, this.f_38839_.size(), true)) return ItemStack.f_41583_;
        } else if (WeaponRestrictionSystem.isEquipment(stack)) {
            // From any inventory slot, only equipment is moved, and only into the weapon slot;
            // non-equipment returns empty and stays put.
            if (!this.m_38903_(stack, 0, 1, false)) return ItemStack.f_41583_;
        } else {
            return ItemStack.f_41583_;
        }
        // The copy taken before the move is returned; the source slot is cleared if fully emptied,
        // otherwise it is marked changed.
        if (stack.m_41619_()) slot.m_269060_(ItemStack.f_41583_);
        else slot.m_6654_();
        return result;
    }
}
