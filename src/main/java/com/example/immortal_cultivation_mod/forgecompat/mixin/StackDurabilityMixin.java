/*
 * Lets an integer tag named "CultivationMaxDamage" on a stack override that stack's durability.
 * Both injectors use the same check: the tag exists and m_128425_ accepts it with type id 99. When
 * the check passes, getMaxDamage returns the stored number, and isDamageableItem ignores vanilla's
 * answer.
 */
package com.example.immortal_cultivation_mod.forgecompat.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ItemStack.class)
public abstract class StackDurabilityMixin {
    @ModifyReturnValue(method = "getMaxDamage", at = @At("RETURN"))
    private int cultivation$maxDamage(int original) {
        ItemStack stack = (ItemStack) (Object) this;
        // Math.max sets a floor of 1, so a stored 0 or negative value yields 1.
        return stack.m_41782_() && stack.m_41783_().m_128425_("CultivationMaxDamage", 99)
                ? Math.max(1, stack.m_41783_().m_128451_("CultivationMaxDamage")) : original;
    }

    @ModifyReturnValue(method = "isDamageableItem", at = @At("RETURN"))
    private boolean cultivation$isDamageable(boolean original) {
        ItemStack stack = (ItemStack) (Object) this;
        // Repeats the getMaxDamage check so both methods agree on which stacks use the tag. Such a
        // stack counts as damageable unless m_41619_() is true or the "Unbreakable" boolean is
        // set.
        if (stack.m_41782_() && stack.m_41783_().m_128425_("CultivationMaxDamage", 99)) {
            return !stack.m_41619_() && !stack.m_41783_().m_128471_("Unbreakable");
        }
        return original;
    }
}
