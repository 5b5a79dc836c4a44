/*
 * Draws the fireball entity's item as a camera-facing sprite, scaled uniformly by the entity's
 * charge scale. The scale is applied before the camera rotation, so it grows evenly in every
 * direction. The base renderer runs after the pose is restored.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.FireballProjectileEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;

/** Draws the fireball's item as a camera-facing sprite, grown by the spell's charge scale. */
public class ScaledFireballRenderer extends EntityRenderer<FireballProjectileEntity> {
    public ScaledFireballRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(FireballProjectileEntity entity, float entityYaw, float partialTicks, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();
        float scale = entity.getChargeScale();
        // Uniform scale from getChargeScale(): a value of 2 doubles the sprite on every axis, and
        // 1 leaves it at item size.
        poseStack.m_85841_(scale, scale, scale);
        // The camera's current rotation is applied every frame so the flat item keeps facing the
        // viewer. The extra 180 degree turn after it flips which side of the item is shown.
        poseStack.m_252781_(Minecraft.m_91087_().f_91063_.m_109153_().m_253121_());
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
        // World light is passed through as packedLight, so the fireball is lit like its
        // surroundings.
        Minecraft.m_91087_().m_91291_().m_269128_(entity.m_7846_(), ItemDisplayContext.GROUND, packedLight,
                OverlayTexture.f_118083_, poseStack, buffer, entity.m_9236_(), entity.m_19879_());
        // Restored before super so the scale and rotations stay out of the base renderer's
        // drawing.
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(FireballProjectileEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
