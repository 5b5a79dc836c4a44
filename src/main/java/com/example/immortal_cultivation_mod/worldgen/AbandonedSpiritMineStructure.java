/*
 * Generates the abandoned spirit mine by reusing the inherited mineshaft layout generation. That
 * generation runs between AbandonedSpiritMineGeneration.begin and end. The resulting pieces and
 * the start position are then both adjusted by the same amount before they are returned.
 */
package com.example.immortal_cultivation_mod.worldgen;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.structures.MineshaftStructure;

public final class AbandonedSpiritMineStructure extends MineshaftStructure {
    /**
     * The first field group comes from the inherited helper and fills the settings argument;
     * mineshaft_type is written back through mineType, so the constructor keeps its own copy.
     */
    public static final MapCodec<AbandonedSpiritMineStructure> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            m_226567_(instance),
            Type.f_227975_.fieldOf("mineshaft_type").forGetter(s -> s.mineType)
    ).apply(instance, AbandonedSpiritMineStructure::new));

    public static final ResourceLocation MINECART_LOOT = new ResourceLocation("immortal_cultivation_mod", "chests/abandoned_spirit_mine");

    private final Type mineType;

    public AbandonedSpiritMineStructure(StructureSettings settings, Type mineType) {
        super(settings, mineType);
        this.mineType = mineType;
    }

    @Override
    public Optional<GenerationStub> m_214086_(GenerationContext context) {
        // begin precedes the inherited generation and end sits in finally, so the pair stays
        // balanced even if generation throws; Optional.map runs eagerly, so the piece adjustment
        // also finishes before end.
        AbandonedSpiritMineGeneration.begin();
        try {
            return super.m_214086_(context).map(original -> {
                StructurePiecesBuilder pieces = original.m_226677_();
                // The builder and the stub position both get 2, keeping the pieces and the
                // reported position matched.
                pieces.m_192781_(2);
                return new GenerationStub(original.f_226669_().m_6630_(2), Either.right(pieces));
            });
        } finally {
            AbandonedSpiritMineGeneration.end();
        }
    }

    @Override
    public StructureType<?> m_213658_() {
        return ModFeatures.ABANDONED_SPIRIT_MINE.get();
    }
}
