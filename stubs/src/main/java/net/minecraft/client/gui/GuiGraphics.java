// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.GuiGraphics (not the real class).
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/** Accepts every drawing call and draws nothing; keeps its pose stack, scissor stack and shader color. */
public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose;
    private final MultiBufferSource.BufferSource bufferSource;
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final float[] color = {1.0F, 1.0F, 1.0F, 1.0F};

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this(minecraft, new PoseStack(), bufferSource);
    }

    public GuiGraphics(Minecraft minecraft, PoseStack pose, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.pose = pose;
        this.bufferSource = bufferSource;
    }

    public int m_280182_() {
        return minecraft.m_91268_().m_85445_();
    }

    public int m_280206_() {
        return minecraft.m_91268_().m_85446_();
    }

    public PoseStack m_280168_() {
        return pose;
    }

    public MultiBufferSource.BufferSource m_280091_() {
        return bufferSource;
    }

    public void m_280262_() {
        bufferSource.m_109911_();
    }

    public void m_280588_(int minX, int minY, int maxX, int maxY) {
        // Pushes the rectangle as given, unlike Minecraft, which intersects it with the rectangle
        // already on top and applies the result to the render system.
        scissors.push(new int[] {minX, minY, maxX, maxY});
    }

    public void m_280618_() {
        if (scissors.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissors.pop();
    }

    /**
     * Only stores the color, unlike Minecraft, which sets the render system's shader color.
     */
    public void m_280246_(float red, float green, float blue, float alpha) {
        color[0] = red;
        color[1] = green;
        color[2] = blue;
        color[3] = alpha;
    }

    public void m_280656_(int x1, int x2, int y, int color) {
    }

    public void m_280315_(int x, int y1, int y2, int color) {
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    public void m_280046_(int x1, int y1, int x2, int y2, int z, int color) {
    }

    public void m_285944_(RenderType type, int x1, int y1, int x2, int y2, int color) {
    }

    public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
    }

    public void m_280637_(int x, int y, int width, int height, int color) {
    }

    public int m_280653_(Font font, String text, int x, int y, int color) {
        return x + font.m_92895_(text);
    }

    public int m_280653_(Font font, Component text, int x, int y, int color) {
        return x + font.m_92852_(text);
    }

    public int m_280653_(Font font, FormattedCharSequence text, int x, int y, int color) {
        return x + font.m_92724_(text);
    }

    public int m_280137_(Font font, String text, int x, int y, int color) {
        return x + font.m_92895_(text);
    }

    public int m_280137_(Font font, Component text, int x, int y, int color) {
        return x + font.m_92852_(text);
    }

    public int m_280137_(Font font, FormattedCharSequence text, int x, int y, int color) {
        return x + font.m_92724_(text);
    }

    public int m_280364_(Font font, String text, int x, int y, int color) {
        return x + font.m_92895_(text);
    }

    public int m_280364_(Font font, Component text, int x, int y, int color) {
        return x + font.m_92852_(text);
    }

    public int m_280364_(Font font, FormattedCharSequence text, int x, int y, int color) {
        return x + font.m_92724_(text);
    }

    public int m_280488_(Font font, String text, int x, int y, int color) {
        return x + font.m_92895_(text);
    }

    public int m_280488_(Font font, Component text, int x, int y, int color) {
        return x + font.m_92852_(text);
    }

    public int m_280488_(Font font, FormattedCharSequence text, int x, int y, int color) {
        return x + font.m_92724_(text);
    }

    public int m_280648_(Font font, String text, int x, int y, int color) {
        return x + font.m_92895_(text);
    }

    public int m_280648_(Font font, Component text, int x, int y, int color) {
        return x + font.m_92852_(text);
    }

    public int m_280648_(Font font, FormattedCharSequence text, int x, int y, int color) {
        return x + font.m_92724_(text);
    }

    public int m_280430_(Font font, String text, int x, int y, int color) {
        return x + font.m_92895_(text);
    }

    public int m_280430_(Font font, Component text, int x, int y, int color) {
        return x + font.m_92852_(text);
    }

    public int m_280430_(Font font, FormattedCharSequence text, int x, int y, int color) {
        return x + font.m_92724_(text);
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        return x + font.m_92895_(text);
    }

    public int m_280056_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return x + font.m_92852_(text);
    }

    public int m_280056_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return x + font.m_92724_(text);
    }

    public int m_280649_(Font font, String text, int x, int y, int color, boolean shadow) {
        return x + font.m_92895_(text);
    }

    public int m_280649_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return x + font.m_92852_(text);
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return x + font.m_92724_(text);
    }

    public int m_280614_(Font font, String text, int x, int y, int color, boolean shadow) {
        return x + font.m_92895_(text);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return x + font.m_92852_(text);
    }

    public int m_280614_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return x + font.m_92724_(text);
    }

    public void m_280554_(Font font, FormattedText text, int x, int y, int width, int color) {
    }

    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
    }

    public void m_280398_(ResourceLocation texture, int x, int y, int z, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
    }

    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
    }

    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
    }

    public void m_280159_(int x, int y, int z, int width, int height, TextureAtlasSprite sprite) {
    }

    public void m_280480_(ItemStack stack, int x, int y) {
    }

    public void m_280256_(ItemStack stack, int x, int y, int seed) {
    }

    public void m_280203_(ItemStack stack, int x, int y) {
    }

    public void m_280370_(Font font, ItemStack stack, int x, int y) {
    }

    public void m_280302_(Font font, ItemStack stack, int x, int y, String text) {
    }

    public void m_280153_(Font font, ItemStack stack, int x, int y) {
    }

    public void m_280557_(Font font, Component text, int x, int y) {
    }

    public void m_280666_(Font font, List<Component> lines, int x, int y) {
    }

    public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
    }
}
