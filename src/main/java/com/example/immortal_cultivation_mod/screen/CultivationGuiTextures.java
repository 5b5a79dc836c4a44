/*
 * Draws the mod's GUI art from five textures. The landscape and NPC images are stretched whole;
 * the button and progress bar are three-slice strips whose end caps keep their proportion to the
 * drawn height; the inner box is a nine-slice whose corners are copied 1:1 and whose edges and
 * centre are tiled. Button captions are centred and shrunk to fit. The constants give each source
 * image's pixel size and slice widths, and the draw calls pass them as the source region and
 * texture size.
 */
package com.example.immortal_cultivation_mod.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class CultivationGuiTextures {
    /**
     * Pixel sizes of the two background images; each is drawn whole, so these serve as both the
     * source region and the texture size.
     */
    public static final int LANDSCAPE_WIDTH = 1328;
    public static final int LANDSCAPE_HEIGHT = 1062;
    public static final int NPC_WIDTH = 990;
    public static final int NPC_HEIGHT = 1443;

    /**
     * The button strip is 2030x307 with a 132-wide cap at each end, leaving a 1766-wide middle
     * that is stretched.
     */
    private static final int BUTTON_WIDTH = 2030;
    private static final int BUTTON_HEIGHT = 307;
    private static final int BUTTON_CAP = 132;

    /**
     * The inner box image is 32x32 with an 8-pixel border; its edges and centre repeat a 16-pixel
     * tile.
     */
    private static final int INNER_BOX_WIDTH = 32;
    private static final int INNER_BOX_HEIGHT = 32;
    private static final int INNER_BOX_CAP = 8;
    private static final int INNER_BOX_TILE = 16;

    /**
     * The progress frame strip is 476x56 with a 36-wide cap at each end.
     */
    private static final int PROGRESS_WIDTH = 476;
    private static final int PROGRESS_HEIGHT = 56;
    private static final int PROGRESS_SOURCE_CAP = 36;

    private static final ResourceLocation LANDSCAPE = texture("cultivation_background");
    private static final ResourceLocation NPC = texture("npc_background");
    private static final ResourceLocation BUTTON = texture("cultivation_button");
    private static final ResourceLocation INNER_BOX = elementTexture("cultivation_inner_box");
    private static final ResourceLocation PROGRESS = elementTexture("cultivation_progress_bar");

    private CultivationGuiTextures() {
    }

    private static ResourceLocation texture(String name) {
        return new ResourceLocation("immortal_cultivation_mod", "textures/gui/common/" + name + ".png");
    }

    private static ResourceLocation elementTexture(String name) {
        return new ResourceLocation("immortal_cultivation_mod", "textures/gui/elements/" + name + ".png");
    }

    public static void drawLandscape(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.m_280411_(LANDSCAPE, x, y, width, height, 0.0F, 0.0F, LANDSCAPE_WIDTH, LANDSCAPE_HEIGHT, LANDSCAPE_WIDTH, LANDSCAPE_HEIGHT);
    }

    public static void drawNpc(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.m_280411_(NPC, x, y, width, height, 0.0F, 0.0F, NPC_WIDTH, NPC_HEIGHT, NPC_WIDTH, NPC_HEIGHT);
    }

    public static void drawButton(GuiGraphics graphics, int x, int y, int width, int height, boolean active, boolean hovered) {
        // Cap width follows the source ratio 132/307 of the height, at least 1 and at most half
        // the width: height 20 gives 9, so a 30-wide button has a 12-wide middle.
        int capWidth = Math.min(width / 2, Math.max(1, Math.round(height * BUTTON_CAP / (float) BUTTON_HEIGHT)));
        int centerWidth = Math.max(0, width - capWidth * 2);
        graphics.m_280411_(BUTTON, x, y, capWidth, height, 0.0F, 0.0F, BUTTON_CAP, BUTTON_HEIGHT, BUTTON_WIDTH, BUTTON_HEIGHT);
        if (centerWidth > 0) {
            graphics.m_280411_(BUTTON, x + capWidth, y, centerWidth, height, BUTTON_CAP, 0.0F, BUTTON_WIDTH - BUTTON_CAP * 2, BUTTON_HEIGHT, BUTTON_WIDTH, BUTTON_HEIGHT);
        }
        graphics.m_280411_(BUTTON, x + width - capWidth, y, capWidth, height, BUTTON_WIDTH - BUTTON_CAP, 0.0F, BUTTON_CAP, BUTTON_HEIGHT, BUTTON_WIDTH, BUTTON_HEIGHT);
        // Disabled buttons get a translucent dark fill over the whole area; enabled hovered ones
        // get a faint light fill inset by 2 pixels.
        if (!active) {
            graphics.m_280509_(x, y, x + width, y + height, 0x660D1311);
        } else if (hovered) {
            graphics.m_280509_(x + 2, y + 2, x + width - 2, y + height - 2, 0x24FFFFFF);
        }
    }

    public static void drawButtonText(GuiGraphics graphics, Component message, int x, int y, int width, int height, boolean active) {
        Font font = Minecraft.m_91087_().f_91062_;
        int color = active ? 0xFFF8F3DF : 0xFFB8B5A8;
        // 4 pixels of padding on each side; 8 is used as the text height for vertical centring.
        int availableWidth = Math.max(1, width - 8);
        int textWidth = font.m_92852_(message);
        if (textWidth <= availableWidth) {
            graphics.m_280614_(font, message, x + (width - textWidth) / 2, y + (height - 8) / 2, color, true);
            return;
        }
        // Scale never goes below 0.62, so a very long caption can still be wider than the button.
        float scale = Math.max(0.62F, availableWidth / (float) textWidth);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        // Positions are divided by scale because they apply after scaling: x 0, width 100 and text
        // 120 give scale 92 / 120, about 0.77, and scaledX 5, which lands near 3.8 on screen with
        // the text 92 wide.
        int scaledX = Math.round((x + width / 2.0F) / scale - textWidth / 2.0F);
        int scaledY = Math.round((y + (height - 8.0F * scale) / 2.0F) / scale);
        graphics.m_280614_(font, message, scaledX, scaledY, color, true);
        graphics.m_280168_().m_85849_();
    }

    public static void drawButtonText(GuiGraphics graphics, Component message, int x, int y, int width, int height, boolean active, float preferredScale) {
        // Exactly 1.0 takes the overload above, with its 4-pixel padding and 0.62 floor.
        if (preferredScale == 1.0F) {
            drawButtonText(graphics, message, x, y, width, height, active);
            return;
        }
        Font font = Minecraft.m_91087_().f_91062_;
        int textWidth = font.m_92852_(message);
        float widthScale = Math.max(1, width - 16) / (float) Math.max(1, textWidth);
        float heightScale = Math.max(1, height - 8) / (float) font.f_92716_;
        // Unlike the overload above this has no lower bound: the scale is the smallest of
        // preferredScale, the width fit with 8 pixels of padding per side, and the height fit
        // against font.f_92716_ with 4 per side.
        float scale = Math.min(preferredScale, Math.min(widthScale, heightScale));
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x + width / 2.0F, y + height / 2.0F, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        // Text is offset by half its width and half font.f_92716_ so it centres on the point set
        // at the middle of the button.
        graphics.m_280614_(font, message, -textWidth / 2, -font.f_92716_ / 2, active ? 0xFFF8F3DF : 0xFFB8B5A8, true);
        graphics.m_280168_().m_85849_();
    }

    public static void drawInnerBox(GuiGraphics graphics, int x, int y, int width, int height) {
        // Caps shrink to half the size for boxes under 16 pixels in a direction, so opposite
        // borders never overlap.
        int capX = Math.min(INNER_BOX_CAP, width / 2);
        int capY = Math.min(INNER_BOX_CAP, height / 2);
        int centerWidth = Math.max(0, width - capX * 2);
        int centerHeight = Math.max(0, height - capY * 2);

        // Corners come from the image's outer edges, so a 5-wide cap on the right reads source x
        // 27 to 31.
        blitUnscaled(graphics, INNER_BOX, x, y, 0, 0, capX, capY, INNER_BOX_WIDTH, INNER_BOX_HEIGHT);
        blitUnscaled(graphics, INNER_BOX, x + width - capX, y, INNER_BOX_WIDTH - capX, 0, capX, capY, INNER_BOX_WIDTH, INNER_BOX_HEIGHT);
        blitUnscaled(graphics, INNER_BOX, x, y + height - capY, 0, INNER_BOX_HEIGHT - capY, capX, capY, INNER_BOX_WIDTH, INNER_BOX_HEIGHT);
        blitUnscaled(graphics, INNER_BOX, x + width - capX, y + height - capY, INNER_BOX_WIDTH - capX, INNER_BOX_HEIGHT - capY, capX, capY, INNER_BOX_WIDTH, INNER_BOX_HEIGHT);

        // Top and bottom edges tile a 16-wide strip starting at source x 8; left and right edges
        // tile a 16-high strip starting at source y 8.
        tileRegion(graphics, INNER_BOX, x + capX, y, centerWidth, capY, INNER_BOX_CAP, 0, INNER_BOX_TILE, INNER_BOX_CAP, INNER_BOX_WIDTH, INNER_BOX_HEIGHT);
        tileRegion(graphics, INNER_BOX, x + capX, y + height - capY, centerWidth, capY, INNER_BOX_CAP, INNER_BOX_HEIGHT - INNER_BOX_CAP, INNER_BOX_TILE, INNER_BOX_CAP, INNER_BOX_WIDTH, INNER_BOX_HEIGHT);
        tileRegion(graphics, INNER_BOX, x, y + capY, capX, centerHeight, 0, INNER_BOX_CAP, INNER_BOX_CAP, INNER_BOX_TILE, INNER_BOX_WIDTH, INNER_BOX_HEIGHT);
        tileRegion(graphics, INNER_BOX, x + width - capX, y + capY, capX, centerHeight, INNER_BOX_WIDTH - INNER_BOX_CAP, INNER_BOX_CAP, INNER_BOX_CAP, INNER_BOX_TILE, INNER_BOX_WIDTH, INNER_BOX_HEIGHT);
        tileRegion(graphics, INNER_BOX, x + capX, y + capY, centerWidth, centerHeight, INNER_BOX_CAP, INNER_BOX_CAP, INNER_BOX_TILE, INNER_BOX_TILE, INNER_BOX_WIDTH, INNER_BOX_HEIGHT);
    }

    public static void drawProgressFrame(GuiGraphics graphics, int x, int y, int width, int height) {
        // Cap width keeps the source ratio 36/56 of the height, at least 4 and at most half the
        // width: height 14 gives 9.
        int destinationCap = Math.min(width / 2, Math.max(4, Math.round(height * PROGRESS_SOURCE_CAP / (float) PROGRESS_HEIGHT)));
        int centerWidth = Math.max(0, width - destinationCap * 2);
        graphics.m_280411_(PROGRESS, x, y, destinationCap, height, 0.0F, 0.0F, PROGRESS_SOURCE_CAP, PROGRESS_HEIGHT, PROGRESS_WIDTH, PROGRESS_HEIGHT);
        if (centerWidth > 0) {
            graphics.m_280411_(PROGRESS, x + destinationCap, y, centerWidth, height, PROGRESS_SOURCE_CAP, 0.0F, PROGRESS_WIDTH - PROGRESS_SOURCE_CAP * 2, PROGRESS_HEIGHT, PROGRESS_WIDTH, PROGRESS_HEIGHT);
        }
        graphics.m_280411_(PROGRESS, x + width - destinationCap, y, destinationCap, height, PROGRESS_WIDTH - PROGRESS_SOURCE_CAP, 0.0F, PROGRESS_SOURCE_CAP, PROGRESS_HEIGHT, PROGRESS_WIDTH, PROGRESS_HEIGHT);
    }

    /**
     * Repeats one source tile across the region, clipping the last row and column: a width of 40
     * with a 16 tile draws pieces 16, 16 and 8 wide. A zero or negative size draws nothing.
     */
    private static void tileRegion(GuiGraphics graphics, ResourceLocation texture, int x, int y, int width, int height, int sourceX, int sourceY, int tileWidth, int tileHeight, int textureWidth, int textureHeight) {
        for (int offsetY = 0; offsetY < height; offsetY += tileHeight) {
            int pieceHeight = Math.min(tileHeight, height - offsetY);
            for (int offsetX = 0; offsetX < width; offsetX += tileWidth) {
                int pieceWidth = Math.min(tileWidth, width - offsetX);
                blitUnscaled(graphics, texture, x + offsetX, y + offsetY, sourceX, sourceY, pieceWidth, pieceHeight, textureWidth, textureHeight);
            }
        }
    }

    private static void blitUnscaled(GuiGraphics graphics, ResourceLocation texture, int x, int y, int sourceX, int sourceY, int width, int height, int textureWidth, int textureHeight) {
        // The source region matches the drawn size, so pixels are copied 1:1; empty pieces are
        // skipped.
        if (width <= 0 || height <= 0) {
            return;
        }
        graphics.m_280411_(texture, x, y, width, height, sourceX, sourceY, width, height, textureWidth, textureHeight);
    }
}
