/*
 * A marker entity with no synced data or saved tags of its own, which m_8119_ removes once
 * f_19797_ reaches LIFETIME.
 */
package com.example.immortal_cultivation_mod.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Invisible point the client's ice impact visual is attached to; it removes itself after a second. */
public class IceFxAnchorEntity extends Entity {
    /**
     * Compared with f_19797_, so 20 is the one second in the class comment at the standard 20
     * ticks per second.
     */
    static final int LIFETIME = 20;

    public IceFxAnchorEntity(EntityType<? extends IceFxAnchorEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        m_20242_(true);
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The check is >= rather than ==, so an anchor already past LIFETIME is still removed on
        // its next tick.
        if (!this.m_9236_().f_46443_ && this.f_19797_ >= LIFETIME) this.m_146870_();
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }
}
