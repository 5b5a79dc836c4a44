/*
 * Draws a shield plate entity as a model item instead of a geometric model. The pose is turned to
 * the entity's yaw and tipped 7 degrees about X. It is then leaned about Z by an amount picked
 * from the plate's index and enlarged by 1.22. Finally it goes to the item renderer with a fixed
 * full-bright light value in place of the supplied light.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.XuanyanShieldPlateEntity;
import com.example.immortal_cultivation_mod.item.ModItems;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** 玄岩护盾板渲染器：按板序号倾斜，以全亮度渲染护盾板模型物品。 */
public final class XuanyanShieldPlateRenderer extends EntityRenderer<XuanyanShieldPlateEntity> {
    public XuanyanShieldPlateRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Zero shadow radius, so plates cast no shadow.
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(XuanyanShieldPlateEntity entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // The push and pop confine the rotations and the scale to the item draw, leaving the stack
        // as it was for the super call.
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-entityYaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-7.0F));
        // Index 0 leans -5 degrees, index 1 leans 3 degrees, and every other index, negatives
        // included, leans 6 degrees.
        float shardLean = switch (entity.plateIndex()) {
            case 0 -> -5.0F;
            case 1 -> 3.0F;
            default -> 6.0F;
        };
        poseStack.m_252781_(Axis.f_252403_.m_252977_(shardLean));
        poseStack.m_85841_(1.22F, 1.22F, 1.22F);
        // A new ItemStack is built every frame. The light 0x00F000F0 replaces packedLight, so
        // plates draw fully lit, and the entity id is passed as the item renderer's seed.
        Minecraft.m_91087_().m_91291_().m_269128_(new ItemStack((ItemLike) ModItems.SPELL_MODEL_XUANYAN_PLATE.get()),
                ItemDisplayContext.FIXED, 0x00F000F0, OverlayTexture.f_118083_, poseStack, buffer, entity.m_9236_(), entity.m_19879_());
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(XuanyanShieldPlateEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
