// Stand-in for Curios' top.theillusivec4.curios.common.capability.CurioStacksHandler (not the real class).
package top.theillusivec4.curios.common.capability;

import net.minecraft.core.NonNullList;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;
import top.theillusivec4.curios.common.inventory.DynamicStackHandler;

public class CurioStacksHandler implements ICurioStacksHandler {
    private final String identifier;
    private final boolean cosmetic;
    private final DynamicStackHandler stacks;
    private final DynamicStackHandler cosmeticStacks;
    /**
     * Slot modifiers are not held here but in CurioInventory. In Curios, each stacks handler keeps
     * its own slot's modifiers and computes its size from them.
     */
    private NonNullList<Boolean> renders;

    public CurioStacksHandler(String identifier, int size, boolean cosmetic) {
        this.identifier = identifier;
        this.cosmetic = cosmetic;
        this.stacks = new DynamicStackHandler(size);
        this.cosmeticStacks = new DynamicStackHandler(size);
        this.renders = NonNullList.m_122780_(size, Boolean.TRUE);
    }

    @Override
    public IDynamicStackHandler getStacks() {
        return stacks;
    }

    @Override
    public IDynamicStackHandler getCosmeticStacks() {
        return cosmeticStacks;
    }

    @Override
    public NonNullList<Boolean> getRenders() {
        return renders;
    }

    @Override
    public int getSlots() {
        return stacks.getSlots();
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public boolean hasCosmetic() {
        return cosmetic;
    }

    /** Changes the number of slots (a slot type's size changed). */
    public void resize(int size) {
        int diff = size - getSlots();
        if (diff > 0) {
            stacks.grow(diff);
            cosmeticStacks.grow(diff);
        } else if (diff < 0) {
            stacks.shrink(-diff);
            cosmeticStacks.shrink(-diff);
        }
        NonNullList<Boolean> newRenders = NonNullList.m_122780_(size, Boolean.TRUE);
        for (int i = 0; i < Math.min(size, renders.size()); i++) {
            newRenders.set(i, renders.get(i));
        }
        renders = newRenders;
    }
}
