// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder (not the real class).
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

public class StructurePiecesBuilder {
    private final List<StructurePiece> pieces = new ArrayList<>();

    public void m_142679_(StructurePiece piece) {
        this.pieces.add(piece);
    }

    public void m_192781_(int dy) {
        for (StructurePiece piece : this.pieces) {
            piece.m_6324_(0, dy, 0);
        }
    }

    public List<StructurePiece> pieces() {
        return this.pieces;
    }
}
