// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Equipable (not the real class).
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public interface Equipable {
    /** getEquipmentSlot */
    EquipmentSlot m_40402_();

    /** swapWithEquipmentSlot: puts the held stack into its slot and the worn one into the hand. */
    default InteractionResultHolder<ItemStack> m_269277_(Item item, Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        EquipmentSlot slot = slotFor(held);
        ItemStack worn = player.m_6844_(slot);
        // Only equal stacks fail here; Minecraft also refuses a worn item with the binding curse.
        if (ItemStack.m_41728_(held, worn)) {
            return InteractionResultHolder.m_19100_(held);
        }
        player.m_8061_(slot, held.m_41777_());
        player.m_21008_(hand, worn.m_41777_());
        return InteractionResultHolder.m_19092_(worn.m_41619_() ? ItemStack.f_41583_ : worn, level.f_46443_);
    }

    private EquipmentSlot slotFor(ItemStack stack) {
        EquipmentSlot forge = stack.getEquipmentSlot();
        return forge != null ? forge : m_40402_();
    }
}
