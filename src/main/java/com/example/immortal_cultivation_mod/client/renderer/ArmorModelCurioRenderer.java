/*
 * Lets a curio be drawn with a GeckoLib armour renderer instead of an item model. A subclass
 * supplies the renderer and the equipment slot it should pose as. On each render call the sneak
 * offset and body rotations are applied, the armour renderer is prepared for this wearer, stack
 * and slot against the parent's humanoid model, and the model is drawn inside a pushed pose.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.forgecompat.RenderColors;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.renderer.GeoArmorRenderer;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

/** Draws a worn curio as its armour model in one equipment slot, following the wearer's body. */
public abstract class ArmorModelCurioRenderer implements ICurioRenderer {
    /**
     * One renderer instance is reused for every wearer, so prepForRender is called before each
     * draw to bind it to the current wearer and stack.
     */
    private final GeoArmorRenderer<?> armorRenderer;
    private final EquipmentSlot slot;

    protected ArmorModelCurioRenderer(GeoArmorRenderer<?> armorRenderer, EquipmentSlot slot) {
        this.armorRenderer = armorRenderer;
        this.slot = slot;
    }

    @Override
    public <T extends LivingEntity, M extends EntityModel<T>> void render(ItemStack stack, SlotContext slotContext,
            PoseStack poseStack, RenderLayerParent<T, M> renderLayerParent, MultiBufferSource buffer,
            int light, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
            float netHeadYaw, float headPitch) {
        // Parents whose model is not humanoid draw nothing, because prepForRender needs a
        // HumanoidModel.
        if (!(renderLayerParent.m_7200_() instanceof HumanoidModel<?> humanoidModel)) {
            return;
        }
        LivingEntity wearer = slotContext.entity();
        // Pushed so the sneak translation stays local to this curio and is popped off once the
        // model is drawn.
        poseStack.m_85836_();
        ICurioRenderer.translateIfSneaking(poseStack, wearer);
        ICurioRenderer.followBodyRotations(wearer, this.armorRenderer);
        this.armorRenderer.prepForRender(wearer, stack, this.slot, humanoidModel);
        // The buffer argument is passed as null and the trailing -1 is handed through unchanged to
        // RenderColors.renderModel.
        RenderColors.renderModel(this.armorRenderer, poseStack, (VertexConsumer) null, light,
                OverlayTexture.f_118083_, -1);
        poseStack.m_85849_();
    }
}
