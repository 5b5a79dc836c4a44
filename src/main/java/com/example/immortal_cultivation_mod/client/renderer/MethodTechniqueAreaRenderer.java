/*
 * Draws the client-side visuals for a spell-area entity, where the entity's kind picks one effect
 * builder and any other kind draws nothing of its own. Each frame the main render method turns the
 * entity's tick count plus partial ticks into an age and an end-of-life fade, then dispatches on
 * the kind. The builders mix two kinds of output: item models placed, turned and scaled through
 * renderVerticalModel and renderModel, and flat glowing quads written straight into a buffer bound
 * to WHITE_TEXTURE through glowVertex. Animation follows age: most elements ramp in with ratios
 * bounded to 0..1 and are multiplied by the end fade.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.MethodTechniqueAreaEntity;
import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import org.joml.Matrix4f;

/**
 * Holds no per-entity state; every helper is static and takes the PoseStack and buffer as
 * arguments, so each call draws in whatever pose is current when it runs.
 */
public final class MethodTechniqueAreaRenderer extends EntityRenderer<MethodTechniqueAreaEntity> {
	/**
	 * Every quad helper binds this texture through its render type, so the look of the quads comes
	 * from per-vertex colour and alpha.
	 */
	private static final ResourceLocation WHITE_TEXTURE = new ResourceLocation("minecraft", "textures/misc/white.png");

	public MethodTechniqueAreaRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.f_114477_ = 0.0F;
	}

	/**
	 * Age is in fractional ticks so motion is smooth between ticks; HANYUAN_DOMAIN fades over its
	 * last 22 ticks and every other kind over its last 10, which lines up with the 22-tick closing
	 * ring drawn in renderHanyuan.
	 */
	@Override
	public void m_7392_(MethodTechniqueAreaEntity entity, float yaw, float partialTicks, PoseStack poseStack,
			MultiBufferSource buffer, int packedLight) {
		float age = entity.f_19797_ + partialTicks;
		float end = endFade(age, entity.visualDuration(), entity.kind() == MethodTechniqueAreaEntity.Kind.HANYUAN_DOMAIN ? 22.0F : 10.0F);
		switch (entity.kind()) {
			case JINYAN_SPIKES -> renderJinyan(entity, age, end, poseStack, buffer);
			case XUANYUE_WALL -> renderWall(entity, age, end, poseStack, buffer);
			case SHANSUO_DOMAIN -> renderShansuo(entity, age, end, poseStack, buffer);
			case WANFENG_BURIAL -> renderWanfeng(entity, age, end, poseStack, buffer);
			case CANGYUAN_FLOOD -> renderFlood(entity, age, end, poseStack, buffer);
			case HANYUAN_DOMAIN -> renderHanyuan(entity, age, end, poseStack, buffer);
			case CHANGQING_GROWTH -> renderChangqingGrowth(age, end, poseStack, buffer);
			case CHANGQING_VINES -> renderChangqingVines(age, end, poseStack, buffer);
			default -> {
			}
		}
		// The base renderer runs after the effect geometry, with the same arguments.
		super.m_7392_(entity, yaw, partialTicks, poseStack, buffer, packedLight);
	}

	/**
	 * Ground circle, spinning ring and spokes that come in over 6 ticks, plus 14 blade models that
	 * rise one after another.
	 */
	private static void renderJinyan(MethodTechniqueAreaEntity entity, float age, float end, PoseStack poseStack, MultiBufferSource buffer) {
		float ringBirth = Mth.m_14036_(age / 6.0F, 0.0F, 1.0F) * end;
		renderDisc(poseStack, buffer, 4.25F, 0.018F, 0.12F, 0.065F, 0.015F, 0.14F * ringBirth, 64);
		renderRing(poseStack, buffer, 3.85F, 4.18F, 0.028F, 1.0F, 0.69F, 0.12F, 0.58F * ringBirth, 64, age * 1.7F);
		renderRadials(poseStack, buffer, 0.35F, 3.75F, 0.032F, 0.045F, 14, age * 0.33F, 1.0F, 0.72F, 0.18F, 0.48F * ringBirth);
		for (int index = 0; index < 14; index++) {
			// Each blade starts 0.62 ticks after the previous one and takes 4 ticks to rise, so
			// index 13 starts at 8.06 and is fully up at 12.06; blades whose rise is 0.01 or less
			// are skipped.
			float rise = Mth.m_14036_((age - index * 0.62F) / 4.0F, 0.0F, 1.0F) * end;
			if (rise <= 0.01F) {
				continue;
			}
			// Golden-angle spacing in radians spreads the blades without lining them up; radius
			// cycles through five values from 0.8 to 3.68, for example index 7 gives 0.8 + 2 *
			// 0.72 = 2.24.
			float angle = index * 2.39996F;
			float radius = 0.8F + ((index % 5) * 0.72F);
			float scale = (0.72F + ((index % 3) * 0.16F)) * rise;
			// The angle is converted to degrees for yaw, lean alternates between -8 and 8, and
			// each blade gets its own seed 2300 + index.
			renderVerticalModel(
					new ItemStack((ItemLike) ModItems.SPELL_MODEL_METAL_BLADE.get()),
					entity,
					poseStack,
					buffer,
					Mth.m_14089_(angle) * radius,
					-0.38F + rise * 0.75F,
					Mth.m_14031_(angle) * radius,
					angle * 57.295776F,
					(index & 1) == 0 ? -8.0F : 8.0F,
					scale,
					2300 + index
			);
		}
	}

	private static void renderWall(MethodTechniqueAreaEntity entity, float age, float end, PoseStack poseStack, MultiBufferSource buffer) {
		// Power is rounded and floored at zero; power 2 gives 9 spears across the front and 2
		// wings, each wing holding 4 spears.
		int power = Math.max(0, Math.round(entity.power()));
		int columns = 5 + power * 2;
		int wings = power;
		float wallDepth = 0.58F;
		float rise = Mth.m_14036_(age / 12.0F, 0.0F, 1.0F) * end;

		// The wall and its veins are built in a pose turned by the entity's negative Y rotation so
		// they follow its heading; the pose is restored before the ground ring, which is round and
		// needs no turn.
		poseStack.m_85836_();
		poseStack.m_252781_(Axis.f_252436_.m_252977_(-entity.m_146908_()));
		renderWallVeins(poseStack, buffer, columns * 0.52F, 4.0F + power, age, rise, power);

		for (int index = 0; index < columns; index++) {
			// Columns emerge from the centre outward: with 9 columns the middle one, index 4,
			// starts at once and the two edge ones wait 4 * 0.80 = 3.2 ticks.
			float delay = Math.abs(index - (columns - 1) * 0.5F) * 0.80F;
			float scale = Mth.m_14036_((age - delay) / 7.0F, 0.0F, 1.0F) * end;
			if (scale <= 0.01F) {
				continue;
			}
			// Centres the row on zero, so 9 columns run from x = -4 to 4, one block apart.
			float x = index - (columns - 1) * 0.5F;
			renderVerticalModel(
					new ItemStack((ItemLike) ModItems.SPELL_MODEL_EARTH_SPEAR.get()),
					entity,
					poseStack,
					buffer,
					x,
					-1.05F + scale * 1.12F,
					-wallDepth,
					index * 23.0F,
					(index % 3 - 1) * 5.0F,
					(1.25F + ((index % 3) * 0.14F)) * scale,
					1800 + index
			);
		}

		// Side wings only appear from realm 1 upwards.
		if (wings >= 1) {
			// Side -1 and 1 mirror each wing to one end of the wall; sideX is half the column
			// count, ±4.5 for 9 columns, so a wing starts half a block past the last front spear.
			for (int side : new int[]{-1, 1}) {
				float sideX = side * columns * 0.5F;
				renderWallSideVeins(poseStack, buffer, sideX, side, wings + 2, 3.0F + power, age, rise, power);
				for (int index = 1; index <= wings + 2; index++) {
					// Wing spears start after the front row and later the further back they are;
					// each sits one block deeper at z = -index and is turned ±90 degrees to face
					// sideways.
					float delay = columns * 0.38F + index * 0.95F;
					float scale = Mth.m_14036_((age - delay) / 7.0F, 0.0F, 1.0F) * end;
					if (scale <= 0.01F) {
						continue;
					}
					renderVerticalModel(
							new ItemStack((ItemLike) ModItems.SPELL_MODEL_EARTH_SPEAR.get()),
							entity,
							poseStack,
							buffer,
							sideX,
							-0.98F + scale * 1.06F,
							-index,
							side > 0 ? 90.0F : -90.0F,
							(index % 3 - 1) * 5.0F,
							(1.18F + ((index % 2) * 0.16F)) * scale,
							1900 + side * 50 + index
					);
				}
			}
		}

		poseStack.m_85849_();
		// The ground ring widens with rise while its alpha drops to zero over the first 18 ticks,
		// so it shows only as a brief pulse.
		renderRing(poseStack, buffer, 0.50F + rise * 2.80F, 0.80F + rise * 3.20F, 0.035F, 0.78F, 0.48F, 0.08F, 0.38F * (1.0F - Mth.m_14036_(age / 18.0F, 0.0F, 1.0F)) * end, 56, 0.0F);
	}

	private static void renderShansuo(MethodTechniqueAreaEntity entity, float age, float end, PoseStack poseStack, MultiBufferSource buffer) {
		// Radius grows 1.5 for each unit of power above 1, so power 3 gives 6 + 2 * 1.5 = 9, while
		// power at or below 1 keeps 6.
		float radius = 6.0F + Math.max(0.0F, entity.power() - 1.0F) * 1.5F;
		float birth = Mth.m_14036_(age / 8.0F, 0.0F, 1.0F) * end;

		renderDisc(poseStack, buffer, radius, 0.014F, 0.10F, 0.055F, 0.012F, 0.18F * birth, 80);
		// Four concentric rings at 30%, 52%, 74% and 96% of the radius, alternating spin direction
		// and a little dimmer toward the outside.
		for (int layer = 0; layer < 4; layer++) {
			float layerRadius = radius * (0.30F + layer * 0.22F);
			renderRing(poseStack, buffer, layerRadius - 0.08F, layerRadius, 0.025F, 0.82F, 0.54F, 0.10F, (0.34F - layer * 0.035F) * birth, 72, age * (layer % 2 == 0 ? 0.45F : -0.38F));
		}
		renderRadials(poseStack, buffer, 0.45F, radius * 0.92F, 0.030F, 0.07F, 16, -age * 0.18F, 0.70F, 0.42F, 0.08F, 0.34F * birth);
		for (int band = 0; band < 4; band++) {
			// The fractional part of a slowly growing value gives a sawtooth in 0..1 with a period
			// near 28.6 ticks, and each band is offset by a quarter cycle; y sweeps from 6.85 down
			// to 0.35 and then jumps back, with alpha brightest near the ground.
			float phase = Mth.m_14187_(age * 0.035F + band * 0.25F);
			float y = 6.50F * (1.0F - phase) + 0.35F;
			float bandRadius = radius * (0.78F - band * 0.055F);
			renderRing(poseStack, buffer, bandRadius - 0.13F, bandRadius, y, 0.88F, 0.62F, 0.16F, 0.25F * birth * (0.45F + phase * 0.55F), 80, age * (band % 2 == 0 ? 0.80F : -0.65F));
		}
		// Low translucent wall around the edge; the phase passed here is in radians, while
		// renderRing takes its rotation in degrees.
		renderCylinder(poseStack, buffer, radius * 0.96F, 3.40F, 0.42F, 0.24F, 0.05F, 0.055F * birth, 72, age * 0.01F);
	}

	private static void renderWanfeng(MethodTechniqueAreaEntity entity, float age, float end, PoseStack poseStack, MultiBufferSource buffer) {
		// Scripted in ticks: markings fade in over 0 to 14, mountains rise from tick 10, metal
		// blooms show from 36 to 116, everything slides inward during 88 to 104, and the models
		// shrink away during 106 to 124.
		float warning = Mth.m_14036_(age / 14.0F, 0.0F, 1.0F) * end;
		// collapse and settle follow absolute age and are not multiplied by end; models still fade
		// with end through rise or metalRise.
		float collapse = Mth.m_14036_((age - 88.0F) / 16.0F, 0.0F, 1.0F);
		float settle = 1.0F - Mth.m_14036_((age - 106.0F) / 18.0F, 0.0F, 1.0F);
		renderDisc(poseStack, buffer, 15.0F, 0.014F, 0.055F, 0.035F, 0.018F, 0.15F * warning, 96);
		renderRing(poseStack, buffer, 14.35F, 14.90F, 0.027F, 0.78F, 0.48F, 0.08F, 0.68F * warning, 96, age * 0.45F);
		renderRadials(poseStack, buffer, 0.55F, 14.10F, 0.031F, 0.075F, 24, age * 0.16F, 0.92F, 0.57F, 0.09F, 0.50F * warning);
		// Three rune rings are drawn only before tick 14, growing in alpha with pull and drifting
		// outward by up to 0.90.
		if (age < 14.0F) {
			float pull = Mth.m_14036_(age / 14.0F, 0.0F, 1.0F);
			for (int rune = 0; rune < 3; rune++) {
				float runeRadius = 3.50F + rune * 4.65F + pull * 0.90F;
				renderRing(poseStack, buffer, runeRadius - 0.055F, runeRadius, 0.038F, 0.78F, 0.45F, 0.07F, (0.24F + rune * 0.06F) * pull, 72, rune % 2 == 0 ? age * 0.18F : -age * 0.14F);
			}
		}
		for (int index = 0; index < 18; index++) {
			float rise = Mth.m_14036_((age - 10.0F - index * 0.72F) / 9.0F, 0.0F, 1.0F) * end;
			if (rise <= 0.01F) {
				continue;
			}
			// Eighteen mountains are evenly spaced and odd indices sit 1.45 further out;
			// movingRadius goes from that radius toward a small inner one as collapse runs 0 to 1,
			// so index 0 moves from 11.8 to 0.85.
			float angle = 6.2831855F * index / 18.0F;
			float radius = 11.8F + (index & 1) * 1.45F;
			float movingRadius = Mth.m_14179_(collapse, radius, 0.85F + (index % 3) * 0.22F);
			// Collapse adds up to 67 degrees of lean on top of a base of -6.5, 0 or 6.5 chosen by
			// index % 3.
			float topple = (index % 3 - 1) * 6.5F + collapse * 67.0F;
			// Model and base scale both cycle by index % 3, so neighbouring mountains differ.
			ItemStack mountain = switch (index % 3) {
				case 0 -> new ItemStack((ItemLike) ModItems.SPELL_MODEL_MOUNTAIN_PILLAR.get());
				case 1 -> new ItemStack((ItemLike) ModItems.SPELL_MODEL_MOUNTAIN_CLIFF.get());
				default -> new ItemStack((ItemLike) ModItems.SPELL_MODEL_MOUNTAIN_SPIRE.get());
			};
			float baseScale = switch (index % 3) {
				case 0 -> 1.82F;
				case 1 -> 1.68F;
				default -> 1.74F;
			};
			renderVerticalModel(
					mountain,
					entity,
					poseStack,
					buffer,
					Mth.m_14089_(angle) * movingRadius,
					-1.35F + rise * 1.55F - collapse * 0.42F,
					Mth.m_14031_(angle) * movingRadius,
					-angle * 57.295776F + collapse * (index % 2 == 0 ? 12.0F : -12.0F),
					topple,
					baseScale * rise * settle,
					4100 + index
			);
		}
		// The 54 blooms ride on metalRise, which ramps in from tick 36 and is cut by settle; each
		// starts 0.22 ticks after the previous, the last at 39 + 53 * 0.22 = 50.66.
		if (age >= 36.0F && age < 116.0F) {
			float metalRise = Mth.m_14036_((age - 36.0F) / 8.0F, 0.0F, 1.0F) * settle * end;
			for (int index = 0; index < 54; index++) {
				float rise = Mth.m_14036_((age - 39.0F - index * 0.22F) / 5.0F, 0.0F, 1.0F) * metalRise;
				if (rise <= 0.01F) {
					continue;
				}
				float angle = 6.2831855F * index / 54.0F + (index % 3) * 0.075F;
				// Radius cycles through nine rings from 2.20 to 13.56 and height through five
				// levels from 0.30 to 3.58, both by index, before collapse pulls them inward and
				// raises them by up to 0.45.
				float radius = 2.20F + (index % 9) * 1.42F;
				float movingRadius = Mth.m_14179_(collapse, radius, 0.25F + (index % 4) * 0.13F);
				float height = 0.30F + (index % 5) * 0.82F + collapse * 0.45F;
				renderVerticalModel(
						new ItemStack((ItemLike) ModItems.SPELL_MODEL_WANFENG_METAL_BLOOM.get()),
						entity,
						poseStack,
						buffer,
						Mth.m_14089_(angle) * movingRadius,
						height,
						Mth.m_14031_(angle) * movingRadius,
						-angle * 57.295776F + 90.0F + collapse * index * 13.0F,
						28.0F + (index % 4) * 9.0F + collapse * 18.0F,
						(0.66F + (index % 4) * 0.08F) * rise,
						4700 + index
				);
			}
		}
		// A crack ring shrinks from radius 14.85 to 0.55 as collapse advances, fading to nothing
		// as it closes.
		if (age >= 88.0F) {
			float crackRadius = Mth.m_14179_(collapse, 14.85F, 0.55F);
			renderRing(poseStack, buffer, Math.max(0.0F, crackRadius - 0.34F), crackRadius, 0.060F, 0.92F, 0.62F, 0.16F, 0.82F * (1.0F - collapse) * end, 96, -age * 0.80F);
		}
		// The central tower grows over ticks 101 to 104 and fades over 106 to 112, so this window
		// covers its whole visible span.
		if (age >= 101.0F && age <= 112.0F) {
			float towerRise = Mth.m_14036_((age - 101.0F) / 3.0F, 0.0F, 1.0F);
			float towerFade = 1.0F - Mth.m_14036_((age - 106.0F) / 6.0F, 0.0F, 1.0F);
			renderVerticalModel(new ItemStack((ItemLike) ModItems.SPELL_MODEL_WANFENG_METAL_BLOOM.get()), entity, poseStack, buffer, 0.0F, -0.25F + towerRise * 1.40F, 0.0F, age * 8.0F, 0.0F, 4.20F * towerRise * towerFade, 5250);
			renderRing(poseStack, buffer, 0.20F, 2.80F * towerRise, 0.09F, 1.0F, 0.78F, 0.25F, 0.78F * towerFade, 72, age * 2.0F);
		}
	}

	private static void renderFlood(MethodTechniqueAreaEntity entity, float age, float end, PoseStack poseStack, MultiBufferSource buffer) {
		float ready = Mth.m_14036_(age / 4.0F, 0.0F, 1.0F) * end;
		// Power is bounded to 0..1 here, so the wave's width scale tops out at 6.45 + 0.75 = 7.2
		// however large power is.
		float power = Mth.m_14036_(entity.power(), 0.0F, 1.0F);
		// The wave model is turned to the entity's heading, moved 0.22 forward and 0.12 down, then
		// stretched unevenly; its height is multiplied by ready, so it grows up from flat over 4
		// ticks.
		poseStack.m_85836_();
		poseStack.m_252781_(Axis.f_252436_.m_252977_(-entity.m_146908_()));
		poseStack.m_85837_(0.0, -0.12, 0.22);
		poseStack.m_85841_(6.45F + power * 0.75F, (3.75F + power * 0.85F) * ready, 3.25F + power * 0.42F);
		// Drawn through renderModel directly, so it skips the upright turn and uniform scale that
		// renderVerticalModel applies.
		renderModel(new ItemStack((ItemLike) ModItems.SPELL_MODEL_WAVE.get()), entity, poseStack, buffer, 6100);
		poseStack.m_85849_();

		// A second pose with only the heading turn, so the water sheet and bands are not stretched
		// by the wave's scale.
		poseStack.m_85836_();
		poseStack.m_252781_(Axis.f_252436_.m_252977_(-entity.m_146908_()));
		renderWaterSheet(poseStack, buffer, 4.70F + power, 3.40F, 0.06F, 0.34F, 0.72F, 0.30F * ready);
		// Three bands step up 0.38 in height and 0.18 forward, each dimmer than the one below.
		for (int layer = 0; layer < 3; layer++) {
			float height = 2.90F + layer * 0.38F;
			renderHorizontalBand(poseStack, buffer, 4.60F + power * 0.55F, -0.20F + layer * 0.18F, height, 0.78F, 0.94F, 1.0F, (0.25F - layer * 0.045F) * ready);
		}
		poseStack.m_85849_();
	}

	private static void renderHanyuan(MethodTechniqueAreaEntity entity, float age, float end, PoseStack poseStack, MultiBufferSource buffer) {
		// Radius grows linearly to 40 over 16 ticks, so age 8 gives 20; the disc keeps at least
		// 0.2 so it is still drawn at age 0.
		float expand = age < 16.0F ? age / 16.0F : 1.0F;
		float radius = 40.0F * Mth.m_14036_(expand, 0.0F, 1.0F);
		float rise = Mth.m_14036_(age / 8.0F, 0.0F, 1.0F) * end;

		renderDisc(poseStack, buffer, Math.max(0.2F, radius), 0.012F, 0.012F, 0.065F, 0.14F, 0.12F * rise, 112);
		renderRing(poseStack, buffer, Math.max(0.0F, radius - 1.0F), radius, 0.028F, 0.62F, 0.92F, 1.0F, 0.74F * rise, 112, age * 0.42F);
		// Inner rings, spokes, edge wall and 18 ice spikes appear only from tick 14 and use end
		// directly, so they show at full strength at once instead of ramping.
		if (age >= 14.0F) {
			renderRing(poseStack, buffer, 10.5F, 12.0F, 0.022F, 0.04F, 0.18F, 0.42F, 0.34F * end, 88, -age * 0.12F);
			renderRing(poseStack, buffer, 21.0F, 22.2F, 0.024F, 0.07F, 0.30F, 0.62F, 0.27F * end, 104, age * 0.10F);
			renderRadials(poseStack, buffer, 2.0F, 38.0F, 0.026F, 0.075F, 24, age * 0.035F, 0.16F, 0.52F, 0.86F, 0.24F * end);
			renderCylinder(poseStack, buffer, 39.5F, 1.25F, 0.52F, 0.86F, 1.0F, 0.042F * end, 112, -age * 0.002F);
			for (int index = 0; index < 18; index++) {
				float angle = 6.2831855F * index / 18.0F;
				// Spikes sit at radius 38.25, 39 or 39.75 by index % 3, and scale cycles from 1.80
				// to 3.36 by index % 4; scale also sets y, so larger spikes sit higher.
				float spikeRadius = 39.0F + (index % 3 - 1) * 0.75F;
				float scale = 1.80F + (index % 4) * 0.52F;
				renderVerticalModel(new ItemStack((ItemLike) ModItems.SPELL_MODEL_ICE_SPIKE.get()), entity, poseStack, buffer, Mth.m_14089_(angle) * spikeRadius, scale * 0.22F, Mth.m_14031_(angle) * spikeRadius, angle * 57.295776F, (index % 3 - 1) * 7.0F, scale * end, 7200 + index);
			}
		}
		// During the last 22 ticks retreat falls from 1 to 0, pulling a ring from radius 40 to the
		// centre; its alpha 0.72 * (1 - |retreat - 0.5|) * 1.4 is 0.504 at either end, peaks near
		// 1.008 at the midpoint, and is not multiplied by end.
		if (age >= entity.visualDuration() - 22.0F) {
			float closeAge = entity.visualDuration() - age;
			float retreat = Mth.m_14036_(closeAge / 22.0F, 0.0F, 1.0F);
			float closeRadius = 40.0F * retreat;
			renderRing(poseStack, buffer, Math.max(0.0F, closeRadius - 0.85F), closeRadius, 0.055F, 0.72F, 0.94F, 1.0F, 0.72F * (1.0F - Math.abs(retreat - 0.5F)) * 1.4F, 112, -age * 0.80F);
		}
	}

	/**
	 * Uses no entity data; breathe swings between 0.72 and 1.0 and scales the ring alpha.
	 */
	private static void renderChangqingGrowth(float age, float end, PoseStack poseStack, MultiBufferSource buffer) {
		float rise = Mth.m_14036_(age / 10.0F, 0.0F, 1.0F) * end;
		float breathe = 0.86F + Mth.m_14031_(age * 0.075F) * 0.14F;
		renderDisc(poseStack, buffer, 9.0F, 0.014F, 0.025F, 0.22F, 0.055F, 0.095F * rise, 88);
		for (int ring = 0; ring < 3; ring++) {
			// Three rings near 3.10, 5.85 and 8.60 wobble by up to 0.22 at their own rates; the
			// middle ring takes a different colour from the two green ones.
			float radius = 3.10F + ring * 2.75F + Mth.m_14031_(age * (0.025F + ring * 0.006F) + ring * 1.8F) * 0.22F;
			renderRing(poseStack, buffer, radius - 0.07F, radius, 0.025F + ring * 0.003F, ring == 1 ? 0.92F : 0.17F, ring == 1 ? 0.70F : 0.76F, ring == 1 ? 0.18F : 0.22F, (0.25F - ring * 0.025F) * rise * breathe, 80, ring % 2 == 0 ? age * 0.16F : -age * 0.11F);
		}
		renderRadials(poseStack, buffer, 0.45F, 8.55F, 0.031F, 0.026F, 18, age * 0.045F, 0.35F, 0.90F, 0.28F, 0.24F * rise);
		renderCylinder(poseStack, buffer, 8.90F, 1.15F, 0.30F, 0.90F, 0.32F, 0.035F * rise, 88, age * 0.0015F);
	}

	private static void renderChangqingVines(float age, float end, PoseStack poseStack, MultiBufferSource buffer) {
		float ension = Mth.m_14036_(age / 6.0F, 0.0F, 1.0F) * end;
		// The outer ring tightens from 4.65 to 4.0 over the first 40 ticks.
		float outer = 4.65F - Mth.m_14036_(age / 40.0F, 0.0F, 1.0F) * 0.65F;
		renderDisc(poseStack, buffer, 5.0F, 0.016F, 0.018F, 0.16F, 0.035F, 0.11F * ension, 72);
		renderRing(poseStack, buffer, outer - 0.13F, outer, 0.038F, 0.24F, 0.84F, 0.22F, 0.48F * ension, 72, -age * 0.62F);
		renderRing(poseStack, buffer, 2.40F, 2.48F, 0.045F, 0.94F, 0.71F, 0.18F, 0.31F * ension, 56, age * 0.38F);
		renderRadials(poseStack, buffer, 0.32F, 4.70F, 0.035F, 0.045F, 12, -age * 0.21F, 0.14F, 0.64F, 0.16F, 0.38F * ension);
	}

	/**
	 * Returns 1 until the last fadeTicks of the duration, then falls linearly to 0; with duration
	 * 100 and fade 10 it gives 0.5 at age 95 and 0 from age 100 on.
	 */
	private static float endFade(float age, int duration, float fadeTicks) {
		if (age < duration - fadeTicks) {
			return 1.0F;
		}
		return 1.0F - Mth.m_14036_((age - (duration - fadeTicks)) / fadeTicks, 0.0F, 1.0F);
	}

	/**
	 * Transforms run in order: translate, yaw, lean, a fixed -90 degree turn, then uniform scale,
	 * all inside a pushed pose that is popped after, so the caller's pose is unchanged; a scale of
	 * 0.01 or less draws nothing.
	 */
	private static void renderVerticalModel(ItemStack stack, MethodTechniqueAreaEntity entity, PoseStack poseStack, MultiBufferSource buffer, float x, float y, float z, float yaw, float lean, float scale, int seed) {
		if (scale <= 0.01F) {
			return;
		}
		poseStack.m_85836_();
		poseStack.m_252880_(x, y, z);
		poseStack.m_252781_(Axis.f_252436_.m_252977_(yaw));
		poseStack.m_252781_(Axis.f_252403_.m_252977_(lean));
		poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
		poseStack.m_85841_(scale, scale, scale);
		renderModel(stack, entity, poseStack, buffer, seed);
		poseStack.m_85849_();
	}

	/**
	 * Renders the stack in FIXED display context with a constant packed light instead of the
	 * entity's packedLight; adding seed to a value from the entity gives each copy its own seed.
	 */
	private static void renderModel(ItemStack stack, MethodTechniqueAreaEntity entity, PoseStack poseStack, MultiBufferSource buffer, int seed) {
		Minecraft.m_91087_().m_91291_().m_269128_(stack, ItemDisplayContext.FIXED, 0x00F000F0, OverlayTexture.f_118083_, poseStack, buffer, entity.m_9236_(), entity.m_19879_() + seed);
	}

	/**
	 * Draws vertical strands evenly across the wall front at z = -0.66, 7 + 2 * power of them, dim
	 * at the bottom and brighter at the top, where they sway sideways by up to 0.28; then
	 * horizontal bands at each whole number below height, so height 5 gives bands at 1 to 4.
	 */
	private static void renderWallVeins(PoseStack poseStack, MultiBufferSource buffer, float halfWidth, float height, float age, float alpha, int power) {
		Matrix4f matrix = poseStack.m_85850_().m_252922_();
		VertexConsumer consumer = buffer.m_6299_(RenderType.m_234338_(WHITE_TEXTURE));
		float depth = -0.66F;
		int count = 7 + power * 2;
		for (int index = 0; index < count; index++) {
			// max(1, count - 1) keeps the divisor positive, and fraction spans 0..1, so the first
			// and last strands sit on the wall's edges.
			float fraction = index / (float) Math.max(1, count - 1);
			float x = Mth.m_14179_(fraction, -halfWidth, halfWidth);
			float swing = Mth.m_14031_(index * 2.17F + age * 0.035F) * 0.28F;
			float width = 0.022F + power * 0.005F;
			glowVertex(consumer, matrix, x - width, 0.10F, depth, 0.0F, 0.0F, 0.72F, 0.40F, 0.06F, alpha * 0.18F);
			glowVertex(consumer, matrix, x + width, 0.10F, depth, 1.0F, 0.0F, 0.72F, 0.40F, 0.06F, alpha * 0.18F);
			glowVertex(consumer, matrix, x + swing + width, height * 0.92F, depth, 1.0F, 1.0F, 1.0F, 0.72F, 0.13F, alpha * 0.72F);
			glowVertex(consumer, matrix, x + swing - width, height * 0.92F, depth, 0.0F, 1.0F, 1.0F, 0.72F, 0.13F, alpha * 0.72F);
		}
		for (int band = 1; band < height; band++) {
			float y = band + Mth.m_14031_(band * 1.91F) * 0.18F;
			float width = 0.028F;
			glowVertex(consumer, matrix, -halfWidth, y - width, depth, 0.0F, 0.0F, 0.62F, 0.31F, 0.04F, alpha * 0.10F);
			glowVertex(consumer, matrix, halfWidth, y - width, depth, 1.0F, 0.0F, 0.62F, 0.31F, 0.04F, alpha * 0.10F);
			glowVertex(consumer, matrix, halfWidth, y + width, depth, 1.0F, 1.0F, 0.96F, 0.66F, 0.10F, alpha * 0.42F);
			glowVertex(consumer, matrix, -halfWidth, y + width, depth, 0.0F, 1.0F, 0.96F, 0.66F, 0.10F, alpha * 0.42F);
		}
	}

	/**
	 * Same layout turned sideways: strands run back along z on the wing, 0.61 outward from
	 * sourceX. Called with wings = power + 2, so count is max(3, 3 * power + 4).
	 */
	private static void renderWallSideVeins(PoseStack poseStack, MultiBufferSource buffer, float sourceX, int side, int wings, float height, float age, float alpha, int power) {
		Matrix4f matrix = poseStack.m_85850_().m_252922_();
		VertexConsumer consumer = buffer.m_6299_(RenderType.m_234338_(WHITE_TEXTURE));
		float x = sourceX + side * 0.61F;
		int count = Math.max(3, wings * 2 + power);
		for (int index = 0; index < count; index++) {
			float fraction = index / (float) Math.max(1, count - 1);
			float z = Mth.m_14179_(fraction, -0.42F, -wings - 0.52F);
			float swing = Mth.m_14031_(index * 2.31F + age * 0.035F) * 0.24F;
			float width = 0.022F + power * 0.004F;
			glowVertex(consumer, matrix, x, 0.10F, z - width, 0.0F, 0.0F, 0.72F, 0.40F, 0.06F, alpha * 0.18F);
			glowVertex(consumer, matrix, x, 0.10F, z + width, 1.0F, 0.0F, 0.72F, 0.40F, 0.06F, alpha * 0.18F);
			glowVertex(consumer, matrix, x, height * 0.92F, z + swing + width, 1.0F, 1.0F, 1.0F, 0.72F, 0.13F, alpha * 0.72F);
			glowVertex(consumer, matrix, x, height * 0.92F, z + swing - width, 0.0F, 1.0F, 1.0F, 0.72F, 0.13F, alpha * 0.72F);
		}
		for (int band = 1; band < height; band++) {
			// Adding side to the sine phase keeps the two wings' bands at different heights.
			float y = band + Mth.m_14031_(band * 1.73F + side) * 0.16F;
			float width = 0.028F;
			glowVertex(consumer, matrix, x, y - width, -0.42F, 0.0F, 0.0F, 0.62F, 0.31F, 0.04F, alpha * 0.10F);
			glowVertex(consumer, matrix, x, y + width, -0.42F, 1.0F, 0.0F, 0.96F, 0.66F, 0.10F, alpha * 0.42F);
			glowVertex(consumer, matrix, x, y + width, -wings - 0.52F, 1.0F, 1.0F, 0.96F, 0.66F, 0.10F, alpha * 0.42F);
			glowVertex(consumer, matrix, x, y - width, -wings - 0.52F, 0.0F, 1.0F, 0.62F, 0.31F, 0.04F, alpha * 0.10F);
		}
	}

	/**
	 * One ground quad from z = -0.5 to length, at full alpha on the near edge and zero on the far
	 * edge, so the water fades out ahead.
	 */
	private static void renderWaterSheet(PoseStack poseStack, MultiBufferSource buffer, float halfWidth, float length, float red, float green, float blue, float alpha) {
		Matrix4f matrix = poseStack.m_85850_().m_252922_();
		VertexConsumer consumer = buffer.m_6299_(RenderType.m_234338_(WHITE_TEXTURE));
		glowVertex(consumer, matrix, -halfWidth, 0.02F, -0.50F, 0.0F, 0.0F, red, green, blue, alpha);
		glowVertex(consumer, matrix, halfWidth, 0.02F, -0.50F, 1.0F, 0.0F, red, green, blue, alpha);
		glowVertex(consumer, matrix, halfWidth, 0.02F, length, 1.0F, 1.0F, red, green, blue, 0.0F);
		glowVertex(consumer, matrix, -halfWidth, 0.02F, length, 0.0F, 1.0F, red, green, blue, 0.0F);
	}

	/**
	 * Vertical strip 0.22 tall at depth z, transparent along its lower edge and at alpha along its
	 * upper edge.
	 */
	private static void renderHorizontalBand(PoseStack poseStack, MultiBufferSource buffer, float halfWidth, float z, float y, float red, float green, float blue, float alpha) {
		Matrix4f matrix = poseStack.m_85850_().m_252922_();
		VertexConsumer consumer = buffer.m_6299_(RenderType.m_234338_(WHITE_TEXTURE));
		float band = 0.11F;
		glowVertex(consumer, matrix, -halfWidth, y - band, z, 0.0F, 0.0F, red, green, blue, 0.0F);
		glowVertex(consumer, matrix, halfWidth, y - band, z, 1.0F, 0.0F, red, green, blue, 0.0F);
		glowVertex(consumer, matrix, halfWidth, y + band, z, 1.0F, 1.0F, red, green, blue, alpha);
		glowVertex(consumer, matrix, -halfWidth, y + band, z, 0.0F, 1.0F, red, green, blue, alpha);
	}

	/**
	 * A disc is a ring with zero inner radius, so all inner vertices meet at the centre.
	 */
	private static void renderDisc(PoseStack poseStack, MultiBufferSource buffer, float radius, float y, float red, float green, float blue, float alpha, int segments) {
		renderRing(poseStack, buffer, 0.0F, radius, y, red, green, blue, alpha, segments, 0.0F);
	}

	/**
	 * Each segment is one quad with its inner edge at 55% alpha and its outer edge at full alpha;
	 * nothing is emitted when outer is not positive or alpha is at most 0.001, and rotationDegrees
	 * is converted to radians.
	 */
	private static void renderRing(PoseStack poseStack, MultiBufferSource buffer, float inner, float outer, float y, float red, float green, float blue, float alpha, int segments, float rotationDegrees) {
		if (outer <= 0.0F || alpha <= 0.001F) {
			return;
		}
		Matrix4f matrix = poseStack.m_85850_().m_252922_();
		VertexConsumer consumer = buffer.m_6299_(RenderType.m_234338_(WHITE_TEXTURE));
		float rotation = rotationDegrees * 0.017453292F;
		for (int index = 0; index < segments; index++) {
			float angle0 = rotation + 6.2831855F * index / segments;
			float angle1 = rotation + 6.2831855F * (index + 1) / segments;
			glowVertex(consumer, matrix, Mth.m_14089_(angle0) * inner, y, Mth.m_14031_(angle0) * inner, 0.0F, 1.0F, red, green, blue, alpha * 0.55F);
			glowVertex(consumer, matrix, Mth.m_14089_(angle1) * inner, y, Mth.m_14031_(angle1) * inner, 1.0F, 1.0F, red, green, blue, alpha * 0.55F);
			glowVertex(consumer, matrix, Mth.m_14089_(angle1) * outer, y, Mth.m_14031_(angle1) * outer, 1.0F, 0.0F, red, green, blue, alpha);
			glowVertex(consumer, matrix, Mth.m_14089_(angle0) * outer, y, Mth.m_14031_(angle0) * outer, 0.0F, 0.0F, red, green, blue, alpha);
		}
	}

	/**
	 * Each spoke is a quad 2 * width wide along its direction, at full alpha at the inner end and
	 * zero at the outer end, so spokes fade outward; the perpendicular is the direction turned 90
	 * degrees.
	 */
	private static void renderRadials(PoseStack poseStack, MultiBufferSource buffer, float inner, float outer, float y, float width, int count, float rotationDegrees, float red, float green, float blue, float alpha) {
		Matrix4f matrix = poseStack.m_85850_().m_252922_();
		VertexConsumer consumer = buffer.m_6299_(RenderType.m_234338_(WHITE_TEXTURE));
		float rotation = rotationDegrees * 0.017453292F;
		for (int index = 0; index < count; index++) {
			float angle = rotation + 6.2831855F * index / count;
			float dirX = Mth.m_14089_(angle);
			float dirZ = Mth.m_14031_(angle);
			float perpendicularX = -dirZ * width;
			float perpendicularZ = dirX * width;
			glowVertex(consumer, matrix, dirX * inner + perpendicularX, y, dirZ * inner + perpendicularZ, 0.0F, 0.0F, red, green, blue, alpha);
			glowVertex(consumer, matrix, dirX * inner - perpendicularX, y, dirZ * inner - perpendicularZ, 1.0F, 0.0F, red, green, blue, alpha);
			glowVertex(consumer, matrix, dirX * outer - perpendicularX, y, dirZ * outer - perpendicularZ, 1.0F, 1.0F, red, green, blue, 0.0F);
			glowVertex(consumer, matrix, dirX * outer + perpendicularX, y, dirZ * outer + perpendicularZ, 0.0F, 1.0F, red, green, blue, 0.0F);
		}
	}

	/**
	 * Open wall with no caps, the bottom edge at 10% of alpha rising to full alpha at height;
	 * phase is added in radians.
	 */
	private static void renderCylinder(PoseStack poseStack, MultiBufferSource buffer, float radius, float height, float red, float green, float blue, float alpha, int segments, float phase) {
		if (radius <= 0.0F || height <= 0.0F || alpha <= 0.001F) {
			return;
		}
		Matrix4f matrix = poseStack.m_85850_().m_252922_();
		VertexConsumer consumer = buffer.m_6299_(RenderType.m_234338_(WHITE_TEXTURE));
		for (int index = 0; index < segments; index++) {
			float angle0 = phase + 6.2831855F * index / segments;
			float angle1 = phase + 6.2831855F * (index + 1) / segments;
			float x0 = Mth.m_14089_(angle0) * radius;
			float z0 = Mth.m_14031_(angle0) * radius;
			float x1 = Mth.m_14089_(angle1) * radius;
			float z1 = Mth.m_14031_(angle1) * radius;
			glowVertex(consumer, matrix, x0, 0.0F, z0, 0.0F, 1.0F, red, green, blue, alpha * 0.10F);
			glowVertex(consumer, matrix, x1, 0.0F, z1, 1.0F, 1.0F, red, green, blue, alpha * 0.10F);
			glowVertex(consumer, matrix, x1, height, z1, 1.0F, 0.0F, red, green, blue, alpha);
			glowVertex(consumer, matrix, x0, height, z0, 0.0F, 0.0F, red, green, blue, alpha);
		}
	}

	/**
	 * Writes one vertex: position through the pose matrix via VertexCompat, then colour, uv,
	 * overlay, the same constant light used for models, and an upward normal for every quad
	 * whatever way it faces.
	 */
	private static void glowVertex(VertexConsumer consumer, Matrix4f matrix, float x, float y, float z, float u, float v, float red, float green, float blue, float alpha) {
		VertexCompat.normal(
				VertexCompat.vertex(consumer, matrix, x, y, z)
						.m_85950_(red, green, blue, alpha)
						.m_7421_(u, v)
						.m_86008_(OverlayTexture.f_118083_)
						.m_85969_(0x00F000F0),
				0.0F,
				1.0F,
				0.0F
		).m_5752_();
	}

	/**
	 * Returns an atlas location; the quads in this renderer pick WHITE_TEXTURE themselves through
	 * their render type.
	 */
	@Override
	public ResourceLocation m_5478_(MethodTechniqueAreaEntity entity) {
		return TextureAtlas.f_118259_;
	}
}
