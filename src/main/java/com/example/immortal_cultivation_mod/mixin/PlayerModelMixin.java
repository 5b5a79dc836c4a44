/*
 * Adjusts the player model's pose after vanilla animation has run. At the start of setupAnim it
 * undoes a flight or meditation pose left from the previous call, and the poseApplied flag is the
 * only state the two hooks share. At the end it picks one pose in priority order: a two-arm pose
 * while a charged flame is charging, nothing during a sword combo, a blended flight pose, a
 * raised-arm casting pose, and then the meditation pose, which forging also triggers. Each branch
 * that moves an arm or body part then updates the matching shadowed part through m_104315_, so
 * both layers keep the same pose.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.client.ForgingVisualState;
import com.example.immortal_cultivation_mod.client.JindanFlightEffects;
import com.example.immortal_cultivation_mod.client.SwordComboAnimations;
import com.example.immortal_cultivation_mod.client.flame.ChargedFlameRenderer;
import com.example.immortal_cultivation_mod.client.model.MeditationPose;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerModel.class)
public abstract class PlayerModelMixin extends HumanoidModel<LivingEntity> {
    @Shadow
    private ModelPart f_103374_;

    @Shadow
    private ModelPart f_103375_;

    @Shadow
    private ModelPart f_103376_;

    @Shadow
    private ModelPart f_103377_;

    @Shadow
    private ModelPart f_103378_;

    /**
     * Set only by the flight and meditation branches; the charging and casting branches leave it
     * alone, so only those two poses get reset.
     */
    private boolean immortalCultivation$poseApplied;

    public PlayerModelMixin(ModelPart root) {
        super(root);
    }

    @Inject(
            method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
            at = @At("HEAD")
    )
    private void immortalCultivation$resetCustomPose(
            LivingEntity entity,
            float limbSwing,
            float limbSwingAmount,
            float ageInTicks,
            float netHeadYaw,
            float headPitch,
            CallbackInfo ci
    ) {
        if (immortalCultivation$poseApplied) {
            // Runs before vanilla sets its rotations, so MeditationPose.reset restores the model
            // before the new frame's animation.
            MeditationPose.reset((PlayerModel<?>) (Object) this);
            immortalCultivation$poseApplied = false;
        }
    }

    @Inject(
            method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
            at = @At("TAIL")
    )
    private void immortalCultivation$meditatingPose(
            LivingEntity entity,
            float limbSwing,
            float limbSwingAmount,
            float ageInTicks,
            float netHeadYaw,
            float headPitch,
            CallbackInfo ci
    ) {
        // Non-player entities keep the vanilla pose.
        if (!(entity instanceof Player player)) {
            return;
        }

        if (ChargedFlameRenderer.charging(player)) {
            // The main hand uses the player's m_5737_ side and the off hand uses the opposite
            // side, so a left-handed player charging in the main hand raises the left arm.
            boolean right = player.m_7655_() == InteractionHand.MAIN_HAND ? player.m_5737_() == HumanoidArm.RIGHT : player.m_5737_() == HumanoidArm.LEFT;
            ModelPart arm = right ? f_102811_ : f_102812_;
            ModelPart other = right ? f_102812_ : f_102811_;
            // The X rotation is -π/2 plus three quarters of f_102808_'s: a value of 0.4 gives
            // about -1.571 + 0.3 = -1.271.
            arm.f_104203_ = (float) -Math.PI / 2.0F + f_102808_.f_104203_ * 0.75F;
            arm.f_104204_ = f_102808_.f_104204_ + (right ? -0.08F : 0.08F);
            arm.f_104205_ = right ? 0.06F : -0.06F;
            other.f_104203_ = -0.22F;
            other.f_104204_ = 0.0F;
            other.f_104205_ = right ? -0.12F : 0.12F;
            // Both shadowed arm parts are refreshed because both arms moved above.
            f_103375_.m_104315_(f_102811_);
            f_103374_.m_104315_(f_102812_);
            return;
        }

        // Returning here leaves the sword combo animation's pose untouched.
        if (SwordComboAnimations.isPlaying(player)) {
            return;
        }

        boolean forgingVisual = ForgingVisualState.isForging(player);
        boolean meditationVisual = ClientData.isPlayerMeditating(player.m_20148_()) || forgingVisual;
        // ageInTicks minus f_19797_ is the fraction of a tick, clamped to [0,1]: 120.35 - 120
        // gives 0.35.
        float flightPoseProgress = JindanFlightEffects.fastFlightPoseProgress(
                player,
                Mth.m_14036_(ageInTicks - player.f_19797_, 0.0F, 1.0F)
        );

        // Forging blocks the flight pose and falls through to the meditation pose instead, because
        // forgingVisual also sets meditationVisual.
        if (flightPoseProgress > 0.001F && !forgingVisual) {
            immortalCultivation$poseApplied = true;
            applyJindanReferenceFlightPose(flightPoseProgress);
            return;
        }

        // Casting raises only f_102811_ and is skipped while meditating or forging, so those poses
        // take priority.
        if (ClientData.isPlayerCasting(player.m_20148_()) && !meditationVisual) {
            this.f_102811_.f_104203_ = -2.15F;
            this.f_102811_.f_104204_ = -0.22F;
            this.f_102811_.f_104205_ = 0.18F;
            this.f_103375_.m_104315_(f_102811_);
            return;
        }

        if (!meditationVisual) {
            return;
        }

        immortalCultivation$poseApplied = true;
        // Converts degrees to radians: 30 degrees gives about 0.5236.
        MeditationPose.apply((PlayerModel<?>) (Object) this, netHeadYaw * 0.017453292F);
    }

    /**
     * Blends each part from its vanilla values toward fixed targets, so progress 1 gives the full
     * pose and small values ease it in. f_102809_ copies f_102808_ after the blend, then each
     * shadowed part is refreshed from its base part.
     */
    private void applyJindanReferenceFlightPose(float progress) {
        this.f_102817_ = false;
        blendPart(this.f_102810_, progress, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        // A target X rotation of -62.5 degrees is about -1.091 radians.
        blendPart(this.f_102808_, progress, 0.0F, 0.0F, 0.0F, (float) Math.toRadians(-62.5D), 0.0F, 0.0F);
        this.f_102809_.m_104315_(this.f_102808_);
        blendPart(this.f_102811_, progress, -5.0F, 2.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        blendPart(this.f_102812_, progress, 5.0F, 2.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        blendPart(this.f_102813_, progress, -1.9F, 12.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        blendPart(this.f_102814_, progress, 1.9F, 12.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        this.f_103378_.m_104315_(this.f_102810_);
        this.f_103375_.m_104315_(this.f_102811_);
        this.f_103374_.m_104315_(this.f_102812_);
        this.f_103377_.m_104315_(this.f_102813_);
        this.f_103376_.m_104315_(this.f_102814_);
    }

    /**
     * Linearly interpolates all six position and rotation values by progress: with progress 0.25,
     * current 0 and target 12, the Y value becomes 3.
     */
    private static void blendPart(
            ModelPart part,
            float progress,
            float targetX,
            float targetY,
            float targetZ,
            float targetXRot,
            float targetYRot,
            float targetZRot
    ) {
        part.f_104200_ = Mth.m_14179_(progress, part.f_104200_, targetX);
        part.f_104201_ = Mth.m_14179_(progress, part.f_104201_, targetY);
        part.f_104202_ = Mth.m_14179_(progress, part.f_104202_, targetZ);
        part.f_104203_ = Mth.m_14179_(progress, part.f_104203_, targetXRot);
        part.f_104204_ = Mth.m_14179_(progress, part.f_104204_, targetYRot);
        part.f_104205_ = Mth.m_14179_(progress, part.f_104205_, targetZRot);
    }
}
