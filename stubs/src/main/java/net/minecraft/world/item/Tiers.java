// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Tiers (not the real class).
package net.minecraft.world.item;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * Wood repairs only with oak planks and stone only with cobblestone here, while Minecraft accepts
 * any item in its planks and stone tool material tags.
 */
public enum Tiers implements Tier {
    WOOD(0, 59, 2.0F, 0.0F, 15, () -> byName("oak_planks")),
    STONE(1, 131, 4.0F, 1.0F, 5, () -> byName("cobblestone")),
    IRON(2, 250, 6.0F, 2.0F, 14, () -> byName("iron_ingot")),
    DIAMOND(3, 1561, 8.0F, 3.0F, 10, () -> byName("diamond")),
    GOLD(0, 32, 12.0F, 0.0F, 22, () -> byName("gold_ingot")),
    NETHERITE(4, 2031, 9.0F, 4.0F, 15, () -> byName("netherite_ingot"));

    private final int level;
    private final int uses;
    private final float speed;
    private final float damage;
    private final int enchantmentValue;
    private final Supplier<Ingredient> repairIngredient;

    Tiers(int level, int uses, float speed, float damage, int enchantmentValue, Supplier<Ingredient> repairIngredient) {
        this.level = level;
        this.uses = uses;
        this.speed = speed;
        this.damage = damage;
        this.enchantmentValue = enchantmentValue;
        this.repairIngredient = repairIngredient;
    }

    private static Ingredient byName(String name) {
        return Ingredient.m_43929_(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(name)));
    }

    @Override
    public int m_6609_() {
        return uses;
    }

    @Override
    public float m_6624_() {
        return speed;
    }

    @Override
    public float m_6631_() {
        return damage;
    }

    @Override
    public int m_6604_() {
        return level;
    }

    @Override
    public int m_6601_() {
        return enchantmentValue;
    }

    @Override
    public Ingredient m_6282_() {
        // This builds a new Ingredient on every call, while Minecraft caches it.
        return repairIngredient.get();
    }
}
