// Stand-in for Forge 47's net.minecraftforge.entity.PartEntity (not the real class).
package net.minecraftforge.entity;

import net.minecraft.world.entity.Entity;

/** A hitbox piece of a multipart entity; it lives in the parent's level and is never saved on its own. */
public abstract class PartEntity<T extends Entity> extends Entity {
    private final T parent;

    public PartEntity(T parent) {
        super(parent.m_6095_(), parent.m_9236_());
        this.parent = parent;
    }

    public T getParent() {
        return parent;
    }
}
