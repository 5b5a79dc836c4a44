/*
 * Renders the lizard through its GeckoLib model at 1.18 times model scale. After the base class
 * applies its usual rotations, the pose gets one extra turn of -90 about Axis.f_252436_. The model
 * therefore faces a quarter turn away from where those base rotations alone would point it.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.CrimsonScaleFlameLizardModel;
import com.example.immortal_cultivation_mod.entity.CrimsonScaleFlameLizardEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class CrimsonScaleFlameLizardRenderer
        extends GeoEntityRenderer<CrimsonScaleFlameLizardEntity> {

    public CrimsonScaleFlameLizardRenderer(EntityRendererProvider.Context context) {
        super(context, new CrimsonScaleFlameLizardModel());

        withScale(1.18f);
        f_114477_ = 1.05f;
    }

    @Override
    protected void applyRotations(
            CrimsonScaleFlameLizardEntity animatable,
            PoseStack poseStack,
            float bob,
            float yBodyRot,
            float partialTick
    ) {
        super.applyRotations(
                animatable,
                poseStack,
                bob,
                yBodyRot,
                partialTick
        );

        // Applied after super so it composes with the body rotation, not in place of it.
        poseStack.m_252781_(
                Axis.f_252436_.m_252977_(-90.0F)
        );
    }
}
