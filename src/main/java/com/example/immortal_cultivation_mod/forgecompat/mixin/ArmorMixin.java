/*
 * Lets a Forge event reshape armor wear for each slot by wrapping the inventory's armor-damage
 * method. Non-positive amounts go straight to the original method. Otherwise one ArmorHurtEvent is
 * posted on the Forge bus. Each listed slot is then handed back to the original method on its own,
 * with the damage the event gives that slot.
 */
package com.example.immortal_cultivation_mod.forgecompat.mixin;

import com.example.immortal_cultivation_mod.forgecompat.ArmorHurtEvent;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(Inventory.class)
public abstract class ArmorMixin {
    /**
     * Player field shadowed from Inventory, passed to the event as the entity whose armor is worn.
     */
    @Shadow @Final public Player f_35978_;

    @WrapMethod(method = "hurtArmor")
    private void cultivation$armorDurability(DamageSource source, float amount, int[] slots,
            Operation<Void> original) {
        // Zero or negative amounts skip the event and keep vanilla behaviour with the arguments
        // unchanged.
        if (amount <= 0f) {
            original.call(source, amount, slots);
            return;
        }
        ArmorHurtEvent event = new ArmorHurtEvent(this.f_35978_, source, amount, slots);
        MinecraftForge.EVENT_BUS.post(event);
        // Each slot index is turned into an armor EquipmentSlot through EquipmentSlot.m_20744_ to
        // look up its damage in the event.
        for (int slot : slots) {
            float damage = event.getNewDamage(
                    EquipmentSlot.m_20744_(EquipmentSlot.Type.ARMOR, slot));
            // Slots whose event damage is zero or less take no wear at all. The value is
            // multiplied by 4 before the original call, so an event damage of 1.5 reaches the
            // original as 6.
            if (damage > 0f) {
                original.call(source, damage * 4f, new int[]{slot});
            }
        }
    }
}
