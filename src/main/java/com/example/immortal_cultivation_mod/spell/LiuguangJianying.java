/*
 * Fires a horizontal fan of sword-shadow projectiles from beside the caster's eyes. A mob aims at
 * a living attack target, and any other caster aims along its look vector. Each shadow's damage is
 * BASE_DAMAGE scaled by the clamped charge, so a full charge gives 18 per shadow. The method
 * returns false when nothing was spawned.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.entity.LiuguangJianyingProjectileEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * 流光剑影: a fan of flowing-light sword shadows shot from beside the caster toward its target
 * (a mob's attack target, otherwise where the caster looks). Three shadows, five at full charge.
 */
public final class LiuguangJianying {
    public static final float BASE_DAMAGE = 9.0F;
    public static final float SPEED = 1.9F;
    private static final double FAN_DEGREES = 7.0D;

    private LiuguangJianying() {}

    public static boolean cast(LivingEntity caster, float chargeScale) {
        float charge = SpellCharge.clamp(chargeScale);
        int count = SpellCharge.isFull(charge) ? 5 : 3;
        Vec3 eye = caster.m_146892_();
        Vec3 aim = caster.m_20154_();
        // Aiming eye to eye makes the fan track the target's height as well as its bearing.
        if (caster instanceof Mob mob && mob.m_5448_() != null && mob.m_5448_().m_6084_()) {
            aim = mob.m_5448_().m_146892_().m_82546_(eye);
        }
        // A zero vector, for example when the target's eyes coincide with the caster's, cannot be
        // normalized. The cast fails instead.
        if (aim.m_82556_() < 1.0E-6D) {
            return false;
        }
        aim = aim.m_82541_();
        Vec3 side = new Vec3(-aim.f_82481_, 0.0D, aim.f_82479_);
        side = side.m_82556_() < 1.0E-6D ? new Vec3(1.0D, 0.0D, 0.0D) : side.m_82541_();
        boolean any = false;
        for (int i = 0; i < count; i++) {
            // The offsets are centred on zero. Three shadows get -1, 0, 1 and five get -2 through
            // 2.
            double offset = i - (count - 1) / 2.0D;
            double angle = Math.toRadians(offset * FAN_DEGREES);
            // This rotates aim by offset*7° toward side. Side is a unit vector perpendicular to
            // aim, so direction stays unit length. With five shadows the outer ones fly 14° off
            // the centre line.
            Vec3 direction = aim.m_82490_(Math.cos(angle)).m_82549_(side.m_82490_(Math.sin(angle)));
            // Start points are spread 0.45 blocks apart sideways and set 0.15 below the eyes. Five
            // shadows span 1.8 blocks.
            Vec3 start = eye.m_82549_(side.m_82490_(offset * 0.45D)).m_82520_(0.0D, -0.15D, 0.0D);
            LiuguangJianyingProjectileEntity shadow = new LiuguangJianyingProjectileEntity(caster.m_9236_(), caster);
            shadow.setBaseDamage(SpellCharge.damage(BASE_DAMAGE, charge));
            shadow.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
            shadow.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, SPEED, 0.0F);
            any |= caster.m_9236_().m_7967_(shadow);
        }
        return any;
    }
}
