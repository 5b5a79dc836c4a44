// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.player.Inventory (not the real class).
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** The player's inventory: slots 0-35 main (0-8 hotbar), 36-39 armor (feet to head), 40 offhand. */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;
    /** ALL_ARMOR_SLOTS */
    public static final int[] f_150068_ = {0, 1, 2, 3};

    /** items */
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(INVENTORY_SIZE, ItemStack.f_41583_);
    /** armor */
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    /** offhand */
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    private final List<NonNullList<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);
    /** selected */
    public int f_35977_;
    /** player */
    public final Player f_35978_;
    private int timesChanged;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    /** getDisplayName */
    public net.minecraft.network.chat.Component m_5446_() {
        return net.minecraft.network.chat.Component.m_237115_("container.inventory");
    }

    /** getSelected */
    public ItemStack m_36056_() {
        return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_;
    }

    /** swapPaint: the mouse wheel moves the selection one hotbar slot, wrapping around. */
    public void m_35988_(double direction) {
        f_35977_ = Math.floorMod(f_35977_ - (int) Math.signum(direction), 9);
    }

    /** getSelectionSize */
    public static int m_36059_() {
        return 9;
    }

    /** getFreeSlot */
    public int m_36062_() {
        for (int i = 0; i < f_35974_.size(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                return i;
            }
        }
        return -1;
    }

    /** findSlotMatchingItem */
    public int m_36030_(ItemStack stack) {
        for (int i = 0; i < f_35974_.size(); i++) {
            if (!f_35974_.get(i).m_41619_() && ItemStack.m_150942_(stack, f_35974_.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /** getSlotWithRemainingSpace: selected, offhand, then the main slots. */
    public int m_36050_(ItemStack stack) {
        if (hasRemainingSpaceForItem(m_8020_(f_35977_), stack)) {
            return f_35977_;
        }
        if (hasRemainingSpaceForItem(m_8020_(SLOT_OFFHAND), stack)) {
            return SLOT_OFFHAND;
        }
        for (int i = 0; i < f_35974_.size(); i++) {
            if (hasRemainingSpaceForItem(f_35974_.get(i), stack)) {
                return i;
            }
        }
        return -1;
    }

    private boolean hasRemainingSpaceForItem(ItemStack here, ItemStack stack) {
        return !here.m_41619_() && ItemStack.m_150942_(here, stack) && here.m_41753_()
                && here.m_41613_() < here.m_41741_() && here.m_41613_() < m_6893_();
    }

    /** add: merges or places the stack; what fits is taken from it. True when all of it fit. */
    public boolean m_36054_(ItemStack stack) {
        return m_36040_(-1, stack);
    }

    /** add(slot, stack) */
    public boolean m_36040_(int slot, ItemStack stack) {
        // Exceptions pass through; the real method wraps them in a crash report for the item being
        // added.
        if (stack.m_41619_()) {
            return false;
        }
        if (stack.m_41768_()) {
            if (slot == -1) {
                slot = m_36062_();
            }
            if (slot < 0) {
                // Creative mode voids what does not fit.
                if (f_35978_.m_150110_().f_35937_) {
                    stack.m_41764_(0);
                    return true;
                }
                return false;
            }
            f_35974_.set(slot, stack.m_41777_());
            f_35974_.get(slot).m_41754_(5);
            stack.m_41764_(0);
            return true;
        }
        int before;
        do {
            before = stack.m_41613_();
            if (slot == -1) {
                stack.m_41764_(addResource(stack));
            } else {
                stack.m_41764_(addResource(slot, stack));
            }
        } while (!stack.m_41619_() && stack.m_41613_() < before);
        // Creative mode voids what does not fit.
        if (stack.m_41613_() == before && f_35978_.m_150110_().f_35937_) {
            stack.m_41764_(0);
            return true;
        }
        return stack.m_41613_() < before || stack.m_41619_();
    }

    private int addResource(ItemStack stack) {
        int slot = m_36050_(stack);
        if (slot == -1) {
            slot = m_36062_();
        }
        return slot == -1 ? stack.m_41613_() : addResource(slot, stack);
    }

    private int addResource(int slot, ItemStack stack) {
        int count = stack.m_41613_();
        ItemStack here = m_8020_(slot);
        if (here.m_41619_()) {
            here = stack.m_255036_(0);
            m_6836_(slot, here);
        }
        int room = Math.min(here.m_41741_(), m_6893_()) - here.m_41613_();
        int moved = Math.min(count, room);
        if (moved == 0) {
            return count;
        }
        here.m_41769_(moved);
        here.m_41754_(5);
        return count - moved;
    }

    /** placeItemBackInInventory */
    public void m_150079_(ItemStack stack) {
        // Sends no slot packet; the real method fills slots one by one and updates a server
        // player's client.
        if (!m_36054_(stack) && !stack.m_41619_()) {
            f_35978_.m_36176_(stack, false);
        }
    }

    /** removeItem(stack) */
    public void m_36057_(ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) == stack) {
                    list.set(i, ItemStack.f_41583_);
                    // Stops at the first match; the real method clears the first match in each
                    // compartment.
                    return;
                }
            }
        }
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        NonNullList<ItemStack> list = listFor(slot);
        int index = indexIn(slot);
        if (list == null || list.get(index).m_41619_()) {
            return ItemStack.f_41583_;
        }
        return list.get(index).m_41620_(amount);
    }

    @Override
    public ItemStack m_8016_(int slot) {
        NonNullList<ItemStack> list = listFor(slot);
        if (list == null) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = list.get(indexIn(slot));
        list.set(indexIn(slot), ItemStack.f_41583_);
        return stack;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        NonNullList<ItemStack> list = listFor(slot);
        if (list != null) {
            list.set(indexIn(slot), stack);
        }
    }

    @Override
    public ItemStack m_8020_(int slot) {
        NonNullList<ItemStack> list = listFor(slot);
        return list == null ? ItemStack.f_41583_ : list.get(indexIn(slot));
    }

    private NonNullList<ItemStack> listFor(int slot) {
        int offset = 0;
        for (NonNullList<ItemStack> list : compartments) {
            if (slot >= offset && slot < offset + list.size()) {
                return list;
            }
            offset += list.size();
        }
        return null;
    }

    private int indexIn(int slot) {
        int offset = 0;
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < offset + list.size()) {
                return slot - offset;
            }
            offset += list.size();
        }
        return -1;
    }

    /** save */
    public ListTag m_36026_(ListTag out) {
        for (int i = 0; i < f_35974_.size(); i++) {
            saveSlot(out, i, f_35974_.get(i));
        }
        for (int i = 0; i < f_35975_.size(); i++) {
            saveSlot(out, i + 100, f_35975_.get(i));
        }
        for (int i = 0; i < f_35976_.size(); i++) {
            saveSlot(out, i + 150, f_35976_.get(i));
        }
        return out;
    }

    private static void saveSlot(ListTag out, int slot, ItemStack stack) {
        if (!stack.m_41619_()) {
            CompoundTag tag = new CompoundTag();
            tag.m_128344_("Slot", (byte) slot);
            stack.m_41739_(tag);
            out.add(tag);
        }
    }

    /** load */
    public void m_36035_(ListTag list) {
        m_6211_();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            int slot = tag.m_128445_("Slot") & 255;
            ItemStack stack = ItemStack.m_41712_(tag);
            if (stack.m_41619_()) {
                continue;
            }
            if (slot < f_35974_.size()) {
                f_35974_.set(slot, stack);
            } else if (slot >= 100 && slot < 100 + f_35975_.size()) {
                f_35975_.set(slot - 100, stack);
            } else if (slot >= 150 && slot < 150 + f_35976_.size()) {
                f_35976_.set(slot - 150, stack);
            }
        }
    }

    @Override
    public int m_6643_() {
        return f_35974_.size() + f_35975_.size() + f_35976_.size();
    }

    @Override
    public boolean m_7983_() {
        for (NonNullList<ItemStack> list : compartments) {
            for (ItemStack stack : list) {
                if (!stack.m_41619_()) {
                    return false;
                }
            }
        }
        return true;
    }

    /** getArmor */
    public ItemStack m_36052_(int index) {
        return f_35975_.get(index);
    }

    /** hurtArmor: wears the armor in the given slots (0 feet .. 3 head) by a quarter of the damage. */
    public void m_150072_(net.minecraft.world.damagesource.DamageSource source, float amount, int[] slots) {
        if (amount <= 0.0F) {
            return;
        }
        int damage = Math.max(1, (int) (amount / 4.0F));
        for (int slot : slots) {
            ItemStack stack = f_35975_.get(slot);
            if ((!source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268745_) || !stack.m_41720_().m_41475_())
                    && stack.m_41720_() instanceof net.minecraft.world.item.ArmorItem) {
                net.minecraft.world.entity.EquipmentSlot equipmentSlot =
                        net.minecraft.world.entity.EquipmentSlot.m_20744_(net.minecraft.world.entity.EquipmentSlot.Type.ARMOR, slot);
                stack.m_41622_(damage, f_35978_, player -> player.m_21166_(equipmentSlot));
            }
        }
    }

    /** dropAll */
    public void m_36071_() {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                ItemStack stack = list.get(i);
                if (!stack.m_41619_()) {
                    // Drops toward the look direction with the player as thrower; the real method
                    // scatters each stack randomly with no thrower.
                    f_35978_.m_36176_(stack, true);
                    list.set(i, ItemStack.f_41583_);
                }
            }
        }
    }

    @Override
    public void m_6596_() {
        timesChanged++;
    }

    /** getTimesChanged */
    public int m_36072_() {
        return timesChanged;
    }

    @Override
    public boolean m_6542_(Player player) {
        return !f_35978_.m_213877_() && player.m_20280_(f_35978_) <= 64.0D;
    }

    /** contains(stack) */
    public boolean m_36063_(ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            for (ItemStack here : list) {
                if (!here.m_41619_() && ItemStack.m_150942_(here, stack)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** replaceWith */
    public void m_36006_(Inventory other) {
        for (int i = 0; i < m_6643_(); i++) {
            m_6836_(i, other.m_8020_(i));
        }
        f_35977_ = other.f_35977_;
    }

    @Override
    public void m_6211_() {
        for (NonNullList<ItemStack> list : compartments) {
            list.clear();
        }
    }

    /** tick: ticks every stack in the main compartment (Forge also ticks armor through the item). */
    public void m_36068_() {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                if (!list.get(i).m_41619_()) {
                    list.get(i).m_41666_(f_35978_.m_9236_(), f_35978_, i, f_35977_ == i);
                }
            }
        }
    }
}
