/*
 * Posts an EffectApplyEvent on the Forge event bus before a living entity's addEffect runs,
 * carrying the entity, the effect and its source; a cancelled event ends the call at once with
 * false.
 */
package com.example.immortal_cultivation_mod.forgecompat.mixin;

import com.example.immortal_cultivation_mod.forgecompat.EffectApplyEvent;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class EffectApplyMixin {
    /**
     * Runs at the head of the two-argument addEffect, before anything is applied, and is marked
     * cancellable so it can return early.
     */
    @Inject(method = "addEffect(Lnet/minecraft/world/effect/MobEffectInstance;Lnet/minecraft/world/entity/Entity;)Z",
            at = @At("HEAD"), cancellable = true)
    private void cultivation$effectApply(MobEffectInstance effect, Entity source, CallbackInfoReturnable<Boolean> cir) {
        // A cancelled event leaves the effect unapplied, as a refused effect does.
        if (MinecraftForge.EVENT_BUS.post(new EffectApplyEvent((LivingEntity) (Object) this, effect, source))) {
            // Setting the return value on a cancellable callback skips the rest of addEffect.
            cir.setReturnValue(false);
        }
    }
}
