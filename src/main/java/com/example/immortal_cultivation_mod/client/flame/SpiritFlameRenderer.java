/*
 * Draws spirit flame entities within 48 blocks of the camera, phase-shifted per entity by its
 * UUID, and reports each drawn flame's lifted position to FlameHeatHaze.
 */
package com.example.immortal_cultivation_mod.client.flame;

import com.example.immortal_cultivation_mod.client.ShaderPackCompatibility;
import com.example.immortal_cultivation_mod.flame.SpiritFlameEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/** Renders spirit flame entities and reports them to the heat haze effect. */
public final class SpiritFlameRenderer extends EntityRenderer<SpiritFlameEntity> {
    public SpiritFlameRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero shadow radius means no ground shadow is drawn under the flame.
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(SpiritFlameEntity flame, float yaw, float partialTick,
            PoseStack poses, MultiBufferSource buffers, int packedLight) {
        if (ShaderPackCompatibility.isRenderingShadowPass()) {
            return;
        }

        // floorMod of the UUID hash gives a phase of 0 to 239, so flames spawned together still
        // animate out of step.
        float time = flame.m_9236_().m_46467_() % 240 + partialTick + Math.floorMod(flame.m_20148_().hashCode(), 240);
        // Unlike the block renderer, the bob is used at full strength, on top of a fixed 0.65
        // lift.
        float bob = FlameVfxRenderer.bob(flame.kind(), time);
        // Squared distance to the camera, so it is compared with 48 squared (2304).
        double distance = flame.m_20238_(f_114476_.f_114358_.m_90583_());
        if (distance > 48.0 * 48.0) {
            return;
        }

        poses.m_85836_();
        poses.m_252880_(0.0F, 0.65F + bob, 0.0F);
        FlameVfxRenderer.render(flame.kind(), time, poses, buffers, distance, false);
        FlameHeatHaze.observe(flame.kind(), flame.m_20182_().m_82520_(0.0, 0.65 + bob, 0.0));
        poses.m_85849_();
        super.m_7392_(flame, yaw, partialTick, poses, buffers, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(SpiritFlameEntity flame) {
        return FlameRenderTypes.texture(flame.kind());
    }
}
