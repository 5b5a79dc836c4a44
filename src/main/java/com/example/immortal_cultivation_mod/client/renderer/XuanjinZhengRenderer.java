/*
 * Renders the Xuanjin entity through GeckoLib with an auto-glowing layer. The model and the shadow
 * radius are both sized by the growth stage that XuanjinRules derives from the entity's seal
 * value. preRender recomputes that scale on every pass, so a stage change shows on the next frame
 * without any cached size.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.XuanjinZhengModel;
import com.example.immortal_cultivation_mod.companion.XuanjinRules;
import com.example.immortal_cultivation_mod.entity.XuanjinZhengEntity;
import com.example.immortal_cultivation_mod.forgecompat.RenderColors;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * 玄金镇宅印灵渲染器：
 * <p>
 * 使用 GeckoLib 模型并带自动发光层。
 * 渲染尺寸与阴影半径随封印成长阶段缩放。
 */
public final class XuanjinZhengRenderer extends GeoEntityRenderer<XuanjinZhengEntity> {
    public XuanjinZhengRenderer(EntityRendererProvider.Context context) {
        super(context, new XuanjinZhengModel());
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
    }

    @Override
    public RenderType getRenderType(XuanjinZhengEntity entity, ResourceLocation texture, MultiBufferSource source, float partialTick) {
        // Returns a render type keyed only by the texture; the entity, partial tick and buffer
        // source play no part.
        return RenderType.m_110473_(texture);
    }

    @Override
    public void preRender(PoseStack poses, XuanjinZhengEntity e, BakedGeoModel model, MultiBufferSource source,
                          VertexConsumer buffer, boolean reRender, float partial, int light, int overlay,
                          float forgeRed, float forgeGreen, float forgeBlue, float forgeAlpha) {
        RenderColors.argb(forgeRed, forgeGreen, forgeBlue, forgeAlpha);
        // Scale is read fresh each call. For example, a stage scale of 1.5 gives a shadow radius
        // of 1.2 × 1.5 = 1.8 and a model 1.5 times its base size.
        float scale = XuanjinRules.stage(e.seal()).scale();
        this.f_114477_ = 1.2F * scale;
        // Re-render passes reuse the stack that the first pass already scaled; scaling again would
        // compound the size, turning 1.5 into 2.25.
        if (!reRender) {
            poses.m_85841_(scale, scale, scale);
        }
        super.preRender(poses, e, model, source, buffer, reRender, partial, light, overlay,
                forgeRed, forgeGreen, forgeBlue, forgeAlpha);
    }

}
