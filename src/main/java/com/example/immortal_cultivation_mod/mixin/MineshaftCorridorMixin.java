/*
 * Alters mineshaft corridors that are marked as abandoned spirit mine pieces and leaves every
 * other corridor unchanged. When a marked corridor creates a chest, its loot table argument is
 * swapped for AbandonedSpiritMineStructure.MINECART_LOOT. After the corridor finishes
 * post-processing, AbandonedSpiritMineDecorator decorates it within the same generation box. The
 * mark itself comes from MineshaftPieceMixin, which makes mineshaft pieces implement
 * AbandonedSpiritMinePiece.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.worldgen.AbandonedSpiritMineDecorator;
import com.example.immortal_cultivation_mod.worldgen.AbandonedSpiritMinePiece;
import com.example.immortal_cultivation_mod.worldgen.AbandonedSpiritMineStructure;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.structures.MineshaftPieces;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MineshaftPieces.MineShaftCorridor.class)
public abstract class MineshaftCorridorMixin {

    /**
     * Rewrites the first ResourceLocation parameter at method entry, so the chest is created with
     * the replacement table.
     */
    @ModifyVariable(
            method = "createChest",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private ResourceLocation immortalCultivation$useSpiritMineLoot(ResourceLocation originalLoot) {
        // The instanceof check passes through the interface added by MineshaftPieceMixin, and the
        // stored flag decides the result.
        if (this instanceof AbandonedSpiritMinePiece piece && piece.immortalCultivation$isAbandonedSpiritMine()) {
            return AbandonedSpiritMineStructure.MINECART_LOOT;
        }
        return originalLoot;
    }

    @Inject(method = "postProcess", at = @At("TAIL"))
    private void immortalCultivation$addSpiritOreWalls(
            WorldGenLevel level,
            StructureManager structureManager,
            ChunkGenerator chunkGenerator,
            RandomSource random,
            BoundingBox generationBox,
            ChunkPos chunkPos,
            BlockPos structureOrigin,
            CallbackInfo callback
    ) {
        // Running at TAIL means the decorator works on the corridor after vanilla has built it for
        // this generation box. The double cast is needed because the compiler does not see the
        // mixin class as a StructurePiece.
        if (this instanceof AbandonedSpiritMinePiece piece && piece.immortalCultivation$isAbandonedSpiritMine()) {
            AbandonedSpiritMineDecorator.decorateCorridor(
                    level, (StructurePiece) (Object) this, generationBox);
        }
    }
}
