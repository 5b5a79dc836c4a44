/*
 * Builds six custom core shaders when Forge fires RegisterShadersEvent and keeps each one in a
 * static field that its getter returns. Each shader uses the same vertex format as the sky
 * renderer's QUADS buffers, and each field is set by the callback passed along with the shader.
 * Until that callback runs, a getter returns null, and CosmicVoidSkyRenderer checks for null
 * before choosing the sky shader.
 */
package com.example.immortal_cultivation_mod.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RegisterShadersEvent;

public final class CosmicVoidSkyShaders {
    private static final ResourceLocation SKY_SHADER_ID =
            new ResourceLocation("immortal_cultivation_mod", "cosmic_void_sky");

    private static final ResourceLocation NEBULA_SHADER_ID =
            new ResourceLocation("immortal_cultivation_mod", "cosmic_void_nebula");

    private static final ResourceLocation PLANET_SHADER_ID =
            new ResourceLocation("immortal_cultivation_mod", "cosmic_void_planet");

    private static final ResourceLocation CELESTIAL_SHADER_ID =
            new ResourceLocation("immortal_cultivation_mod", "cosmic_void_celestial");

    private static final ResourceLocation COMET_SHADER_ID =
            new ResourceLocation("immortal_cultivation_mod", "cosmic_void_comet");

    private static final ResourceLocation BLOOM_SHADER_ID =
            new ResourceLocation("immortal_cultivation_mod", "cosmic_void_bloom");

    private static ShaderInstance skyShader;
    private static ShaderInstance nebulaShader;
    private static ShaderInstance planetShader;
    private static ShaderInstance celestialShader;
    private static ShaderInstance cometShader;
    private static ShaderInstance bloomShader;

    private CosmicVoidSkyShaders() {
    }

    /**
     * Each ShaderInstance is built from the event's resource provider and can throw IOException,
     * which propagates out of this method. If one shader throws, the shaders after it in sky,
     * nebula, planet, celestial, comet, bloom order are not registered.
     */
    public static void registerShaders(RegisterShadersEvent event) throws IOException {
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(), SKY_SHADER_ID, DefaultVertexFormat.f_85819_),
                shader -> skyShader = shader);
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(), NEBULA_SHADER_ID, DefaultVertexFormat.f_85819_),
                shader -> nebulaShader = shader);
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(), PLANET_SHADER_ID, DefaultVertexFormat.f_85819_),
                shader -> planetShader = shader);
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(), CELESTIAL_SHADER_ID, DefaultVertexFormat.f_85819_),
                shader -> celestialShader = shader);
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(), COMET_SHADER_ID, DefaultVertexFormat.f_85819_),
                shader -> cometShader = shader);
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(), BLOOM_SHADER_ID, DefaultVertexFormat.f_85819_),
                shader -> bloomShader = shader);
    }

    /**
     * Returns null before registration, which makes the sky renderer fall back to its textured
     * sphere.
     */
    public static ShaderInstance skyShader() {
        return skyShader;
    }

    public static ShaderInstance nebulaShader() {
        return nebulaShader;
    }

    public static ShaderInstance planetShader() {
        return planetShader;
    }

    public static ShaderInstance celestialShader() {
        return celestialShader;
    }

    public static ShaderInstance cometShader() {
        return cometShader;
    }

    public static ShaderInstance bloomShader() {
        return bloomShader;
    }
}
