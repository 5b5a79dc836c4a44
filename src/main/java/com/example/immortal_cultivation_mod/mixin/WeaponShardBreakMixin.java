/*
 * Wraps the ItemStack damage method. When a weapon with tier above 0 shrinks during the call,
 * WeaponShardSystem.dropBroken runs with a copy of the stack taken before the damage was applied.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;
import com.example.immortal_cultivation_mod.item.WeaponShardSystem;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ItemStack.class)
public abstract class WeaponShardBreakMixin {
    @WrapMethod(method = "hurtAndBreak(ILnet/minecraft/world/entity/LivingEntity;Ljava/util/function/Consumer;)V")
    private void immortalCultivation$shatter(
            int amount, LivingEntity holder, Consumer<LivingEntity> callback,
            Operation<Void> original) {
        ItemStack stack = (ItemStack) (Object) this;
        // Only tiered weapons are copied. Every other stack uses the shared f_41583_ constant,
        // which the m_41619_ check below rejects.
        ItemStack before = WeaponRestrictionSystem.isWeapon(stack)
                && WeaponRestrictionSystem.tier(stack) > 0
                ? stack.m_41777_() : ItemStack.f_41583_;
        // The copy must exist before this call, because the original may change the stack that
        // this refers to.
        original.call(amount, holder, callback);
        // A lower m_41613_ after the call is treated as the break. The drop also needs the
        // holder's level to be a ServerLevel.
        if (!before.m_41619_() && stack.m_41613_() < before.m_41613_()
                && holder.m_9236_() instanceof ServerLevel level) {
            WeaponShardSystem.dropBroken(before, level, holder);
        }
    }
}
