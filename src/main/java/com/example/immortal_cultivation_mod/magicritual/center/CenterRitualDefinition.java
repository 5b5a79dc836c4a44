package com.example.immortal_cultivation_mod.magicritual.center;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/**
 * One data-pack ritual: the blocks that must stand at offsets from a blank center for it to turn
 * into the output type.
 */
public record CenterRitualDefinition(ResourceLocation id, ResourceLocation output, int priority,
                                     boolean allowRotations, boolean allowMirror, List<Requirement> pattern) {
    public CenterRitualDefinition {
        // Unmodifiable copy; a null list or null element throws here.
        pattern = List.copyOf(pattern);
    }

    /** A block id, and the block-state properties (by name and string value) it must have, at an offset. */
    public record Requirement(BlockPos offset, ResourceLocation block, Map<String, String> properties) {
        public Requirement {
            // Unmodifiable copy; null keys or values throw here.
            properties = Map.copyOf(properties);
        }
    }
}
