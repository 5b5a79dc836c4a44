/*
 * Lets an entity be stopped or bounced by a forcefield. Implementers report their owner, movement
 * and barrier damage. Default methods replace the entity's motion on a bounce and measure its
 * bounding box against a plane normal. Each default casts this to Entity, so only Entity
 * subclasses can use them.
 */
package com.example.immortal_cultivation_mod.magicritual.center;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 可被力场拦截、反弹的实体所实现的接口。
 */
public interface ForcefieldInterceptable {
    @Nullable
    Entity forcefieldOwner();

    Vec3 forcefieldMovement();

    float forcefieldBarrierDamage();

    default boolean forcefieldPassThrough() {
        return false;
    }

    default void forcefieldBounce(Vec3 reflectedMovement) {
        Entity self = (Entity) this;
        self.m_20256_(reflectedMovement);
        self.f_19864_ = true;
        self.f_19812_ = true;
    }

    default Vec3 forcefieldCenter() {
        return ((Entity) this).m_20182_();
    }

    /** 碰撞箱沿给定法线方向的半投影长度。 */
    default double forcefieldSupport(Vec3 normal) {
        // For a unit normal (1, 0, 0) on a box 0.6 wide this gives 0.3; a tilted normal adds each
        // axis's half-extent weighted by that axis's share of the normal.
        AABB box = ((Entity) this).m_20191_();
        return Math.abs(normal.f_82479_) * box.m_82362_() * 0.5 + Math.abs(normal.f_82480_) * box.m_82376_() * 0.5
                + Math.abs(normal.f_82481_) * box.m_82385_() * 0.5;
    }

    /** 碰撞箱半对角线长度，即任意方向上的最大半投影。 */
    default double forcefieldMaximumSupport() {
        // A 0.6 by 1.8 by 0.6 box gives sqrt(0.09 + 0.81 + 0.09), about 0.995; for any unit normal
        // this is never smaller than forcefieldSupport.
        AABB box = ((Entity) this).m_20191_();
        double halfX = box.m_82362_() * 0.5;
        double halfY = box.m_82376_() * 0.5;
        double halfZ = box.m_82385_() * 0.5;
        return Math.sqrt(halfX * halfX + halfY * halfY + halfZ * halfZ);
    }
}
