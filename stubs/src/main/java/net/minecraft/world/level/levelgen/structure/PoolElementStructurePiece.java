// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece (not the real class).
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class PoolElementStructurePiece extends StructurePiece {
    protected final StructurePoolElement f_72598_;
    protected BlockPos f_72599_;
    private final int f_72600_;
    protected final Rotation f_72601_;
    private final StructureTemplateManager f_210174_;

    public PoolElementStructurePiece(StructureTemplateManager manager, StructurePoolElement element, BlockPos position,
            int groundLevelDelta, Rotation rotation, BoundingBox box) {
        // Passes a null piece type where Minecraft uses the jigsaw piece type.
        super(null, 0, box);
        this.f_210174_ = manager;
        this.f_72598_ = element;
        this.f_72599_ = position;
        this.f_72600_ = groundLevelDelta;
        this.f_72601_ = rotation;
    }

    public int m_72647_() {
        return this.f_72600_;
    }

    public BlockPos m_72646_() {
        return this.f_72599_;
    }

    public StructurePoolElement m_209918_() {
        return this.f_72598_;
    }

    public Rotation m_6830_() {
        return this.f_72601_;
    }

    @Override
    public void m_6324_(int dx, int dy, int dz) {
        super.m_6324_(dx, dy, dz);
        this.f_72599_ = this.f_72599_.m_7918_(dx, dy, dz);
    }

    /**
     * Saves nothing, where Minecraft writes the position, ground level delta, element, rotation
     * and junctions to the tag.
     */
    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
    }

    @Override
    public void m_213694_(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos origin) {
        this.f_72598_.m_213695_(this.f_210174_, level, structureManager, generator, this.f_72599_, origin, this.f_72601_, box, random, false);
    }
}
