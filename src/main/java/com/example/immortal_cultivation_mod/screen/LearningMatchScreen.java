/*
 * Runs a client-side match-three minigame on an 8x8 board of four colors, where the score must
 * reach a required point total. The click handler picks two orthogonally adjacent cells. A
 * per-call tick step then drives a small state machine: it swaps the pair, swaps it back when
 * nothing matches or clears the matched runs, lets survivors and fresh random balls fall, and
 * keeps clearing cascades before adding the move's points. Rendering reads the same board, phase
 * and tick counter to move balls smoothly between steps. Reaching the total sends a completion
 * payload carrying the token and score, and closing earlier sends a cancel payload carrying the
 * token.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class LearningMatchScreen extends Screen {
    private static final int BOARD_SIZE = 8;
    private static final int CELL_SIZE = 8;
    /**
     * 64 pixels per side, used both to hit-test clicks and to clip the drawn board.
     */
    private static final int BOARD_PIXELS = BOARD_SIZE * CELL_SIZE;
    private static final int PANEL_WIDTH = 224;
    private static final int PANEL_HEIGHT = 190;
    /**
     * Phase lengths counted in tickAnimation calls; easedAnimationProgress divides by these, so
     * each must stay positive.
     */
    private static final int SWAP_DURATION_TICKS = 6;
    private static final int CLEAR_DURATION_TICKS = 5;
    private static final int FALL_DURATION_TICKS = 8;
    /**
     * Board cells hold an index into this array, so every random draw uses its length as the
     * bound.
     */
    private static final int[] BALL_COLORS = {
            0xffe45b55,
            0xff4d91d9,
            0xffe0b83f,
            0xff63ad72
    };

    private final String learningType;
    private final String targetId;
    private final int requiredPoints;
    private final float difficulty;
    private final float talent;
    private final boolean assisted;
    private final long token;
    /**
     * Indexed board[row][column]; match sets and render exclusions pack a cell as row * BOARD_SIZE
     * + column, so row 2, column 5 becomes 21.
     */
    private final int[][] board = new int[BOARD_SIZE][BOARD_SIZE];
    private final Random random = new Random();

    /**
     * -1 means no cell is selected; the row and column fields are always set and cleared together.
     */
    private int selectedRow = -1;
    private int selectedColumn = -1;
    private int score;
    private int lastGain;
    private int lastGainTicks;
    private int completedTicks;
    private int animationTicks;
    /**
     * Cells of the pending swap, kept through SWAPPING and SWAPPING_BACK so the same pair can be
     * swapped back and drawn in motion.
     */
    private int swapFirstRow;
    private int swapFirstColumn;
    private int swapSecondRow;
    private int swapSecondColumn;
    /**
     * Points earned by the current move, summed over its first clear and every cascade, and moved
     * into score only by finishMove.
     */
    private int moveGain;
    private boolean initialized;
    private boolean completed;
    private AnimationPhase animationPhase = AnimationPhase.IDLE;
    /**
     * Non-null only between beginClearing and beginFalling, which resets it.
     */
    private MatchResult clearingMatch;
    /**
     * Replaced with an immutable list on each fall and emptied when the move finishes.
     */
    private List<FallingBall> fallingBalls = List.of();

    public LearningMatchScreen(String learningType, String targetId, int requiredPoints, float difficulty,
            float talent, boolean assisted, long token) {
        super(Component.m_237115_("screen.immortal_cultivation_mod.learning_game.title"));
        this.learningType = learningType;
        this.targetId = targetId;
        // Clamped to at least 1, so completion needs a positive score and the progress bar's
        // division by this value never divides by zero.
        this.requiredPoints = Math.max(1, requiredPoints);
        this.difficulty = difficulty;
        this.talent = talent;
        this.assisted = assisted;
        this.token = token;
    }

    @Override
    protected void m_7856_() {
        // Guarded so repeated calls keep the existing board and score instead of dealing a new
        // board.
        if (!this.initialized) {
            this.initialized = true;
            createPlayableBoard();
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only button 0 interacts with the board, and only until completion; any other input goes
        // to the superclass.
        if (button != 0 || this.completed) {
            return super.m_6375_(mouseX, mouseY, button);
        }
        // Clicks during an animation are consumed and ignored, so the board cannot change
        // mid-sequence.
        if (this.animationPhase != AnimationPhase.IDLE) {
            return true;
        }

        int boardLeft = boardX();
        int boardTop = boardY();
        if (mouseX < boardLeft || mouseX >= boardLeft + BOARD_PIXELS
                || mouseY < boardTop || mouseY >= boardTop + BOARD_PIXELS) {
            // Clicking outside the board drops any selection.
            this.selectedRow = -1;
            this.selectedColumn = -1;
            return super.m_6375_(mouseX, mouseY, button);
        }

        // The cast truncates the pixel offset, so with CELL_SIZE 8 an offset of 23.9 falls in
        // column 2.
        int column = (int) (mouseX - boardLeft) / CELL_SIZE;
        int row = (int) (mouseY - boardTop) / CELL_SIZE;
        if (this.selectedRow < 0) {
            this.selectedRow = row;
            this.selectedColumn = column;
            return true;
        }

        // Manhattan distance 1 means orthogonal neighbours only; a diagonal or distant click, or a
        // second click on the selected cell, moves the selection there instead.
        int distance = Math.abs(this.selectedRow - row) + Math.abs(this.selectedColumn - column);
        if (distance != 1) {
            this.selectedRow = row;
            this.selectedColumn = column;
            return true;
        }

        // The board is untouched here; tickAnimation performs the real swap once SWAPPING has run
        // its full duration.
        this.swapFirstRow = this.selectedRow;
        this.swapFirstColumn = this.selectedColumn;
        this.swapSecondRow = row;
        this.swapSecondColumn = column;
        this.selectedRow = -1;
        this.selectedColumn = -1;
        this.animationTicks = 0;
        this.animationPhase = AnimationPhase.SWAPPING;
        return true;
    }

    private void beginClearing(MatchResult match) {
        this.clearingMatch = match;
        // Assisted games score each clear twice, so a run of four gives 2000 instead of 1000;
        // saturatingAdd keeps the doubling from overflowing.
        int gain = this.assisted ? saturatingAdd(match.points(), match.points()) : match.points();
        this.moveGain = saturatingAdd(this.moveGain, gain);
        this.animationTicks = 0;
        this.animationPhase = AnimationPhase.CLEARING;
    }

    /**
     * Compacts each column downward, skipping matched cells, then fills the rows left empty at the
     * top with random colors. For a column with two matched cells, the six survivors land in rows
     * 7 down to 2, and two new balls target rows 1 and 0, starting at rows -1 and -2 so they enter
     * from above. The board gets its final layout at once; the FallingBall list only tells the
     * renderer where each ball came from.
     */
    private void beginFalling(Set<Integer> matched) {
        int[][] target = new int[BOARD_SIZE][BOARD_SIZE];
        List<FallingBall> moving = new ArrayList<>(BOARD_SIZE * BOARD_SIZE);
        for (int column = 0; column < BOARD_SIZE; column++) {
            int targetRow = BOARD_SIZE - 1;
            // Scanning from the bottom keeps survivors in their original order, while targetRow
            // tracks the next free slot from below.
            for (int sourceRow = BOARD_SIZE - 1; sourceRow >= 0; sourceRow--) {
                if (matched.contains(sourceRow * BOARD_SIZE + column)) {
                    continue;
                }
                int ball = this.board[sourceRow][column];
                target[targetRow][column] = ball;
                moving.add(new FallingBall(ball, column, sourceRow, targetRow));
                targetRow--;
            }

            // New balls start stacked above the board and drop into the emptied rows.
            int spawnOffset = 0;
            for (; targetRow >= 0; targetRow--) {
                int ball = this.random.nextInt(BALL_COLORS.length);
                target[targetRow][column] = ball;
                moving.add(new FallingBall(ball, column, -1 - spawnOffset, targetRow));
                spawnOffset++;
            }
        }
        // Copied row by row into the existing array because board is final; match checks and
        // rendering read it directly.
        for (int row = 0; row < BOARD_SIZE; row++) {
            System.arraycopy(target[row], 0, this.board[row], 0, BOARD_SIZE);
        }
        this.clearingMatch = null;
        this.fallingBalls = List.copyOf(moving);
        this.animationTicks = 0;
        this.animationPhase = AnimationPhase.FALLING;
    }

    /**
     * Commits the move's gain, shows "+N" for the next 40 tick calls, and then either completes
     * the game or makes sure a move is still possible.
     */
    private void finishMove() {
        this.score = saturatingAdd(this.score, this.moveGain);
        this.lastGain = this.moveGain;
        this.moveGain = 0;
        this.lastGainTicks = 40;
        this.animationPhase = AnimationPhase.IDLE;
        this.fallingBalls = List.of();
        // Completion is sent only once, because completed then blocks further clicks, and
        // finishMove runs only at the end of a click-started move.
        if (this.score >= this.requiredPoints) {
            this.completed = true;
            PacketDistributor.sendToServer(new ModPayloads.ServerboundCompleteLearningGamePayload(
                    this.token, this.score));
            return;
        }
        // If no single swap can make a match, the whole board is redealt; the score is kept.
        if (!hasPossibleMove()) {
            createPlayableBoard();
        }
    }

    /**
     * Scans rows and then columns for runs of three or more equal colors, adding pointsForRun for
     * each run and collecting every cell in a run. A cell in both a horizontal and a vertical run
     * is stored once, but both runs score, so an L made of two runs of three gives 200 from five
     * cells.
     */
    private MatchResult findMatches() {
        Set<Integer> matched = new HashSet<>();
        int points = 0;
        for (int row = 0; row < BOARD_SIZE; row++) {
            for (int column = 0; column < BOARD_SIZE;) {
                int color = this.board[row][column];
                int end = column + 1;
                while (end < BOARD_SIZE && color >= 0 && this.board[row][end] == color) {
                    end++;
                }
                int length = end - column;
                if (color >= 0 && length >= 3) {
                    points = saturatingAdd(points, pointsForRun(length));
                    for (int matchedColumn = column; matchedColumn < end; matchedColumn++) {
                        matched.add(row * BOARD_SIZE + matchedColumn);
                    }
                }
                // Jumps past the whole run, so each run is scored once rather than once per
                // starting cell.
                column = end;
            }
        }
        for (int column = 0; column < BOARD_SIZE; column++) {
            for (int row = 0; row < BOARD_SIZE;) {
                int color = this.board[row][column];
                int end = row + 1;
                while (end < BOARD_SIZE && color >= 0 && this.board[end][column] == color) {
                    end++;
                }
                int length = end - row;
                if (color >= 0 && length >= 3) {
                    points = saturatingAdd(points, pointsForRun(length));
                    for (int matchedRow = row; matchedRow < end; matchedRow++) {
                        matched.add(matchedRow * BOARD_SIZE + column);
                    }
                }
                row = end;
            }
        }
        return new MatchResult(matched, points);
    }

    /**
     * Gives each cell a color that does not complete a run of three with the two cells to its left
     * or the two above, so a fresh board has no ready-made matches. Up to 256 full fills are tried
     * until one has a possible move; if every attempt fails, the last fill stays.
     */
    private void createPlayableBoard() {
        for (int attempt = 0; attempt < 256; attempt++) {
            for (int row = 0; row < BOARD_SIZE; row++) {
                for (int column = 0; column < BOARD_SIZE; column++) {
                    int color;
                    // At most two colors can be excluded and four exist, so this loop always has a
                    // valid color to find.
                    do {
                        color = this.random.nextInt(BALL_COLORS.length);
                    } while ((column >= 2 && this.board[row][column - 1] == color
                            && this.board[row][column - 2] == color)
                            || (row >= 2 && this.board[row - 1][column] == color
                            && this.board[row - 2][column] == color));
                    this.board[row][column] = color;
                }
            }
            if (hasPossibleMove()) {
                return;
            }
        }
    }

    /**
     * Tests each cell with its right and its lower neighbour, which covers every adjacent pair
     * exactly once.
     */
    private boolean hasPossibleMove() {
        for (int row = 0; row < BOARD_SIZE; row++) {
            for (int column = 0; column < BOARD_SIZE; column++) {
                if (column + 1 < BOARD_SIZE && createsMatchAfterSwap(row, column, row, column + 1)) {
                    return true;
                }
                if (row + 1 < BOARD_SIZE && createsMatchAfterSwap(row, column, row + 1, column)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tries the swap on the live board and then repeats it to undo it, so callers see the board
     * unchanged.
     */
    private boolean createsMatchAfterSwap(int firstRow, int firstColumn, int secondRow, int secondColumn) {
        swap(firstRow, firstColumn, secondRow, secondColumn);
        boolean matched = !findMatches().cells().isEmpty();
        swap(firstRow, firstColumn, secondRow, secondColumn);
        return matched;
    }

    private void swap(int firstRow, int firstColumn, int secondRow, int secondColumn) {
        int value = this.board[firstRow][firstColumn];
        this.board[firstRow][firstColumn] = this.board[secondRow][secondColumn];
        this.board[secondRow][secondColumn] = value;
    }

    /**
     * A run of five or more scores 10000, a run of four 1000, and a run of three 100.
     */
    private static int pointsForRun(int length) {
        if (length >= 5) {
            return 10_000;
        }
        return length == 4 ? 1_000 : 100;
    }

    /**
     * Widens to long so the sum cannot wrap, then clamps into 0..Integer.MAX_VALUE;
     * Integer.MAX_VALUE plus 5 stays Integer.MAX_VALUE.
     */
    private static int saturatingAdd(int current, int added) {
        long sum = (long) current + added;
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, sum));
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Advances any animation and counts down the "+N" display; 20 calls after completion it
        // passes null to m_91152_ on f_96541_ when that field is set.
        tickAnimation();
        if (this.lastGainTicks > 0) {
            this.lastGainTicks--;
        }
        if (this.completed && ++this.completedTicks >= 20 && this.f_96541_ != null) {
            this.f_96541_.m_91152_(null);
        }
    }

    /**
     * Each call adds one to animationTicks, and the phase acts only when its duration is reached:
     * a swap takes 6 calls, a clear 5 and a fall 8.
     */
    private void tickAnimation() {
        if (this.animationPhase == AnimationPhase.IDLE) {
            return;
        }
        this.animationTicks++;
        if (this.animationTicks < animationDuration()) {
            return;
        }

        switch (this.animationPhase) {
            case SWAPPING -> {
                // The board is swapped only now; during SWAPPING the renderer moves balls read
                // from the unswapped cells.
                swap(this.swapFirstRow, this.swapFirstColumn, this.swapSecondRow, this.swapSecondColumn);
                MatchResult match = findMatches();
                this.animationTicks = 0;
                // A swap that makes no match is reversed by applying the same swap again after
                // another SWAP_DURATION_TICKS.
                if (match.cells().isEmpty()) {
                    this.animationPhase = AnimationPhase.SWAPPING_BACK;
                } else {
                    beginClearing(match);
                }
            }
            case SWAPPING_BACK -> {
                swap(this.swapFirstRow, this.swapFirstColumn, this.swapSecondRow, this.swapSecondColumn);
                this.animationTicks = 0;
                this.animationPhase = AnimationPhase.IDLE;
            }
            // Together with the FALLING case this loops: after each fall the board is rechecked,
            // and any new runs are cleared and scored until none remain.
            case CLEARING -> beginFalling(this.clearingMatch.cells());
            case FALLING -> {
                MatchResult cascade = findMatches();
                if (cascade.cells().isEmpty()) {
                    finishMove();
                } else {
                    beginClearing(cascade);
                }
            }
            case IDLE -> {
            }
        }
    }

    /**
     * IDLE returns 1 so the division in easedAnimationProgress stays defined.
     */
    private int animationDuration() {
        return switch (this.animationPhase) {
            case SWAPPING, SWAPPING_BACK -> SWAP_DURATION_TICKS;
            case CLEARING -> CLEAR_DURATION_TICKS;
            case FALLING -> FALL_DURATION_TICKS;
            case IDLE -> 1;
        };
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The panel is centered on the screen; the board is centered horizontally on its own width
        // and placed 94 pixels below the panel top.
        int x = (this.f_96543_ - PANEL_WIDTH) / 2;
        int y = (this.f_96544_ - PANEL_HEIGHT) / 2;
        int boardLeft = boardX();
        int boardTop = boardY();
        Minecraft minecraft = Minecraft.m_91087_();

        graphics.m_280509_(x - 3, y + 3, x + PANEL_WIDTH + 3, y + PANEL_HEIGHT + 4,
                0x66000000);
        graphics.m_280509_(x, y, x + PANEL_WIDTH, y + PANEL_HEIGHT, 0xfff0e8cf);
        graphics.m_280637_(x, y, PANEL_WIDTH, PANEL_HEIGHT, 0xff8d7753);
        graphics.m_280637_(x + 3, y + 3, PANEL_WIDTH - 6, PANEL_HEIGHT - 6,
                0xffc9b98d);
        graphics.m_280509_(x + 4, y + 4, x + PANEL_WIDTH - 4, y + 27, 0xff31554c);

        graphics.m_280653_(minecraft.f_91062_, this.f_96539_, x + PANEL_WIDTH / 2, y + 11,
                0xfff4eac7);
        graphics.m_280653_(minecraft.f_91062_, targetName(), x + PANEL_WIDTH / 2, y + 35,
                0xff43382d);
        graphics.m_280653_(minecraft.f_91062_,
                Component.m_237110_("screen.immortal_cultivation_mod.learning_game.modifiers",
                        formatDecimal(this.talent), formatDecimal(this.difficulty)),
                x + PANEL_WIDTH / 2, y + 48, 0xff6c604d);

        int barX = x + 22;
        int barY = y + 62;
        int barWidth = PANEL_WIDTH - 44;
        graphics.m_280509_(barX, barY, barX + barWidth, barY + 8, 0xff645b4b);
        // Fill width inside the 1-pixel border: with barWidth 180, a score of 50 out of 200 gives
        // round(178 * 0.25) = 45 pixels, and the min caps it once the score passes the
        // requirement.
        int fill = Math.min(barWidth - 2, Math.round((barWidth - 2)
                * Math.min(1.0F, (float) this.score / this.requiredPoints)));
        graphics.m_280509_(barX + 1, barY + 1, barX + 1 + fill, barY + 7, 0xffd5a62d);
        graphics.m_280637_(barX, barY, barWidth, 8, 0xff332e27);
        graphics.m_280653_(minecraft.f_91062_,
                Component.m_237110_("screen.immortal_cultivation_mod.learning_game.score",
                        this.score, this.requiredPoints), x + PANEL_WIDTH / 2, y + 73, 0xff43382d);

        graphics.m_280509_(boardLeft - 2, boardTop - 2, boardLeft + BOARD_PIXELS + 2,
                boardTop + BOARD_PIXELS + 2, 0xff473e31);
        graphics.m_280637_(boardLeft - 2, boardTop - 2, BOARD_PIXELS + 4,
                BOARD_PIXELS + 4, 0xffb79a5a);
        renderBoard(graphics, boardLeft, boardTop, partialTick);
        if (this.selectedRow >= 0) {
            graphics.m_280637_(boardLeft + this.selectedColumn * CELL_SIZE,
                    boardTop + this.selectedRow * CELL_SIZE, CELL_SIZE, CELL_SIZE, 0xffffffff);
        }

        // Footer priority is the completion message, then the recent gain while its countdown
        // runs, and otherwise the hint.
        if (this.completed) {
            graphics.m_280653_(minecraft.f_91062_,
                    Component.m_237115_("screen.immortal_cultivation_mod.learning_game.complete"),
                    x + PANEL_WIDTH / 2, y + 165, 0xff287045);
        } else if (this.lastGainTicks > 0 && this.lastGain > 0) {
            graphics.m_280653_(minecraft.f_91062_,
                    Component.m_237113_("+" + this.lastGain), x + PANEL_WIDTH / 2, y + 165,
                    0xffb36a22);
        } else {
            graphics.m_280653_(minecraft.f_91062_,
                    Component.m_237115_("screen.immortal_cultivation_mod.learning_game.hint"),
                    x + PANEL_WIDTH / 2, y + 165, 0xff6c604d);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private void renderBoard(GuiGraphics graphics, int boardLeft, int boardTop, float partialTick) {
        // Clipped to the board, so balls starting above row 0 stay hidden until they fall in.
        graphics.m_280588_(boardLeft, boardTop, boardLeft + BOARD_PIXELS, boardTop + BOARD_PIXELS);
        switch (this.animationPhase) {
            case SWAPPING, SWAPPING_BACK -> renderSwappingBoard(graphics, boardLeft, boardTop, partialTick);
            case CLEARING -> renderClearingBoard(graphics, boardLeft, boardTop, partialTick);
            case FALLING -> renderFallingBoard(graphics, boardLeft, boardTop, partialTick);
            case IDLE -> renderStaticBoard(graphics, boardLeft, boardTop, -1, -1);
        }
        graphics.m_280618_();
    }

    /**
     * Excluded cells use the packed row * BOARD_SIZE + column form; -1 excludes nothing.
     */
    private void renderStaticBoard(GuiGraphics graphics, int boardLeft, int boardTop,
            int excludedFirst, int excludedSecond) {
        for (int row = 0; row < BOARD_SIZE; row++) {
            for (int column = 0; column < BOARD_SIZE; column++) {
                int index = row * BOARD_SIZE + column;
                if (index == excludedFirst || index == excludedSecond) {
                    continue;
                }
                drawBall(graphics, boardLeft + column * CELL_SIZE, boardTop + row * CELL_SIZE,
                        BALL_COLORS[this.board[row][column]], 1.0F);
            }
        }
    }

    private void renderSwappingBoard(GuiGraphics graphics, int boardLeft, int boardTop, float partialTick) {
        // The two swapping balls are skipped in the static pass and drawn at interpolated
        // positions, each moving toward the other's cell.
        int excludedFirst = this.swapFirstRow * BOARD_SIZE + this.swapFirstColumn;
        int excludedSecond = this.swapSecondRow * BOARD_SIZE + this.swapSecondColumn;
        renderStaticBoard(graphics, boardLeft, boardTop, excludedFirst, excludedSecond);

        float progress = easedAnimationProgress(partialTick);
        float firstColumn = lerp(this.swapFirstColumn, this.swapSecondColumn, progress);
        float firstRow = lerp(this.swapFirstRow, this.swapSecondRow, progress);
        float secondColumn = lerp(this.swapSecondColumn, this.swapFirstColumn, progress);
        float secondRow = lerp(this.swapSecondRow, this.swapFirstRow, progress);
        // In SWAPPING_BACK the board is already swapped, so the same code draws each ball
        // returning to its own cell.
        drawBall(graphics, boardLeft + firstColumn * CELL_SIZE, boardTop + firstRow * CELL_SIZE,
                BALL_COLORS[this.board[this.swapFirstRow][this.swapFirstColumn]], 1.0F);
        drawBall(graphics, boardLeft + secondColumn * CELL_SIZE, boardTop + secondRow * CELL_SIZE,
                BALL_COLORS[this.board[this.swapSecondRow][this.swapSecondColumn]], 1.0F);
    }

    private void renderClearingBoard(GuiGraphics graphics, int boardLeft, int boardTop, float partialTick) {
        // Matched balls shrink with eased progress down to 12% scale rather than vanishing before
        // beginFalling replaces them.
        float scale = Math.max(0.12F, 1.0F - easedAnimationProgress(partialTick));
        Set<Integer> cleared = this.clearingMatch == null ? Set.of() : this.clearingMatch.cells();
        for (int row = 0; row < BOARD_SIZE; row++) {
            for (int column = 0; column < BOARD_SIZE; column++) {
                int index = row * BOARD_SIZE + column;
                drawBall(graphics, boardLeft + column * CELL_SIZE, boardTop + row * CELL_SIZE,
                        BALL_COLORS[this.board[row][column]], cleared.contains(index) ? scale : 1.0F);
            }
        }
    }

    /**
     * fallingBalls holds one entry for every cell of the new board, so no static pass is needed
     * here.
     */
    private void renderFallingBoard(GuiGraphics graphics, int boardLeft, int boardTop, float partialTick) {
        float progress = easedAnimationProgress(partialTick);
        for (FallingBall ball : this.fallingBalls) {
            float row = lerp(ball.sourceRow(), ball.targetRow(), progress);
            drawBall(graphics, boardLeft + ball.column() * CELL_SIZE, boardTop + row * CELL_SIZE,
                    BALL_COLORS[ball.color()], 1.0F);
        }
    }

    /**
     * Smoothstep easing of linear progress from 0 to 1; a linear value of 0.25 gives 0.15625.
     * partialTick adds fractional progress beyond animationTicks, and the min stops overshoot.
     */
    private float easedAnimationProgress(float partialTick) {
        float progress = Math.min(1.0F, (this.animationTicks + partialTick) / animationDuration());
        return progress * progress * (3.0F - 2.0F * progress);
    }

    private static float lerp(float start, float end, float progress) {
        return start + (end - start) * progress;
    }

    /**
     * Shapes are given relative to the cell center passed to m_252880_, so the scale from
     * renderClearingBoard shrinks a ball around its middle.
     */
    private void drawBall(GuiGraphics graphics, float left, float top, int color, float scale) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(left + CELL_SIZE * 0.5F, top + CELL_SIZE * 0.5F, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        int halfSize = CELL_SIZE / 2;
        graphics.m_280509_(-halfSize, -halfSize, halfSize, halfSize, 0xff292822);
        graphics.m_280509_(-2, -3, 2, 3, color);
        graphics.m_280509_(-3, -2, 3, 2, color);
        graphics.m_280509_(-2, -2, 0, 0, 0x66ffffff);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Unknown spell or method ids fall back to the raw id as literal text; any learningType other
     * than the two named ones is looked up as a cultivation method.
     */
    private Component targetName() {
        if ("restriction_insight".equals(this.learningType)) {
            return Component.m_237115_("item.immortal_cultivation_mod.restriction_insight");
        }
        if ("spell".equals(this.learningType)) {
            ModSpells.SpellDef spell = ModSpells.get(this.targetId);
            return spell == null ? Component.m_237113_(this.targetId) : spell.name();
        }
        CultivationMethods.MethodDef method = CultivationMethods.get(this.targetId);
        return method == null ? Component.m_237113_(this.targetId)
                : Component.m_237115_(method.nameKey());
    }

    private int boardX() {
        return (this.f_96543_ - BOARD_PIXELS) / 2;
    }

    private int boardY() {
        return (this.f_96544_ - PANEL_HEIGHT) / 2 + 94;
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the user's locale, so 0.75 prints
     * as 0.8.
     */
    private static String formatDecimal(float value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * The empty body replaces the superclass behaviour for this call with nothing.
     */
    @Override
    public void m_280273_(GuiGraphics graphics) {
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Closing before completion tells the server to cancel by token; after completion, only the
     * completion payload has been sent.
     */
    @Override
    public void m_7379_() {
        if (!this.completed) {
            PacketDistributor.sendToServer(new ModPayloads.ServerboundCancelLearningGamePayload(this.token));
        }
        super.m_7379_();
    }

    /**
     * cells holds packed row * BOARD_SIZE + column indices; points is the saturating sum of
     * pointsForRun over all runs.
     */
    private record MatchResult(Set<Integer> cells, int points) {
    }

    /**
     * sourceRow is negative for new balls that start above the board; the renderer moves each ball
     * from sourceRow to targetRow.
     */
    private record FallingBall(int color, int column, int sourceRow, int targetRow) {
    }

    /**
     * Clicks are accepted only in IDLE. SWAPPING leads to SWAPPING_BACK or CLEARING, CLEARING
     * leads to FALLING, and FALLING returns to CLEARING or, through finishMove, to IDLE.
     */
    private enum AnimationPhase {
        IDLE,
        SWAPPING,
        SWAPPING_BACK,
        CLEARING,
        FALLING
    }
}
