/*
 * Builds the collision shape of the chi jin sanyang ding from the basin measurements in
 * DingPileLayout.SANYANG. The layout's sizes are multiplied by 16 to get sixteenths. Coordinates
 * are centred on the origin, running from -outer to outer on x and z, and each part goes to
 * DingCubeShapes.box. Legs run from 0 up to the body bottom. Four wall boxes, each wall thick, run
 * from there to the rim. A lip 1 wide and 1.5 tall sits just below the rim, and two ears stand 5
 * above it on the x sides. For example, an outer radius of 0.375 block gives outer 6 and inner 4.
 */
package com.example.immortal_cultivation_mod.block;

import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The chi jin sanyang ding facing north: three legs (one at the front, two at the back), a tall
 * basin with thick walls, a flared lip and two upright ears, in sixteenths of a block.
 */
final class SanyangDingShape {
    private SanyangDingShape() {
    }

    static VoxelShape create() {
        DingPileLayout.Basin basin = DingPileLayout.SANYANG;
        double outer = basin.outerRadius() * 16.0D;
        double wall = 2.0D;
        double inner = outer - wall;
        double bottom = basin.bodyBottom() * 16.0D;
        double rim = basin.rimHeight() * 16.0D;
        double leg = 3.0D;
        // The front leg is centred on x at the negative z side. The first back leg sits at
        // negative x and positive z, each inset from the basin edge.
        VoxelShape shape = Shapes.m_83110_(
                DingCubeShapes.box(-leg / 2.0D, 0.0D, -outer + 1.0D, leg / 2.0D, bottom, -outer + 1.0D + leg),
                DingCubeShapes.box(-outer + 1.5D, 0.0D, outer - 1.0D - leg, -outer + 1.5D + leg, bottom, outer - 1.0D));
        shape = Shapes.m_83110_(shape,
                DingCubeShapes.box(outer - 1.5D - leg, 0.0D, outer - 1.0D - leg, outer - 1.5D, bottom, outer - 1.0D));
        // The four walls overlap nowhere: the z walls span the full width, and the x walls fill
        // only between -inner and inner on z.
        shape = Shapes.m_83110_(shape, DingCubeShapes.box(-outer, bottom, -outer, outer, rim, -inner));
        shape = Shapes.m_83110_(shape, DingCubeShapes.box(-outer, bottom, inner, outer, rim, outer));
        shape = Shapes.m_83110_(shape, DingCubeShapes.box(-outer, bottom, -inner, -inner, rim, inner));
        shape = Shapes.m_83110_(shape, DingCubeShapes.box(inner, bottom, -inner, outer, rim, inner));
        double lip = 1.0D;
        // The lip extends lip beyond outer on all four sides and occupies the top 1.5 below the
        // rim.
        shape = Shapes.m_83110_(shape, DingCubeShapes.box(-outer - lip, rim - 1.5D, -outer - lip, outer + lip, rim, -outer));
        shape = Shapes.m_83110_(shape, DingCubeShapes.box(-outer - lip, rim - 1.5D, outer, outer + lip, rim, outer + lip));
        shape = Shapes.m_83110_(shape, DingCubeShapes.box(-outer - lip, rim - 1.5D, -outer, -outer, rim, outer));
        shape = Shapes.m_83110_(shape, DingCubeShapes.box(outer, rim - 1.5D, -outer, outer + lip, rim, outer));
        // Each ear is wall thick, 6 wide from z -3 to 3, and stands on top of the rim of the x
        // walls.
        shape = Shapes.m_83110_(shape, DingCubeShapes.box(-outer, rim, -3.0D, -outer + wall, rim + 5.0D, 3.0D));
        shape = Shapes.m_83110_(shape, DingCubeShapes.box(outer - wall, rim, -3.0D, outer, rim + 5.0D, 3.0D));
        return shape.m_83296_();
    }
}
