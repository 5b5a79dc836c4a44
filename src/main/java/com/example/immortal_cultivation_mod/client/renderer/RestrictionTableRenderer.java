/*
 * Renders the restriction table block entity as its geo model plus five floating textured sigil
 * quads. The model is drawn inside a push and pop with a half-block offset. Each quad's centre,
 * orientation and texture come from RestrictionTableSigils.sample for its slot and the current
 * time. Corners are then built by vertex from that sampled pose.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.block.RestrictionTableBlockEntity;
import com.example.immortal_cultivation_mod.block.RestrictionTableSigils;
import com.example.immortal_cultivation_mod.client.model.RestrictionTableModel;
import com.example.immortal_cultivation_mod.forgecompat.GeoBlockAdapter;
import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class RestrictionTableRenderer extends GeoBlockAdapter<RestrictionTableBlockEntity> {
	/**
	 * The list keeps the order of ARTWORK, so a textureIndex of i returned by sample picks the
	 * i-th name; a name x becomes textures/gui/restriction/x.png in the mod namespace.
	 */
	private static final List<ResourceLocation> SIGILS = RestrictionTableSigils.ARTWORK.stream()
			.map(name -> new ResourceLocation("immortal_cultivation_mod", "textures/gui/restriction/" + name + ".png"))
			.toList();

	public RestrictionTableRenderer(BlockEntityRendererProvider.Context context) {
		super(new RestrictionTableModel());
	}

	@Override
	public void m_6922_(RestrictionTableBlockEntity animatable, float partialTick, PoseStack poseStack,
			MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
		poseStack.m_85836_();
		// The offset lives only between push and pop around the model, so the sigil quads below
		// are placed in the untranslated block space.
		poseStack.m_85837_(0.5D, 0.0D, -0.5D);
		super.m_6922_(animatable, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
		poseStack.m_85849_();
		// Without a level there is no game time to animate from, so only the model is drawn.
		if (animatable.m_58904_() == null) {
			return;
		}
		// Game time is wrapped to a 24000-tick day before adding partialTick; e.g. time 48010 with
		// partialTick 0.5 gives 10.5.
		double ticks = animatable.m_58904_().m_46467_() % 24000L + partialTick;
		for (int slot = 0; slot < 5; slot++) {
			// The block position, packed to a long, is passed with each slot, so tables at
			// different positions can sample different sigil poses.
			RestrictionTableSigils.Pose pose = RestrictionTableSigils.sample(animatable.m_58899_().m_121878_(), slot, ticks);
			VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_234338_(SIGILS.get(pose.textureIndex())));
			// Corners go (-1,-1), (1,-1), (1,1), (-1,1), with v = 1 on the lower edge so the
			// texture stands upright along the sigil's up vector.
			vertex(consumer, poseStack.m_85850_(), pose, -1, -1, 0.0F, 1.0F);
			vertex(consumer, poseStack.m_85850_(), pose, 1, -1, 1.0F, 1.0F);
			vertex(consumer, poseStack.m_85850_(), pose, 1, 1, 1.0F, 0.0F);
			vertex(consumer, poseStack.m_85850_(), pose, -1, 1, 0.0F, 0.0F);
		}
	}

	/**
	 * Position is center + tangent * (h * 0.19) + up * (v * 0.19), so each sigil is a square 0.38
	 * across; e.g. corner (1,-1) sits 0.19 along tangent and 0.19 against up. Vertices are white,
	 * without overlay, full-bright (15728880) and use the sampled inward normal.
	 */
	private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, RestrictionTableSigils.Pose sigil,
			float horizontal, float vertical, float u, float v) {
		Vec3 position = sigil.center()
				.m_82549_(sigil.tangent().m_82490_(horizontal * 0.19F))
				.m_82549_(sigil.up().m_82490_(vertical * 0.19F));
		Vec3 normal = sigil.inwardNormal();
		VertexCompat.normal(
				VertexCompat.vertex(consumer, pose.m_252922_(), (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
						.m_6122_(255, 255, 255, 255)
						.m_7421_(u, v)
						.m_86008_(OverlayTexture.f_118083_)
						.m_85969_(15728880),
				pose, (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
				.m_5752_();
	}

	/**
	 * The block's unit box grows by 0.6 on each side, to 2.2 across, leaving room for sigils drawn
	 * outside the block.
	 */
	public AABB getRenderBoundingBox(RestrictionTableBlockEntity blockEntity) {
		return new AABB(blockEntity.m_58899_()).m_82400_(0.6D);
	}
}
