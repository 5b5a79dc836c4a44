/*
 * After the humanoid model has set its pose, adds rotation offsets to four shadowed model parts.
 * The offsets scale with the suppression strength that RealmPressureClient reports for the entity.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.client.RealmPressureClient;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HumanoidModel.class)
public abstract class RealmPressureHumanoidMixin {

    @Shadow
    public ModelPart f_102808_;

    @Shadow
    public ModelPart f_102810_;

    @Shadow
    public ModelPart f_102814_;

    @Shadow
    public ModelPart f_102813_;

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void immortalCultivation$bendUnderPressure(
            LivingEntity entity,
            float limb,
            float amount,
            float age,
            float yaw,
            float pitch,
            CallbackInfo ci) {
        float strength = RealmPressureClient.suppression(entity);
        // Only strengths above 0.40 change the pose, and only while m_20096_ is true and both
        // m_20159_ and m_5803_ are false.
        if (strength <= 0.40F
                || !entity.m_20096_()
                || entity.m_20159_()
                || entity.m_5803_()) {
            return;
        }

        // Injected at TAIL so these offsets add to the f_104203_ values the original method just
        // set instead of being overwritten. At strength 1.0 the first two parts gain 0.32 and
        // 0.24, and the last two lose 0.72 each.
        f_102810_.f_104203_ += strength * 0.32F;
        f_102808_.f_104203_ += strength * 0.24F;
        f_102814_.f_104203_ -= strength * 0.72F;
        f_102813_.f_104203_ -= strength * 0.72F;
    }
}
