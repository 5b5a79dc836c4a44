/*
 * Generates and runs a puzzle in which each node holds a value that must stay in [0, 6] and must
 * reach its target. Moving one node by ±1 also shifts each linked node by direction times
 * polarity. create derives the node, link, flag and move counts from the layer, which is lowered
 * when assisted. It starts the values equal to the targets, scrambles them with random legal
 * moves, then checks that undoing those moves in reverse order restores the targets. Puzzle.move
 * checks each move with canMove, applies it, records it in a history, and every
 * instabilityInterval moves shifts one unstable node; hintMove undoes the newest recorded move.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.util.RandomSource;

/**
 * Value-sum puzzle logic for restriction formation rules.
 *
 * <p>The player raises or lowers one value and every linked value changes by
 * the link's polarity. No value may leave [0, 6]. Locked values cannot be
 * moved directly, unstable values shift on their own every few moves, and
 * hidden values carry an extra flag for display.</p>
 */
public final class RestrictionPuzzleLogic {
    /**
     * Inclusive bounds checked on every node that a move touches, linked nodes included;
     * mismatchRatio also divides by MAX_QI.
     */
    public static final int MIN_QI = 0;
    public static final int MAX_QI = 6;

    /**
     * Bits combined per node in the flags array, tested with isFlagged or a mask.
     */
    public static final int FLAG_LOCKED = 1;
    public static final int FLAG_UNSTABLE = 1 << 1;
    public static final int FLAG_HIDDEN = 1 << 2;

    public enum Difficulty {
        SIMPLE,
        LINKED,
        COMPLEX,
        EXTREME;

        /**
         * The bounds are inclusive: 9 is SIMPLE, 10 LINKED, 37 COMPLEX and 73 EXTREME. The counts
         * in create come from the layer itself, not from this tier.
         */
        public static Difficulty forLayer(int layer) {
            if (layer <= 9) return SIMPLE;
            if (layer <= 36) return LINKED;
            if (layer <= 72) return COMPLEX;
            return EXTREME;
        }
    }

    /**
     * Undirected: addLink stores the lower index first and a polarity of exactly 1 or -1, and
     * movementDeltas applies it whichever end is moved.
     */
    public record Link(int first, int second, int polarity) {
    }

    /**
     * INVALID (all false) means nothing changed. exhausted is set only when a limit exists and is
     * reached unsolved; instabilityShifted means an unstable node moved by itself after the
     * player's move.
     */
    public record MoveOutcome(boolean accepted, boolean solved, boolean exhausted, boolean instabilityShifted) {
        private static final MoveOutcome INVALID = new MoveOutcome(false, false, false, false);
    }

    public record HintMove(int node, int direction, MoveOutcome outcome) {
    }

    private record ScrambleMove(int node, int direction) {
    }

    /**
     * stateAfter is a private copy of the values right after the move, compared later to detect a
     * return to an earlier state.
     */
    private record TrackedMove(int node, int direction, int[] stateAfter) {
    }

    /**
     * Mutable state: values change in place, while targets, flags and links stay fixed after
     * construction.
     */
    public static final class Puzzle {
        private final Difficulty difficulty;
        private final int firstLayer;
        private final int attemptedLayers;
        private final int[] values;
        private final int[] targets;
        private final int[] flags;
        private final List<Link> links;
        /**
         * A loop-free path from the last solved state to the current one, including scramble moves
         * and instability shifts, which hintMove walks back.
         */
        private final List<TrackedMove> moveHistory = new ArrayList<>();
        /**
         * Zero in moveLimit means no limit, and zero in instabilityInterval means no spontaneous
         * shifts.
         */
        private final int moveLimit;
        private final int instabilityInterval;

        private int movesUsed;
        /**
         * Rotating position among the unstable nodes; its parity also picks the shift direction.
         */
        private int distributionCursor;

        private Puzzle(Difficulty difficulty, int firstLayer, int attemptedLayers, int[] values, int[] targets,
                       int[] flags, List<Link> links, int moveLimit, int instabilityInterval) {
            this.difficulty = difficulty;
            this.firstLayer = firstLayer;
            this.attemptedLayers = attemptedLayers;
            // The array is kept by reference, so create can reset the puzzle by copying the
            // targets into its own values array.
            this.values = values;
            this.targets = targets;
            this.flags = flags;
            this.links = List.copyOf(links);
            this.moveLimit = moveLimit;
            this.instabilityInterval = instabilityInterval;
        }

        public boolean canMove(int node, int direction) {
            // Example: node 0 at 6 linked with polarity -1 to node 1 at 0. Raising node 0 fails
            // because 6+1=7, while lowering it sets node 1 to 1, so it is allowed. Locked only
            // blocks a direct move; a locked node can still shift through a link.
            if (node < 0 || node >= values.length || (direction != -1 && direction != 1)) return false;
            if (isFlagged(node, FLAG_LOCKED)) return false;
            int[] deltas = movementDeltas(node, direction);
            for (int i = 0; i < values.length; i++) {
                int next = values[i] + deltas[i];
                if (next < MIN_QI || next > MAX_QI) return false;
            }
            return true;
        }

        public MoveOutcome move(int node, int direction) {
            if (!canMove(node, direction)) return MoveOutcome.INVALID;
            applyTrackedMove(node, direction);
            movesUsed++;
            // The && chain short-circuits, so a shift happens only on move counts divisible by the
            // interval (interval 8: moves 8, 16, ...) and only if the player's move did not
            // already solve the puzzle. Because the shift can change the solved state, solved is
            // computed afterwards.
            boolean changed = instabilityInterval > 0
                    && movesUsed % instabilityInterval == 0
                    && !isSolved()
                    && shiftDistribution();
            boolean solved = isSolved();
            // Example: with a limit of 42, the 42nd unsolved move reports exhausted. move itself
            // keeps accepting moves past the limit.
            boolean exhausted = !solved && moveLimit > 0 && movesUsed >= moveLimit;
            return new MoveOutcome(true, solved, exhausted, changed);
        }

        /** Undoes the most recent tracked move, stepping back along the known path to the solution. */
        public HintMove hintMove() {
            // Returns null when there is no history, when the puzzle is already solved, or when
            // the reversal would break the bounds. A hint neither counts toward movesUsed nor
            // triggers instability.
            if (moveHistory.isEmpty() || isSolved()) return null;
            int lastIndex = moveHistory.size() - 1;
            TrackedMove previous = moveHistory.get(lastIndex);
            int direction = -previous.direction();
            if (!canMove(previous.node(), direction)) return null;
            // applyMoveUnchecked keeps the reversal out of the history, and popping the entry
            // leaves the newest entry matching the state just restored.
            applyMoveUnchecked(previous.node(), direction);
            moveHistory.remove(lastIndex);
            boolean solved = isSolved();
            return new HintMove(previous.node(), direction, new MoveOutcome(true, solved, false, false));
        }

        public Difficulty difficulty() { return difficulty; }
        public int firstLayer() { return firstLayer; }
        public int attemptedLayers() { return attemptedLayers; }
        /**
         * Example: firstLayer 11 with 5 attempted layers gives 15.
         */
        public int finalLayer() { return firstLayer + attemptedLayers - 1; }
        public int moveLimit() { return moveLimit; }
        public int movesUsed() { return movesUsed; }
        public int instabilityInterval() { return instabilityInterval; }
        public int size() { return values.length; }
        public int value(int node) { return values[node]; }
        public int target(int node) { return targets[node]; }
        public int flags(int node) { return flags[node]; }
        public List<Link> links() { return links; }
        /**
         * Each call builds a new boxed list; later moves do not update it.
         */
        public List<Integer> valuesList() { return Arrays.stream(values).boxed().toList(); }
        public List<Integer> targetsList() { return Arrays.stream(targets).boxed().toList(); }
        public List<Integer> flagsList() { return Arrays.stream(flags).boxed().toList(); }

        /**
         * Sums the absolute gaps and divides by 6 per node. Example: values {2,3,4,4} against
         * targets {3,3,2,4} give 3/24 = 0.125.
         */
        public double mismatchRatio() {
            int mismatch = 0;
            for (int i = 0; i < values.length; i++) {
                mismatch += Math.abs(values[i] - targets[i]);
            }
            return (double) mismatch / (values.length * MAX_QI);
        }

        public boolean isSolved() {
            return Arrays.equals(values, targets);
        }

        private boolean isFlagged(int node, int flag) {
            return (flags[node] & flag) != 0;
        }

        /**
         * The moved node gets exactly direction, because generateLinks never pairs a node with
         * itself. Links are unique per pair, so each neighbour receives one contribution of
         * direction*polarity.
         */
        private int[] movementDeltas(int node, int direction) {
            int[] deltas = new int[values.length];
            deltas[node] = direction;
            for (Link link : links) {
                if (link.first == node) {
                    deltas[link.second] += direction * link.polarity;
                } else if (link.second == node) {
                    deltas[link.first] += direction * link.polarity;
                }
            }
            return deltas;
        }

        /**
         * No bounds check here, so every caller tests canMove first.
         */
        private void applyMoveUnchecked(int node, int direction) {
            int[] deltas = movementDeltas(node, direction);
            for (int i = 0; i < values.length; i++) {
                values[i] += deltas[i];
            }
        }

        /** Applies a move and records it; returning to an earlier recorded state cuts the history back to it. */
        private void applyTrackedMove(int node, int direction) {
            applyMoveUnchecked(node, direction);
            // Reaching the targets empties the history, so a solved board has nothing to undo and
            // any later path starts fresh.
            if (isSolved()) {
                moveHistory.clear();
                return;
            }
            // Searches newest first. If the new values equal an entry's stateAfter, the entries
            // after it form a loop and are dropped. Example: [A, raise n] followed by lower n
            // gives back A's state, so the history becomes [A].
            for (int i = moveHistory.size() - 1; i >= 0; i--) {
                if (Arrays.equals(values, moveHistory.get(i).stateAfter())) {
                    while (moveHistory.size() > i + 1) {
                        GameApi.removeLast(moveHistory);
                    }
                    return;
                }
            }
            // A copy, because values keeps changing in place.
            moveHistory.add(new TrackedMove(node, direction, Arrays.copyOf(values, values.length)));
        }

        /**
         * Tries each unstable node at most once, starting at the cursor. 31 is odd, so the
         * direction follows the parity of cursor+firstLayer and alternates as the cursor advances.
         * Example: cursor 2 and firstLayer 11 give 62+11=73, which is odd, so -1; if that is
         * blocked it tries +1, then the next node. Success moves the cursor past the node used,
         * failure advances it by one, and the tracked move lets hints undo the shift.
         */
        private boolean shiftDistribution() {
            List<Integer> unstable = new ArrayList<>();
            for (int i = 0; i < flags.length; i++) {
                if (isFlagged(i, FLAG_UNSTABLE)) unstable.add(i);
            }
            if (unstable.isEmpty()) return false;
            for (int attempt = 0; attempt < unstable.size(); attempt++) {
                int cursor = distributionCursor + attempt;
                int node = unstable.get(Math.floorMod(cursor, unstable.size()));
                int direction = ((cursor * 31 + firstLayer) & 1) == 0 ? 1 : -1;
                if (!canMove(node, direction)) direction = -direction;
                if (canMove(node, direction)) {
                    applyTrackedMove(node, direction);
                    distributionCursor = cursor + 1;
                    return true;
                }
            }
            distributionCursor++;
            return false;
        }
    }

    private RestrictionPuzzleLogic() {
    }

    public static Puzzle create(RandomSource random, int existingLayers, int attemptedLayers) {
        // Unassisted form of the method below.
        return create(random, existingLayers, attemptedLayers, false);
    }

    /**
     * Creates a scrambled puzzle for the attempted layers. The scramble is checked
     * to be reversible; if it is not, a puzzle one move away from solved is used.
     */
    public static Puzzle create(RandomSource random, int existingLayers, int attemptedLayers, boolean assisted) {
        // Negative existingLayers count as 0 and attemptedLayers as at least 1. Example: 40
        // existing and 10 attempted give layers 41 to 50. When assisted, the complexity layer is
        // assistedLayer(50)=36 and the attempted count is (10+1)/2=5.
        int safeExisting = Math.max(0, existingLayers);
        int safeAttempted = Math.max(1, attemptedLayers);
        int firstLayer = safeExisting + 1;
        int finalLayer = safeExisting + safeAttempted;
        int complexityLayer = assisted ? assistedLayer(finalLayer) : finalLayer;
        int complexityAttempted = assisted ? Math.max(1, (safeAttempted + 1) / 2) : safeAttempted;
        Difficulty difficulty = Difficulty.forLayer(complexityLayer);
        // With layer 36 and 5 attempted layers: 3+35/10 gives 6 nodes, 1+26/10 gives 3 links,
        // there are no locked, unstable or hidden nodes (all thresholds are above 36), and the
        // difficulty is LINKED.
        int nodeCount = nodeCount(complexityLayer, complexityAttempted);
        int linkCount = linkCount(complexityLayer, nodeCount);
        int lockedCount = lockedCount(complexityLayer, nodeCount);
        int unstableCount = unstableCount(complexityLayer, nodeCount);
        int hiddenCount = hiddenCount(complexityLayer, nodeCount);
        int[] targets = new int[nodeCount];
        int[] flags = new int[nodeCount];
        for (int i = 0; i < nodeCount; i++) {
            // Each target is drawn from 2 to 4, leaving room inside [0, 6] in both directions.
            targets[i] = 2 + random.m_188503_(3);
        }
        // One shuffled order assigns every flag: locked nodes from the front, unstable nodes next,
        // hidden nodes from the back.
        List<Integer> order = shuffledIndices(random, nodeCount);
        Set<Integer> locked = new HashSet<>();
        for (int i = 0; i < lockedCount && i < order.size(); i++) {
            int node = order.get(i);
            flags[node] |= FLAG_LOCKED;
            locked.add(node);
        }
        // Links are made after locking so that generateLinks can give each locked node a link to a
        // movable one.
        List<Link> links = generateLinks(random, nodeCount, linkCount, locked);

        // Continues the order right after the locked nodes and skips any locked node, so a node is
        // never both locked and unstable.
        int cursor = lockedCount;
        int markedUnstable = 0;
        while (markedUnstable < unstableCount && cursor < order.size()) {
            int node = order.get(cursor++);
            if (!locked.contains(node)) {
                flags[node] |= FLAG_UNSTABLE;
                markedUnstable++;
            }
        }

        int markedHidden = 0;
        for (int i = order.size() - 1; i >= 0 && markedHidden < hiddenCount; i--) {
            int node = order.get(i);
            if ((flags[node] & FLAG_HIDDEN) == 0) {
                flags[node] |= FLAG_HIDDEN;
                markedHidden++;
            }
        }

        // For the layer 36 example: 2+35/5 gives 9 scramble moves, the limit is 0 (layer ≤ 72) and
        // the interval is 0 (no unstable nodes).
        int scrambleMoves = scrambleMoves(complexityLayer, complexityAttempted);
        int moveLimit = moveLimit(complexityLayer, scrambleMoves, nodeCount);
        int instabilityInterval = instabilityInterval(complexityLayer, unstableCount);
        // The puzzle starts solved and is scrambled in place.
        int[] values = Arrays.copyOf(targets, targets.length);
        Puzzle puzzle = new Puzzle(difficulty, firstLayer, safeAttempted, values, targets, flags, links, moveLimit,
                instabilityInterval);

        // lockedCount is at most a third of nodeCount, which is at least 3, so this list is never
        // empty.
        List<Integer> movable = new ArrayList<>();
        for (int i = 0; i < nodeCount; i++) {
            if ((flags[i] & FLAG_LOCKED) == 0) movable.add(i);
        }
        int applied = 0;
        int attempts = 0;
        List<ScrambleMove> scrambleHistory = new ArrayList<>();
        // Illegal random picks are skipped, and attempts are capped at 30 times the wanted count
        // (9 wanted gives at most 270 tries), so a cramped board ends with fewer moves rather than
        // looping. scrambleHistory keeps every move even when the tracked history cuts a loop.
        while (applied < scrambleMoves && attempts++ < scrambleMoves * 30) {
            int node = movable.get(random.m_188503_(movable.size()));
            int direction = random.m_188499_() ? 1 : -1;
            if (puzzle.canMove(node, direction)) {
                puzzle.applyTrackedMove(node, direction);
                scrambleHistory.add(new ScrambleMove(node, direction));
                applied++;
            }
        }
        // If the moves cancelled out, one legal move on the first movable node that allows one (+1
        // tried first) keeps the start from being solved.
        if (puzzle.isSolved()) {
            for (int node : movable) {
                if (puzzle.canMove(node, 1)) {
                    puzzle.applyTrackedMove(node, 1);
                    scrambleHistory.add(new ScrambleMove(node, 1));
                    break;
                }
                if (puzzle.canMove(node, -1)) {
                    puzzle.applyTrackedMove(node, -1);
                    scrambleHistory.add(new ScrambleMove(node, -1));
                    break;
                }
            }
        }
        // On a failed check, the shared values array is reset to the targets and replaced by a
        // single legal move, which the tracked history then holds on its own.
        if (!verifyScramble(puzzle, scrambleHistory)) {
            System.arraycopy(targets, 0, values, 0, targets.length);
            puzzle.moveHistory.clear();
            for (int node : movable) {
                if (puzzle.canMove(node, 1)) {
                    puzzle.applyTrackedMove(node, 1);
                    break;
                }
                if (puzzle.canMove(node, -1)) {
                    puzzle.applyTrackedMove(node, -1);
                    break;
                }
            }
        }
        return puzzle;
    }

    /** Lowers the layer used for complexity when the attempt is assisted. */
    private static int assistedLayer(int finalLayer) {
        // Example: layer 5 gives 1, 9 gives 5, 30 gives 9, 50 gives 36 and 100 gives 72, so each
        // higher tier falls to the top layer of the tier below it.
        if (finalLayer <= 9) return Math.max(1, finalLayer - 4);
        if (finalLayer <= 36) return 9;
        if (finalLayer <= 72) return 36;
        return 72;
    }

    private static boolean verifyScramble(Puzzle source, List<ScrambleMove> history) {
        // A copy with no move limit and no instability. applyMoveUnchecked leaves its history
        // empty, and the copied arrays keep the source puzzle untouched.
        Puzzle verifier = new Puzzle(source.difficulty, source.firstLayer, source.attemptedLayers,
                Arrays.copyOf(source.values, source.values.length),
                Arrays.copyOf(source.targets, source.targets.length), Arrays.copyOf(source.flags, source.flags.length),
                source.links, 0, 0);
        for (int index = history.size() - 1; index >= 0; index--) {
            ScrambleMove move = history.get(index);
            int inverse = -move.direction;
            if (!verifier.canMove(move.node, inverse)) return false;
            verifier.applyMoveUnchecked(move.node, inverse);
        }
        return verifier.isSolved();
    }

    private static int nodeCount(int finalLayer, int attemptedLayers) {
        // One node is added per 10 layers (up to 7) and one per 24 extra attempted layers (up to
        // 2), capped at 12. Example: layer 100 with 30 attempted gives 3+7+1 = 11.
        int base = 3 + Math.min(7, Math.max(0, finalLayer - 1) / 10);
        int batchBonus = Math.min(2, Math.max(0, attemptedLayers - 1) / 24);
        return Math.min(12, base + batchBonus);
    }

    private static int linkCount(int finalLayer, int nodeCount) {
        // None below layer 10, one more per 10 layers, at most nodeCount+1. Example: layer 100
        // with 11 nodes gives 1+90/10 = 10.
        if (finalLayer < 10) return 0;
        return Math.min(nodeCount + 1, 1 + (finalLayer - 10) / 10);
    }

    private static int lockedCount(int finalLayer, int nodeCount) {
        // From layer 46, one more per 18 layers, capped at a third of the nodes. Example: layer
        // 100 with 11 nodes gives min(3, 1+54/18=4) = 3.
        if (finalLayer < 46) return 0;
        return Math.min(Math.max(1, nodeCount / 3), 1 + (finalLayer - 46) / 18);
    }

    private static int unstableCount(int finalLayer, int nodeCount) {
        // From layer 55, one more per 24 layers. Example: layer 100 with 11 nodes gives min(3,
        // 1+45/24) = 2.
        if (finalLayer < 55) return 0;
        return Math.min(Math.max(1, nodeCount / 3), 1 + (finalLayer - 55) / 24);
    }

    private static int hiddenCount(int finalLayer, int nodeCount) {
        // Only above layer 72. Example: layer 100 gives 1+27/36 = 1.
        if (finalLayer <= 72) return 0;
        return Math.min(Math.max(1, nodeCount / 3), 1 + (finalLayer - 73) / 36);
    }

    private static int scrambleMoves(int finalLayer, int attemptedLayers) {
        // Example: layer 100 with 30 attempted gives 2+min(22, 99/5=19) = 21, plus min(10, 29/8=3)
        // = 3, for 24 moves.
        int layerMoves = 2 + Math.min(22, Math.max(0, finalLayer - 1) / 5);
        int batchMoves = Math.min(10, Math.max(0, attemptedLayers - 1) / 8);
        return layerMoves + batchMoves;
    }

    private static int moveLimit(int finalLayer, int scrambleMoves, int nodeCount) {
        // Above layer 72 only. Pressure grows by one per 6 layers and never exceeds the scramble
        // count, with a floor of 42. Example: layer 100, 24 scramble moves and 11 nodes give
        // 96+22-4 = 114.
        if (finalLayer <= 72) return 0;
        int pressure = Math.min(scrambleMoves, Math.max(0, finalLayer - 73) / 6);
        return Math.max(42, scrambleMoves * 4 + nodeCount * 2 - pressure);
    }

    private static int instabilityInterval(int finalLayer, int unstableCount) {
        // Starts at 10 from layer 55 and drops by one per 12 layers, never below 4. Example: layer
        // 100 gives 10-45/12 = 7.
        if (unstableCount == 0) return 0;
        return Math.max(4, 10 - Math.max(0, finalLayer - 55) / 12);
    }

    /**
     * Locked nodes are linked first, so the list may already reach or pass wanted before any
     * random links. Random pairs that repeat, point to one node or join two locked nodes are
     * skipped, and the attempt cap ends the loop on small boards.
     */
    private static List<Link> generateLinks(RandomSource random, int nodeCount, int wanted, Set<Integer> locked) {
        List<Link> links = new ArrayList<>();
        Set<Long> used = new HashSet<>();
        List<Integer> unlocked = new ArrayList<>();
        for (int i = 0; i < nodeCount; i++) {
            if (!locked.contains(i)) unlocked.add(i);
        }
        // Every locked node is linked to a movable one so it can still change indirectly.
        for (int lockedNode : locked) {
            if (unlocked.isEmpty()) break;
            int other = unlocked.get(random.m_188503_(unlocked.size()));
            addLink(links, used, lockedNode, other, random.m_188499_() ? 1 : -1);
        }
        int attempts = 0;
        while (links.size() < wanted && attempts++ < wanted * 30 + 30) {
            int first = random.m_188503_(nodeCount);
            int second = random.m_188503_(nodeCount);
            if (first == second || (locked.contains(first) && locked.contains(second))) continue;
            addLink(links, used, first, second, random.m_188499_() ? 1 : -1);
        }
        return links;
    }

    private static void addLink(List<Link> links, Set<Long> used, int first, int second, int polarity) {
        int low = Math.min(first, second);
        int high = Math.max(first, second);
        // Packs the lower index into the high 32 bits, so (1,4) and (4,1) give the same key and a
        // pair is linked at most once.
        long key = (((long) low) << 32) | (high & 0xffffffffL);
        if (used.add(key)) {
            links.add(new Link(low, high, polarity < 0 ? -1 : 1));
        }
    }

    private static List<Integer> shuffledIndices(RandomSource random, int size) {
        List<Integer> values = new ArrayList<>(size);
        for (int i = 0; i < size; i++) values.add(i);
        // Fisher–Yates shuffle: each swap picks from positions 0..i, giving a random permutation
        // of 0..size-1.
        for (int i = values.size() - 1; i > 0; i--) {
            int swap = random.m_188503_(i + 1);
            int value = values.get(i);
            values.set(i, values.get(swap));
            values.set(swap, value);
        }
        return values;
    }
}
