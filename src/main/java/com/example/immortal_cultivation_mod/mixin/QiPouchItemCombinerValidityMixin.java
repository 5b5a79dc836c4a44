/*
 * Keeps an item combiner menu open when its block was reached through a remote qi pouch
 * interaction; in every other case the normal stillValid logic decides.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.item.QiPouchWorld;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.ItemCombinerMenu;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemCombinerMenu.class)
public abstract class QiPouchItemCombinerValidityMixin {
    @Shadow
    @Final
    protected ContainerLevelAccess f_39770_;

    @Inject(method = "stillValid", at = @At("HEAD"), cancellable = true)
    private void immortalCultivation$allowRemotePouchCombiner(Player player, CallbackInfoReturnable<Boolean> callback) {
        // m_39299_ runs the lambda with the menu's level and position, or yields the false default
        // when there is none.
        Boolean pouchBlock = f_39770_.m_39299_((level, pos) ->
                QiPouchWorld.isRemoteInteraction(player, level, pos), false);
        if (pouchBlock) {
            // Returning true skips the vanilla check; false leaves the decision to it.
            callback.setReturnValue(true);
        }
    }
}
