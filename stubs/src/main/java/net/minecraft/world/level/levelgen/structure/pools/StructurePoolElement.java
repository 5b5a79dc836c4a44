// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement (not the real class).
package net.minecraft.world.level.levelgen.structure.pools;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class StructurePoolElement {
    protected StructurePoolElement() {
    }

    public int m_210540_() {
        return 1;
    }

    public abstract BoundingBox m_214015_(StructureTemplateManager manager, BlockPos pos, Rotation rotation);

    /** place: puts the element into the level within box; false when nothing is placed. */
    public boolean m_213695_(StructureTemplateManager manager, net.minecraft.world.level.WorldGenLevel level,
            net.minecraft.world.level.StructureManager structureManager, net.minecraft.world.level.chunk.ChunkGenerator generator,
            BlockPos pos, BlockPos pivot, Rotation rotation, BoundingBox box, net.minecraft.util.RandomSource random, boolean keepJigsaws) {
        // Abstract in Minecraft; here nothing is placed and false returned.
        return false;
    }
}
