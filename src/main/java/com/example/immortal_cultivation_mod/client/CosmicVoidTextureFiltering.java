/*
 * Binds textures to shader sampler slots and remembers, per texture id, which AbstractTexture
 * object last had its filter flag set and whether that flag was linear. The texture's m_117960_
 * call then reruns only when the looked-up object changes or a different mode is asked for. bind
 * and bindCrisp both go through the private bind, with true and false. bindSkybox also writes raw
 * GL parameters, unless a shader pack is active, in which case it acts like bind. All three paths
 * read and write the same static FILTER_STATES map.
 */
package com.example.immortal_cultivation_mod.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;

final class CosmicVoidTextureFiltering {
    /**
     * Keyed by id, but each entry also holds the texture object, so a new object under the same id
     * fails the identity check and gets its filter set again.
     */
    private static final Map<ResourceLocation, FilterState> FILTER_STATES = new HashMap<>();

    private CosmicVoidTextureFiltering() {
    }

    static void bind(int slot, ResourceLocation textureId) {
        bind(slot, textureId, true);
    }

    static void bindCrisp(int slot, ResourceLocation textureId) {
        bind(slot, textureId, false);
    }

    static void bindSkybox(int slot, ResourceLocation textureId) {
        if (ShaderPackCompatibility.isShaderPackActive()) {
            bind(slot, textureId, true);
            return;
        }

        AbstractTexture texture = Minecraft.m_91087_()
                .m_91097_()
                .m_118506_(textureId);
        FilterState previous = FILTER_STATES.get(textureId);
        // Filtering is applied only on the first use of an id, after the object behind it changes,
        // or when the stored entry was not linear.
        if (previous == null || previous.texture() != texture || !previous.linear()) {
            texture.m_117960_(true, false);
            RenderSystem.bindTexture(texture.m_117963_());
            // GL_TEXTURE_2D: linear min/mag filtering, repeat horizontally, clamp to edge vertically
            RenderSystem.texParameter(
                    3553,
                    10241,
                    9729);
            RenderSystem.texParameter(
                    3553,
                    10240,
                    9729);
            RenderSystem.texParameter(
                    3553,
                    10242,
                    10497);
            RenderSystem.texParameter(
                    3553,
                    10243,
                    33071);
            // The skybox entry is stored as linear, so a later bind(slot, id) call for the same
            // object skips m_117960_.
            FILTER_STATES.put(textureId, new FilterState(texture, true));
        }
        // Unlike the private bind, this passes the texture's GL id rather than the
        // ResourceLocation.
        RenderSystem.setShaderTexture(slot, texture.m_117963_());
    }

    private static void bind(int slot, ResourceLocation textureId, boolean linear) {
        AbstractTexture texture = Minecraft.m_91087_()
                .m_91097_()
                .m_118506_(textureId);
        FilterState previous = FILTER_STATES.get(textureId);
        if (previous == null || previous.texture() != texture || previous.linear() != linear) {
            texture.m_117960_(linear, false);
            FILTER_STATES.put(textureId, new FilterState(texture, linear));
        }
        RenderSystem.setShaderTexture(slot, textureId);
    }

    /**
     * Last applied state for one id: the exact texture instance, compared by identity, and the
     * linear flag.
     */
    private record FilterState(AbstractTexture texture, boolean linear) {
    }
}
