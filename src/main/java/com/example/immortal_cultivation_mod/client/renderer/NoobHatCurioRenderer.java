package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.item.NoobHatArmorRenderer;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * Draws the hat as its head armour model, following the head.
 */
public final class NoobHatCurioRenderer extends ArmorModelCurioRenderer {
    public NoobHatCurioRenderer() {
        super(new NoobHatArmorRenderer(), EquipmentSlot.HEAD);
    }
}
