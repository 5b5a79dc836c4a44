// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.AbstractContainerMenu (not the real class).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public abstract class AbstractContainerMenu {
    /** lastSlots */
    private final NonNullList<ItemStack> lastSlots = NonNullList.m_122779_();
    /** slots */
    public final NonNullList<Slot> f_38839_ = NonNullList.m_122779_();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.f_41583_;
    private ItemStack lastCarried = ItemStack.f_41583_;
    @Nullable
    private final MenuType<?> menuType;
    /** containerId */
    public final int f_38840_;
    private int stateId;
    @Nullable
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    /** stillValid(access, player, block): the block is still there and the player is near it. */
    protected static boolean m_38889_(ContainerLevelAccess access, Player player, Block block) {
        return access.m_39299_((level, pos) -> level.m_8055_(pos).m_60713_(block)
                && player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= 64.0D, true);
    }

    /** getType */
    public MenuType<?> m_6772_() {
        if (menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return menuType;
    }

    /** checkContainerSize */
    protected static void m_38869_(Container container, int size) {
        if (container.m_6643_() < size) {
            throw new IllegalArgumentException("Container size " + container.m_6643_() + " is smaller than expected " + size);
        }
    }

    /** checkContainerDataCount */
    protected static void m_38886_(ContainerData data, int size) {
        if (data.m_6499_() < size) {
            throw new IllegalArgumentException("Container data count " + data.m_6499_() + " is smaller than expected " + size);
        }
    }

    /** addSlot */
    protected Slot m_38897_(Slot slot) {
        slot.f_40222_ = f_38839_.size();
        f_38839_.add(slot);
        lastSlots.add(ItemStack.f_41583_);
        return slot;
    }

    /** addDataSlot */
    protected DataSlot m_38895_(DataSlot slot) {
        dataSlots.add(slot);
        return slot;
    }

    /** addDataSlots */
    protected void m_38884_(ContainerData data) {
        for (int i = 0; i < data.m_6499_(); i++) {
            m_38895_(DataSlot.m_39406_(data, i));
        }
    }

    /** setSynchronizer */
    public void m_150416_(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        m_150429_();
    }

    /** sendAllDataToRemote */
    public void m_150429_() {
        for (int i = 0; i < f_38839_.size(); i++) {
            // Stores into lastSlots; the real menu keeps separate remote copies for the
            // synchronizer.
            lastSlots.set(i, f_38839_.get(i).m_7993_().m_41777_());
        }
        lastCarried = carried.m_41777_();
        int[] data = new int[dataSlots.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = dataSlots.get(i).m_6501_();
            dataSlots.get(i).m_39409_();
        }
        if (synchronizer != null) {
            synchronizer.m_142589_(this, m_38927_(), carried.m_41777_(), data);
        }
    }

    /** getItems */
    public NonNullList<ItemStack> m_38927_() {
        NonNullList<ItemStack> items = NonNullList.m_122779_();
        for (Slot slot : f_38839_) {
            items.add(slot.m_7993_());
        }
        return items;
    }

    /** broadcastChanges: reports changed slots, carried stack and data values to the synchronizer. */
    public void m_38946_() {
        // Only the synchronizer is told here; the real method also notifies container listeners
        // and holds back while remote updates are suppressed.
        for (int i = 0; i < f_38839_.size(); i++) {
            ItemStack now = f_38839_.get(i).m_7993_();
            if (!ItemStack.m_41728_(lastSlots.get(i), now)) {
                ItemStack copy = now.m_41777_();
                lastSlots.set(i, copy);
                if (synchronizer != null) {
                    synchronizer.m_142074_(this, i, copy);
                }
            }
        }
        if (!ItemStack.m_41728_(carried, lastCarried)) {
            lastCarried = carried.m_41777_();
            if (synchronizer != null) {
                synchronizer.m_142529_(this, lastCarried);
            }
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            DataSlot slot = dataSlots.get(i);
            if (slot.m_39409_() && synchronizer != null) {
                synchronizer.m_142145_(this, i, slot.m_6501_());
            }
        }
    }

    /** broadcastFullState */
    public void m_182423_() {
        // Just resends all; the real method first notifies container listeners of every slot and
        // data value.
        m_150429_();
    }

    /** clickMenuButton */
    public boolean m_6366_(Player player, int id) {
        return false;
    }

    /** getSlot */
    public Slot m_38853_(int index) {
        return f_38839_.get(index);
    }

    /** quickMoveStack */
    public abstract ItemStack m_7648_(Player player, int index);

    /** clicked */
    public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
        // Exceptions pass straight through; the real method wraps them in a crash report.
        doClick(slotId, button, clickType, player);
    }

    private void doClick(int slotId, int button, ClickType clickType, Player player) {
        Inventory inventory = player.m_150109_();
        // Drag clicks of type QUICK_CRAFT fall through every branch and do nothing here, unlike
        // the real menu, which spreads the carried stack over the dragged slots.
        if ((clickType == ClickType.PICKUP || clickType == ClickType.QUICK_MOVE) && (button == 0 || button == 1)) {
            ClickAction action = button == 0 ? ClickAction.PRIMARY : ClickAction.SECONDARY;
            if (slotId == -999) {
                if (!carried.m_41619_()) {
                    if (action == ClickAction.PRIMARY) {
                        player.m_36176_(carried, true);
                        carried = ItemStack.f_41583_;
                    } else {
                        player.m_36176_(carried.m_41620_(1), true);
                    }
                }
            } else if (clickType == ClickType.QUICK_MOVE) {
                if (slotId < 0) {
                    return;
                }
                Slot slot = f_38839_.get(slotId);
                if (!slot.m_8010_(player)) {
                    return;
                }
                ItemStack moved = m_7648_(player, slotId);
                while (!moved.m_41619_() && ItemStack.m_41656_(slot.m_7993_(), moved)) {
                    moved = m_7648_(player, slotId);
                }
            } else {
                if (slotId < 0) {
                    return;
                }
                Slot slot = f_38839_.get(slotId);
                ItemStack here = slot.m_7993_();
                ItemStack held = carried;
                // No check here that either item is enabled by the world's feature flags before
                // its override runs, unlike the real menu.
                if (held.m_150926_(slot, action, player) || here.m_150932_(held, slot, action, player, carriedAccess())) {
                    return;
                }
                if (here.m_41619_()) {
                    if (!held.m_41619_()) {
                        int count = action == ClickAction.PRIMARY ? held.m_41613_() : 1;
                        carried = slot.m_150656_(held, count);
                    }
                } else if (slot.m_8010_(player)) {
                    if (held.m_41619_()) {
                        int count = action == ClickAction.PRIMARY ? here.m_41613_() : (here.m_41613_() + 1) / 2;
                        slot.m_150641_(count, Integer.MAX_VALUE, player).ifPresent(taken -> {
                            carried = taken;
                            slot.m_142406_(player, taken);
                        });
                    } else if (slot.m_5857_(held)) {
                        if (ItemStack.m_150942_(here, held)) {
                            int count = action == ClickAction.PRIMARY ? held.m_41613_() : 1;
                            carried = slot.m_150656_(held, count);
                        } else if (held.m_41613_() <= slot.m_5866_(held)) {
                            carried = here;
                            slot.m_269060_(held);
                        }
                    } else if (ItemStack.m_150942_(here, held)) {
                        slot.m_150641_(here.m_41613_(), held.m_41741_() - held.m_41613_(), player).ifPresent(taken -> {
                            held.m_41769_(taken.m_41613_());
                            slot.m_142406_(player, taken);
                        });
                    }
                }
                slot.m_6654_();
            }
        } else if (clickType == ClickType.SWAP && slotId >= 0) {
            Slot slot = f_38839_.get(slotId);
            ItemStack other = inventory.m_8020_(button);
            ItemStack here = slot.m_7993_();
            if (other.m_41619_() && here.m_41619_()) {
                return;
            }
            if (other.m_41619_()) {
                if (slot.m_8010_(player)) {
                    inventory.m_6836_(button, here);
                    slot.m_269060_(ItemStack.f_41583_);
                    slot.m_142406_(player, here);
                }
            } else if (here.m_41619_()) {
                if (slot.m_5857_(other)) {
                    int max = slot.m_5866_(other);
                    if (other.m_41613_() > max) {
                        slot.m_269060_(other.m_41620_(max));
                    } else {
                        inventory.m_6836_(button, ItemStack.f_41583_);
                        slot.m_269060_(other);
                    }
                }
            } else if (slot.m_8010_(player) && slot.m_5857_(other)) {
                int max = slot.m_5866_(other);
                if (other.m_41613_() > max) {
                    slot.m_269060_(other.m_41620_(max));
                    slot.m_142406_(player, here);
                    if (!inventory.m_36054_(here)) {
                        player.m_36176_(here, true);
                    }
                } else {
                    inventory.m_6836_(button, here);
                    slot.m_269060_(other);
                    slot.m_142406_(player, here);
                }
            }
        } else if (clickType == ClickType.CLONE && player.m_150110_().f_35937_ && carried.m_41619_() && slotId >= 0) {
            Slot slot = f_38839_.get(slotId);
            if (slot.m_6657_()) {
                ItemStack copy = slot.m_7993_().m_41777_();
                copy.m_41764_(copy.m_41741_());
                carried = copy;
            }
        } else if (clickType == ClickType.THROW && carried.m_41619_() && slotId >= 0) {
            Slot slot = f_38839_.get(slotId);
            int count = button == 0 ? 1 : slot.m_7993_().m_41613_();
            ItemStack thrown = slot.m_150647_(count, Integer.MAX_VALUE, player);
            if (!thrown.m_41619_()) {
                player.m_36176_(thrown, true);
            }
        } else if (clickType == ClickType.PICKUP_ALL && slotId >= 0) {
            Slot clickedSlot = f_38839_.get(slotId);
            if (!carried.m_41619_() && (!clickedSlot.m_6657_() || !clickedSlot.m_8010_(player))) {
                // One forward pass whatever the button; the real menu scans in the button's
                // direction and takes partial stacks before full ones.
                for (int i = 0; i < f_38839_.size() && carried.m_41613_() < carried.m_41741_(); i++) {
                    Slot slot = f_38839_.get(i);
                    if (slot.m_6657_() && ItemStack.m_150942_(slot.m_7993_(), carried)
                            && slot.m_8010_(player) && m_5882_(carried, slot)) {
                        ItemStack taken = slot.m_150647_(slot.m_7993_().m_41613_(),
                                carried.m_41741_() - carried.m_41613_(), player);
                        carried.m_41769_(taken.m_41613_());
                    }
                }
            }
        }
    }

    private net.minecraft.world.entity.SlotAccess carriedAccess() {
        return new net.minecraft.world.entity.SlotAccess() {
            @Override
            public ItemStack m_142196_() {
                return carried;
            }

            @Override
            public boolean m_142104_(ItemStack stack) {
                carried = stack;
                return true;
            }
        };
    }

    /** canTakeItemForPickAll */
    public boolean m_5882_(ItemStack stack, Slot slot) {
        return true;
    }

    /** removed: hands the carried stack back to the player. */
    public void m_6877_(Player player) {
        // Runs for any player and tries the inventory even if the player is dead or gone; the real
        // method acts only for server players and drops the stack when they are dead or
        // disconnected.
        if (!carried.m_41619_()) {
            if (!player.m_150109_().m_36054_(carried)) {
                player.m_36176_(carried, false);
            }
            carried = ItemStack.f_41583_;
        }
    }

    /** clearContainer: gives the container's items back to the player. */
    protected void m_150411_(Player player, Container container) {
        // No check for dead or disconnected players, unlike the real method, which drops all the
        // items for them.
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8016_(i);
            if (!stack.m_41619_() && !player.m_150109_().m_36054_(stack)) {
                player.m_36176_(stack, false);
            }
        }
    }

    /** slotsChanged */
    public void m_6199_(Container container) {
        m_38946_();
    }

    /** setItem */
    public void m_182406_(int slot, int stateId, ItemStack stack) {
        m_38853_(slot).m_5852_(stack);
        this.stateId = stateId;
    }

    /** initializeContents */
    public void m_182410_(int stateId, List<ItemStack> items, ItemStack carried) {
        // Items beyond the slot count are skipped here; the real method sets a slot for every
        // item.
        for (int i = 0; i < items.size() && i < f_38839_.size(); i++) {
            m_38853_(i).m_5852_(items.get(i));
        }
        this.carried = carried;
        this.stateId = stateId;
    }

    /** setData */
    public void m_7511_(int index, int value) {
        dataSlots.get(index).m_6422_(value);
    }

    /** stillValid */
    public abstract boolean m_6875_(Player player);

    /** moveItemStackTo: merges into matching stacks first, then fills empty slots, within [start, end). */
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        int i = reverse ? end - 1 : start;
        if (stack.m_41753_()) {
            while (!stack.m_41619_() && (reverse ? i >= start : i < end)) {
                Slot slot = f_38839_.get(i);
                ItemStack here = slot.m_7993_();
                if (!here.m_41619_() && ItemStack.m_150942_(stack, here)) {
                    int total = here.m_41613_() + stack.m_41613_();
                    int max = slot.m_5866_(here);
                    if (total <= max) {
                        stack.m_41764_(0);
                        here.m_41764_(total);
                        slot.m_6654_();
                        moved = true;
                    } else if (here.m_41613_() < max) {
                        stack.m_41774_(max - here.m_41613_());
                        here.m_41764_(max);
                        slot.m_6654_();
                        moved = true;
                    }
                }
                i += reverse ? -1 : 1;
            }
        }
        if (!stack.m_41619_()) {
            i = reverse ? end - 1 : start;
            while (reverse ? i >= start : i < end) {
                Slot slot = f_38839_.get(i);
                if (slot.m_7993_().m_41619_() && slot.m_5857_(stack)) {
                    int max = slot.m_5866_(stack);
                    slot.m_5852_(stack.m_41620_(Math.min(stack.m_41613_(), max)));
                    slot.m_6654_();
                    moved = true;
                    break;
                }
                i += reverse ? -1 : 1;
            }
        }
        return moved;
    }

    /** getCarried */
    public ItemStack m_142621_() {
        return carried;
    }

    /** setCarried */
    public void m_142503_(ItemStack stack) {
        carried = stack;
    }

    /** getStateId */
    public int m_182424_() {
        return stateId;
    }

    /** incrementStateId */
    public int m_182425_() {
        stateId = (stateId + 1) & 32767;
        return stateId;
    }
}
