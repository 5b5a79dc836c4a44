// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.ResultSlot (not the real class).
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;

/** The crafting output slot: taking the result uses up one of each grid stack and leaves the remainders. */
public class ResultSlot extends Slot {
    private final CraftingContainer craftSlots;
    private final Player player;

    public ResultSlot(Player player, CraftingContainer craftSlots, Container container, int slot, int x, int y) {
        super(container, slot, x, y);
        this.player = player;
        this.craftSlots = craftSlots;
    }

    @Override
    public boolean m_5857_(ItemStack stack) {
        return false;
    }

    @Override
    public void m_142406_(Player player, ItemStack stack) {
        // Forge: the crafted event comes as the result is taken, before the grid is used up.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.player.PlayerEvent.ItemCraftedEvent(player, stack, craftSlots));
        NonNullList<ItemStack> remaining = remainingItems();
        for (int i = 0; i < remaining.size(); i++) {
            ItemStack inGrid = craftSlots.m_8020_(i);
            ItemStack left = remaining.get(i);
            if (!inGrid.m_41619_()) {
                craftSlots.m_7407_(i, 1);
                inGrid = craftSlots.m_8020_(i);
            }
            if (!left.m_41619_()) {
                if (inGrid.m_41619_()) {
                    craftSlots.m_6836_(i, left);
                } else if (ItemStack.m_150942_(inGrid, left)) {
                    left.m_41769_(inGrid.m_41613_());
                    craftSlots.m_6836_(i, left);
                } else if (!player.m_150109_().m_36054_(left)) {
                    player.m_36176_(left, false);
                }
            }
        }
    }

    /**
     * With no matching recipe this stub gives all-empty remainders, where the real recipe manager
     * returns the grid's current stacks; it also gives empties whenever the player has no server.
     */
    private NonNullList<ItemStack> remainingItems() {
        if (player.m_20194_() != null) {
            return player.m_20194_().m_129894_()
                    .m_44015_(RecipeType.CRAFTING, (Container) craftSlots, player.m_9236_())
                    .map(recipe -> recipe.m_7457_(craftSlots))
                    .orElseGet(() -> NonNullList.m_122780_(craftSlots.m_6643_(), ItemStack.f_41583_));
        }
        return NonNullList.m_122780_(craftSlots.m_6643_(), ItemStack.f_41583_);
    }
}
