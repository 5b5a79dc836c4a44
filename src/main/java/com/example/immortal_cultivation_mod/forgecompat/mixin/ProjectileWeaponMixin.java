/*
 * Hooks the end of Projectile.setOwner so that ProjectileWeapons.capture receives the projectile
 * and the owner argument each time an owner is set.
 */
package com.example.immortal_cultivation_mod.forgecompat.mixin;

import com.example.immortal_cultivation_mod.forgecompat.ProjectileWeapons;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Projectile.class)
public abstract class ProjectileWeaponMixin {
    /**
     * TAIL placement means vanilla's own setOwner work has already run before capture is called.
     */
    @Inject(method = "setOwner", at = @At("TAIL"))
    private void cultivation$captureWeapon(Entity owner, CallbackInfo ci) {
        ProjectileWeapons.capture((Projectile) (Object) this, owner);
    }
}
