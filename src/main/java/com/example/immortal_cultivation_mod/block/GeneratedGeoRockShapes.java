package com.example.immortal_cultivation_mod.block;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Collision shapes of the GeckoLib rock models at scale 1, in sixteenths of a block, keyed by the
 * block's registry path. Each rock is a few stacked layers narrowing toward the top; unknown
 * blocks get a plain lump.
 */
final class GeneratedGeoRockShapes {
    /**
     * Fallback when the block has no registry id or its path has no entry in SHAPES. A rock added
     * to ModBlocks without an entry here still gets collision, as this generic two-layer lump.
     */
    private static final VoxelShape LUMP = layers(new double[][] {{6.0D, 0.0D, 5.0D}, {4.5D, 5.0D, 9.0D}});
    /**
     * Keys must match the registry paths passed to geoRock in ModBlocks exactly. Map.of throws at
     * class load if a key appears twice.
     */
    private static final Map<String, VoxelShape> SHAPES = Map.of(
            "qiannian_lingmu_heart", layers(new double[][] {{5.0D, 0.0D, 3.0D}, {6.5D, 3.0D, 10.0D}, {4.0D, 10.0D, 13.0D}}),
            "jingtie_motherstone", layers(new double[][] {{7.0D, 0.0D, 4.0D}, {5.5D, 4.0D, 8.0D}, {3.5D, 8.0D, 11.0D}}),
            "yunwen_silver_crystal", layers(new double[][] {{5.0D, 0.0D, 3.0D}, {3.5D, 3.0D, 12.0D}, {2.0D, 12.0D, 15.0D}}),
            "chitong_sui", layers(new double[][] {{6.0D, 0.0D, 4.0D}, {4.5D, 4.0D, 9.0D}}),
            "hanpo_jade", layers(new double[][] {{6.5D, 0.0D, 3.0D}, {5.0D, 3.0D, 8.0D}, {3.0D, 8.0D, 10.0D}}),
            "moxuan_iron", layers(new double[][] {{7.0D, 0.0D, 5.0D}, {5.0D, 5.0D, 9.0D}}),
            "bisui_stone", layers(new double[][] {{6.0D, 0.0D, 4.0D}, {4.0D, 4.0D, 10.0D}}),
            "star_dust_stone", layers(new double[][] {{6.5D, 0.0D, 4.0D}, {5.0D, 4.0D, 8.0D}, {2.5D, 8.0D, 12.0D}}));

    private GeneratedGeoRockShapes() {
    }

    /**
     * Shapes are built once when the class loads and shared by every state, so this lookup does no
     * geometry work.
     */
    static VoxelShape shapeFor(BlockState state) {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        return id == null ? LUMP : SHAPES.getOrDefault(id.m_135815_(), LUMP);
    }

    /** Each layer is {half width, bottom, top}, centred on the block. */
    private static VoxelShape layers(double[][] layers) {
        VoxelShape shape = Shapes.m_83040_();
        for (double[] layer : layers) {
            double half = layer[0];
            shape = Shapes.m_83110_(shape, Block.m_49796_(8.0D - half, layer[1], 8.0D - half,
                    8.0D + half, layer[2], 8.0D + half));
        }
        return shape.m_83296_();
    }
}
