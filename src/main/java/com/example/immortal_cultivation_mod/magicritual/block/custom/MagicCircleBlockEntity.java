package com.example.immortal_cultivation_mod.magicritual.block.custom;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Entity of a magic circle block. It holds no saved data; on the client it remembers the center
 * whose radius covers it, so the glyph renderer can follow that center's settings.
 */
public class MagicCircleBlockEntity extends BlockEntity {
    /**
     * Forty ticks, two seconds, at the least between periodic rescans.
     */
    private static final int LOOKUP_INTERVAL = 40;

    private BlockPos owningCenter;
    private long lastLookup = Long.MIN_VALUE;

    public MagicCircleBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MAGIC_CIRCLE_BE.get(), pos, state);
    }

    public void clientTick(Level level, BlockPos pos, BlockState state) {
        if (level.m_46467_() - lastLookup >= LOOKUP_INTERVAL) {
            // Null when no center covers this circle, so a removed center is dropped on a later
            // scan.
            owningCenter = lookupCenter(level, pos);
            lastLookup = level.m_46467_();
        }
    }

    /** The nearest loaded center within 3 blocks vertically whose radius reaches this circle, or null. */
    public BlockPos findOwningCenter() {
        if (f_58857_ == null) {
            return null;
        }
        // If no center entity stands at the cached position any more, it rescans now instead of
        // waiting for the tick.
        if (owningCenter == null || !(f_58857_.m_7702_(owningCenter) instanceof MagicCenterBlockEntity)) {
            owningCenter = lookupCenter(f_58857_, f_58858_);
            lastLookup = f_58857_.m_46467_();
        }
        return owningCenter;
    }

    private static BlockPos lookupCenter(Level level, BlockPos pos) {
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        Vec3 point = Vec3.m_82512_(pos);
        for (MagicCenterBlockEntity center : MagicCenterBlockEntity.getLoadedCentersNear(level, pos, MagicCenterBlockEntity.MAX_RADIUS)) {
            // Centers more than three blocks above or below are skipped, whatever their radius.
            if (Math.abs(center.m_58899_().m_123342_() - pos.m_123342_()) > 3) {
                continue;
            }
            double distance = point.m_82557_(center.centerPoint());
            // Compared with the radius squared, cast to double first so the product cannot
            // overflow int. Strict less-than keeps the first center found when two are equally
            // near.
            if (distance <= (double) center.getRadius() * center.getRadius() && distance < bestDistance) {
                bestDistance = distance;
                best = center.m_58899_().m_7949_();
            }
        }
        return best;
    }
}
