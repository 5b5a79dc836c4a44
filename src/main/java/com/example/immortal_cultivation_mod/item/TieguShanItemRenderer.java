/*
 * Renders TieguShanItem with GeckoLib. Display contexts chosen by WeaponInventorySprite get a flat
 * sprite instead of the model.
 */
package com.example.immortal_cultivation_mod.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.renderer.GeoItemRenderer;

/**
 * Inventory-style display contexts get a flat sprite, every other context the 3D model.
 */
public class TieguShanItemRenderer extends GeoItemRenderer<TieguShanItem> {
    public TieguShanItemRenderer() {
        super(new TieguShanItemModel());
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext displayContext,
                          PoseStack poseStack, MultiBufferSource bufferSource,
                          int packedLight, int packedOverlay) {
        // The sprite branch returns early so the 3D model is not drawn as well. Every other
        // context falls through to the normal GeckoLib rendering.
        if (WeaponInventorySprite.usesSprite(displayContext)) {
            WeaponInventorySprite.render("tiegu_shan", poseStack, bufferSource, packedLight, packedOverlay);
            return;
        }
        super.m_108829_(stack, displayContext, poseStack, bufferSource, packedLight, packedOverlay);
    }
}
