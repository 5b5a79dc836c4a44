// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.InventoryMenu (not the real class).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The player's own menu: result 0, crafting 1-4, armor 5-8, inventory 9-35, hotbar 36-44, offhand 45. */
public class InventoryMenu extends AbstractContainerMenu {
    public static final int CONTAINER_ID = 0;
    public static final int RESULT_SLOT = 0;
    public static final int CRAFT_SLOT_START = 1;
    public static final int CRAFT_SLOT_END = 5;
    public static final int ARMOR_SLOT_START = 5;
    public static final int ARMOR_SLOT_END = 9;
    public static final int INV_SLOT_START = 9;
    public static final int INV_SLOT_END = 36;
    public static final int USE_ROW_SLOT_START = 36;
    public static final int USE_ROW_SLOT_END = 45;
    public static final int SHIELD_SLOT = 45;
    private static final EquipmentSlot[] SLOT_IDS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private final TransientCraftingContainer craftSlots = new TransientCraftingContainer(this, 2, 2);
    private final ResultContainer resultSlots = new ResultContainer();
    /** active */
    public final boolean f_39811_;
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.f_39811_ = active;
        this.owner = owner;
        m_38897_(new ResultSlot(owner, craftSlots, resultSlots, 0, 154, 28));
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 2; col++) {
                m_38897_(new Slot(craftSlots, col + row * 2, 98 + col * 18, 18 + row * 18));
            }
        }
        for (int i = 0; i < 4; i++) {
            EquipmentSlot equipmentSlot = SLOT_IDS[i];
            // Unlike the real armor slot, this one has no pickup check, so an item with the curse
            // of binding can be taken off, and placing gear here skips the real slot's equip
            // handling for the owner.
            m_38897_(new Slot(inventory, 39 - i, 8, 8 + i * 18) {
                @Override
                public int m_6641_() {
                    return 1;
                }

                @Override
                public boolean m_5857_(ItemStack stack) {
                    return stack.canEquip(equipmentSlot, owner);
                }
            });
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                m_38897_(new Slot(inventory, col + (row + 1) * 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            m_38897_(new Slot(inventory, col, 8 + col * 18, 142));
        }
        m_38897_(new Slot(inventory, 40, 77, 62));
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }

    /** slotsChanged: on the server, the 2x2 grid's matching crafting recipe fills the result slot. */
    @Override
    public void m_6199_(net.minecraft.world.Container container) {
        if (container == craftSlots) {
            CraftingMenu.m_150546_(this, owner.m_9236_(), owner, craftSlots, resultSlots);
        }
        super.m_6199_(container);
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        resultSlots.m_6211_();
        if (!player.m_9236_().f_46443_) {
            m_150411_(player, craftSlots);
        }
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        ItemStack original = ItemStack.f_41583_;
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) {
            return original;
        }
        ItemStack stack = slot.m_7993_();
        original = stack.m_41777_();
        // The real method sends armor and offhand items shift-clicked from the inventory to their
        // equipment slots, and fills from the hotbar end with the quick-craft hook for the result
        // slot; this stub does none of that.
        if (index < INV_SLOT_START) {
            if (!m_38903_(stack, INV_SLOT_START, USE_ROW_SLOT_END, false)) {
                return ItemStack.f_41583_;
            }
        } else if (index < INV_SLOT_END) {
            if (!m_38903_(stack, USE_ROW_SLOT_START, USE_ROW_SLOT_END, false)) {
                return ItemStack.f_41583_;
            }
        } else if (index < USE_ROW_SLOT_END) {
            if (!m_38903_(stack, INV_SLOT_START, INV_SLOT_END, false)) {
                return ItemStack.f_41583_;
            }
        } else if (!m_38903_(stack, INV_SLOT_START, USE_ROW_SLOT_END, false)) {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) {
            slot.m_269060_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        if (stack.m_41613_() == original.m_41613_()) {
            return ItemStack.f_41583_;
        }
        slot.m_142406_(player, stack);
        return original;
    }

    /** getCraftSlots */
    public CraftingContainer m_39730_() {
        return craftSlots;
    }

    /** getOwner (not in the real class's public surface; used by the stand-in) */
    public Player owner() {
        return owner;
    }
}
