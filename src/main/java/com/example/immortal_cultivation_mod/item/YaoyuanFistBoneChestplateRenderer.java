/*
 * A GeckoLib armor renderer typed to HeavyIronBracerChestplateItem. It loads the
 * yaoyuan_fist_bone_chestplate assets through DefaultedItemGeoModel and shows only the two arm
 * bones, and only for the CHEST slot.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;

import software.bernie.geckolib.model.DefaultedItemGeoModel;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class YaoyuanFistBoneChestplateRenderer
        extends GeoArmorRenderer<HeavyIronBracerChestplateItem> {
    public YaoyuanFistBoneChestplateRenderer() {
        super(new DefaultedItemGeoModel<>(new ResourceLocation(
                "immortal_cultivation_mod",
                "armor/yaoyuan_fist_bone_chestplate")));
    }

    @Override
    protected void applyBoneVisibilityBySlot(EquipmentSlot currentSlot) {
        // Every bone is hidden first, so rendering for any slot other than CHEST draws nothing
        // from this model.
        setAllBonesVisible(false);

        // Only the arm bones are drawn; every other bone stays hidden.
        if (currentSlot == EquipmentSlot.CHEST) {
            setBoneVisible(rightArm, true);
            setBoneVisible(leftArm, true);
        }
    }
}
