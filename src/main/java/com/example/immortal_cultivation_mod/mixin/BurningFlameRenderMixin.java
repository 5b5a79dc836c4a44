/*
 * Replaces the fire overlay on burning living entities with the BurningFlameVisuals rendering
 * whenever that class reports a color for the entity, and otherwise leaves the vanilla flame in
 * place.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.client.flame.BurningFlameVisuals;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = EntityRenderDispatcher.class)
public abstract class BurningFlameRenderMixin {
    @Inject(
            method = "renderFlame",
            at = @At("HEAD"),
            cancellable = true
    )
    private void cultivation$burnFlame(
            PoseStack poses, MultiBufferSource buffers, Entity entity, CallbackInfo callback) {
        // A color of -1 means no custom flame, so non-living entities and living ones without a
        // color fall through to vanilla. Cancelling after the custom render keeps both from
        // drawing.
        if (entity instanceof LivingEntity living
                && BurningFlameVisuals.color(living) != -1) {
            BurningFlameVisuals.render(
                    poses, buffers, living, Minecraft.m_91087_().m_91290_().m_253208_());
            callback.cancel();
        }
    }
}
