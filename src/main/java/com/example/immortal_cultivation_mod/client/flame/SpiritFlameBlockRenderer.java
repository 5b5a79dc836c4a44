/*
 * Renders spirit flame block entities with FlameVfxRenderer when the camera is within 48 blocks,
 * or draws a qi-fire variant for qi-fire blocks. After drawing, it reports the block to
 * FlameClientEffects and the bobbing flame centre to FlameHeatHaze.
 */
package com.example.immortal_cultivation_mod.client.flame;

import com.example.immortal_cultivation_mod.client.ShaderPackCompatibility;
import com.example.immortal_cultivation_mod.flame.SpiritFlameBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SpiritFlameBlockRenderer implements BlockEntityRenderer<SpiritFlameBlockEntity> {
    public SpiritFlameBlockRenderer(BlockEntityRendererProvider.Context context) { }

    @Override
    public void m_6922_(SpiritFlameBlockEntity flame, float partialTick, PoseStack poses,
            MultiBufferSource buffers, int light, int overlay) {
        // Without a level there is no game time to animate from, so nothing is drawn.
        if (flame.m_58904_() == null || ShaderPackCompatibility.isRenderingShadowPass()) {
            return;
        }
        Vec3 center = Vec3.m_82528_(flame.m_58899_()).m_82520_(0.5, 0.6, 0.5);
        // Squared distance from the camera, compared with 48 squared (2304) and passed on to the
        // effect renderers as is.
        double distance = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().m_82557_(center);
        if (distance > 48.0 * 48.0) {
            return;
        }
        // The packed block position adds a per-block phase so neighbouring flames do not move in
        // step; floorMod keeps that phase between 0 and 239 even for negative values.
        float time = flame.m_58904_().m_46467_() % 240 + partialTick + Math.floorMod(flame.m_58899_().m_121878_(), 240);
        // The bob is scaled to 35% for blocks; the same value lifts both the drawn flame and the
        // position reported to the heat haze.
        float bob = FlameVfxRenderer.bob(flame.kind(), time) * 0.35F;
        poses.m_85836_();
        poses.m_85837_(0.5, 0.6 + bob, 0.5);
        if (flame.isQiFire()) {
            FlameVfxRenderer.renderQiFire(time, poses, buffers, distance);
        } else {
            FlameVfxRenderer.render(flame.kind(), time, poses, buffers, distance, true);
        }
        poses.m_85849_();
        FlameClientEffects.observeBlock(flame.m_58899_(), flame.kind());
        FlameHeatHaze.observe(flame.kind(), center.m_82520_(0.0, bob, 0.0));
    }

    /**
     * Matches the 48-block cutoff applied in the render method.
     */
    @Override public int m_142163_() { return 48; }

    /**
     * The block's own box grown by 0.55 on every side.
     */
    public AABB getRenderBoundingBox(SpiritFlameBlockEntity flame) {
        return new AABB(flame.m_58899_()).m_82400_(0.55);
    }
}
