/*
 * Builds a randomized square-grid route puzzle for learning a spell or cultivation method, then
 * checks that the route it was built around can actually be completed under its own rules. create
 * calls createCandidate up to 24 times with different derived seeds. Each candidate walks a
 * self-avoiding winding path, seals some off-path cells, places mechanism nodes on path positions
 * claimed through one shared occupied set, balances the path's strength, and sets step and
 * stability budgets. hasGuaranteedRoute replays the generated path with a GuaranteedRouteState;
 * the first candidate that passes is returned. If none pass, guaranteedFallback strips the first
 * candidate down to a simpler layout built around its route.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.SpiritRoots;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.util.Mth;

/**
 * Cells are addressed row-major, so a cell's index is row * width + column; every config built
 * here has equal width and height. minimumStrength and maximumStrength bound the strength the
 * replay must end with, and strictOrder makes required element nodes count only when met in their
 * order values.
 */
public record LingqiTrajectoryConfig(
        int width,
        int height,
        int startIndex,
        int finalCoreIndex,
        List<Node> nodes,
        List<Integer> requiredNodes,
        List<Integer> coreNodes,
        List<String> requiredElements,
        int idealSteps,
        int maximumSteps,
        int startingStability,
        int startingStrength,
        int minimumStrength,
        int maximumStrength,
        boolean strictOrder,
        String realm,
        List<DirectedEdge> directionalEdges,
        Set<Edge> collapsingEdges,
        List<TimedRequirement> timedRequirements,
        List<MovingHazard> movingHazards,
        List<LinkedPair> linkedPairs,
        List<SwitchGate> switchGates,
        BranchDefinition branch) {

    /**
     * In the replay, only some of these types change state when entered. START, NORMAL, SPLIT,
     * ROTATING, GATE and QI_CHANNEL have no activation effect of their own. ROTATING, GATE and
     * QI_CHANNEL are checked on movement instead, and SPLIT triggers the branch side trips.
     */
    public enum NodeType {
        NORMAL, START, CORE, SUB_CORE, BLOCKED, ELEMENT, GATHER, DRAIN, STABILIZE,
        SPLIT, REVERSE, UNSTABLE, CONVERTER, QI_CHANNEL, TIMED, TIMED_TARGET,
        ROTATING, LINKED, SWITCH, GATE, FALSE_CORE
    }

    public enum QiType {
        NORMAL, FIRE, WATER, THUNDER, YIN, YANG;

        /**
         * Normalizes the raw element through SpiritRoots, then maps it to a qi type; two different
         * element strings both map to WATER, and any element not matched here gives NORMAL.
         */
        public static QiType fromElement(String rawElement) {
            String element = SpiritRoots.normalizeElement(rawElement);
            if ("火".equals(element)) {
                return FIRE;
            }
            if ("水".equals(element) || "冰".equals(element)) {
                return WATER;
            }
            if ("雷".equals(element)) {
                return THUNDER;
            }
            if ("阴".equals(element)) {
                return YIN;
            }
            if ("阳".equals(element)) {
                return YANG;
            }
            return NORMAL;
        }
    }

    /**
     * Field meaning depends on the type. order is the strict-order rank of a required element node
     * and -1 otherwise. amount is the strength change for GATHER and DRAIN, the stability change
     * for STABILIZE, UNSTABLE and REVERSE, and the move limit for TIMED. group pairs SWITCH with
     * GATE and TIMED with TIMED_TARGET. rotation is the starting facing of a ROTATING node.
     */
    public record Node(
            NodeType type,
            String element,
            int order,
            boolean required,
            QiType qiType,
            int amount,
            int group,
            int rotation) {
        private static Node normal() {
            return simple(NodeType.NORMAL);
        }

        /**
         * Plain nodes carry no element, order -1, group -1 and zero amount, so no order, timer or
         * gate rule ever matches them.
         */
        private static Node simple(NodeType type) {
            return new Node(type, "", -1, false, QiType.NORMAL, 0, -1, 0);
        }
    }

    public record Edge(int first, int second) {
        /**
         * Sorting the endpoints makes Edge(7, 3) equal Edge(3, 7). This lets collapsingEdges and
         * directionalRule match an edge regardless of which way it is walked.
         */
        public Edge {
            if (first > second) {
                int swap = first;
                first = second;
                second = swap;
            }
        }
    }

    /**
     * Immutable copies make the record immutable. List.copyOf and Set.copyOf throw on null lists
     * or null elements. branch is not copied and may be null when the puzzle has no split.
     */
    public LingqiTrajectoryConfig {
        nodes = List.copyOf(nodes);
        requiredNodes = List.copyOf(requiredNodes);
        coreNodes = List.copyOf(coreNodes);
        requiredElements = List.copyOf(requiredElements);
        directionalEdges = List.copyOf(directionalEdges);
        collapsingEdges = Set.copyOf(collapsingEdges);
        timedRequirements = List.copyOf(timedRequirements);
        movingHazards = List.copyOf(movingHazards);
        linkedPairs = List.copyOf(linkedPairs);
        switchGates = List.copyOf(switchGates);
    }

    public Node node(int index) {
        return nodes.get(index);
    }

    /**
     * Only width is used to split an index, so row and column stay consistent as long as the grid
     * is square.
     */
    public int column(int index) {
        return index % width;
    }

    public int row(int index) {
        return index / width;
    }

    /**
     * Manhattan distance of exactly one. With width 5, cells 4 (column 4, row 0) and 5 (column 0,
     * row 1) are at distance 5, so wrapping across a row edge never counts as adjacent.
     */
    public boolean adjacent(int first, int second) {
        return java.lang.Math.abs(column(first) - column(second))
                + java.lang.Math.abs(row(first) - row(second)) == 1;
    }

    public Edge edge(int first, int second) {
        return new Edge(first, second);
    }

    /**
     * Looks up the rule through the undirected Edge, so the caller gets the rule whichever way it
     * is moving and can compare from and to itself. The scan is linear, and null means the edge is
     * unconstrained.
     */
    public DirectedEdge directionalRule(int first, int second) {
        Edge edge = edge(first, second);
        for (DirectedEdge rule : directionalEdges) {
            if (rule.edge().equals(edge)) {
                return rule;
            }
        }
        return null;
    }

    /**
     * Divisor that turns required learning points into a pressure value in pointDifficulty.
     */
    private static final int BASE_LEARNING_POINTS = 5000;
    private static final int MAX_GENERATION_ATTEMPTS = 24;
    /**
     * Multiplied by the attempt number and added to the caller's seed, so attempt 0 uses the seed
     * unchanged and each retry gets a different deterministic seed.
     */
    private static final long RETRY_SEED_STEP = -7_046_029_254_386_353_131L;

    public static LingqiTrajectoryConfig create(
            String learningType,
            String targetId,
            int requiredPoints,
            float defaultDifficulty,
            float talent,
            boolean assisted,
            long seed) {
        // The first candidate is kept so that the fallback always simplifies the attempt-0 layout.
        // For a given seed, the result therefore stays the same even when every attempt fails.
        GeneratedPuzzle firstCandidate = null;
        for (int attempt = 0; attempt < MAX_GENERATION_ATTEMPTS; attempt++) {
            GeneratedPuzzle candidate = createCandidate(
                    learningType,
                    targetId,
                    requiredPoints,
                    defaultDifficulty,
                    talent,
                    assisted,
                    seed + RETRY_SEED_STEP * attempt);
            if (firstCandidate == null) {
                firstCandidate = candidate;
            }
            // A candidate is accepted only if replaying its own generation path satisfies every
            // rule, including step, stability, strength, timer and element counts.
            if (hasGuaranteedRoute(candidate.config(), candidate.route())) {
                return candidate.config();
            }
        }
        // Reached only after all attempts fail. firstCandidate is set on the first iteration, so
        // it is never null here.
        return guaranteedFallback(firstCandidate.config(), firstCandidate.route());
    }

    private static GeneratedPuzzle createCandidate(
            String learningType,
            String targetId,
            int requiredPoints,
            float defaultDifficulty,
            float talent,
            boolean assisted,
            long seed) {
        // Null type or target become empty strings so the equality checks, map lookup and hashCode
        // calls below cannot fail on null.
        String safeType = learningType == null ? "" : learningType;
        String safeTarget = targetId == null ? "" : targetId;
        Target target = resolveTarget(safeType, safeTarget);
        int realmRank = Mth.m_14045_(CultivationLevels.getRealmIndex(target.level()), 1, 6);
        int pointDifficulty = pointDifficulty(requiredPoints, defaultDifficulty, talent);
        // Difficulty is the point difficulty capped for early realms, minus one when assisted, and
        // never below -1. For example, rank 1 with point difficulty 3 is capped to 1, then becomes
        // 0 when assisted.
        int difficulty = Math.max(-1, earlyRealmDifficulty(realmRank, pointDifficulty) - (assisted ? 1 : 0));

        // Only spells whose id has an entry in SPELL_TEMPLATES use fixed sizes and step counts;
        // every other target uses realm-based defaults.
        Template template = "spell".equals(safeType) ? SPELL_TEMPLATES.get(safeTarget) : null;
        // Negative difficulty adds nothing. Each difficulty level adds two steps, and difficulty 3
        // or more also grows the grid by one: difficulty 3 gives 6 extra steps and a size bonus of
        // 1.
        int difficultyExtraSteps = Math.max(0, difficulty) * 2;
        int difficultySizeBonus = difficulty >= 3 ? 1 : 0;
        // Without a template, size is 4 + realmRank, so rank 3 gives 7, or 8 with the difficulty
        // bonus. The result then goes through Mth.m_14045_ with 5 and 9.
        int size = template == null ? 4 + realmRank : template.size();
        size = Mth.m_14045_(size + difficultySizeBonus, 5, 9);
        int numNodes = size * size;
        int baseSteps = template == null ? baseIdealSteps(realmRank) : template.idealSteps();
        // Worked case at rank 3, no template, difficulty 3, size 8: base 25 plus 6 extra gives 31,
        // passed with bounds size + 2 = 10 and 64 - 3 = 61.
        int idealSteps = Mth.m_14045_(baseSteps + difficultyExtraSteps, size + 2, numNodes - 3);
        // Maximum starts at base + 3, or + 5 from rank 4, then gains the extra steps minus up to
        // 2. Continuing the rank 3 case: 28 + 6 - 2 = 32, with lower bound idealSteps + 1 = 32.
        int baseMax = template == null ? baseSteps + (realmRank >= 4 ? 5 : 3) : template.maximumSteps();
        int maximumSteps = Mth.m_14045_(baseMax + difficultyExtraSteps - Math.min(2, Math.max(0, difficulty)),
                idealSteps + 1, numNodes - 1);

        // Mixing the target and type hashes into the seed gives different layouts for different
        // targets under the same seed; the type hash is shifted into the upper 32 bits.
        Random random = new Random(seed ^ safeTarget.hashCode() ^ ((long) safeType.hashCode() << 32));
        // The path holds idealSteps + 1 cells, so its ends become the start and the final core.
        // idealSteps here is still the value before the repair allowances added further down.
        List<Integer> solutionPath = randomWindingPath(size, idealSteps, random);
        int start = GameApi.getFirst(solutionPath);
        int finalCore = GameApi.getLast(solutionPath);

        // Node is an immutable record, so sharing one NORMAL instance through nCopies is harmless;
        // every later change replaces a slot with nodes.set.
        List<Node> nodes = new ArrayList<>(Collections.nCopies(numNodes, Node.normal()));
        Set<Integer> solution = Set.copyOf(solutionPath);
        // Sealing happens before anything else and only touches off-path cells, so the solution
        // path stays walkable and later off-route placements only find still-NORMAL cells.
        addSealedNodes(nodes, solution, realmRank, pointDifficulty, random);
        // This set holds positions along solutionPath, not grid indices. Reserving the first and
        // last positions keeps every placement helper off the start and final core. Because all
        // helpers claim from this one set, the call order below decides which mechanism gets its
        // preferred position.
        Set<Integer> reservedPathNodes = new HashSet<>();
        reservedPathNodes.add(0);
        reservedPathNodes.add(solutionPath.size() - 1);
        List<Integer> coreNodes = new ArrayList<>();
        List<DirectedEdge> directionalEdges = new ArrayList<>();
        Set<Edge> collapsingEdges = new HashSet<>();
        List<TimedRequirement> timedRequirements = new ArrayList<>();
        List<MovingHazard> movingHazards = new ArrayList<>();
        List<LinkedPair> linkedPairs = new ArrayList<>();
        List<SwitchGate> switchGates = new ArrayList<>();
        List<QiType> qiTypes = advancedQiTypes(target.elements(), seed);
        addQiConversionSystems(nodes, solutionPath, reservedPathNodes, realmRank, qiTypes);
        // Returns a BranchDefinition only from rank 4. At rank 3 it instead turns up to two path
        // cells into sub-cores, and below rank 3 it adds nothing.
        BranchDefinition branch = addCoreStructure(nodes, solutionPath, reservedPathNodes, realmRank, coreNodes);
        addTimedSystem(nodes, solutionPath, reservedPathNodes, realmRank, timedRequirements);
        addSwitchGate(nodes, solutionPath, reservedPathNodes, realmRank, switchGates);
        addRotatingNodes(nodes, solutionPath, reservedPathNodes, realmRank, random);
        addLinkedChoice(nodes, solutionPath, solution, reservedPathNodes, realmRank, linkedPairs, random);
        // Each two levels of positive difficulty add one more required element.
        int talentElementOffset = Math.max(0, difficulty) / 2;
        // No required elements when the target has none. Otherwise, for example, rank 2 with one
        // element and difficulty 2 gives max(3, 1) + 1 = 4, and repeatElements repeats that single
        // element four times.
        int requiredElementCount = target.elements().isEmpty()
                ? 0
                : template == null
                ? elementCount(realmRank, target.elements().size()) + talentElementOffset
                : template.requiredElementCount() + talentElementOffset;
        List<String> authoredElements = repeatElements(target.elements(), requiredElementCount);
        // Fewer nodes than requested can be placed if no free path positions remain, so
        // requiredElements is read back from the nodes actually placed.
        List<Integer> requiredNodes = addRequiredElements(nodes, solutionPath, reservedPathNodes, authoredElements);
        List<String> requiredElements = requiredNodes.stream()
                .map(index -> nodes.get(index).element())
                .toList();
        int[] strengthRange = strengthRange(realmRank);
        // Enough 20-point gathers to reach the minimum strength after drains of 15 each. At rank
        // 5: (70 - 20 + 30) / 20 = 4 gathers. At rank 3: (60 - 20 + 15) / 20 = 2.75, rounded up to
        // 3. At rank 1 the result is 0.
        int startingStrength = 20;
        int drainCount = realmRank >= 5 ? 2 : realmRank >= 3 ? 1 : 0;
        int targetGather = strengthRange[0];
        int requiredGather = java.lang.Math.max(0,
                (int) java.lang.Math.ceil((targetGather - startingStrength + drainCount * 15) / 20.0));
        // Gathers and drains are marked required so the replay must pass over them; the stabilize
        // and unstable nodes below are placed on the path but not required.
        addPathNodes(nodes, solutionPath, reservedPathNodes, NodeType.GATHER, requiredGather, QiType.NORMAL, 20, -1,
                random, true);
        addPathNodes(nodes, solutionPath, reservedPathNodes, NodeType.DRAIN, drainCount, QiType.NORMAL, 15, -1, random,
                true);
        // Stabilizers start at rank 2 with 1 + realmRank / 3: rank 2 gives 1, rank 3 gives 2, and
        // rank 6 gives 3.
        addPathNodes(nodes, solutionPath, reservedPathNodes, NodeType.STABILIZE, realmRank >= 2 ? 1 + realmRank / 3 : 0,
                QiType.NORMAL, 15, -1, random, false);
        // Unstable nodes start at rank 3 with min(4, realmRank - 1 + difficulty); rank 3 at
        // difficulty 0 gets 2, each costing 15 stability.
        addPathNodes(nodes, solutionPath, reservedPathNodes, NodeType.UNSTABLE,
                realmRank >= 3 ? java.lang.Math.min(4, realmRank - 1 + Math.max(0, difficulty)) : 0, QiType.NORMAL, 15, -1, random, false);
        // Reverse nodes start at rank 3, one more from rank 5, and each costs 10 stability.
        addReverseNodes(nodes, solutionPath, reservedPathNodes, realmRank >= 3 ? 1 + (realmRank >= 5 ? 1 : 0) : 0, 10, random);
        // Runs after every gather and drain is placed, because the strength along the path depends
        // on their order (drains stop at zero).
        balancePathStrength(nodes, solutionPath, startingStrength, strengthRange[0], strengthRange[1]);

        // Both rule sets are built from consecutive path cells, so each directed edge points the
        // way the route already travels.
        addDirectionalEdges(solutionPath, realmRank, directionalEdges);
        addCollapsingEdges(solutionPath, realmRank, collapsingEdges);
        addOptionalNodes(nodes, solution, realmRank, target.elements(), random);
        // Rewrites required element nodes to cycle through the target's elements in order, and
        // relabels off-route element nodes. That is why requiredElements is recomputed right
        // after.
        normalizeElementNodes(nodes, requiredNodes, target.elements());
        requiredElements = requiredNodes.stream().map(index -> nodes.get(index).element()).toList();
        // False cores and hazards are placed last among the off-route features and only on cells
        // still NORMAL, so they never replace optional nodes.
        addFalseCores(nodes, solution, realmRank, random);
        addMovingHazards(nodes, solutionPath, realmRank, movingHazards, random);

        // Start and final core are set last. Their path positions were reserved, so only the
        // initial NORMAL or sealed states are replaced here.
        nodes.set(start, Node.simple(NodeType.START));
        nodes.set(finalCore, Node.simple(NodeType.CORE));
        // The final core is appended after any sub-cores, so sub-cores come first in coreNodes.
        coreNodes.add(finalCore);
        // Allowances match extra replay moves: the branch side trips cost 2 steps, each rotating
        // node may need up to 3 waiting steps, and each hazard adds 2 to the maximum only. At rank
        // 6 with a branch and two rotating nodes, idealSteps grows by 2 + 6 = 8.
        int branchRepairAllowance = branch == null ? 0 : 2;
        int rotatingRepairAllowance = (int) nodes.stream()
                .filter(node -> node.type() == NodeType.ROTATING)
                .count() * 3;
        int hazardRepairAllowance = movingHazards.size() * 2;
        idealSteps += branchRepairAllowance + rotatingRepairAllowance;
        // Lower difficulty keeps a larger guaranteed gap between ideal and maximum steps: 3 moves
        // below difficulty 1, 2 up to difficulty 2, and 1 from difficulty 3.
        int solvableSlack = difficulty >= 3 ? 1 : difficulty >= 1 ? 2 : 3;
        maximumSteps = Math.max(idealSteps + solvableSlack, maximumSteps
                + branchRepairAllowance + rotatingRepairAllowance + hazardRepairAllowance);
        // Stability starts at the larger of 100 - 3 per difficulty and the route's fixed losses
        // plus 20, then passes through Mth.m_14045_ with 85 and 100. Example: difficulty 3 gives
        // 91; two unstable nodes and one reverse lose 40, giving 60; so 91 is used.
        int mandatoryStabilityLoss = unavoidableStabilityLoss(nodes, solutionPath);
        int authoredStability = 100 - Math.max(0, difficulty) * 3;
        int startingStability = Mth.m_14045_(Math.max(authoredStability, mandatoryStabilityLoss + 20), 85, 100);

        // strictOrder is enabled from rank 2, and also for the "wulei_zhengfa" target at any rank.
        LingqiTrajectoryConfig config = new LingqiTrajectoryConfig(
                size,
                size,
                start,
                finalCore,
                nodes,
                requiredNodes,
                coreNodes,
                requiredElements,
                idealSteps,
                maximumSteps,
                startingStability,
                startingStrength,
                strengthRange[0],
                strengthRange[1],
                realmRank >= 2 || "wulei_zhengfa".equals(safeTarget),
                target.realm(),
                directionalEdges,
                collapsingEdges,
                timedRequirements,
                movingHazards,
                linkedPairs,
                switchGates,
                branch);
        // The solution path goes back with the config so create can replay it and
        // guaranteedFallback can rebuild around it.
        return new GeneratedPuzzle(config, solutionPath);
    }

    private record Target(String level, String realm, List<String> elements) {
    }

    private record Template(
            int size,
            int idealSteps,
            int maximumSteps,
            int requiredElementCount) {
    }

    /**
     * Keyed by spell id; each entry gives grid size, ideal steps, maximum steps and required
     * element count, which override the realm-based defaults in createCandidate.
     */
    private static final Map<String, Template> SPELL_TEMPLATES = Map.of(
            "fireball", new Template(5, 10, 13, 1),
            "yinlei_jue", new Template(5, 12, 15, 1),
            "wulei_zhengfa", new Template(6, 22, 27, 5));

    private record GeneratedPuzzle(LingqiTrajectoryConfig config, List<Integer> route) {
        /**
         * The route is copied so later changes to the generator's list cannot affect the replay.
         */
        private GeneratedPuzzle {
            route = List.copyOf(route);
        }
    }

    /**
     * Mutable replay state for one hasGuaranteedRoute run. steps counts every move, including
     * rotating waits and branch side trips. expectedOrder is the next strict element order.
     * mustTurn is set by REVERSE and consumed by the next move. timerDeadlines maps a timer group
     * to its last allowed step.
     */
    private static final class GuaranteedRouteState {
        private final Set<Integer> activatedNodes = new HashSet<>();
        private final Set<Integer> activatedCores = new HashSet<>();
        private final Set<Integer> disabledLinkedNodes = new HashSet<>();
        private final Set<Integer> openedGateGroups = new HashSet<>();
        private final Set<Integer> completedTimers = new HashSet<>();
        private final Map<Integer, Integer> timerDeadlines = new HashMap<>();
        private final Map<String, Integer> elementActivations = new HashMap<>();
        private int steps;
        private int stability;
        private int strength;
        private int expectedOrder;
        private boolean mustTurn;
        private boolean branchComplete;
        private QiType qiType = QiType.NORMAL;

        /**
         * Starts from the config's stability and strength; with no branch, the branch requirement
         * counts as already met.
         */
        private GuaranteedRouteState(LingqiTrajectoryConfig config) {
            this.stability = config.startingStability();
            this.strength = config.startingStrength();
            this.branchComplete = config.branch() == null;
        }
    }

    private static boolean hasGuaranteedRoute(LingqiTrajectoryConfig config, List<Integer> route) {
        // Structural checks come first: the route must run from the start to the final core, visit
        // no cell twice, and move only between orthogonal neighbours.
        if (route == null || route.size() < 2
                || GameApi.getFirst(route) != config.startIndex()
                || GameApi.getLast(route) != config.finalCoreIndex()) {
            return false;
        }
        Set<Integer> routeNodes = new HashSet<>(route);
        if (routeNodes.size() != route.size()) {
            return false;
        }
        for (int i = 1; i < route.size(); i++) {
            if (!config.adjacent(route.get(i - 1), route.get(i))) {
                return false;
            }
        }
        // The replay does not simulate hazard movement, so any hazard whose path touches a route
        // cell or a branch core rejects the candidate.
        Set<Integer> protectedNodes = new HashSet<>(routeNodes);
        if (config.branch() != null) {
            protectedNodes.add(config.branch().leftCore());
            protectedNodes.add(config.branch().rightCore());
        }
        for (MovingHazard hazard : config.movingHazards()) {
            for (int pathNode : hazard.path()) {
                if (protectedNodes.contains(pathNode)) {
                    return false;
                }
            }
        }

        GuaranteedRouteState state = new GuaranteedRouteState(config);
        // The start cell counts as activated but gets no activation effect.
        state.activatedNodes.add(config.startIndex());
        int previousDx = 0;
        int previousDy = 0;
        for (int i = 1; i < route.size(); i++) {
            int previous = route.get(i - 1);
            int current = route.get(i);
            Node previousNode = config.node(previous);
            // Leaving a rotating node needs its current facing to point at the next cell. Each
            // failed check spends a waiting step, up to three waits. Since the facing turns once
            // per step, four checks cover all four directions. Waiting steps can cost stability
            // and break timer deadlines.
            if (previousNode.type() == NodeType.ROTATING) {
                int waits = 0;
                while (!rotatingExitMatches(config, previousNode, previous, current, state.steps)) {
                    if (waits++ >= 3 || !advanceGuaranteedClock(config, state) || !deadlinesValid(state)) {
                        return false;
                    }
                }
            }
            // A rule on this edge must match the direction of travel exactly; an undirected edge
            // with no rule passes.
            DirectedEdge directional = config.directionalRule(previous, current);
            if (directional != null && (directional.from() != previous || directional.to() != current)) {
                return false;
            }
            Node node = config.node(current);
            if (node.type() == NodeType.BLOCKED || node.type() == NodeType.FALSE_CORE
                    || state.disabledLinkedNodes.contains(current)) {
                return false;
            }
            // A gate is passable only after the route has entered a SWITCH of the same group.
            if (node.type() == NodeType.GATE && !state.openedGateGroups.contains(node.group())) {
                return false;
            }
            // A channel accepts only the qi type most recently set by a CONVERTER; qi starts as
            // NORMAL.
            if (node.type() == NodeType.QI_CHANNEL && node.qiType() != state.qiType) {
                return false;
            }
            int dx = config.column(current) - config.column(previous);
            int dy = config.row(current) - config.row(previous);
            // After a REVERSE node, the next move must differ from the move that entered it; a
            // repeated direction fails.
            if (state.mustTurn && dx == previousDx && dy == previousDy) {
                return false;
            }
            state.mustTurn = false;
            // The clock advances before activation, so a TIMED node's deadline is counted from the
            // step that reached it.
            if (!advanceGuaranteedClock(config, state) || !activateGuaranteedNode(config, state, node, current)) {
                return false;
            }
            previousDx = dx;
            previousDy = dy;
            BranchDefinition branch = config.branch();
            // On first reaching the split, both sub-cores are visited as side trips. The direction
            // memory is then cleared, so the next move is not compared against the side trips.
            if (branch != null && current == branch.splitNode() && !state.branchComplete) {
                if (!activateGuaranteedBranches(config, state, branch, routeNodes)) {
                    return false;
                }
                previousDx = 0;
                previousDy = 0;
            }
            // Deadlines and stability are checked after every move, so a timer that expires
            // between its trigger and target fails the replay right away.
            if (!deadlinesValid(state) || state.stability <= 0) {
                return false;
            }
        }
        // End conditions: every listed required node and core activated, every timer completed,
        // the branch done, and strength inside the configured range.
        if (!state.activatedNodes.containsAll(config.requiredNodes())
                || !state.activatedCores.containsAll(config.coreNodes())
                || state.completedTimers.size() < config.timedRequirements().size()
                || !state.branchComplete || state.strength < config.minimumStrength()
                || state.strength > config.maximumStrength()) {
            return false;
        }
        // Also catches cells flagged required but not in requiredNodes, such as converters, gates
        // and sub-cores.
        for (int index = 0; index < config.nodes().size(); index++) {
            if (config.node(index).required() && !state.activatedNodes.contains(index)) {
                return false;
            }
        }
        // Counts per element must match exactly. Going over was already rejected during
        // activation, so this catches elements visited too few times.
        Map<String, Integer> requiredCounts = new HashMap<>();
        for (String element : config.requiredElements()) {
            requiredCounts.merge(element, 1, Integer::sum);
        }
        for (Map.Entry<String, Integer> requirement : requiredCounts.entrySet()) {
            if (state.elementActivations.getOrDefault(requirement.getKey(), 0) != requirement.getValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Facing is (rotation + steps) mod 4: 0 exits up (row - 1), 1 right, 2 down, 3 left. Example:
     * rotation 2 at step 5 gives 7 mod 4 = 3, so only a move to the left matches.
     */
    private static boolean rotatingExitMatches(
            LingqiTrajectoryConfig config,
            Node node,
            int current,
            int destination,
            int steps) {
        int direction = Math.floorMod(node.rotation() + steps, 4);
        int dx = config.column(destination) - config.column(current);
        int dy = config.row(destination) - config.row(current);
        return switch (direction) {
            case 0 -> dx == 0 && dy == -1;
            case 1 -> dx == 1 && dy == 0;
            case 2 -> dx == 0 && dy == 1;
            default -> dx == -1 && dy == 0;
        };
    }

    /**
     * Each move past idealSteps costs 7 stability. With idealSteps 20, reaching step 22 has cost
     * 14. Exceeding maximumSteps or running out of stability ends the replay.
     */
    private static boolean advanceGuaranteedClock(LingqiTrajectoryConfig config, GuaranteedRouteState state) {
        state.steps++;
        if (state.steps > config.idealSteps()) {
            state.stability -= 7;
        }
        return state.steps <= config.maximumSteps() && state.stability > 0;
    }

    private static boolean deadlinesValid(GuaranteedRouteState state) {
        for (int deadline : state.timerDeadlines.values()) {
            if (state.steps > deadline) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies the entered cell's effect to the replay state and fails when a rule is broken or
     * stability is no longer positive.
     */
    private static boolean activateGuaranteedNode(
            LingqiTrajectoryConfig config,
            GuaranteedRouteState state,
            Node node,
            int index) {
        state.activatedNodes.add(index);
        switch (node.type()) {
            case CORE, SUB_CORE -> state.activatedCores.add(index);
            case ELEMENT -> {
                // Entering more element nodes of one element than requiredElements lists fails, so
                // an optional node of a required element uses up a slot. Under strict order,
                // required element nodes must also appear in order 0, 1, 2 and so on.
                int activations = state.elementActivations.merge(node.element(), 1, Integer::sum);
                int required = 0;
                for (String element : config.requiredElements()) {
                    if (element.equals(node.element())) {
                        required++;
                    }
                }
                if (activations > required) {
                    return false;
                }
                if (node.required() && config.strictOrder()) {
                    if (node.order() != state.expectedOrder) {
                        return false;
                    }
                    state.expectedOrder++;
                }
            }
            // Strength changes here match pathStrength, which generation uses to balance the
            // route; the gather sum goes through Mth.m_14045_ with 0 and 150.
            case GATHER -> state.strength = Mth.m_14045_(state.strength + node.amount(), 0, 150);
            case DRAIN -> state.strength = Math.max(0, state.strength - node.amount());
            // Stabilizing is bounded by the starting stability as its upper argument, so it can
            // restore lost stability but not raise it past the start.
            case STABILIZE -> state.stability = Mth.m_14045_(
                    state.stability + node.amount(), 0, config.startingStability());
            case UNSTABLE -> state.stability -= node.amount();
            case REVERSE -> {
                state.stability -= Math.max(0, node.amount());
                state.mustTurn = true;
            }
            case CONVERTER -> state.qiType = node.qiType();
            // Triggering sets the deadline at the current step plus the node's move limit;
            // triggering the same group again restarts it and clears any completion.
            case TIMED -> {
                state.timerDeadlines.put(node.group(), state.steps + node.amount());
                state.completedTimers.remove(node.group());
            }
            // The target counts only while its group's timer is running and not expired;
            // completing it removes the deadline so later steps cannot break it.
            case TIMED_TARGET -> {
                Integer deadline = state.timerDeadlines.get(node.group());
                if (deadline == null || state.steps > deadline) {
                    return false;
                }
                state.completedTimers.add(node.group());
                state.timerDeadlines.remove(node.group());
            }
            case BLOCKED, FALSE_CORE -> {
                return false;
            }
            // Entering a linked node disables its partner, so a later move onto that partner
            // fails.
            case LINKED -> {
                for (LinkedPair pair : config.linkedPairs()) {
                    if (pair.first() == index || pair.second() == index) {
                        state.disabledLinkedNodes.add(pair.other(index));
                    }
                }
            }
            case SWITCH -> state.openedGateGroups.add(node.group());
            default -> {
            }
        }
        return state.stability > 0;
    }

    /**
     * Both sub-cores must be off the route and orthogonal neighbours of the split. Each visit
     * advances the clock, which is why createCandidate adds 2 to the step budget when a branch
     * exists.
     */
    private static boolean activateGuaranteedBranches(
            LingqiTrajectoryConfig config,
            GuaranteedRouteState state,
            BranchDefinition branch,
            Set<Integer> routeNodes) {
        if (routeNodes.contains(branch.leftCore()) || routeNodes.contains(branch.rightCore())
                || !config.adjacent(branch.splitNode(), branch.leftCore())
                || !config.adjacent(branch.splitNode(), branch.rightCore())) {
            return false;
        }
        for (int core : List.of(branch.leftCore(), branch.rightCore())) {
            Node node = config.node(core);
            if (node.type() != NodeType.SUB_CORE || !advanceGuaranteedClock(config, state)) {
                return false;
            }
            state.activatedNodes.add(core);
            state.activatedCores.add(core);
            if (!deadlinesValid(state)) {
                return false;
            }
        }
        state.branchComplete = true;
        return true;
    }

    /**
     * Simplifies a failed layout around its own route. On the route only element, gather, drain
     * and stabilize nodes survive; off-route required cells and sub-cores become normal. Edge
     * rules, timers, hazards, linked pairs, gates and the branch are all dropped, and stability
     * resets to 100. Sealed cells and false cores off the route remain.
     */
    private static LingqiTrajectoryConfig guaranteedFallback(LingqiTrajectoryConfig original, List<Integer> route) {
        List<Node> nodes = new ArrayList<>(original.nodes());
        Set<Integer> routeNodes = Set.copyOf(route);
        for (int index = 0; index < nodes.size(); index++) {
            Node node = nodes.get(index);
            if (!routeNodes.contains(index)) {
                if (node.required() || node.type() == NodeType.SUB_CORE) {
                    nodes.set(index, Node.normal());
                }
                continue;
            }
            if (node.type() != NodeType.ELEMENT && node.type() != NodeType.GATHER
                    && node.type() != NodeType.DRAIN && node.type() != NodeType.STABILIZE) {
                nodes.set(index, Node.normal());
            }
        }
        nodes.set(original.startIndex(), Node.simple(NodeType.START));
        nodes.set(original.finalCoreIndex(), Node.simple(NodeType.CORE));
        // Strength is rebalanced because dropping route nodes changes the strength total.
        balancePathStrength(nodes, route, original.startingStrength(), original.minimumStrength(), original.maximumStrength());
        // Keeps only required nodes on the route; off-route ones were just turned normal.
        List<Integer> requiredNodes = original.requiredNodes().stream()
                .filter(routeNodes::contains)
                .toList();
        List<String> requiredElements = requiredNodes.stream()
                .map(index -> nodes.get(index).element())
                .toList();
        // The route's move count becomes the ideal, with three extra moves allowed.
        int idealSteps = route.size() - 1;
        return new LingqiTrajectoryConfig(
                original.width(),
                original.height(),
                original.startIndex(),
                original.finalCoreIndex(),
                nodes,
                requiredNodes,
                List.of(original.finalCoreIndex()),
                requiredElements,
                idealSteps,
                idealSteps + 3,
                100,
                original.startingStrength(),
                original.minimumStrength(),
                original.maximumStrength(),
                original.strictOrder(),
                original.realm(),
                List.of(),
                Set.of(),
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                null);
    }

    /**
     * Spells use their required level, or a level inferred from their tier when it is blank;
     * methods use their limit level. The realm comes from CultivationLevels for that level, and
     * elements come from parseElements.
     */
    private static Target resolveTarget(String learningType, String targetId) {
        if ("spell".equals(learningType)) {
            ModSpells.SpellDef spell = ModSpells.get(targetId);
            if (spell != null) {
                String level = spell.requiredLevel();
                if (level == null || level.isBlank()) {
                    level = inferredLevel(spell.tier());
                }
                return new Target(level, CultivationLevels.getLevelDef(level).realm(),
                        parseElements(spell.element()));
            }
        } else if ("method".equals(learningType)) {
            CultivationMethods.MethodDef method = CultivationMethods.get(targetId);
            if (method != null) {
                String level = method.limitLevel();
                return new Target(level, CultivationLevels.getLevelDef(level).realm(),
                        parseElements(method.element()));
            }
        }
        // Unknown targets become an early-level mechanism without elements.
        String level = "练气前期";
        return new Target(level, "练气", List.of());
    }

    /**
     * Tiers not listed, and a null tier, get the default early level.
     */
    private static String inferredLevel(String tier) {
        return switch (tier == null ? "" : tier) {
            case "earth" -> "金丹前期";
            case "heaven" -> "化神前期";
            case "immortal", "divine" -> "炼虚前期";
            default -> "练气前期";
        };
    }

    /**
     * Splits on commas, trims entries, and keeps only entries in SpiritRoots.ALL_ELEMENTS,
     * dropping duplicates while keeping the first-seen order. Blank input, and "any" or "none" in
     * any case, give an empty list.
     */
    private static List<String> parseElements(String rawElement) {
        if (rawElement == null || rawElement.isBlank()
                || "any".equalsIgnoreCase(rawElement) || "none".equalsIgnoreCase(rawElement)) {
            return List.of();
        }
        LinkedHashSet<String> parsed = new LinkedHashSet<>();
        for (String entry : rawElement.split(",")) {
            String clean = entry.trim();
            if (SpiritRoots.ALL_ELEMENTS.contains(clean)) {
                parsed.add(clean);
            }
        }
        return List.copyOf(parsed);
    }

    /**
     * Talent goes through Mth.m_14036_ with 0.1 and 1.0. Pressure comes from points divided by
     * 5000, or from defaultDifficulty divided by talent when no points are given. The harder of
     * the pressure and talent ratings wins. Example: 15000 points gives pressure 3.0, rating 2;
     * talent 0.35 rates 3; the result is 3.
     */
    private static int pointDifficulty(int requiredPoints, float defaultDifficulty, float talent) {
        float safeTalent = Mth.m_14036_(talent, 0.1f, 1.0f);
        float pressure = requiredPoints > 0
                ? requiredPoints / (float) BASE_LEARNING_POINTS
                : defaultDifficulty / safeTalent;
        int fromPoints = pressure >= 8.0f ? 4
                : pressure >= 5.0f ? 3
                : pressure >= 2.5f ? 2
                : pressure >= 1.5f ? 1
                : pressure <= 0.5f ? -1 : 0;
        int fromTalent = safeTalent <= 0.2f ? 4
                : safeTalent <= 0.4f ? 3
                : safeTalent <= 0.6f ? 2
                : safeTalent <= 0.8f ? 1 : 0;
        return Math.max(fromPoints, fromTalent);
    }

    /**
     * Ranks 1 and 2 cap difficulty at 1 and 2; higher ranks use it unchanged.
     */
    private static int earlyRealmDifficulty(int realmRank, int pointDifficulty) {
        return switch (realmRank) {
            case 1 -> Math.min(pointDifficulty, 1);
            case 2 -> Math.min(pointDifficulty, 2);
            default -> pointDifficulty;
        };
    }

    private static int baseIdealSteps(int realmRank) {
        return switch (realmRank) {
            case 1 -> 10;
            case 2 -> 17;
            case 3 -> 25;
            default -> 34;
        };
    }

    /**
     * Rank 1 always needs one element. Higher ranks need a minimum of 3, 4 or 5, or the target's
     * element count if that is larger.
     */
    private static int elementCount(int realmRank, int elementCount) {
        return switch (realmRank) {
            case 1 -> 1;
            case 2 -> Math.max(3, elementCount);
            case 3 -> Math.max(4, elementCount);
            default -> Math.max(5, elementCount);
        };
    }

    /**
     * Returns {minimum, maximum} strength; from rank 3 the window narrows to 20 points, so
     * balancing must land tightly.
     */
    private static int[] strengthRange(int realmRank) {
        return switch (realmRank) {
            case 1 -> new int[] {20, 100};
            case 2 -> new int[] {40, 100};
            case 3 -> new int[] {60, 80};
            case 4 -> new int[] {65, 85};
            default -> new int[] {70, 90};
        };
    }

    /**
     * Collects the non-NORMAL qi types of the target's elements in order. With none, seed parity
     * picks YIN or YANG. With only one, a partner is added: YANG after YIN, WATER after FIRE,
     * THUNDER otherwise.
     */
    private static List<QiType> advancedQiTypes(List<String> elements, long seed) {
        LinkedHashSet<QiType> result = new LinkedHashSet<>();
        for (String element : elements) {
            QiType type = QiType.fromElement(element);
            if (type != QiType.NORMAL) {
                result.add(type);
            }
        }
        if (result.isEmpty()) {
            result.add((seed & 1L) == 0L ? QiType.YIN : QiType.YANG);
        }
        if (result.size() < 2) {
            QiType first = GameApi.getFirst(result);
            result.add(first == QiType.YIN ? QiType.YANG : first == QiType.FIRE ? QiType.WATER : QiType.THUNDER);
        }
        return List.copyOf(result);
    }

    /**
     * From rank 4, places one converter/channel pair, or two from rank 5. Each channel position is
     * searched after its converter, so the route sets the qi type before it reaches the matching
     * channel.
     */
    private static void addQiConversionSystems(
            List<Node> nodes,
            List<Integer> path,
            Set<Integer> occupied,
            int realmRank,
            List<QiType> qiTypes) {
        if (realmRank < 4) {
            return;
        }
        int pairs = realmRank >= 5 ? 2 : 1;
        for (int pair = 0; pair < pairs; pair++) {
            int converterPosition = claimPosition(path, occupied,
                    java.lang.Math.round(path.size() * (pair == 0 ? 0.12f : 0.42f)),
                    1, path.size() - 3);
            if (converterPosition < 0) {
                continue;
            }
            int channelPosition = claimPosition(path, occupied,
                    java.lang.Math.round(path.size() * (pair == 0 ? 0.24f : 0.54f)),
                    java.lang.Math.max(2, converterPosition + 1), path.size() - 2);
            if (channelPosition < 0) {
                continue;
            }
            // Pairs take qi types in order, wrapping when there are fewer types than pairs.
            QiType type = qiTypes.get(pair % qiTypes.size());
            nodes.set(path.get(converterPosition), new Node(NodeType.CONVERTER, "", -1, true,
                    type, 0, pair, 0));
            nodes.set(path.get(channelPosition), new Node(NodeType.QI_CHANNEL, "", -1, true,
                    type, 0, pair, 0));
        }
    }

    private static BranchDefinition addCoreStructure(
            List<Node> nodes,
            List<Integer> path,
            Set<Integer> occupied,
            int realmRank,
            List<Integer> coreNodes) {
        if (realmRank < 3) {
            return null;
        }
        // At rank 3 the sub-cores sit on the path itself near 55% and 76% of its length, so no
        // split or side trip is needed.
        if (realmRank == 3) {
            int first = claimPosition(path, occupied, java.lang.Math.round(path.size() * 0.55f), 2, path.size() - 4);
            if (first < 0) {
                return null;
            }
            int firstIndex = path.get(first);
            nodes.set(firstIndex, new Node(NodeType.SUB_CORE, "", -1, true, QiType.NORMAL, 0, 0, 0));
            coreNodes.add(firstIndex);
            int second = claimPosition(path, occupied, java.lang.Math.round(path.size() * 0.76f), first + 1, path.size() - 2);
            if (second >= 0) {
                int secondIndex = path.get(second);
                nodes.set(secondIndex, new Node(NodeType.SUB_CORE, "", -1, true, QiType.NORMAL, 0, 1, 0));
                coreNodes.add(secondIndex);
            }
            return null;
        }
        // From rank 4, a split cell on the path sends two side trips to the two lowest-index free
        // neighbours, which become sub-cores.
        int splitPosition = findBranchSplitPosition(path, occupied, nodes.size());
        if (splitPosition < 0) {
            return null;
        }
        int splitIndex = path.get(splitPosition);
        Set<Integer> routeNodes = Set.copyOf(path);
        List<Integer> free = allNeighbors(splitIndex, (int) java.lang.Math.sqrt(nodes.size())).stream()
                .filter(index -> !routeNodes.contains(index))
                .sorted()
                .toList();
        if (free.size() < 2) {
            return null;
        }
        // findBranchSplitPosition only searches, so the split position is claimed here to keep
        // other mechanisms off it.
        occupied.add(splitPosition);
        int leftCore = free.get(0);
        int rightCore = free.get(1);
        nodes.set(splitIndex, Node.simple(NodeType.SPLIT));
        nodes.set(leftCore, new Node(NodeType.SUB_CORE, "", -1, true, QiType.NORMAL, 0, 0, 0));
        nodes.set(rightCore, new Node(NodeType.SUB_CORE, "", -1, true, QiType.NORMAL, 0, 1, 0));
        coreNodes.add(leftCore);
        coreNodes.add(rightCore);
        return new BranchDefinition(splitIndex, leftCore, rightCore, 10);
    }

    /**
     * From rank 3, a trigger and its target sit 3 to 6 path positions apart. The move limit covers
     * the path gap plus room for rotating waits. At rank 4 with a gap of 4: max(5, 4 + 3 + 1) = 8.
     */
    private static void addTimedSystem(
            List<Node> nodes,
            List<Integer> path,
            Set<Integer> occupied,
            int realmRank,
            List<TimedRequirement> timedRequirements) {
        if (realmRank < 3) {
            return;
        }
        int triggerPosition = claimPosition(path, occupied,
                java.lang.Math.round(path.size() * (realmRank >= 4 ? 0.56f : 0.38f)),
                2, path.size() - 7);
        if (triggerPosition < 0) {
            return;
        }
        int targetPosition = claimPosition(path, occupied, triggerPosition + 4,
                triggerPosition + 3, java.lang.Math.min(path.size() - 2, triggerPosition + 6));
        if (targetPosition < 0) {
            return;
        }
        int group = 0;
        int trigger = path.get(triggerPosition);
        int target = path.get(targetPosition);
        int pathStepsBetween = targetPosition - triggerPosition;
        int rotationRepairMoves = realmRank >= 6 ? 6 : realmRank >= 4 ? 3 : 0;
        int moveLimit = java.lang.Math.max(realmRank >= 5 ? 4 : 5,
                pathStepsBetween + rotationRepairMoves + 1);
        nodes.set(trigger, new Node(NodeType.TIMED, "", -1, true, QiType.NORMAL, moveLimit, group, 0));
        nodes.set(target, new Node(NodeType.TIMED_TARGET, "", -1, true, QiType.NORMAL, 0, group, 0));
        timedRequirements.add(new TimedRequirement(trigger, target, moveLimit, group));
    }

    /**
     * From rank 4, the gate is searched at least two positions after the switch, so the route
     * always opens the gate group before reaching it.
     */
    private static void addSwitchGate(
            List<Node> nodes,
            List<Integer> path,
            Set<Integer> occupied,
            int realmRank,
            List<SwitchGate> switchGates) {
        if (realmRank >= 4) {
            int switchPosition = claimPosition(path, occupied,
                    java.lang.Math.round(path.size() * 0.18f), 1, path.size() - 6);
            if (switchPosition < 0) {
                return;
            }
            int gatePosition = claimPosition(path, occupied,
                    java.lang.Math.round(path.size() * 0.48f), switchPosition + 2, path.size() - 2);
            if (gatePosition < 0) {
                return;
            }
            int switchNode = path.get(switchPosition);
            int gateNode = path.get(gatePosition);
            nodes.set(switchNode, new Node(NodeType.SWITCH, "", -1, true, QiType.NORMAL, 0, 0, 0));
            nodes.set(gateNode, new Node(NodeType.GATE, "", -1, true, QiType.NORMAL, 0, 0, 0));
            switchGates.add(new SwitchGate(switchNode, gateNode, 0));
        }
    }

    /**
     * From rank 4, one rotating node, or two from rank 6, each with a random starting facing that
     * the replay may have to wait out.
     */
    private static void addRotatingNodes(
            List<Node> nodes,
            List<Integer> path,
            Set<Integer> occupied,
            int realmRank,
            Random random) {
        if (realmRank < 4) {
            return;
        }
        int count = realmRank >= 6 ? 2 : 1;
        for (int index = 0; index < count; index++) {
            int position = claimPosition(path, occupied,
                    java.lang.Math.round(path.size() * (0.62f + index * 0.08f)),
                    2, path.size() - 2);
            if (position >= 0) {
                nodes.set(path.get(position), new Node(NodeType.ROTATING, "",
                        -1, true, QiType.NORMAL, 0, index, random.nextInt(4)));
            }
        }
    }

    /**
     * The on-path linked node is required and the off-path partner is optional. Entering the
     * required one disables the partner, so the two act as an exclusive choice.
     */
    private static void addLinkedChoice(
            List<Node> nodes,
            List<Integer> path,
            Set<Integer> routeNodes,
            Set<Integer> occupied,
            int realmRank,
            List<LinkedPair> linkedPairs,
            Random random) {
        if (realmRank < 4) {
            return;
        }
        int requiredLocal = claimPosition(path, occupied,
                java.lang.Math.round(path.size() * 0.68f), 2, path.size() - 2);
        int optional = randomOutsideNode(nodes, routeNodes, random);
        if (requiredLocal < 0 || optional < 0) {
            return;
        }
        int required = path.get(requiredLocal);
        nodes.set(required, new Node(NodeType.LINKED, "", -1, true, QiType.YANG, 0, 0, 0));
        nodes.set(optional, new Node(NodeType.LINKED, "", -1, false, QiType.YIN, 0, 0, 0));
        linkedPairs.add(new LinkedPair(required, optional, 0));
    }

    /**
     * Preferred positions are spread evenly along the path. With a 13-cell path and two elements:
     * 1 + round(10/3) = 4 and 1 + round(20/3) = 8. Claimed positions are then sorted, so order
     * values follow the route, as strict order needs.
     */
    private static List<Integer> addRequiredElements(
            List<Node> nodes,
            List<Integer> path,
            Set<Integer> occupied,
            List<String> requiredElements) {
        if (requiredElements.isEmpty()) {
            return List.of();
        }
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < requiredElements.size(); i++) {
            int preferred = 1 + java.lang.Math.round((float) (i + 1) * (path.size() - 3) / (requiredElements.size() + 1));
            int position = claimPosition(path, occupied, preferred, 1, path.size() - 2);
            if (position >= 0) {
                positions.add(position);
            }
        }
        Collections.sort(positions);

        List<Integer> required = new ArrayList<>();
        for (int order = 0; order < positions.size(); order++) {
            int nodeIndex = path.get(positions.get(order));
            String element = requiredElements.get(order % requiredElements.size());
            nodes.set(nodeIndex, new Node(NodeType.ELEMENT, element, order,
                    true, QiType.fromElement(element), 0, -1, 0));
            required.add(nodeIndex);
        }
        return List.copyOf(required);
    }

    /**
     * Picks random unclaimed interior positions; when fewer are free than requested, only that
     * many nodes are placed.
     */
    private static void addPathNodes(
            List<Node> nodes,
            List<Integer> path,
            Set<Integer> occupied,
            NodeType type,
            int count,
            QiType qiType,
            int amount,
            int group,
            Random random,
            boolean required) {
        List<Integer> positions = freePathPositions(path, occupied);
        Collections.shuffle(positions, random);
        for (int index = 0; index < java.lang.Math.min(count, positions.size()); index++) {
            int localPosition = positions.get(index);
            occupied.add(localPosition);
            nodes.set(path.get(localPosition), new Node(type, "", -1,
                    required, qiType, amount, group, 0));
        }
    }

    /**
     * Reverse nodes go only on bends, where the move out differs from the move in, so the route
     * itself already meets the must-turn rule.
     */
    private static void addReverseNodes(
            List<Node> nodes,
            List<Integer> path,
            Set<Integer> occupied,
            int count,
            int amount,
            Random random) {
        List<Integer> bends = new ArrayList<>();
        for (int i = 1; i < path.size() - 1; i++) {
            if (occupied.contains(i)) {
                continue;
            }
            int previous = path.get(i - 1);
            int current = path.get(i);
            int next = path.get(i + 1);
            int enterColumn = current % gridSize(nodes) - previous % gridSize(nodes);
            int enterRow = current / gridSize(nodes) - previous / gridSize(nodes);
            int exitColumn = next % gridSize(nodes) - current % gridSize(nodes);
            int exitRow = next / gridSize(nodes) - current / gridSize(nodes);
            if (enterColumn != exitColumn || enterRow != exitRow) {
                bends.add(i);
            }
        }
        Collections.shuffle(bends, random);
        for (int index = 0; index < java.lang.Math.min(count, bends.size()); index++) {
            int position = bends.get(index);
            occupied.add(position);
            nodes.set(path.get(position), new Node(NodeType.REVERSE, "", -1,
                    false, QiType.NORMAL, amount, -1, 0));
        }
    }

    /**
     * When the route ends outside the strength window, the first GATHER (if too low) or DRAIN (if
     * too high) along the path absorbs the whole difference. If none exists, the first interior
     * NORMAL cell becomes one. Example: ending at 50 with minimum 60 adds 10 to the first gather.
     */
    private static void balancePathStrength(
            List<Node> nodes,
            List<Integer> path,
            int startingStrength,
            int minimumStrength,
            int maximumStrength) {
        int currentStrength = pathStrength(nodes, path, startingStrength);
        if (currentStrength >= minimumStrength && currentStrength <= maximumStrength) {
            return;
        }
        NodeType adjustableType = currentStrength < minimumStrength
                ? NodeType.GATHER : NodeType.DRAIN;
        int delta = currentStrength < minimumStrength
                ? minimumStrength - currentStrength : currentStrength - maximumStrength;
        for (int index : path) {
            Node node = nodes.get(index);
            if (node.type() == adjustableType) {
                nodes.set(index, new Node(node.type(), node.element(), node.order(),
                        node.required(), node.qiType(), node.amount() + delta,
                        node.group(), node.rotation()));
                return;
            }
        }
        for (int i = 1; i < path.size() - 1; i++) {
            int index = path.get(i);
            if (nodes.get(index).type() == NodeType.NORMAL) {
                nodes.set(index, new Node(adjustableType, "", -1, true,
                        QiType.NORMAL, delta, -1, 0));
                return;
            }
        }
    }

    /**
     * Follows the replay's order: gathers add, and drains subtract but stop at zero.
     */
    private static int pathStrength(List<Node> nodes, List<Integer> path, int startingStrength) {
        int value = startingStrength;
        for (int index : path) {
            Node node = nodes.get(index);
            if (node.type() == NodeType.GATHER) {
                value += node.amount();
            } else if (node.type() == NodeType.DRAIN) {
                value = java.lang.Math.max(0, value - node.amount());
            }
        }
        return value;
    }

    /**
     * Counts only the fixed losses from unstable and reverse nodes on the path; the overtime
     * penalty is not included.
     */
    private static int unavoidableStabilityLoss(List<Node> nodes, List<Integer> path) {
        int loss = 0;
        for (int index : path) {
            Node node = nodes.get(index);
            if (node.type() == NodeType.UNSTABLE || node.type() == NodeType.REVERSE) {
                loss += java.lang.Math.max(0, node.amount());
            }
        }
        return loss;
    }

    private static int gridSize(List<Node> nodes) {
        return java.lang.Math.max(1, (int) java.lang.Math.sqrt(nodes.size()));
    }

    /**
     * From rank 2, places 3, 5 or 7 rules spread along the path. With an 11-cell path at rank 2,
     * positions 1 + round(k * 8 / 4) give 3, 5 and 7.
     */
    private static void addDirectionalEdges(List<Integer> path, int realmRank, List<DirectedEdge> rules) {
        if (realmRank < 2) {
            return;
        }
        int count = java.lang.Math.min(realmRank >= 4 ? 7 : realmRank == 3 ? 5 : 3, path.size() - 1);
        for (int index = 0; index < count; index++) {
            int pathPosition = 1 + java.lang.Math.round((float) (index + 1) * (path.size() - 3) / (count + 1));
            pathPosition = Mth.m_14045_(pathPosition, 0, path.size() - 2);
            rules.add(new DirectedEdge(path.get(pathPosition), path.get(pathPosition + 1)));
        }
    }

    /**
     * Same even spacing as the directional rules, with 3 or 6 edges; the set drops duplicates when
     * rounding maps two indices to one position.
     */
    private static void addCollapsingEdges(List<Integer> path, int realmRank, Set<Edge> edges) {
        if (realmRank < 3) {
            return;
        }
        int count = realmRank >= 4 ? 6 : 3;
        for (int index = 0; index < count; index++) {
            int pathPosition = 1 + java.lang.Math.round((float) (index + 1) * (path.size() - 3) / (count + 1));
            pathPosition = Mth.m_14045_(pathPosition, 0, path.size() - 2);
            edges.add(new Edge(path.get(pathPosition), path.get(pathPosition + 1)));
        }
    }

    /**
     * Adds off-route extras: a gather and a stabilizer from rank 2, plus a drain and an element
     * node of the target's first element from rank 3.
     */
    private static void addOptionalNodes(
            List<Node> nodes,
            Set<Integer> routeSet,
            int realmRank,
            List<String> availableElements,
            Random random) {
        if (realmRank < 2) {
            return;
        }
        int gatherNode = randomOutsideNode(nodes, routeSet, random);
        if (gatherNode >= 0) {
            nodes.set(gatherNode, new Node(NodeType.GATHER, "", -1,
                    false, QiType.NORMAL, 20, -1, 0));
        }
        int stabilizeNode = randomOutsideNode(nodes, routeSet, random);
        if (stabilizeNode >= 0) {
            nodes.set(stabilizeNode, new Node(NodeType.STABILIZE, "", -1,
                    false, QiType.NORMAL, 15, -1, 0));
        }
        if (realmRank >= 3) {
            int drainNode = randomOutsideNode(nodes, routeSet, random);
            if (drainNode >= 0) {
                nodes.set(drainNode, new Node(NodeType.DRAIN, "", -1,
                        false, QiType.NORMAL, 15, -1, 0));
            }
            if (!availableElements.isEmpty()) {
                int elementNode = randomOutsideNode(nodes, routeSet, random);
                if (elementNode >= 0) {
                    String element = GameApi.getFirst(availableElements);
                    nodes.set(elementNode, new Node(NodeType.ELEMENT, element, -1,
                            false, QiType.fromElement(element), 0, -1, 0));
                }
            }
        }
    }

    /**
     * With no target elements, every element node becomes normal. Otherwise, required nodes cycle
     * through the elements by their index in requiredNodes, and optional element nodes cycle
     * separately in grid order.
     */
    private static void normalizeElementNodes(
            List<Node> nodes,
            List<Integer> requiredNodes,
            List<String> elements) {
        Set<Integer> requiredSet = Set.copyOf(requiredNodes);
        if (elements.isEmpty()) {
            for (int i = 0; i < nodes.size(); i++) {
                if (nodes.get(i).type() == NodeType.ELEMENT) {
                    nodes.set(i, Node.normal());
                }
            }
            return;
        }
        for (int order = 0; order < requiredNodes.size(); order++) {
            int index = requiredNodes.get(order);
            Node node = nodes.get(index);
            String element = elements.get(order % elements.size());
            nodes.set(index, new Node(NodeType.ELEMENT, element, node.order(), true,
                    QiType.fromElement(element), node.amount(), node.group(), node.rotation()));
        }
        int optionalIndex = 0;
        for (int i = 0; i < nodes.size(); i++) {
            Node node = nodes.get(i);
            if (node.type() == NodeType.ELEMENT && !requiredSet.contains(i)) {
                String element = elements.get(optionalIndex++ % elements.size());
                nodes.set(i, new Node(NodeType.ELEMENT, element, node.order(), false,
                        QiType.fromElement(element), node.amount(), node.group(), node.rotation()));
            }
        }
    }

    /**
     * From rank 4, one false core, or two from rank 6; entering one fails the replay.
     */
    private static void addFalseCores(
            List<Node> nodes,
            Set<Integer> routeSet,
            int realmRank,
            Random random) {
        if (realmRank >= 4) {
            int count = realmRank >= 6 ? 2 : 1;
            for (int index = 0; index < count; index++) {
                int position = randomOutsideNode(nodes, routeSet, random);
                if (position >= 0) {
                    nodes.set(position, new Node(NodeType.FALSE_CORE, "", -1,
                            false, QiType.NORMAL, 30, index, 0));
                }
            }
        }
    }

    /**
     * From rank 4, and only for paths of at least 8 cells, takes up to the 8 NORMAL off-route
     * cells nearest (by Manhattan distance) to the cell 52% along the path. It shuffles them and
     * keeps up to 4 as the hazard's path. These cells need not be adjacent; the hazard moves every
     * step at rank 5 and up, otherwise every second step.
     */
    private static void addMovingHazards(
            List<Node> nodes,
            List<Integer> path,
            int realmRank,
            List<MovingHazard> hazards,
            Random random) {
        if (realmRank < 4 || path.size() < 8) {
            return;
        }
        int center = path.get(java.lang.Math.round(path.size() * 0.52f));
        int size = (int) java.lang.Math.sqrt(nodes.size());
        int centerColumn = center % size;
        int centerRow = center / size;
        Set<Integer> routeSet = Set.copyOf(path);
        List<Integer> neighbors = new ArrayList<>();
        for (int index = 0; index < nodes.size(); index++) {
            if (!routeSet.contains(index) && nodes.get(index).type() == NodeType.NORMAL) {
                neighbors.add(index);
            }
        }
        neighbors.sort((first, second) -> Integer.compare(
                java.lang.Math.abs(first % size - centerColumn) + java.lang.Math.abs(first / size - centerRow),
                java.lang.Math.abs(second % size - centerColumn) + java.lang.Math.abs(second / size - centerRow)));
        int nearbyCount = java.lang.Math.min(8, neighbors.size());
        List<Integer> selected = new ArrayList<>(neighbors.subList(0, nearbyCount));
        Collections.shuffle(selected, random);
        List<Integer> hazardPath = new ArrayList<>(selected.subList(0, java.lang.Math.min(4, selected.size())));
        if (hazardPath.size() >= 2) {
            hazards.add(new MovingHazard(List.copyOf(hazardPath), realmRank >= 5 ? 1 : 2));
        }
    }

    /**
     * Searches outward from the preferred position, trying higher before lower at each radius, and
     * claims the first free position in [minimum, maximum]. Example: preferred 5, range 1 to 8,
     * with 5 and 6 occupied, returns 4. It returns -1 when the range is empty or full.
     */
    private static int claimPosition(
            List<Integer> path,
            Set<Integer> occupied,
            int preferred,
            int minimum,
            int maximum) {
        if (minimum > maximum) {
            return -1;
        }
        preferred = Mth.m_14045_(preferred, minimum, maximum);
        for (int radius = 0; radius < path.size(); radius++) {
            int higher = preferred + radius;
            if (higher <= maximum && !occupied.contains(higher)) {
                occupied.add(higher);
                return higher;
            }
            int lower = preferred - radius;
            if (lower >= minimum && !occupied.contains(lower)) {
                occupied.add(lower);
                return lower;
            }
        }
        return -1;
    }

    /**
     * Looks outward from 38% along the path for an unclaimed position between 2 and size - 4 whose
     * cell has at least two off-route neighbours. At radius 0 the same position is simply checked
     * twice.
     */
    private static int findBranchSplitPosition(
            List<Integer> path,
            Set<Integer> occupied,
            int nodeCount) {
        int size = java.lang.Math.max(1, (int) java.lang.Math.sqrt(nodeCount));
        Set<Integer> routeNodes = Set.copyOf(path);
        int preferred = java.lang.Math.round(path.size() * 0.38f);
        for (int radius = 0; radius < path.size(); radius++) {
            int[] candidates = new int[] {preferred + radius, preferred - radius};
            for (int position : candidates) {
                if (position < 2 || position >= path.size() - 3 || occupied.contains(position)) {
                    continue;
                }
                long freeNeighbors = allNeighbors(path.get(position), size).stream()
                        .filter(index -> !routeNodes.contains(index))
                        .count();
                if (freeNeighbors >= 2) {
                    return position;
                }
            }
        }
        return -1;
    }

    /**
     * Interior positions only, so the start and end of the path are never offered.
     */
    private static List<Integer> freePathPositions(List<Integer> path, Set<Integer> occupied) {
        List<Integer> result = new ArrayList<>();
        for (int i = 1; i < path.size() - 1; i++) {
            if (!occupied.contains(i)) {
                result.add(i);
            }
        }
        return result;
    }

    /**
     * Only NORMAL cells qualify, so repeated calls never overwrite an earlier off-route placement
     * or a sealed cell.
     */
    private static int randomOutsideNode(List<Node> nodes, Set<Integer> routeSet, Random random) {
        List<Integer> candidates = new ArrayList<>();
        for (int i = 0; i < nodes.size(); i++) {
            if (!routeSet.contains(i) && nodes.get(i).type() == NodeType.NORMAL) {
                candidates.add(i);
            }
        }
        return candidates.isEmpty() ? -1 : candidates.get(random.nextInt(candidates.size()));
    }

    /**
     * Cycles through the list: elements [a, b] with count 3 give a, b, a.
     */
    private static List<String> repeatElements(List<String> elements, int count) {
        if (elements.isEmpty() || count <= 0) {
            return List.of();
        }
        List<String> repeated = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            repeated.add(elements.get(i % elements.size()));
        }
        return List.copyOf(repeated);
    }

    /**
     * Seals a share of off-path cells: 0.22 + 0.035 per realm rank + 0.04 per point difficulty,
     * passed through Mth.m_14036_ with 0.20 and 0.55. Rank 3 with difficulty 2 gives 0.405; with
     * 30 off-path cells, round(12.15) = 12 are sealed.
     */
    private static void addSealedNodes(
            List<Node> nodes,
            Set<Integer> routeSet,
            int realmRank,
            int pointDifficulty,
            Random random) {
        List<Integer> offPath = new ArrayList<>();
        for (int i = 0; i < nodes.size(); i++) {
            if (!routeSet.contains(i)) {
                offPath.add(i);
            }
        }
        Collections.shuffle(offPath, random);
        float fraction = 0.22f + realmRank * 0.035f + pointDifficulty * 0.04f;
        fraction = Mth.m_14036_(fraction, 0.20f, 0.55f);
        int blockedCount = java.lang.Math.min(offPath.size(),
                java.lang.Math.round(offPath.size() * fraction));
        for (int i = 0; i < blockedCount; i++) {
            nodes.set(offPath.get(i), Node.simple(NodeType.BLOCKED));
        }
    }

    /**
     * Starts on a random border cell and extends greedily, preferring neighbours with the most
     * unvisited neighbours and choosing randomly among the best two. Shuffling before the stable
     * sort breaks ties randomly. A walk that strands itself before steps + 1 cells is discarded
     * and retried.
     */
    private static List<Integer> randomWindingPath(int size, int steps, Random random) {
        List<Integer> boundary = new ArrayList<>();
        for (int index = 0; index < size * size; index++) {
            int column = index % size;
            int row = index / size;
            if (column == 0 || column == size - 1 || row == 0 || row == size - 1) {
                boundary.add(index);
            }
        }

        for (int attempt = 0; attempt < 768; attempt++) {
            boolean[] visited = new boolean[size * size];
            List<Integer> path = new ArrayList<>(steps + 1);
            int current = boundary.get(random.nextInt(boundary.size()));
            visited[current] = true;
            path.add(current);

            while (path.size() <= steps) {
                List<Integer> options = unvisitedNeighbors(current, size, visited);
                if (options.isEmpty()) {
                    break;
                }
                Collections.shuffle(options, random);
                options.sort((first, second) -> Integer.compare(
                        unvisitedNeighborCount(second, size, visited),
                        unvisitedNeighborCount(first, size, visited)));
                int choiceWindow = java.lang.Math.min(2, options.size());
                current = options.get(random.nextInt(choiceWindow));
                visited[current] = true;
                path.add(current);
            }
            // Only walks of exactly steps + 1 cells are accepted, so the caller's path length
            // always equals idealSteps + 1.
            if (path.size() == steps + 1) {
                return List.copyOf(path);
            }
        }

        // No random walk reached the requested length; use the start of a
        // transformed serpentine, which advances one orthogonal cell at a time.
        List<Integer> fallback = transformedSerpentine(size, random.nextInt(8));
        return List.copyOf(fallback.subList(0, steps + 1));
    }

    /**
     * Walks rows alternately left-to-right and right-to-left, so each consecutive pair of cells is
     * orthogonally adjacent. The transform then applies one of eight rotations or reflections. For
     * size 3 and transform 0: 0, 1, 2, 5, 4, 3, 6, 7, 8.
     */
    private static List<Integer> transformedSerpentine(int size, int transform) {
        List<Integer> path = new ArrayList<>(size * size);
        for (int normalizedRow = 0; normalizedRow < size; normalizedRow++) {
            for (int offset = 0; offset < size; offset++) {
                int normalizedColumn = (normalizedRow & 1) == 0
                        ? offset : size - 1 - offset;
                int column;
                int row;
                switch (transform) {
                    case 1 -> {
                        column = size - 1 - normalizedColumn;
                        row = normalizedRow;
                    }
                    case 2 -> {
                        column = normalizedColumn;
                        row = size - 1 - normalizedRow;
                    }
                    case 3 -> {
                        column = size - 1 - normalizedColumn;
                        row = size - 1 - normalizedRow;
                    }
                    case 4 -> {
                        column = normalizedRow;
                        row = normalizedColumn;
                    }
                    case 5 -> {
                        column = size - 1 - normalizedRow;
                        row = normalizedColumn;
                    }
                    case 6 -> {
                        column = normalizedRow;
                        row = size - 1 - normalizedColumn;
                    }
                    case 7 -> {
                        column = size - 1 - normalizedRow;
                        row = size - 1 - normalizedColumn;
                    }
                    default -> {
                        column = normalizedColumn;
                        row = normalizedRow;
                    }
                }
                path.add(row * size + column);
            }
        }
        return path;
    }

    private static List<Integer> unvisitedNeighbors(int index, int size, boolean[] visited) {
        List<Integer> result = new ArrayList<>(4);
        for (int neighbor : allNeighbors(index, size)) {
            if (!visited[neighbor]) {
                result.add(neighbor);
            }
        }
        return result;
    }

    private static int unvisitedNeighborCount(int index, int size, boolean[] visited) {
        int result = 0;
        for (int neighbor : allNeighbors(index, size)) {
            if (!visited[neighbor]) {
                result++;
            }
        }
        return result;
    }

    /**
     * Returns neighbours in left, right, up, down order without wrapping across edges;
     * findBranchSplitPosition and addCoreStructure rely on this bounds check.
     */
    private static List<Integer> allNeighbors(int index, int size) {
        int column = index % size;
        int row = index / size;
        List<Integer> result = new ArrayList<>(4);
        if (column > 0) {
            result.add(index - 1);
        }
        if (column + 1 < size) {
            result.add(index + 1);
        }
        if (row > 0) {
            result.add(index - size);
        }
        if (row + 1 < size) {
            result.add(index + size);
        }
        return result;
    }

    /**
     * Stores the required travel direction; edge() gives the undirected form used for lookup.
     */
    public record DirectedEdge(int from, int to) {
        public Edge edge() {
            return new Edge(from, to);
        }
    }

    public record TimedRequirement(int trigger, int target, int moveLimit, int group) {
    }

    /**
     * The interval is raised to at least 1, so positionAt never divides by zero.
     */
    public record MovingHazard(List<Integer> path, int interval) {
        public MovingHazard {
            path = List.copyOf(path);
            interval = java.lang.Math.max(1, interval);
        }

        /**
         * Moves back and forth along the path, holding each cell for interval steps. For a 4-cell
         * path with interval 2, the cycle is 6. At 9 steps: 9 / 2 = 4, and phase 4 maps to index 6
         * - 4 = 2.
         */
        public int positionAt(int stepsTaken) {
            if (path.isEmpty()) {
                return -1;
            }
            int cycleLength = path.size() == 1 ? 1 : path.size() * 2 - 2;
            int phase = java.lang.Math.floorMod(stepsTaken / interval, cycleLength);
            int index = phase < path.size() ? phase : cycleLength - phase;
            return path.get(index);
        }
    }

    public record LinkedPair(int first, int second, int group) {
        /**
         * Any value other than first returns first, so callers must pass one of the pair's two
         * cells.
         */
        public int other(int selected) {
            return selected == first ? second : first;
        }
    }

    public record SwitchGate(int switchNode, int gateNode, int group) {
    }

    public record BranchDefinition(int splitNode, int leftCore, int rightCore, int balanceTolerance) {
        public boolean isBranchCore(int index) {
            return index == leftCore || index == rightCore;
        }
    }
}
