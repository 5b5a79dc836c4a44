/*
 * Adds a saved abandoned-spirit-mine flag to the base mineshaft piece and exposes it through
 * AbandonedSpiritMinePiece, which the corridor and foundation mixins read. A newly generated piece
 * takes the flag from AbandonedSpiritMineGeneration.isActive() when it is constructed, so that
 * state must be set while its pieces are being created. A piece loaded from saved data reads the
 * flag from its tag, and saving writes the flag back only when it is true.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.worldgen.AbandonedSpiritMineGeneration;
import com.example.immortal_cultivation_mod.worldgen.AbandonedSpiritMinePiece;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.structures.MineshaftStructure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.world.level.levelgen.structure.structures.MineshaftPieces$MineShaftPiece")
public abstract class MineshaftPieceMixin implements AbandonedSpiritMinePiece {

    @Unique
    private static final String IMMORTAL_CULTIVATION_SPIRIT_MINE_TAG = "ICMSpiritMine";

    @Unique
    private boolean immortalCultivation$abandonedSpiritMine;

    /**
     * The global state is sampled once, after the generating constructor returns, so later changes
     * to it do not affect pieces that already exist.
     */
    @Inject(
            method = "<init>(Lnet/minecraft/world/level/levelgen/structure/pieces/StructurePieceType;ILnet/minecraft/world/level/levelgen/structure/structures/MineshaftStructure$Type;Lnet/minecraft/world/level/levelgen/structure/BoundingBox;)V",
            at = @At("RETURN")
    )
    private void immortalCultivation$markGeneratedPiece(
            StructurePieceType pieceType, int generationDepth,
            MineshaftStructure.Type mineType, BoundingBox boundingBox, CallbackInfo callback
    ) {
        this.immortalCultivation$abandonedSpiritMine = AbandonedSpiritMineGeneration.isActive();
    }

    @Inject(
            method = "<init>(Lnet/minecraft/world/level/levelgen/structure/pieces/StructurePieceType;Lnet/minecraft/nbt/CompoundTag;)V",
            at = @At("RETURN")
    )
    private void immortalCultivation$loadMarkedPiece(
            StructurePieceType pieceType, CompoundTag tag, CallbackInfo callback
    ) {
        // An absent key reads as false, so pieces saved without the tag load unmarked.
        this.immortalCultivation$abandonedSpiritMine =
                tag.m_128471_(IMMORTAL_CULTIVATION_SPIRIT_MINE_TAG);
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void immortalCultivation$saveMarkedPiece(
            StructurePieceSerializationContext context, CompoundTag tag, CallbackInfo callback
    ) {
        // Writing only when true leaves the saved data of ordinary mineshaft pieces unchanged.
        if (this.immortalCultivation$abandonedSpiritMine) {
            tag.m_128379_(IMMORTAL_CULTIVATION_SPIRIT_MINE_TAG, true);
        }
    }

    @Override
    public boolean immortalCultivation$isAbandonedSpiritMine() {
        return this.immortalCultivation$abandonedSpiritMine;
    }
}
