package com.example.immortal_cultivation_mod.mixin;

import java.util.List;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Cast a LivingEntityRenderer to this interface to reach its layers field directly.
 */
@Mixin(LivingEntityRenderer.class)
public interface HairLayerAccessor {
    /** The renderer's own layer list, changed in place by the caller. */
    @Accessor("layers")
    List<RenderLayer<?, ?>> hairLayers();
}
