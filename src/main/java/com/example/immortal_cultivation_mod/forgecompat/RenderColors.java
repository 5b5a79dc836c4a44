/*
 * Unpacks 0xAARRGGBB integers into float channels from 0 to 1 and packs floats back into that
 * form. The unpacked channels feed vanilla model, model-part and GeckoLib re-render calls, which
 * each take separate red, green, blue and alpha floats.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;

public final class RenderColors {
    private RenderColors() {}

    public static float red(int argb) {
        // Example: for 0x80FF4000, red is 255/255 = 1.0, and green (next method) is 64/255, about
        // 0.251.
        return ((argb >>> 16) & 255) / 255.0F;
    }

    public static float green(int argb) {
        return ((argb >>> 8) & 255) / 255.0F;
    }

    public static float blue(int argb) {
        return (argb & 255) / 255.0F;
    }

    public static float alpha(int argb) {
        // The unsigned shift keeps alpha non-negative: 0x80FF4000 >>> 24 is 128, about 0.502,
        // where >> would give -128.
        return (argb >>> 24) / 255.0F;
    }

    private static int channel(float value) {
        // Scales and clamps one channel: 0.5 rounds 127.5 up to 128, 1.2 gives 306 and clamps to
        // 255, and -0.1 rounds to -25 and clamps to 0.
        return Math.max(0, Math.min(255, Math.round(value * 255.0F)));
    }

    public static int argb(float red, float green, float blue, float alpha) {
        // Example: argb(1, 0.5, 0, 1) packs to 0xFFFF8000; an alpha above 127 in the top byte
        // makes the int negative, which the unsigned shift in alpha handles.
        return channel(alpha) << 24
                | channel(red) << 16
                | channel(green) << 8
                | channel(blue);
    }

    public static void renderModel(Model model, PoseStack pose, VertexConsumer buffer,
                                   int light, int overlay, int argb) {
        model.m_7695_(pose, buffer, light, overlay,
                red(argb), green(argb), blue(argb), alpha(argb));
    }

    public static void renderPart(ModelPart model, PoseStack pose, VertexConsumer buffer,
                                  int light, int overlay, int argb) {
        model.m_104306_(pose, buffer, light, overlay,
                red(argb), green(argb), blue(argb), alpha(argb));
    }

    /** For a renderer known only as GeoRenderer<?>, drawing the animatable it is rendering. */
    @SuppressWarnings("unchecked")
    public static void reRender(GeoRenderer<?> renderer, BakedGeoModel model, PoseStack pose,
                                MultiBufferSource buffers, GeoAnimatable animatable, RenderType type,
                                VertexConsumer buffer, float partialTick, int light, int overlay, int argb) {
        // The cast is unchecked, so the caller must pass an animatable that the renderer actually
        // renders.
        reRenderTyped((GeoRenderer<GeoAnimatable>) renderer, model, pose, buffers, animatable, type, buffer,
                partialTick, light, overlay, argb);
    }

    public static <T extends GeoAnimatable> void reRenderTyped(GeoRenderer<T> renderer,
                                                          BakedGeoModel model, PoseStack pose,
                                                          MultiBufferSource buffers, T animatable,
                                                          RenderType type, VertexConsumer buffer,
                                                          float partialTick, int light,
                                                          int overlay, int argb) {
        renderer.reRender(model, pose, buffers, animatable, type, buffer, partialTick, light,
                overlay, red(argb), green(argb), blue(argb), alpha(argb));
    }
}
