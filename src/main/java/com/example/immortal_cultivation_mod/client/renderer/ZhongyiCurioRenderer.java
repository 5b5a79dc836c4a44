package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.item.ZhongyiArmorRenderer;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * Draws the undergarment worn in the inner clothes slot as its chest armour model, following the body.
 */
public final class ZhongyiCurioRenderer extends ArmorModelCurioRenderer {
    /**
     * A new armour renderer is made for each curio renderer and drawn as the chest piece.
     */
    public ZhongyiCurioRenderer() {
        super(new ZhongyiArmorRenderer(), EquipmentSlot.CHEST);
    }
}
