/*
 * Draws a flag item worn in a Curios slot by posing a FlagArmorRenderer model over the wearer's
 * chest. It draws only when the parent layer's model is a HumanoidModel, because that model is
 * handed to prepForRender; other models get nothing. Each call turns the renderer to follow the
 * body, prepares it with the stack as chest equipment and then draws it, all inside one pushed
 * pose that is popped at the end.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.forgecompat.RenderColors;
import com.example.immortal_cultivation_mod.item.FlagArmorRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

public class FlagCurioRenderer implements ICurioRenderer {
    /**
     * One model instance is shared by every wearer, so each call poses and prepares it again
     * before drawing.
     */
    private final FlagArmorRenderer armorRenderer = new FlagArmorRenderer();

    @Override
    public <T extends LivingEntity, M extends EntityModel<T>> void render(
            ItemStack stack,
            SlotContext slotContext,
            PoseStack matrixStack,
            RenderLayerParent<T, M> renderLayerParent,
            MultiBufferSource renderTypeBuffer,
            int light,
            float limbSwing,
            float limbSwingAmount,
            float partialTicks,
            float ageInTicks,
            float netHeadYaw,
            float headPitch) {
        LivingEntity wearer = slotContext.entity();
        var parentModel = renderLayerParent.m_7200_();
        if (parentModel instanceof HumanoidModel<?> humanoidModel) {
            matrixStack.m_85836_();
            ICurioRenderer.translateIfSneaking(matrixStack, wearer);
            // When m_6144_ is true for the wearer, a 6-degree rotation is added on top of the
            // Curios sneaking translation.
            if (wearer.m_6144_()) {
                matrixStack.m_252781_(Axis.f_252529_.m_252977_(6.0F));
            }
            ICurioRenderer.followBodyRotations(wearer, new HumanoidModel[]{armorRenderer});
            armorRenderer.prepForRender(wearer, stack, EquipmentSlot.CHEST, humanoidModel);
            RenderColors.renderModel(
                    armorRenderer,
                    matrixStack,
                    (VertexConsumer) null,
                    light,
                    OverlayTexture.f_118083_,
                    0xFFFFFFFF);
            // This pop matches the push above, so the offset and rotation do not carry into later
            // rendering on the same stack.
            matrixStack.m_85849_();
        }
    }
}
