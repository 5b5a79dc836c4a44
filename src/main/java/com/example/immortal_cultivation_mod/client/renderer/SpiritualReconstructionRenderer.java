/*
 * Supplies the render types, colours and GeckoLib hook that draw the spiritual reconstruction
 * effect over entities. registerShader loads a shader through RegisterShadersEvent and stores it
 * in a static field from the load callback, and isReady reports whether that has happened. Both
 * drawing paths, the layer for ordinary models and onGeoEntityPost for GeckoLib entities, draw a
 * white-textured fallback pass first and then a shader pass only when isReady is true.
 * Reconstruction control values reach the shader pass through the light and overlay integers that
 * packControls builds.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.SpiritualSenseClient;
import com.example.immortal_cultivation_mod.forgecompat.RenderColors;
import com.example.immortal_cultivation_mod.forgecompat.RenderStates;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.event.RegisterShadersEvent;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.event.GeoRenderEvent;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class SpiritualReconstructionRenderer {
    private static final ResourceLocation SHADER_ID = new ResourceLocation("immortal_cultivation_mod", "spiritual_reconstruction");
    /**
     * Null until the load callback in registerShader runs; the callback writes it each time
     * registerShader is called, and the supplier in createRenderType reads the field rather than a
     * copy, so cached types see the latest instance.
     */
    private static ShaderInstance shader;
    /**
     * Memoized per texture, so each entity texture gets one shader render type that is reused
     * across frames.
     */
    private static final Function<ResourceLocation, RenderType> RENDER_TYPES = Util.m_143827_(SpiritualReconstructionRenderer::createRenderType);
    private static final ResourceLocation WHITE_TEXTURE = new ResourceLocation("textures/misc/white.png");
    /**
     * Must stay below WHITE_TEXTURE: static fields initialise in order and
     * createFallbackRenderType reads that texture, which would still be null if this line came
     * first.
     */
    private static final RenderType FALLBACK_RENDER_TYPE = createFallbackRenderType();

    private SpiritualReconstructionRenderer() {
    }

    public static void registerShader(RegisterShadersEvent event) throws IOException {
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(), SHADER_ID, DefaultVertexFormat.f_85812_),
                loaded -> shader = loaded
        );
    }

    public static boolean isReady() {
        return shader != null;
    }

    public static RenderType renderType(ResourceLocation texture) {
        return RENDER_TYPES.apply(texture);
    }

    public static RenderType fallbackRenderType() {
        return FALLBACK_RENDER_TYPE;
    }

    public static int fallbackArgb(SpiritualSenseClient.Reconstruction reconstruction) {
        int original = reconstruction.argb();
        int originalAlpha = (original >>> 24) & 0xff;
        // Maps source alpha 0..255 to 42..149 and clamps it into 48..132; alpha 200 gives round(42
        // + 84) = 126, alpha 255 gives 149 which clamps to 132, and alpha 0 gives 42 which rises
        // to 48.
        int alpha = Mth.m_14045_(Math.round(42f + originalAlpha * 0.42f), 48, 132);
        return (alpha << 24) | (original & 0x00ffffff);
    }

    public static int encodedLight(SpiritualSenseClient.Reconstruction reconstruction) {
        return packControls(reconstruction.interference(), reconstruction.pressure());
    }

    public static int encodedOverlay(SpiritualSenseClient.Reconstruction reconstruction) {
        return packControls(reconstruction.concealment(), reconstruction.signatureClass());
    }

    /**
     * Scales two 0..1 values to bytes, clamping anything outside, and puts low in bits 0-7 and
     * high in bits 16-23; low 0.5 rounds to 128 and high 1.0 to 255, giving 0x00FF0080.
     */
    private static int packControls(float low, float high) {
        int lowValue = Mth.m_14045_(Math.round(low * 255f), 0, 255);
        int highValue = Mth.m_14045_(Math.round(high * 255f), 0, 255);
        return lowValue | (highValue << 16);
    }

    /**
     * Unlike the fallback type it sets no lightmap or overlay shard, and its shader shard reads
     * the static field through a supplier, so building this type before the shader has loaded does
     * not capture null.
     */
    private static RenderType createRenderType(ResourceLocation texture) {
        RenderType.CompositeState state = RenderType.CompositeState.m_110628_()
                .m_173292_(new RenderStateShard.ShaderStateShard(() -> shader))
                .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                .m_110685_(RenderStates.TRANSLUCENT_TRANSPARENCY)
                .m_110663_(RenderStates.NO_DEPTH_TEST)
                .m_110661_(RenderStates.NO_CULL)
                .m_110687_(RenderStates.COLOR_WRITE)
                .m_110691_(false);
        return RenderType.m_173215_(
                "immortal_cultivation_mod:spiritual_reconstruction",
                DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS,
                1536,
                false,
                true,
                state
        );
    }

    /**
     * Uses a built-in GameRenderer shader over the plain white texture, so the tint comes from the
     * vertex colour set by fallbackArgb.
     */
    private static RenderType createFallbackRenderType() {
        RenderType.CompositeState state = RenderType.CompositeState.m_110628_()
                .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_234223_))
                .m_173290_(new RenderStateShard.TextureStateShard(WHITE_TEXTURE, false, false))
                .m_110685_(RenderStates.TRANSLUCENT_TRANSPARENCY)
                .m_110663_(RenderStates.NO_DEPTH_TEST)
                .m_110661_(RenderStates.NO_CULL)
                .m_110687_(RenderStates.COLOR_WRITE)
                .m_110671_(RenderStates.LIGHTMAP)
                .m_110677_(RenderStates.OVERLAY)
                .m_110691_(false);
        return RenderType.m_173215_(
                "immortal_cultivation_mod:spiritual_reconstruction_fallback",
                DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS,
                1536,
                false,
                true,
                state
        );
    }

    public static void onGeoEntityPost(GeoRenderEvent.Entity.Post event) {
        Entity entity = event.getEntity();
        SpiritualSenseClient.Reconstruction reconstruction = SpiritualSenseClient.reconstructionFor(entity.m_19879_());
        // Only GeoAnimatable entities get through here, while the layer class returns early for
        // them, so each entity takes exactly one of the two paths.
        if (reconstruction == null || !(entity instanceof GeoAnimatable animatable)) {
            return;
        }

        GeoEntityRenderer renderer = event.getRenderer();
        ResourceLocation texture = renderer.m_5478_(entity);
        RenderType fallbackType = fallbackRenderType();
        VertexConsumer fallbackVertices = event.getBufferSource().m_6299_(fallbackType);
        // Same two-pass order as the layer: a fallback pass with a constant light value and
        // reshaped alpha, then the shader pass only if isReady.
        RenderColors.reRender(
                renderer,
                event.getModel(),
                event.getPoseStack(),
                event.getBufferSource(),
                animatable,
                fallbackType,
                fallbackVertices,
                event.getPartialTick(),
                15728880,
                OverlayTexture.f_118083_,
                fallbackArgb(reconstruction)
        );

        if (!isReady()) {
            return;
        }

        RenderType shaderType = renderType(texture);
        VertexConsumer shaderVertices = event.getBufferSource().m_6299_(shaderType);
        RenderColors.reRender(
                renderer,
                event.getModel(),
                event.getPoseStack(),
                event.getBufferSource(),
                animatable,
                shaderType,
                shaderVertices,
                event.getPartialTick(),
                encodedLight(reconstruction),
                encodedOverlay(reconstruction),
                reconstruction.argb()
        );
    }
}
