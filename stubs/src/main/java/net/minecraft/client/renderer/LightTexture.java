// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.LightTexture (not the real class).
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;

public class LightTexture implements AutoCloseable {
    public static final int f_173040_ = 15728880;
    public static final int f_173041_ = 15728640;
    public static final int f_173042_ = 240;

    /**
     * Creates no lightmap texture, unlike the real constructor.
     */
    public LightTexture(GameRenderer renderer, Minecraft minecraft) {
    }

    public static int m_109885_(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }

    public static int m_109883_(int packedLight) {
        return packedLight >> 4 & 0xFFFF;
    }

    public static int m_109894_(int packedLight) {
        return packedLight >> 20 & 0xFFFF;
    }

    public void m_109891_() {
    }

    public void m_109896_() {
    }

    @Override
    public void close() {
    }
}
