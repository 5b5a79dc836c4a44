// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.Slot (not the real class).
package net.minecraft.world.inventory;

import java.util.Optional;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    /** slot: index inside the container */
    public final int f_40219_;
    /** container */
    public final Container f_40218_;
    /** index: index inside the menu */
    public int f_40222_;
    /** x */
    public final int f_40220_;
    /** y */
    public final int f_40221_;

    public Slot(Container container, int slot, int x, int y) {
        this.f_40218_ = container;
        this.f_40219_ = slot;
        this.f_40220_ = x;
        this.f_40221_ = y;
    }

    /** onQuickCraft */
    public void m_40234_(ItemStack stack, ItemStack original) {
        int amount = original.m_41613_() - stack.m_41613_();
        if (amount > 0) {
            m_7169_(original, amount);
        }
    }

    /** onQuickCraft(stack, amount) */
    protected void m_7169_(ItemStack stack, int amount) {
    }

    /** onTake */
    public void m_142406_(Player player, ItemStack stack) {
        m_6654_();
    }

    /** mayPlace */
    public boolean m_5857_(ItemStack stack) {
        return true;
    }

    /** getItem */
    public ItemStack m_7993_() {
        return f_40218_.m_8020_(f_40219_);
    }

    /** hasItem */
    public boolean m_6657_() {
        return !m_7993_().m_41619_();
    }

    /** setByPlayer */
    public void m_269060_(ItemStack stack) {
        m_5852_(stack);
    }

    /** set */
    public void m_5852_(ItemStack stack) {
        f_40218_.m_6836_(f_40219_, stack);
        m_6654_();
    }

    /** setChanged */
    public void m_6654_() {
        f_40218_.m_6596_();
    }

    /** getMaxStackSize */
    public int m_6641_() {
        return f_40218_.m_6893_();
    }

    /** getMaxStackSize(stack) */
    public int m_5866_(ItemStack stack) {
        return Math.min(m_6641_(), stack.m_41741_());
    }

    /** remove */
    public ItemStack m_6201_(int amount) {
        return f_40218_.m_7407_(f_40219_, amount);
    }

    /** mayPickup */
    public boolean m_8010_(Player player) {
        return true;
    }

    /** isActive */
    public boolean m_6659_() {
        return true;
    }

    /** getContainerSlot */
    public int m_150661_() {
        return f_40219_;
    }

    /** isSameInventory (Forge) */
    public boolean isSameInventory(Slot other) {
        return other.f_40218_ == f_40218_;
    }

    /** tryRemove */
    public Optional<ItemStack> m_150641_(int count, int decrement, Player player) {
        if (!m_8010_(player)) {
            return Optional.empty();
        }
        if (!m_150651_(player) && decrement < m_7993_().m_41613_()) {
            return Optional.empty();
        }
        count = Math.min(count, decrement);
        ItemStack removed = m_6201_(count);
        if (removed.m_41619_()) {
            return Optional.empty();
        }
        if (m_7993_().m_41619_()) {
            m_269060_(ItemStack.f_41583_);
        }
        return Optional.of(removed);
    }

    /** safeTake */
    public ItemStack m_150647_(int count, int decrement, Player player) {
        Optional<ItemStack> taken = m_150641_(count, decrement, player);
        taken.ifPresent(stack -> m_142406_(player, stack));
        return taken.orElse(ItemStack.f_41583_);
    }

    /** safeInsert */
    public ItemStack m_150659_(ItemStack stack) {
        return m_150656_(stack, stack.m_41613_());
    }

    /** safeInsert(stack, count) */
    public ItemStack m_150656_(ItemStack stack, int count) {
        if (stack.m_41619_() || !m_5857_(stack)) {
            return stack;
        }
        ItemStack here = m_7993_();
        int move = Math.min(Math.min(count, stack.m_41613_()), m_5866_(stack) - here.m_41613_());
        if (move <= 0) {
            return stack;
        }
        if (here.m_41619_()) {
            m_269060_(stack.m_41620_(move));
        } else if (ItemStack.m_150942_(here, stack)) {
            stack.m_41774_(move);
            here.m_41769_(move);
            m_269060_(here);
        }
        return stack;
    }

    /** allowModification */
    public boolean m_150651_(Player player) {
        return m_8010_(player) && m_5857_(m_7993_());
    }
}
