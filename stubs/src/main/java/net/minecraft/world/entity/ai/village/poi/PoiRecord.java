// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.village.poi.PoiRecord (not the real class).
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

/**
 * Holds no free-ticket count, unlike the real class.
 */
public class PoiRecord {
    private final BlockPos pos;
    private final Holder<PoiType> poiType;

    public PoiRecord(BlockPos pos, Holder<PoiType> poiType) {
        this.pos = pos;
        this.poiType = poiType;
    }

    public BlockPos m_27257_() {
        return this.pos;
    }

    public Holder<PoiType> m_218018_() {
        return this.poiType;
    }
}
