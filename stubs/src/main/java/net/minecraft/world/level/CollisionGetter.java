// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.CollisionGetter (not the real class).
package net.minecraft.world.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface CollisionGetter extends BlockGetter {
    WorldBorder m_6857_();

    default boolean m_45752_(BlockState state, BlockPos pos, CollisionContext context) {
        VoxelShape shape = state.m_60742_(this, pos, context);
        if (shape.m_83281_()) {
            return true;
        }
        AABB box = shape.m_83215_().m_82338_(pos);
        for (Entity entity : this.entitiesForCollision(box)) {
            if (!entity.m_213877_()) {
                return false;
            }
        }
        return true;
    }

    default List<Entity> entitiesForCollision(AABB box) {
        return List.of();
    }

    default boolean m_45786_(Entity entity) {
        return this.m_45756_(entity, entity.m_20191_());
    }

    default boolean m_45772_(AABB box) {
        return this.m_45756_(null, box);
    }

    default boolean m_45756_(Entity entity, AABB box) {
        for (VoxelShape shape : this.m_186434_(entity, box)) {
            if (!shape.m_83281_()) {
                return false;
            }
        }
        // Unlike Minecraft, this skips entity collision shapes and checks the world border even
        // when entity is null, where Minecraft would return true.
        return this.m_6857_().m_61935_(box);
    }

    /** Block collision shapes (in world coordinates) that intersect the box. */
    default Iterable<VoxelShape> m_186434_(Entity entity, AABB box) {
        return () -> new BlockCollisions<>(this, entity, box, false, (pos, shape) -> shape);
    }
}
