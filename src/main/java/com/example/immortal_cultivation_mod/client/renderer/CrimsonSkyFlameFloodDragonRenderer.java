/*
 * Renders the dragon through its GeckoLib model at triple scale and pitches chosen bones to follow
 * the dragon's look pitch. For each bone, DragonLookPose maps the bone's name and the interpolated
 * look pitch to an angle in degrees. That angle is added to the bone's X rotation only while the
 * bone and its subtree are drawn. It is then restored, so the model's stored pose never keeps the
 * offset between frames.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.CrimsonSkyFlameFloodDragonModel;
import com.example.immortal_cultivation_mod.entity.CrimsonSkyFlameFloodDragonEntity;
import com.example.immortal_cultivation_mod.forgecompat.RenderColors;
import com.example.immortal_cultivation_mod.physics.DragonLookPose;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class CrimsonSkyFlameFloodDragonRenderer
        extends GeoEntityRenderer<CrimsonSkyFlameFloodDragonEntity> {
    public CrimsonSkyFlameFloodDragonRenderer(
            EntityRendererProvider.Context context
    ) {
        super(
                context,
                new CrimsonSkyFlameFloodDragonModel()
        );

        withScale(3.00F);
        this.f_114477_ = 7.2000003F;
    }

    @Override
    public void renderRecursively(
            PoseStack poses,
            CrimsonSkyFlameFloodDragonEntity dragon,
            GeoBone bone,
            RenderType renderType,
            MultiBufferSource buffers,
            VertexConsumer buffer,
            boolean isReRender,
            float partialTicks,
            int packedLight,
            int packedOverlay,
            float forgeRed,
            float forgeGreen,
            float forgeBlue,
            float forgeAlpha
    ) {
        RenderColors.argb(forgeRed, forgeGreen, forgeBlue, forgeAlpha);
        float degrees = DragonLookPose.rotation(
                bone.getName(),
                dragon.getLookPitch(partialTicks)
        );
        // Degrees to radians; for example, 30 degrees becomes about 0.5236.
        float radians = degrees * (float) (Math.PI / 180.0);

        // Zero means this bone does not follow the look pitch, so it is drawn as is without
        // touching its rotation.
        if (radians == 0.0F) {
            super.renderRecursively(
                    poses,
                    dragon,
                    bone,
                    renderType,
                    buffers,
                    buffer,
                    isReRender,
                    partialTicks,
                    packedLight,
                    packedOverlay,
                    forgeRed,
                    forgeGreen,
                    forgeBlue,
                    forgeAlpha
            );

            return;
        }

        // The base method draws this bone's children inside the same call, so they inherit the
        // extra pitch through the pose.
        float originalRotationX = bone.getRotX();
        bone.setRotX(originalRotationX + radians);

        try {
            super.renderRecursively(
                    poses,
                    dragon,
                    bone,
                    renderType,
                    buffers,
                    buffer,
                    isReRender,
                    partialTicks,
                    packedLight,
                    packedOverlay,
                    forgeRed,
                    forgeGreen,
                    forgeBlue,
                    forgeAlpha
            );
        } finally {
            // Runs even if rendering throws, so the offset never builds up on the bone from one
            // frame to the next.
            bone.setRotX(originalRotationX);
        }
    }
}
