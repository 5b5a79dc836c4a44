/*
 * Stops a body player from blocking a real login on the integrated server when it shares the
 * joining player's name. The name lookup inside canPlayerLogin is redirected. If the player found
 * under that name is a FakePlayer whose class, or any superclass, has the configured name, the
 * lookup reports no player.
 */
package com.example.immortal_cultivation_mod.mixin;

import net.minecraft.client.server.IntegratedPlayerList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.FakePlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(IntegratedPlayerList.class)
public abstract class IntegratedPlayerListMixin {

    /**
     * The class is matched by its name string, so this code needs no compile-time reference to it.
     */
    private static final String REINCARNATED_PLAYER_CLASS =
            "cn.reincarnationjade.entity.ReincarnatedPlayer";

    @Redirect(
            method = "canPlayerLogin",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/server/IntegratedPlayerList;getPlayerByName(Ljava/lang/String;)Lnet/minecraft/server/level/ServerPlayer;"
            )
    )
    private ServerPlayer immortalCultivation$ignoreReincarnationBodyNameCollision(
            IntegratedPlayerList playerList, String name) {
        ServerPlayer existing = playerList.m_11255_(name);
        // A null lookup result fails the FakePlayer test and is returned unchanged.
        return immortalCultivation$isReincarnatedBody(existing) ? null : existing;
    }

    @Unique
    private static boolean immortalCultivation$isReincarnatedBody(ServerPlayer player) {
        if (!(player instanceof FakePlayer)) {
            return false;
        }

        // Walking up the superclasses also matches subclasses of the named class.
        for (Class<?> type = player.getClass(); type != null; type = type.getSuperclass()) {
            if (REINCARNATED_PLAYER_CLASS.equals(type.getName())) {
                return true;
            }
        }
        return false;
    }
}
