/*
 * Changes client particle handling in three ways: it raises the size passed to every
 * EvictingQueue.create call in the particle engine, skips a particle's tick when
 * TemporalSlowflowClient asks for a delay, and thins out particles spawned close to the camera.
 * Thinning applies to types in the shield list while ClientData reports a positive shield amount,
 * or to types in the solar list while the local player passes the SOLAR_BODY check, each within
 * its own radius. A static counter shared by all matching spawns decides which of them survive.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.client.TemporalSlowflowClient;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ParticleEngine.class)
public class ParticleEngineMixin {
    /**
     * Lower bound for each queue size; a larger vanilla value is kept as is.
     */
    private static final int MOD_PARTICLES_PER_LAYER = 65536;
    /**
     * Radii are stored squared (8 blocks gives 64.0) so they compare directly with the squared
     * camera distance without a square root.
     */
    private static final double FIRST_PERSON_SHIELD_RADIUS_SQR = 8.0D * 8.0D;
    private static final double FIRST_PERSON_SOLAR_RADIUS_SQR = 6.0D * 6.0D;
    /**
     * Advances only for spawns that pass the shield or solar test, so unrelated particles do not
     * shift the keep pattern.
     */
    private static int immortalCultivation$firstPersonDensitySequence;

    @ModifyArg(
            method = "*",
            at = @At(value = "INVOKE", target = "Lcom/google/common/collect/EvictingQueue;create(I)Lcom/google/common/collect/EvictingQueue;", remap = false),
            index = 0,
            require = 0
    )
    private static int immortalCultivation$increaseParticleCap(int original) {
        // With require = 0 the game still loads if no create call matches; an original size of
        // 16384 becomes 65536.
        return Math.max(original, MOD_PARTICLES_PER_LAYER);
    }

    @Inject(method = "tickParticle(Lnet/minecraft/client/particle/Particle;)V", at = @At("HEAD"), cancellable = true)
    private void immortalCultivation$dragParticlesThroughSlowflow(Particle particle, CallbackInfo ci) {
        // Cancelling at HEAD skips this particle's whole update for the tick, so it neither moves
        // nor ages until the check stops asking for a delay.
        if (TemporalSlowflowClient.shouldDelayParticle(particle)) {
            ci.cancel();
        }
    }

    @Inject(
            method = "createParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)Lnet/minecraft/client/particle/Particle;",
            at = @At("HEAD"),
            cancellable = true
    )
    private void immortalCultivation$reduceOwnerFirstPersonParticles(
            ParticleOptions options,
            double x,
            double y,
            double z,
            double xSpeed,
            double ySpeed,
            double zSpeed,
            CallbackInfoReturnable<Particle> cir
    ) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Without a player or level, or when the option check on f_91066_ fails, the particle is
        // created normally.
        if (minecraft.f_91074_ == null
                || minecraft.f_91073_ == null
                || !minecraft.f_91066_.m_92176_().m_90612_()) {
            return;
        }

        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        double distanceSqr = camera.m_82531_(x, y, z);
        ParticleType<?> type = options.m_6012_();
        boolean personalShieldParticle = ClientData.shieldAmount() > 0.0F
                && distanceSqr <= FIRST_PERSON_SHIELD_RADIUS_SQR
                && immortalCultivation$isShieldParticle(type);
        boolean highSolarParticle = minecraft.f_91074_.m_21023_(ModEffects.SOLAR_BODY.get())
                && distanceSqr <= FIRST_PERSON_SOLAR_RADIUS_SQR
                && immortalCultivation$isSolarParticle(type);
        // A type in both lists, such as METHOD_QI_YANG, still goes through one sampling draw, not
        // two.
        if (!personalShieldParticle && !highSolarParticle) {
            return;
        }

        // Keeps 3 out of every 10 matching particles near the first-person camera.
        int sample = Math.floorMod(immortalCultivation$firstPersonDensitySequence++ * 7, 10);
        if (sample >= 3) {
            // Setting a return value cancels createParticle, so the caller receives null instead
            // of a particle.
            cir.setReturnValue(null);
        }
    }

    /**
     * Matches by reference identity; a type here is thinned only under the SOLAR_BODY check and
     * within 6 blocks.
     */
    private static boolean immortalCultivation$isSolarParticle(ParticleType<?> type) {
        return type == ModParticles.METHOD_QI_YANG.get()
                || type == ModParticles.METHOD_QI_FIRE.get()
                || type == ModParticles.SOLAR_EMBER.get()
                || type == ModParticles.SOLAR_CORE.get()
                || type == ParticleTypes.f_123805_
                || type == ParticleTypes.f_123744_
                || type == ParticleTypes.f_123747_
                || type == ParticleTypes.f_175830_
                || type == ParticleTypes.f_123796_
                || type == ParticleTypes.f_123810_
                || type == ParticleTypes.f_123755_
                || type == ParticleTypes.f_123794_
                || type == ParticleTypes.f_123759_;
    }

    /**
     * Checked only while the shield amount is above zero and within 8 blocks; several of these
     * types also appear in the solar list.
     */
    private static boolean immortalCultivation$isShieldParticle(ParticleType<?> type) {
        return type == ModParticles.METHOD_QI_EARTH.get()
                || type == ModParticles.METHOD_QI_WIND.get()
                || type == ModParticles.METHOD_QI_WATER.get()
                || type == ModParticles.METHOD_QI_BLOOD.get()
                || type == ModParticles.METHOD_QI_YANG.get()
                || type == ModParticles.METHOD_QI_NEUTRAL.get()
                || type == ParticleTypes.f_123805_
                || type == ParticleTypes.f_123794_
                || type == ParticleTypes.f_123814_
                || type == ParticleTypes.f_123796_
                || type == ParticleTypes.f_123812_
                || type == ParticleTypes.f_123759_
                || type == ParticleTypes.f_123810_
                || type == ParticleTypes.f_123747_
                || type == ParticleTypes.f_123798_
                || type == ParticleTypes.f_123796_
                || type == ParticleTypes.f_123766_
                || type == ParticleTypes.f_123777_
                || type == ParticleTypes.f_123809_;
    }
}
