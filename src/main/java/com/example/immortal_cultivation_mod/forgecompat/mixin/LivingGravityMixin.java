package com.example.immortal_cultivation_mod.forgecompat.mixin;

import com.example.immortal_cultivation_mod.world.CosmicVoidGravity;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(LivingEntity.class)
public abstract class LivingGravityMixin {
    /**
     * The first double local of travel is the gravity the tick subtracts (0.08, or Forge's gravity
     * attribute); every value stored into it is scaled where gravity is weaker (the cosmic void).
     */
    @ModifyVariable(method = "travel", at = @At("STORE"), ordinal = 0)
    private double cultivation$gravity(double gravity) {
        LivingEntity self = (LivingEntity) (Object) this;
        // Unlike the item pull, this local is already a positive amount, so it is passed without a
        // sign change.
        return CosmicVoidGravity.isAffected(self) ? CosmicVoidGravity.adjustGravity(self, gravity) : gravity;
    }
}
