// Stand-in for Curios' top.theillusivec4.curios.common.inventory.CurioSlot (not the real class).
package top.theillusivec4.curios.common.inventory;

import net.minecraftforge.items.SlotItemHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/** A menu slot showing one Curios slot of the player. */
public class CurioSlot extends SlotItemHandler {
    private final String identifier;

    /**
     * Unlike Curios, this slot accepts any item; canEquip is not checked.
     */
    public CurioSlot(IDynamicStackHandler handler, int index, String identifier, int xPosition, int yPosition) {
        super(handler, index, xPosition, yPosition);
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
