/*
 * Intercepts the kill command before it runs and filters out every target that
 * RealmKillProtection.protects reports. The remaining targets go to the shadowed kill routine.
 * When no target is protected, the command proceeds untouched. Otherwise the source is sent a
 * message with the protected count, and the command's result is replaced.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.combat.RealmKillProtection;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.KillCommand;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(KillCommand.class)
public abstract class RealmKillCommandMixin {

    /**
     * The shadow binds to the command's own kill routine, so the unprotected targets get the
     * normal handling. The AssertionError body is never executed.
     */
    @Shadow
    private static int m_137813_(CommandSourceStack source, Collection<? extends Entity> targets) {
        throw new AssertionError();
    }

    @Inject(method = "kill", at = @At("HEAD"), cancellable = true)
    private static void immortalCultivation$protectHighRealms(
            CommandSourceStack source,
            Collection<? extends Entity> targets,
            CallbackInfoReturnable<Integer> result) {
        List<? extends Entity> allowed = targets.stream()
                .filter(entity -> !RealmKillProtection.protects(entity))
                .toList();
        // Example: five targets with two protected leaves three allowed and a protected count of
        // two.
        int protectedCount = targets.size() - allowed.size();
        if (protectedCount == 0) {
            return;
        }

        source.m_81352_(Component.m_237110_(
                "commands.immortal_cultivation_mod.kill.realm_protected",
                protectedCount));
        // Setting the return value cancels the original method, so the unfiltered collection is
        // never killed. An empty allowed list returns 0 without calling the routine at all.
        result.setReturnValue(allowed.isEmpty() ? 0 : m_137813_(source, allowed));
    }
}
