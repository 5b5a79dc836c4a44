/*
 * Draws the sword's own item model across the back through WornItemPlacement.acrossBack at 0.85
 * scale, for humanoid models only. That helper follows the body part, adds the sneak offset, tilts
 * the item 45 degrees and skips invisible wearers.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

/**
 * Draws the xiujian slung across the back while it sits in the back slot. Only humanoid models have the body part it follows.
 */
public final class XiujianCurioRenderer implements ICurioRenderer {
    @Override
    public <T extends LivingEntity, M extends EntityModel<T>> void render(ItemStack stack, SlotContext slotContext,
            PoseStack poseStack, RenderLayerParent<T, M> renderLayerParent, MultiBufferSource buffer,
            int light, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
            float netHeadYaw, float headPitch) {
        if (renderLayerParent.m_7200_() instanceof HumanoidModel<?> model) {
            // 0.85F shrinks the item slightly. Unlike the belt pendants, the slot index does not
            // move the placement here; it only offsets the number passed with the wearer's id to
            // the item renderer.
            WornItemPlacement.acrossBack(stack, slotContext, model, poseStack, buffer, light, 0.85F);
        }
    }
}
