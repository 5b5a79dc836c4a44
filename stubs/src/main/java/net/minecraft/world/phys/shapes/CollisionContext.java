// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.shapes.CollisionContext (not the real class).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    static CollisionContext m_82749_() {
        return EntityCollisionContext.f_82868_;
    }

    static CollisionContext m_82750_(Entity entity) {
        return new EntityCollisionContext(entity);
    }

    /**
     * Always false here, unlike Minecraft's entity context, which reflects whether the entity is
     * descending.
     */
    default boolean m_6226_() {
        return false;
    }
}
