/*
 * Draws a see-through copy of a living entity's model when SpiritualSenseClient has a
 * reconstruction for it, as a render layer on ordinary (non-GeckoLib) renderers. It looks the
 * reconstruction up by m_19879_(), draws the model once with the fallback render type and a
 * reshaped tint, and then draws it again with the shader type only when
 * SpiritualReconstructionRenderer reports the shader loaded. In that second pass the light and
 * overlay arguments carry packed reconstruction values.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.SpiritualSenseClient;
import com.example.immortal_cultivation_mod.forgecompat.RenderColors;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public final class SpiritualReconstructionLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    public SpiritualReconstructionLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            T entity,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch
    ) {
        // GeckoLib entities are drawn by the GeckoLib post-render handler instead.
        if (entity instanceof GeoAnimatable) {
            return;
        }

        SpiritualSenseClient.Reconstruction reconstruction =
                SpiritualSenseClient.reconstructionFor(entity.m_19879_());
        // A null lookup means no effect for this entity this frame, so neither pass runs.
        if (reconstruction == null) {
            return;
        }

        RenderType fallbackType = SpiritualReconstructionRenderer.fallbackRenderType();
        VertexConsumer fallbackVertices = bufferSource.m_6299_(fallbackType);
        // The fallback pass runs whenever a reconstruction exists, with a constant light value in
        // place of packedLight and alpha from fallbackArgb, so the effect still shows if the
        // shader never loads.
        RenderColors.renderModel(
                m_117386_(),
                poseStack,
                fallbackVertices,
                15728880,
                OverlayTexture.f_118083_,
                SpiritualReconstructionRenderer.fallbackArgb(reconstruction)
        );

        if (!SpiritualReconstructionRenderer.isReady()) {
            return;
        }

        ResourceLocation texture = m_117347_(entity);
        RenderType shaderType = SpiritualReconstructionRenderer.renderType(texture);
        VertexConsumer shaderVertices = bufferSource.m_6299_(shaderType);
        // The shader pass draws over the fallback using the texture from m_117347_, and its light
        // and overlay integers come from encodedLight and encodedOverlay rather than from world
        // lighting.
        RenderColors.renderModel(
                m_117386_(),
                poseStack,
                shaderVertices,
                SpiritualReconstructionRenderer.encodedLight(reconstruction),
                SpiritualReconstructionRenderer.encodedOverlay(reconstruction),
                reconstruction.argb()
        );
    }
}
