/*
 * Feeds attributes read through BackportedAttributes into LivingEntity's step height, fall damage,
 * air supply, block speed and water movement. Each injector reads one attribute from the entity it
 * runs on and changes a single value inside one vanilla method, leaving the rest of that method
 * alone. Each read passes its own fallback to BackportedAttributes.value: 0, 1 or the vanilla
 * value being replaced.
 */
package com.example.immortal_cultivation_mod.forgecompat.mixin;

import com.example.immortal_cultivation_mod.forgecompat.BackportedAttributes;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(LivingEntity.class)
public abstract class AttributeLivingMixin {
    /**
     * Casts the mixin instance to the target class so the helper calls receive the live entity.
     */
    private LivingEntity cultivation$self() {
        return (LivingEntity) (Object) this;
    }

    /**
     * The result of the inner Entity.maxUpStep call is handed with the entity to
     * BackportedAttributes.step, and whatever that returns is used in its place.
     */
    @ModifyExpressionValue(method = "maxUpStep",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;maxUpStep()F"))
    private float cultivation$step(float original) {
        return BackportedAttributes.step(cultivation$self(), original);
    }

    /**
     * Replaces the float constant 3 in calculateFallDamage with SAFE_FALL_DISTANCE, passing the
     * constant itself as the fallback.
     */
    @ModifyConstant(method = "calculateFallDamage", constant = @Constant(floatValue = 3f))
    private float cultivation$safeFall(float original) {
        return (float) BackportedAttributes.value(cultivation$self(),
                BackportedAttributes.SAFE_FALL_DISTANCE, original);
    }

    /**
     * Targets the second float argument (ordinal 1) at method entry and scales it by
     * FALL_DAMAGE_MULTIPLIER with fallback 1, so a multiplier of 2 turns an argument of 0.5 into
     * 1.
     */
    @ModifyVariable(method = "calculateFallDamage", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private float cultivation$fallMultiplier(float original) {
        return original * (float) BackportedAttributes.value(cultivation$self(),
                BackportedAttributes.FALL_DAMAGE_MULTIPLIER, 1d);
    }

    /**
     * `previous` is decreaseAirSupply's argument. The air value is kept unchanged only when the
     * method lowered it, OXYGEN_BONUS is positive, and cultivation$self().m_217043_().m_188500_()
     * is below bonus / (bonus + 1). For example, a bonus of 1 gives a threshold of 0.5 and a bonus
     * of 3 gives 0.75.
     */
    @ModifyReturnValue(method = "decreaseAirSupply", at = @At("RETURN"))
    private int cultivation$oxygen(int result, int previous) {
        double bonus = BackportedAttributes.value(cultivation$self(), BackportedAttributes.OXYGEN_BONUS, 0d);
        return result < previous && bonus > 0d
                && cultivation$self().m_217043_().m_188500_() < bonus / (bonus + 1d)
                ? previous : result;
    }

    /**
     * Only factors below 1 are changed, by passing MOVEMENT_EFFICIENCY, the factor and 1 to
     * Mth.m_14179_. Factors of 1 or more are returned untouched.
     */
    @ModifyReturnValue(method = "getBlockSpeedFactor", at = @At("RETURN"))
    private float cultivation$movement(float result) {
        double efficiency = BackportedAttributes.value(cultivation$self(),
                BackportedAttributes.MOVEMENT_EFFICIENCY, 0d);
        return result < 1f ? Mth.m_14179_((float) efficiency, result, 1f) : result;
    }

    /**
     * The getWaterSlowDown value inside travel is replaced by Mth.m_14179_ of
     * WATER_MOVEMENT_EFFICIENCY (fallback 0), the original value and 0.54600006f.
     */
    @ModifyExpressionValue(method = "travel",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;getWaterSlowDown()F"))
    private float cultivation$waterDrag(float result) {
        float efficiency = (float) BackportedAttributes.value(cultivation$self(),
                BackportedAttributes.WATER_MOVEMENT_EFFICIENCY, 0d);
        return Mth.m_14179_(efficiency, result, 0.54600006f);
    }

    /**
     * Wraps each moveRelative call in travel. The amount changes only when entity.m_20069_() is
     * true and efficiency is positive. The input vector is always passed through unchanged.
     */
    @WrapOperation(method = "travel",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;moveRelative(FLnet/minecraft/world/phys/Vec3;)V"))
    private void cultivation$waterMovement(LivingEntity entity, float amount, Vec3 input,
            Operation<Void> original) {
        float efficiency = (float) BackportedAttributes.value(entity,
                BackportedAttributes.WATER_MOVEMENT_EFFICIENCY, 0d);
        if (entity.m_20069_() && efficiency > 0f) {
            amount = Mth.m_14179_(efficiency, amount, entity.m_6113_());
        }
        original.call(entity, amount, input);
    }
}
