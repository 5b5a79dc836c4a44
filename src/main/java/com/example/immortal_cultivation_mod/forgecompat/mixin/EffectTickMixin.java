package com.example.immortal_cultivation_mod.forgecompat.mixin;

import com.example.immortal_cultivation_mod.forgecompat.BackportedEffectTick;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Nothing here cancels, so the vanilla tick body still runs after the hook on every call.
 */
@Mixin(MobEffect.class)
public abstract class EffectTickMixin {
    @Inject(method = "applyEffectTick", at = @At("HEAD"))
    private void cultivation$effectTick(LivingEntity entity, int amplifier, CallbackInfo ci) {
        // Effects without the hook, and hooks that return true, leave the effect in place.
        if (!((Object) this instanceof BackportedEffectTick hook) || hook.cultivation$applyEffectTick(entity, amplifier)) {
            return;
        }
        // A false result ends the effect. The entity is still walking its effects, so the removal
        // waits for the server's next task run, and only drops the instance that asked for it.
        MinecraftServer server = entity.m_9236_().m_7654_();
        // Without a server there is nothing to schedule the removal on, so the effect stays.
        if (server == null) {
            return;
        }
        MobEffect effect = (MobEffect) (Object) this;
        MobEffectInstance instance = entity.m_21124_(effect);
        server.execute(() -> {
            if (instance != null && entity.m_21124_(effect) == instance) {
                entity.m_21195_(effect);
            }
        });
    }
}
