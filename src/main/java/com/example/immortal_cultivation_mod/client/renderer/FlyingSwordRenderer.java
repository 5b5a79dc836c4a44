/*
 * Draws a flying-sword entity as its item model in one of three poses. A sword is in a formation
 * pose when isControlled(), is aimed along its flight or its stored stuck angles when shot or
 * stuck, and otherwise lies at a fixed 90-degree tilt under its yaw. Every pose is then enlarged
 * 4.25 times in X and Y and the item is drawn with the FIXED display context. The pose is popped
 * before the base renderer runs.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.FlyingSwordEntity;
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

public class FlyingSwordRenderer extends EntityRenderer<FlyingSwordEntity> {

    public FlyingSwordRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(FlyingSwordEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();

        // Controlled swords are turned by body yaw, rotated by their formation angle about the
        // same axis as the fixed 260-degree turn, lifted 0.01 and shrunk to 0.68; with the later
        // 4.25 scale the face ends up about 2.89 times its size.
        if (entity.isControlled()) {
            float screenRoll = entity.getFormationAngle();
            float bodyYaw = entity.m_146908_();
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyYaw));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(screenRoll));
            poseStack.m_252880_(0.0F, 0.01F, 0.0F);
            poseStack.m_252781_(Axis.f_252403_.m_252977_(260.0F));
            poseStack.m_85841_(0.68F, 0.68F, 1.0F);
        } else if (entity.isShot() || entity.isStuck()) {
            // A stuck sword uses its recorded stuck yaw and pitch rather than its live rotation,
            // so it keeps the angle it landed at.
            float yaw = entity.isStuck() ? entity.getStuckYaw() : entity.m_146908_();
            float pitch = entity.isStuck() ? entity.getStuckPitch() : entity.m_146909_();
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(pitch - 90.0F));
            // After the rotations, a stuck sword is moved 0.35 along its local negative Z so that
            // the blade looks embedded; a shot sword gets no offset.
            float embedDepth = entity.isStuck() ? 0.35F : 0.0F;
            poseStack.m_252880_(0.0F, 0.0F, -embedDepth);
        } else {
            // An idle sword gets a fixed 90-degree tilt instead of a pitch taken from the entity.
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - entity.m_146908_()));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));
        }

        float xyScale = 4.25F;
        // Scale is applied after the pose-specific rotations, so it acts in the sword's own frame;
        // depth stays at 1.
        poseStack.m_85841_(xyScale, xyScale, 1.0F);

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
        // Base rendering runs after the pop, outside the sword's transforms.
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(FlyingSwordEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
