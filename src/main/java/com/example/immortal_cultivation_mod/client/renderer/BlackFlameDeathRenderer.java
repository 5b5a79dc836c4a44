/*
 * Tints a dying entity's whole body with one flat color, taken each frame from
 * BlackFlameClient.deathAppearance. GeckoLib entities are handled by onGeoEntityPost, which draws
 * the finished model a second time over the same buffer source. Other living models use Layer,
 * which skips GeoAnimatable entities so that no body is tinted twice. Both paths do nothing when
 * the appearance is null or its argb is 0. Both draw with a render type built on the plain white
 * texture, so only the passed color shows.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.BlackFlameClient;
import com.example.immortal_cultivation_mod.forgecompat.RenderColors;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.event.GeoRenderEvent;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class BlackFlameDeathRenderer {
	private static final ResourceLocation WHITE_TEXTURE = new ResourceLocation("textures/misc/white.png");

	private BlackFlameDeathRenderer() {
	}

	/**
	 * Runs after GeckoLib has drawn an entity. The entity must be both a LivingEntity and a
	 * GeoAnimatable, because the reRender call casts it to GeoAnimatable.
	 */
	public static void onGeoEntityPost(GeoRenderEvent.Entity.Post event) {
		Entity entity = event.getEntity();
		if (!(entity instanceof LivingEntity) || !(entity instanceof GeoAnimatable)) {
			return;
		}
		BlackFlameClient.DeathAppearance death = BlackFlameClient.deathAppearance(entity, event.getPartialTick());
		// An argb of 0 is fully transparent, so a second pass would add nothing.
		if (death == null || death.argb() == 0) {
			return;
		}
		GeoEntityRenderer<?> renderer = event.getRenderer();
		VertexConsumer buffer = event.getBufferSource().m_6299_(DARK_BODY);
		// Full-bright packed light so the dark overlay ignores world lighting
		RenderColors.reRender(renderer, event.getModel(), event.getPoseStack(), event.getBufferSource(),
				(GeoAnimatable) entity, DARK_BODY, buffer, event.getPartialTick(),
				15728880, OverlayTexture.f_118083_, death.argb());
	}

	/**
	 * Static fields initialise in text order, so WHITE_TEXTURE is already set when this line runs,
	 * even though the method above reads DARK_BODY.
	 */
	private static final RenderType DARK_BODY =
			RenderType.m_234338_(WHITE_TEXTURE);

	public static final class Layer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
		public Layer(RenderLayerParent<T, M> parent) {
			super(parent);
		}

		/**
		 * Per-frame layer hook for non-GeckoLib living models; it shares the null and zero-color
		 * checks with the GeckoLib path.
		 */
		@Override
		public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity,
				float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
				float netHeadYaw, float headPitch) {
			// GeckoLib entities are handled by onGeoEntityPost
			if (entity instanceof GeoAnimatable) {
				return;
			}
			BlackFlameClient.DeathAppearance death = BlackFlameClient.deathAppearance(entity, partialTicks);
			if (death == null || death.argb() == 0) {
				return;
			}
			// Draws the parent model again with full-bright light, no damage overlay and the death
			// color, on top of the normal body.
			VertexConsumer vertices = buffer.m_6299_(DARK_BODY);
			RenderColors.renderModel(this.m_117386_(), poseStack, vertices, 15728880,
					OverlayTexture.f_118083_, death.argb());
		}
	}
}
