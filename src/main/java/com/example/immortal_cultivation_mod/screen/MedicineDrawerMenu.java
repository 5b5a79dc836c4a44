/*
 * Builds a container menu for one cabinet drawer: three drawer slots at menu indices 0 to 2, then
 * 27 main inventory slots at 3 to 29 and 9 hotbar slots at 30 to 38. Shift-moving sends stacks
 * between the drawer range and the player range. Closing the menu tells the cabinet which drawer
 * closed, but only when a cabinet was supplied.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.block.MedicineCabinetBlockEntity;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * One cabinet drawer's container.
 */
public final class MedicineDrawerMenu extends AbstractContainerMenu {
    public static final int DRAWER_SLOT_COUNT = 3;
    public static final int DRAWER_X = 62;
    public static final int DRAWER_Y = 38;
    public static final int PLAYER_X = 8;
    public static final int PLAYER_Y = 84;

    private final Container drawer;
    private final MedicineCabinetBlockEntity cabinet;
    private final int drawerIndex;

    /** Constructor without a backing cabinet. */
    public MedicineDrawerMenu(int containerId, Inventory inventory) {
        // Uses a fresh three-slot container with no cabinet and drawerIndex -1, so closing skips
        // the cabinet notification.
        this(containerId, inventory, new SimpleContainer(DRAWER_SLOT_COUNT),
                null, -1);
    }

    /** Constructor for a cabinet-backed drawer. */
    public MedicineDrawerMenu(int containerId, Inventory inventory,
                              Container drawer, MedicineCabinetBlockEntity cabinet,
                              int drawerIndex) {
        super(ModScreens.MEDICINE_DRAWER.get(), containerId);
        m_38869_(drawer, DRAWER_SLOT_COUNT);
        this.drawer = drawer;
        this.cabinet = cabinet;
        this.drawerIndex = drawerIndex;
        // Paired with the drawer call in the close handler, both given the player.
        drawer.m_5856_(inventory.f_35978_);

        for (int column = 0; column < DRAWER_SLOT_COUNT; column++) {
            // Slot positions use the DRAWER_X/DRAWER_Y and PLAYER_X/PLAYER_Y constants, which must
            // stay in step with the frames the screen draws.
            m_38897_(new Slot(drawer, column, DRAWER_X + column * 18, DRAWER_Y));
        }
        // Inventory slots 9 to 35 sit in three 18px rows starting at PLAYER_Y; the hotbar slots 0
        // to 8 follow at y 142, which is 58px below PLAYER_Y.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                m_38897_(new Slot(inventory, column + row * 9 + 9,
                        PLAYER_X + column * 18, PLAYER_Y + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            m_38897_(new Slot(inventory, column, PLAYER_X + column * 18, 142));
        }
    }

    @Override
    public boolean m_6875_(Player player) {
        return drawer.m_6542_(player);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Returns a copy of the stack as it was before the move, or an empty stack when the slot
        // is empty or nothing could be moved.
        ItemStack result = ItemStack.f_41583_;
        Slot slot = f_38839_.get(index);
        if (slot == null || !slot.m_6657_()) {
            return result;
        }
        ItemStack stored = slot.m_7993_();
        result = stored.m_41777_();
        // Drawer slots move into the player range 3 to 38 with the reverse flag set; player slots
        // move into the drawer range 0 to 2.
        if (index < DRAWER_SLOT_COUNT) {
            if (!m_38903_(stored, DRAWER_SLOT_COUNT,
                    f_38839_.size(), true)) {
                return ItemStack.f_41583_;
            }
        } else if (!m_38903_(stored, 0, DRAWER_SLOT_COUNT, false)) {
            return ItemStack.f_41583_;
        }
        // A stack emptied by the move is replaced with the empty stack; after a partial move the
        // remainder stays in the slot.
        if (stored.m_41619_()) {
            slot.m_269060_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return result;
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        drawer.m_5785_(player);
        // Null only for the cabinet-less constructor, whose drawerIndex is -1.
        if (cabinet != null) {
            cabinet.closeDrawer(drawerIndex);
        }
    }
}
