/*
 * Client-side screen for a node puzzle in which each row holds a numeric value that the player
 * nudges by one toward a per-row target, drawn as beads on a seven-mark rail. The constructor
 * decodes the server's parallel integer lists into per-node arrays and a list of validated links.
 * Clicks, keys and buttons only select a row or send a move, hint or cancel request tagged with
 * tablePos and token. Each request sets waitingForServer, and applyServerState clears it once a
 * reply with the same token arrives, then installs the new values, starts the slide animation and
 * sets a timed status. The per-tick handler advances the animation, status and finish counters
 * that every render method reads.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.item.RestrictionPuzzleLogic;
import com.example.immortal_cultivation_mod.network.RestrictionPayloads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class RestrictionPuzzleScreen extends Screen {
    /**
     * Fixed panel size; every layout offset below, including the clickable row band and the footer
     * at y+286, is measured from the panel's top-left corner.
     */
    private static final int PANEL_WIDTH = 430;
    private static final int PANEL_HEIGHT = 343;
    /**
     * Vertical offset of the first abacus row; later rows step down by rowSpacing().
     */
    private static final int ABACUS_TOP = 108;
    /**
     * Number of ticks a bead takes to slide from previousValues to values after a server update.
     */
    private static final int ANIMATION_TICKS = 8;

    private static final int WOOD_DARK = 0xFF160D09;
    private static final int WOOD = 0xFF2E1B10;
    private static final int WOOD_LIGHT = 0xFF51331D;
    private static final int GOLD_DARK = 0xFF705426;
    private static final int GOLD = 0xFFE0B84F;
    private static final int GOLD_BRIGHT = 0xFFFFE398;
    private static final int JADE_DARK = 0xFF155849;
    private static final int JADE = 0xFF3CA987;
    private static final int JADE_LIGHT = 0xFF9DE5C8;
    private static final int INK = 0xFF1C1712;
    private static final int IVORY = 0xFFF3E8C8;
    private static final int DANGER = 0xFFD05B43;

    private final BlockPos tablePos;
    /**
     * Session token sent with every request; applyServerState ignores replies whose token differs.
     */
    private final long token;
    private final int firstLayer;
    private final int attemptedLayers;
    private final RestrictionPuzzleLogic.Difficulty difficulty;
    private final int moveLimit;
    private final int instabilityInterval;
    private final ItemStack artifact;
    /**
     * Per-node target values, in the same order as values and flags.
     */
    private final int[] targets;
    /**
     * Per-node bit flags tested through isFlagged.
     */
    private final int[] flags;
    private final List<RestrictionPuzzleLogic.Link> links;

    /**
     * Current node values as last confirmed by the server; replaced as a whole array, never edited
     * in place.
     */
    private int[] values;
    /**
     * Values before the latest update, used as the start point of the slide animation.
     */
    private int[] previousValues;
    private int movesUsed;
    /**
     * Row targeted by moves; may point at a locked row after a click or arrow key, in which case
     * move() and the move buttons refuse it.
     */
    private int selectedNode;
    /**
     * Starts at ANIMATION_TICKS so the first frames show the beads at rest instead of animating.
     */
    private int animationTicks = ANIMATION_TICKS;
    private int statusTicks;
    private int finishedTicks;
    /**
     * Free-running tick counter that drives the aura, rays, link pulses and unstable flicker.
     */
    private int visualTicks;
    private int hintsRemaining;
    /**
     * True while a move or hint request is unanswered; blocks further requests so only one is in
     * flight.
     */
    private boolean waitingForServer;
    private boolean completed;
    private boolean failed;
    private Component status = Component.m_237119_();

    private CarvedButton moveLeftButton;
    private CarvedButton moveRightButton;
    private CarvedButton hintButton;
    private CarvedButton withdrawButton;

    public RestrictionPuzzleScreen(
            BlockPos tablePos,
            long token,
            int firstLayer,
            int attemptedLayers,
            int difficultyOrdinal,
            int moveLimit,
            int instabilityInterval,
            ResourceLocation artifactId,
            int hintsRemaining,
            List<Integer> values,
            List<Integer> targets,
            List<Integer> flags,
            List<Integer> flattenedLinks
    ) {
        super(Component.m_237115_("screen.immortal_cultivation_mod.restriction_puzzle.title"));
        this.tablePos = tablePos;
        this.token = token;
        // Layer numbers are forced to at least 1, so the header's range end
        // firstLayer+attemptedLayers-1 is never below its start.
        this.firstLayer = Math.max(1, firstLayer);
        this.attemptedLayers = Math.max(1, attemptedLayers);
        RestrictionPuzzleLogic.Difficulty[] difficulties = RestrictionPuzzleLogic.Difficulty.values();
        // An out-of-range ordinal is pulled to the nearest end of the Difficulty array instead of
        // throwing.
        this.difficulty = difficulties[Mth.m_14045_(difficultyOrdinal, 0, difficulties.length - 1)];
        this.moveLimit = Math.max(0, moveLimit);
        this.instabilityInterval = Math.max(0, instabilityInterval);
        this.hintsRemaining = Math.max(0, hintsRemaining);
        Item artifactItem = BuiltInRegistries.f_257033_.m_7745_(artifactId);
        // A missing artifact falls back to ItemStack.f_41583_, which renderArtifactFocus checks
        // before drawing the item.
        this.artifact = artifactItem == null ? ItemStack.f_41583_ : new ItemStack(artifactItem);
        // Node count is the shorter of the values and targets lists, capped at 12 and at least 1;
        // with two empty lists the puzzle gets one node with value 0 and target 0 from the toArray
        // fallback.
        int nodeCount = Math.max(1, Math.min(12, Math.min(values.size(), targets.size())));
        this.values = toArray(values, nodeCount, 0);
        // A copy rather than the same array, so the first render sees no difference and no slide.
        this.previousValues = this.values.clone();
        this.targets = toArray(targets, nodeCount, 0);
        this.flags = toArray(flags, nodeCount, 0);
        // Links are checked against nodeCount, so a link naming a node beyond the trimmed arrays
        // is dropped.
        this.links = decodeLinks(flattenedLinks, nodeCount);
        // Starts on the first unlocked row; if every row is locked it falls back to row 0.
        this.selectedNode = firstMovableNode();
    }

    @Override
    protected void m_7856_() {
        // Panel origin, offset by half the difference between f_96543_/f_96544_ and the panel
        // size; the same formula is repeated in the click and render code so hit areas match what
        // is drawn.
        int x = (this.f_96543_ - PANEL_WIDTH) / 2;
        int y = (this.f_96544_ - PANEL_HEIGHT) / 2;
        this.moveLeftButton = m_142416_(new CarvedButton(
                x + 81,
                y + 306,
                52,
                20,
                Component.m_237113_("<"),
                () -> move(-1)
        ));
        this.moveRightButton = m_142416_(new CarvedButton(
                x + 141,
                y + 306,
                52,
                20,
                Component.m_237113_(">"),
                () -> move(1)
        ));
        this.hintButton = m_142416_(new CarvedButton(
                x + 201,
                y + 306,
                64,
                20,
                hintMessage(),
                this::requestHint
        ));
        this.withdrawButton = m_142416_(new CarvedButton(
                x + 273,
                y + 306,
                76,
                20,
                Component.m_237115_("screen.immortal_cultivation_mod.restriction_puzzle.withdraw"),
                this::m_7379_
        ));
        // Sets the buttons' enabled state and hint label from the current state right after they
        // are created.
        refreshButtons();
    }

    private void move(int delta) {
        // Rejected locally while a reply is pending, after the puzzle ended, for an out-of-range
        // selection, or for a locked row (flag bit 1); no packet is sent in these cases.
        if (waitingForServer
                || completed
                || failed
                || selectedNode < 0
                || selectedNode >= values.length
                || isFlagged(selectedNode, 1)) {
            return;
        }
        // Set before sending so a second click or key press during the round trip is ignored.
        waitingForServer = true;
        refreshButtons();
        // The client does not change values itself; the new state only appears when the server
        // answers through applyServerState.
        PacketDistributor.sendToServer(
                new RestrictionPayloads.ServerboundPuzzleMove(tablePos, token, selectedNode, delta)
        );
    }

    private void requestHint() {
        // Hints are refused locally when none remain; the server reply still carries the
        // authoritative count.
        if (waitingForServer || completed || failed || hintsRemaining <= 0) {
            return;
        }
        waitingForServer = true;
        refreshButtons();
        PacketDistributor.sendToServer(new RestrictionPayloads.ServerboundPuzzleHint(tablePos, token));
    }

    public void applyServerState(
            long responseToken,
            List<Integer> responseValues,
            int responseMovesUsed,
            int statusCode,
            boolean instabilityTriggered,
            int responseHintsRemaining,
            boolean hintApplied
    ) {
        // A reply for another session, or with a different node count, is dropped;
        // waitingForServer then stays set.
        if (responseToken != token || responseValues.size() != values.length) {
            return;
        }

        // Any accepted reply unlocks input and takes the server's move and hint counts, even for
        // the rejection codes below.
        waitingForServer = false;
        movesUsed = Math.max(0, responseMovesUsed);
        hintsRemaining = Math.max(0, responseHintsRemaining);

        // Codes 1, 2, 8 and 9 are rejections: they show a message and return before values are
        // touched, so no bead moves.
        if (statusCode == 1) {
            setStatus("not_enough_qi", 70);
            refreshButtons();
            return;
        }

        if (statusCode == 2) {
            setStatus("invalid_move", 55);
            refreshButtons();
            return;
        }

        if (statusCode == 8) {
            setStatus("no_hints", 55);
            refreshButtons();
            return;
        }

        if (statusCode == 9) {
            setStatus("no_hint_move", 55);
            refreshButtons();
            return;
        }

        // Old values become the animation start, and animationTicks is reset so renderedValue
        // slides from them to the new values.
        int[] previous = values;
        previousValues = previous;
        values = toArray(responseValues, responseValues.size(), 0);
        // For a hint, the selection jumps to the row the server corrected so the player can see
        // which node moved.
        if (hintApplied) {
            selectCorrectedNode(previous, values);
        }
        animationTicks = 0;

        // Code 3 ends in success and codes 4 to 7 end in failure; either makes the tick handler
        // start finishedTicks and disables every button.
        if (statusCode == 3) {
            completed = true;
            setStatus("completed", 80);
        } else if (statusCode == 4) {
            failed = true;
            setStatus("failed_minor", 100);
        } else if (statusCode == 5) {
            failed = true;
            setStatus("failed_major", 100);
        } else if (statusCode == 6) {
            failed = true;
            setStatus("failed_catastrophic", 100);
        } else if (statusCode == 7) {
            failed = true;
            setStatus("failed_layer", 100);
        } else if (hintApplied) {
            setStatus("hint_used", 55);
        } else if (instabilityTriggered) {
            setStatus("unstable_shift", 55);
        } else {
            // A plain successful move clears any leftover message at once.
            status = Component.m_237119_();
            statusTicks = 0;
        }
        refreshButtons();
    }

    private void setStatus(String key, int ticks) {
        // Status keys share one message prefix; ticks is how long the footer shows the message,
        // counted down by the tick handler.
        status = Component.m_237115_("message.immortal_cultivation_mod.restriction." + key);
        statusTicks = ticks;
    }

    private void refreshButtons() {
        // Same conditions that move() checks, so the arrow buttons are greyed exactly when a move
        // would be refused.
        boolean canMove = !waitingForServer
                && !completed
                && !failed
                && selectedNode >= 0
                && selectedNode < values.length
                && !isFlagged(selectedNode, 1);
        // Buttons are null until the button-building method has run; refreshButtons can be reached
        // before that through the key handler.
        if (moveLeftButton != null) {
            moveLeftButton.f_93623_ = canMove;
        }
        if (moveRightButton != null) {
            moveRightButton.f_93623_ = canMove;
        }
        if (hintButton != null) {
            // The label is rebuilt each time because it embeds hintsRemaining.
            hintButton.m_93666_(hintMessage());
            hintButton.f_93623_ = !waitingForServer && !completed && !failed && hintsRemaining > 0;
        }
        if (withdrawButton != null) {
            // Withdraw stays usable while a reply is pending; only the end of the puzzle disables
            // it.
            withdrawButton.f_93623_ = !completed && !failed;
        }
    }

    private Component hintMessage() {
        return Component.m_237110_(
                "screen.immortal_cultivation_mod.restriction_puzzle.hint",
                hintsRemaining
        );
    }

    /**
     * Picks the first row whose value changed and got closer to its target. Example: before [2,5],
     * after [2,4], targets [3,3]; row 0 is unchanged, row 1 goes from distance 2 to 1, so row 1 is
     * selected. If no row qualifies, the selection is left alone.
     */
    private void selectCorrectedNode(int[] beforeValues, int[] afterValues) {
        for (int index = 0; index < Math.min(beforeValues.length, afterValues.length); index++) {
            if (beforeValues[index] == afterValues[index]) {
                continue;
            }
            int beforeDistance = Math.abs(beforeValues[index] - targets[index]);
            int afterDistance = Math.abs(afterValues[index] - targets[index]);
            if (afterDistance < beforeDistance) {
                selectedNode = index;
                return;
            }
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Buttons get the click first, so the abacus area under them never sees it.
        if (super.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        // Only button 0 reaches the rows, and nothing is selectable once the puzzle has ended.
        if (button != 0 || completed || failed) {
            return false;
        }

        int x = (this.f_96543_ - PANEL_WIDTH) / 2;
        int y = (this.f_96544_ - PANEL_HEIGHT) / 2;
        int spacing = rowSpacing();
        for (int index = 0; index < values.length; index++) {
            int rowY = y + ABACUS_TOP + index * spacing;
            // Each row's hit band is 7 pixels above and below its rail line and spans the rail
            // box; the tooltip code uses the same band.
            if (mouseY < rowY - 7 || mouseY > rowY + 7 || mouseX < x + 32 || mouseX > x + PANEL_WIDTH - 32) {
                continue;
            }
            selectedNode = index;
            refreshButtons();
            // A locked row can still be selected to show its state, but the click never sends a
            // move.
            if (isFlagged(index, 1)) {
                setStatus("locked_node", 45);
                return true;
            }
            // partialTick 1.0 means the hit test uses the bead position one tick ahead; at rest
            // this equals the confirmed value.
            int beadX = beadX(x, renderedValue(index, 1.0F));
            // Clicking more than 7 pixels left or right of the bead moves by one in that
            // direction; a click on the bead only selects the row.
            if (mouseX < beadX - 7) {
                move(-1);
            } else if (mouseX > beadX + 7) {
                move(1);
            }
            return true;
        }
        return false;
    }

    // GLFW key codes: arrow keys and WASD
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Left and right forward to move(), which applies all of its own guards; the key is
        // reported handled even when the move is refused.
        if (keyCode == 263 || keyCode == 65) {
            move(-1);
            return true;
        }
        if (keyCode == 262 || keyCode == 68) {
            move(1);
            return true;
        }
        if (keyCode == 265 || keyCode == 87) {
            // floorMod wraps the selection, so Up on row 0 selects the last row; values.length is
            // at least 1, so this cannot divide by zero.
            selectedNode = Math.floorMod(selectedNode - 1, values.length);
            refreshButtons();
            return true;
        }
        if (keyCode == 264 || keyCode == 83) {
            selectedNode = Math.floorMod(selectedNode + 1, values.length);
            refreshButtons();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        visualTicks++;
        // animationTicks stops at ANIMATION_TICKS, where renderedValue reaches the final value.
        if (animationTicks < ANIMATION_TICKS) {
            animationTicks++;
        }
        if (statusTicks > 0) {
            statusTicks--;
        }
        if (completed || failed) {
            finishedTicks++;
            // Finish delay is 42 ticks after a success and 65 after a failure, longer than the
            // 40-tick flash in renderStateFlash.
            int closeTick = completed ? 42 : 65;
            // After the delay the code passes null to f_96541_.m_91152_, guarded against f_96541_
            // being null.
            if (finishedTicks >= closeTick && this.f_96541_ != null) {
                this.f_96541_.m_91152_(null);
            }
        }
    }

    @Override
    public void m_7379_() {
        // A cancel packet is sent only while the puzzle is live; after a result the server session
        // needs no cancel.
        if (!completed && !failed) {
            PacketDistributor.sendToServer(new RestrictionPayloads.ServerboundCancelPuzzle(tablePos, token));
        }
        super.m_7379_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_280273_(GuiGraphics graphics) {
        // Dimming is drawn in render.
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = (this.f_96543_ - PANEL_WIDTH) / 2;
        int y = (this.f_96544_ - PANEL_HEIGHT) / 2;
        // The whole-screen dimming is drawn here first, because the overridden background method
        // draws nothing.
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xB5000000);

        CultivationGuiTextures.drawLandscape(graphics, x, y, PANEL_WIDTH, PANEL_HEIGHT);

        renderHeader(graphics, x, y);
        renderArtifactFocus(graphics, x + 215, y + 65, partialTick);
        renderAbacus(graphics, x, y, partialTick);
        renderFooter(graphics, x, y);
        // Buttons are drawn after the abacus so they sit above it, and the flash and tooltip come
        // after them so they cover both.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        renderStateFlash(graphics, x, y, partialTick);
        renderNodeTooltip(graphics, x, y, mouseX, mouseY);
    }

    private void renderWoodPanel(GuiGraphics graphics, int x, int y) {
        graphics.m_280509_(x - 6, y - 6, x + PANEL_WIDTH + 6, y + PANEL_HEIGHT + 6, 0xB0000000);
        graphics.m_280509_(x, y, x + PANEL_WIDTH, y + PANEL_HEIGHT, WOOD_DARK);
        graphics.m_280637_(x, y, PANEL_WIDTH, PANEL_HEIGHT, GOLD_DARK);
        graphics.m_280637_(x + 4, y + 4, PANEL_WIDTH - 8, PANEL_HEIGHT - 8, WOOD_LIGHT);

        for (int grain = 0; grain < 7; grain++) {
            int grainY = y + 5 + grain * 49;
            graphics.m_280509_(x + 5, grainY, x + PANEL_WIDTH - 5, grainY + 1,
                    grain % 2 == 0 ? 0xFF3C2415 : 0xFF25150D);
        }

        drawCornerCarving(graphics, x + 14, y + 14, 1, 1);
        drawCornerCarving(graphics, x + PANEL_WIDTH - 14, y + 14, -1, 1);
        drawCornerCarving(graphics, x + 14, y + PANEL_HEIGHT - 14, 1, -1);
        drawCornerCarving(graphics, x + PANEL_WIDTH - 14, y + PANEL_HEIGHT - 14, -1, -1);
    }

    private void renderHeader(GuiGraphics graphics, int x, int y) {
        // Title centred on the panel's horizontal midpoint.
        graphics.m_280653_(f_96547_, f_96539_, x + PANEL_WIDTH / 2, y + 20, INK);

        Component difficultyText = Component.m_237115_(
                "screen.immortal_cultivation_mod.restriction_puzzle.difficulty."
                        + difficulty.name().toLowerCase()
        );
        graphics.m_280614_(f_96547_, difficultyText, x + 24, y + 49, JADE_DARK, false);
        // Shows a layer range; for example firstLayer 3 with attemptedLayers 2 gives 3 to 4.
        graphics.m_280614_(
                f_96547_,
                Component.m_237110_(
                        "screen.immortal_cultivation_mod.restriction_puzzle.layers",
                        firstLayer,
                        firstLayer + attemptedLayers - 1
                ),
                x + 24,
                y + 62,
                GOLD_DARK,
                false
        );
    }

    private void renderArtifactFocus(GuiGraphics graphics, int centerX, int centerY, float partialTick) {
        // The aura swings between 1 and 5, so the outer diamond's radius pulses between 32 and 36.
        int aura = (int) (3 + Math.sin((visualTicks + partialTick) * 0.12D) * 2);
        drawDiamond(graphics, centerX, centerY, 31 + aura, 0x222ED09E);
        drawCircle(graphics, centerX, centerY, 27, GOLD_DARK);
        drawCircle(graphics, centerX, centerY, 23, JADE_DARK);
        drawCircle(graphics, centerX, centerY, 19, 0xFF102920);

        // Eight rays orbit at radius 35, alternating gold and jade; four spokes to radius 43 turn
        // the other way at 1.5 times that speed.
        double phase = (visualTicks + partialTick) * 0.018D;
        for (int ray = 0; ray < 8; ray++) {
            double angle = phase + (Math.PI * 2D * ray / 8D);
            int rayX = centerX + (int) Math.round(Math.cos(angle) * 35D);
            int rayY = centerY + (int) Math.round(Math.sin(angle) * 35D);
            drawDiamond(graphics, rayX, rayY, 2, ray % 2 == 0 ? GOLD : JADE_LIGHT);
        }
        for (int petal = 0; petal < 4; petal++) {
            double angle = -phase * 1.5D + (Math.PI * 2D * petal / 4D);
            int px = centerX + (int) Math.round(Math.cos(angle) * 43D);
            int py = centerY + (int) Math.round(Math.sin(angle) * 43D);
            drawLine(graphics, centerX, centerY, px, py, 0x887D6232);
        }

        if (!artifact.m_41619_()) {
            // The artifact is raised to z 120, scaled by 1.65 and drawn at -8,-8, which centres a
            // 16-pixel icon on the focus point; the pose is pushed and popped so the transform
            // does not leak.
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(centerX, centerY, 120.0F);
            graphics.m_280168_().m_85841_(1.65F, 1.65F, 1.0F);
            graphics.m_280480_(artifact, -8, -8);
            graphics.m_280168_().m_85849_();
        }
    }

    private void renderAbacus(GuiGraphics graphics, int x, int y, float partialTick) {
        int top = y + ABACUS_TOP - 12;
        // Frame height follows the node count and rowSpacing(), so it always encloses the last row
        // plus 12 pixels of margin.
        int bottom = y + ABACUS_TOP + (values.length - 1) * rowSpacing() + 12;
        graphics.m_280637_(x + 27, top - 1, PANEL_WIDTH - 54, bottom - top + 2, GOLD_DARK);
        graphics.m_280637_(x + 32, top + 3, PANEL_WIDTH - 64, bottom - top - 6, WOOD_LIGHT);
        // Links are drawn before the nodes so the bead boxes cover the line ends.
        renderFormationLinks(graphics, x, y, partialTick);

        for (int index = 0; index < values.length; index++) {
            renderNode(graphics, x, y, index, partialTick);
        }
    }

    private void renderFormationLinks(GuiGraphics graphics, int x, int y, float partialTick) {
        float flow = visualTicks + partialTick;
        for (int index = 0; index < links.size(); index++) {
            RestrictionPuzzleLogic.Link link = links.get(index);
            // Link ends follow the animated bead positions, so lines slide along with the beads.
            int ax = beadX(x, renderedValue(link.first(), partialTick));
            int ay = rowY(y, link.first());
            int bx = beadX(x, renderedValue(link.second(), partialTick));
            int by = rowY(y, link.second());

            // A link turns gold only when both of its nodes show correct, and every link turns
            // gold once the puzzle is completed.
            boolean linkSolved = nodeShowsCorrect(link.first()) && nodeShowsCorrect(link.second());
            int colour;
            if (completed || linkSolved) {
                colour = GOLD_BRIGHT;
            } else if (link.polarity() > 0) {
                colour = 0xAA9D742E;
            } else {
                colour = 0xAA3C9F83;
            }
            drawLine(graphics, ax, ay, bx, by, colour);

            // Each pulse travels from the first node to the second, looping about every 29 ticks
            // (1 / 0.035); the index*0.19 offset stops pulses on different links from moving in
            // step.
            float pulse = (flow * 0.035F + index * 0.19F) % 1.0F;
            int pulseX = Math.round(Mth.m_14179_(pulse, ax, bx));
            int pulseY = Math.round(Mth.m_14179_(pulse, ay, by));
            drawDiamond(graphics, pulseX, pulseY, 2, link.polarity() > 0 ? GOLD_BRIGHT : JADE_LIGHT);

            // Negative-polarity links get a minus sign at their midpoint in addition to the jade
            // colour.
            if (link.polarity() < 0) {
                graphics.m_280614_(f_96547_, Component.m_237113_("-"),
                        (ax + bx) / 2 - 1, (ay + by) / 2 - 4, JADE_LIGHT, true);
            }
        }
    }

    private void renderNode(GuiGraphics graphics, int originX, int originY, int index, float partialTick) {
        int rowY = rowY(originY, index);
        int trackLeft = railStart(originX);
        int trackRight = railEnd(originX);
        boolean selected = index == selectedNode;
        boolean hidden = isFlagged(index, 4);
        boolean locked = isFlagged(index, 1);
        boolean unstable = isFlagged(index, 2);
        boolean correct = nodeShowsCorrect(index);

        graphics.m_280509_(trackLeft - 5, rowY - 1, trackRight + 5, rowY + 2, 0xFF765033);
        graphics.m_280509_(trackLeft, rowY, trackRight, rowY + 1, 0xFFC08A4B);

        int beadX = beadX(originX, renderedValue(index, partialTick));
        // Shaded from the rail start to the bead, showing the value as a filled length.
        graphics.m_280509_(trackLeft, rowY - 1, beadX, rowY + 2, correct ? 0xCCF0C95D : 0xAA2B8C72);

        // Seven tick marks for values 0 through 6; the target tick is gold unless the node is
        // hidden (flag bit 4).
        for (int mark = 0; mark <= 6; mark++) {
            int markX = beadX(originX, mark);
            int colour = (mark == targets[index] && !hidden) ? GOLD : 0xFF5A4934;
            graphics.m_280509_(markX, rowY - 3, markX + 1, rowY + 4, colour);
        }

        if (!hidden) {
            int targetX = beadX(originX, targets[index]);
            drawDiamond(graphics, targetX, rowY - 6, 2, GOLD_BRIGHT);
        }

        // Colour precedence: locked grey beats unstable flicker, which beats the correct/incorrect
        // colour.
        int orbColor = correct ? GOLD : JADE;
        if (locked) {
            orbColor = 0xFF5B625C;
        } else if (unstable) {
            // tremor runs between 0 and 1; adding index offsets each row so unstable beads do not
            // flash together.
            double tremor = (Math.sin((visualTicks + partialTick) * 0.25D + index) + 1.0D) * 0.5D;
            orbColor = tremor > 0.5D ? DANGER : JADE;
        }
        if (selected) {
            graphics.m_280637_(beadX - 10, rowY - 7, 20, 14, GOLD_BRIGHT);
        }
        graphics.m_280509_(beadX - 8, rowY - 5, beadX + 9, rowY + 6, JADE_DARK);
        graphics.m_280509_(beadX - 6, rowY - 4, beadX + 7, rowY + 4, orbColor);
        graphics.m_280509_(beadX - 5, rowY - 3, beadX + 5, rowY - 1,
                locked ? 0xFF8B9289 : JADE_LIGHT);
        // The bead label is the confirmed value, not the animated one, so the number changes at
        // once while the bead slides.
        graphics.m_280137_(f_96547_, Integer.toString(values[index]), beadX, rowY - 4, INK);
        if (locked) {
            graphics.m_280509_(beadX - 3, rowY - 7, beadX + 4, rowY - 5, 0xFF252A28);
            graphics.m_280637_(beadX - 4, rowY - 8, 8, 4, 0xFF929A90);
        }

        graphics.m_280056_(f_96547_, Integer.toString(index + 1),
                originX + 42, rowY - 4, selected ? GOLD_BRIGHT : IVORY, true);
        Component targetText = Component.m_237110_(
                "screen.immortal_cultivation_mod.restriction_puzzle.target",
                hidden ? "?" : Integer.toString(targets[index])
        );
        graphics.m_280614_(f_96547_, targetText,
                originX + PANEL_WIDTH - 65, rowY - 4,
                hidden ? DANGER : GOLD_BRIGHT, true);

        // Edge arrows light up jade only on a selected row that is not locked, matching when a
        // move is allowed.
        drawTriangle(graphics, originX + 64, rowY, false,
                selected && !locked ? JADE_LIGHT : GOLD_DARK);
        drawTriangle(graphics, originX + PANEL_WIDTH - 64, rowY, true,
                selected && !locked ? JADE_LIGHT : GOLD_DARK);
    }

    private void renderFooter(GuiGraphics graphics, int x, int y) {
        graphics.m_280509_(x + 20, y + 286, x + PANEL_WIDTH - 20, y + 300, 0xBB0D241E);
        graphics.m_280637_(x + 19, y + 285, PANEL_WIDTH - 38, 16, GOLD_DARK);
        Component moves = moveLimit > 0
                ? Component.m_237110_(
                "screen.immortal_cultivation_mod.restriction_puzzle.moves_limited",
                movesUsed,
                moveLimit
        )
                : Component.m_237110_(
                "screen.immortal_cultivation_mod.restriction_puzzle.moves",
                movesUsed
        );
        // Move counter turns red once within 5 of the limit; for example, with a limit of 20 this
        // happens at 15 moves used. With no limit (0) it stays ivory.
        int movesColour = (moveLimit > 0 && movesUsed >= moveLimit - 5) ? DANGER : IVORY;
        graphics.m_280614_(f_96547_, moves, x + 27, y + 289, movesColour, true);
        // The cost argument is the constant 300.
        graphics.m_280653_(
                f_96547_,
                Component.m_237110_(
                        "screen.immortal_cultivation_mod.restriction_puzzle.cost",
                        300
                ),
                x + PANEL_WIDTH / 2,
                y + 289,
                GOLD_BRIGHT
        );
        if (instabilityInterval > 0) {
            graphics.m_280614_(
                    f_96547_,
                    Component.m_237110_(
                            "screen.immortal_cultivation_mod.restriction_puzzle.instability",
                            instabilityInterval
                    ),
                    x + PANEL_WIDTH - 75,
                    y + 289,
                    DANGER,
                    true
            );
        }

        // A blank status is skipped; after a result, the final message stays on screen even once
        // its ticks reach zero.
        if (statusTicks > 0 || completed || failed) {
            int color = completed ? GOLD_BRIGHT : failed ? DANGER : IVORY;
            if (!status.getString().isBlank()) {
                graphics.m_280653_(f_96547_, status, x + PANEL_WIDTH / 2, y + 334, color);
            }
        }
    }

    private void renderStateFlash(GuiGraphics graphics, int x, int y, float partialTick) {
        if (!completed && !failed) {
            return;
        }
        // Flash progress runs from 0 to 1 over 40 ticks. At finishedTicks 20 it is 0.5, giving
        // alpha 75 on success (half of 0x96) and a ring radius of 18 + 72 = 90.
        float progress = Mth.m_14036_((finishedTicks + partialTick) / 40.0F, 0.0F, 1.0F);
        int alpha = (int) ((1.0F - progress) * (completed ? 0x96 : 0x73));
        int colour = completed ? 0x00F5C85B : 0x00B5231C;
        // The alpha is shifted into the top byte and ORed with the zero-alpha colour to build the
        // translucent overlay.
        graphics.m_280509_(x + 5, y + 5, x + PANEL_WIDTH - 5, y + PANEL_HEIGHT - 5, alpha << 24 | colour);
        int radius = 18 + (int) (progress * 145);
        drawCircle(graphics, x + PANEL_WIDTH / 2, y + 174, radius,
                completed ? GOLD_BRIGHT : DANGER);
    }

    private void renderNodeTooltip(GuiGraphics graphics, int originX, int originY, int mouseX, int mouseY) {
        int spacing = rowSpacing();
        // Only the first row under the cursor gets a tooltip; it lists the node number and then
        // one line per set flag.
        for (int index = 0; index < values.length; index++) {
            int rowY = originY + ABACUS_TOP + index * spacing;
            if (mouseX < originX + 32 || mouseX > originX + PANEL_WIDTH - 32
                    || mouseY < rowY - 7 || mouseY > rowY + 7) {
                continue;
            }
            List<Component> tooltip = new ArrayList<>();
            tooltip.add(Component.m_237110_(
                    "screen.immortal_cultivation_mod.restriction_puzzle.node",
                    index + 1
            ));
            if (isFlagged(index, 1)) {
                tooltip.add(Component.m_237115_(
                        "screen.immortal_cultivation_mod.restriction_puzzle.locked"
                ));
            }
            if (isFlagged(index, 2)) {
                tooltip.add(Component.m_237115_(
                        "screen.immortal_cultivation_mod.restriction_puzzle.unstable"
                ));
            }
            if (isFlagged(index, 4)) {
                tooltip.add(Component.m_237115_(
                        "screen.immortal_cultivation_mod.restriction_puzzle.hidden"
                ));
            }
            graphics.m_280666_(f_96547_, tooltip, mouseX, mouseY);
            return;
        }
    }

    private float renderedValue(int index, float partialTick) {
        float progress = Mth.m_14036_((animationTicks + partialTick) / ANIMATION_TICKS, 0.0F, 1.0F);
        // Smoothstep easing, so the bead starts and stops gently. Example: 2 of 8 ticks gives
        // 0.25, eased to 0.15625 of the way from the old value to the new one.
        progress = progress * progress * (3.0F - 2.0F * progress);
        return Mth.m_14179_(progress, previousValues[index], values[index]);
    }

    private boolean nodeShowsCorrect(int index) {
        // Hidden nodes never count as correct, so neither their bead nor their links turn gold
        // even when the value matches.
        return !isFlagged(index, 4)
                && values[index] == targets[index];
    }

    // Flag bits: 1 locked, 2 unstable, 4 hidden.
    private boolean isFlagged(int index, int flag) {
        // Out-of-range indices, including the -1 a selection check might pass, read as not
        // flagged.
        return index >= 0 && index < flags.length && (flags[index] & flag) != 0;
    }

    private int firstMovableNode() {
        for (int index = 0; index < flags.length; index++) {
            if (!isFlagged(index, 1)) {
                return index;
            }
        }
        return 0;
    }

    private int rowSpacing() {
        // Rows pack to 15 pixels when there are more than 8; with 12 rows the last sits at 108 +
        // 11*15 = 273, still above the footer box at 286, whereas 20-pixel spacing would put it at
        // 328.
        return values.length <= 8 ? 20 : 15;
    }

    private int rowY(int originY, int index) {
        return originY + ABACUS_TOP + index * rowSpacing();
    }

    private static int railStart(int originX) {
        return originX + 84;
    }

    private static int railEnd(int originX) {
        // The rail spans originX+84 to originX+345, 261 pixels for the six steps between values 0
        // and 6.
        return originX + PANEL_WIDTH - 85;
    }

    private static int beadX(int originX, float value) {
        // Values map onto a 0-to-6 scale across the rail; a value of 3 gives progress 0.5, so the
        // bead lands at originX + 84 + 130.5, which rounds to originX+215.
        float progress = Mth.m_14036_(value, 0.0F, 6.0F) / 6.0F;
        return Math.round(Mth.m_14179_(progress, railStart(originX), railEnd(originX)));
    }

    private static int[] toArray(List<Integer> source, int size, int fallback) {
        int[] output = new int[size];
        for (int index = 0; index < size; index++) {
            // Copies the first size entries, pads any shortfall with fallback, and drops extra
            // entries.
            output[index] = index < source.size() ? source.get(index) : fallback;
        }
        return output;
    }

    private static List<RestrictionPuzzleLogic.Link> decodeLinks(List<Integer> flattened, int nodes) {
        List<RestrictionPuzzleLogic.Link> decoded = new ArrayList<>();
        // Reads consecutive triples of first node, second node and polarity; a trailing partial
        // triple is ignored.
        for (int index = 0; index + 2 < flattened.size(); index += 3) {
            int first = flattened.get(index);
            int second = flattened.get(index + 1);
            int polarity = flattened.get(index + 2);
            // Links that point outside the node range or join a node to itself are dropped.
            if (first >= 0 && first < nodes && second >= 0 && second < nodes && first != second) {
                decoded.add(new RestrictionPuzzleLogic.Link(
                        first,
                        second,
                        polarity < 0 ? -1 : 1
                ));
            }
        }
        // The result is unmodifiable, so links cannot change after construction.
        return List.copyOf(decoded);
    }

    private static void drawCornerCarving(
            GuiGraphics graphics,
            int anchorX,
            int anchorY,
            int directionX,
            int directionY
    ) {
        for (int length = 0; length < 12; length++) {
            int x = anchorX + length * directionX;
            int y = anchorY + length * directionY;
            graphics.m_280509_(Math.min(x, x + directionX), Math.min(anchorY, anchorY + directionY),
                    Math.max(x, x + directionX) + 1, Math.max(anchorY, anchorY + directionY) + 1, GOLD_DARK);
            graphics.m_280509_(Math.min(anchorX, anchorX + directionX), Math.min(y, y + directionY),
                    Math.max(anchorX, anchorX + directionX) + 1, Math.max(y, y + directionY) + 1, GOLD_DARK);
        }
        drawDiamond(graphics, anchorX + 12 * directionX, anchorY + 12 * directionY, 3, GOLD);
    }

    private static void drawTriangle(GuiGraphics graphics, int x, int y, boolean right, int colour) {
        // Nine one-pixel rows whose width peaks at 4 in the middle, forming an arrowhead that
        // points right or left from x.
        for (int row = -4; row <= 4; row++) {
            int width = 4 - Math.abs(row);
            if (right) {
                graphics.m_280509_(x, y + row, x + width + 1, y + row + 1, colour);
            } else {
                graphics.m_280509_(x - width, y + row, x + 1, y + row + 1, colour);
            }
        }
    }

    private static void drawLine(
            GuiGraphics graphics,
            int fromX,
            int fromY,
            int toX,
            int toY,
            int colour
    ) {
        // Integer error-stepping line walk; each step moves x, y or both toward the end point and
        // stamps a 2x2 square, so the loop ends exactly on the target.
        int deltaX = Math.abs(toX - fromX);
        int deltaY = Math.abs(toY - fromY);
        int stepX = fromX < toX ? 1 : -1;
        int stepY = fromY < toY ? 1 : -1;
        int error = deltaX - deltaY;

        while (true) {
            graphics.m_280509_(fromX, fromY, fromX + 2, fromY + 2, colour);
            if (fromX == toX && fromY == toY) {
                return;
            }
            int doubleError = error * 2;
            if (doubleError > -deltaY) {
                error -= deltaY;
                fromX += stepX;
            }
            if (doubleError < deltaX) {
                error += deltaX;
                fromY += stepY;
            }
        }
    }

    private static void drawCircle(GuiGraphics graphics, int centerX, int centerY, int radius, int colour) {
        // Point count grows with radius so large rings stay solid; radius 27 uses 135 points, and
        // small radii use at least 24.
        int segments = Math.max(24, radius * 5);
        for (int segment = 0; segment < segments; segment++) {
            double angle = Math.PI * 2D * segment / segments;
            int x = centerX + (int) Math.round(Math.cos(angle) * radius);
            int y = centerY + (int) Math.round(Math.sin(angle) * radius);
            graphics.m_280509_(x, y, x + 2, y + 2, colour);
        }
    }

    private static void drawDiamond(
            GuiGraphics graphics,
            int centerX,
            int centerY,
            int radius,
            int colour
    ) {
        // Rows from -radius to radius with widths of 2*half+1; a radius of 2 gives rows 1, 3, 5, 3
        // and 1 pixels wide.
        for (int row = -radius; row <= radius; row++) {
            int half = radius - Math.abs(row);
            graphics.m_280509_(centerX - half, centerY + row, centerX + half + 1, centerY + row + 1, colour);
        }
    }

    /**
     * Button whose press runs the supplied Runnable and whose look comes from
     * CultivationGuiTextures; the enabled flag set in refreshButtons is passed to the drawing
     * helpers so disabled buttons render differently.
     */
    private static final class CarvedButton extends AbstractButton {
        private final Runnable action;

        private CarvedButton(int x, int y, int width, int height, Component message, Runnable action) {
            super(x, y, width, height, message);
            this.action = action;
        }

        @Override
        public void m_5691_() {
            // The Runnable is the screen callback given at construction, such as move(-1) or
            // requestHint.
            action.run();
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            CultivationGuiTextures.drawButton(graphics, m_252754_(), m_252907_(), f_93618_, f_93619_,
                    f_93623_, m_198029_());
            CultivationGuiTextures.drawButtonText(graphics, m_6035_(), m_252754_(), m_252907_(),
                    f_93618_, f_93619_, f_93623_);
        }

        @Override
        protected void m_168797_(NarrationElementOutput output) {
            // Narration uses the standard helper, so the button's message is what gets read.
            m_168802_(output);
        }
    }
}
