/*
 * Menu for one jade bottle held in a fixed inventory slot, with one pill slot backed by a
 * SimpleContainer followed by the player's inventory. The pill slot starts from a copy of the
 * bottle's contents. Every change to that container is written back to the same bottle stack on
 * the server through JadeBottleItem.store. Clicks, swaps, pick-all and quick moves are all kept
 * away from the bottle's own inventory slot. On the server the menu stops being valid once that
 * slot no longer holds the exact stack object captured at opening.
 */
package com.example.immortal_cultivation_mod.alchemy;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Dedicated bottle GUI. The carried bottle itself is the only storage source of truth. */
public final class JadeBottleMenu extends AbstractContainerMenu {
    private final Inventory inventory;
    private final int bottleSlot;
    /**
     * The bottle stack object read at construction. Later checks compare against it by identity,
     * so a replaced or moved bottle is noticed.
     */
    private final ItemStack bottle;
    private final SimpleContainer contents;

    public JadeBottleMenu(int id, Inventory inventory, int bottleSlot) {
        super((MenuType) AlchemyContent.BOTTLE_MENU.get(), id);
        // The index must lie inside the player inventory, which includes 40 for the offhand.
        if (bottleSlot < 0 || bottleSlot >= inventory.m_6643_())
            throw new IllegalArgumentException("Invalid bottle slot");
        this.inventory = inventory;
        this.bottleSlot = bottleSlot;
        bottle = inventory.m_8020_(bottleSlot);
        contents = new SimpleContainer(1) {
            // Raises the container limit so its single slot can hold 32 pills.
            @Override public int m_6893_() { return JadeBottleItem.CAPACITY; }

            @Override
            public void m_6596_() {
                super.m_6596_();
                // Writes back only on the server, and only while the captured bottle still sits in
                // its slot and is still a jade bottle.
                if (!inventory.f_35978_.m_9236_().f_46443_ && inventory.m_8020_(bottleSlot) == bottle
                        && bottle.m_41720_() instanceof JadeBottleItem) {
                    JadeBottleItem.store(bottle, m_8020_(0));
                    inventory.m_6596_();
                }
            }
        };
        contents.m_6836_(0, JadeBottleItem.contents(bottle));
        m_38897_(new Slot(contents, 0, 80, 32) {
            // Placement defers to JadeBottleItem.accepts against the current contents, and both
            // size limits are CAPACITY.
            @Override public boolean m_5857_(ItemStack stack) { return JadeBottleItem.accepts(m_7993_(), stack); }
            @Override public int m_6641_() { return JadeBottleItem.CAPACITY; }
            @Override public int m_5866_(ItemStack stack) { return JadeBottleItem.CAPACITY; }
            // A single take is capped at the pill's own max stack size, so a full bottle of 32
            // gives out 16 at a time.
            @Override public ItemStack m_6201_(int amount) {
                return super.m_6201_(Math.min(amount, m_7993_().m_41741_()));
            }
        });
        for (var row = 0; row < 3; row++) for (var column = 0; column < 9; column++) {
            addPlayerSlot(column + row * 9 + 9, 8 + column * 18, 84 + row * 18);
        }
        for (var column = 0; column < 9; column++) addPlayerSlot(column, 8 + column * 18, 142);
    }

    /**
     * Player slots refuse both taking from and placing into the bottle's inventory index.
     */
    private void addPlayerSlot(int inventorySlot, int x, int y) {
        m_38897_(new Slot(inventory, inventorySlot, x, y) {
            @Override public boolean m_8010_(Player player) { return f_40219_ != bottleSlot; }
            @Override public boolean m_5857_(ItemStack stack) { return f_40219_ != bottleSlot; }
        });
    }

    @Override
    public boolean m_6875_(Player player) {
        // The client checks only the owner and item type. The server also requires the bottle slot
        // to still hold the same stack object.
        return player == inventory.f_35978_ && bottle.m_41720_() instanceof JadeBottleItem
                && (player.m_9236_().f_46443_ || inventory.m_8020_(bottleSlot) == bottle);
    }

    @Override
    public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
        // Ignores every click while invalid, as well as swap-key presses that target the bottle's
        // slot.
        if (!m_6875_(player) || clickType == ClickType.SWAP && button == bottleSlot) return;
        // Slot ids from 1 up are player slots; clicking the one mapped to the bottle does nothing.
        if (slotId >= 1 && slotId < f_38839_.size() && f_38839_.get(slotId).m_150661_() == bottleSlot) return;
        // Handles swap-key presses on the pill slot with a hotbar key (0–8) or the offhand key
        // (40).
        if (slotId == 0 && clickType == ClickType.SWAP && (button >= 0 && button < 9 || button == 40)) {
            Slot bottleContentsSlot = f_38839_.get(0);
            ItemStack stack = bottleContentsSlot.m_7993_();
            // With more than one normal stack stored, e.g. 32 pills of max 16, 16 are taken into
            // the target slot only if it is empty; otherwise the swap is dropped. Smaller amounts
            // fall through to the default handling.
            if (!stack.m_41619_() && stack.m_41613_() > stack.m_41741_()) {
                if (inventory.m_8020_(button).m_41619_()) {
                    ItemStack extracted = bottleContentsSlot.m_150647_(
                            stack.m_41741_(), stack.m_41741_(), player);
                    inventory.m_6836_(button, extracted);
                    inventory.m_6596_();
                }
                return;
            }
        }
        super.m_150399_(slotId, button, clickType, player);
    }

    /**
     * Double-click gathering may draw from any slot except the bottle's own inventory slot.
     */
    @Override
    public boolean m_5882_(ItemStack stack, Slot slot) {
        return slot.f_40218_ != inventory || slot.m_150661_() != bottleSlot;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        if (!m_6875_(player) || index < 0 || index >= f_38839_.size()) return ItemStack.f_41583_;
        Slot slot = f_38839_.get(index);
        // Slots that refuse pickup, namely the bottle's slot, move nothing.
        if (!slot.m_6657_() || !slot.m_8010_(player)) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();
        if (index == 0) {
            if (!moveBottleContentsToInventory(stack)) return ItemStack.f_41583_;
        } else {
            // Moves from inventory into the bottle. For example, with 20 stored and 16 offered,
            // room is 12, so 12 move and 4 stay behind.
            if (!JadeBottleItem.accepts(contents.m_8020_(0), stack)) return ItemStack.f_41583_;
            ItemStack current = contents.m_8020_(0);
            int room = JadeBottleItem.CAPACITY - current.m_41613_();
            int moved = Math.min(stack.m_41613_(), room);
            if (moved <= 0) return ItemStack.f_41583_;
            // An empty bottle receives a copy of the offered stack at the moved count; otherwise
            // the stored stack is copied at its new total.
            contents.m_6836_(0, current.m_41619_() ? stack.m_255036_(moved)
                    : current.m_255036_(current.m_41613_() + moved));
            stack.m_41774_(moved);
        }
        if (stack.m_41619_()) slot.m_269060_(ItemStack.f_41583_);
        else slot.m_6654_();
        slot.m_142406_(player, stack);
        // Forces the write-back to the bottle after a move in either direction.
        contents.m_6596_();
        return copy;
    }

    /**
     * Spreads the stack over player slots in two passes, scanning from the last menu slot down to
     * 1 so hotbar slots 28–36 come first. Pass 0 tops up matching stacks and pass 1 fills empty
     * slots. Each target is limited to the smaller of the pill's max stack size and the slot's
     * limit, so 32 pills fill two empty slots with 16 each. Returns true if any count moved.
     */
    private boolean moveBottleContentsToInventory(ItemStack stack) {
        int initialCount = stack.m_41613_();
        for (int pass = 0; pass < 2 && !stack.m_41619_(); pass++) {
            for (int index = f_38839_.size() - 1; index >= 1 && !stack.m_41619_(); index--) {
                Slot slot = f_38839_.get(index);
                if (!slot.m_5857_(stack)) continue;
                ItemStack target = slot.m_7993_();
                int limit = Math.min(stack.m_41741_(), slot.m_5866_(stack));
                if (pass == 0 && !target.m_41619_() && ItemStack.m_150942_(target, stack)) {
                    int moved = Math.min(stack.m_41613_(), Math.max(0, limit - target.m_41613_()));
                    if (moved > 0) {
                        target.m_41769_(moved);
                        stack.m_41774_(moved);
                        slot.m_6654_();
                    }
                } else if (pass == 1 && target.m_41619_()) {
                    slot.m_269060_(stack.m_41620_(Math.min(limit, stack.m_41613_())));
                }
            }
        }
        return stack.m_41613_() != initialCount;
    }
}
