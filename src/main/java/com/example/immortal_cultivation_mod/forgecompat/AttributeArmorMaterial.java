/*
 * Armor material assembled from explicit values, with defense looked up per armor piece type and a
 * list of texture layers kept alongside. The constructor leaves the name unset; named must be
 * called before the name getter, because that getter calls toString on the field.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;

public final class AttributeArmorMaterial implements ArmorMaterial {
    /**
     * Not final so named can assign it after construction.
     */
    private ResourceLocation name;
    private final Map<ArmorItem.Type, Integer> defense;
    private final int enchantability;
    private final SoundEvent equipSound;
    private final Supplier<Ingredient> repair;
    private final List<Layer> layers;
    private final float toughness;
    private final float knockback;

    public record Layer(ResourceLocation assetName) {
    }

    public AttributeArmorMaterial(Map<ArmorItem.Type, Integer> defense, int enchantability, SoundEvent equipSound, Supplier<Ingredient> repair, List<Layer> layers, float toughness, float knockback) {
        // Copies mean later edits to the caller's map or list don't reach the material; copyOf
        // also rejects null keys, values or elements.
        this.defense = Map.copyOf(defense);
        this.enchantability = enchantability;
        this.equipSound = equipSound;
        this.repair = repair;
        this.layers = List.copyOf(layers);
        this.toughness = toughness;
        this.knockback = knockback;
    }

    public static ArmorMaterial named(ResourceLocation name, AttributeArmorMaterial material) {
        // Mutates and returns the same instance rather than a copy, so a second call renames that
        // one material.
        material.name = name;
        return material;
    }

    @Override
    public int m_266425_(ArmorItem.Type type) {
        return 0;
    }

    /**
     * Types missing from the map give 0; a map holding only CHESTPLATE makes every other piece
     * report 0.
     */
    @Override public int m_7366_(ArmorItem.Type type) { return defense.getOrDefault(type, 0); }
    @Override public int m_6646_() { return enchantability; }
    @Override public SoundEvent m_7344_() { return equipSound; }
    /**
     * The supplier is called on every request; nothing is cached here.
     */
    @Override public Ingredient m_6230_() { return repair.get(); }
    @Override public String m_6082_() { return name.toString(); }
    @Override public float m_6651_() { return toughness; }
    @Override public float m_6649_() { return knockback; }
    public List<Layer> layers() { return layers; }
}
