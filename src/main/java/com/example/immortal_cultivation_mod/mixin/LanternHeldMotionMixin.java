/*
 * Hooks ItemRenderer.render so that LanternHeldMotion can add its motion to the pose stack for
 * each rendered item. The hook runs right after Forge has applied the display transform for the
 * render context. The extra movement therefore starts from the item as it already sits in the hand
 * or frame.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.client.LanternHeldMotion;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The held Xuanjin seal swings from its top, once the display transform has placed it in the hand. */
@Mixin(ItemRenderer.class)
public abstract class LanternHeldMotionMixin {
    /**
     * Shift AFTER places the hook just past the handleCameraTransforms call, so any motion added
     * here composes with the display transform already on the stack.
     */
    @Inject(method = "render", at = @At(value = "INVOKE", target = "Lnet/minecraftforge/client/ForgeHooksClient;handleCameraTransforms(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/resources/model/BakedModel;Lnet/minecraft/world/item/ItemDisplayContext;Z)Lnet/minecraft/client/resources/model/BakedModel;", shift = At.Shift.AFTER))
    private void immortalCultivation$swingHeldSeal(ItemStack stack, ItemDisplayContext display, boolean leftHand, PoseStack poses,
            MultiBufferSource buffers, int light, int overlay, BakedModel model, CallbackInfo callback) {
        // Only the stack, display context and pose stack are passed on; LanternHeldMotion alone
        // decides whether this item moves and how.
        LanternHeldMotion.apply(stack, display, poses);
    }
}
