/*
 * Routes every LivingEntity.hurt call through DamageBridge in a fixed order. begin makes a
 * DamageContainer for the call, and incoming may cancel it. The original hurt then runs with the
 * container's new damage, and applied reports the outcome. end always closes the call in a finally
 * block. The result of getDamageAfterArmorAbsorb also passes through DamageBridge.armor.
 */
package com.example.immortal_cultivation_mod.forgecompat.mixin;

import com.example.immortal_cultivation_mod.forgecompat.DamageBridge;
import com.example.immortal_cultivation_mod.forgecompat.DamageContainer;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(LivingEntity.class)
public abstract class DamageMixin {
    @WrapMethod(method = "hurt")
    private boolean cultivation$damage(DamageSource source, float amount,
            Operation<Boolean> original) {
        LivingEntity entity = (LivingEntity) (Object) this;
        // Captures m_21223_() before the original runs, so applied gets the value from before the
        // hit.
        float before = entity.m_21223_();
        DamageContainer data = DamageBridge.begin(entity, source, amount);
        try {
            // A true result from incoming cancels the hit: the original never runs and hurt
            // reports false.
            if (DamageBridge.incoming(entity, data)) {
                return false;
            }
            boolean result = original.call(source, data.getNewDamage());
            // applied also runs when the original returned false but the container reports blocked
            // damage above 0.
            if (result || data.getBlockedDamage() > 0f) {
                DamageBridge.applied(entity, data, before);
            }
            return result;
        } finally {
            // end runs on every exit, including the cancel return and thrown exceptions, so each
            // begin is matched.
            DamageBridge.end();
        }
    }

    @ModifyReturnValue(method = "getDamageAfterArmorAbsorb", at = @At("RETURN"))
    private float cultivation$armor(float result, DamageSource source, float incoming) {
        // Passes both vanilla's result and the incoming damage, so the bridge can compare them or
        // replace the result.
        return DamageBridge.armor((LivingEntity) (Object) this, result, incoming);
    }
}
