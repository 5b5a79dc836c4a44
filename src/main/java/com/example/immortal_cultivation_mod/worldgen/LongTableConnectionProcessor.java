/*
 * Re-derives the axis and left/right connection state of ultramarine long_table blocks when a
 * structure template is placed with a rotation or mirror. It works from the block's original
 * template state: each template direction is mapped through the placement settings, and the flags
 * are re-set on the new sides. Position and block data come from the current info. The processor
 * is a stateless singleton with a unit codec, and its type is registered in ModFeatures.
 */
package com.example.immortal_cultivation_mod.worldgen;

import com.mojang.serialization.MapCodec;

import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class LongTableConnectionProcessor extends StructureProcessor {
    public static final LongTableConnectionProcessor INSTANCE = new LongTableConnectionProcessor();
    public static final MapCodec<LongTableConnectionProcessor> CODEC = MapCodec.unit(() -> INSTANCE);

    private static final ResourceLocation LONG_TABLE = new ResourceLocation("ultramarine", "long_table");

    private LongTableConnectionProcessor() {
    }

    @Override
    public StructureTemplate.StructureBlockInfo m_7382_(
            LevelReader level,
            BlockPos structureOrigin,
            BlockPos pieceOrigin,
            StructureTemplate.StructureBlockInfo originalInfo,
            StructureTemplate.StructureBlockInfo currentInfo,
            StructurePlaceSettings settings
    ) {
        // Any other block passes through untouched. The original state is read so that the
        // direction mapping is applied once, starting from template orientation.
        if (!LONG_TABLE.equals(BuiltInRegistries.f_256975_.m_7981_(originalInfo.f_74676_().m_60734_()))) {
            return currentInfo;
        }

        // The settings' m_74401_ transform is applied first, and its result is fed to m_74404_.
        UnaryOperator<Direction> transform = direction ->
                settings.m_74404_().m_55954_(settings.m_74401_().m_54848_(direction));
        BlockState corrected = transformConnections(originalInfo.f_74676_(), transform);
        return new StructureTemplate.StructureBlockInfo(currentInfo.f_74675_(), corrected, currentInfo.f_74677_());
    }

    private static BlockState transformConnections(BlockState source, UnaryOperator<Direction> directionTransform) {
        Property<?> axisProperty = source.m_60734_().m_49965_().m_61081_("axis");
        Property<?> leftProperty = source.m_60734_().m_49965_().m_61081_("left");
        Property<?> rightProperty = source.m_60734_().m_49965_().m_61081_("right");
        // Blocks lacking any of the three properties, or with a non-Axis axis value, are returned
        // unchanged.
        if (axisProperty == null || leftProperty == null || rightProperty == null) {
            return source;
        }

        Object axisValue = source.m_61148_().get(axisProperty);
        if (!(axisValue instanceof Direction.Axis sourceAxis)) {
            return source;
        }

        // On the X axis left means EAST and right WEST; on Z, left is NORTH and right SOUTH. For
        // example, rotating clockwise 90 maps EAST to SOUTH, so the axis becomes Z, and a set left
        // flag becomes right.
        Direction sourceLeft = sourceAxis == Direction.Axis.X ? Direction.EAST : Direction.NORTH;
        Direction sourceRight = sourceAxis == Direction.Axis.X ? Direction.WEST : Direction.SOUTH;
        Direction targetAxisDirection = directionTransform.apply(sourceLeft);
        BlockState transformed = setValue(source, axisProperty, targetAxisDirection.m_122434_());
        // Both flags are cleared first so that only the mapped connections end up set.
        transformed = setValue(transformed, leftProperty, false);
        transformed = setValue(transformed, rightProperty, false);

        if (Boolean.TRUE.equals(source.m_61148_().get(leftProperty))) {
            transformed = addConnection(transformed, directionTransform.apply(sourceLeft), leftProperty, rightProperty);
        }
        if (Boolean.TRUE.equals(source.m_61148_().get(rightProperty))) {
            transformed = addConnection(transformed, directionTransform.apply(sourceRight), leftProperty, rightProperty);
        }
        return transformed;
    }

    private static BlockState addConnection(BlockState state, Direction direction, Property<?> leftProperty, Property<?> rightProperty) {
        // EAST and NORTH count as left; every other direction sets the right flag.
        boolean isLeft = direction == Direction.EAST || direction == Direction.NORTH;
        return setValue(state, isLeft ? leftProperty : rightProperty, true);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static BlockState setValue(BlockState state, Property<?> property, Comparable value) {
        return state.m_61124_((Property) property, value);
    }

    @Override
    protected StructureProcessorType<?> m_6953_() {
        return ModFeatures.LONG_TABLE_CONNECTION_PROCESSOR.get();
    }
}
