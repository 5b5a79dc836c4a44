package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;

import software.bernie.geckolib.model.DefaultedItemGeoModel;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

/**
 * Draws the heavy iron bracer chestplate from a defaulted GeckoLib item model. Only the right and
 * left arm bones are visible, and only when rendering the chest slot.
 */
public class HeavyIronBracerChestplateRenderer extends GeoArmorRenderer<HeavyIronBracerChestplateItem> {
    public HeavyIronBracerChestplateRenderer() {
        super(new DefaultedItemGeoModel(new ResourceLocation("immortal_cultivation_mod",
                "armor/heavy_iron_bracer_chestplate")));
    }

    @Override
    protected void applyBoneVisibilityBySlot(EquipmentSlot currentSlot) {
        // Everything is hidden first, so any slot other than CHEST draws nothing. Torso and other
        // bones never show.
        this.setAllBonesVisible(false);

        if (currentSlot == EquipmentSlot.CHEST) {
            this.setBoneVisible(this.rightArm, true);
            this.setBoneVisible(this.leftArm, true);
        }
    }
}
