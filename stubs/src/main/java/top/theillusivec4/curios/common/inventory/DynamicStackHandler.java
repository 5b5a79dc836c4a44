// Stand-in for Curios' top.theillusivec4.curios.common.inventory.DynamicStackHandler (not the real class).
package top.theillusivec4.curios.common.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemStackHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/** Item slots of one Curios slot type that can grow and shrink, remembering last tick's stacks. */
public class DynamicStackHandler extends ItemStackHandler implements IDynamicStackHandler {
    protected NonNullList<ItemStack> previousStacks;

    public DynamicStackHandler(int size) {
        super(size);
        previousStacks = NonNullList.m_122780_(size, ItemStack.f_41583_);
    }

    @Override
    public ItemStack getPreviousStackInSlot(int slot) {
        return previousStacks.get(slot);
    }

    @Override
    public void setPreviousStackInSlot(int slot, ItemStack stack) {
        previousStacks.set(slot, stack);
    }

    @Override
    public void grow(int amount) {
        resize(getSlots() + amount);
    }

    @Override
    public void shrink(int amount) {
        resize(Math.max(0, getSlots() - amount));
    }

    /** Reads saved stacks but keeps this handler's slot count (the slot type decides it). */
    @Override
    public void deserializeNBT(CompoundTag nbt) {
        int size = getSlots();
        super.deserializeNBT(nbt);
        NonNullList<ItemStack> loaded = stacks;
        stacks = NonNullList.m_122780_(size, ItemStack.f_41583_);
        for (int i = 0; i < Math.min(size, loaded.size()); i++) {
            stacks.set(i, loaded.get(i));
        }
        previousStacks = NonNullList.m_122780_(size, ItemStack.f_41583_);
    }

    private void resize(int size) {
        NonNullList<ItemStack> newStacks = NonNullList.m_122780_(size, ItemStack.f_41583_);
        NonNullList<ItemStack> newPrevious = NonNullList.m_122780_(size, ItemStack.f_41583_);
        for (int i = 0; i < Math.min(size, stacks.size()); i++) {
            newStacks.set(i, stacks.get(i));
            newPrevious.set(i, previousStacks.get(i));
        }
        stacks = newStacks;
        previousStacks = newPrevious;
    }
}
