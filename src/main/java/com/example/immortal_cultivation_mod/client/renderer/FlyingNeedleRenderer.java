/*
 * Draws a flying-needle entity as its item model, turned to point along its current velocity.
 * Rotation and scale are applied inside one pushed pose. The item is drawn with the FIXED display
 * context and the entity's light, and the pose is popped before the base renderer runs so that its
 * own drawing sees the untransformed stack.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.FlyingNeedleEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

public class FlyingNeedleRenderer extends EntityRenderer<FlyingNeedleEntity> {

    public FlyingNeedleRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(FlyingNeedleEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();

        Vec3 velocity = entity.m_20184_();
        // Below a squared speed of 1.0E-4 no rotation is applied, so a needle that is almost still
        // keeps its default orientation.
        if (velocity.m_82556_() > 1.0E-4) {
            double xz = Math.sqrt(velocity.f_82479_ * velocity.f_82479_ + velocity.f_82481_ * velocity.f_82481_);
            // Yaw and pitch come from the velocity and are converted from radians to degrees;
            // moving straight along +Z gives yaw 0 and pitch 0, so the rotations below are 180 and
            // -90 degrees.
            float yaw = (float) (Mth.m_14136_(-velocity.f_82479_, velocity.f_82481_) * (180.0 / Math.PI));
            float pitch = (float) (Mth.m_14136_(velocity.f_82480_, xz) * (180.0 / Math.PI));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(pitch - 90.0F));
        }

        float scale = 1.35F;
        // The item is enlarged 1.35 times across its face and flattened to 0.7 in depth.
        poseStack.m_85841_(scale, scale, 0.7F);

        Minecraft.m_91087_().m_91291_().m_269128_(
                entity.m_7846_(),
                ItemDisplayContext.FIXED,
                packedLight,
                OverlayTexture.f_118083_,
                poseStack,
                buffer,
                entity.m_9236_(),
                entity.m_19879_()
        );

        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(FlyingNeedleEntity entity) {
        // Returns the atlas location, because the drawing above goes through the item renderer
        // rather than through a texture of this renderer's own.
        return TextureAtlas.f_118259_;
    }
}
