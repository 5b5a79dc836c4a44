/*
 * Replaces the fixed downward pull in a dropped item's tick with a scaled one for items that
 * CosmicVoidGravity reports as affected, leaving all other items unchanged.
 */
package com.example.immortal_cultivation_mod.forgecompat.mixin;

import com.example.immortal_cultivation_mod.world.CosmicVoidGravity;

import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(ItemEntity.class)
public abstract class ItemGravityMixin {
    /** An item's pull of 0.04 a tick, scaled where gravity is weaker (the cosmic void). */
    @ModifyConstant(method = "tick", constant = @Constant(doubleValue = -0.04D))
    private double cultivation$gravity(double pull) {
        ItemEntity self = (ItemEntity) (Object) this;
        // The pull is negated for adjustGravity, which takes the positive value, and the result
        // negated back: 0.04 goes in, and if 0.01 came back the item would fall by 0.01 per tick.
        return CosmicVoidGravity.isAffected(self) ? -CosmicVoidGravity.adjustGravity(self, -pull) : pull;
    }
}
