/*
 * Draws the coffin curio with one reused GeckoLib armor renderer, treated as chest armor, on
 * humanoid wearers only. The pose stack is pushed and popped around the draw so the sneak shift
 * and tilt stay local. While crouching, the coffin is shifted and then tilted 11 degrees so it
 * follows the bent body.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.forgecompat.RenderColors;
import com.example.immortal_cultivation_mod.item.CoffinArmorRenderer;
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

public class CoffinCurioRenderer implements ICurioRenderer {
	/**
	 * One renderer per curio renderer instance, prepared again on every call.
	 */
	private final CoffinArmorRenderer armorRenderer = new CoffinArmorRenderer();

	@Override
	public <T extends LivingEntity, M extends EntityModel<T>> void render(ItemStack stack, SlotContext slotContext,
			PoseStack poseStack, RenderLayerParent<T, M> renderLayerParent, MultiBufferSource buffer,
			int packedLight, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
			float netHeadYaw, float headPitch) {
		LivingEntity entity = slotContext.entity();
		EntityModel<?> baseModel = renderLayerParent.m_7200_();
		if (!(baseModel instanceof HumanoidModel<?> humanoidModel)) {
			return;
		}

		poseStack.m_85836_();
		ICurioRenderer.translateIfSneaking(poseStack, entity);
		// Tilt forward with the crouching body
		if (entity.m_6144_()) {
			// Applied after the sneak translation, so the tilt pivots around the shifted origin.
			poseStack.m_252781_(Axis.f_252529_.m_252977_(11.0F));
		}
		ICurioRenderer.followBodyRotations(entity, this.armorRenderer);
		// Sets up the armor renderer for this entity and stack as chest armor, using the wearer's
		// humanoid model.
		this.armorRenderer.prepForRender(entity, stack, EquipmentSlot.CHEST, humanoidModel);
		// A color of −1 draws the coffin untinted.
		RenderColors.renderModel(this.armorRenderer, poseStack, (VertexConsumer) null, packedLight,
				OverlayTexture.f_118083_, -1);
		poseStack.m_85849_();
	}
}
