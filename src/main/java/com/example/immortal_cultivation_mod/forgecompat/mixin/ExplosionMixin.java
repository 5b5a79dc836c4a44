/*
 * Adjusts what Explosion.explode does to entities by wrapping three calls inside it: Entity.hurt,
 * Entity.setDeltaMovement and Map.put. Motion and map values are first adjusted by
 * BackportedAttributes.explosionMultiplier. When the explosion's damage calculator is the mod's
 * ExplosionDamageCalculator type, that calculator's hooks are applied as well. Knockback is
 * adjusted twice: once in the entity's motion and once in Entity-to-Vec3 entries put into a map.
 */
package com.example.immortal_cultivation_mod.forgecompat.mixin;

import com.example.immortal_cultivation_mod.forgecompat.BackportedAttributes;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Map;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Explosion.class)
public abstract class ExplosionMixin {
    /**
     * The explosion's damage calculator. Only the mod's own ExplosionDamageCalculator type
     * triggers the calculator hooks; other calculators leave just the attribute adjustment in
     * effect.
     */
    @Shadow @Final private ExplosionDamageCalculator f_46019_;

    @WrapOperation(method = "explode",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z"))
    private boolean cultivation$entityDamage(Entity entity, DamageSource source, float damage,
            Operation<Boolean> original) {
        // When shouldDamageEntity returns false, hurt is skipped entirely and the wrapper reports
        // false.
        if (this.f_46019_ instanceof com.example.immortal_cultivation_mod.forgecompat.ExplosionDamageCalculator calculator
                && !calculator.shouldDamageEntity((Explosion) (Object) this, entity)) {
            return false;
        }
        // The calculator's amount replaces vanilla's damage outright rather than scaling it.
        if (this.f_46019_ instanceof com.example.immortal_cultivation_mod.forgecompat.ExplosionDamageCalculator calculator) {
            damage = calculator.getEntityDamageAmount((Explosion) (Object) this, entity);
        }
        return original.call(entity, source, damage);
    }

    @WrapOperation(
            method = "explode",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Entity;setDeltaMovement(Lnet/minecraft/world/phys/Vec3;)V"
            )
    )
    private void cultivation$entityKnockback(Entity entity, Vec3 next, Operation<Void> original) {
        // next is rebuilt from before, next and explosionMultiplier through the Vec3 calls below.
        Vec3 before = entity.m_20184_();
        next = before.m_82549_(next.m_82546_(before)
                .m_82490_(BackportedAttributes.explosionMultiplier(entity)));
        // Works on the already attribute-adjusted vector, so the calculator multiplier is layered
        // on top of the attribute multiplier instead of replacing it.
        if (this.f_46019_ instanceof com.example.immortal_cultivation_mod.forgecompat.ExplosionDamageCalculator calculator) {
            next = before.m_82549_(next.m_82546_(before)
                    .m_82490_(calculator.getKnockbackMultiplier(entity)));
        }
        original.call(entity, next);
    }

    /**
     * Wraps every Map.put inside explode. Only entries with an Entity key and a Vec3 value are
     * changed; all others pass through as they are.
     */
    @WrapOperation(method = "explode", at = @At(value = "INVOKE", target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object cultivation$playerPacketKnockback(Map<Object, Object> map, Object key,
            Object value, Operation<Object> original) {
        if (key instanceof Entity entity && value instanceof Vec3 velocity) {
            value = velocity.m_82490_(BackportedAttributes.explosionMultiplier(entity));
        }
        // Uses the value already adjusted by explosionMultiplier, so both multipliers stack just
        // as in the setDeltaMovement wrapper.
        if (this.f_46019_ instanceof com.example.immortal_cultivation_mod.forgecompat.ExplosionDamageCalculator calculator
                && key instanceof Entity entity && value instanceof Vec3 velocity) {
            value = velocity.m_82490_(calculator.getKnockbackMultiplier(entity));
        }
        return original.call(map, key, value);
    }
}
