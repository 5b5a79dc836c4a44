// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.item.FallingBlockEntity (not the real class).
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class FallingBlockEntity extends Entity {
    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(net.minecraft.nbt.CompoundTag tag) {
    }

    /**
     * Writes nothing; the real entity saves its block state.
     */
    @Override
    protected void m_7380_(net.minecraft.nbt.CompoundTag tag) {
    }
}
