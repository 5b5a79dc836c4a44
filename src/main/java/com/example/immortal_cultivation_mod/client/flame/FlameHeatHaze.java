/*
 * Queues hot flame positions as they are reported, then draws a screen-space warp around them
 * after the level has rendered. observe stores up to 48 sources keyed by block position. render
 * copies the main framebuffer into a downscaled snapshot texture and draws, for up to 12 visible
 * sources, a 10 by 8 grid patch that samples the snapshot at slightly shifted coordinates. SOURCES
 * is cleared after every render attempt, so sources must be reported again each frame. The
 * snapshot is released on logout, on a level change, while a shader pack is active, or after 60
 * ticks without sources; GL state is captured before drawing and restored in finally.
 */
package com.example.immortal_cultivation_mod.client.flame;

import com.example.immortal_cultivation_mod.client.ShaderPackCompatibility;
import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.example.immortal_cultivation_mod.forgecompat.RenderBuffers;
import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Screen-space heat distortion around hot flames. The pass is skipped
 * entirely while a shader pack is active.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class FlameHeatHaze {
    /**
     * strength scales both the warp offset and the vertex alpha; size scales the patch in blocks
     * and inflates the frustum test box.
     */
    private record Source(Vec3 center, float strength, float size) {}

    /**
     * Keyed by block position, so two sources in the same block collapse into the one observed
     * last; drawing follows insertion order.
     */
    private static final Map<BlockPos, Source> SOURCES = new LinkedHashMap<>();
    // Only flames within 24 blocks of the camera contribute a haze patch.
    private static final float NEAR_DISTANCE_SQUARED = 24.0f * 24.0f;
    /**
     * Level the queued sources belong to; a different client level object clears them.
     */
    private static net.minecraft.client.multiplayer.ClientLevel world;
    /**
     * Offscreen copy of the main target; it is created lazily, resized to follow the main target,
     * and freed by release.
     */
    private static TextureTarget snapshot;
    /**
     * Game time of the last frame that had sources and a haze shader; it drives the 60-tick
     * release delay.
     */
    private static long lastActive;

    private FlameHeatHaze() {
    }

    /**
     * MORTAL and every unlisted kind map to 0, which the private observe discards, so only
     * CRIMSON, EARTH and DRAGON produce haze from this entry point, all at size 1.
     */
    public static void observe(FlameKind kind, Vec3 center) {
        float strength = switch (kind) {
            case MORTAL -> 0.0f;
            case CRIMSON -> 0.18f;
            case EARTH -> 0.22f;
            case DRAGON -> 0.25f;
            default -> 0.0f;
        };
        observe(center, strength, 1.0f);
    }

    public static void observeCharge(FlameKind kind, Vec3 center, float strength, float diameter) {
        // Example: EARTH at strength 2 gives 1.0, while any other kind gives 0.6; a diameter below
        // 1 is raised to 1.
        observe(center, (kind == FlameKind.EARTH ? 0.5f : 0.3f) * strength, Math.max(1.0f, diameter));
    }

    private static void observe(Vec3 center, float strength, float size) {
        if (strength == 0.0f || ShaderPackCompatibility.isShaderPackActive()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (world != mc.f_91073_) {
            SOURCES.clear();
            world = mc.f_91073_;
        }
        if (world == null || mc.f_91063_.m_109153_().m_90583_().m_82557_(center) > NEAR_DISTANCE_SQUARED) {
            return;
        }
        // Once 48 entries are held, further observations are ignored until render clears the map,
        // including those for positions already queued.
        if (SOURCES.size() < 48) {
            SOURCES.put(BlockPos.m_274446_(center), new Source(center, strength, size));
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        SOURCES.clear();
        world = null;
        release();
    }

    private static void release() {
        if (snapshot == null) {
            return;
        }
        // Bindings are read before the snapshot is destroyed and are rebound afterwards.
        int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        snapshot.m_83930_();
        snapshot = null;
        // Restore the previous framebuffer bindings through the state manager
        // so its cached bindings stay consistent.
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // A level change also frees the snapshot, not just the queued sources.
        if (world != mc.f_91073_) {
            SOURCES.clear();
            world = mc.f_91073_;
            release();
        }
        if (world == null || ShaderPackCompatibility.isShaderPackActive()) {
            SOURCES.clear();
            release();
            return;
        }
        if (SOURCES.isEmpty()) {
            // Keep the snapshot for a short while after the last active frame
            // and release it once no sources have been seen for 60 ticks.
            if (world.m_46467_() - lastActive > 60L) {
                release();
            }
            return;
        }
        ShaderInstance hazeShader = FlameRenderTypes.heatHazeShader();
        if (hazeShader == null) {
            // Skip this cosmetic effect when its shader is unavailable.
            SOURCES.clear();
            return;
        }
        lastActive = world.m_46467_();

        RenderTarget main = mc.m_91385_();
        // Width is capped at 960 and height keeps the aspect ratio. Example: 1920x1080 gives
        // 960x540. The Max(1, ...) calls guard against division by zero and a zero height.
        int width = Math.min(960, main.f_83917_);
        int height = Math.max(1, main.f_83918_ * width / Math.max(1, main.f_83917_));
        // A main target of zero width yields width 0 from the min above, and the frame is
        // abandoned.
        if (width <= 0) {
            SOURCES.clear();
            return;
        }
        if (snapshot == null) {
            snapshot = new TextureTarget(width, height, false, Minecraft.f_91002_);
        } else if (snapshot.f_83915_ != width || snapshot.f_83916_ != height) {
            snapshot.m_83941_(width, height, Minecraft.f_91002_);
        }
        // Linear filtering lets the shifted sample coordinates interpolate between snapshot
        // texels.
        snapshot.m_83936_(GL11.GL_LINEAR);

        // Depth, cull and blend flags are read straight from GL so that finally can restore them
        // exactly.
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        ShaderInstance previousShader = RenderSystem.getShader();
        int previousTexture = RenderSystem.getShaderTexture(0);
        PoseStack modelView = RenderSystem.getModelViewStack();
        // Pushed here and popped in finally, even if drawing throws.
        modelView.m_85836_();
        try {
            modelView.m_252931_(event.getPoseStack().m_85850_().m_252922_());
            RenderSystem.applyModelViewMatrix();
            // Copy the completed level into the downscaled snapshot before
            // drawing any warped pixel.
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, snapshot.f_83920_);
            // Scales the whole main target down into the snapshot with linear filtering.
            GlStateManager._glBlitFrameBuffer(0, 0, main.f_83917_, main.f_83918_,
                    0, 0, width, height, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
            main.m_83947_(true);

            // Test against scene depth without writing it, so nearer blocks
            // hide the haze.
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            // Colour blends by source alpha, while the destination alpha is left unchanged (ZERO,
            // ONE).
            RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
            RenderSystem.setShader(() -> hazeShader);
            RenderSystem.setShaderTexture(0, snapshot.m_83975_());
            RenderSystem.setShaderColor(1, 1, 1, 1);

            // This combined matrix serves both the behind-camera test and the screen UV
            // computation.
            Matrix4f projection = new Matrix4f(event.getProjectionMatrix())
                    .mul(event.getPoseStack().m_85850_().m_252922_());
            BufferBuilder buffer = RenderBuffers.begin(Tesselator.m_85913_(),
                    VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
            int patches = 0;
            // Time wraps every 240 ticks, and the partial tick is added for smooth animation
            // between ticks.
            float time = (world.m_46467_() % 240L) + event.getPartialTick();
            Vec3 camera = event.getCamera().m_90583_();
            for (Source source : SOURCES.values()) {
                // Sources past the 12th drawn patch, or whose box inflated by size is outside the
                // frustum, are skipped.
                if (patches >= 12 || !event.getFrustum().m_113029_(
                        new net.minecraft.world.phys.AABB(source.center(), source.center())
                                .m_82400_(source.size()))) {
                    continue;
                }
                Vec3 relative = source.center().m_82546_(camera);
                Vector4f clip = projection.transform(new Vector4f(
                        (float) relative.f_82479_, (float) relative.f_82480_, (float) relative.f_82481_, 1.0f));
                // Skip objects behind or only touching the near plane to avoid
                // divide-by-zero or mirrored full-screen sampling.
                if (clip.w <= 0.05f) {
                    continue;
                }
                patches++;
                // Subdivide each patch into a grid so the warp varies smoothly
                // across it.
                for (int row = 0; row < 10; row++) {
                    for (int column = 0; column < 8; column++) {
                        for (int corner = 0; corner < 4; corner++) {
                            // Corners 0 to 3 map to grid offsets (0,0), (1,0), (1,1), (0,1),
                            // giving each cell a consistent winding.
                            float u = (column + (corner == 1 || corner == 2 ? 1 : 0)) / 8.0f;
                            float v = (row + (corner >= 2 ? 1 : 0)) / 10.0f;
                            // Camera-facing offset of this grid vertex above the flame.
                            Vector3f offset = new Vector3f((u - 0.5f) * 0.95f * source.size(),
                                    (0.10f + v) * source.size(), 0.0f)
                                    .rotate(event.getCamera().m_253121_());
                            Vector3f position = new Vector3f((float) relative.f_82479_,
                                    (float) relative.f_82480_, (float) relative.f_82481_).add(offset);
                            Vector4f screen = projection.transform(new Vector4f(position, 1.0f));
                            // sin(πu)·sin(πv) is 0 on the patch border and 1 at its middle (u = v
                            // = 0.5), so the warp fades out at the edges.
                            float fade = Mth.m_14031_(u * (float) Math.PI)
                                    * Mth.m_14031_(v * (float) Math.PI);
                            // Fade the haze out with distance from the camera.
                            float distanceFade = Mth.m_14036_((24.0f - (float) relative.m_82553_()) / 18.0f, 0.0f, 1.0f);
                            // Example: a flame 15 blocks away gets distanceFade (24-15)/18 = 0.5;
                            // with strength 0.25 and fade 1, warp is 0.0065·0.25·0.5 ≈ 0.0008 in
                            // UV units. Anything within 6 blocks gets full strength.
                            float warp = 0.0065f * source.strength() * fade * distanceFade;
                            // This converts clip space to 0..1 texture space; a non-positive w
                            // falls back to the screen centre.
                            float screenU = screen.w <= 0.0f ? 0.5f : screen.x / screen.w * 0.5f + 0.5f;
                            float screenV = screen.w <= 0.0f ? 0.5f : screen.y / screen.w * 0.5f + 0.5f;
                            // The horizontal ripple uses the full warp and the vertical one 0.4 of
                            // it; clamping keeps samples inside the snapshot.
                            float sampleU = Mth.m_14036_(screenU
                                    + Mth.m_14031_(v * 23.0f + time * 0.38f + u * 9.0f) * warp, 0.0f, 1.0f);
                            float sampleV = Mth.m_14036_(screenV
                                    + Mth.m_14089_(u * 17.0f + time * 0.21f) * warp * 0.4f, 0.0f, 1.0f);
                            VertexCompat.vertex(buffer, position.x, position.y, position.z)
                                    .m_7421_(sampleU, sampleV)
                                    .m_85950_(1.0f, 1.0f, 1.0f, source.strength() * fade * distanceFade)
                                    .m_5752_();
                        }
                    }
                }
            }
            // The buffer is uploaded only if some patch emitted vertices; otherwise it is finished
            // through m_231168_ without an upload.
            if (patches > 0) {
                BufferUploader.m_231202_(buffer.m_231175_());
            } else {
                buffer.m_231168_();
            }
        } finally {
            // Clearing here, even on an exception, makes every frame start from fresh
            // observations.
            SOURCES.clear();
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setShader(() -> previousShader);
            RenderSystem.setShaderTexture(0, previousTexture);
            RenderSystem.setShaderColor(1, 1, 1, 1);
            // The depth mask is set back to true whatever its earlier value was.
            RenderSystem.depthMask(true);
            if (depth) {
                RenderSystem.enableDepthTest();
            } else {
                RenderSystem.disableDepthTest();
            }
            if (cull) {
                RenderSystem.enableCull();
            } else {
                RenderSystem.disableCull();
            }
            // The blend function returns to the default rather than to whatever was set before.
            RenderSystem.defaultBlendFunc();
            if (blend) {
                RenderSystem.enableBlend();
            } else {
                RenderSystem.disableBlend();
            }
            main.m_83947_(true);
        }
    }
}
