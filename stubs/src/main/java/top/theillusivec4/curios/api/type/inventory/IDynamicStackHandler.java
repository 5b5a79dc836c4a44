// Stand-in for Curios' top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler (not the real class).
package top.theillusivec4.curios.api.type.inventory;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;

/** The stacks of one slot type, with what each slot held at the last tick. */
public interface IDynamicStackHandler extends IItemHandlerModifiable {
    ItemStack getPreviousStackInSlot(int slot);

    void setPreviousStackInSlot(int slot, ItemStack stack);

    void grow(int amount);

    void shrink(int amount);
}
