// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.model.Material (not the real class).
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

public class Material {
    private static final Map<ResourceLocation, TextureAtlas> ATLASES = new HashMap<>();
    private final ResourceLocation atlasLocation;
    private final ResourceLocation texture;

    public Material(ResourceLocation atlasLocation, ResourceLocation texture) {
        this.atlasLocation = atlasLocation;
        this.texture = texture;
    }

    public ResourceLocation m_119193_() {
        return atlasLocation;
    }

    public ResourceLocation m_119203_() {
        return texture;
    }

    /**
     * Atlases come from a static map made on demand, not from the client.
     */
    public TextureAtlasSprite m_119204_() {
        return ATLASES.computeIfAbsent(atlasLocation, TextureAtlas::new).m_118316_(texture);
    }

    /**
     * Minecraft wraps this buffer to remap UVs into the sprite; here it is raw.
     */
    public com.mojang.blaze3d.vertex.VertexConsumer m_119194_(net.minecraft.client.renderer.MultiBufferSource buffers,
            java.util.function.Function<ResourceLocation, net.minecraft.client.renderer.RenderType> renderType) {
        return buffers.m_6299_(renderType.apply(atlasLocation));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Material material && material.atlasLocation.equals(atlasLocation)
                && material.texture.equals(texture);
    }

    @Override
    public int hashCode() {
        return atlasLocation.hashCode() * 31 + texture.hashCode();
    }
}
