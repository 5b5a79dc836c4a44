// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.vehicle.AbstractMinecart (not the real class).
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractMinecart extends Entity {
    protected AbstractMinecart(EntityType<? extends AbstractMinecart> type, Level level) {
        super(type, level);
    }

    /**
     * Defines no synced data and saves nothing, unlike the real minecart.
     */
    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(net.minecraft.nbt.CompoundTag tag) {
    }

    @Override
    protected void m_7380_(net.minecraft.nbt.CompoundTag tag) {
    }
}
