/*
 * Draws the equipped mirror item on the wearer's chest as a fixed-display item. It is attached to
 * the humanoid body part, so it follows the body's rotation and crouch. Non-humanoid models are
 * skipped. The slot identifier picks a higher, larger placement for the neck slot and a lower,
 * smaller one otherwise.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

public final class BlackTortoiseHeartguardMirrorCurioRenderer implements ICurioRenderer {
	@Override
	public <T extends LivingEntity, M extends EntityModel<T>> void render(ItemStack stack, SlotContext slotContext,
			PoseStack poseStack, RenderLayerParent<T, M> renderLayerParent, MultiBufferSource buffer,
			int packedLight, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
			float netHeadYaw, float headPitch) {
		if (!(renderLayerParent.m_7200_() instanceof HumanoidModel<?> model)) {
			return;
		}
		LivingEntity wearer = slotContext.entity();
		// Pushed here and popped at the end, so the offsets and scale below don't leak into later
		// layers.
		poseStack.m_85836_();
		ICurioRenderer.translateIfSneaking(poseStack, wearer);
		// Moves into the body part's space, so the offsets below are relative to the torso.
		model.f_102810_.m_104299_(poseStack);
		boolean neck = "neck_accessory".equals(slotContext.identifier());
		// Vertical offset of 0.16 for the neck slot and 0.58 otherwise, plus a small negative z
		// offset that places the item just off the chest surface.
		poseStack.m_85837_(0.0D, neck ? 0.16D : 0.58D, -0.155D);
		poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
		// The neck slot draws at 0.39 scale, other slots at 0.34.
		float scale = neck ? 0.39F : 0.34F;
		poseStack.m_85841_(scale, scale, scale);
		// Passes the wearer's level and entity id to the item renderer along with the stack.
		Minecraft.m_91087_().m_91291_().m_269128_(stack, ItemDisplayContext.FIXED,
				packedLight, OverlayTexture.f_118083_, poseStack, buffer,
				wearer.m_9236_(), wearer.m_19879_());
		poseStack.m_85849_();
	}
}
