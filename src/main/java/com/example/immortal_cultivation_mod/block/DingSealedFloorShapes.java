package com.example.immortal_cultivation_mod.block;

import net.minecraft.world.phys.shapes.VoxelShape;

/** The solid floor inside each ding's basin, so the basin holds what falls into it. */
final class DingSealedFloorShapes {
    private DingSealedFloorShapes() {
    }

    static VoxelShape iron() {
        // Wall 1 gives an inner half width of 6 - 1 = 5, so the iron floor spans -5 to 5, from
        // height 3 to 4.
        return floor(DingPileLayout.IRON, 1.0D);
    }

    static VoxelShape bronze() {
        return floor(DingPileLayout.BRONZE, 1.5D);
    }

    static VoxelShape sanyang() {
        return floor(DingPileLayout.SANYANG, 2.0D);
    }

    private static VoxelShape floor(DingPileLayout.Basin basin, double wall) {
        // The wall must equal the one DingCubeShapes uses, so the floor meets the walls.
        double inner = basin.outerRadius() * 16.0D - wall;
        return DingCubeShapes.box(-inner, basin.bodyBottom() * 16.0D, -inner,
                inner, basin.floorHeight() * 16.0D, inner);
    }
}
