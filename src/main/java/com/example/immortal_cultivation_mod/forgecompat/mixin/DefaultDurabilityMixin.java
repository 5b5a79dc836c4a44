package com.example.immortal_cultivation_mod.forgecompat.mixin;

import com.example.immortal_cultivation_mod.forgecompat.DefaultDurability;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.world.item.Item;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Item.class)
public abstract class DefaultDurabilityMixin {
    @ModifyReturnValue(method = "getMaxDamage()I", at = @At("RETURN"))
    private int cultivation$durability(int original) {
        // Every item's base max damage passes through DefaultDurability, which may keep or replace
        // it.
        return DefaultDurability.get((Item) (Object) this, original);
    }
}
