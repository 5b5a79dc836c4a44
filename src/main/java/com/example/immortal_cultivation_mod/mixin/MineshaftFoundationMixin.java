/*
 * Fills the ground under abandoned spirit mine pieces so that their floors rest on solid blocks.
 * After each of the four listed mineshaft piece types post-processes, the handler walks every
 * column shared by the piece's bounding box and the current generation box. In each column it
 * looks at the block one below the piece's lowest level and passes qualifying floor blocks to
 * SolidFoundationProcessor.fillBelow. Pieces without the mark from MineshaftPieceMixin are
 * skipped.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.worldgen.AbandonedSpiritMinePiece;
import com.example.immortal_cultivation_mod.worldgen.SolidFoundationProcessor;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.structures.MineshaftPieces;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin({
        MineshaftPieces.MineShaftCorridor.class,
        MineshaftPieces.MineShaftCrossing.class,
        MineshaftPieces.MineShaftRoom.class,
        MineshaftPieces.MineShaftStairs.class
})
public abstract class MineshaftFoundationMixin {

    @Inject(method = "postProcess", at = @At("TAIL"))
    private void immortalCultivation$supportMineFloor(
            WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
            RandomSource random, BoundingBox generationBox, ChunkPos chunk, BlockPos origin,
            CallbackInfo ci
    ) {
        if (!(this instanceof AbandonedSpiritMinePiece marked) || !marked.immortalCultivation$isAbandonedSpiritMine()) {
            return;
        }

        BoundingBox piece = ((StructurePiece) (Object) this).m_73547_();
        // x and z run over the overlap of the two boxes. A piece spanning x 10 to 30 in a box
        // spanning 16 to 31 visits only x 16 to 30.
        for (int x = Math.max(piece.m_162395_(), generationBox.m_162395_());
             x <= Math.min(piece.m_162399_(), generationBox.m_162399_());
             x++) {
            for (int z = Math.max(piece.m_162398_(), generationBox.m_162398_());
                 z <= Math.min(piece.m_162401_(), generationBox.m_162401_());
                 z++) {
                BlockPos floor = new BlockPos(x, piece.m_162396_() - 1, z);
                // The columns are already clipped horizontally, so this test only rejects a floor
                // height that falls outside the generation box.
                if (!generationBox.m_71051_(floor)) {
                    continue;
                }

                BlockState state = level.m_8055_(floor);
                // Only a floor state that passes both checks is handed on, and fillBelow also
                // receives the generation box.
                if (!state.m_155947_() && state.m_60838_(level, floor)) {
                    SolidFoundationProcessor.fillBelow(level, floor, state, generationBox);
                }
            }
        }
    }
}
