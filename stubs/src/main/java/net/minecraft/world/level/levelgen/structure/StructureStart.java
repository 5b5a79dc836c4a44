// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.StructureStart (not the real class).
package net.minecraft.world.level.levelgen.structure;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public final class StructureStart {
    public static final StructureStart f_73561_ = new StructureStart(null, new ChunkPos(0, 0), 0, List.of());
    private final Structure structure;
    private final ChunkPos chunkPos;
    private final List<StructurePiece> pieceContainer;
    private int references;

    public StructureStart(Structure structure, ChunkPos chunkPos, int references, List<StructurePiece> pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.references = references;
        this.pieceContainer = List.copyOf(pieces);
    }

    public Structure m_226861_() {
        return this.structure;
    }

    public ChunkPos m_163625_() {
        return this.chunkPos;
    }

    public List<StructurePiece> m_73602_() {
        return this.pieceContainer;
    }

    public BoundingBox m_73601_() {
        if (this.pieceContainer.isEmpty()) {
            // With no pieces this gives a flat box at the chunk's minimum block X and Z at y 0,
            // where Minecraft throws.
            return new BoundingBox(this.chunkPos.m_45604_(), 0, this.chunkPos.m_45605_(), this.chunkPos.m_45604_(), 0, this.chunkPos.m_45605_());
        }
        BoundingBox box = null;
        for (StructurePiece piece : this.pieceContainer) {
            BoundingBox b = piece.m_73547_();
            box = box == null ? new BoundingBox(b.m_162395_(), b.m_162396_(), b.m_162398_(), b.m_162399_(), b.m_162400_(), b.m_162401_())
                    : box.m_162363_(b);
        }
        return box;
    }

    public boolean m_73603_() {
        return !this.pieceContainer.isEmpty();
    }

    public int m_73613_() {
        return this.references;
    }

    public void m_73612_() {
        this.references++;
    }

    /** Runs every piece that reaches into the given box. */
    public void m_226850_(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox box, ChunkPos chunkPos) {
        if (this.pieceContainer.isEmpty()) {
            return;
        }
        // The origin is the first box's full center; Minecraft uses that center with the box's
        // minimum Y, and afterwards runs the structure's afterPlace, which is skipped here.
        BlockPos origin = this.pieceContainer.get(0).m_73547_().m_162394_();
        for (StructurePiece piece : new ArrayList<>(this.pieceContainer)) {
            if (piece.m_73547_().m_71049_(box)) {
                piece.m_213694_(level, structureManager, generator, random, box, chunkPos, origin);
            }
        }
    }
}
