/*
 * Before a container click is handled, checks whether it touches an item WeaponTribulation.active
 * reports. Three stacks are checked: the menu's carried stack, the player inventory stack a SWAP
 * click names through its button, and the stack in the clicked slot. Depending on the menu type
 * and click type, the click is cancelled.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.item.WeaponTribulation;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.InventoryMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerMenu.class)
public abstract class WeaponTribulationMenuMixin {
    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
    private void protectTrialItem(
            int slotId, int button, ClickType click, Player player, CallbackInfo ci) {
        AbstractContainerMenu menu = (AbstractContainerMenu) (Object) this;
        boolean carriedActive = WeaponTribulation.active(menu.m_142621_());
        // For SWAP clicks the button value is used as a player inventory index, so it is
        // range-checked before reading.
        boolean swappedActive = click == ClickType.SWAP
                && button >= 0 && button < player.m_150109_().m_6643_()
                && WeaponTribulation.active(player.m_150109_().m_8020_(button));
        boolean active = carriedActive || swappedActive;
        // Negative or out-of-range slot ids are not read as slots. The carried and swapped stacks
        // still count.
        if (slotId >= 0 && slotId < menu.f_38839_.size()) {
            active |= WeaponTribulation.active(menu.m_38853_(slotId).m_7993_());
        }
        // Outside InventoryMenu, any active stack cancels the click. Inside it, only CLONE cancels
        // on that ground alone.
        if (active && (click == ClickType.CLONE || !((Object) menu instanceof InventoryMenu))) {
            ci.cancel();
        } else if ((Object) menu instanceof InventoryMenu && slotId >= 0
                && slotId < menu.f_38839_.size()
                && menu.m_38853_(slotId).f_40218_ != player.m_150109_()
                && (swappedActive || carriedActive && (click == ClickType.PICKUP
                || click == ClickType.QUICK_CRAFT))) {
            // In InventoryMenu, && binds tighter than ||. A click on a slot whose container is not
            // the player's inventory is therefore cancelled for an active SWAP, or when an active
            // carried stack is used with PICKUP or QUICK_CRAFT.
            ci.cancel();
        }
    }
}
