/*
 * Draws full-screen post effects over the current frame by copying the main framebuffer into a
 * smaller off-screen texture and redrawing that texture as translucent, distorted grid meshes.
 * draw keeps the snapshot alive between frames, resizes it to the main target, and picks passes
 * from three strengths: speed adds layered zooms, pressure adds a radial ripple, and spatial
 * offsets the red channel against green and blue. mesh reads a 17 by 11 vertex grid that the
 * static block fills once. release frees the snapshot when a shader pack is active or the effects
 * have been idle.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.forgecompat.RenderBuffers;
import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

final class CombatSceneEffects {
    private static TextureTarget snapshot;
    private static double lastUse;
    /**
     * Grid tables are indexed y * 17 + x for 17 columns and 11 rows of vertices, giving 16 by 10
     * cells.
     */
    private static final float[] GRID_U = new float[17 * 11];
    private static final float[] GRID_V = new float[17 * 11];
    private static final float[] GRID_EDGE = new float[17 * 11];
    /**
     * Distance from screen centre scaled by 36, used as the ripple phase so rings spread outward.
     */
    private static final double[] GRID_RADIUS = new double[17 * 11];
    /**
     * Scratch ripple offsets, rewritten by each mesh call with a nonzero wave and read only by
     * that call.
     */
    private static final float[] GRID_WAVE = new float[17 * 11];

    static {
        for (int y = 0; y <= 10; y++) for (int x = 0; x <= 16; x++) {
            int i = y * 17 + x; float u = x / 16.0F, v = y / 10.0F, dx = u - 0.5F, dy = v - 0.5F;
            GRID_U[i] = u; GRID_V[i] = v;
            // Squared centre distance times 3 is 0 at the centre and 1.5 at a corner before the
            // Mth call, so overlays fade out toward the middle.
            GRID_EDGE[i] = Mth.m_14036_((dx * dx + dy * dy) * 3.0F, 0.0F, 1.0F);
            GRID_RADIUS[i] = Math.sqrt(dx * dx + dy * dy) * 36.0;
        }
    }
    private CombatSceneEffects() {}

    static void release() {
        if (snapshot == null) return;
        // The current read and draw bindings are saved and rebound after the snapshot is freed, so
        // whatever was bound before stays bound.
        int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING), draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        snapshot.m_83930_(); snapshot = null;
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
    }

    static void draw(GuiGraphics gui, float speed, float pressure, float spatial, double time) {
        if (ShaderPackCompatibility.isShaderPackActive()) { release(); return; }
        // With all strengths near zero nothing is drawn, but the snapshot is kept until 60 time
        // units pass since the last drawn frame.
        if (speed + pressure + spatial < 0.003F) { if (time - lastUse > 60.0) release(); return; }
        lastUse = time;
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        // Snapshot width is capped at 960 and height keeps the aspect ratio: a 1920x1080 target
        // gives 960x540, an 800x600 target stays 800x600.
        int w = Math.min(960, main.f_83917_), h = Math.max(1, main.f_83918_ * w / Math.max(1, main.f_83917_));
        // A zero-width main target gives w of 0, so nothing is allocated or drawn.
        if (w <= 0) return;
        gui.m_280262_();
        if (snapshot == null) snapshot = new TextureTarget(w, h, false, Minecraft.f_91002_);
        else if (snapshot.f_83915_ != w || snapshot.f_83916_ != h) snapshot.m_83941_(w, h, Minecraft.f_91002_);
        snapshot.m_83936_(GL11.GL_LINEAR);
        try {
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, snapshot.f_83920_);
            // Copies the whole main colour buffer into the smaller snapshot, scaling with linear
            // filtering.
            GlStateManager._glBlitFrameBuffer(0, 0, main.f_83917_, main.f_83918_, 0, 0, w, h, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
            main.m_83947_(true); RenderSystem.disableDepthTest(); RenderSystem.depthMask(false); RenderSystem.disableCull();
            // Colour blends by source alpha while the destination alpha is kept (ZERO, ONE), so
            // the overlays leave the frame's alpha unchanged.
            RenderSystem.enableBlend(); RenderSystem.blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ZERO, GL11.GL_ONE);
            RenderSystem.setShader(GameRenderer::m_172820_); RenderSystem.setShaderTexture(0, snapshot.m_83975_()); RenderSystem.setShaderColor(1, 1, 1, 1);
            // Up to three faint layers, each zoomed a bit more, stack into a radial streak.
            for (int i = 1; i <= 3 && speed > 0.001F; i++) mesh(gui, speed * 0.075F, i * 0.012F * speed, 0, 0, time);
            if (pressure > 0.001F) { mesh(gui, pressure * 0.32F, 0, pressure * 0.004F, 0, time); for (int i = 1; i <= 2; i++) mesh(gui, pressure * 0.04F, i * 0.003F * pressure, 0, 0, time); }
            if (spatial > 0.001F) {
                // The red channel is drawn shifted one way and green and blue the other, splitting
                // the colours sideways.
                RenderSystem.colorMask(true, false, false, false); mesh(gui, spatial * 0.6F, 0, 0, 0.003F * spatial, time);
                RenderSystem.colorMask(false, true, true, false); mesh(gui, spatial * 0.6F, 0, 0, -0.003F * spatial, time);
            }
        } finally {
            // Runs even if a pass throws, so colour mask, depth, cull and blend never stay in the
            // effect state.
            RenderSystem.colorMask(true, true, true, true); RenderSystem.depthMask(true); RenderSystem.enableDepthTest(); RenderSystem.enableCull();
            RenderSystem.disableBlend(); RenderSystem.defaultBlendFunc(); RenderSystem.setShaderColor(1, 1, 1, 1); main.m_83947_(true);
        }
    }

    private static void mesh(GuiGraphics gui, float alpha, float zoom, float wave, float dx, double time) {
        // Draws one textured quad per grid cell over the GUI area, sampling the snapshot at
        // positions pulled toward the centre by zoom, shifted by dx and pushed radially by the
        // ripple.
        BufferBuilder buffer = RenderBuffers.begin(Tesselator.m_85913_(), VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        Matrix4f m = gui.m_280168_().m_85850_().m_252922_();
        if (wave != 0) for (int i = 0; i < GRID_WAVE.length; i++) GRID_WAVE[i] = (float) Math.sin(GRID_RADIUS[i] + time * 0.1) * wave;
        int w = gui.m_280182_(), h = gui.m_280206_();
        // Corners c = 0..3 map to (x,y), (x+1,y), (x+1,y+1), (x,y+1), so each cell emits four
        // vertices in winding order.
        for (int y = 0; y < 10; y++) for (int x = 0; x < 16; x++) for (int c = 0; c < 4; c++) {
            int ix = (c >= 2 ? y + 1 : y) * 17 + x + (c == 1 || c == 2 ? 1 : 0);
            float u = GRID_U[ix], v = GRID_V[ix], dx1 = u - 0.5F, dy1 = v - 0.5F, edge = GRID_EDGE[ix], off = wave == 0 ? 0 : GRID_WAVE[ix];
            // Subtracting dx1 * zoom moves samples toward the centre and enlarges the image: zoom
            // 0.036 at u = 1 samples at 0.982.
            float sx = Mth.m_14036_(u - dx1 * zoom + dx + dx1 * off, 0, 1), sy = Mth.m_14036_(v - dy1 * zoom + dy1 * off, 0, 1);
            // The texture v is flipped as 1 - sy because the snapshot's rows run opposite to
            // screen y.
            VertexCompat.vertex(buffer, m, u * w, v * h, 0).m_7421_(sx, 1 - sy).m_85950_(1, 1, 1, alpha * edge).m_5752_();
        }
        BufferUploader.m_231202_(buffer.m_231175_());
    }
}
