/*
 * Renders the palm entity through GeckoLib with a fixed base scale of about 4.17 and no shadow.
 * Instead of the default yaw-based turning, it orients the model by the rotation ZhenshanPalmShape
 * builds from the palm's forward vector. It then applies the palm's per-frame visual scale on top
 * of the base scale.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.ZhenshanPalmModel;
import com.example.immortal_cultivation_mod.entity.ZhenshanPalmEntity;
import com.example.immortal_cultivation_mod.entity.ZhenshanPalmShape;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** 震山掌 GeckoLib 渲染器：按掌的朝向旋转，并按视觉缩放放大。 */
public class ZhenshanPalmRenderer extends GeoEntityRenderer<ZhenshanPalmEntity> {
    public ZhenshanPalmRenderer(EntityRendererProvider.Context context) {
        super(context, new ZhenshanPalmModel());
        // The base scale multiplies with visualScale; for example, a visual scale of 0.5 gives
        // about 2.09 overall.
        withScale(4.1717143F);
        this.f_114477_ = 0.0F;
    }

    /** 取代默认的朝向旋转：按掌的前向四元数旋转，再叠加视觉缩放。 */
    @Override
    protected void applyRotations(ZhenshanPalmEntity palm, PoseStack poses, float age,
                                  float yaw, float partialTick) {
        // Orientation comes only from forward(); the age, yaw and partial tick passed in play no
        // part.
        poses.m_252781_(ZhenshanPalmShape.rotation(palm.forward()));
        float scale = palm.visualScale();
        poses.m_85841_(scale, scale, scale);
    }
}
