// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.enchantment.DigDurabilityEnchantment (not the real class).
package net.minecraft.world.item.enchantment;

import net.minecraft.world.entity.EquipmentSlot;

class DigDurabilityEnchantment extends Enchantment {
    DigDurabilityEnchantment() {
        super(Rarity.UNCOMMON, EquipmentSlot.values(), 3);
    }
}
