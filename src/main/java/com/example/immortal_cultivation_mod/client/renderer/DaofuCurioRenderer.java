package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.item.DaofuArmorRenderer;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * Draws the daoist robe worn in the outer clothes slot as its chest armour model, following the body.
 */
public final class DaofuCurioRenderer extends ArmorModelCurioRenderer {
    public DaofuCurioRenderer() {
        // Each instance owns one armour renderer, reused for every wearer.
        super(new DaofuArmorRenderer(), EquipmentSlot.CHEST);
    }
}
