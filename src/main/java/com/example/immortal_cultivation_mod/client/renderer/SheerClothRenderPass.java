/*
 * Supplies a separate buffer source and per-texture translucent, no-cull render types for sheer
 * cloth, and flushes them after a living entity renders. Callers take types from type and buffers
 * from buffers, which marks a flush as pending. The next RenderLivingEvent.Post ends the event's
 * buffer source, then the main one, and last the sheer buffer, so the cloth is drawn after the
 * entity's other geometry. All state is static and shared.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.forgecompat.RenderStates;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class SheerClothRenderPass {
    /**
     * A single builder with an initial capacity of 1 << 18 (262144).
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109898_(new BufferBuilder(1 << 18));
    /**
     * Each texture's RenderType is created once and reused.
     */
    private static final Map<ResourceLocation, RenderType> TYPES = new HashMap<>();
    private static boolean pending;

    private SheerClothRenderPass() {
    }

    public static RenderType type(ResourceLocation texture) {
        // Every type shares one name and differs only by texture: translucent blending,
        // less-or-equal depth test, no culling, lightmap and overlay, sorted on upload, no
        // outline.
        return TYPES.computeIfAbsent(texture, resource -> RenderType.m_173215_("cultivation_sheer_cloth", DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS, 1 << 18, false, true,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(RenderStates.RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                        .m_173290_(new RenderStateShard.TextureStateShard(resource, false, false))
                        .m_110685_(RenderStates.TRANSLUCENT_TRANSPARENCY)
                        .m_110663_(RenderStates.LEQUAL_DEPTH_TEST)
                        .m_110687_(RenderStates.COLOR_WRITE)
                        .m_110661_(RenderStates.NO_CULL)
                        .m_110671_(RenderStates.LIGHTMAP)
                        .m_110677_(RenderStates.OVERLAY)
                        .m_110691_(false)));
    }

    public static MultiBufferSource buffers() {
        // Handing out the buffer sets pending, so the next post event flushes it.
        pending = true;
        return BUFFERS;
    }

    @SubscribeEvent
    public static void afterLiving(RenderLivingEvent.Post<?, ?> event) {
        // Nothing is flushed unless buffers was called since the last flush.
        if (!pending) {
            return;
        }
        pending = false;
        if (event.getMultiBufferSource() instanceof MultiBufferSource.BufferSource source) {
            source.m_109911_();
        }
        MultiBufferSource.BufferSource main = Minecraft.m_91087_().m_91269_().m_110104_();
        // The main source is ended separately only when it is a different object from the event's
        // source, so it is not ended twice.
        if (main != event.getMultiBufferSource()) {
            main.m_109911_();
        }
        // The sheer buffer is ended last, so its translucent cloth draws over what was already
        // flushed.
        BUFFERS.m_109911_();
    }
}
