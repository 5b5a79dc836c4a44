package com.example.immortal_cultivation_mod.screen;

/**
 * A menu's scale inside the GUI area, and the GUI area's size in menu coordinates. A menu larger
 * than the area is shrunk to fit; a smaller one is never grown beyond maxScale.
 */
public record MenuViewport(double scale, int logicalWidth, int logicalHeight) {
    public MenuViewport {
        // Written as !(scale > 0) so that NaN is rejected too.
        if (!(scale > 0.0D)) {
            throw new IllegalArgumentException("scale must be positive: " + scale);
        }
    }

    public static MenuViewport fit(int availableWidth, int availableHeight, int requiredWidth, int requiredHeight,
            double maxScale) {
        int width = Math.max(1, availableWidth);
        int height = Math.max(1, availableHeight);
        double fitted = Math.min(width / (double) Math.max(1, requiredWidth),
                height / (double) Math.max(1, requiredHeight));
        // A maxScale of zero, below zero or NaN falls back to 1. Example: area 320x240, menu
        // 400x300, maxScale 2 gives fitted 0.8, so scale 0.8.
        double scale = Math.min(maxScale > 0.0D ? maxScale : 1.0D, fitted);
        // The area divided by the scale, rounded down and at least 1; the example above gives
        // 400x300.
        return new MenuViewport(scale, Math.max(1, (int) Math.floor(width / scale)),
                Math.max(1, (int) Math.floor(height / scale)));
    }

    /** Converts a GUI coordinate or distance into menu space. */
    public double toMenu(double value) {
        return value / scale;
    }
}
