/*
 * Draws the xiujian item on one arm of a humanoid model. The caller's pose stack is moved into the
 * chosen arm part's space, shifted toward the palm and turned 90 degrees about Z. It is then
 * scaled to 0.48 and handed to the item renderer in the FIXED display context. Every transform is
 * applied to the stack in place, so the caller must push before the call and pop after it.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.item.XiujianItemRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** 修剑持握渲染工具；ModelPart 位姿由调用方负责。 */
public final class XiujianArmRenderHelper {
    /**
     * Uniform scale applied just before drawing, so the sword appears at 48% of its FIXED-context
     * size.
     */
    private static final float ARM_SCALE = 0.48F;

    private XiujianArmRenderHelper() {
    }

    public static void render(XiujianItemRenderer renderer, ItemStack stack, HumanoidModel<?> model,
                              HumanoidArm armSide, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // RIGHT selects the first arm part; any other side falls to the second.
        ModelPart arm = armSide == HumanoidArm.RIGHT ? model.f_102811_ : model.f_102812_;
        // Moves the stack into the arm part's space, so the offset and rotation below are measured
        // from the arm's current pose.
        arm.m_104299_(poseStack);

        // 先平移到手心位置，再旋转到竖立朝向。
        poseStack.m_85837_(0.2, 0.0, -0.05);
        poseStack.m_252781_(Axis.f_252403_.m_252977_(90.0F));
        poseStack.m_85841_(ARM_SCALE, ARM_SCALE, ARM_SCALE);
        renderer.m_108829_(stack, ItemDisplayContext.FIXED, poseStack, buffer, packedLight, OverlayTexture.f_118083_);
    }
}
