package com.example.immortal_cultivation_mod.hair;

/**
 * The head of a player skin as ARGB pixels. Faces are numbered front, back, left, right, top;
 * the overlay is the hat layer, 32 pixels to the right of the base head.
 */
public final class SkinPixels {
    /**
     * Top-left pixel of each 8 by 8 face, in the face order above.
     */
    private static final int[][] FACE_ORIGINS = {{8, 8}, {24, 8}, {16, 8}, {0, 8}, {8, 0}};
    private final int width;
    private final int height;
    private final int[] argb;

    public SkinPixels(int width, int height, int[] argb) {
        // 64 by 16 is the least that holds every face with its overlay: the back overlay reaches x
        // 63 and every face ends at y 15.
        if (width < 64 || height < 16 || argb.length < width * height) {
            throw new IllegalArgumentException("Not a skin: " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        // Cloned, so later changes to the caller's array don't reach this skin.
        this.argb = argb.clone();
    }

    /** The pixel at (x, y) of one 8 by 8 head face; outside the face it is transparent. */
    public int head(int face, boolean overlay, int x, int y) {
        if (face < 0 || face >= FACE_ORIGINS.length || x < 0 || x >= 8 || y < 0 || y >= 8) {
            return 0;
        }
        int u = FACE_ORIGINS[face][0] + (overlay ? 32 : 0) + x;
        int v = FACE_ORIGINS[face][1] + y;
        return u < width && v < height ? argb[v * width + u] : 0;
    }
}
