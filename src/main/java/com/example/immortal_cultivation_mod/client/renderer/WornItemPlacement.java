package com.example.immortal_cultivation_mod.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

/**
 * Shared placements for curios drawn as their own item model on a humanoid body part: on the head,
 * at the belt, or across the back. Model space has y pointing down and the face toward -z.
 */
final class WornItemPlacement {
    private WornItemPlacement() {
    }

    /** Sits on the head the way a worn block or skull does, using the item's HEAD display. */
    static void onHead(ItemStack stack, SlotContext slotContext, HumanoidModel<?> model, PoseStack poseStack,
            MultiBufferSource buffer, int light) {
        LivingEntity wearer = slotContext.entity();
        // Returns before the pose is opened, so no open scope is left behind.
        if (wearer.m_20145_()) return;
        poseStack.m_85836_();
        ICurioRenderer.translateIfSneaking(poseStack, wearer);
        // Moves into the head's pose, so the item follows head turns and nods.
        model.f_102808_.m_104299_(poseStack);
        // Negative because model y points down; this lifts the item.
        poseStack.m_85837_(0.0D, -0.25D, 0.0D);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
        // Negating y and z flips from model space back to item space.
        poseStack.m_85841_(0.625F, -0.625F, -0.625F);
        render(stack, ItemDisplayContext.HEAD, wearer, slotContext.index(), poseStack, buffer, light);
        poseStack.m_85849_();
    }

    /**
     * Hangs at the belt line. Slot indexes take three lanes (left hip, front, right hip), so several
     * waist curios do not overlap.
     */
    static void atWaist(ItemStack stack, SlotContext slotContext, HumanoidModel<?> model, PoseStack poseStack,
            MultiBufferSource buffer, int light, float scale) {
        LivingEntity wearer = slotContext.entity();
        if (wearer.m_20145_()) return;
        // floorMod keeps negative indexes in 0..2; index 4 lands in lane 1, the front.
        int lane = Math.floorMod(slotContext.index(), 3);
        double side = lane == 0 ? -0.22D : lane == 2 ? 0.22D : 0.0D;
        poseStack.m_85836_();
        ICurioRenderer.translateIfSneaking(poseStack, wearer);
        model.f_102810_.m_104299_(poseStack);
        // The front lane sits further forward, at -0.17, than the hips at -0.12, so it clears the
        // belly.
        poseStack.m_85837_(side, 0.80D, lane == 1 ? -0.17D : -0.12D);
        // Flips the item upright and turns its face outward; side lanes angle slightly toward the hip.
        poseStack.m_252781_(Axis.f_252403_.m_252977_(180.0F));
        // Side lanes turn about 19.8 degrees (0.22 * 90) toward their hip; the front lane does not
        // turn.
        poseStack.m_252781_(Axis.f_252436_.m_252977_((float) (side * 90.0D)));
        poseStack.m_85841_(scale, scale, scale);
        render(stack, ItemDisplayContext.FIXED, wearer, slotContext.index(), poseStack, buffer, light);
        poseStack.m_85849_();
    }

    /** Slung diagonally across the back, hilt over the right shoulder. */
    static void acrossBack(ItemStack stack, SlotContext slotContext, HumanoidModel<?> model, PoseStack poseStack,
            MultiBufferSource buffer, int light, float scale) {
        LivingEntity wearer = slotContext.entity();
        if (wearer.m_20145_()) return;
        poseStack.m_85836_();
        ICurioRenderer.translateIfSneaking(poseStack, wearer);
        model.f_102810_.m_104299_(poseStack);
        poseStack.m_85837_(0.0D, 0.38D, 0.19D);
        poseStack.m_252781_(Axis.f_252403_.m_252977_(180.0F));
        // After the flip, this tilts the item 45 degrees into the diagonal.
        poseStack.m_252781_(Axis.f_252403_.m_252977_(-45.0F));
        poseStack.m_85841_(scale, scale, scale);
        render(stack, ItemDisplayContext.FIXED, wearer, slotContext.index(), poseStack, buffer, light);
        poseStack.m_85849_();
    }

    private static void render(ItemStack stack, ItemDisplayContext context, LivingEntity wearer, int index,
            PoseStack poseStack, MultiBufferSource buffer, int light) {
        // The last argument is offset by the slot index, so it differs between slots of one
        // wearer.
        Minecraft.m_91087_().m_91291_().m_269128_(stack, context, light, OverlayTexture.f_118083_, poseStack, buffer,
                wearer.m_9236_(), wearer.m_19879_() + index);
    }
}
