// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.LevelReader (not the real class).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * Imitates Minecraft's level reader; chunk lookups shift block coordinates right by four to get
 * chunk coordinates, as Minecraft does.
 */
public interface LevelReader extends CollisionGetter {
    int m_6924_(Heightmap.Types type, int x, int z);

    boolean m_5776_();

    int m_5736_();

    DimensionType m_6042_();

    RegistryAccess m_9598_();

    ChunkAccess m_6522_(int x, int z, ChunkStatus status, boolean create);

    boolean m_7232_(int x, int z);

    default ChunkAccess m_6325_(int x, int z) {
        return this.m_6522_(x, z, ChunkStatus.f_62326_, true);
    }

    default ChunkAccess m_46865_(BlockPos pos) {
        return this.m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    default BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.m_123341_(), this.m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_());
    }

    default boolean m_46859_(BlockPos pos) {
        return this.m_8055_(pos).m_60795_();
    }

    default boolean m_46805_(BlockPos pos) {
        return this.m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    default boolean m_46749_(BlockPos pos) {
        return this.m_46805_(pos);
    }

    default boolean m_45527_(BlockPos pos) {
        return pos.m_123342_() >= this.m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_());
    }

    /** Sky light is 15 above the height map and 0 below it; block light comes from emitting blocks nearby. */
    default int m_45517_(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) {
            return this.m_6042_().f_63856_() && this.m_45527_(pos) ? 15 : 0;
        }
        int best = 0;
        // Unlike Minecraft's light engine, this scan ignores blocks in the way and looks only two
        // blocks up or down; an emit value of 14 three blocks away along x gives 11.
        for (int dx = -14; dx <= 14; dx += 1) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -14; dz <= 14; dz += 1) {
                    int dist = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
                    if (dist >= 15) {
                        continue;
                    }
                    int emit = this.m_7146_(pos.m_7918_(dx, dy, dz));
                    if (emit - dist > best) {
                        best = emit - dist;
                    }
                }
            }
        }
        return best;
    }

    default boolean m_46855_(AABB box) {
        int x0 = (int) Math.floor(box.f_82288_);
        int x1 = (int) Math.ceil(box.f_82291_);
        int y0 = (int) Math.floor(box.f_82289_);
        int y1 = (int) Math.ceil(box.f_82292_);
        int z0 = (int) Math.floor(box.f_82290_);
        int z1 = (int) Math.ceil(box.f_82293_);
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                for (int z = z0; z < z1; z++) {
                    if (!this.m_8055_(new BlockPos(x, y, z)).m_60819_().m_76178_()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
