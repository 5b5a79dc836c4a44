/*
 * Draws the fuchen item with a GeckoLib model built from FuchenItemModel. In display contexts
 * where WeaponInventorySprite.usesSprite is true, it draws the "fuchen" sprite instead.
 */
package com.example.immortal_cultivation_mod.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public class FuchenItemRenderer extends GeoItemRenderer<FuchenItem> {

    public FuchenItemRenderer() {
        super(new FuchenItemModel());
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext displayContext,
                          PoseStack poseStack, MultiBufferSource bufferSource,
                          int packedLight, int packedOverlay) {
        if (WeaponInventorySprite.usesSprite(displayContext)) {
            WeaponInventorySprite.render("fuchen", poseStack, bufferSource, packedLight, packedOverlay);
            // Returning here skips the base call, so the 3D model is not drawn over the sprite.
            return;
        }
        super.m_108829_(stack, displayContext, poseStack, bufferSource, packedLight, packedOverlay);
    }
}
