// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.enchantment.Enchantments (not the real class).
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;

public class Enchantments {
    private static final EquipmentSlot[] ARMOR_SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    public static final Enchantment ALL_DAMAGE_PROTECTION = register("protection",
            new ProtectionEnchantment(Enchantment.Rarity.COMMON, ProtectionEnchantment.Type.ALL, ARMOR_SLOTS));
    public static final Enchantment FIRE_PROTECTION = register("fire_protection",
            new ProtectionEnchantment(Enchantment.Rarity.UNCOMMON, ProtectionEnchantment.Type.FIRE, ARMOR_SLOTS));
    public static final Enchantment UNBREAKING = register("unbreaking", new DigDurabilityEnchantment());

    private Enchantments() {
    }

    /**
     * Enchantments go into the stub's own map, not the game's enchantment registry, and only these
     * three are defined.
     */
    private static Enchantment register(String name, Enchantment enchantment) {
        Enchantment.BY_ID.put(new ResourceLocation("minecraft", name), enchantment);
        return enchantment;
    }
}
