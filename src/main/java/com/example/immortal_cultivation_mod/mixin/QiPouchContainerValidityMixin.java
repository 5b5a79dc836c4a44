package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.item.QiPouchWorld;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

@Mixin(Container.class)
public interface QiPouchContainerValidityMixin {
    /**
     * Block entities reached through a remote qi pouch interaction stay valid; everything else
     * falls back to the vanilla distance check.
     *
     * @reason Allow remote access to qi pouch containers.
     */
    @Overwrite
    static boolean m_272074_(BlockEntity blockEntity, Player player) {
        if (blockEntity.m_58904_() != null
                && QiPouchWorld.isRemoteInteraction(player, blockEntity.m_58904_(), blockEntity.m_58899_())) {
            return true;
        }
        return Container.m_271806_(blockEntity, player, 8);
    }
}
