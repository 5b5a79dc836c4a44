// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.ShaderInstance (not the real class).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/** A named shader with its uniforms kept by name; nothing is compiled. */
public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final VertexFormat vertexFormat;
    private final Map<String, AbstractUniform> uniforms = new HashMap<>();

    public ShaderInstance(ResourceProvider provider, ResourceLocation location, VertexFormat format) throws IOException {
        this(location.toString(), format);
    }

    public ShaderInstance(ResourceProvider provider, String name, VertexFormat format) throws IOException {
        this(name, format);
    }

    ShaderInstance(String name, VertexFormat format) {
        this.name = name;
        this.vertexFormat = format;
    }

    public AbstractUniform m_173356_(String uniformName) {
        // An unknown name gets a new uniform that is kept, so the plain lookup below then finds
        // it; the real class returns a shared dummy and keeps nothing.
        return uniforms.computeIfAbsent(uniformName, n -> new AbstractUniform());
    }

    public AbstractUniform m_173348_(String uniformName) {
        return uniforms.get(uniformName);
    }

    public void m_173363_() {
    }

    public void m_173362_() {
    }

    public void m_173350_(String samplerName, Object texture) {
    }

    public String m_173365_() {
        return name;
    }

    public VertexFormat m_173364_() {
        return vertexFormat;
    }

    @Override
    public void close() {
    }
}
