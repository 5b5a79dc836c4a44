/*
 * Once the renderer has applied its own rotations to the pose stack, adds a small wobble and tilt
 * to a living entity's transform. It also lowers and compresses the model while m_20096_ holds.
 * All amounts scale with the suppression strength from RealmPressureClient.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.client.RealmPressureClient;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntityRenderer.class)
public abstract class RealmPressureLivingMixin {

    @Inject(
            method = "setupRotations(Lnet/minecraft/world/entity/LivingEntity;Lcom/mojang/blaze3d/vertex/PoseStack;FFF)V",
            at = @At("TAIL"))
    private void immortalCultivation$oppressiveTremble(
            LivingEntity entity,
            PoseStack pose,
            float age,
            float yaw,
            float partial,
            CallbackInfo ci) {
        float strength = RealmPressureClient.suppression(entity);
        // Zero or negative strength, or an entity where m_5803_ or m_20159_ is true, keeps the
        // unmodified render.
        if (strength <= 0.0F || entity.m_5803_() || entity.m_20159_()) {
            return;
        }

        // Adding the partial tick to f_19797_ gives a time base that moves smoothly between ticks.
        double time = entity.f_19797_ + partial;
        // The m_19879_ term shifts the sine and cosine phases per entity. At strength 1.0 the
        // sideways offsets stay within 0.012 and 0.009.
        pose.m_85837_(
                Math.sin(time * 2.6D + entity.m_19879_()) * 0.012D * strength,
                0.0D,
                Math.cos(time * 1.9D + entity.m_19879_()) * 0.009D * strength);
        // The tilt uses a different frequency from the offsets and peaks at 0.75 at full strength.
        pose.m_252781_(Axis.f_252403_.m_252977_((float) Math.sin(time * 2.1D) * 0.75F * strength));

        // Example: at strength 0.5 the pose drops by 0.0175 and the middle scale factor becomes 1
        // - 0.04 = 0.96.
        if (entity.m_20096_()) {
            pose.m_85837_(0.0D, -0.035D * strength, 0.0D);
            pose.m_85841_(1.0F, 1.0F - 0.08F * strength, 1.0F);
        }
    }
}
