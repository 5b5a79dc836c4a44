// Stand-in for Curios' top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler (not the real class).
package top.theillusivec4.curios.api.type.inventory;

import net.minecraft.core.NonNullList;

/** One slot type of a wearer: its stacks, cosmetic stacks and per-slot render toggles. */
public interface ICurioStacksHandler {
    IDynamicStackHandler getStacks();

    IDynamicStackHandler getCosmeticStacks();

    NonNullList<Boolean> getRenders();

    int getSlots();

    String getIdentifier();

    boolean hasCosmetic();
}
