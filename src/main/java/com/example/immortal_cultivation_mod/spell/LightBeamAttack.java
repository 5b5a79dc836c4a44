/*
 * Spawns a ring of light-ball projectiles just behind and above the caster's eyes and fires them
 * all along one aim direction. Spawning happens on the server only. The method returns whether at
 * least one ball was added to the world.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.entity.LightBeamProjectileEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * light_beam_attack: six light balls gather in a ring behind the caster's shoulders and are
 * loosed together along the given direction, each drifting slightly off the line.
 */
public final class LightBeamAttack {
    public static final int VOLLEY_SIZE = 6;
    public static final float BALL_DAMAGE = 6.0F;
    public static final float SPEED = 1.6F;
    private static final double RING_RADIUS = 0.9D;

    private LightBeamAttack() {}

    public static boolean prepareAndFireVolley(LivingEntity caster, Vec3 direction) {
        // A null or near-zero direction gives nothing to aim at. A client-side call must not spawn
        // entities. Both cases return false before anything is created.
        if (direction == null || direction.m_82556_() < 1.0E-6D || caster.m_9236_().f_46443_) {
            return false;
        }
        Vec3 aim = direction.m_82541_();
        // This is the horizontal perpendicular of aim. When aim points straight up or down it has
        // zero length, so the next line falls back to the x axis.
        Vec3 side = new Vec3(-aim.f_82481_, 0.0D, aim.f_82479_);
        side = side.m_82556_() < 1.0E-6D ? new Vec3(1.0D, 0.0D, 0.0D) : side.m_82541_();
        // The cross product is perpendicular to both side and aim. Side and up together span the
        // plane of the ring, which faces the shot.
        Vec3 up = side.m_82537_(aim).m_82541_();
        Vec3 center = caster.m_146892_().m_82549_(aim.m_82490_(-0.4D)).m_82520_(0.0D, 0.3D, 0.0D);
        boolean any = false;
        for (int i = 0; i < VOLLEY_SIZE; i++) {
            double angle = Math.PI * 2.0D * i / VOLLEY_SIZE;
            // The ring is an ellipse, 0.9 wide and 0.54 tall. With six balls the angle steps by
            // 60°, so ball 1 sits at side*0.45 + up*0.468.
            Vec3 offset = side.m_82490_(Math.cos(angle) * RING_RADIUS).m_82549_(up.m_82490_(Math.sin(angle) * RING_RADIUS * 0.6D));
            Vec3 start = center.m_82549_(offset);
            // Each ball is tilted outward by 4% of its ring offset, and the volley spreads from
            // there. A ball at the ring's edge gains 0.036 sideways.
            Vec3 shot = aim.m_82549_(offset.m_82490_(0.04D));
            LightBeamProjectileEntity ball = new LightBeamProjectileEntity(caster.m_9236_(), caster);
            ball.setBaseDamage(BALL_DAMAGE);
            ball.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
            ball.m_6686_(shot.f_82479_, shot.f_82480_, shot.f_82481_, SPEED, 0.0F);
            // any stays true once a single spawn succeeds.
            any |= caster.m_9236_().m_7967_(ball);
        }
        return any;
    }
}
