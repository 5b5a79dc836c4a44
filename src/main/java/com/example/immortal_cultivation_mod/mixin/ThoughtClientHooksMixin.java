/*
 * Hooks three Forge client input methods so ThoughtInputGuard can adjust their effect. The
 * movement hook is bracketed: the input is captured at HEAD into a thread-local. At RETURN that
 * snapshot and the current input go to restoreMovement. Click results are handed to
 * finishInteraction, and a handled mouse press is turned into an unhandled one when resist()
 * agrees.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.client.ThoughtInputGuard;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.player.Input;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.event.InputEvent;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ForgeHooksClient.class, remap = false, priority = 500)
public abstract class ThoughtClientHooksMixin {

    /**
     * The snapshot lives only between HEAD and RETURN of a single onMovementInputUpdate call, kept
     * separately per thread.
     */
    @Unique
    private static final ThreadLocal<ThoughtInputGuard.Movement> immortalCultivation$movement = new ThreadLocal<>();

    @Inject(method = "onMovementInputUpdate", at = @At("HEAD"))
    private static void immortalCultivation$captureMovement(Player player, Input input, CallbackInfo ci) {
        immortalCultivation$movement.set(ThoughtInputGuard.Movement.capture(input));
    }

    @Inject(method = "onMovementInputUpdate", at = @At("RETURN"))
    private static void immortalCultivation$restoreMovement(Player player, Input input, CallbackInfo ci) {
        ThoughtInputGuard.Movement before = immortalCultivation$movement.get();
        // Removed before restoring, so no snapshot outlives its call. If the HEAD injection did
        // not run, before is null.
        immortalCultivation$movement.remove();
        ThoughtInputGuard.restoreMovement(before, input);
    }

    @Inject(method = "onClickInput", at = @At("RETURN"))
    private static void immortalCultivation$restoreInteraction(
            int button,
            KeyMapping key,
            InteractionHand hand,
            CallbackInfoReturnable<InputEvent.InteractionKeyMappingTriggered> ci) {
        ThoughtInputGuard.finishInteraction(ci.getReturnValue());
    }

    @Inject(method = "onMouseButtonPre", at = @At("RETURN"), cancellable = true)
    private static void immortalCultivation$restoreMouse(
            int button,
            int action,
            int mods,
            CallbackInfoReturnable<Boolean> ci) {
        // Short-circuit order means resist() is consulted only for presses the original hook
        // returned true for. Releases and false results pass unchanged.
        if (ci.getReturnValue() && action == GLFW.GLFW_PRESS && ThoughtInputGuard.resist()) {
            ci.setReturnValue(false);
        }
    }
}
