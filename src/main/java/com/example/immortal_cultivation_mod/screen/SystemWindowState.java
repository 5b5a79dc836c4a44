/*
 * Tracks one movable, resizable window on a desktop area of the given pixel size, along with its
 * minimized and maximized states. A screen first calls initializeCentered or placeNextTo with the
 * desktop size. It then routes left-button presses to beginDrag, mouse moves to dragTo and
 * releases to endDrag, and nearly every change ends by clamping the window back onto the desktop.
 * The press snapshot fields let each dragTo work from the geometry at press time, not from the
 * previous move. contentLayout turns the current size into a ContentLayout that scales a fixed
 * reference design into the window body and maps coordinates both ways.
 */
package com.example.immortal_cultivation_mod.screen;

import net.minecraft.util.Mth;

/** Mutable window geometry for the custom desktop-modeled container screens. */
final class SystemWindowState {
    /**
     * Height of the title bar and the floor for every window height, so a minimized window keeps
     * exactly this strip.
     */
    static final int TITLE_HEIGHT = 35;

    /**
     * Thickness of the band inside each edge where a press starts a resize instead of a move.
     */
    private static final int RESIZE_BORDER = 8;

    private final int initialWidth;
    private final int initialHeight;
    private final int minimumWidth;
    private final int minimumHeight;
    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * Geometry saved when maximizing and put back when toggleMaximize restores the window.
     */
    private int restoreX;
    private int restoreY;
    private int restoreWidth;
    private int restoreHeight;
    /**
     * Mouse position and geometry captured by beginDrag; dragTo measures every offset from these,
     * so error does not build up across many moves.
     */
    private int pressMouseX;
    private int pressMouseY;
    private int pressX;
    private int pressY;
    private int pressWidth;
    private int pressHeight;
    private DragMode dragMode = DragMode.NONE;
    /**
     * False until the first initializeCentered; later calls only clamp, so a window the user moved
     * keeps its place when the desktop changes size.
     */
    private boolean initialized;
    private boolean minimized;
    private boolean maximized;

    /**
     * Minimums default to half the initial size, with floors of 220 and 140; for example 480 by
     * 344 gives 240 by 172.
     */
    SystemWindowState(int initialWidth, int initialHeight) {
        this(initialWidth, initialHeight, Math.max(220, initialWidth / 2), Math.max(140, initialHeight / 2));
    }

    /**
     * Widths are forced to at least 1 and heights to at least TITLE_HEIGHT, so the title bar
     * always fits.
     */
    SystemWindowState(int initialWidth, int initialHeight, int minimumWidth, int minimumHeight) {
        this.initialWidth = Math.max(1, initialWidth);
        this.initialHeight = Math.max(TITLE_HEIGHT, initialHeight);
        this.minimumWidth = Math.max(1, minimumWidth);
        this.minimumHeight = Math.max(TITLE_HEIGHT, minimumHeight);
        this.width = this.initialWidth;
        this.height = this.initialHeight;
    }

    void initializeCentered(int desktopWidth, int desktopHeight) {
        if (this.initialized) {
            clampToDesktop(desktopWidth, desktopHeight);
            return;
        }
        // Shrinks the initial size to fit, then centers; for a desktop 400 wide and a window 480
        // wide, width becomes 400 and x becomes 0.
        int maximumWidth = maximumDesktopWidth(desktopWidth);
        int maximumHeight = maximumDesktopHeight(desktopHeight);
        this.width = Math.min(this.initialWidth, maximumWidth);
        this.height = Math.min(this.initialHeight, maximumHeight);
        this.x = Math.max(0, (maximumWidth - this.width) / 2);
        this.y = Math.max(0, (maximumHeight - this.height) / 2);
        this.initialized = true;
    }

    /**
     * Tries 12 pixels right of the other window, then 12 pixels left of it, with top edges
     * aligned; when neither fits, it cascades 26 pixels down and right from the other window's
     * corner.
     */
    void placeNextTo(SystemWindowState other, int desktopWidth, int desktopHeight) {
        // Runs first so this.width is final before the left candidate is computed from it.
        initializeCentered(desktopWidth, desktopHeight);
        int maximumWidth = maximumDesktopWidth(desktopWidth);
        int maximumHeight = maximumDesktopHeight(desktopHeight);
        int right = other.x() + other.width() + 12;
        int left = other.x() - this.width - 12;
        if (right + this.width <= maximumWidth) {
            this.x = right;
            this.y = other.y();
        } else if (left >= 0) {
            this.x = left;
            this.y = other.y();
        } else {
            this.x = Mth.m_14045_(other.x() + 26, 0, Math.max(0, maximumWidth - this.width));
            this.y = Mth.m_14045_(other.y() + 26, 0, Math.max(0, maximumHeight - renderedHeight()));
        }
        // The side placements check only horizontal room, so this clamp also keeps the height and
        // y on the desktop.
        clampToDesktop(desktopWidth, desktopHeight);
    }

    /**
     * Returns whether the press was taken; only the left button counts, and a maximized window
     * never starts a drag.
     */
    boolean beginDrag(double mouseX, double mouseY, int button, int desktopWidth, int desktopHeight) {
        if (button != 0 || this.maximized
                || !contains((int) Math.floor(mouseX), (int) Math.floor(mouseY))) {
            return false;
        }
        int mx = (int) Math.floor(mouseX);
        int my = (int) Math.floor(mouseY);
        // Edge bands win over the title bar, so a press in the top 8 pixels resizes; a minimized
        // window can only be moved.
        DragMode candidate = this.minimized ? DragMode.NONE : resizeMode(mx, my);
        // The rightmost 82 pixels of the title bar never start a move.
        if (candidate == DragMode.NONE && my >= this.y && my < this.y + TITLE_HEIGHT
                && mx < this.x + this.width - 82) {
            candidate = DragMode.MOVE;
        }
        if (candidate == DragMode.NONE) {
            return false;
        }
        this.dragMode = candidate;
        this.pressMouseX = mx;
        this.pressMouseY = my;
        this.pressX = this.x;
        this.pressY = this.y;
        this.pressWidth = this.width;
        this.pressHeight = this.height;
        clampToDesktop(desktopWidth, desktopHeight);
        return true;
    }

    /**
     * Applies the pointer offset since beginDrag to the geometry captured then; returns false when
     * no drag is active.
     */
    boolean dragTo(double mouseX, double mouseY, int desktopWidth, int desktopHeight) {
        if (this.dragMode == DragMode.NONE) {
            return false;
        }
        int maximumWidth = maximumDesktopWidth(desktopWidth);
        int maximumHeight = maximumDesktopHeight(desktopHeight);
        // Minimums are capped by the desktop size, so a small desktop cannot force the window
        // larger than itself.
        int effectiveMinimumWidth = Math.min(this.minimumWidth, maximumWidth);
        int effectiveMinimumHeight = Math.min(this.minimumHeight, maximumHeight);
        int dx = (int) Math.floor(mouseX) - this.pressMouseX;
        int dy = (int) Math.floor(mouseY) - this.pressMouseY;
        // A move only shifts the position; the clamp then keeps the window, or just its title bar
        // when minimized, on the desktop.
        if (this.dragMode == DragMode.MOVE) {
            this.x = this.pressX + dx;
            this.y = this.pressY + dy;
            clampToDesktop(desktopWidth, desktopHeight);
            return true;
        }
        // Corner modes set one horizontal and one vertical flag, so two branches run. A left
        // resize keeps the right edge fixed: with press x 100, width 300 and minimum 240, dx -50
        // gives x 50 and width 350, while dx +100 clamps x to 160 and width to 240.
        if (this.dragMode.left) {
            int fixedRight = Math.min(maximumWidth, this.pressX + this.pressWidth);
            int maximumX = Math.max(0, fixedRight - effectiveMinimumWidth);
            int nextX = Mth.m_14045_(this.pressX + dx, 0, maximumX);
            this.x = nextX;
            this.width = Math.max(effectiveMinimumWidth, fixedRight - nextX);
        }
        // A right resize keeps the press x and limits the width to the room left up to the
        // desktop's right side.
        if (this.dragMode.right) {
            int maximumResizableWidth = Math.max(effectiveMinimumWidth, maximumWidth - this.pressX);
            this.x = Math.min(this.pressX, Math.max(0, maximumWidth - effectiveMinimumWidth));
            this.width = Mth.m_14045_(this.pressWidth + dx, effectiveMinimumWidth, maximumResizableWidth);
        }
        // Mirrors the left-edge case on the vertical axis, with the bottom edge fixed.
        if (this.dragMode.top) {
            int fixedBottom = Math.min(maximumHeight, this.pressY + this.pressHeight);
            int maximumY = Math.max(0, fixedBottom - effectiveMinimumHeight);
            int nextY = Mth.m_14045_(this.pressY + dy, 0, maximumY);
            this.y = nextY;
            this.height = Math.max(effectiveMinimumHeight, fixedBottom - nextY);
        }
        // Mirrors the right-edge case, limited by the desktop's bottom.
        if (this.dragMode.bottom) {
            int maximumResizableHeight = Math.max(effectiveMinimumHeight, maximumHeight - this.pressY);
            this.y = Math.min(this.pressY, Math.max(0, maximumHeight - effectiveMinimumHeight));
            this.height = Mth.m_14045_(this.pressHeight + dy, effectiveMinimumHeight, maximumResizableHeight);
        }
        clampToDesktop(desktopWidth, desktopHeight);
        return true;
    }

    void endDrag() {
        this.dragMode = DragMode.NONE;
    }

    /**
     * Keeps the stored height, so un-minimizing shows the previous size; any drag in progress
     * ends.
     */
    void toggleMinimize() {
        this.minimized = !this.minimized;
        endDrag();
    }

    /**
     * Maximizing saves the geometry and fills the desktop from 0,0; a second call restores the
     * saved geometry clamped to the current desktop. Either way the window is un-minimized and any
     * drag ends.
     */
    void toggleMaximize(int desktopWidth, int desktopHeight) {
        if (this.minimized) {
            this.minimized = false;
        }
        endDrag();
        if (this.maximized) {
            this.x = this.restoreX;
            this.y = this.restoreY;
            this.width = this.restoreWidth;
            this.height = this.restoreHeight;
            this.maximized = false;
            clampToDesktop(desktopWidth, desktopHeight);
            return;
        }
        this.restoreX = this.x;
        this.restoreY = this.y;
        this.restoreWidth = this.width;
        this.restoreHeight = this.height;
        this.x = 0;
        this.y = 0;
        this.width = maximumDesktopWidth(desktopWidth);
        this.height = maximumDesktopHeight(desktopHeight);
        this.maximized = true;
    }

    /**
     * Fits a reference design, title bar included, into the window without ever enlarging it, and
     * centers the result. Example: reference 480 by 344 in a window 360 by 344 gives body ratios
     * 360/480 = 0.75 and 309/309 = 1, so scale is 0.75 and the 231.75-high body is centered in
     * 309.
     */
    ContentLayout contentLayout(int referenceWidth, int referenceHeight) {
        float safeReferenceWidth = Math.max(1, referenceWidth);
        float safeReferenceBodyHeight = Math.max(1, referenceHeight - TITLE_HEIGHT);
        float availableWidth = Math.max(1, this.width);
        float availableBodyHeight = Math.max(1, this.height - TITLE_HEIGHT);
        float scale = Math.min(1.0F, Math.min(
                availableWidth / safeReferenceWidth,
                availableBodyHeight / safeReferenceBodyHeight));
        // Keeps the scale positive so virtualX and virtualY never divide by zero.
        scale = Math.max(0.01F, scale);
        float renderedWidth = safeReferenceWidth * scale;
        float renderedBodyHeight = safeReferenceBodyHeight * scale;
        float originX = this.x + (availableWidth - renderedWidth) / 2.0F;
        float bodyTop = this.y + TITLE_HEIGHT + (availableBodyHeight - renderedBodyHeight) / 2.0F;
        // Lifting the origin by the scaled title height makes design row baseY + TITLE_HEIGHT land
        // exactly on bodyTop.
        float originY = bodyTop - TITLE_HEIGHT * scale;
        return new ContentLayout(this.x, this.y, originX, originY, scale);
    }

    /**
     * Uses renderedHeight, so a minimized window only takes points on its title bar.
     */
    boolean contains(double mouseX, double mouseY) {
        return mouseX >= this.x && mouseX < this.x + this.width
                && mouseY >= this.y && mouseY < this.y + renderedHeight();
    }

    boolean isDragging() {
        return this.dragMode != DragMode.NONE;
    }

    boolean isResizing() {
        return this.dragMode != DragMode.NONE && this.dragMode != DragMode.MOVE;
    }

    boolean isMinimized() {
        return this.minimized;
    }

    boolean isMaximized() {
        return this.maximized;
    }

    int x() {
        return this.x;
    }

    int y() {
        return this.y;
    }

    int width() {
        return this.width;
    }

    int height() {
        return this.height;
    }

    int renderedHeight() {
        return this.minimized ? TITLE_HEIGHT : this.height;
    }

    /**
     * Tests corner pairs before single edges, so a press inside two bands resizes both axes.
     */
    private DragMode resizeMode(int mouseX, int mouseY) {
        boolean left = mouseX < this.x + RESIZE_BORDER;
        boolean right = mouseX >= this.x + this.width - RESIZE_BORDER;
        boolean top = mouseY < this.y + RESIZE_BORDER;
        boolean bottom = mouseY >= this.y + this.height - RESIZE_BORDER;
        if (left && top) {
            return DragMode.TOP_LEFT;
        }
        if (right && top) {
            return DragMode.TOP_RIGHT;
        }
        if (left && bottom) {
            return DragMode.BOTTOM_LEFT;
        }
        if (right && bottom) {
            return DragMode.BOTTOM_RIGHT;
        }
        if (left) {
            return DragMode.LEFT;
        }
        if (right) {
            return DragMode.RIGHT;
        }
        if (top) {
            return DragMode.TOP;
        }
        if (bottom) {
            return DragMode.BOTTOM;
        }
        return DragMode.NONE;
    }

    /**
     * Keeps the rules other methods rely on: a maximized window fills the desktop; otherwise the
     * size lies between the effective minimum and the desktop, and the position keeps the window,
     * or only its title bar when minimized, inside.
     */
    private void clampToDesktop(int desktopWidth, int desktopHeight) {
        int maximumWidth = maximumDesktopWidth(desktopWidth);
        int maximumHeight = maximumDesktopHeight(desktopHeight);
        if (this.maximized) {
            this.x = 0;
            this.y = 0;
            this.width = maximumWidth;
            this.height = maximumHeight;
            return;
        }
        int effectiveMinimumWidth = Math.min(this.minimumWidth, maximumWidth);
        int effectiveMinimumHeight = Math.min(this.minimumHeight, maximumHeight);
        this.width = Mth.m_14045_(this.width, effectiveMinimumWidth, maximumWidth);
        this.height = Mth.m_14045_(this.height, effectiveMinimumHeight, maximumHeight);
        // Size is clamped before position because the allowed x and y ranges depend on the final
        // size.
        this.x = Mth.m_14045_(this.x, 0, Math.max(0, maximumWidth - this.width));
        this.y = Mth.m_14045_(this.y, 0, Math.max(0, maximumHeight - renderedHeight()));
    }

    private static int maximumDesktopWidth(int desktopWidth) {
        return Math.max(1, desktopWidth);
    }

    private static int maximumDesktopHeight(int desktopHeight) {
        return Math.max(TITLE_HEIGHT, desktopHeight);
    }

    /**
     * Maps design coordinates anchored at baseX, baseY to the screen as origin + (value - base) *
     * scale; virtualX and virtualY invert this for mouse input.
     */
    record ContentLayout(int baseX, int baseY, float originX, float originY, float scale) {
        /**
         * Offset to pair with scaling by scale so that base lands on origin, since base * scale +
         * translation = origin.
         */
        float translationX() {
            return this.originX - this.baseX * this.scale;
        }

        float translationY() {
            return this.originY - this.baseY * this.scale;
        }

        int mapX(int value) {
            return Math.round(this.originX + (value - this.baseX) * this.scale);
        }

        int mapY(int value) {
            return Math.round(this.originY + (value - this.baseY) * this.scale);
        }

        /**
         * Rounds but never returns below 1, so small elements stay visible.
         */
        int mapWidth(int value) {
            return Math.max(1, Math.round(value * this.scale));
        }

        int mapHeight(int value) {
            return Math.max(1, Math.round(value * this.scale));
        }

        /**
         * Exact inverse of mapX without rounding; with base 100, origin 100 and scale 0.5, screen
         * 150 maps back to design 200.
         */
        double virtualX(double value) {
            return this.baseX + (value - this.originX) / this.scale;
        }

        double virtualY(double value) {
            return this.baseY + (value - this.originY) / this.scale;
        }
    }

    /**
     * Edge flags read by dragTo; NONE and MOVE set none, so dragTo recognizes MOVE by identity
     * before it looks at any flag.
     */
    private enum DragMode {
        NONE(false, false, false, false),
        MOVE(false, false, false, false),
        LEFT(true, false, false, false),
        RIGHT(false, true, false, false),
        TOP(false, false, true, false),
        BOTTOM(false, false, false, true),
        TOP_LEFT(true, false, true, false),
        TOP_RIGHT(false, true, true, false),
        BOTTOM_LEFT(true, false, false, true),
        BOTTOM_RIGHT(false, true, false, true);

        private final boolean left;
        private final boolean right;
        private final boolean top;
        private final boolean bottom;

        DragMode(boolean left, boolean right, boolean top, boolean bottom) {
            this.left = left;
            this.right = right;
            this.top = top;
            this.bottom = bottom;
        }
    }
}
