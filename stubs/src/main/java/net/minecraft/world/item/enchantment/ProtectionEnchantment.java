// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.enchantment.ProtectionEnchantment (not the real class).
package net.minecraft.world.item.enchantment;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

public class ProtectionEnchantment extends Enchantment {
    private final Type type;

    public ProtectionEnchantment(Rarity rarity, Type type, EquipmentSlot... slots) {
        super(rarity, slots, 4);
        this.type = type;
    }

    /** getFireAfterDampener: each level of fire protection on worn armor cuts 15% off the burn. */
    public static int m_45138_(LivingEntity entity, int ticks) {
        int level = EnchantmentHelper.m_44836_(Enchantments.FIRE_PROTECTION, entity);
        if (level > 0) {
            ticks -= (int) Math.floor(ticks * (level * 0.15F));
        }
        return ticks;
    }

    public enum Type {
        ALL,
        FIRE,
        FALL,
        EXPLOSION,
        PROJECTILE
    }
}
