// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen (not the real class).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

public class CreativeModeInventoryScreen extends EffectRenderingInventoryScreen<CreativeModeInventoryScreen.ItemPickerMenu> {
    private static CreativeModeTab f_98507_;
    private float f_98508_;

    /**
     * The game's constructor takes more arguments and sets the player's open menu to this one;
     * this one does neither.
     */
    public CreativeModeInventoryScreen(Player player) {
        super(new ItemPickerMenu(player), player.m_150109_(), Component.m_237119_());
        this.f_97727_ = 136;
        this.f_97726_ = 195;
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }

    public static class ItemPickerMenu extends AbstractContainerMenu {
        public final NonNullList<ItemStack> f_98639_ = NonNullList.m_122779_();
        private float scroll;

        public ItemPickerMenu(Player player) {
            // Adds no slots, where the game's picker adds item and hotbar slots.
            super(null, 0);
        }

        public void m_98642_(float scroll) {
            this.scroll = scroll;
        }

        @Override
        public ItemStack m_7648_(Player player, int index) {
            return ItemStack.f_41583_;
        }

        @Override
        public boolean m_6875_(Player player) {
            return true;
        }
    }
}
