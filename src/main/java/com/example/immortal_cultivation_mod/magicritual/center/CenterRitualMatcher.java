/*
 * Checks the blocks around an origin against every ritual definition, trying each allowed rotation
 * and mirror. For each attempt, validate checks every required block and checks that no magic
 * circle block sits at an unlisted offset inside the pattern's bounding box. match then reduces
 * all attempts to one Result. An unloaded position ends the search at once as UNLOADED. Full
 * matches are ranked by priority and pattern size, and a tie between different outputs is reported
 * as AMBIGUOUS. With no full match, the error positions of the closest failed attempt are returned
 * as NONE.
 */
package com.example.immortal_cultivation_mod.magicritual.center;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.magicritual.block.ModBlocks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class CenterRitualMatcher {
    private CenterRitualMatcher() {
    }

    /**
     * Tries each definition with up to 4 rotations and 2 mirror states, so 8 attempts at most. It
     * returns UNLOADED at the first attempt that touches an unloaded position, even if an earlier
     * attempt had already matched.
     */
    public static Result match(ServerLevel level, BlockPos origin, List<CenterRitualDefinition> definitions) {
        List<Match> matches = new ArrayList<>();
        Diagnostic bestDiagnostic = null;
        for (CenterRitualDefinition definition : definitions) {
            int rotations = definition.allowRotations() ? 4 : 1;
            int mirrors = definition.allowMirror() ? 2 : 1;
            for (int mirror = 0; mirror < mirrors; mirror++) {
                for (int rotation = 0; rotation < rotations; rotation++) {
                    Validation validation = validate(level, origin, definition, rotation, mirror == 1);
                    if (validation.unloaded()) {
                        return Result.unloaded(validation.errors());
                    }
                    if (validation.errors().isEmpty()) {
                        matches.add(new Match(definition, rotation, mirror == 1, validation.consumedPositions()));
                    } else if (bestDiagnostic == null || validation.errors().size() < bestDiagnostic.positions().size()) {
                        bestDiagnostic = new Diagnostic(definition, validation.errors());
                    }
                }
            }
        }
        if (matches.isEmpty()) {
            return Result.none(bestDiagnostic == null ? List.of() : bestDiagnostic.positions());
        }
        // After sorting, the head holds the highest priority and, within it, the largest pattern;
        // only matches equal to the head on both values are considered below.
        matches.sort(Comparator
            .comparingInt((Match match) -> match.definition().priority()).reversed()
            .thenComparing(Comparator.comparingInt((Match match) -> match.definition().pattern().size()).reversed()));
        int topPriority = GameApi.getFirst(matches).definition().priority();
        int topSize = GameApi.getFirst(matches).definition().pattern().size();
        // Several orientations of the same output collapse into one entry, and the first one found
        // is kept. For example, two definitions with priority 5 and 9 blocks that both match but
        // name different outputs give AMBIGUOUS.
        Map<ResourceLocation, Match> topOutputs = new LinkedHashMap<>();
        for (Match match : matches) {
            if (match.definition().priority() == topPriority && match.definition().pattern().size() == topSize) {
                topOutputs.putIfAbsent(match.definition().output(), match);
            }
        }
        if (topOutputs.size() != 1) {
            return Result.ambiguous();
        }
        return Result.success(topOutputs.values().iterator().next());
    }

    /**
     * The expected map is keyed by the transformed offset relative to the origin, so the
     * bounding-box pass below can skip required positions.
     */
    private static Validation validate(ServerLevel level, BlockPos origin, CenterRitualDefinition definition,
                                       int rotation, boolean mirrored) {
        Map<BlockPos, CenterRitualDefinition.Requirement> expected = new HashMap<>();
        List<BlockPos> errors = new ArrayList<>();
        boolean unloaded = false;
        for (CenterRitualDefinition.Requirement requirement : definition.pattern()) {
            BlockPos offset = transform(requirement.offset(), rotation, mirrored);
            BlockPos absolute = origin.m_121955_(offset);
            expected.put(offset, requirement);
            // An unloaded position is marked as an error as well as flagged, so UNLOADED results
            // still carry positions to show.
            if (!level.m_46805_(absolute)) {
                unloaded = true;
                addError(errors, absolute);
                continue;
            }
            if (!matchesRequirement(level.m_8055_(absolute), requirement)) {
                addError(errors, absolute);
            }
        }
        // Every other position inside the pattern's box must not be a magic circle block. For
        // example, a ring pattern spanning (-1,0,-1) to (1,0,1) that leaves out (0,0,0) also
        // checks the origin itself.
        Bounds bounds = Bounds.of(expected.keySet());
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                    BlockPos offset = new BlockPos(x, y, z);
                    if (expected.containsKey(offset)) continue;
                    BlockPos absolute = origin.m_121955_(offset);
                    if (!level.m_46805_(absolute)) {
                        unloaded = true;
                        addError(errors, absolute);
                    } else if (level.m_8055_(absolute).m_60713_(ModBlocks.MAGIC_CIRCLE_BLOCK.get())) {
                        addError(errors, absolute);
                    }
                }
            }
        }
        // Every required position in absolute coordinates, returned even when the attempt has
        // errors; match only keeps it for full matches.
        List<BlockPos> consumed = expected.keySet().stream().map(origin::m_121955_).toList();
        return new Validation(errors, consumed, unloaded);
    }

    /**
     * The block's registry id must equal the required id. Each listed property must exist on the
     * state by name and have the same serialized value text. Properties the requirement does not
     * list are ignored.
     */
    private static boolean matchesRequirement(BlockState state, CenterRitualDefinition.Requirement requirement) {
        ResourceLocation blockId = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        if (!requirement.block().equals(blockId)) return false;
        for (var expected : requirement.properties().entrySet()) {
            Property<?> property = state.m_61147_().stream()
                .filter(candidate -> candidate.m_61708_().equals(expected.getKey()))
                .findFirst().orElse(null);
            if (property == null || !expected.getValue().equals(propertyValue(state, property))) return false;
        }
        return true;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String propertyValue(BlockState state, Property property) {
        return property.m_6940_(state.m_61143_(property));
    }

    /**
     * Mirroring negates x before the rotation, and each rotation step is a quarter turn about the
     * y axis. For example, (1,0,2) at rotation 1 becomes (-2,0,1); mirrored, it becomes (-2,0,-1).
     * The & 3 keeps any rotation count within 0 to 3.
     */
    private static BlockPos transform(BlockPos offset, int rotation, boolean mirrored) {
        int x = mirrored ? -offset.m_123341_() : offset.m_123341_();
        int z = offset.m_123343_();
        return switch (rotation & 3) {
            case 1 -> new BlockPos(-z, offset.m_123342_(), x);
            case 2 -> new BlockPos(-x, offset.m_123342_(), -z);
            case 3 -> new BlockPos(z, offset.m_123342_(), -x);
            default -> new BlockPos(x, offset.m_123342_(), z);
        };
    }

    /**
     * Stores at most 8 positions, without repeats, which is what bounds the error lists in every
     * Result.
     */
    private static void addError(List<BlockPos> errors, BlockPos pos) {
        if (errors.size() < 8 && !errors.contains(pos)) errors.add(pos.m_7949_());
    }

    public enum Status { SUCCESS, NONE, AMBIGUOUS, UNLOADED }

    /**
     * The match field is set only for SUCCESS. Error positions are filled only for NONE and
     * UNLOADED, and are copied into immutable lists.
     */
    public record Result(Status status, Match match, List<BlockPos> errorPositions) {
        private static Result success(Match match) {
            return new Result(Status.SUCCESS, match, List.of());
        }

        private static Result none(List<BlockPos> errors) {
            return new Result(Status.NONE, null, List.copyOf(errors));
        }

        private static Result ambiguous() {
            return new Result(Status.AMBIGUOUS, null, List.of());
        }

        private static Result unloaded(List<BlockPos> errors) {
            return new Result(Status.UNLOADED, null, List.copyOf(errors));
        }
    }

    public record Match(CenterRitualDefinition definition, int rotation, boolean mirrored, List<BlockPos> consumedPositions) {
    }

    private record Validation(List<BlockPos> errors, List<BlockPos> consumedPositions, boolean unloaded) {
    }

    private record Diagnostic(CenterRitualDefinition definition, List<BlockPos> positions) {
    }

    private record Bounds(int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
        /**
         * An empty set would leave the minimums above the maximums so the scan loops would not
         * run; definitions loaded by the manager always have at least one pattern entry.
         */
        private static Bounds of(Set<BlockPos> positions) {
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            for (BlockPos pos : positions) {
                minX = Math.min(minX, pos.m_123341_());
                minY = Math.min(minY, pos.m_123342_());
                minZ = Math.min(minZ, pos.m_123343_());
                maxX = Math.max(maxX, pos.m_123341_());
                maxY = Math.max(maxY, pos.m_123342_());
                maxZ = Math.max(maxZ, pos.m_123343_());
            }
            return new Bounds(minX, maxX, minY, maxY, minZ, maxZ);
        }
    }
}
