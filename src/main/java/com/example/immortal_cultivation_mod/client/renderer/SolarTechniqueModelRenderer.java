/*
 * Draws a solar technique entity from item models rather than an entity texture. Mode 0 shows a
 * pulsing, tumbling orb with a separately spinning halo. Any other mode shows only a halo turned
 * to the entity's interpolated yaw. Models go through the item renderer at full brightness with
 * the FIXED display context, and then the base renderer runs.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.SolarTechniqueModelEntity;
import com.example.immortal_cultivation_mod.item.ModItems;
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
import net.minecraft.world.item.ItemStack;

public final class SolarTechniqueModelRenderer extends EntityRenderer<SolarTechniqueModelEntity> {

	public SolarTechniqueModelRenderer(EntityRendererProvider.Context context) {
		super(context);
		// No shadow is drawn.
		f_114477_ = 0.0F;
	}

	@Override
	public void m_7392_(SolarTechniqueModelEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
			MultiBufferSource buffer, int packedLight) {
		Minecraft minecraft = Minecraft.m_91087_();
		// In first person the owner does not see their own mode-1 model
		if (entity.mode() == 1
				&& minecraft.f_91074_ != null
				&& minecraft.f_91066_.m_92176_().m_90612_()
				&& entity.ownerUuid().filter(minecraft.f_91074_.m_20148_()::equals).isPresent()) {
			return;
		}
		// Age including partialTick drives every rotation and pulse below.
		float age = entity.f_19797_ + partialTick;
		if (entity.mode() == 0) {
			// Orb scale swings between 0.62 * 0.90 = 0.558 and 0.62 * 1.02 = 0.6324.
			float pulse = 0.62F * (0.96F + 0.06F * Mth.m_14031_(age * 0.55F));
			poseStack.m_85836_();
			// A 6.5-degree-per-tick spin about the vertical axis, plus an X tilt growing 1.8
			// degrees per tick from 20, makes the orb tumble.
			poseStack.m_252781_(Axis.f_252436_.m_252977_(age * 6.5F));
			poseStack.m_252781_(Axis.f_252529_.m_252977_(20.0F + age * 1.8F));
			poseStack.m_85841_(pulse, pulse, pulse);
			renderModel(new ItemStack(ModItems.SPELL_MODEL_SOLAR_ORB.get()), entity, poseStack, buffer);
			poseStack.m_85849_();

			poseStack.m_85836_();
			// The halo gets its own push so the orb's transforms do not reach it; it is laid flat
			// by 90 degrees on X, then spun -8 degrees per tick.
			poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));
			poseStack.m_252781_(Axis.f_252403_.m_252977_(-age * 8.0F));
			poseStack.m_85841_(0.50F, 0.50F, 0.50F);
			renderModel(new ItemStack(ModItems.SPELL_MODEL_SOLAR_HALO.get()), entity, poseStack, buffer);
			poseStack.m_85849_();
		} else {
			// Yaw is interpolated between the previous and current values by partialTick, so the
			// turn stays smooth between ticks.
			float yaw = Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_());
			// Halo scale swings between 0.72 * 0.945 = 0.6804 and 0.72 * 1.015 = 0.7308.
			float pulse = 0.72F * (0.98F + 0.035F * Mth.m_14031_(age * 0.28F));
			poseStack.m_85836_();
			poseStack.m_252781_(Axis.f_252436_.m_252977_(-yaw));
			poseStack.m_252781_(Axis.f_252403_.m_252977_(age * 1.35F));
			poseStack.m_85841_(pulse, pulse, pulse);
			renderModel(new ItemStack(ModItems.SPELL_MODEL_SOLAR_HALO.get()), entity, poseStack, buffer);
			poseStack.m_85849_();
		}
		super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
	}

	/**
	 * Packed light 15728880 makes the model full-bright regardless of packedLight, and the entity
	 * id is passed as the seed.
	 */
	private static void renderModel(ItemStack stack, SolarTechniqueModelEntity entity, PoseStack poseStack, MultiBufferSource buffer) {
		Minecraft.m_91087_().m_91291_().m_269128_(stack, ItemDisplayContext.FIXED, 15728880,
				OverlayTexture.f_118083_, poseStack, buffer, entity.m_9236_(), entity.m_19879_());
	}

	@Override
	public ResourceLocation m_5478_(SolarTechniqueModelEntity entity) {
		// Returns the block atlas location.
		return TextureAtlas.f_118259_;
	}
}
