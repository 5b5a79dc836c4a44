/*
 * Shared geometry for the center behaviors: a vertical cylinder with the center's radius, running
 * from the center block's height up to the level's top. livingEntities queries the bounding box of
 * that cylinder and keeps only entities that pass m_6084_ and the exact cylinder test.
 */
package com.example.immortal_cultivation_mod.magicritual.center.behavior;

import com.example.immortal_cultivation_mod.magicritual.center.CenterContext;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class CenterBehaviorUtil {
    private CenterBehaviorUtil() {
    }

    static List<LivingEntity> livingEntities(CenterContext context) {
        return context.level().m_6443_(LivingEntity.class, effectColumn(context),
                entity -> entity.m_6084_() && insideEffectColumn(context, entity));
    }

    static AABB effectColumn(CenterContext context) {
        Vec3 center = context.center().centerPoint();
        double radius = context.center().getRadius();
        BlockPos pos = context.pos();
        // The box's x and z come from centerPoint, but its floor comes from the block position's
        // Y.
        return new AABB(center.f_82479_ - radius, pos.m_123342_(), center.f_82481_ - radius, center.f_82479_ + radius, context.level().m_151558_(), center.f_82481_ + radius);
    }

    static boolean insideEffectColumn(CenterContext context, Entity entity) {
        Vec3 center = context.center().centerPoint();
        double dx = entity.m_20185_() - center.f_82479_;
        double dz = entity.m_20189_() - center.f_82481_;
        double radius = context.center().getRadius();
        // Only horizontal distance is compared. With radius 8, an entity 6 blocks off on both x
        // and z (72 > 64) is left out, even though it sits inside the box.
        return entity.m_20186_() >= context.pos().m_123342_() && dx * dx + dz * dz <= radius * radius;
    }

    static boolean hostile(CenterContext context, LivingEntity living) {
        return CenterEffectSupport.isHostileTarget(context.center(), living);
    }
}
