// Stand-in for lwjgl 3.3.1's org.lwjgl.opengl.GL11 (not the real class). It comes ahead of the real
// lwjgl-opengl jar on the classpath (the stand-in is the mod's first dependency), so the GL functions the
// mod calls reach no native library: they answer as a renderer without a window would. The real jar
// still gives the other GL classes' constants.
package org.lwjgl.opengl;

public class GL11 {
    public static final int GL_ZERO = 0;
    public static final int GL_ONE = 1;
    public static final int GL_SRC_ALPHA = 770;
    public static final int GL_ONE_MINUS_SRC_ALPHA = 771;
    public static final int GL_CULL_FACE = 2884;
    public static final int GL_DEPTH_TEST = 2929;
    public static final int GL_BLEND = 3042;
    public static final int GL_LINEAR = 9729;
    public static final int GL_COLOR_BUFFER_BIT = 16384;

    /** No context: every binding and value asked for is 0 (the default framebuffer). */
    public static int glGetInteger(int pname) {
        return 0;
    }

    /** No context: no capability is enabled. */
    public static boolean glIsEnabled(int cap) {
        return false;
    }
}
