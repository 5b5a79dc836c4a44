/*
 * Changes how players are drawn. Two hooks at the start of setupRotations scale the pose stack,
 * shrinking a player during the black flame death appearance and enlarging one under SOLAR_BODY;
 * when both apply, the uniform scales multiply. A hook at the end of setupRotations turns and
 * tilts the body toward the direction of motion during fast flight, and two fields keep the last
 * computed angles for frames with too little motion to measure. A worn disguise mask swaps the
 * skin and hides the name tag unless canReveal finds that the local viewer can see through it.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.client.BlackFlameClient;
import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.client.JindanFlightEffects;
import com.example.immortal_cultivation_mod.client.SpiritualSenseClient;
import com.example.immortal_cultivation_mod.client.SwordComboAnimations;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.item.DisguiseMaskItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerRenderer.class)
public abstract class PlayerRendererMixin {
    /**
     * Signed yaw in radians, kept from the last frame with horizontal motion and cleared when the
     * flight pose ends.
     */
    @Unique
    private double immortalCultivation$lastFlightYawCorrection;

    /**
     * Pitch in degrees derived from velocity, with the same lifetime as the yaw correction.
     */
    @Unique
    private float immortalCultivation$lastFlightMovementPitch;

    @Inject(
            method = "setupRotations(Lnet/minecraft/client/player/AbstractClientPlayer;Lcom/mojang/blaze3d/vertex/PoseStack;FFF)V",
            at = @At("HEAD")
    )
    private void immortalCultivation$blackFlameCollapse(
            AbstractClientPlayer player,
            PoseStack poseStack,
            float ageInTicks,
            float rotationYaw,
            float partialTick,
            CallbackInfo ci
    ) {
        BlackFlameClient.DeathAppearance appearance = BlackFlameClient.deathAppearance(player, partialTick);
        // Scales of 0.999 or more count as full size, so nothing is applied.
        if (appearance == null || appearance.scale() >= 0.999F) {
            return;
        }
        poseStack.m_85841_(appearance.scale(), appearance.scale(), appearance.scale());
    }

    @Inject(
            method = "setupRotations(Lnet/minecraft/client/player/AbstractClientPlayer;Lcom/mojang/blaze3d/vertex/PoseStack;FFF)V",
            at = @At("HEAD")
    )
    private void immortalCultivation$solarBodyScale(
            AbstractClientPlayer player,
            PoseStack poseStack,
            float ageInTicks,
            float rotationYaw,
            float partialTick,
            CallbackInfo ci
    ) {
        MobEffectInstance solarBody = player.m_21124_(ModEffects.SOLAR_BODY.get());
        if (solarBody == null) {
            return;
        }

        // Levels 0, 1 and 2 give 1.12, 1.15 and 1.25; any other level falls back to 1.12.
        float bodyScale = switch (solarBody.m_19564_()) {
            case 0 -> 1.12F;
            case 1 -> 1.15F;
            case 2 -> 1.25F;
            default -> 1.12F;
        };
        poseStack.m_85841_(bodyScale, bodyScale, bodyScale);
    }

    @Inject(
            method = "getTextureLocation(Lnet/minecraft/client/player/AbstractClientPlayer;)Lnet/minecraft/resources/ResourceLocation;",
            at = @At("HEAD"),
            cancellable = true
    )
    private void immortalCultivation$disguiseSkin(AbstractClientPlayer player, CallbackInfoReturnable<ResourceLocation> cir) {
        ItemStack mask = DisguiseMaskItem.getEquippedMask(player);
        // An empty stack means no mask is worn; in that case, or when the viewer can reveal the
        // wearer, the normal skin is used.
        if (mask.m_41619_() || immortalCultivation$canReveal(player, mask)) {
            return;
        }

        ResourceLocation disguiseTexture = DisguiseMaskItem.disguiseTexture(mask);
        // A mask without a disguise texture also leaves the normal skin.
        if (disguiseTexture != null) {
            cir.setReturnValue(disguiseTexture);
        }
    }

    @Inject(
            method = "renderNameTag(Lnet/minecraft/client/player/AbstractClientPlayer;Lnet/minecraft/network/chat/Component;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void immortalCultivation$hideDisguisedNameTag(
            AbstractClientPlayer player,
            Component name,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            CallbackInfo ci
    ) {
        ItemStack mask = DisguiseMaskItem.getEquippedMask(player);
        // Uses the same condition as the skin hook, so the name tag and the skin are hidden
        // together.
        if (!mask.m_41619_() && !immortalCultivation$canReveal(player, mask)) {
            ci.cancel();
        }
    }

    @Inject(
            method = "setupRotations(Lnet/minecraft/client/player/AbstractClientPlayer;Lcom/mojang/blaze3d/vertex/PoseStack;FFF)V",
            at = @At("TAIL")
    )
    private void immortalCultivation$jindanFastFlightRotation(
            AbstractClientPlayer player,
            PoseStack poseStack,
            float ageInTicks,
            float rotationYaw,
            float partialTick,
            CallbackInfo ci
    ) {
        // A playing sword combo forces progress to zero, which also clears the stored angles
        // below.
        float flightPoseProgress = SwordComboAnimations.isPlaying(player)
                ? 0.0F
                : JindanFlightEffects.fastFlightPoseProgress(player, partialTick);
        if (flightPoseProgress <= 0.001F) {
            immortalCultivation$lastFlightYawCorrection = 0.0D;
            immortalCultivation$lastFlightMovementPitch = 0.0F;
            return;
        }

        Vec3 movement = player.m_20184_();
        double movementHorizontal = movement.m_165925_();
        // Below this squared horizontal speed the direction is undefined, so the previous yaw
        // correction is reused.
        if (movementHorizontal > 0.0000001D) {
            double yawRadians = Math.toRadians(rotationYaw);
            double renderedForwardX = -Math.sin(yawRadians);
            double renderedForwardZ = Math.cos(yawRadians);
            double horizontalLength = Math.sqrt(movementHorizontal);
            // The forward vector has unit length, so dividing by the movement length gives the
            // cosine. The clamp keeps acos defined when rounding pushes it past ±1, and the sign
            // of the cross product picks the turn direction. Example: yaw 0 gives forward (0, 1),
            // and moving along +X gives dot 0 and cross 1, so +π/2.
            double dot = (movement.f_82479_ * renderedForwardX + movement.f_82481_ * renderedForwardZ) / horizontalLength;
            double cross = movement.f_82479_ * renderedForwardZ - movement.f_82481_ * renderedForwardX;
            immortalCultivation$lastFlightYawCorrection = Math.signum(cross)
                    * Math.acos(Math.max(-1.0D, Math.min(1.0D, dot)));
        }
        // Scaling by progress eases the turn in and out together with the flight pose.
        poseStack.m_252781_(Axis.f_252436_.m_252961_((float) immortalCultivation$lastFlightYawCorrection * flightPoseProgress));

        if (movement.m_82556_() > 0.0000001D) {
            double horizontalSpeed = Math.sqrt(movementHorizontal);
            // Takes atan2 of the negative vertical speed over the horizontal speed: level flight
            // gives 0 and a straight dive gives 90.
            immortalCultivation$lastFlightMovementPitch = (float) Math.toDegrees(Math.atan2(-movement.f_82480_, horizontalSpeed));
        }
        // At full progress, level flight tilts by -82.5 degrees and a straight dive by -172.5.
        poseStack.m_252781_(Axis.f_252529_.m_252977_((-82.5F - immortalCultivation$lastFlightMovementPitch) * flightPoseProgress));
    }

    /**
     * With no local player nothing is revealed. Either spirit sight with an m_20280_ result of at
     * most 64.0, or active spiritual sense on this entity with a cultivation level the mask
     * allows, reveals the wearer.
     */
    private static boolean immortalCultivation$canReveal(AbstractClientPlayer target, ItemStack mask) {
        LocalPlayer viewer = Minecraft.m_91087_().f_91074_;
        if (viewer == null) {
            return false;
        }

        boolean spiritSight = viewer.m_21023_(ModEffects.SPIRIT_SIGHT.get()) && viewer.m_20280_(target) <= 64.0D;
        boolean strongerQiSense = SpiritualSenseClient.isActive()
                && SpiritualSenseClient.isSensingEntity(target.m_19879_())
                && DisguiseMaskItem.canQiSenseReveal(ClientData.cultivationData.cultivationLevel(), mask);
        return spiritSight || strongerQiSense;
    }
}
