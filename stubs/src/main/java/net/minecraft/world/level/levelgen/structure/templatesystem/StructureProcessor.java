// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor (not the real class).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;

public abstract class StructureProcessor {
    public StructureTemplate.StructureBlockInfo m_7382_(LevelReader level, BlockPos structureOrigin, BlockPos pieceOrigin,
            StructureTemplate.StructureBlockInfo originalInfo, StructureTemplate.StructureBlockInfo currentInfo,
            StructurePlaceSettings settings) {
        return currentInfo;
    }

    public List<StructureTemplate.StructureBlockInfo> m_276976_(ServerLevelAccessor level, BlockPos offset, BlockPos pivot,
            List<StructureTemplate.StructureBlockInfo> original, List<StructureTemplate.StructureBlockInfo> processed,
            StructurePlaceSettings settings) {
        return processed;
    }

    protected abstract StructureProcessorType<?> m_6953_();
}
