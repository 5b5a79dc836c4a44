/*
 * Passes each frame-time value Minecraft returns through
 * TemporalSlowflowClient.quantizePartialTick, so callers of getFrameTime receive the adjusted
 * partial tick.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.client.TemporalSlowflowClient;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public abstract class DeltaTrackerTimerMixin {
    @Inject(method = "getFrameTime", at = @At("RETURN"), cancellable = true)
    private void immortalCultivation$holdTemporalFrames(CallbackInfoReturnable<Float> cir) {
        // Injecting at RETURN lets the original value be computed first and then replaced.
        cir.setReturnValue(TemporalSlowflowClient.quantizePartialTick(cir.getReturnValue()));
    }
}
