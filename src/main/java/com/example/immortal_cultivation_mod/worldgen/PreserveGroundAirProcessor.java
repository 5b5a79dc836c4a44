/*
 * During template placement this processor drops air blocks on the template's bottom layer, so
 * terrain already there stays instead of being carved out. It is a stateless singleton with a unit
 * codec, and its type comes from ModFeatures.
 */
package com.example.immortal_cultivation_mod.worldgen;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class PreserveGroundAirProcessor extends StructureProcessor {
    public static final PreserveGroundAirProcessor INSTANCE = new PreserveGroundAirProcessor();
    public static final MapCodec<PreserveGroundAirProcessor> CODEC = MapCodec.unit(() -> INSTANCE);

    private PreserveGroundAirProcessor() {
    }

    @Override
    public StructureTemplate.StructureBlockInfo m_7382_(
            LevelReader level,
            BlockPos structureOrigin,
            BlockPos pieceOrigin,
            StructureTemplate.StructureBlockInfo originalInfo,
            StructureTemplate.StructureBlockInfo currentInfo,
            StructurePlaceSettings settings
    ) {
        // Skip air on the template's bottom layer so existing ground is kept
        if (originalInfo.f_74675_().m_123342_() == 0 && currentInfo.f_74676_().m_60795_()) {
            // Returning null drops the block from placement. The layer is tested on the
            // template-local position, but the air test is on the current state, so a block an
            // earlier processor turned into air is dropped too.
            return null;
        }
        // Every other block is placed as the earlier processors left it.
        return currentInfo;
    }

    @Override
    protected StructureProcessorType<?> m_6953_() {
        return ModFeatures.PRESERVE_GROUND_AIR_PROCESSOR.get();
    }
}
