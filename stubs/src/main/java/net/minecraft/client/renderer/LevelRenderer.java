// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.LevelRenderer (not the real class).
package net.minecraft.client.renderer;

public class LevelRenderer {
    private int ticks;

    public void m_109823_() {
        ticks++;
    }

    public int ticks() {
        return ticks;
    }
}
