/*
 * Before each particle tick, holds water drop particles still wherever
 * RealmPressureClient.suppressRainAt is true. Every other particle is passed to
 * RealmPressureClient.pushParticle.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.client.RealmPressureClient;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.WaterDropParticle;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ParticleEngine.class)
public abstract class RealmPressureParticleMixin {

    @Inject(method = "tickParticle(Lnet/minecraft/client/particle/Particle;)V", at = @At("HEAD"), cancellable = true)
    private void immortalCultivation$pressureDrift(Particle particle, CallbackInfo ci) {
        // An exact class comparison, so subclasses of WaterDropParticle take the push path
        // instead.
        if (particle.getClass() == WaterDropParticle.class
                && RealmPressureClient.suppressRainAt(particle.getPos())) {
            // The position is captured before m_5989_ runs and written back after it, so the
            // particle ends the tick where it started.
            Vec3 held = particle.getPos();
            particle.m_5989_();
            particle.m_107264_(held.f_82479_, held.f_82480_, held.f_82481_);
            particle.m_172260_(0.0D, 0.0D, 0.0D);
            // Cancelling skips the engine's normal tick for the frozen drop. The return keeps it
            // from also being pushed.
            ci.cancel();
            return;
        }

        RealmPressureClient.pushParticle(particle);
    }
}
