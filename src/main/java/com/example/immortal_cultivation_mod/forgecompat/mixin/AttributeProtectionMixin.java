/*
 * Multiplies the tick count returned by ProtectionEnchantment.getFireAfterDampener by the entity's
 * BURNING_TIME attribute, with 1 as the fallback.
 */
package com.example.immortal_cultivation_mod.forgecompat.mixin;

import com.example.immortal_cultivation_mod.forgecompat.BackportedAttributes;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.enchantment.ProtectionEnchantment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ProtectionEnchantment.class)
public abstract class AttributeProtectionMixin {
    @ModifyReturnValue(method = "getFireAfterDampener", at = @At("RETURN"))
    private static int cultivation$burningTime(int result, LivingEntity entity, int ticks) {
        // The product is a double. Math.min keeps it at or below Integer.MAX_VALUE before
        // Mth.m_14107_ turns it back into an int. For example, 100 ticks times 0.5 gives 50.0
        // before that step.
        return Mth.m_14107_(Math.min(Integer.MAX_VALUE,
                result * BackportedAttributes.value(entity, BackportedAttributes.BURNING_TIME, 1d)));
    }
}
