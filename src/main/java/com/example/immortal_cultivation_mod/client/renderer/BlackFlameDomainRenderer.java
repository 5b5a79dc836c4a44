/*
 * Draws a black flame domain entity as a see-through dome of colored quads. The dome has two
 * broken sphere shells turning opposite ways, three flat rings near the ground and a circle of
 * flame tongues at the rim. m_7392_ works out the radius and a time value from the tick count plus
 * the partial tick, and passes that time to every helper so all motion is smooth between ticks.
 * Each helper builds four Points per patch and hands them to quad, which writes them through
 * vertex with fixed UVs, full-bright light and an upward normal, so the look comes only from
 * vertex color and alpha. Segment counts grow with radius but are clamped.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.BlackFlameDomainEntity;
import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

public final class BlackFlameDomainRenderer extends EntityRenderer<BlackFlameDomainEntity> {
	private static final ResourceLocation WHITE_TEXTURE = new ResourceLocation("textures/misc/white.png");
	/**
	 * Bounds on the sphere's slices around its axis and stacks from pole to pole;
	 * renderBrokenSphere clamps its radius-based counts into these ranges.
	 */
	private static final int MIN_LONGITUDE_SEGMENTS = 16;
	private static final int MAX_LONGITUDE_SEGMENTS = 36;
	private static final int MIN_LATITUDE_SEGMENTS = 8;
	private static final int MAX_LATITUDE_SEGMENTS = 18;
	private static final RenderType FLAME_RENDER_TYPE = RenderType.m_234338_(WHITE_TEXTURE);

	public BlackFlameDomainRenderer(EntityRendererProvider.Context context) {
		super(context);
		// Shadow radius of zero, so the domain casts no entity shadow.
		this.f_114477_ = 0.0F;
	}

	@Override
	public void m_7392_(BlackFlameDomainEntity domain, float entityYaw, float partialTicks, PoseStack poseStack,
			MultiBufferSource buffer, int packedLight) {
		// The 0.35 floor keeps a drawable shell even when visualRadius returns something smaller,
		// such as zero.
		float radius = Math.max(0.35F, domain.visualRadius(partialTicks));
		float time = domain.f_19797_ + partialTicks;
		// Two slow sines on a 0.94 base swing within 0.94 ± 0.06, that is 0.88 to 1.00, so the
		// outer shell pulses up to its full radius and never past it.
		float breath = 0.94F + Mth.m_14031_(time * 0.21F) * 0.035F
				+ Mth.m_14031_(time * 0.071F) * 0.025F;
		Matrix4f pose = poseStack.m_85850_().m_252922_();
		VertexConsumer flame = buffer.m_6299_(FLAME_RENDER_TYPE);

		// Outer shell: faint, low alpha, turning forward with time, with seed 0 setting its hole
		// pattern.
		renderBrokenSphere(flame, pose, radius * breath, time, 0.120F, 0.009F, 0.220F, 0.200F, 0);
		// Inner shell: radius stays near 0.953 × radius (0.9537 at breath 0.94, 0.953 at 1.0). It
		// turns backward at 0.73 speed and uses seed 3, so its holes don't line up with the outer
		// shell's.
		renderBrokenSphere(flame, pose, radius * (0.965F - breath * 0.012F), -time * 0.73F,
				0.500F, 0.040F, 0.860F, 0.280F, 3);
		// Three flat rings at the rim, middle and centre, each at its own small height and spin
		// rate, with alternating spin directions.
		renderGroundRing(flame, pose, radius * 0.910F, radius * 1.015F, 0.026F, time * 0.020F,
				0.480F, 0.025F, 0.820F, 0.440F);
		renderGroundRing(flame, pose, radius * 0.550F, radius * 0.590F, 0.032F, -time * 0.031F,
				0.220F, 0.010F, 0.380F, 0.200F);
		renderGroundRing(flame, pose, radius * 0.160F, radius * 0.250F, 0.038F, time * 0.046F,
				0.660F, 0.045F, 0.960F, 0.360F);
		renderBoundaryFlames(flame, pose, radius, time);

		// The base renderer gets full-bright light rather than packedLight, matching the emissive
		// look of the quads.
		super.m_7392_(domain, entityYaw, partialTicks, poseStack, buffer, 15728880);
	}

	/**
	 * Theta runs from −π/2 at the bottom pole to π/2 at the top, and phi runs once around. flicker
	 * steps once every 10 ticks. Example: radius 20 gives ceil(16.4)=17 slices and ceil(8.2)=9
	 * stacks; radius 50 gives 41 and 21, clamped to 36 and 18.
	 */
	private static void renderBrokenSphere(VertexConsumer vertices, Matrix4f pose, float radius,
			float time, float red, float green, float blue, float alpha, int seed) {
		int flicker = Mth.m_14143_(time * 0.10F);
		int vertical = Mth.m_14045_(Mth.m_14167_(radius * 0.82F),
				MIN_LONGITUDE_SEGMENTS, MAX_LONGITUDE_SEGMENTS);
		int horizontal = Mth.m_14045_(Mth.m_14167_(radius * 0.41F),
				MIN_LATITUDE_SEGMENTS, MAX_LATITUDE_SEGMENTS);

		for (int stack = 0; stack < horizontal; stack++) {
			float ratio0 = stack / (float) horizontal;
			float ratio1 = (stack + 1) / (float) horizontal;
			float theta0 = -1.5707964F + 3.1415927F * ratio0;
			float theta1 = -1.5707964F + 3.1415927F * ratio1;

			for (int slice = 0; slice < vertical; slice++) {
				// Leave a shifting pattern of missing fragments in the shell
				int hole = Math.floorMod(slice * 11 + stack * 17 + flicker + seed, 17);
				if (hole == 0 || hole == 5 || hole == 11 || hole == 16) {
					continue;
				}
				// Adds a slow drift of 0.0035 radians per tick, so the whole shell turns.
				float phi0 = 6.2831855F * slice / vertical + time * 0.0035F;
				float phi1 = 6.2831855F * (slice + 1) / vertical + time * 0.0035F;
				// A ±1.2% radius ripple. p10 and p11 use the wave for slice+1, which equals the
				// next slice's wave0 in the same stack, so neighbouring patches in a ring meet
				// edge to edge.
				float wave0 = 1.0F + Mth.m_14031_(slice * 1.7F + stack * 0.8F + time * 0.11F) * 0.012F;
				float wave1 = 1.0F + Mth.m_14031_((slice + 1) * 1.7F + stack * 0.8F + time * 0.11F) * 0.012F;

				Point p00 = spherePoint(radius * wave0, theta0, phi0);
				Point p10 = spherePoint(radius * wave1, theta0, phi1);
				Point p11 = spherePoint(radius * wave1, theta1, phi1);
				Point p01 = spherePoint(radius * wave0, theta1, phi0);
				// Alpha multiplier between 0.52 and 1.0, flickering each patch on its own phase.
				float tongue = 0.76F + 0.24F * Mth.m_14031_(
						time * 0.19F + slice * 0.83F - stack * 0.57F);
				quad(vertices, pose, p00, p10, p11, p01, red, green, blue, alpha * tongue);
			}
		}
	}

	/**
	 * The ring radius is cos(theta)·radius and the height is sin(theta)·radius, so theta −π/2
	 * gives the bottom pole (0, −radius, 0).
	 */
	private static Point spherePoint(float radius, float theta, float phi) {
		float ring = Mth.m_14089_(theta) * radius;
		return new Point(Mth.m_14089_(phi) * ring, Mth.m_14031_(theta) * radius,
				Mth.m_14031_(phi) * ring);
	}

	private static void renderGroundRing(VertexConsumer vertices, Matrix4f pose, float inner,
			float outer, float y, float spin, float red, float green, float blue, float alpha) {
		// One segment per 0.8 blocks of outer radius, within 36 to 72; for example, outer 40 gives
		// ceil(50)=50 segments.
		int segments = Mth.m_14045_(Mth.m_14167_(outer * 1.25F), 36, 72);
		for (int i = 0; i < segments; i++) {
			// Skip one segment in every eleven to leave rotating gaps
			int gap = Math.floorMod(i + Mth.m_14143_(spin * 7.0F), 11);
			if (gap == 3) {
				continue;
			}
			float a0 = 6.2831855F * i / segments + spin;
			float a1 = 6.2831855F * (i + 1) / segments + spin;
			Point p00 = new Point(Mth.m_14089_(a0) * inner, y, Mth.m_14031_(a0) * inner);
			Point p10 = new Point(Mth.m_14089_(a0) * outer, y, Mth.m_14031_(a0) * outer);
			Point p11 = new Point(Mth.m_14089_(a1) * outer, y, Mth.m_14031_(a1) * outer);
			Point p01 = new Point(Mth.m_14089_(a1) * inner, y, Mth.m_14031_(a1) * inner);
			quad(vertices, pose, p00, p10, p11, p01, red, green, blue, alpha);
		}
	}

	private static void renderBoundaryFlames(VertexConsumer vertices, Matrix4f pose, float radius,
			float time) {
		// About one tongue per 1.09 blocks of radius, within 12 to 44; radius 20 gives
		// ceil(18.4)=19.
		int count = Mth.m_14045_(Mth.m_14167_(radius * 0.92F), 12, 44);
		for (int i = 0; i < count; i++) {
			// Evenly spaced angles, each jittered by up to ±0.10 radians over time so the tongues
			// don't look regular.
			float angle = 6.2831855F * i / count
					+ Mth.m_14031_(time * 0.018F + i * 1.31F) * 0.10F;
			// rise lies in 0 to 1, and sets each tongue's height, lean and alpha.
			float rise = 0.5F + 0.5F * Mth.m_14031_(time * 0.24F + i * 2.17F);
			// The base height is clamped to 0.42–1.85 and scaled by 0.68–1.30. Width is clamped to
			// 0.12–0.68, so tongues keep a usable size at both extreme radii.
			float height = Mth.m_14036_(radius * 0.055F, 0.42F, 1.85F) * (0.68F + rise * 0.62F);
			float width = Mth.m_14036_(radius * 0.022F, 0.12F, 0.68F);
			float base = radius * (0.910F + Mth.m_14031_(i * 3.19F + time * 0.07F) * 0.025F);
			// (tx, tz) is the unit tangent along the rim, and (rx, rz) is the unit radial
			// direction pointing outward.
			float tx = -Mth.m_14031_(angle);
			float tz = Mth.m_14089_(angle);
			float rx = Mth.m_14089_(angle);
			float rz = Mth.m_14031_(angle);

			Point b0 = new Point(rx * base - tx * width, 0.030F, rz * base - tz * width);
			Point b1 = new Point(rx * base + tx * width, 0.030F, rz * base + tz * width);
			// The tip is pulled inward by 0.6 to 1.4 widths, so the tongues lean toward the centre
			// as they rise.
			float tip = base - width * (0.60F + rise * 0.80F);
			Point t1 = new Point(rx * tip + tx * width * 0.10F, height * 0.93F,
					rz * tip + tz * width * 0.10F);
			Point t0 = new Point(rx * tip - tx * width * 0.10F, height,
					rz * tip - tz * width * 0.10F);
			float alpha = 0.340F + rise * 0.220F;
			quad(vertices, pose, b0, b1, t1, t0, 0.580F, 0.025F, 0.930F, alpha);

			// Second, darker core drawn as a triangle: hotTip fills both top corners, so the quad
			// folds to three distinct points.
			Point hotInner = new Point(rx * (base - width), 0.035F, rz * (base - width));
			Point hotOuter = new Point(rx * (base + width), 0.035F, rz * (base + width));
			Point hotTip = new Point(rx * tip, height * 0.91F, rz * tip);
			quad(vertices, pose, hotInner, hotOuter, hotTip, hotTip,
					0.180F, 0.006F, 0.300F, alpha * 0.74F);
		}
	}

	/**
	 * Corners go around the patch in order (p00, p10, p11, p01), and the UVs span the whole
	 * texture. The callers order their Points to match.
	 */
	private static void quad(VertexConsumer vertices, Matrix4f pose, Point p00, Point p10,
			Point p11, Point p01, float red, float green, float blue, float alpha) {
		vertex(vertices, pose, p00, 0.0F, 0.0F, red, green, blue, alpha);
		vertex(vertices, pose, p10, 1.0F, 0.0F, red, green, blue, alpha);
		vertex(vertices, pose, p11, 1.0F, 1.0F, red, green, blue, alpha);
		vertex(vertices, pose, p01, 0.0F, 1.0F, red, green, blue, alpha);
	}

	/**
	 * Attributes are written in the order position, color, UV, overlay, light, normal, then the
	 * vertex is ended. The normal always points straight up.
	 */
	private static void vertex(VertexConsumer vertices, Matrix4f pose, Point point, float u,
			float v, float red, float green, float blue, float alpha) {
		VertexCompat.normal(
				VertexCompat.vertex(vertices, pose, point.x, point.y, point.z)
						.m_85950_(red, green, blue, alpha)
						.m_7421_(u, v)
						.m_86008_(OverlayTexture.f_118083_)
						.m_85969_(15728880),
				0.0F, 1.0F, 0.0F
		).m_5752_();
	}

	@Override
	public ResourceLocation m_5478_(BlackFlameDomainEntity entity) {
		return WHITE_TEXTURE;
	}

	/**
	 * Immutable local-space point, turned into world space only in vertex through the pose matrix.
	 */
	private record Point(float x, float y, float z) {
	}
}
