// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.SlotAccess (not the real interface).
package net.minecraft.world.entity;

public interface SlotAccess {
    net.minecraft.world.item.ItemStack m_142196_();

    boolean m_142104_(net.minecraft.world.item.ItemStack stack);
}
