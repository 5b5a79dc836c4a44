// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.ChestMenu (not the real class).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The single chest's menu: three rows of the container over the player's inventory. */
public class ChestMenu extends AbstractContainerMenu {
    /**
     * Three rows only; the real menu takes one to six rows.
     */
    public static final int CONTAINER_SIZE = 27;
    private final Container container;

    public ChestMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, new SimpleContainer(CONTAINER_SIZE));
    }

    public ChestMenu(int containerId, Inventory inventory, Container container) {
        super(MenuType.f_39959_, containerId);
        this.container = container;
        m_38869_(container, CONTAINER_SIZE);
        container.m_5856_(inventory.f_35978_);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                m_38897_(new Slot(container, col + row * 9, 8 + col * 18, 18 + row * 18));
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                m_38897_(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, row * 18 + 85));
            }
        }
        for (int col = 0; col < 9; col++) {
            m_38897_(new Slot(inventory, col, 8 + col * 18, 143));
        }
    }

    /** threeRows: the menu over a chest's 27 slots. */
    public static ChestMenu m_39246_(int containerId, Inventory inventory, Container container) {
        return new ChestMenu(containerId, inventory, container);
    }

    @Override
    public boolean m_6875_(Player player) {
        return container.m_6542_(player);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        ItemStack original = ItemStack.f_41583_;
        Slot slot = f_38839_.get(index);
        if (slot.m_6657_()) {
            ItemStack stack = slot.m_7993_();
            original = stack.m_41777_();
            // The container's size sets this boundary here; the real menu uses rows times nine,
            // which differs once the container holds over 27.
            if (index < container.m_6643_()) {
                if (!m_38903_(stack, container.m_6643_(), f_38839_.size(), true)) {
                    return ItemStack.f_41583_;
                }
            } else if (!m_38903_(stack, 0, container.m_6643_(), false)) {
                return ItemStack.f_41583_;
            }
            if (stack.m_41619_()) {
                slot.m_269060_(ItemStack.f_41583_);
            } else {
                slot.m_6654_();
            }
        }
        return original;
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        container.m_5785_(player);
    }
}
