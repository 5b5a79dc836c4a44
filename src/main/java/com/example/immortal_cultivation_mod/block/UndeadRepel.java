/*
 * Launches a living entity away from a block's center: the horizontal offset from the center sets
 * the direction, and the upward speed is fixed at 0.48.
 */
package com.example.immortal_cultivation_mod.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

final class UndeadRepel {
    private UndeadRepel() {
    }

    static void bounceFrom(LivingEntity entity, BlockPos pos) {
        Vec3 away = entity.m_20182_().m_82546_(Vec3.m_82512_(pos));
        Vec3 horizontal = new Vec3(away.f_82479_, 0.0, away.f_82481_);
        if (horizontal.m_82556_() < 0.001) {
            // Entity stands on the center: push it backwards relative to its facing
            horizontal = Vec3.m_82498_(0.0F, entity.m_146908_()).m_82548_();
        }
        // Normalizing makes the push 0.85 at any distance, so an entity 0.1 or 3 blocks away gets
        // the same speed.
        Vec3 push = horizontal.m_82541_().m_82490_(0.85);
        entity.m_20334_(push.f_82479_, 0.48, push.f_82481_);
        entity.f_19864_ = true;
        entity.f_19789_ = 0.0F;
    }
}
