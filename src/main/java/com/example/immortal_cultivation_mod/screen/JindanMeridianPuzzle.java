/*
 * Builds a seeded hexagonal rotation puzzle and judges the player's progress on it. Generation
 * lays out the cells core first, then builds a solved pattern: a tree of paths leading inward to
 * the core, plus a few extra links within the same ring. It marks some outer tiles as linked and
 * scrambles the board with random recorded turns, and the constructor checks that undoing those
 * turns restores the solution. During play, rotate changes the shared rotations array, and leaks,
 * integrity, connectedToCore and isSolved read that same array. Turning a linked tile also turns
 * each of its non-core neighbours by the same amount.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A connected hexagonal puzzle whose mathematical proof is its inverse scramble
 * log. Mechanic stabilizers intentionally rotate their neighbours.
 */
final class JindanMeridianPuzzle {
    /**
     * A radius of 3 gives 1 + 6 + 12 + 18 = 37 cells, which buildCoordinates checks against
     * TILE_COUNT.
     */
    static final int RADIUS = 3;
    static final int TILE_COUNT = 37;
    static final int DIRECTION_COUNT = 6;

    /**
     * Axial (q, r) offsets; the array index is the bit used in path masks, and d and d + 3 point
     * opposite ways, e.g. 0 {1,0} and 3 {-1,0}.
     */
    private static final int[][] DIRECTIONS = {
            {1, 0}, {0, 1}, {-1, 1}, {-1, 0}, {0, -1}, {1, -1}
    };

    private final List<Tile> tiles;
    /**
     * Maps a key(q, r) to the index of that cell in tiles and rotations.
     */
    private final Map<Long, Integer> indices;
    /**
     * Extra turns (0 to 5) applied to each baseMask. Index 0, the core, stays at 0: rotate rejects
     * it, scramble never picks it, and applyMove skips it as a neighbour.
     */
    private final int[] rotations;
    private final List<Move> scrambleMoves = new ArrayList<>();
    /**
     * Number of open sides in the solved pattern, used as the denominator in integrity.
     */
    private final int totalPathEnds;

    JindanMeridianPuzzle(long seed, boolean firstAdvancement) {
        Random random = new Random(seed);
        List<Coord> coordinates = buildCoordinates();
        indices = new HashMap<>();
        for (int i = 0; i < coordinates.size(); i++) {
            Coord coordinate = coordinates.get(i);
            indices.put(key(coordinate.q(), coordinate.r()), i);
        }

        // A first advancement gets an easier board: 5 extra loops instead of 8, 3 linked tiles
        // instead of 5, and 44 scramble moves instead of 62.
        int[] solvedMasks = buildSolvedFormation(coordinates, random,
                firstAdvancement ? 5 : 8);
        boolean[] linkedNodes = chooseLinkedNodes(coordinates, random,
                firstAdvancement ? 3 : 5);

        List<Tile> generated = new ArrayList<>(TILE_COUNT);
        int pathEnds = 0;
        for (int i = 0; i < coordinates.size(); i++) {
            Coord coordinate = coordinates.get(i);
            generated.add(new Tile(coordinate.q(), coordinate.r(), solvedMasks[i], linkedNodes[i]));
            pathEnds += Integer.bitCount(solvedMasks[i]);
        }
        tiles = List.copyOf(generated);
        rotations = new int[TILE_COUNT];
        totalPathEnds = pathEnds;

        // Must run after rotations is allocated, because applyMove writes into it.
        scramble(random, firstAdvancement ? 44 : 62);
        // Guarantees that reversing the recorded scramble leads back to a solved board.
        if (!hasRecordedSolution()) {
            throw new IllegalStateException("Generated Golden Core formation has no recorded solution");
        }
    }

    List<Tile> tiles() { return tiles; }

    int rotation(int index) { return rotations[index]; }

    /**
     * With showSolution, zero turns are applied, so the result is the solved orientation.
     */
    int mask(int index, boolean showSolution) {
        Tile tile = tiles.get(index);
        return rotateMask(tile.baseMask(), showSolution ? 0 : rotations[index]);
    }

    int neighbor(int index, int direction) {
        Tile tile = tiles.get(index);
        // floorMod lets direction -1 mean 5; cells off the board give -1.
        int[] offset = DIRECTIONS[Math.floorMod(direction, DIRECTION_COUNT)];
        return indices.getOrDefault(key(tile.q() + offset[0], tile.r() + offset[1]), -1);
    }

    boolean hasPath(int index, int direction, boolean showSolution) {
        return (mask(index, showSolution) & (1 << Math.floorMod(direction, DIRECTION_COUNT))) != 0;
    }

    /**
     * True only when both tiles open toward each other across the shared side.
     */
    boolean pathMatches(int index, int direction, boolean showSolution) {
        if (!hasPath(index, direction, showSolution)) return false;
        int adjacent = neighbor(index, direction);
        return adjacent >= 0 && hasPath(adjacent, opposite(direction), showSolution);
    }

    void rotate(int index, int delta) {
        // Ignores the core, indices off the board, and zero turns.
        if (index <= 0 || index >= TILE_COUNT || delta == 0) return;
        applyMove(rotations, index, delta);
    }

    int leaks() { return leaks(rotations); }

    /**
     * For example, 60 path ends with 6 leaks gives 100 * 54 / 60 = 90 percent.
     */
    float integrity() {
        if (totalPathEnds == 0) return 100.0F;
        return 100.0F * (totalPathEnds - leaks()) / totalPathEnds;
    }

    boolean[] connectedToCore() { return connectedToCore(rotations); }

    boolean isSolved() {
        if (leaks() != 0) return false;
        boolean[] connected = connectedToCore();
        for (boolean value : connected) if (!value) return false;
        return true;
    }

    boolean hasRecordedSolution() {
        // Works on a copy so the live rotations are left alone, and undoes each recorded move by
        // applying its negated delta, neighbour turns included.
        int[] restored = Arrays.copyOf(rotations, rotations.length);
        for (int i = scrambleMoves.size() - 1; i >= 0; i--) {
            Move move = scrambleMoves.get(i);
            applyMove(restored, move.index(), -move.delta());
        }
        return leaks(restored) == 0 && allConnected(restored);
    }

    private List<Coord> buildCoordinates() {
        List<Coord> result = new ArrayList<>(TILE_COUNT);
        for (int q = -RADIUS; q <= RADIUS; q++) {
            for (int r = -RADIUS; r <= RADIUS; r++) {
                if (hexDistance(q, r) <= RADIUS) result.add(new Coord(q, r));
            }
        }
        // Sorts by ring, then by polar angle, using the hex-to-pixel position x = 1.5q, y =
        // sqrt(3)(r + q/2). The core (distance 0) comes first, and each ring is ordered around the
        // circle.
        result.sort(Comparator
                .comparingInt((Coord coordinate) -> hexDistance(coordinate.q(), coordinate.r()))
                .thenComparingDouble(coordinate -> Math.atan2(
                        Math.sqrt(3.0) * (coordinate.r() + coordinate.q() * 0.5),
                        1.5 * coordinate.q())));
        if (result.size() != TILE_COUNT || GameApi.getFirst(result).q() != 0 || GameApi.getFirst(result).r() != 0) {
            throw new IllegalStateException(
                    "Golden Core formation must contain 37 tiles with the core first");
        }
        return result;
    }

    private int[] buildSolvedFormation(List<Coord> coordinates, Random random, int extraLinks) {
        int[] masks = new int[TILE_COUNT];
        // Each non-core tile joins one random neighbour that is one ring closer, which forms a
        // tree rooted at the core, so every tile is connected in the solved pattern.
        for (int i = 1; i < coordinates.size(); i++) {
            Coord coordinate = coordinates.get(i);
            int distance = hexDistance(coordinate.q(), coordinate.r());
            List<Integer> towardsCore = new ArrayList<>(3);
            for (int direction = 0; direction < DIRECTION_COUNT; direction++) {
                int[] offset = DIRECTIONS[direction];
                if (hexDistance(coordinate.q() + offset[0], coordinate.r() + offset[1])
                        == distance - 1) {
                    towardsCore.add(direction);
                }
            }
            // A corner cell such as (2,0) has one inward neighbour, (1,0); an edge cell such as
            // (1,1) has two, (0,1) and (1,0).
            int selected = towardsCore.get(random.nextInt(towardsCore.size()));
            int neighbor = indices.get(key(
                    coordinate.q() + DIRECTIONS[selected][0],
                    coordinate.r() + DIRECTIONS[selected][1]));
            connect(masks, i, neighbor, selected);
        }

        List<Edge> sameRingEdges = new ArrayList<>();
        for (int i = 1; i < coordinates.size(); i++) {
            Coord coordinate = coordinates.get(i);
            int distance = hexDistance(coordinate.q(), coordinate.r());
            for (int direction = 0; direction < DIRECTION_COUNT; direction++) {
                int neighbor = neighbor(coordinate, direction);
                // Taking only neighbour > i lists each same-ring pair once, and the mask check
                // skips sides that are already open.
                if (neighbor > i
                        && hexDistance(coordinates.get(neighbor).q(),
                        coordinates.get(neighbor).r()) == distance
                        && (masks[i] & (1 << direction)) == 0) {
                    sameRingEdges.add(new Edge(i, neighbor, direction));
                }
            }
        }
        Collections.shuffle(sameRingEdges, random);
        // Caps the loop count when fewer same-ring pairs exist than requested.
        int loops = Math.min(extraLinks, sameRingEdges.size());
        for (int i = 0; i < loops; i++) {
            Edge edge = sameRingEdges.get(i);
            connect(masks, edge.from(), edge.to(), edge.direction());
        }
        return masks;
    }

    /**
     * Picks only tiles in rings 2 and 3, and never two that are adjacent. If candidates run out,
     * fewer than count may be marked.
     */
    private boolean[] chooseLinkedNodes(List<Coord> coordinates, Random random, int count) {
        boolean[] linked = new boolean[TILE_COUNT];
        List<Integer> candidates = new ArrayList<>();
        for (int i = 1; i < coordinates.size(); i++) {
            int distance = hexDistance(coordinates.get(i).q(), coordinates.get(i).r());
            if (distance >= 2) candidates.add(i);
        }
        Collections.shuffle(candidates, random);
        int selected = count;
        for (int index : candidates) {
            boolean sharesNeighbour = false;
            for (int direction = 0; direction < DIRECTION_COUNT; direction++) {
                int neighbor = neighbor(coordinates.get(index), direction);
                if (neighbor >= 0 && linked[neighbor]) {
                    sharesNeighbour = true;
                    break;
                }
            }
            if (sharesNeighbour) continue;
            linked[index] = true;
            selected--;
            if (selected == 0) break;
        }
        return linked;
    }

    private void scramble(Random random, int moveCount) {
        List<Integer> movable = new ArrayList<>(TILE_COUNT - 1);
        for (int i = 1; i < TILE_COUNT; i++) movable.add(i);
        for (int i = 0; i < moveCount; i++) {
            // Any tile except the core may be chosen; every move is recorded so that
            // hasRecordedSolution can undo it.
            int index = movable.get(random.nextInt(movable.size()));
            int delta = random.nextBoolean() ? 1 : -1;
            applyMove(rotations, index, delta);
            scrambleMoves.add(new Move(index, delta));
        }
        // If the random moves happen to leave the board solved, one more recorded +1 turn is
        // added, on the first unlinked tile or else on tile 1.
        if (isSolved()) {
            int index = movable.stream()
                    .filter(candidate -> !tiles.get(candidate).linked())
                    .findFirst()
                    .orElse(movable.get(0));
            applyMove(rotations, index, 1);
            scrambleMoves.add(new Move(index, 1));
        }
    }

    private void applyMove(int[] target, int index, int delta) {
        target[index] = Math.floorMod(target[index] + delta, DIRECTION_COUNT);
        // A linked tile also turns every neighbour on the board by the same delta; neighbor <= 0
        // skips both cells off the board (-1) and the core (0).
        if (!tiles.get(index).linked()) return;
        for (int direction = 0; direction < DIRECTION_COUNT; direction++) {
            int neighbor = neighbor(index, direction);
            if (neighbor <= 0) continue;
            target[neighbor] = Math.floorMod(target[neighbor] + delta, DIRECTION_COUNT);
        }
    }

    /**
     * Counts open sides that face off the board or face a closed side. A one-sided mismatch adds
     * 1, and a mutual opening adds nothing.
     */
    private int leaks(int[] state) {
        int result = 0;
        for (int index = 0; index < TILE_COUNT; index++) {
            int mask = rotateMask(tiles.get(index).baseMask(), state[index]);
            for (int direction = 0; direction < DIRECTION_COUNT; direction++) {
                if ((mask & (1 << direction)) == 0) continue;
                int neighbor = neighbor(index, direction);
                if (neighbor < 0) {
                    result++;
                    continue;
                }
                int neighborMask = rotateMask(tiles.get(neighbor).baseMask(), state[neighbor]);
                if ((neighborMask & (1 << opposite(direction))) == 0) result++;
            }
        }
        return result;
    }

    /**
     * Breadth-first search from the core that follows only sides open on both tiles; the result
     * marks every tile reached.
     */
    private boolean[] connectedToCore(int[] state) {
        boolean[] visited = new boolean[TILE_COUNT];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        visited[0] = true;
        queue.add(0);
        while (!queue.isEmpty()) {
            int index = GameApi.removeFirst(queue);
            int mask = rotateMask(tiles.get(index).baseMask(), state[index]);
            for (int direction = 0; direction < DIRECTION_COUNT; direction++) {
                if ((mask & (1 << direction)) == 0) continue;
                int neighbor = neighbor(index, direction);
                if (neighbor < 0 || visited[neighbor]) continue;
                int neighborMask = rotateMask(tiles.get(neighbor).baseMask(), state[neighbor]);
                if ((neighborMask & (1 << opposite(direction))) != 0) {
                    visited[neighbor] = true;
                    queue.addLast(neighbor);
                }
            }
        }
        return visited;
    }

    private boolean allConnected(int[] state) {
        for (boolean connected : connectedToCore(state)) if (!connected) return false;
        return true;
    }

    private static void connect(int[] masks, int first, int second, int direction) {
        masks[first] |= 1 << direction;
        masks[second] |= 1 << opposite(direction);
    }

    /**
     * Rotates the 6-bit mask left in a circle: mask 0b100001 with 1 turn gives (66 | 1) & 0x3F =
     * 0b000011.
     */
    private static int rotateMask(int mask, int turns) {
        int shift = Math.floorMod(turns, DIRECTION_COUNT);
        return ((mask << shift) | (mask >>> (DIRECTION_COUNT - shift))) & 0x3F;
    }

    private static int opposite(int direction) {
        return Math.floorMod(direction + 3, DIRECTION_COUNT);
    }

    /**
     * Axial hex distance; for (2,-1) it gives (2 + 1 + 1) / 2 = 2.
     */
    private static int hexDistance(int q, int r) {
        return (Math.abs(q) + Math.abs(r) + Math.abs(q + r)) / 2;
    }

    /**
     * Packs q into the high 32 bits and r into the low 32 bits as unsigned, so each (q, r) pair
     * gives a distinct key.
     */
    private static long key(int q, int r) {
        return ((long) q << 32) ^ (r & 0xFFFFFFFFL);
    }

    /**
     * Uses only indices, not tiles, so it works during generation before tiles is assigned.
     */
    private int neighbor(Coord coordinate, int direction) {
        int[] offset = DIRECTIONS[Math.floorMod(direction, DIRECTION_COUNT)];
        return indices.getOrDefault(key(
                coordinate.q() + offset[0], coordinate.r() + offset[1]), -1);
    }

    private record Coord(int q, int r) {}
    private record Edge(int from, int to, int direction) {}
    private record Move(int index, int delta) {}
    /**
     * baseMask holds the solved open sides as bits 0 to 5; linked marks tiles whose turns also
     * turn their neighbours.
     */
    record Tile(int q, int r, int baseMask, boolean linked) {}
}
