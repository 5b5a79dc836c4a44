// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.PostChain (not the real class).
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class PostChain implements AutoCloseable {
    private final String name;

    public PostChain(ResourceLocation location) {
        this.name = location.toString();
    }

    public String m_110022_() {
        return name;
    }

    public void m_110025_(int width, int height) {
    }

    /**
     * Runs no passes, unlike the real chain.
     */
    public void m_110023_(float partialTick) {
    }

    @Override
    public void close() {
    }
}
