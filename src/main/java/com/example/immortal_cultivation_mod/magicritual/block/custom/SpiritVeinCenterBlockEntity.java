package com.example.immortal_cultivation_mod.magicritual.block.custom;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Marks a spirit vein center as a loaded block entity, so nearby scans see it without a POI lookup. */
public class SpiritVeinCenterBlockEntity extends BlockEntity {
    /**
     * Holds no data and has no ticker; it exists only to be found.
     */
    public SpiritVeinCenterBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SPIRIT_VEIN_CENTER_BE.get(), pos, state);
    }
}
