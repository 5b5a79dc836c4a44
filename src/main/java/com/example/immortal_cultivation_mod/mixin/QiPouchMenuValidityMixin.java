/*
 * Extends remote qi pouch access to generic container menus. The static stillValid check is forced
 * to true when the access points at a block reached through a remote pouch interaction, and
 * otherwise runs as usual. Clicks are first screened by blocksSessionPouchMove, which can cancel a
 * slot action before the menu handles it.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.item.QiPouchWorld;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractContainerMenu.class)
public abstract class QiPouchMenuValidityMixin {
    @Inject(method = "stillValid",
            at = @At("HEAD"), cancellable = true)
    private static void immortalCultivation$allowRemotePouchMenu(
            ContainerLevelAccess access,
            Player player,
            Block targetBlock,
            CallbackInfoReturnable<Boolean> callback) {
        // When there is no level and position, the false default leaves validation to vanilla,
        // including its targetBlock check.
        Boolean pouchBlock = access.m_39299_((level, pos) -> QiPouchWorld.isRemoteInteraction(player, level, pos), false);
        if (pouchBlock) {
            callback.setReturnValue(true);
        }
    }

    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
    private void immortalCultivation$keepOpenPouchOutOfItsOwnWorld(
            int slotId,
            int button,
            ClickType clickType,
            Player player,
            CallbackInfo callback) {
        if (QiPouchWorld.blocksSessionPouchMove(player, (AbstractContainerMenu) (Object) this, slotId, button, clickType)) {
            // Cancelling at HEAD drops the whole click, so no slot or carried stack changes.
            callback.cancel();
        }
    }
}
