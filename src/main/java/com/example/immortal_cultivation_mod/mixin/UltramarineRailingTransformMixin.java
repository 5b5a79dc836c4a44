/*
 * Replaces rotation and mirroring for a single block, the carved_wooden_railing of the ultramarine
 * namespace. The block is recognised by its registry key. For that block, transformConnections
 * moves each true north, east, south or west boolean property to the side the rotation or mirror
 * maps it to. Any other block falls through to the default behaviour.
 */
package com.example.immortal_cultivation_mod.mixin;

import java.util.function.UnaryOperator;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockBehaviour.class)
public abstract class UltramarineRailingTransformMixin {
    /**
     * Compared by registry key, so the check needs no class from that namespace.
     */
    private static final ResourceLocation CARVED_WOODEN_RAILING =
            new ResourceLocation("ultramarine", "carved_wooden_railing");

    /**
     * Only these four sides are remapped. Properties for other directions are left as they are.
     */
    private static final Direction[] HORIZONTAL_DIRECTIONS = {
            Direction.NORTH,
            Direction.EAST,
            Direction.SOUTH,
            Direction.WEST
    };

    @Inject(method = "rotate", at = @At("HEAD"), cancellable = true)
    private void immortalCultivation$rotateCarvedRailing(
            BlockState state,
            Rotation rotation,
            CallbackInfoReturnable<BlockState> callback) {
        if (isCarvedWoodenRailing(state)) {
            // Setting the return value skips the default rotate for this block. rotation::m_55954_
            // supplies the per-direction mapping.
            callback.setReturnValue(transformConnections(state, rotation::m_55954_));
        }
    }

    @Inject(method = "mirror", at = @At("HEAD"), cancellable = true)
    private void immortalCultivation$mirrorCarvedRailing(
            BlockState state,
            Mirror mirror,
            CallbackInfoReturnable<BlockState> callback) {
        if (isCarvedWoodenRailing(state)) {
            // Same remap as rotate, with mirror::m_54848_ as the direction mapping.
            callback.setReturnValue(transformConnections(state, mirror::m_54848_));
        }
    }

    /**
     * Looks up the key of the state's block in the block registry and compares it to the fixed
     * location.
     */
    private static boolean isCarvedWoodenRailing(BlockState state) {
        return CARVED_WOODEN_RAILING.equals(
                BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()));
    }

    private static BlockState transformConnections(
            BlockState source,
            UnaryOperator<Direction> directionTransform) {
        // All four flags are cleared first so that each output side is true only if some source
        // side maps onto it. Example: a quarter turn maps north to east. From north=true and
        // east=false, this pass gives all false, and the next loop sets east=true. Without the
        // clearing pass, north would stay true.
        BlockState transformed = source;
        for (Direction direction : HORIZONTAL_DIRECTIONS) {
            BooleanProperty property = directionProperty(transformed, direction);
            if (property != null) {
                transformed = transformed.m_61124_(property, false);
            }
        }

        for (Direction direction : HORIZONTAL_DIRECTIONS) {
            BooleanProperty sourceProperty = directionProperty(source, direction);
            // Reads from source rather than transformed, so flags set earlier in this loop are
            // never taken for original connections.
            if (sourceProperty != null && source.m_61143_(sourceProperty)) {
                BooleanProperty targetProperty =
                        directionProperty(transformed, directionTransform.apply(direction));
                // If the block has no boolean property for the target side, that connection is
                // dropped.
                if (targetProperty != null) {
                    transformed = transformed.m_61124_(targetProperty, true);
                }
            }
        }
        return transformed;
    }

    /**
     * Finds the property by name in the block's state definition. Returns null for non-horizontal
     * directions, for a missing name, or for a property of that name that is not boolean.
     */
    private static BooleanProperty directionProperty(BlockState state, Direction direction) {
        String name = switch (direction) {
            case NORTH -> "north";
            case EAST -> "east";
            case SOUTH -> "south";
            case WEST -> "west";
            default -> null;
        };
        if (name == null) {
            return null;
        }
        Property<?> property = state.m_60734_().m_49965_().m_61081_(name);
        return property instanceof BooleanProperty booleanProperty ? booleanProperty : null;
    }
}
