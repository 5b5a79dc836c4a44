// Stand-in for Minecraft 1.20.1's net.minecraft.world.SimpleContainer (not the real class).
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    public final NonNullList<ItemStack> f_19147_;
    private List<ContainerListener> listeners;

    public SimpleContainer(int size) {
        this.size = size;
        this.f_19147_ = NonNullList.m_122780_(size, ItemStack.f_41583_);
    }

    public SimpleContainer(ItemStack... items) {
        this.size = items.length;
        this.f_19147_ = NonNullList.m_122783_(ItemStack.f_41583_, items);
    }

    /** addListener */
    public void m_19164_(ContainerListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
    }

    /** removeListener */
    public void m_19181_(ContainerListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < f_19147_.size() ? f_19147_.get(slot) : ItemStack.f_41583_;
    }

    /** removeAllItems */
    public List<ItemStack> m_19195_() {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack stack : f_19147_) {
            if (!stack.m_41619_()) {
                out.add(stack);
            }
        }
        m_6211_();
        return out;
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        ItemStack result = ContainerHelper.m_18969_(f_19147_, slot, amount);
        if (!result.m_41619_()) {
            m_6596_();
        }
        return result;
    }

    /** addItem: merges into matching stacks, then into empty slots; returns what did not fit. */
    public ItemStack m_19173_(ItemStack stack) {
        ItemStack rest = stack.m_41777_();
        for (int i = 0; i < size && !rest.m_41619_(); i++) {
            ItemStack here = f_19147_.get(i);
            if (!here.m_41619_() && ItemStack.m_150942_(here, rest)) {
                int limit = Math.min(m_6893_(), here.m_41741_());
                int move = Math.min(rest.m_41613_(), limit - here.m_41613_());
                if (move > 0) {
                    here.m_41769_(move);
                    rest.m_41774_(move);
                    m_6596_();
                }
            }
        }
        // This pass spreads the remainder over as many empty slots as it needs, each capped at the
        // smaller of the container limit and the item's own limit. Minecraft instead moves all of
        // it into the first empty slot through m_6836_, which trims it to the container limit.
        // With a limit of 64, adding 100 to an empty container gives slots of 64 and 36 here, but
        // one slot of 64 in the game.
        for (int i = 0; i < size && !rest.m_41619_(); i++) {
            if (f_19147_.get(i).m_41619_()) {
                int move = Math.min(rest.m_41613_(), Math.min(m_6893_(), rest.m_41741_()));
                f_19147_.set(i, rest.m_41620_(move));
                m_6596_();
            }
        }
        return rest.m_41619_() ? ItemStack.f_41583_ : rest;
    }

    /** canAddItem */
    public boolean m_19183_(ItemStack stack) {
        for (ItemStack here : f_19147_) {
            if (here.m_41619_() || ItemStack.m_150942_(here, stack) && here.m_41613_() < here.m_41741_()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        ItemStack stack = f_19147_.get(slot);
        if (stack.m_41619_()) {
            return ItemStack.f_41583_;
        }
        f_19147_.set(slot, ItemStack.f_41583_);
        return stack;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        f_19147_.set(slot, stack);
        if (!stack.m_41619_() && stack.m_41613_() > m_6893_()) {
            stack.m_41764_(m_6893_());
        }
        m_6596_();
    }

    @Override
    public int m_6643_() {
        return size;
    }

    @Override
    public boolean m_7983_() {
        for (ItemStack stack : f_19147_) {
            if (!stack.m_41619_()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void m_6596_() {
        if (listeners != null) {
            for (ContainerListener listener : List.copyOf(listeners)) {
                listener.m_5757_(this);
            }
        }
    }

    @Override
    public boolean m_6542_(Player player) {
        return true;
    }

    @Override
    public void m_6211_() {
        f_19147_.clear();
        m_6596_();
    }

    /** fromTag: reads a list of stacks written by createTag. */
    public void m_7797_(ListTag list) {
        m_6211_();
        for (int i = 0; i < list.size(); i++) {
            ItemStack stack = ItemStack.m_41712_(list.m_128728_(i));
            if (!stack.m_41619_()) {
                m_19173_(stack);
            }
        }
    }

    /** createTag */
    public ListTag m_7927_() {
        ListTag list = new ListTag();
        for (ItemStack stack : f_19147_) {
            if (!stack.m_41619_()) {
                list.add(stack.m_41739_(new CompoundTag()));
            }
        }
        return list;
    }

    @Override
    public String toString() {
        // Lists empty slots too; Minecraft's version lists only non-empty stacks.
        return f_19147_.toString();
    }
}
