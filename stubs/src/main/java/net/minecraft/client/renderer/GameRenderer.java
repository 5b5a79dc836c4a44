// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.GameRenderer (not the real class).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class GameRenderer {
    private static final Map<String, ShaderInstance> SHADERS = new HashMap<>();
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture(this, null);
    private PostChain postEffect;
    private float renderDistance = 192.0F;

    public GameRenderer(Minecraft minecraft, ItemInHandRenderer itemInHandRenderer, ResourceManager resourceManager,
            RenderBuffers renderBuffers) {
        this.minecraft = minecraft;
    }

    private static ShaderInstance shader(String name) {
        return SHADERS.computeIfAbsent(name, n -> new ShaderInstance(n, DefaultVertexFormat.f_85812_));
    }

    public static ShaderInstance m_172808_() {
        return shader("position");
    }

    public static ShaderInstance m_172811_() {
        return shader("position_color");
    }

    public static ShaderInstance m_172817_() {
        return shader("position_tex");
    }

    public static ShaderInstance m_172820_() {
        return shader("position_tex_color");
    }

    public static ShaderInstance m_172835_() {
        return shader("particle");
    }

    public static ShaderInstance m_234223_() {
        return shader("rendertype_entity_translucent_emissive");
    }

    public static ShaderInstance m_172829_() {
        return shader("rendertype_entity_translucent");
    }

    public static ShaderInstance m_172757_() {
        return shader("rendertype_lines");
    }

    public Camera m_109153_() {
        return mainCamera;
    }

    public LightTexture m_109154_() {
        return lightTexture;
    }

    public PostChain m_109149_() {
        return postEffect;
    }

    public void m_109086_() {
        if (postEffect != null) {
            postEffect.close();
        }
        postEffect = null;
    }

    public void m_109128_(ResourceLocation location) {
        m_109086_();
        postEffect = new PostChain(location);
    }

    public float m_109152_() {
        return renderDistance;
    }

    public Minecraft m_172797_() {
        return minecraft;
    }
}
