// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.Heightmap (not the real class).
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds only the types; Minecraft's Heightmap also stores a chunk's column heights.
 */
public class Heightmap {
    private static final Predicate<BlockState> NOT_AIR = state -> !state.m_60795_();
    private static final Predicate<BlockState> MATERIAL_MOTION_BLOCKING = state -> state.m_280555_();

    public enum Types {
        WORLD_SURFACE_WG(NOT_AIR),
        WORLD_SURFACE(NOT_AIR),
        OCEAN_FLOOR_WG(MATERIAL_MOTION_BLOCKING),
        OCEAN_FLOOR(MATERIAL_MOTION_BLOCKING),
        MOTION_BLOCKING(state -> MATERIAL_MOTION_BLOCKING.test(state) || !state.m_60819_().m_76178_()),
        MOTION_BLOCKING_NO_LEAVES(state -> (MATERIAL_MOTION_BLOCKING.test(state) || !state.m_60819_().m_76178_())
                && !(state.m_60734_() instanceof LeavesBlock));

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }

        public Predicate<BlockState> m_64299_() {
            return this.isOpaque;
        }
    }
}
