// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.TextureManager (not the real class).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager implements AutoCloseable {
    public static final ResourceLocation f_118466_ = new ResourceLocation("missingno");
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private int dynamicCounter;

    public AbstractTexture m_118506_(ResourceLocation location) {
        // Registers an unloaded SimpleTexture; nothing is read from resources.
        return byPath.computeIfAbsent(location, SimpleTexture::new);
    }

    public AbstractTexture getTexture(ResourceLocation location, AbstractTexture fallback) {
        return byPath.getOrDefault(location, fallback);
    }

    public void m_118495_(ResourceLocation location, AbstractTexture texture) {
        byPath.put(location, texture);
    }

    public ResourceLocation m_118490_(String name, DynamicTexture texture) {
        // One counter serves every name, so suffixes skip across names; Minecraft counts per name.
        ResourceLocation location = new ResourceLocation("dynamic/" + name + "_" + (++dynamicCounter));
        m_118495_(location, texture);
        return location;
    }

    public void m_174784_(ResourceLocation location) {
        m_118506_(location);
    }

    public void m_118513_(ResourceLocation location) {
        AbstractTexture texture = byPath.remove(location);
        if (texture != null) {
            texture.m_117964_();
        }
    }

    @Override
    public void close() {
        byPath.clear();
    }
}
