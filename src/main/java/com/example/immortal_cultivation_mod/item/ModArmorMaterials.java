/*
 * Defines armor materials whose durability and per-slot defense both derive from one chest defense
 * value per constant, while enchantability, toughness, knockback resistance and a lazily built
 * repair ingredient are returned as given. The three robes repair with the mod's wool_strips tag;
 * every material uses the iron armor equip sound and reports its name prefixed with the mod
 * namespace.
 */
package com.example.immortal_cultivation_mod.item;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.crafting.Ingredient;

/** Armor materials of the mod's robes and the debug bracer chestplate. */
public enum ModArmorMaterials implements ArmorMaterial {
    /**
     * Arguments in order are name, chest defense, enchantment value, toughness, knockback
     * resistance and a repair ingredient supplier.
     */
    DAOFU("daofu", 3, 12, 0.0F, 0.0F, ModArmorMaterials::woolStrips),
    NEIJIA("neijia", 5, 10, 1.0F, 0.0F, ModArmorMaterials::woolStrips),
    ZHONGYI("zhongyi", 2, 14, 0.0F, 0.0F, ModArmorMaterials::woolStrips),
    HEAVY_IRON_BRACER_DEBUG("heavy_iron_bracer_debug", 0, 0, 0.0F, 0.0F, () -> Ingredient.f_43901_);

    /** Durability per unit of multiplier for each piece, as vanilla armor counts it. */
    private static final Map<ArmorItem.Type, Integer> BASE_DURABILITY = Map.of(
            ArmorItem.Type.HELMET, 11, ArmorItem.Type.CHESTPLATE, 16,
            ArmorItem.Type.LEGGINGS, 15, ArmorItem.Type.BOOTS, 13);

    private final String name;
    private final int chestDefense;
    private final int enchantmentValue;
    private final float toughness;
    private final float knockbackResistance;
    private final Supplier<Ingredient> repair;

    ModArmorMaterials(String name, int chestDefense, int enchantmentValue, float toughness,
                      float knockbackResistance, Supplier<Ingredient> repair) {
        this.name = name;
        this.chestDefense = chestDefense;
        this.enchantmentValue = enchantmentValue;
        this.toughness = toughness;
        this.knockbackResistance = knockbackResistance;
        this.repair = repair;
    }

    /**
     * A new ingredient is built on each call from the supplier, matching the
     * immortal_cultivation_mod:wool_strips tag.
     */
    private static Ingredient woolStrips() {
        return Ingredient.m_204132_(TagKey.m_203882_(Registries.f_256913_,
                new ResourceLocation("immortal_cultivation_mod", "wool_strips")));
    }

    @Override
    public int m_266425_(ArmorItem.Type type) {
        // The multiplier is chest defense times five, clamped to at least one: DAOFU gives 3*5=15,
        // so its chestplate lasts 16*15=240 and its helmet 11*15=165, while the debug material's 0
        // clamps to 1, giving 16. A type missing from the map would fail on unboxing, but all four
        // types are present.
        return BASE_DURABILITY.get(type) * Math.max(1, chestDefense * 5);
    }

    @Override
    public int m_7366_(ArmorItem.Type type) {
        // Helmets and boots get a third of the chest value, leggings four fifths.
        return switch (type) {
            case CHESTPLATE -> chestDefense;
            // Integer division truncates: NEIJIA's 5 gives leggings 4 and helmet or boots 1, while
            // ZHONGYI's 2 gives leggings 1 and helmet or boots 0.
            case LEGGINGS -> chestDefense * 4 / 5;
            default -> chestDefense / 3;
        };
    }

    @Override
    public int m_6646_() {
        return enchantmentValue;
    }

    @Override
    public SoundEvent m_7344_() {
        // Equipping any of these materials borrows the vanilla iron armor sound.
        return ArmorMaterials.IRON.m_7344_();
    }

    @Override
    public Ingredient m_6230_() {
        return repair.get();
    }

    @Override
    public String m_6082_() {
        // DAOFU reports "immortal_cultivation_mod:daofu".
        return "immortal_cultivation_mod:" + name;
    }

    @Override
    public float m_6651_() {
        return toughness;
    }

    @Override
    public float m_6649_() {
        return knockbackResistance;
    }
}
