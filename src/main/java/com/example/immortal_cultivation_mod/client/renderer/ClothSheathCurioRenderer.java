/*
 * Draws a cloth sheath curio, but only when it holds a weapon and the wearer has a humanoid model.
 * The stored weapon picks a wide or thin GeckoLib armor renderer, which is drawn as chest armor.
 * Both renderers are created once per curio renderer instance and reused every frame. Each call
 * therefore re-prepares the chosen one for the current entity and stack.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.RenderColors;
import com.example.immortal_cultivation_mod.item.ClothSheathItem;
import com.example.immortal_cultivation_mod.item.ClothSheathThinArmorRenderer;
import com.example.immortal_cultivation_mod.item.ClothSheathWideArmorRenderer;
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

public class ClothSheathCurioRenderer implements ICurioRenderer {
	private final ClothSheathThinArmorRenderer thinRenderer = new ClothSheathThinArmorRenderer();
	private final ClothSheathWideArmorRenderer wideRenderer = new ClothSheathWideArmorRenderer();

	@Override
	public <T extends LivingEntity, M extends EntityModel<T>> void render(ItemStack stack, SlotContext slotContext,
			PoseStack poseStack, RenderLayerParent<T, M> renderLayerParent, MultiBufferSource buffer,
			int packedLight, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
			float netHeadYaw, float headPitch) {
		LivingEntity entity = slotContext.entity();
		// Reads the weapon stored in the sheath stack using the entity's registry access. An empty
		// result means there is nothing to draw.
		ItemStack weapon = ClothSheathItem.getStoredWeapon(stack, GameApi.registryAccess(entity));
		if (weapon.m_41619_()) {
			return;
		}
		EntityModel<?> baseModel = renderLayerParent.m_7200_();
		if (!(baseModel instanceof HumanoidModel<?> humanoidModel)) {
			return;
		}

		// The choice depends on the stored weapon, not the sheath, so swapping weapons changes the
		// model on the next frame.
		GeoArmorRenderer<ClothSheathItem> armorRenderer = ClothSheathItem.isWideWeapon(weapon)
				? this.wideRenderer : this.thinRenderer;
		poseStack.m_85836_();
		ICurioRenderer.translateIfSneaking(poseStack, entity);
		// Makes the armor renderer follow the wearer's body pose, then prepForRender binds it to
		// this entity and stack in the chest slot.
		ICurioRenderer.followBodyRotations(entity, armorRenderer);
		armorRenderer.prepForRender(entity, stack, EquipmentSlot.CHEST, humanoidModel);
		// A color of −1 is opaque white in ARGB, so the model draws untinted.
		RenderColors.renderModel(armorRenderer, poseStack, (VertexConsumer) null, packedLight,
				OverlayTexture.f_118083_, -1);
		poseStack.m_85849_();
	}
}
