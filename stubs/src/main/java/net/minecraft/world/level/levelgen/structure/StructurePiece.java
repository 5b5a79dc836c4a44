// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.StructurePiece (not the real class).
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

public abstract class StructurePiece {
    protected final StructurePieceType f_73379_;
    protected BoundingBox f_73383_;
    protected int f_73384_;
    private net.minecraft.core.Direction orientation;

    protected StructurePiece(StructurePieceType type, int genDepth, BoundingBox boundingBox) {
        this.f_73379_ = type;
        this.f_73384_ = genDepth;
        this.f_73383_ = boundingBox;
    }

    public StructurePiece(StructurePieceType type, CompoundTag tag) {
        // Reads only GD and uses a one-block box at 0,0,0; Minecraft decodes the box from BB.
        this(type, tag.m_128451_("GD"), new BoundingBox(0, 0, 0, 0, 0, 0));
    }

    public net.minecraft.core.Direction m_73549_() {
        return this.orientation;
    }

    /**
     * Only stores the direction; Minecraft also sets mirror and rotation from it.
     */
    public void m_73519_(net.minecraft.core.Direction orientation) {
        this.orientation = orientation;
    }

    public BoundingBox m_73547_() {
        return this.f_73383_;
    }

    public void m_6324_(int dx, int dy, int dz) {
        this.f_73383_.m_162367_(dx, dy, dz);
    }

    protected abstract void m_183620_(StructurePieceSerializationContext context, CompoundTag tag);

    public abstract void m_213694_(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos origin);
}
