/*
 * Draws a window-style interface from one texture sheet plus flat colored rectangles, and reports
 * where the title-bar controls sit for mouse hit testing. Window frames, title bars and buttons
 * are cut from fixed regions of system_windows.png through the private blit helper, while panels,
 * fields, progress bars, list rows, scrollbars and focus outlines are built from m_280509_
 * rectangles, mostly in the color constants. Composite pieces reuse the simpler ones: text fields
 * and progress bars start from drawInsetPanel, scrollbars combine raised and inset panels with
 * arrows, and buttons and text fields share drawFocusRect. The control hit boxes are offsets from
 * the window's right edge that land inside the 80-pixel controls slice drawTitleBar places there,
 * so both must change together. Everything is static and keeps no state.
 */
package com.example.immortal_cultivation_mod.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class SystemGuiTextures {
    /**
     * Sheet used by every blit call, in the mod's own namespace.
     */
    static final ResourceLocation WINDOWS = new ResourceLocation(
            "immortal_cultivation_mod",
            "textures/gui/system_windows.png"
    );

    /**
     * Passed as both width and height of the sheet, so the sheet is treated as square.
     */
    private static final int TEXTURE_SIZE = 1254;

    /**
     * Source-sheet pixel coordinates of the window frame; body and bottom rows share WINDOW_X,
     * WINDOW_LEFT_INNER_X and WINDOW_RIGHT_INNER_X as their three column starts.
     */
    private static final int WINDOW_X = 40;
    private static final int WINDOW_Y = 61;
    private static final int WINDOW_RIGHT = 549;
    private static final int WINDOW_BODY_Y = 130;
    private static final int WINDOW_BOTTOM_Y = 412;
    private static final int WINDOW_BOTTOM = 427;
    private static final int WINDOW_LEFT_INNER_X = 54;
    private static final int WINDOW_RIGHT_INNER_X = 536;

    /**
     * The *_SOURCE_* values are sizes on the sheet and the others are on-screen sizes, e.g. a
     * 20x69 source corner goes into a 10x35 screen area.
     */
    private static final int TITLE_LEFT_SOURCE_WIDTH = 20;
    private static final int TITLE_BLANK_X = 300;
    private static final int TITLE_CONTROLS_X = 389;
    private static final int TITLE_SOURCE_HEIGHT = 69;
    private static final int TITLE_LEFT_WIDTH = 10;
    private static final int TITLE_CONTROLS_WIDTH = 80;
    private static final int TITLE_HEIGHT = 35;
    private static final int BORDER_LEFT_WIDTH = 7;
    private static final int BORDER_RIGHT_WIDTH = 7;
    private static final int BORDER_BOTTOM_HEIGHT = 8;

    /**
     * Button slices come from row 808 of the sheet: a 13-wide left cap, a 2-wide centre strip at x
     * 62 and a 13-wide right cap at x 223, each shown 5 pixels wide.
     */
    private static final int BUTTON_X = 41;
    private static final int BUTTON_Y = 808;
    private static final int BUTTON_SOURCE_HEIGHT = 58;
    private static final int BUTTON_LEFT_SOURCE_WIDTH = 13;
    private static final int BUTTON_RIGHT_X = 223;
    private static final int BUTTON_RIGHT_SOURCE_WIDTH = 13;
    private static final int BUTTON_BLANK_X = 62;
    private static final int BUTTON_CAP_WIDTH = 5;

    private static final int FACE = 0xFFC0C0C0;
    private static final int LIGHT = 0xFFDFDFDF;
    private static final int HIGHLIGHT = 0xFFFFFFFF;
    private static final int SHADOW = 0xFF808080;
    private static final int DARK_SHADOW = 0xFF202020;
    private static final int CONTENT = 0xFFF7F7F7;
    private static final int SELECTION = 0xFF0A4DBF;
    private static final int SELECTION_HOVER = 0xFFD8E7FA;

    private SystemGuiTextures() {
    }

    /**
     * Builds the window as a title bar plus a three-column body and a three-column bottom edge,
     * with only the middle column and the rows stretching to fit.
     */
    static void drawWindow(GuiGraphics graphics, int x, int y, int width, int height) {
        // 91 is the 10-pixel left title cap plus the 80-pixel controls slice plus one pixel, so
        // the stretched title centre never collapses below 1.
        int safeWidth = Math.max(91, width);
        drawTitleBar(graphics, x, y, safeWidth);
        // The raw height is tested before clamping, so a height of 35 or less draws the title bar
        // alone.
        if (height <= TITLE_HEIGHT) {
            // Collapsed windows show only the title bar.
            return;
        }
        // 44 is the 35 title plus the 8-pixel bottom border plus one body row; heights 36 to 43
        // are raised to it.
        int safeHeight = Math.max(44, height);
        // Example: width 200, height 100 gives a body 186 wide and 57 tall, with the right border
        // at x + 193 and the bottom border starting at y + 92.
        int bodyHeight = Math.max(1, safeHeight - TITLE_HEIGHT - BORDER_BOTTOM_HEIGHT);
        int bodyWidth = Math.max(1, safeWidth - BORDER_LEFT_WIDTH - BORDER_RIGHT_WIDTH);

        // The three body columns all sample the 282-pixel-tall source band starting at
        // WINDOW_BODY_Y, whatever the on-screen body height.
        blit(graphics, x, y + TITLE_HEIGHT, BORDER_LEFT_WIDTH, bodyHeight,
                WINDOW_X, WINDOW_BODY_Y, 14, 282);
        blit(graphics, x + BORDER_LEFT_WIDTH, y + TITLE_HEIGHT, bodyWidth, bodyHeight,
                WINDOW_LEFT_INNER_X, WINDOW_BODY_Y, 482, 282);
        blit(graphics, x + safeWidth - BORDER_RIGHT_WIDTH, y + TITLE_HEIGHT,
                BORDER_RIGHT_WIDTH, bodyHeight,
                WINDOW_RIGHT_INNER_X, WINDOW_BODY_Y, 13, 282);

        // Bottom edge reuses the same three column starts with the 15-pixel source row at
        // WINDOW_BOTTOM_Y.
        blit(graphics, x, y + safeHeight - BORDER_BOTTOM_HEIGHT, BORDER_LEFT_WIDTH,
                BORDER_BOTTOM_HEIGHT, WINDOW_X, WINDOW_BOTTOM_Y, 14, 15);
        blit(graphics, x + BORDER_LEFT_WIDTH, y + safeHeight - BORDER_BOTTOM_HEIGHT,
                bodyWidth, BORDER_BOTTOM_HEIGHT,
                WINDOW_LEFT_INNER_X, WINDOW_BOTTOM_Y, 482, 15);
        blit(graphics, x + safeWidth - BORDER_RIGHT_WIDTH,
                y + safeHeight - BORDER_BOTTOM_HEIGHT, BORDER_RIGHT_WIDTH,
                BORDER_BOTTOM_HEIGHT, WINDOW_RIGHT_INNER_X, WINDOW_BOTTOM_Y,
                13, 15);
    }

    /**
     * Lays out a fixed left cap, a stretched centre and the fixed controls slice at the right
     * edge; for width 300 the centre is 210 wide and the controls start at x + 220.
     */
    private static void drawTitleBar(GuiGraphics graphics, int x, int y, int width) {
        int controlsWidth = TITLE_CONTROLS_WIDTH;
        blit(graphics, x, y, TITLE_LEFT_WIDTH, TITLE_HEIGHT,
                WINDOW_X, WINDOW_Y, TITLE_LEFT_SOURCE_WIDTH, TITLE_SOURCE_HEIGHT);
        // Only a 2-pixel source column is sampled here, so the centre has no detail that would
        // show stretching.
        blit(graphics, x + TITLE_LEFT_WIDTH, y,
                Math.max(1, width - TITLE_LEFT_WIDTH - controlsWidth), TITLE_HEIGHT,
                TITLE_BLANK_X, WINDOW_Y, 2, TITLE_SOURCE_HEIGHT);
        // The 160-wide source controls strip is drawn 80 wide; the close, maximize and minimize
        // hit boxes below sit inside this slice.
        blit(graphics, x + width - controlsWidth, y, controlsWidth, TITLE_HEIGHT,
                TITLE_CONTROLS_X, WINDOW_Y, 160, TITLE_SOURCE_HEIGHT);
    }

    /**
     * For width 60 the caps sit at x and x + 55 with a 50-wide centre between them.
     */
    public static void drawButton(GuiGraphics graphics, int x, int y, int width, int height,
                                  boolean active, boolean hovered) {
        // The two-pixel centre strip is stretched across the space between the caps.
        int centerSpan = Math.max(1, width - BUTTON_CAP_WIDTH * 2);
        blit(graphics, x, y, BUTTON_CAP_WIDTH, height,
                BUTTON_X, BUTTON_Y, BUTTON_LEFT_SOURCE_WIDTH, BUTTON_SOURCE_HEIGHT);
        blit(graphics, x + BUTTON_CAP_WIDTH, y, centerSpan, height,
                BUTTON_BLANK_X, BUTTON_Y, 2, BUTTON_SOURCE_HEIGHT);
        blit(graphics, x + width - BUTTON_CAP_WIDTH, y, BUTTON_CAP_WIDTH, height,
                BUTTON_RIGHT_X, BUTTON_Y, BUTTON_RIGHT_SOURCE_WIDTH, BUTTON_SOURCE_HEIGHT);
        // Inactive buttons get a tinted rectangle inset 2 pixels; only active buttons can show the
        // hover outline, inset 3 pixels.
        if (!active) {
            graphics.m_280509_(x + 2, y + 2, x + width - 2, y + height - 2, 0x66707070);
        } else if (hovered) {
            drawFocusRect(graphics, x + 3, y + 3, width - 6, height - 6);
        }
    }

    public static void drawInsetPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        drawInsetPanel(graphics, x, y, width, height, CONTENT);
    }

    /**
     * Sunken look: dark lines top and left, light lines bottom and right, each two pixels deep,
     * then the interior inset by 2 in fillColor.
     */
    public static void drawInsetPanel(GuiGraphics graphics, int x, int y, int width,
                                      int height, int fillColor) {
        // Too small for the two-pixel bevel on each side, so the whole area gets fillColor alone.
        if (width < 4 || height < 4) {
            graphics.m_280509_(x, y, x + width, y + height, fillColor);
            return;
        }
        // FACE base first, then the bevel lines, then the interior, in that order.
        graphics.m_280509_(x, y, x + width, y + height, FACE);

        graphics.m_280509_(x, y, x + width - 1, y + 1, DARK_SHADOW);
        graphics.m_280509_(x, y, x + 1, y + height - 1, DARK_SHADOW);
        graphics.m_280509_(x + 1, y + 1, x + width - 2, y + 2, SHADOW);
        graphics.m_280509_(x + 1, y + 1, x + 2, y + height - 2, SHADOW);

        // Bottom and right outer lines run the full length to the corner, while the top and left
        // ones stop one pixel short, so the corner pixels belong to the bottom and right lines.
        graphics.m_280509_(x + 1, y + height - 1, x + width, y + height, HIGHLIGHT);
        graphics.m_280509_(x + width - 1, y + 1, x + width, y + height, HIGHLIGHT);
        graphics.m_280509_(x + 2, y + height - 2, x + width - 1, y + height - 1, LIGHT);
        graphics.m_280509_(x + width - 2, y + 2, x + width - 1, y + height - 1, LIGHT);
        graphics.m_280509_(x + 2, y + 2, x + width - 2, y + height - 2, fillColor);
    }

    /**
     * Mirror of drawInsetPanel with light edges top and left and dark edges bottom and right, and
     * no separate interior color beyond FACE.
     */
    public static void drawRaisedPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        if (width < 4 || height < 4) {
            graphics.m_280509_(x, y, x + width, y + height, FACE);
            return;
        }
        graphics.m_280509_(x, y, x + width, y + height, FACE);
        graphics.m_280509_(x, y, x + width - 1, y + 1, HIGHLIGHT);
        graphics.m_280509_(x, y, x + 1, y + height - 1, HIGHLIGHT);
        graphics.m_280509_(x + 1, y + 1, x + width - 2, y + 2, LIGHT);
        graphics.m_280509_(x + 1, y + 1, x + 2, y + height - 2, LIGHT);
        graphics.m_280509_(x + 1, y + height - 1, x + width, y + height, DARK_SHADOW);
        graphics.m_280509_(x + width - 1, y + 1, x + width, y + height, DARK_SHADOW);
        graphics.m_280509_(x + 2, y + height - 2, x + width - 1, y + height - 1, SHADOW);
        graphics.m_280509_(x + width - 2, y + 2, x + width - 1, y + height - 1, SHADOW);
    }

    /**
     * Text fields are inset panels with HIGHLIGHT as the interior and a dotted outline 3 pixels in
     * when focused.
     */
    public static void drawTextField(GuiGraphics graphics, int x, int y, int width,
                                     int height, boolean focused) {
        drawInsetPanel(graphics, x, y, width, height, HIGHLIGHT);
        if (focused) {
            drawFocusRect(graphics, x + 3, y + 3, width - 6, height - 6);
        }
    }

    /**
     * Fills a 3-pixel-inset track with blocks 7 wide and 9 apart, leaving 2-pixel gaps.
     */
    public static void drawProgressBar(GuiGraphics graphics, int x, int y, int width,
                                       int height, float progress) {
        drawInsetPanel(graphics, x, y, width, height, 0xFFE8E8E8);
        int innerWidth = Math.max(0, width - 6);
        // Progress is clamped to 0..1; a NaN progress rounds to 0 filled pixels. Example: width
        // 106 and progress 0.5 give an inner width of 100 and 50 filled pixels.
        int filled = Math.round(innerWidth * Math.max(0F, Math.min(1F, progress)));
        // With 50 filled pixels, blocks start at offsets 0, 9, 18, 27, 36 and 45, and the last is
        // cut to 5 wide.
        for (int offset = 0; offset < filled; offset += 9) {
            int visible = Math.min(7, filled - offset);
            graphics.m_280509_(x + 3 + offset, y + 3, x + 3 + offset + visible,
                    y + height - 3, SELECTION);
        }
    }

    /**
     * Draws three diagonal lines of single pixels towards the bottom-right corner, 3 pixels in
     * from the right and bottom edges.
     */
    static void drawResizeGrip(GuiGraphics graphics, int x, int y, int width, int height) {
        int right = x + width - 3;
        int bottom = y + height - 3;
        int pixelSize = 1;
        // Lines have lengths 3, 6 and 9 and run from (right - length, bottom) up to (right, bottom
        // - length), each with length + 1 dark pixels and a HIGHLIGHT pixel below each.
        for (int step = 0; step < 3; step++) {
            int length = 3 + step * 3;
            for (int offset = 0; offset <= length; offset++) {
                int pixelX = right - length + offset;
                int pixelY = bottom - offset;
                graphics.m_280509_(pixelX, pixelY, pixelX + pixelSize, pixelY + pixelSize,
                        DARK_SHADOW);
                if (pixelY + pixelSize < y + height - 1) {
                    graphics.m_280509_(pixelX, pixelY + pixelSize, pixelX + pixelSize,
                            pixelY + pixelSize + 1, HIGHLIGHT);
                }
            }
        }
    }

    /**
     * Background priority is selected, then hovered, then plain; the 1-pixel separator on the
     * bottom row is drawn in every case.
     */
    public static void drawListRow(GuiGraphics graphics, int x, int y, int width,
                                   int height, boolean selected, boolean hovered) {
        if (selected) {
            graphics.m_280509_(x, y, x + width, y + height, SELECTION);
        } else if (hovered) {
            graphics.m_280509_(x, y, x + width, y + height, SELECTION_HOVER);
        } else {
            graphics.m_280509_(x, y, x + width, y + height, HIGHLIGHT);
        }
        graphics.m_280509_(x, y + height - 1, x + width, y + height, 0xFFE2E2E2);
    }

    /**
     * Lays out an up button, an inset track and a down button, then places a thumb sized and
     * positioned from offset, visible and total.
     */
    public static void drawVerticalScrollbar(GuiGraphics graphics, int x, int y, int width,
                                             int height, int offset, int visible, int total) {
        if (width < 8 || height < 30) {
            return;
        }
        // Arrow buttons are square where space allows but never take more than a third of the
        // height. Example: width 16, height 120 gives 16-pixel buttons and an 88-pixel track.
        int arrowHeight = Math.min(width, height / 3);
        drawRaisedPanel(graphics, x, y, width, arrowHeight);
        drawRaisedPanel(graphics, x, y + height - arrowHeight, width, arrowHeight);
        drawArrow(graphics, x + width / 2, y + arrowHeight / 2, true);
        drawArrow(graphics, x + width / 2, y + height - arrowHeight / 2 - 1, false);
        int trackHeight = height - arrowHeight * 2;
        drawInsetPanel(graphics, x, y + arrowHeight, width, trackHeight, 0xFFD4D4D4);
        // The thumb fills the track minus its 2-pixel inset when everything fits, otherwise takes
        // the visible share but at least 9. With visible 10 and total 40 the thumb is 84 * 10 / 40
        // = 21.
        int thumbHeight = total <= visible
                ? Math.max(1, trackHeight - 4)
                : Math.max(9, (trackHeight - 4) * visible / Math.max(visible, total));
        thumbHeight = Math.min(Math.max(1, trackHeight - 4), thumbHeight);
        // Travel is the track space the thumb can move through; in the example 84 - 21 = 63.
        int travel = Math.max(0, Math.max(1, trackHeight - 4) - thumbHeight);
        int maxOffset = Math.max(0, total - visible);
        // Offset is clamped to 0..maxOffset and mapped linearly onto travel; offset 15 of
        // maxOffset 30 gives round(31.5) = 32, so the thumb starts at y + 50.
        int thumbY = y + arrowHeight + 2 + (maxOffset == 0 ? 0
                : Math.round((float) (travel * Math.max(0, Math.min(maxOffset, offset)))
                / maxOffset));
        drawRaisedPanel(graphics, x + 2, thumbY, width - 4, thumbHeight);
    }

    /**
     * Three rows at cy - 1, cy and cy + 1 that are 1, 3 and 5 pixels wide, narrow at the top for
     * up and at the bottom for down.
     */
    private static void drawArrow(GuiGraphics graphics, int cx, int cy, boolean up) {
        int color = 0xFF101010;
        for (int row = 0; row < 3; row++) {
            int halfWidth = up ? row : 2 - row;
            int rowY = cy + row - 1;
            graphics.m_280509_(cx - halfWidth, rowY, cx + halfWidth + 1, rowY + 1, color);
        }
    }

    /**
     * Dotted outline with every other pixel set; sizes under 2 in either direction draw nothing.
     */
    private static void drawFocusRect(GuiGraphics graphics, int x, int y,
                                      int width, int height) {
        if (width < 2 || height < 2) {
            return;
        }
        int color = 0xFF303030;
        for (int offset = 0; offset < width; offset += 2) {
            graphics.m_280509_(x + offset, y, x + offset + 1, y + 1, color);
            graphics.m_280509_(x + offset, y + height - 1, x + offset + 1,
                    y + height, color);
        }
        // Side dots start at offset 2 and stop before the last row, so the corner dots come only
        // from the top and bottom loops; for height 6 the sides get offsets 2 and 4.
        for (int offset = 2; offset < height - 1; offset += 2) {
            graphics.m_280509_(x, y + offset, x + 1, y + offset + 1, color);
            graphics.m_280509_(x + width - 1, y + offset, x + width,
                    y + offset + 1, color);
        }
    }

    /**
     * Keeps title text 4 pixels clear of the 80-pixel controls slice.
     */
    static int titleTextRight(int windowX, int windowWidth) {
        return windowX + windowWidth - TITLE_CONTROLS_WIDTH - 4;
    }

    /**
     * Close, maximize and minimize hit boxes sit 30, 53 and 76 pixels left of the window's right
     * edge, each 22 wide, so they span the controls slice from right - 76 to right - 8.
     */
    static int closeX(int windowX, int windowWidth) {
        return windowX + windowWidth - 30;
    }

    static int maximizeX(int windowX, int windowWidth) {
        return windowX + windowWidth - 53;
    }

    static int minimizeX(int windowX, int windowWidth) {
        return windowX + windowWidth - 76;
    }

    static int closeY(int windowY) {
        return windowY + 8;
    }

    static int closeWidth() {
        return 22;
    }

    static int closeHeight() {
        return 20;
    }

    /**
     * Ranges are half-open, so a mouse exactly on the right or bottom edge of a box is outside it.
     */
    static boolean isOverClose(double mouseX, double mouseY, int windowX, int windowY,
                               int windowWidth) {
        int closeX = closeX(windowX, windowWidth);
        int closeY = closeY(windowY);
        return mouseX >= closeX && mouseX < closeX + closeWidth()
                && mouseY >= closeY && mouseY < closeY + closeHeight();
    }

    static boolean isOverMaximize(double mouseX, double mouseY, int windowX,
                                  int windowY, int windowWidth) {
        return isOverTitleControl(mouseX, mouseY,
                maximizeX(windowX, windowWidth), windowY);
    }

    static boolean isOverMinimize(double mouseX, double mouseY, int windowX,
                                  int windowY, int windowWidth) {
        return isOverTitleControl(mouseX, mouseY,
                minimizeX(windowX, windowWidth), windowY);
    }

    /**
     * Same test as isOverClose but with the box's left edge supplied, sharing the close box's y,
     * width and height.
     */
    private static boolean isOverTitleControl(double mouseX, double mouseY,
                                              int x, int windowY) {
        int y = closeY(windowY);
        return mouseX >= x && mouseX < x + closeWidth()
                && mouseY >= y && mouseY < y + closeHeight();
    }

    /**
     * Destination rectangle comes first and the source region second; the source size may differ
     * from the destination size, as in the title and button slices.
     */
    private static void blit(GuiGraphics graphics, int x, int y, int width, int height,
                             int sourceX, int sourceY, int sourceWidth, int sourceHeight) {
        graphics.m_280411_(WINDOWS, x, y, width, height, sourceX, sourceY,
                sourceWidth, sourceHeight, TEXTURE_SIZE, TEXTURE_SIZE);
    }
}
