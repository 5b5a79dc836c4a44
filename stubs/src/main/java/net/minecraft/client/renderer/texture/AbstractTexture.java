// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.AbstractTexture (not the real class).
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    private static int nextId = 1;
    protected int f_117950_ = -1;
    protected boolean f_117951_;
    protected boolean f_117952_;

    public void m_117960_(boolean blur, boolean mipmap) {
        this.f_117951_ = blur;
        this.f_117952_ = mipmap;
    }

    /**
     * Ids come from a counter, not from OpenGL as in Minecraft.
     */
    public int m_117963_() {
        if (f_117950_ == -1) {
            f_117950_ = nextId++;
        }
        return f_117950_;
    }

    public void m_117964_() {
        f_117950_ = -1;
    }

    public void m_117966_() {
    }

    @Override
    public void close() {
    }
}
