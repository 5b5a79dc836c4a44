// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.CraftingMenu (not the real class).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/** The crafting table's menu: result 0, the 3x3 grid 1-9, inventory 10-36, hotbar 37-45. */
public class CraftingMenu extends AbstractContainerMenu {
    private static final int RESULT_SLOT = 0;
    private static final int CRAFT_SLOT_END = 10;
    private static final int INV_SLOT_END = 37;
    private static final int USE_ROW_SLOT_END = 46;

    private final CraftingContainer craftSlots = new TransientCraftingContainer(this, 3, 3);
    private final ResultContainer resultSlots = new ResultContainer();
    private final ContainerLevelAccess access;
    private final Player player;

    /** The client's menu: it crafts nothing itself, the server sends the result. */
    public CraftingMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    public CraftingMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.f_39968_, containerId);
        this.access = access;
        this.player = inventory.f_35978_;
        m_38897_(new ResultSlot(player, craftSlots, resultSlots, 0, 124, 35));
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                m_38897_(new Slot(craftSlots, col + row * 3, 30 + col * 18, 17 + row * 18));
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                m_38897_(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            m_38897_(new Slot(inventory, col, 8 + col * 18, 142));
        }
    }

    /** slotChangedCraftingGrid: on the server, the grid's matching crafting recipe (from the server's recipes) fills the result slot, or nothing does. */
    protected static void m_150546_(AbstractContainerMenu menu, Level level, Player player, CraftingContainer grid, ResultContainer result) {
        if (level == null || level.f_46443_ || player.m_20194_() == null) {
            return;
        }
        // Skips the recipe-unlock and enabled-feature checks and sends no slot packet, unlike
        // Minecraft.
        ItemStack output = player.m_20194_().m_129894_()
                .m_44015_(RecipeType.CRAFTING, (Container) grid, level)
                .map(recipe -> recipe.m_5874_(grid, level.m_9598_()))
                .orElse(ItemStack.f_41583_);
        result.m_6836_(0, output);
    }

    /** slotsChanged */
    @Override
    public void m_6199_(Container container) {
        access.m_39292_((level, pos) -> m_150546_(this, level, player, craftSlots, resultSlots));
        super.m_6199_(container);
    }

    /** removed: what is left in the grid goes back to the player. */
    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        access.m_39292_((level, pos) -> m_150411_(player, craftSlots));
    }

    @Override
    public boolean m_6875_(Player player) {
        return m_38889_(access, player, Blocks.f_50091_);
    }

    /** quickMoveStack: the result goes to the inventory (crafting it), the inventory to the grid or the other row, the grid to the inventory. */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        // Calls no onCraftedBy or onQuickCraft and drops no leftover result, unlike Minecraft.
        if (index == RESULT_SLOT) {
            if (!m_38903_(stack, CRAFT_SLOT_END, USE_ROW_SLOT_END, true)) {
                return ItemStack.f_41583_;
            }
        } else if (index >= CRAFT_SLOT_END) {
            if (!m_38903_(stack, 1, CRAFT_SLOT_END, false)
                    && !(index < INV_SLOT_END ? m_38903_(stack, INV_SLOT_END, USE_ROW_SLOT_END, false)
                            : m_38903_(stack, CRAFT_SLOT_END, INV_SLOT_END, false))) {
                return ItemStack.f_41583_;
            }
        } else if (!m_38903_(stack, CRAFT_SLOT_END, USE_ROW_SLOT_END, false)) {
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

    /** canTakeItemForPickAll: never from the result slot. */
    @Override
    public boolean m_5882_(ItemStack stack, Slot slot) {
        return slot.f_40218_ != resultSlots && super.m_5882_(stack, slot);
    }
}
