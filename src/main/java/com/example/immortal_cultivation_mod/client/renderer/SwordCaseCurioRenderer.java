package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.item.SwordCaseItemModel;

import net.minecraft.world.entity.EquipmentSlot;

import software.bernie.geckolib.renderer.GeoArmorRenderer;

/**
 * Draws the sword case on the back as a chest armour model built from the case's item model.
 */
public final class SwordCaseCurioRenderer extends ArmorModelCurioRenderer {
    public SwordCaseCurioRenderer() {
        // The armour model is built from the case's item model, so both share one geometry.
        super(new GeoArmorRenderer<>(new SwordCaseItemModel()), EquipmentSlot.CHEST);
    }
}
