/*
 * Renders the disguise mask as GeckoLib armor from the "armor/disguise_mask" model, drawing only
 * its head bone, and only while the mask is in the HEAD slot and ClientData.debugEyeEnabled()
 * returns true.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.client.ClientData;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;

import software.bernie.geckolib.model.DefaultedItemGeoModel;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class DisguiseMaskArmorRenderer extends GeoArmorRenderer<DisguiseMaskItem> {
    public DisguiseMaskArmorRenderer() {
        super(new DefaultedItemGeoModel(new ResourceLocation("immortal_cultivation_mod", "armor/disguise_mask")));
    }

    @Override
    protected void applyBoneVisibilityBySlot(EquipmentSlot currentSlot) {
        // Hides every bone first, so any other slot, or a false flag, renders nothing.
        setAllBonesVisible(false);
        if (currentSlot == EquipmentSlot.HEAD && ClientData.debugEyeEnabled()) {
            setBoneVisible(this.head, true);
        }
    }
}
