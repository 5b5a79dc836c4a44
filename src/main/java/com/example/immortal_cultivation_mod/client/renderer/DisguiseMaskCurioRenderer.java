package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.item.DisguiseMaskArmorRenderer;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * Draws the disguise mask as its head armour model; the armour renderer itself decides which bones show.
 */
public final class DisguiseMaskCurioRenderer extends ArmorModelCurioRenderer {
    public DisguiseMaskCurioRenderer() {
        // One head armour renderer per instance, shared across all wearers.
        super(new DisguiseMaskArmorRenderer(), EquipmentSlot.HEAD);
    }
}
