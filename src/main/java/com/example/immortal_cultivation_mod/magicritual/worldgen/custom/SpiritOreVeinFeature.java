/*
 * Places a roughly spherical vein of spirit ore deep underground and, when any ore lands, scatters
 * spiritwood saplings on the surface nearby. The place method picks a random depth under the
 * feature's origin, then samples random cells in a cube around it. It keeps only cells inside a
 * 7.5-block sphere, at or below height zero, and whose current block is in the checked tag,
 * turning about one accepted cell in fifty into a vein center instead of plain ore. Only after at
 * least one ore block is placed does placeSurfaceSpiritwood run, reusing the same random source
 * and the feature's horizontal origin.
 */
package com.example.immortal_cultivation_mod.magicritual.worldgen.custom;

import com.example.immortal_cultivation_mod.magicritual.block.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public class SpiritOreVeinFeature extends Feature<NoneFeatureConfiguration> {

    public SpiritOreVeinFeature() { super(NoneFeatureConfiguration.f_67815_); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        RandomSource random = context.m_225041_();

        // The vein origin height is -100 plus a draw below 101, so it lies between -100 and 0
        // inclusive, while x and z are taken from the placement origin.
        int y = -100 + random.m_188503_(101);
        BlockPos origin = new BlockPos(
                context.m_159777_().m_123341_(), y,
                context.m_159777_().m_123343_()
        );

        // The target is 200 to 250 blocks, but draws are capped at four times the target (880 for
        // a target of 220), so the loop still ends when many draws are rejected.
        int totalOre = 200 + random.m_188503_(51);
        int spherRadius = 8;
        int oreCount = 0;
        int attempts = 0;
        int maxAttempts = totalOre * 4;

        while (oreCount < totalOre && attempts < maxAttempts) {
            attempts++;
            // Each axis offset is a draw below 17 minus 8, giving -8 to 8, a cube that fully
            // contains the sphere tested below.
            BlockPos pos = origin.m_7918_(
                    random.m_188503_(spherRadius * 2 + 1) - spherRadius,
                    random.m_188503_(spherRadius * 2 + 1) - spherRadius,
                    random.m_188503_(spherRadius * 2 + 1) - spherRadius
            );
            // Cells above height zero are skipped, which trims the upper half of a vein whose
            // origin sits near 0.
            if (pos.m_123342_() > 0) continue;
            // An offset of (8,0,0) is 8 blocks away and rejected, while (5,5,0) is about 7.07 away
            // and kept.
            if (Math.sqrt(pos.m_123331_(origin)) > spherRadius - 0.5) continue;
            BlockState existing = level.m_8055_(pos);
            if (!existing.m_204336_(BlockTags.f_13061_)) continue;
            if (random.m_188503_(50) == 0) {
                level.m_7731_(pos, ModBlocks.SPIRIT_VEIN_CENTER.get().m_49966_(), 3);
            } else {
                level.m_7731_(pos, ModBlocks.SPIRIT_ORE.get().m_49966_(), 3);
            }
            oreCount++;
        }
        if (oreCount > 0) {
            placeSurfaceSpiritwood(level, random, context.m_159777_());
        }
        return oreCount > 0;
    }

    private static void placeSurfaceSpiritwood(WorldGenLevel level, RandomSource random, BlockPos origin) {
        BlockState sapling = com.example.immortal_cultivation_mod.block.ModBlocks.LINGMU.get().m_49966_();
        // The aim is 3 to 7 saplings within at most 24 tries, each at a column up to 12 blocks
        // from the origin in x and z.
        int target = 3 + random.m_188503_(5);
        int placed = 0;
        for (int attempt = 0; attempt < 24 && placed < target; attempt++) {
            int x = origin.m_123341_() + random.m_188503_(25) - 12;
            int z = origin.m_123343_() + random.m_188503_(25) - 12;
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos soil = new BlockPos(x, y, z);
            // soil is the first cell above the surface height at that column, and the block below
            // it must be one of the seven listed ground blocks.
            BlockState ground = level.m_8055_(soil.m_7495_());
            boolean validGround = ground.m_60713_(Blocks.f_50440_)
                    || ground.m_60713_(Blocks.f_50493_)
                    || ground.m_60713_(Blocks.f_50546_)
                    || ground.m_60713_(Blocks.f_50599_)
                    || ground.m_60713_(Blocks.f_152549_)
                    || ground.m_60713_(Blocks.f_152544_)
                    || ground.m_60713_(Blocks.f_220864_);
            if (validGround && level.m_8055_(soil).m_60795_() && sapling.m_60710_(level, soil)) {
                level.m_7731_(soil, sapling, 3);
                placed++;
            }
        }
    }
}
