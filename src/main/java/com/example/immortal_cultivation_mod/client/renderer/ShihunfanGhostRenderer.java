/*
 * Draws the ghost as a player-shaped model with one fixed texture, tinted pale blue-green and
 * mostly transparent through the global shader colour. The tint is set before the superclass draw.
 * The ghost's batch is then ended while the tint is still active, and the colour is reset to
 * white.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.ShihunfanGhostModel;
import com.example.immortal_cultivation_mod.entity.ShihunfanGhostEntity;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

public class ShihunfanGhostRenderer extends HumanoidMobRenderer<ShihunfanGhostEntity, PlayerModel<ShihunfanGhostEntity>> {
	private static final ResourceLocation TEXTURE = new ResourceLocation("immortal_cultivation_mod", "textures/entity/zhuji3.png");

	public ShihunfanGhostRenderer(EntityRendererProvider.Context context) {
		// Shadow radius 0.
		super(context, new ShihunfanGhostModel(context.m_174023_(ModelLayers.f_171166_)), 0.0F);
	}

	@Override
	public void m_7392_(ShihunfanGhostEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
		RenderSystem.setShaderColor(0.28F, 0.52F, 0.48F, 0.22F);
		super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
		// Ending the batch here draws the ghost's vertices while the tint is set, instead of at a
		// later flush after the reset; this only happens when the buffer is a BufferSource.
		if (buffer instanceof MultiBufferSource.BufferSource source) {
			source.m_109912_(m_7225_(entity, true, true, false));
		}
		// Reset so later draws are not tinted.
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
	}

	@Override
	protected RenderType m_7225_(ShihunfanGhostEntity entity, boolean bodyVisible, boolean translucent, boolean glowing) {
		// The same type is returned whatever the flags, so the batch ended above is the one the
		// model was drawn into.
		return RenderType.m_110473_(TEXTURE);
	}

	@Override
	public ResourceLocation m_5478_(ShihunfanGhostEntity entity) {
		return TEXTURE;
	}
}
