/*
 * A structure block processor that returns each block unchanged, so adding it to a template's
 * processor list does not alter placement. One shared instance serves every use. Its codec has no
 * fields and always yields that same instance.
 */
package com.example.immortal_cultivation_mod.worldgen;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class CaveRailingProcessor extends StructureProcessor {
    public static final CaveRailingProcessor INSTANCE = new CaveRailingProcessor();
    /**
     * Decoding never creates a new processor; it hands back INSTANCE.
     */
    public static final MapCodec<CaveRailingProcessor> CODEC = MapCodec.unit(() -> INSTANCE);

    private CaveRailingProcessor() {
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
        // Returns currentInfo, so changes made by earlier processors are kept as they are.
        return currentInfo;
    }

    @Override
    protected StructureProcessorType<?> m_6953_() {
        return ModFeatures.CAVE_RAILING_PROCESSOR.get();
    }
}
