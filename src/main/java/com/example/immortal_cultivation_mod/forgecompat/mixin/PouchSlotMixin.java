/*
 * Lets QiPouchScreen hide chosen slots. At the start of every AbstractContainerScreen.renderSlot
 * call, the screen is checked for being a QiPouchScreen whose cultivationSkipSlot accepts the
 * slot. If so, rendering of that slot is cancelled.
 */
package com.example.immortal_cultivation_mod.forgecompat.mixin;

import com.example.immortal_cultivation_mod.screen.QiPouchScreen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerScreen.class)
public abstract class PouchSlotMixin {
    @Inject(method = "renderSlot", at = @At("HEAD"), cancellable = true)
    private void cultivation$floorSlot(GuiGraphics graphics, Slot slot, CallbackInfo ci) {
        // Going through Object lets the instanceof test against QiPouchScreen compile, which the
        // mixin's own class type would not allow.
        Object self = this;
        if (self instanceof QiPouchScreen screen
                && screen.cultivationSkipSlot(slot)) {
            ci.cancel();
        }
    }
}
