/*
 * Runs a client-side grid puzzle in which the player moves qi from a start node toward a final
 * core. Each turn is either one adjacent step from a click or one idle step from the wait action,
 * and the screen sends a completion payload carrying the token and required points once every goal
 * holds. The constructor builds the config from the learning inputs, then resetPuzzle seeds all
 * mutable state. The turn advances only through extendPath and waitAction, and both bump steps
 * before running step pressure, timer, hazard and stability checks in that order. Node effects are
 * dispatched through activateNode, and reaching the final core calls evaluateCore, which is the
 * only place ready becomes true. Rendering reads that state each frame.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;

/**
 * 灵气运转走向的完整客户端交互。
 * <p>一次玩家移动代表“精确运转一步”，“原地停顿”同样消耗一步；稳定度、步数、力量、
 * 气机、双行核心和失败条件全部由当前局面实时推导。完成时向服务端发送令牌与所需点数。</p>
 */
public final class LingqiTrajectoryScreen extends Screen {
    /**
     * Every translation key used by the screen is built by appending a suffix to this prefix, for
     * status, symbol, node, qi, element and realm texts.
     */
    private static final String PREFIX = "screen.immortal_cultivation_mod.trajectory.";
    /**
     * Upper bounds for the panel size; panelWidth and panelHeight shrink toward the screen size
     * but never below 300 by 278.
     */
    private static final int PANEL_WIDTH = 430;
    private static final int PANEL_HEIGHT = 343;
    /**
     * Distance from each panel edge at which the left-aligned and right-aligned header texts start
     * and end.
     */
    private static final int HEADER_SIDE_INSET = 38;
    /**
     * Cap on the pixel distance between neighbouring node centres; cellPitch keeps the pitch
     * between 16 and this value.
     */
    private static final int MAX_CELL_PITCH = 20;

    /**
     * Chooses how targetName resolves targetId: the value "spell" looks up a spell, and anything
     * else looks up a cultivation method.
     */
    private final String learningType;
    private final String targetId;
    /**
     * Clamped to at least 1 in the constructor and sent back unchanged in the completion payload.
     */
    private final int requiredPoints;
    /**
     * Identifies this game in both the completion payload and the cancel payload.
     */
    private final long token;
    private final LingqiTrajectoryConfig config;
    /**
     * Ordered node indices the player has walked. It includes the split node re-added after each
     * branch return and the node re-added after a false-core bounce, so it can hold duplicates.
     */
    private final List<Integer> path = new ArrayList<>();
    /**
     * Nodes actually stepped onto. Re-entering any of them costs 16 stability and the move is
     * refused, so each node is entered at most once.
     */
    private final Set<Integer> visited = new HashSet<>();
    /**
     * Required element nodes accepted so far; evaluateCore compares its size with the config's
     * required node list.
     */
    private final Set<Integer> activatedRequired = new HashSet<>();
    /**
     * Indices of entered CORE and SUB_CORE nodes; evaluateCore needs every config core among them.
     */
    private final Set<Integer> activatedCores = new HashSet<>();
    /**
     * Every node that has been activated, including the start node. allRequiredSystemsActivated
     * and the system counter read it, and drawNode uses it for the highlighted border.
     */
    private final Set<Integer> activatedNodes = new HashSet<>();
    /**
     * Partners of entered linked nodes; extendPath refuses to enter any index in this set.
     */
    private final Set<Integer> disabledLinkedNodes = new HashSet<>();
    /**
     * Gate groups opened by entering a switch node; a gate can be entered only when its group is
     * here.
     */
    private final Set<Integer> openedGateGroups = new HashSet<>();
    /**
     * Timer groups whose target node was reached before the deadline; evaluateCore needs as many
     * as the config has timed requirements.
     */
    private final Set<Integer> completedTimers = new HashSet<>();
    /**
     * Collapsing edges that have already been crossed once; they can't be used again and are no
     * longer drawn.
     */
    private final Set<LingqiTrajectoryConfig.Edge> collapsedEdges = new HashSet<>();
    /**
     * Split-to-branch-core edges recorded by activateSubCore; renderGrid draws them in their own
     * highlight colour.
     */
    private final Set<LingqiTrajectoryConfig.Edge> branchEdges = new HashSet<>();
    /**
     * Maps a timer group to the last step number on which its target still counts. The entry is
     * removed when the target is reached.
     */
    private final Map<Integer, Integer> timerDeadlines = new HashMap<>();
    /**
     * Times each element name has been entered; going past its count in the required list fails at
     * once.
     */
    private final Map<String, Integer> elementActivations = new HashMap<>();

    private CultivationGuiButton waitButton;
    private CultivationGuiButton completeButton;
    /**
     * Node the player stands on. Branch returns and false-core bounces can move it away from the
     * node just entered.
     */
    private int currentIndex;
    /**
     * Counts moves and waits alike. Rotating exits, hazard positions, timer deadlines and step
     * penalties are all computed from it.
     */
    private int steps;
    /**
     * Kept between 0 and the config's starting stability by changeStability, and the game fails at
     * 0.
     */
    private int stability;
    private int strength;
    /**
     * Position that the next required element must have in strictOrder mode; it increases by one
     * per accepted required element.
     */
    private int expectedOrder;
    /**
     * Direction of the last committed move, used to enforce the turn after a REVERSE node. Bounces
     * reset it to 0,0 so that no stale direction is compared.
     */
    private int lastDx;
    private int lastDy;
    /**
     * Ticks counted after submission; the screen closes at 24.
     */
    private int completedTicks;
    private int animationTicks;
    /**
     * Counts optional gather and stabilize nodes entered; it is shown in the header and never
     * checked by evaluateCore.
     */
    private int optionalScore;
    /**
     * Strength and qi type recorded when the split node is entered, restored on every return so
     * both branches start from the same values.
     */
    private int splitStrength;
    /**
     * -1 until the first branch core is reached, then that core's index; firstBranchStrength holds
     * the strength measured there.
     */
    private int firstBranchCore;
    private int firstBranchStrength;
    /**
     * Set by entering a REVERSE node and cleared by the next move, whether or not that move
     * turned.
     */
    private boolean mustTurn;
    private boolean orderBroken;
    private boolean failed;
    private boolean ready;
    private boolean submitted;
    private boolean branchComplete;
    private LingqiTrajectoryConfig.QiType qiType;
    private LingqiTrajectoryConfig.QiType splitQiType;
    private Component status;

    /**
     * The config receives the raw requiredPoints, while the field keeps the value clamped to at
     * least 1. resetPuzzle must run after the config exists because it reads the start index and
     * starting values.
     */
    public LingqiTrajectoryScreen(String learningType, String targetId, int requiredPoints, float difficulty,
                                  float talent, boolean assisted, long token) {
        super(Component.m_237115_(PREFIX + "title"));
        this.learningType = learningType;
        this.targetId = targetId;
        this.requiredPoints = Math.max(1, requiredPoints);
        this.token = token;
        this.config = LingqiTrajectoryConfig.create(learningType, targetId, requiredPoints, difficulty,
                talent, assisted, token);
        resetPuzzle();
    }

    @Override
    protected void m_7856_() {
        int x = panelX();
        int bottomY = panelY() + panelHeight() - 27;
        m_142416_(new CultivationGuiButton(x + panelWidth() - 25, panelY() + 7, 18, 18,
                Component.m_237113_("?"), () -> {
                    if (f_96541_ != null) {
                        f_96541_.m_91152_(new LingqiTrajectoryHelpScreen(this));
                    }
                }));
        // Three 86-wide buttons sit at offsets -138, -43 and +52 from the panel centre, which
        // leaves 9-pixel gaps and spans 138 pixels on each side.
        m_142416_(new CultivationGuiButton(x + panelWidth() / 2 - 138, bottomY, 86, 20,
                Component.m_237115_(PREFIX + "reset"), this::resetPuzzle));
        waitButton = m_142416_(new CultivationGuiButton(
                x + panelWidth() / 2 - 43, bottomY, 86, 20,
                Component.m_237115_(PREFIX + "wait"), this::waitAction));
        completeButton = m_142416_(new CultivationGuiButton(
                x + panelWidth() / 2 + 52, bottomY, 86, 20,
                Component.m_237115_(PREFIX + "complete"), this::completePuzzle));
        updateButtons();
    }

    /**
     * Also used by the reset button, so it must restore every field that a game changes. The start
     * node is marked visited and activated, so stepping back onto it counts as a revisit and it
     * counts as activated when required.
     */
    private void resetPuzzle() {
        path.clear();
        visited.clear();
        activatedRequired.clear();
        activatedCores.clear();
        activatedNodes.clear();
        disabledLinkedNodes.clear();
        openedGateGroups.clear();
        completedTimers.clear();
        collapsedEdges.clear();
        branchEdges.clear();
        timerDeadlines.clear();
        elementActivations.clear();
        currentIndex = config.startIndex();
        path.add(currentIndex);
        visited.add(currentIndex);
        activatedNodes.add(currentIndex);
        steps = 0;
        stability = config.startingStability();
        strength = config.startingStrength();
        qiType = LingqiTrajectoryConfig.QiType.NORMAL;
        splitQiType = qiType;
        splitStrength = strength;
        firstBranchCore = -1;
        firstBranchStrength = -1;
        expectedOrder = 0;
        lastDx = 0;
        lastDy = 0;
        optionalScore = 0;
        mustTurn = false;
        orderBroken = false;
        failed = false;
        ready = false;
        submitted = false;
        // Without a branch definition the branch goal counts as met from the start, so
        // evaluateCore never demands it.
        branchComplete = config.branch() == null;
        completedTicks = 0;
        status = Component.m_237115_(PREFIX + "status.guide");
        updateButtons();
    }

    @Override
    public boolean m_6375_(double pointerX, double pointerY, int button) {
        if (super.m_6375_(pointerX, pointerY, button)) {
            return true;
        }
        if (button != 0 || submitted || ready || failed) {
            return false;
        }
        int target = nodeAt(pointerX, pointerY);
        if (target < 0) {
            return false;
        }
        extendPath(target);
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // 空格键：原地停顿一步
        if (keyCode == 32 && !submitted && !ready && !failed) {
            waitAction();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Checks run from cheap refusals to costly ones. A refused move returns before steps changes,
     * and only the directional, blocked and revisit refusals also cost stability. A move that
     * passes commits position and step first, then applies step pressure, collapses the edge,
     * applies the node's effect, runs the timer, hazard and stability checks, and evaluates the
     * core last.
     */
    private void extendPath(int target) {
        if (!config.adjacent(currentIndex, target)) {
            status = Component.m_237115_(PREFIX + "status.adjacent");
            return;
        }
        LingqiTrajectoryConfig.BranchDefinition branch = config.branch();
        // A branch core may only be entered straight from the split node.
        if (branch != null && branch.isBranchCore(target) && currentIndex != branch.splitNode()) {
            status = Component.m_237115_(PREFIX + "status.branch_entry");
            return;
        }
        // While the branch is unfinished, the only moves allowed from the split node lead into
        // branch cores.
        if (branch != null && currentIndex == branch.splitNode() && !branchComplete && !branch.isBranchCore(target)) {
            status = Component.m_237115_(PREFIX + "status.branch_missing");
            return;
        }
        // The same edge key serves the collapsed check now and the collapse marking after the
        // move.
        LingqiTrajectoryConfig.Edge edge = config.edge(currentIndex, target);
        if (collapsedEdges.contains(edge)) {
            status = Component.m_237115_(PREFIX + "status.collapsed");
            return;
        }
        LingqiTrajectoryConfig.DirectedEdge rule = config.directionalRule(currentIndex, target);
        // A rule exists for this pair but points the other way. Going against it costs 10
        // stability and the player stays in place.
        if (rule != null && (rule.from() != currentIndex || rule.to() != target)) {
            changeStability(-10);
            status = Component.m_237115_(PREFIX + "status.directional");
            checkStabilityFailure();
            return;
        }
        // Leaving a rotating node is allowed only in the direction it currently points.
        if (!canLeaveRotatingNode(target)) {
            status = Component.m_237115_(PREFIX + "status.rotating");
            return;
        }
        LingqiTrajectoryConfig.Node node = config.node(target);
        if (node.type() == LingqiTrajectoryConfig.NodeType.BLOCKED) {
            changeStability(-14);
            status = Component.m_237115_(PREFIX + "status.blocked");
            checkStabilityFailure();
            return;
        }
        if (disabledLinkedNodes.contains(target)) {
            status = Component.m_237115_(PREFIX + "status.linked_blocked");
            return;
        }
        if (node.type() == LingqiTrajectoryConfig.NodeType.GATE && !openedGateGroups.contains(node.group())) {
            status = Component.m_237115_(PREFIX + "status.gate_closed");
            return;
        }
        if (node.type() == LingqiTrajectoryConfig.NodeType.QI_CHANNEL && node.qiType() != qiType) {
            status = Component.m_237110_(PREFIX + "status.qi_mismatch", qiName(node.qiType()));
            return;
        }
        // Uses the step count before this move, so a cell the hazard occupies right now can't be
        // entered.
        if (isHazardAt(target, steps)) {
            status = Component.m_237115_(PREFIX + "status.hazard_blocked");
            return;
        }
        if (visited.contains(target)) {
            // Example: stability 100 drops to 84 and the player stays put; six such clicks bring
            // it from 100 to 4, and a seventh reaches 0 and fails.
            changeStability(-16);
            status = Component.m_237115_(PREFIX + "status.revisited");
            checkStabilityFailure();
            return;
        }

        int from = currentIndex;
        int dx = config.column(target) - config.column(from);
        int dy = config.row(target) - config.row(from);
        // Repeating the direction of the move that entered the REVERSE node costs 22 stability,
        // but the move still goes ahead.
        if (mustTurn) {
            if (dx == lastDx && dy == lastDy) {
                changeStability(-22);
                status = Component.m_237115_(PREFIX + "status.reverse_failed");
            }
            mustTurn = false;
        }

        currentIndex = target;
        path.add(target);
        visited.add(target);
        steps++;
        // Runs before the node effect so that a step past the maximum fails without applying the
        // node.
        applyStepPressure();
        if (failed) {
            return;
        }
        // The edge is marked only after the crossing, so the first use is allowed and later
        // attempts are refused.
        if (config.collapsingEdges().contains(edge)) {
            collapsedEdges.add(edge);
        }
        // This may move currentIndex back, through a false-core bounce or a branch return, or may
        // fail the game, which is why both are checked afterwards.
        activateNode(node, target, from);
        if (failed) {
            return;
        }
        // The direction is recorded only when the player really stayed on the target; bounce
        // handlers have already zeroed it.
        if (currentIndex == target) {
            lastDx = dx;
            lastDy = dy;
        }
        // The hazard check uses the new step count, so a hazard that moves onto the player's new
        // cell costs 25 stability.
        checkTimedDeadlines();
        checkHazardCollision();
        checkStabilityFailure();
        if (!failed && target == config.finalCoreIndex()) {
            evaluateCore();
        }
        updateButtons();
    }

    /**
     * The exit direction is floorMod(rotation + steps, 4): 0 is up, 1 right, 2 down and 3 left.
     * Example: rotation 3 at step 2 gives 5 mod 4 = 1, so only the move to the right neighbour is
     * allowed. floorMod keeps negative rotations within 0 to 3.
     */
    private boolean canLeaveRotatingNode(int target) {
        LingqiTrajectoryConfig.Node current = config.node(currentIndex);
        if (current.type() != LingqiTrajectoryConfig.NodeType.ROTATING) {
            return true;
        }
        int direction = Math.floorMod(current.rotation() + steps, 4);
        int dx = config.column(target) - config.column(currentIndex);
        int dy = config.row(target) - config.row(currentIndex);
        return switch (direction) {
            case 0 -> dx == 0 && dy == -1;
            case 1 -> dx == 1 && dy == 0;
            case 2 -> dx == 0 && dy == 1;
            default -> dx == -1 && dy == 0;
        };
    }

    /**
     * A wait spends a step without moving. It rotates rotating nodes, moves hazards and brings
     * timer deadlines closer, but leaves lastDx, lastDy and mustTurn untouched.
     */
    private void waitAction() {
        if (submitted || ready || failed) {
            return;
        }
        steps++;
        status = Component.m_237115_(PREFIX + "status.wait");
        applyStepPressure();
        if (!failed) {
            checkTimedDeadlines();
            checkHazardCollision();
            checkStabilityFailure();
        }
        updateButtons();
    }

    /**
     * Example with ideal 10 and maximum 14: steps 11 through 14 each cost 7 stability, and step 15
     * fails. The status set here can be overwritten by later checks in the same turn.
     */
    private void applyStepPressure() {
        if (steps > config.idealSteps()) {
            changeStability(-7);
            status = Component.m_237115_(PREFIX + "status.over_ideal");
        }
        if (steps > config.maximumSteps()) {
            fail(PREFIX + "status.too_many_steps");
        }
    }

    /**
     * The index joins activatedNodes before the dispatch, so a false core still counts as
     * activated even though the player is bounced off it.
     */
    private void activateNode(LingqiTrajectoryConfig.Node node, int index, int previousIndex) {
        activatedNodes.add(index);
        switch (node.type()) {
            case ELEMENT -> activateElementNode(node, index);
            case GATHER -> {
                // Strength is kept between 0 and 150 after a gather. Drains only floor it at 0, so
                // evaluateCore's range check is what enforces the config bounds.
                strength = Mth.m_14045_(strength + node.amount(), 0, 150);
                if (!node.required()) {
                    optionalScore++;
                }
                status = Component.m_237110_(PREFIX + "status.gathered", node.amount());
            }
            case DRAIN -> {
                strength = Math.max(0, strength - node.amount());
                status = Component.m_237110_(PREFIX + "status.drained", node.amount());
            }
            case STABILIZE -> {
                changeStability(node.amount());
                if (!node.required()) {
                    optionalScore++;
                }
                status = Component.m_237110_(PREFIX + "status.stabilized", node.amount());
            }
            case SPLIT -> activateSplit(index);
            case REVERSE -> {
                // Negative amounts are ignored here, whereas UNSTABLE subtracts its amount as
                // given.
                changeStability(-Math.max(0, node.amount()));
                mustTurn = true;
                status = Component.m_237115_(PREFIX + "status.reverse");
            }
            case UNSTABLE -> {
                changeStability(-node.amount());
                status = Component.m_237110_(PREFIX + "status.unstable", node.amount());
            }
            case CONVERTER -> {
                qiType = node.qiType();
                status = Component.m_237110_(PREFIX + "status.converted", qiName(qiType));
            }
            case QI_CHANNEL -> status = Component.m_237110_(PREFIX + "status.channel", qiName(node.qiType()));
            case TIMED -> activateTimer(node);
            case TIMED_TARGET -> completeTimer(node);
            case LINKED -> activateLinked(index);
            case SWITCH -> {
                openedGateGroups.add(node.group());
                status = Component.m_237115_(PREFIX + "status.switch_open");
            }
            case GATE -> status = Component.m_237115_(PREFIX + "status.gate_passed");
            case SUB_CORE -> activateSubCore(index);
            case CORE -> {
                activatedCores.add(index);
                status = Component.m_237115_(PREFIX + "status.core");
            }
            case FALSE_CORE -> activateFalseCore(node, index, previousIndex);
            case ROTATING -> status = Component.m_237115_(PREFIX + "status.rotating_entered");
            default -> status = Component.m_237115_(PREFIX + "status.flowing");
        }
    }

    private void activateElementNode(LingqiTrajectoryConfig.Node node, int index) {
        // merge returns the new count. Example: with required elements [火, 火, 水], entering a third
        // 火 node gives 3 > 2 and fails. Optional element nodes count as well.
        int count = elementActivations.merge(node.element(), 1, Integer::sum);
        if (count > requiredElementCount(node.element())) {
            fail(PREFIX + "status.element_overload");
            return;
        }
        if (node.required()) {
            // In strict mode a required element whose order differs from expectedOrder sets
            // orderBroken, costs 28 stability and fails the game at once.
            if (config.strictOrder() && node.order() != expectedOrder) {
                orderBroken = true;
                changeStability(-28);
                fail(PREFIX + "status.wrong_order");
                return;
            }
            activatedRequired.add(index);
            if (config.strictOrder()) {
                expectedOrder++;
            }
        }
        status = Component.m_237110_(PREFIX + "status.element", elementName(node.element()));
    }

    /**
     * Counts duplicates in the required list. An element absent from the list gets 0, so entering
     * any such element node fails with overload.
     */
    private int requiredElementCount(String element) {
        int count = 0;
        for (String target : config.requiredElements()) {
            if (target.equals(element)) {
                count++;
            }
        }
        return count;
    }

    /**
     * The snapshot is taken only at the branch's own split node and only before the first branch
     * core is reached. Return trips go through returnToSplit and never re-enter this method.
     */
    private void activateSplit(int index) {
        LingqiTrajectoryConfig.BranchDefinition branch = config.branch();
        if (branch != null && branch.splitNode() == index && firstBranchCore < 0) {
            splitStrength = strength;
            splitQiType = qiType;
        }
        status = Component.m_237115_(PREFIX + "status.split");
    }

    /**
     * Cores outside the branch simply count as cores. For a branch core the first visit records
     * its strength and sends the player back to the split node. The second visit compares
     * strengths. Example: first 60, second 75, tolerance 10 gives a difference of 15 and fails.
     */
    private void activateSubCore(int index) {
        activatedCores.add(index);
        LingqiTrajectoryConfig.BranchDefinition branch = config.branch();
        if (branch == null || !branch.isBranchCore(index)) {
            status = Component.m_237115_(PREFIX + "status.core");
            return;
        }

        branchEdges.add(config.edge(branch.splitNode(), index));
        if (firstBranchCore < 0) {
            firstBranchCore = index;
            firstBranchStrength = strength;
            status = Component.m_237110_(PREFIX + "status.branch_first", strength);
            returnToSplit(branch);
            return;
        }

        int difference = Math.abs(firstBranchStrength - strength);
        if (difference > branch.balanceTolerance()) {
            fail(PREFIX + "status.branch_unbalanced");
            return;
        }
        branchComplete = true;
        status = Component.m_237110_(PREFIX + "status.branch_complete", difference);
        returnToSplit(branch);
    }

    /**
     * The split node is appended to path but not to visited, since it was visited on arrival.
     * Restoring strength and qi type from the snapshot makes both branch strengths comparable.
     * Clearing the direction and mustTurn means the next move is free.
     */
    private void returnToSplit(LingqiTrajectoryConfig.BranchDefinition branch) {
        path.add(branch.splitNode());
        currentIndex = branch.splitNode();
        strength = splitStrength;
        qiType = splitQiType;
        lastDx = 0;
        lastDy = 0;
        mustTurn = false;
    }

    /**
     * Example: started at step 4 with amount 3, the deadline is 7, so the target must be entered
     * on step 7 or earlier. Re-entering a timer node resets its deadline and clears its
     * completion.
     */
    private void activateTimer(LingqiTrajectoryConfig.Node node) {
        timerDeadlines.put(node.group(), steps + node.amount());
        completedTimers.remove(node.group());
        status = Component.m_237110_(PREFIX + "status.timer_started", node.amount());
    }

    /**
     * A target with no live deadline fails, whether its timer never started or was already
     * completed and removed. The step comparison is needed because this runs before
     * checkTimedDeadlines in extendPath.
     */
    private void completeTimer(LingqiTrajectoryConfig.Node node) {
        Integer deadline = timerDeadlines.get(node.group());
        if (deadline == null || steps > deadline) {
            fail(PREFIX + "status.timer_inactive");
            return;
        }
        completedTimers.add(node.group());
        timerDeadlines.remove(node.group());
        status = Component.m_237115_(PREFIX + "status.timer_complete");
    }

    /**
     * Iterates over a copy of the entries. Any live deadline already passed fails, whether the
     * step came from a move or a wait. Example: deadline 7 with steps at 8 fails.
     */
    private void checkTimedDeadlines() {
        for (Map.Entry<Integer, Integer> entry : List.copyOf(timerDeadlines.entrySet())) {
            if (steps > entry.getValue()) {
                fail(PREFIX + "status.timer_expired");
                return;
            }
        }
    }

    /**
     * Only the first pair containing this node is used, and its partner becomes unenterable. A
     * node in no pair just shows the normal flowing status.
     */
    private void activateLinked(int index) {
        for (LingqiTrajectoryConfig.LinkedPair pair : config.linkedPairs()) {
            if (pair.first() == index || pair.second() == index) {
                disabledLinkedNodes.add(pair.other(index));
                status = Component.m_237115_(PREFIX + "status.linked");
                return;
            }
        }
        status = Component.m_237115_(PREFIX + "status.flowing");
    }

    /**
     * Costs at least 1 stability and puts the player back on the previous node, which is re-added
     * to path. The false core stays visited, so trying it again is a revisit.
     */
    private void activateFalseCore(LingqiTrajectoryConfig.Node node, int index, int previousIndex) {
        changeStability(-Math.max(1, node.amount()));
        currentIndex = previousIndex;
        path.add(previousIndex);
        lastDx = 0;
        lastDy = 0;
        status = Component.m_237110_(PREFIX + "status.false_core", node.amount());
    }

    /**
     * This only costs stability; a failure follows only when checkStabilityFailure then finds
     * stability at 0.
     */
    private void checkHazardCollision() {
        if (isHazardAt(currentIndex, steps)) {
            changeStability(-25);
            status = Component.m_237115_(PREFIX + "status.hazard_hit");
        }
    }

    /**
     * positionAt is matched against real node indices, so a negative position, which drawHazards
     * also skips, never matches.
     */
    private boolean isHazardAt(int index, int action) {
        for (LingqiTrajectoryConfig.MovingHazard hazard : config.movingHazards()) {
            if (hazard.positionAt(action) == index) {
                return true;
            }
        }
        return false;
    }

    /**
     * The goals are checked in a fixed order and only the first one missing is reported. Passing
     * every check is the only way ready becomes true.
     */
    private void evaluateCore() {
        if (orderBroken || !exactElementCounts() || activatedRequired.size() < config.requiredNodes().size()) {
            fail(PREFIX + "status.missing_nodes");
            return;
        }
        if (!activatedCores.containsAll(config.coreNodes())) {
            fail(PREFIX + "status.missing_cores");
            return;
        }
        if (!allRequiredSystemsActivated()) {
            fail(PREFIX + "status.missing_systems");
            return;
        }
        if (completedTimers.size() < config.timedRequirements().size()) {
            fail(PREFIX + "status.missing_timers");
            return;
        }
        if (!branchComplete) {
            fail(PREFIX + "status.branch_missing");
            return;
        }
        if (strength < config.minimumStrength()) {
            fail(PREFIX + "status.weak_qi");
            return;
        }
        if (strength > config.maximumStrength()) {
            fail(PREFIX + "status.overloaded_qi");
            return;
        }
        ready = true;
        status = Component.m_237115_(PREFIX + "status.ready");
        updateButtons();
    }

    /**
     * Each required element must have been entered exactly as many times as it is listed. Extra
     * entries can't get this far because activateElementNode fails on overload.
     */
    private boolean exactElementCounts() {
        Map<String, Integer> required = new HashMap<>();
        for (String element : config.requiredElements()) {
            required.merge(element, 1, Integer::sum);
        }
        for (Map.Entry<String, Integer> entry : required.entrySet()) {
            if (elementActivations.getOrDefault(entry.getKey(), 0) != entry.getValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Covers required nodes of every type, including elements and cores, by looking at
     * activatedNodes.
     */
    private boolean allRequiredSystemsActivated() {
        for (int index = 0; index < config.nodes().size(); index++) {
            LingqiTrajectoryConfig.Node node = config.node(index);
            if (node.required() && !activatedNodes.contains(index)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Used only for the requirement line; required elements and cores are left out because they
     * have their own counters.
     */
    private int requiredSystemCount() {
        int count = 0;
        for (LingqiTrajectoryConfig.Node node : config.nodes()) {
            if (node.required() && node.type() != LingqiTrajectoryConfig.NodeType.ELEMENT
                    && node.type() != LingqiTrajectoryConfig.NodeType.CORE
                    && node.type() != LingqiTrajectoryConfig.NodeType.SUB_CORE) {
                count++;
            }
        }
        return count;
    }

    /**
     * Same filter as requiredSystemCount, applied to the nodes activated so far, so the two
     * numbers form a "done/total" pair.
     */
    private int activatedSystemCount() {
        int count = 0;
        for (int index : activatedNodes) {
            LingqiTrajectoryConfig.Node node = config.node(index);
            if (node.required() && node.type() != LingqiTrajectoryConfig.NodeType.ELEMENT
                    && node.type() != LingqiTrajectoryConfig.NodeType.CORE
                    && node.type() != LingqiTrajectoryConfig.NodeType.SUB_CORE) {
                count++;
            }
        }
        return count;
    }

    /**
     * submitted is set before the payload is sent so further presses return early. Once submitted,
     * no cancel is sent on close and the tick handler closes the screen after 24 ticks.
     */
    private void completePuzzle() {
        if (!ready || failed || submitted) {
            return;
        }
        submitted = true;
        status = Component.m_237115_(PREFIX + "success");
        PacketDistributor.sendToServer(new ModPayloads.ServerboundCompleteLearningGamePayload(token, requiredPoints));
        updateButtons();
    }

    /**
     * Clears ready as well, so a game can never be both failed and ready.
     */
    private void fail(String messageKey) {
        failed = true;
        ready = false;
        status = Component.m_237115_(messageKey);
        updateButtons();
    }

    private void changeStability(int delta) {
        // The upper bound is the starting stability, so stabilize nodes can only restore stability
        // that was lost.
        stability = Mth.m_14045_(stability + delta, 0, config.startingStability());
    }

    private void checkStabilityFailure() {
        if (stability <= 0) {
            fail(PREFIX + "status.no_stability");
        }
    }

    /**
     * Both buttons may still be null when resetPuzzle runs from the constructor. Wait is enabled
     * only while the game is in progress, and complete only while it is ready and not yet sent.
     */
    private void updateButtons() {
        if (waitButton != null) {
            waitButton.f_93623_ = !ready && !failed && !submitted;
        }
        if (completeButton != null) {
            completeButton.f_93623_ = ready && !failed && !submitted;
        }
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        animationTicks++;
        if (!submitted) {
            return;
        }
        completedTicks++;
        if (completedTicks >= 24 && f_96541_ != null) {
            f_96541_.m_91152_(null);
        }
    }

    @Override
    public void m_7379_() {
        // Closing before submission tells the server the game with this token was abandoned.
        if (!submitted) {
            PacketDistributor.sendToServer(new ModPayloads.ServerboundCancelLearningGamePayload(token));
        }
        super.m_7379_();
    }

    @Override
    public void m_280273_(GuiGraphics graphics) {
        // 阴暗覆盖层由 render 中的运转画布统一绘制。
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = panelX();
        int y = panelY();
        int width = panelWidth();
        int height = panelHeight();
        Minecraft mc = Minecraft.m_91087_();

        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xA0101716);
        CultivationGuiTextures.drawLandscape(graphics, x, y, width, height);
        graphics.m_280653_(mc.f_91062_, f_96539_, x + width / 2, y + 20, 0xFF38352E);
        drawCenteredFitted(graphics, targetName(), x + width / 2, y + 46, width - 30, 0xFF392F24);
        drawLeftRightLine(graphics,
                Component.m_237110_(PREFIX + "realm", realmName(config.realm())),
                Component.m_237110_(PREFIX + "stability", stability), y + 59,
                0xFF5B4A35,
                stability > 35 ? 0xFF2D7354 : 0xFF9A342C);
        drawLeftRightLine(graphics,
                Component.m_237110_(PREFIX + "steps", steps, config.maximumSteps()),
                Component.m_237110_(PREFIX + "strength_range", strength,
                        config.minimumStrength(), config.maximumStrength()), y + 71,
                0xFF5B4A35, strengthInRange() ? 0xFF2D7354 : 0xFF9A342C);
        drawLeftRightLine(graphics,
                Component.m_237110_(PREFIX + "qi_current", qiName(qiType)),
                Component.m_237110_(PREFIX + "optional_score", optionalScore), y + 83,
                qiColor(qiType), 0xFF6E5533);
        drawCenteredFitted(graphics,
                Component.m_237110_(PREFIX + "requirements", requiredNodesText()),
                x + width / 2, y + 95, width - 24, 0xFF6E5533);
        renderGrid(graphics, mouseX, mouseY, partialTick);
        drawCenteredFitted(graphics, status, x + width / 2, y + height - 43, width - 26,
                failed ? 0xFF9A342C : ready || submitted ? 0xFF28704A : 0xFF5B4A35);

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        int hovered = nodeAt(mouseX, mouseY);
        if (hovered >= 0) {
            graphics.m_280557_(mc.f_91062_, nodeTooltip(config.node(hovered), hovered), mouseX, mouseY);
        }
    }

    /**
     * The right-hand text is right-aligned by subtracting its measured width from the inner right
     * edge.
     */
    private void drawLeftRightLine(GuiGraphics graphics, Component left, Component right, int centerY,
                                   int leftColor, int rightColor) {
        Minecraft mc = Minecraft.m_91087_();
        graphics.m_280614_(mc.f_91062_, left, panelX() + HEADER_SIDE_INSET, centerY, leftColor, false);
        graphics.m_280614_(mc.f_91062_, right, panelX() + panelWidth() - HEADER_SIDE_INSET
                - mc.f_91062_.m_92852_(right), centerY, rightColor, false);
    }
    private boolean strengthInRange() {
        return strength >= config.minimumStrength() && strength <= config.maximumStrength();
    }

    /**
     * Node indices are treated as row-major: index+1 is the right neighbour unless the node is in
     * the last column, and index+width is the node below. Drawing only those two links from each
     * node draws every grid edge once.
     */
    private void renderGrid(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int pitch = cellPitch();
        int left = gridX();
        int top = gridY();
        int gridWidth = (config.width() - 1) * pitch;
        int gridHeight = (config.height() - 1) * pitch;

        graphics.m_280637_(left - 12, top - 12, gridWidth + 25, gridHeight + 25, 0xFF9A7B3F);
        for (int index = 0; index < config.nodes().size(); index++) {
            if (config.node(index).type() == LingqiTrajectoryConfig.NodeType.BLOCKED) {
                continue;
            }
            int column = config.column(index);
            int row = config.row(index);
            if (column + 1 < config.width()) {
                drawBaseConnection(graphics, index, index + 1);
            }
            if (row + 1 < config.height()) {
                drawBaseConnection(graphics, index, index + config.width());
            }
        }

        // Division binds tighter than &, so the path colour flips every 6 ticks: ticks 0 to 5 use
        // the first colour and ticks 6 to 11 the second.
        int pathColor = (animationTicks / 6 & 1) == 0 ? 0xFFE5BC4A : 0xFFFFDA72;
        for (int index = 1; index < path.size(); index++) {
            // Only consecutive path entries that are grid neighbours get a segment.
            if (config.adjacent(path.get(index - 1), path.get(index))) {
                drawConnection(graphics, path.get(index - 1), path.get(index), pathColor, 3);
            }
        }
        for (LingqiTrajectoryConfig.Edge edge : branchEdges) {
            drawConnection(graphics, edge.first(), edge.second(), 0xFFFFD76A, 3);
        }

        for (int index = 0; index < config.nodes().size(); index++) {
            drawNode(graphics, index, index == nodeAt(mouseX, mouseY), partialTick);
        }
        drawHazards(graphics, partialTick);
    }

    /**
     * Links touching a blocked node or crossing a collapsed edge are hidden, which shows the
     * player which routes are left. Directional edges get an arrow at their midpoint.
     */
    private void drawBaseConnection(GuiGraphics graphics, int first, int second) {
        if (config.node(second).type() == LingqiTrajectoryConfig.NodeType.BLOCKED
                || config.node(first).type() == LingqiTrajectoryConfig.NodeType.BLOCKED
                || collapsedEdges.contains(config.edge(first, second))) {
            return;
        }
        int color = connectionColor(first, second);
        drawConnection(graphics, first, second, color, 1);
        LingqiTrajectoryConfig.DirectedEdge rule = config.directionalRule(first, second);
        if (rule != null) {
            drawDirectionArrow(graphics, rule);
        }
    }

    /**
     * Priority: a qi channel on either end gives its qi colour, then a link into a closed gate is
     * darkened, and everything else uses the neutral colour.
     */
    private int connectionColor(int first, int second) {
        LingqiTrajectoryConfig.Node firstNode = config.node(first);
        LingqiTrajectoryConfig.Node secondNode = config.node(second);
        if (firstNode.type() == LingqiTrajectoryConfig.NodeType.QI_CHANNEL) {
            return qiColor(firstNode.qiType());
        }
        if (secondNode.type() == LingqiTrajectoryConfig.NodeType.QI_CHANNEL) {
            return qiColor(secondNode.qiType());
        }
        if (secondNode.type() == LingqiTrajectoryConfig.NodeType.GATE
                && !openedGateGroups.contains(secondNode.group())) {
            return 0xFF473E39;
        }
        return 0xFF6D6B48;
    }

    private void drawDirectionArrow(GuiGraphics graphics, LingqiTrajectoryConfig.DirectedEdge edge) {
        int firstX = gridX() + config.column(edge.from()) * cellPitch();
        int firstY = gridY() + config.row(edge.from()) * cellPitch();
        int secondX = gridX() + config.column(edge.to()) * cellPitch();
        int secondY = gridY() + config.row(edge.to()) * cellPitch();
        // Screen y grows downward, so a target below gets "v" and a target above gets "^".
        String arrow = secondX > firstX ? ">" : secondX < firstX ? "<" : secondY > firstY ? "v" : "^";
        graphics.m_280137_(Minecraft.m_91087_().f_91062_, arrow, (firstX + secondX) / 2, (firstY + secondY) / 2 - 4, 0xFFFFD76A);
    }

    /**
     * Example: thickness 3 covers y-1 up to y+2 (exclusive), which is three pixels; thickness 1
     * covers y up to y+1. The +1 on the far end makes the line reach the second node's centre
     * pixel.
     */
    private void drawConnection(GuiGraphics graphics, int first, int second, int color, int thickness) {
        int firstX = gridX() + config.column(first) * cellPitch();
        int firstY = gridY() + config.row(first) * cellPitch();
        int secondX = gridX() + config.column(second) * cellPitch();
        int secondY = gridY() + config.row(second) * cellPitch();
        if (firstY == secondY) {
            graphics.m_280509_(Math.min(firstX, secondX), firstY - thickness / 2,
                    Math.max(firstX, secondX) + 1, firstY + (thickness + 1) / 2, color);
        } else {
            graphics.m_280509_(firstX - thickness / 2, Math.min(firstY, secondY),
                    firstX + (thickness + 1) / 2, Math.max(firstY, secondY) + 1, color);
        }
    }

    /**
     * Two overlapping rectangles with trimmed corners form a rounded border, and the fill repeats
     * the shape inset by one pixel. Cores and false cores look alike at radius 7, while other
     * nodes use 6. The current node gets a pulsing outer ring.
     */
    private void drawNode(GuiGraphics graphics, int index, boolean hovered, float partialTick) {
        LingqiTrajectoryConfig.Node node = config.node(index);
        int centerX = gridX() + config.column(index) * cellPitch();
        int centerY = gridY() + config.row(index) * cellPitch();
        int fill = nodeColor(node, index);
        boolean current = index == currentIndex;
        boolean used = visited.contains(index) || activatedNodes.contains(index);
        int radius = node.type() == LingqiTrajectoryConfig.NodeType.CORE
                || node.type() == LingqiTrajectoryConfig.NodeType.FALSE_CORE ? 7 : 6;

        if (current) {
            float wave = 0.5F + 0.5F * Mth.m_14031_((animationTicks + partialTick) * 0.25F);
            int ring = wave > 0.5F ? 0xFFFFE18A : 0xFFE0B23D;
            graphics.m_280637_(centerX - radius - 3, centerY - radius - 3,
                    radius * 2 + 7, radius * 2 + 7, ring);
        }
        if (hovered) {
            graphics.m_280637_(centerX - radius - 2, centerY - radius - 2,
                    radius * 2 + 5, radius * 2 + 5, 0xFFFFFFFF);
        }
        int border = used ? 0xFFFFD66A : disabledLinkedNodes.contains(index) ? 0xFF602D36 : 0xFF171E1B;
        graphics.m_280509_(centerX - radius + 1, centerY - radius, centerX + radius, centerY + radius + 1, border);
        graphics.m_280509_(centerX - radius, centerY - radius + 1, centerX + radius + 1, centerY + radius, border);
        graphics.m_280509_(centerX - radius + 2, centerY - radius + 1, centerX + radius - 1, centerY + radius, fill);
        graphics.m_280509_(centerX - radius + 1, centerY - radius + 2, centerX + radius, centerY + radius - 1, fill);
        Component symbol = nodeSymbol(node);
        int textColor = node.type() == LingqiTrajectoryConfig.NodeType.BLOCKED ? 0xFFFFB4A8 : 0xFFF9F1D5;
        graphics.m_280653_(Minecraft.m_91087_().f_91062_, symbol, centerX, centerY - 4, textColor);
    }

    /**
     * Hazards are drawn at their position for the current step count, the same position
     * checkHazardCollision and the entry check use.
     */
    private void drawHazards(GuiGraphics graphics, float partialTick) {
        for (LingqiTrajectoryConfig.MovingHazard hazard : config.movingHazards()) {
            int index = hazard.positionAt(steps);
            if (index < 0) {
                continue;
            }
            int centerX = gridX() + config.column(index) * cellPitch();
            int centerY = gridY() + config.row(index) * cellPitch();
            float wave = 0.5F + 0.5F * Mth.m_14031_((animationTicks + partialTick) * 0.4F);
            int color = wave > 0.5F ? 0xFFFF4E45 : 0xFFB62528;
            graphics.m_280637_(centerX - 8, centerY - 8, 17, 17, color);
            graphics.m_280137_(Minecraft.m_91087_().f_91062_, "!", centerX, centerY - 4, color);
        }
    }

    /**
     * A disabled linked partner always uses the dark colour, whatever its type.
     */
    private int nodeColor(LingqiTrajectoryConfig.Node node, int index) {
        if (disabledLinkedNodes.contains(index)) {
            return 0xFF49333A;
        }
        return switch (node.type()) {
            case ELEMENT -> elementColor(node.element());
            case GATHER -> 0xFF297F72;
            case DRAIN -> 0xFF70543D;
            case STABILIZE -> 0xFF477EAA;
            case SPLIT -> 0xFF8A5AA4;
            case REVERSE -> 0xFF9A6A34;
            case UNSTABLE -> 0xFF9A3A3A;
            case CONVERTER, QI_CHANNEL, LINKED -> qiColor(node.qiType());
            case TIMED, TIMED_TARGET -> 0xFF8C6FAD;
            case SWITCH -> 0xFF3A8F60;
            case GATE -> openedGateGroups.contains(node.group()) ? 0xFF3A8F60 : 0xFF55443C;
            case SUB_CORE -> 0xFFB69239;
            case CORE -> 0xFFC48B24;
            case FALSE_CORE -> 0xFF7A622B;
            case ROTATING -> 0xFF3F8B91;
            case START -> 0xFF2B9B68;
            case BLOCKED -> 0xFF5A2D2B;
            default -> 0xFF56655B;
        };
    }

    private Component nodeSymbol(LingqiTrajectoryConfig.Node node) {
        // Uses the same direction formula as canLeaveRotatingNode, so the arrow shown is always
        // the only exit currently allowed.
        if (node.type() == LingqiTrajectoryConfig.NodeType.ROTATING) {
            return Component.m_237113_(switch (Math.floorMod(node.rotation() + steps, 4)) {
                case 0 -> "^";
                case 1 -> ">";
                case 2 -> "v";
                default -> "<";
            });
        }
        String key = switch (node.type()) {
            case ELEMENT -> "element." + elementKey(node.element());
            case GATHER -> "gather";
            case DRAIN -> "drain";
            case STABILIZE -> "stabilize";
            case SPLIT -> "split";
            case REVERSE -> "reverse";
            case UNSTABLE -> "unstable";
            case CONVERTER -> "converter";
            case QI_CHANNEL -> "qi_channel";
            case TIMED -> "timed";
            case TIMED_TARGET -> "timed_target";
            case LINKED -> "linked";
            case SWITCH -> "switch";
            case GATE -> "gate";
            case SUB_CORE -> "sub_core";
            case CORE -> "core";
            case FALSE_CORE -> "false_core";
            case START -> "start";
            case BLOCKED -> "blocked";
            default -> "normal";
        };
        return Component.m_237115_(PREFIX + "symbol." + key);
    }

    /**
     * A hazard sitting on the node replaces the node description. Ordered elements show a 1-based
     * position, so order 0 appears as 1.
     */
    private Component nodeTooltip(LingqiTrajectoryConfig.Node node, int index) {
        if (isHazardAt(index, steps)) {
            return Component.m_237115_(PREFIX + "node.moving_hazard");
        }
        if (node.type() == LingqiTrajectoryConfig.NodeType.ELEMENT) {
            return config.strictOrder() && node.order() >= 0
                    ? Component.m_237110_(PREFIX + "node.element_ordered",
                    node.order() + 1, elementName(node.element()))
                    : Component.m_237110_(PREFIX + "node.element", elementName(node.element()));
        }
        Component tooltip = switch (node.type()) {
            case GATHER, DRAIN, STABILIZE, UNSTABLE, FALSE_CORE -> Component.m_237110_(
                    PREFIX + "node." + node.type().name().toLowerCase(Locale.ROOT), node.amount());
            case CONVERTER, QI_CHANNEL, LINKED -> Component.m_237110_(
                    PREFIX + "node." + node.type().name().toLowerCase(Locale.ROOT), qiName(node.qiType()));
            case TIMED -> Component.m_237110_(PREFIX + "node.timed", node.amount());
            case ROTATING -> Component.m_237110_(PREFIX + "node.rotating", nodeSymbol(node));
            default -> Component.m_237115_(PREFIX + "node." + node.type().name().toLowerCase(Locale.ROOT));
        };
        return tooltip;
    }

    private Component requiredNodesText() {
        // LinkedHashMap keeps first-appearance order. Example: required [火, 水, 火] shows 火 with n/2
        // followed by 水 with n/1, where n is the current count.
        Map<String, Integer> required = new LinkedHashMap<>();
        for (String element : config.requiredElements()) {
            required.merge(element, 1, Integer::sum);
        }
        MutableComponent text = Component.m_237119_();
        int index = 0;
        if (required.isEmpty()) {
            text.m_7220_(Component.m_237115_(PREFIX + "none"));
        }
        for (Map.Entry<String, Integer> entry : required.entrySet()) {
            if (index++ > 0) {
                text.m_7220_(Component.m_237113_("  "));
            }
            text.m_7220_(elementName(entry.getKey()));
            text.m_7220_(Component.m_237113_(" " + elementActivations.getOrDefault(entry.getKey(), 0)
                    + "/" + entry.getValue()));
        }
        if (config.strictOrder() && !required.isEmpty()) {
            text.m_7220_(Component.m_237113_("  ")).m_7220_(Component.m_237115_(PREFIX + "ordered"));
        }
        text.m_7220_(Component.m_237113_("  ")).m_7220_(Component.m_237110_(
                PREFIX + "requirement.strength_range", strength, config.minimumStrength(), config.maximumStrength()));
        text.m_7220_(Component.m_237113_("  ")).m_7220_(Component.m_237110_(
                PREFIX + "requirement.cores", activatedCores.size(), config.coreNodes().size()));
        int systemCount = requiredSystemCount();
        if (systemCount > 0) {
            text.m_7220_(Component.m_237113_("  ")).m_7220_(Component.m_237110_(
                    PREFIX + "requirement.systems", activatedSystemCount(), systemCount));
        }
        if (!config.timedRequirements().isEmpty()) {
            text.m_7220_(Component.m_237113_("  ")).m_7220_(Component.m_237110_(
                    PREFIX + "requirement.timers", completedTimers.size(), config.timedRequirements().size()));
            // Remaining steps are floored at 0 and the smallest is shown; with no live timers the
            // result is -1 and the hint is omitted.
            int nearestDeadline = timerDeadlines.values().stream()
                    .mapToInt(deadline -> Math.max(0, deadline - steps)).min().orElse(-1);
            if (nearestDeadline >= 0) {
                text.m_7220_(Component.m_237113_(" ")).m_7220_(Component.m_237110_(
                        PREFIX + "requirement.timer_active", nearestDeadline));
            }
        }
        if (config.branch() != null) {
            text.m_7220_(Component.m_237113_("  ")).m_7220_(Component.m_237115_(PREFIX
                    + (branchComplete ? "requirement.branch_done" : "requirement.branch")));
        }
        return text;
    }
    /**
     * Falls back to the raw target id when the spell or method is unknown.
     */
    private Component targetName() {
        if ("spell".equals(learningType)) {
            ModSpells.SpellDef spell = ModSpells.get(targetId);
            return spell == null ? Component.m_237113_(targetId) : spell.name();
        }
        CultivationMethods.MethodDef method = CultivationMethods.get(targetId);
        return method == null ? Component.m_237113_(targetId) : Component.m_237115_(method.nameKey());
    }

    /**
     * Any realm string not listed, including null, maps to the lianqi key.
     */
    private static Component realmName(String realm) {
        String key = "筑基".equals(realm) ? "zhuji"
                : "金丹".equals(realm) ? "jindan"
                : "元婴".equals(realm) ? "yuanying"
                : "化神".equals(realm) ? "huashen"
                : "炼虚".equals(realm) ? "lianxu"
                : "合体".equals(realm) ? "heti"
                : "大乘".equals(realm) ? "dacheng"
                : "渡劫".equals(realm) ? "dujie"
                : "lianqi";
        return Component.m_237115_(PREFIX + "realm." + key);
    }

    private static Component elementName(String element) {
        return Component.m_237115_(PREFIX + "element." + elementKey(element));
    }

    private static Component qiName(LingqiTrajectoryConfig.QiType type) {
        return Component.m_237115_(PREFIX + "qi." + type.name().toLowerCase(Locale.ROOT));
    }

    /**
     * NORMAL and any other type not listed share the default colour.
     */
    private static int qiColor(LingqiTrajectoryConfig.QiType type) {
        return switch (type) {
            case FIRE -> 0xFFCA4938;
            case WATER -> 0xFF3E82C4;
            case THUNDER -> 0xFF8063D1;
            case YIN -> 0xFF6B4A78;
            case YANG -> 0xFFD5AE3C;
            default -> 0xFF74AFA1;
        };
    }

    /**
     * Unknown elements share the default node colour.
     */
    private static int elementColor(String element) {
        if ("金".equals(element)) {
            return 0xFF8E9AA3;
        }
        if ("木".equals(element)) {
            return 0xFF3F8A49;
        }
        if ("水".equals(element)) {
            return 0xFF3476B9;
        }
        if ("火".equals(element)) {
            return 0xFFB94432;
        }
        if ("土".equals(element)) {
            return 0xFFA87932;
        }
        if ("雷".equals(element)) {
            return 0xFF6551B8;
        }
        if ("冰".equals(element)) {
            return 0xFF6CB9CC;
        }
        if ("风".equals(element)) {
            return 0xFF3C9B8C;
        }
        if ("阳".equals(element)) {
            return 0xFFD5AE3C;
        }
        if ("阴".equals(element)) {
            return 0xFF59405F;
        }
        return 0xFF56655B;
    }

    /**
     * Unknown elements map to "none", so elementName still produces a key under the prefix.
     */
    private static String elementKey(String element) {
        if ("金".equals(element)) {
            return "metal";
        }
        if ("木".equals(element)) {
            return "wood";
        }
        if ("水".equals(element)) {
            return "water";
        }
        if ("火".equals(element)) {
            return "fire";
        }
        if ("土".equals(element)) {
            return "earth";
        }
        if ("雷".equals(element)) {
            return "thunder";
        }
        if ("冰".equals(element)) {
            return "ice";
        }
        if ("风".equals(element)) {
            return "wind";
        }
        if ("阳".equals(element)) {
            return "yang";
        }
        if ("阴".equals(element)) {
            return "yin";
        }
        return "none";
    }

    /**
     * Text wider than the limit is scaled down around its centre. Example: a 500-pixel line with a
     * 400 limit is drawn at scale 0.8. The pose is pushed and popped so the scaling doesn't leak
     * into later drawing.
     */
    private void drawCenteredFitted(GuiGraphics graphics, Component text, int centerX, int y, int maxWidth, int color) {
        int width = Minecraft.m_91087_().f_91062_.m_92852_(text);
        if (width <= maxWidth) {
            graphics.m_280653_(Minecraft.m_91087_().f_91062_, text, centerX, y, color);
            return;
        }
        float scale = maxWidth / (float) width;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(centerX, y, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280653_(Minecraft.m_91087_().f_91062_, text, 0, 0, color);
        graphics.m_280168_().m_85849_();
    }

    /**
     * The hit box is 8 pixels either side of a node centre, 17 by 17 in all. With the minimum
     * pitch of 16, a point exactly between two nodes hits both, and the lower index wins.
     */
    private int nodeAt(double pointerX, double pointerY) {
        int pitch = cellPitch();
        for (int index = 0; index < config.nodes().size(); index++) {
            int centerX = gridX() + config.column(index) * pitch;
            int centerY = gridY() + config.row(index) * pitch;
            if (Math.abs(pointerX - centerX) <= 8.0 && Math.abs(pointerY - centerY) <= 8.0) {
                return index;
            }
        }
        return -1;
    }

    private int panelWidth() {
        // Example: a 280-wide screen gives max(300, 268) = 300, then min(430, 300) = 300; a
        // 1000-wide screen gives 430.
        return Math.min(PANEL_WIDTH, Math.max(300, f_96543_ - 12));
    }

    private int panelHeight() {
        return Math.min(PANEL_HEIGHT, Math.max(278, f_96544_ - 12));
    }

    private int panelX() {
        return (f_96543_ - panelWidth()) / 2;
    }

    private int panelY() {
        return (f_96544_ - panelHeight()) / 2;
    }

    /**
     * Example: a 430 by 343 panel leaves 386 by 189 pixels. A 9 by 9 grid gives min(42, 21) = 21,
     * which the cap reduces to 20. The floor of 16 applies even when the grid then overflows the
     * space.
     */
    private int cellPitch() {
        int availableWidth = panelWidth() - 44;
        int availableHeight = panelHeight() - 154;
        return Math.max(16, Math.min(MAX_CELL_PITCH,
                Math.min(availableWidth / config.width(), availableHeight / config.height())));
    }

    /**
     * The grid's width is measured between the first and last node centres, (width - 1) * pitch,
     * and centred in the panel.
     */
    private int gridX() {
        int gridWidth = (config.width() - 1) * cellPitch();
        return panelX() + (panelWidth() - gridWidth) / 2;
    }

    private int gridY() {
        int gridHeight = (config.height() - 1) * cellPitch();
        // The grid is centred in a 172-pixel band starting 100 pixels below the panel top.
        // Example: 9 rows at pitch 20 span 160, giving a 6-pixel offset.
        return panelY() + 100 + (172 - gridHeight) / 2;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
