/*
 * Lets ThoughtControlGuard hide effects on living entities and refuse new ones. Both hasEffect and
 * getEffect pass the instance stored in the shadowed effect map to shouldSuppress and report the
 * effect absent when it agrees. The forceAddEffect path asks resistEffect, only while the level's
 * f_46443_ is false, and drops the addition if it refuses.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.combat.ThoughtControlGuard;

import java.util.Map;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class ThoughtControlEffectMixin {

    /**
     * The map is read directly so the guard sees the stored instance without re-entering the
     * injected getters.
     */
    @Shadow
    @Final
    private Map<MobEffect, MobEffectInstance> f_20945_;

    @Inject(method = "hasEffect", at = @At("HEAD"), cancellable = true)
    private void immortalCultivation$thoughtsBeforeEffectCheck(
            MobEffect effect,
            CallbackInfoReturnable<Boolean> ci) {
        // When the effect is not present, the map lookup yields null, and shouldSuppress receives
        // that null as is.
        if (ThoughtControlGuard.shouldSuppress((LivingEntity) (Object) this, f_20945_.get(effect))) {
            ci.setReturnValue(false);
        }
    }

    @Inject(method = "getEffect", at = @At("HEAD"), cancellable = true)
    private void immortalCultivation$thoughtsBeforeEffectRead(
            MobEffect effect,
            CallbackInfoReturnable<MobEffectInstance> ci) {
        if (ThoughtControlGuard.shouldSuppress((LivingEntity) (Object) this, f_20945_.get(effect))) {
            ci.setReturnValue(null);
        }
    }

    @Inject(method = "forceAddEffect", at = @At("HEAD"), cancellable = true)
    private void immortalCultivation$thoughtsBeforeForcedEffect(
            MobEffectInstance effect,
            Entity source,
            CallbackInfo ci) {
        LivingEntity target = (LivingEntity) (Object) this;
        // Levels whose f_46443_ is true never call resistEffect, and the effect is added normally
        // there.
        if (!target.m_9236_().f_46443_
                && ThoughtControlGuard.resistEffect(target, effect, source)) {
            ci.cancel();
        }
    }
}
