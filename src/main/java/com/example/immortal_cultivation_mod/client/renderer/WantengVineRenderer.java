/*
 * Draws a vine through GeckoLib, stretched vertically as it grows and resized by a per-vine
 * factor. m_7392_ scales the pose stack inside its own bracket before calling the base renderer.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.WantengVineModel;
import com.example.immortal_cultivation_mod.entity.WantengVineEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class WantengVineRenderer extends GeoEntityRenderer<WantengVineEntity> {
    /**
     * The six size factors are picked by vineIndex, which must be 0 to 5 or the lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final float[] SIZE_VARIATION = {1.05F, 0.94F, 1.1F, 0.98F, 1.03F, 0.91F};

    public WantengVineRenderer(EntityRendererProvider.Context context) {
        super(context, new WantengVineModel());
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(
            final WantengVineEntity entity,
            final float entityYaw,
            final float partialTick,
            final PoseStack poseStack,
            final MultiBufferSource buffer,
            final int packedLight
    ) {
        final float age = entity.f_19797_ + partialTick;
        // Vines grow upward over their first 8 ticks.
        final float growth = Mth.m_14036_(age / 8.0F, 0.03F, 1.0F);
        final float size = SIZE_VARIATION[entity.vineIndex()];
        poseStack.m_85836_();
        // Width and depth use size alone, while height is growth times size. vineIndex 2 at age 4
        // gives 1.1 wide and 0.5 * 1.1 = 0.55 tall.
        poseStack.m_85841_(size, growth * size, size);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        // Closing the bracket keeps this scale from reaching anything drawn after the vine.
        poseStack.m_85849_();
    }
}
