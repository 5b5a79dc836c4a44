/*
 * Builds the collision shape of the stele model facing north as one combined voxel shape.
 */
package com.example.immortal_cultivation_mod.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Collision shape of the stele model facing north. */
final class SteleModelShape {
    private SteleModelShape() {
    }

    /**
     * Joins 27 stacked boxes given in sixteenths of a block and simplifies the result. Most layers
     * are 0.375 tall. There is a wide base slab, a narrower plinth, a shaft from 6.75 to 28.125,
     * and then slices narrowing toward a peak near 32.1, so the shape stands about two blocks
     * high. The base runs from x -0.34 to 16.745, slightly wider than one block. Each call builds
     * a new shape.
     */
    static VoxelShape north() {
        return Shapes.m_83124_(Block.m_49796_(-0.34D, 0.0D, 4.37D, 16.745D, 3.375D, 11.63D), Block.m_49796_(-0.34D, 3.375D, 4.19D, 16.745D, 3.75D, 11.81D), Block.m_49796_(-0.34D, 3.75D, 4.115D, 16.745D, 4.125D, 11.885D), Block.m_49796_(0.56D, 4.125D, 5.03D, 15.8D, 5.625D, 10.97D), Block.m_49796_(0.56D, 5.625D, 4.97D, 15.8D, 6.0D, 11.03D), Block.m_49796_(0.56D, 6.0D, 4.79D, 15.8D, 6.375D, 11.21D), Block.m_49796_(0.695D, 6.375D, 4.985D, 15.665D, 6.75D, 11.015D), Block.m_49796_(1.4D, 6.75D, 6.035D, 14.6D, 15.75D, 9.965D), Block.m_49796_(1.4D, 15.75D, 6.035D, 14.66D, 16.125D, 9.965D), Block.m_49796_(1.4D, 16.125D, 6.035D, 14.6D, 21.75D, 9.965D), Block.m_49796_(1.355D, 21.75D, 6.035D, 14.6D, 22.5D, 9.965D), Block.m_49796_(1.4D, 22.5D, 6.035D, 14.6D, 25.5D, 9.965D), Block.m_49796_(1.4D, 25.5D, 6.035D, 14.63D, 25.875D, 9.965D), Block.m_49796_(1.4D, 25.875D, 6.035D, 14.66D, 26.25D, 9.965D), Block.m_49796_(1.4D, 26.25D, 6.035D, 14.6D, 27.0D, 9.965D), Block.m_49796_(1.4D, 27.0D, 6.02D, 14.6D, 28.125D, 9.98D), Block.m_49796_(1.91D, 28.125D, 6.02D, 14.09D, 28.5D, 9.98D), Block.m_49796_(2.405D, 28.5D, 6.02D, 13.595D, 28.875D, 9.98D), Block.m_49796_(2.765D, 28.875D, 6.02D, 13.235D, 29.25D, 9.98D), Block.m_49796_(3.095D, 29.25D, 6.02D, 12.905D, 29.625D, 9.98D), Block.m_49796_(3.395D, 29.625D, 6.02D, 12.605D, 30.0D, 9.98D), Block.m_49796_(3.71D, 30.0D, 6.02D, 12.29D, 30.375D, 9.98D), Block.m_49796_(4.055D, 30.375D, 6.02D, 11.945D, 30.75D, 9.98D), Block.m_49796_(4.505D, 30.75D, 6.02D, 11.495D, 31.125D, 9.98D), Block.m_49796_(5.06D, 31.125D, 6.23D, 10.94D, 31.5D, 9.77D), Block.m_49796_(5.72D, 31.5D, 6.23D, 10.28D, 31.875D, 9.77D), Block.m_49796_(6.68D, 31.875D, 6.23D, 9.32D, 32.09991D, 9.77D)).m_83296_();
    }
}
