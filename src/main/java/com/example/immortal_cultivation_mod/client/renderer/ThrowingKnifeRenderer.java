/*
 * Draws a thrown knife by passing entity.m_7846_() to the item renderer in the FIXED context,
 * turned to face along its yaw and pitch. While isStuck is true it uses the stored stuck angles
 * and shifts 0.18 along its own axis, and otherwise it follows the live angles. The item draw runs
 * between m_85836_ and m_85849_, and the base renderer runs after that.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.ThrowingKnifeEntity;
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

public class ThrowingKnifeRenderer extends EntityRenderer<ThrowingKnifeEntity> {

    public ThrowingKnifeRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public void m_7392_(ThrowingKnifeEntity entity, float entityYaw, float partialTicks,
                        PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();
        float yaw = entity.isStuck() ? entity.getStuckYaw() : entity.m_146908_();
        float pitch = entity.isStuck() ? entity.getStuckPitch() : entity.m_146909_();
        // 先绕 Y 轴转向飞行方向，再绕 X 轴调整俯仰。
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(pitch - 90.0F));
        // This shift comes after both rotations, so the -0.18 moves along the knife's rotated Z
        // axis rather than a world axis.
        if (entity.isStuck()) poseStack.m_252880_(0.0F, 0.0F, -0.18F);
        // Stretches X and Y by 2.15 and leaves Z unchanged.
        poseStack.m_85841_(2.15F, 2.15F, 1.0F);
        Minecraft.m_91087_().m_91291_().m_269128_(entity.m_7846_(), ItemDisplayContext.FIXED, packedLight, OverlayTexture.f_118083_, poseStack, buffer, entity.m_9236_(), entity.m_19879_());
        poseStack.m_85849_();
        // This runs after m_85849_, so the base renderer sees the pose without the knife's
        // rotations, offset and scale.
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(ThrowingKnifeEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
