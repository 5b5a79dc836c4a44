package com.example.immortal_cultivation_mod.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Cube shapes of the iron and bronze ding models facing north, in sixteenths of a block: legs, the
 * four basin walls and the two ears on the rim. The basin itself stays open; its floor comes from
 * DingSealedFloorShapes.
 */
final class DingCubeShapes {
    private DingCubeShapes() {
    }

    static VoxelShape iron() {
        // Leg size 2 and wall 1 in sixteenths; the wall must match DingSealedFloorShapes so the
        // floor meets the walls.
        return ding(DingPileLayout.IRON, 2.0D, 1.0D);
    }

    static VoxelShape bronze() {
        return ding(DingPileLayout.BRONZE, 2.5D, 1.5D);
    }

    /** Four legs under the corners of the basin, four walls and an ear on the east and west rims. */
    static VoxelShape ding(DingPileLayout.Basin basin, double legSize, double wall) {
        // Iron, in sixteenths: outer 6, inner 5, bottom 3, rim 12, leg inset 3.5, so legs span 3.5
        // to 5.5 from the centre.
        double outer = basin.outerRadius() * 16.0D;
        double inner = outer - wall;
        double bottom = basin.bodyBottom() * 16.0D;
        double rim = basin.rimHeight() * 16.0D;
        double legInset = outer - legSize - 0.5D;
        VoxelShape shape = Shapes.m_83040_();
        for (int corner = 0; corner < 4; corner++) {
            // Bit 0 of the corner picks the x side and bit 1 the z side.
            double x = (corner & 1) == 0 ? -legInset - legSize : legInset;
            double z = (corner & 2) == 0 ? -legInset - legSize : legInset;
            shape = Shapes.m_83110_(shape, box(x, 0.0D, z, x + legSize, bottom, z + legSize));
        }
        shape = Shapes.m_83110_(shape, box(-outer, bottom, -outer, outer, rim, -inner));
        shape = Shapes.m_83110_(shape, box(-outer, bottom, inner, outer, rim, outer));
        // East and west walls span only between the north and south walls, so no boxes overlap.
        shape = Shapes.m_83110_(shape, box(-outer, bottom, -inner, -inner, rim, inner));
        shape = Shapes.m_83110_(shape, box(inner, bottom, -inner, outer, rim, inner));
        // At least 2 high; iron gives (12 - 3) × 0.3 = 2.7.
        double earHeight = Math.max(2.0D, (rim - bottom) * 0.3D);
        shape = Shapes.m_83110_(shape, box(-outer - 1.0D, rim - 1.0D, -2.0D, -outer, rim + earHeight, 2.0D));
        shape = Shapes.m_83110_(shape, box(outer, rim - 1.0D, -2.0D, outer + 1.0D, rim + earHeight, 2.0D));
        return shape.m_83296_();
    }

    /** A box given relative to the block centre on x and z. */
    static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // Shifts by 8 to the block corner; bronze reaches past 0 and 16.
        return Block.m_49796_(8.0D + minX, minY, 8.0D + minZ, 8.0D + maxX, maxY, 8.0D + maxZ);
    }
}
