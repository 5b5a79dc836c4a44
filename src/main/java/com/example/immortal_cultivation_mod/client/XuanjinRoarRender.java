/*
 * Draws the ROAR pressure wave as camera-relative quads textured with vanilla sonic boom frames,
 * called by XuanjinEffects at the after-particles stage with a fractional tick age. Ten rings
 * trail each other by two ticks; each travels up to 32 units from the effect origin toward its
 * target, is sized by XuanjinRules.roarRadius and steps through frames 10 to 15 while fading in
 * and out.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.companion.XuanjinRules;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.example.immortal_cultivation_mod.network.XuanjinPayloads;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Client-only presentation of the Xuanjin Roar's pressure wave.
 *
 * The animation is assembled from Minecraft's sonic boom flipbook frames,
 * drawn as quads and flushed per frame type.
 */
public final class XuanjinRoarRender {
    private static final int FRAMES = 16;
    /**
     * Built once for textures sonic_boom_0 to 15; render only picks indices 10 to 15.
     */
    private static final RenderType[] FRAME_TYPES = new RenderType[FRAMES];
    static {
        for (int i = 0; i < FRAMES; i++)
            FRAME_TYPES[i] = RenderType.m_234335_(
                    new ResourceLocation("textures/particle/sonic_boom_" + i + ".png"), false);
    }

    public static void render(XuanjinPayloads.Effect effect, float age,
            RenderLevelStageEvent event) {
        Vec3 forward = effect.target().m_82546_(effect.origin()).m_82541_();
        // Nothing is drawn when forward fails the 0.5 check.
        if (forward.m_82556_() < .5) return;
        Vec3 horizontal = forward.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        if (horizontal.m_82556_() < .1) horizontal = new Vec3(1, 0, 0);
        Vec3 vertical = horizontal.m_82537_(forward).m_82541_();
        Vec3 camera = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource buffers = Minecraft.m_91087_()
                .m_91269_().m_110104_();
        PoseStack poseStack = event.getPoseStack();
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // A tail of overlapping rings reads as a moving pressure pulse;
        // each sample is one quad using a vanilla sonic boom frame.
        final int RINGS = 10;
        final double TRAVEL = 32;
        final double LIFE = 38;
        for (int sample = 0; sample < RINGS; sample++) {
            // Ring k lags 2k ticks: at age 10 rings 0 to 5 are live, and ring 9 expires at age 56,
            // so a burst duration below that cuts the train short.
            double sampleAge = age - sample * 2;
            if (sampleAge < 0 || sampleAge >= LIFE) continue;
            // One unit per tick for 32 ticks, then the ring holds at 32 for its last 6 ticks.
            double along = Math.min(1, sampleAge / TRAVEL) * TRAVEL;
            double radius = XuanjinRules.roarRadius(along);
            // sampleAge 0 gives frame 10 and 23 gives 15; later ages stay at 15.
            int frame = GameApi.clamp(10 + (int) (sampleAge * .22), 10, 15);
            // Fades in over 2 ticks and out over the last 6, peaking at 0.85: sampleAge 1 and 35
            // both give 0.425.
            float alpha = (float) (.85 * Math.min(1, sampleAge / 2)
                    * Math.min(1, (LIFE - sampleAge) / 6));
            if (alpha <= 0) continue;
            // Taken relative to camera before the pose-stack matrix is applied.
            Vec3 center = effect.origin().m_82549_(forward.m_82490_(along)).m_82546_(camera);
            Vec3 side = horizontal.m_82490_(radius), raise = vertical.m_82490_(radius);
            VertexConsumer vertices = buffers.m_6299_(FRAME_TYPES[frame]);
            vertex(vertices, matrix, center.m_82546_(side).m_82546_(raise), 0, 1, alpha, forward);
            vertex(vertices, matrix, center.m_82549_(side).m_82546_(raise), 1, 1, alpha, forward);
            vertex(vertices, matrix, center.m_82549_(side).m_82549_(raise), 1, 0, alpha, forward);
            vertex(vertices, matrix, center.m_82546_(side).m_82549_(raise), 0, 0, alpha, forward);
            // Each quad's batch is ended right after its four vertices.
            buffers.m_109912_(FRAME_TYPES[frame]);
        }
    }

    /**
     * Every vertex gets the same .75, .95, 1 values with the ring's alpha, the same 0xF000F0
     * value, and forward as its normal.
     */
    private static void vertex(VertexConsumer vertices, Matrix4f matrix, Vec3 p,
            float u, float v, float alpha, Vec3 normal) {
        VertexCompat.normal(VertexCompat.vertex(vertices, matrix, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_85950_(.75F, .95F, 1F, alpha).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0),
                (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_).m_5752_();
    }
}
