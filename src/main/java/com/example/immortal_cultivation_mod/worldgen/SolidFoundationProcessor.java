/*
 * Adds a foundation under a structure as it is placed. For each template block whose
 * template-relative Y falls in the base layers, the processor finds the lowest qualifying block of
 * every X/Z column. It then appends a pillar of filler blocks under that block, reaching down to
 * the first block that already supports it. The processor pairs the original and processed block
 * lists by index. columnBelow builds each pillar, foundationMaterial picks the filler from the
 * floor block, and fillBelow writes the same pillar straight into a level.
 */
package com.example.immortal_cultivation_mod.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class SolidFoundationProcessor extends StructureProcessor {
    /**
     * max_base_y is limited to 0..8 and defaults to 0. The span fields default to -1, which turns
     * the span check off because the check needs openSpanStart to be zero or more.
     */
    public static final MapCodec<SolidFoundationProcessor> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.intRange(0, 8).optionalFieldOf("max_base_y", 0).forGetter(processor -> processor.maxBaseY),
            Codec.INT.optionalFieldOf("open_span_start", -1).forGetter(processor -> processor.openSpanStart),
            Codec.INT.optionalFieldOf("open_span_end", -1).forGetter(processor -> processor.openSpanEnd)
    ).apply(instance, SolidFoundationProcessor::new));
    /**
     * Uses the codec defaults: only template layer 0 counts and no span is left open.
     */
    public static final SolidFoundationProcessor INSTANCE = new SolidFoundationProcessor(0, -1, -1);

    private final int maxBaseY;
    /**
     * Together with openSpanEnd this marks a half-open range [start, end) on the template-relative
     * Z. For example, 3 and 6 skip Z 3, 4 and 5, and an end at or below the start skips nothing.
     */
    private final int openSpanStart;
    private final int openSpanEnd;

    public SolidFoundationProcessor(int maxBaseY, int openSpanStart, int openSpanEnd) {
        this.maxBaseY = maxBaseY;
        this.openSpanStart = openSpanStart;
        this.openSpanEnd = openSpanEnd;
    }

    @Override
    public List<StructureTemplate.StructureBlockInfo> m_276976_(
            ServerLevelAccessor level,
            BlockPos offset,
            BlockPos pivot,
            List<StructureTemplate.StructureBlockInfo> original,
            List<StructureTemplate.StructureBlockInfo> palette,
            StructurePlaceSettings settings) {
        // Each key is a column packed from X and Z with Y set to 0, and each value is the lowest
        // qualifying block found so far in that column. Because this is a HashMap, the pillars are
        // appended in hash order and not in template order.
        Map<Long, StructureTemplate.StructureBlockInfo> bases = new HashMap<>();
        BoundingBox bounds = settings.m_74409_();
        // Only the length of the shorter list is walked, so any extra entries in the longer list
        // are never used as bases.
        for (int index = 0; index < Math.min(original.size(), palette.size()); index++) {
            BlockPos source = original.get(index).f_74675_();
            // The filter uses the template-relative source position, not the world position. For
            // example, maxBaseY 2 keeps template layers 0, 1 and 2.
            if (source.m_123342_() < 0 || source.m_123342_() > this.maxBaseY) {
                continue;
            }

            boolean inOpenSpan = this.openSpanStart >= 0 && source.m_123343_() >= this.openSpanStart && source.m_123343_() < this.openSpanEnd;
            if (inOpenSpan) {
                continue;
            }
            StructureTemplate.StructureBlockInfo block = palette.get(index);
            BlockPos position = block.f_74675_();
            // Only X and Z are clipped against the placement box, using the processed world
            // position, and a null box clips nothing.
            if (bounds != null && (
                    position.m_123341_() < bounds.m_162395_() || position.m_123341_() > bounds.m_162399_()
                            || position.m_123343_() < bounds.m_162398_() || position.m_123343_() > bounds.m_162401_())) {
                continue;
            }
            BlockState state = block.f_74676_();
            // A block can be a base in three ways: it passes the first state test, it is any slab
            // or stair, or it passes m_155947_ and its m_60812_ shape is not empty.
            if (state.m_60838_(level, position) || state.m_60734_() instanceof SlabBlock || state.m_60734_() instanceof StairBlock
                    || state.m_155947_() && !state.m_60812_(level, position).m_83281_()) {
                long column = BlockPos.m_121882_(position.m_123341_(), 0, position.m_123343_());
                StructureTemplate.StructureBlockInfo existing = bases.get(column);
                // A block replaces the stored base only if it is strictly lower, so at equal
                // height the first block seen is kept.
                if (existing == null || position.m_123342_() < existing.f_74675_().m_123342_()) {
                    bases.put(column, block);
                }
            }
        }

        // The processed list stays in its order and the pillar blocks are added after it.
        List<StructureTemplate.StructureBlockInfo> result = new ArrayList<>(palette);
        for (StructureTemplate.StructureBlockInfo base : bases.values()) {
            result.addAll(columnBelow(level, base.f_74675_(), base.f_74676_(), bounds));
        }
        return result;
    }

    /**
     * Walks down one block at a time from just under start and collects one fill entry per cell.
     * It stops and returns what it has collected at the first cell that passes m_155947_ or is
     * neither m_60795_ nor m_247087_.
     */
    static List<StructureTemplate.StructureBlockInfo> columnBelow(
            ServerLevelAccessor level, BlockPos start, BlockState floor, BoundingBox bounds) {
        BlockState fill = foundationMaterial(floor);
        List<StructureTemplate.StructureBlockInfo> column = new ArrayList<>();
        BlockPos.MutableBlockPos cursor = start.m_7495_().m_122032_();
        while (cursor.m_123342_() >= level.m_141937_() && (bounds == null || bounds.m_71051_(cursor))) {
            BlockState state = level.m_8055_(cursor);
            // Already supported.  Do not touch blocks generated by vanilla or another component.
            if (state.m_155947_() || !state.m_60795_() && !state.m_247087_()) {
                return column;
            }
            column.add(new StructureTemplate.StructureBlockInfo(cursor.m_7949_(), fill, null));
            cursor.m_122184_(0, -1, 0);
        }
        // No solid landing was found inside the bounds or above the minimum build height.  Do not create an endless pillar.
        return List.of();
    }

    /**
     * Writes the same pillar that columnBelow computes, using flag 2. If no landing was found, the
     * list is empty and nothing is written.
     */
    public static void fillBelow(WorldGenLevel level, BlockPos start, BlockState originalFloor, BoundingBox bounds) {
        for (StructureTemplate.StructureBlockInfo block : columnBelow(level, start, originalFloor, bounds)) {
            level.m_7731_(block.f_74675_(), block.f_74676_(), 2);
        }
    }

    /**
     * The checks run in order and the first match wins. A floor that passes m_155947_ gets
     * f_50652_. The tagged or listed blocks get f_50493_, and falling blocks get f_50069_. Slabs
     * and stairs map to their full block. Any other floor is reused as is, with f_61362_ set to
     * false when the state has that property.
     */
    private static BlockState foundationMaterial(BlockState floor) {
        if (floor.m_155947_()) {
            return Blocks.f_50652_.m_49966_();
        }
        if (floor.m_204336_(BlockTags.f_144274_) || floor.m_60713_(Blocks.f_152544_)
                || floor.m_60713_(Blocks.f_152481_) || floor.m_60713_(Blocks.f_50093_) ) {
            return Blocks.f_50493_.m_49966_();
        }
        if (floor.m_60734_() instanceof FallingBlock) {
            return Blocks.f_50069_.m_49966_();
        }
        if (floor.m_60734_() instanceof SlabBlock || floor.m_60734_() instanceof StairBlock) {
            ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(floor.m_60734_());
            // Only a trailing suffix is removed, so a path such as foo_stairs looks up foo in the
            // same namespace.
            String path = id.m_135815_().replaceFirst("_(slab|stairs)$", "");
            Block full = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(id.m_135827_(), path));
            // If the lookup gives f_50016_, the stripped name did not resolve to a usable block,
            // so the filler falls back to f_50652_.
            if (full == Blocks.f_50016_) {
                return Blocks.f_50652_.m_49966_();
            }
            return full.m_49966_();
        }
        return floor.m_61138_(BlockStateProperties.f_61362_)
                ? floor.m_61124_(BlockStateProperties.f_61362_, false)
                : floor;
    }

    @Override
    protected StructureProcessorType<?> m_6953_() {
        return ModFeatures.SOLID_FOUNDATION_PROCESSOR.get();
    }
}
