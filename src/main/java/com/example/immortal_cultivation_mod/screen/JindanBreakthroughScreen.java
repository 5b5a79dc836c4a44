/*
 * Runs a hexagonal rotation puzzle as a client-side breakthrough challenge, then reports the
 * outcome to the server. A JindanMeridianPuzzle built from a per-session seed supplies the tiles,
 * their path masks, the leak count and the solved check. Clicks rotate tiles and raise core
 * pressure, and unsealed leaks keep raising it on a timer. Solving the puzzle moves the state to
 * SUCCESS, and pressure reaching 100 moves it to FAILURE. Either result is shown for a fixed
 * number of ticks before one payload carrying a quality scale is sent and the screen closes. The
 * particles are purely visual and share the per-tick update with the state machine.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

public class JindanBreakthroughScreen extends Screen {
    /**
     * Prefix for every translation key this screen uses; reset, rules, meters, status and overlays
     * all append a suffix to it.
     */
    private static final String KEY_PREFIX = "screen.immortal_cultivation_mod.jindan_nexus.";
    private static final ResourceLocation TEXTURE = new ResourceLocation("immortal_cultivation_mod", "textures/gui/breakthrough.png");
    /**
     * Full pixel size of the background texture, which the render method scales down into the
     * WINDOW_W by WINDOW_H window.
     */
    private static final int TEXTURE_W = 1404;
    private static final int TEXTURE_H = 1120;
    private static final int WINDOW_W = 430;
    private static final int WINDOW_H = 343;
    /**
     * Board centre as an offset from the window's top-left corner; the core tile and the core
     * particle ring are placed relative to it.
     */
    private static final int BOARD_CENTER_X = 215;
    private static final int BOARD_CENTER_Y = 169;
    private static final float HEX_RADIUS = 13.0F;
    /**
     * Leaks add pressure only once per this many ticks, not on every tick.
     */
    private static final int PRESSURE_INTERVAL_TICKS = 24;
    /**
     * Ticks the success or failure overlay stays up before the result is sent and the screen
     * closes.
     */
    private static final int RESULT_DISPLAY_TICKS = 80;

    private static final int CHARCOAL = 0xE6191714;
    private static final int CHARCOAL_SOFT = 0xC9211D18;
    private static final int GOLD_DARK = 0xFF80642D;
    private static final int GOLD = 0xFFE0B84F;
    private static final int GOLD_BRIGHT = 0xFFFFE29A;
    private static final int IVORY = 0xFFFFF3D1;
    private static final int MUTED = 0xFFBAAD90;
    private static final int LEAK_RED = 0xFF8E3029;
    private static final int LEAK_GLOW = 0x708E3029;

    private enum FormationState { ACTIVE, SUCCESS, FAILURE }

    /**
     * Passed straight into the puzzle constructor on every rebuild, so resets keep the same mode.
     */
    private final boolean assisted;
    /**
     * Drives only particle randomness and is separate from the puzzle seed, so visual effects
     * never change the board layout.
     */
    private final Random visualRandom = new Random();
    private final List<ScreenParticle> particles = new ArrayList<>();

    private JindanMeridianPuzzle puzzle;
    private FormationState state = FormationState.ACTIVE;
    /**
     * Fixed once, when the first puzzle is built; resets only change generation, which is mixed
     * into this seed.
     */
    private long puzzleSeed;
    private int generation;
    private int rotationCount;
    /**
     * Counts ticks toward the next leak pressure step and wraps to zero at
     * PRESSURE_INTERVAL_TICKS.
     */
    private int pressureTicks;
    /**
     * Counts ticks spent in SUCCESS or FAILURE and drives the pulse animations and the delayed
     * close.
     */
    private int stateTicks;
    /**
     * Kept within 0 to 100; reaching 100 while ACTIVE fails the formation.
     */
    private float pressure;
    /**
     * Makes sure the completion payload is sent at most once even though ticking goes on after the
     * result threshold.
     */
    private boolean resultSent;
    /**
     * Index of the tile under the cursor, or -1 for none; drawFormation updates it each frame.
     */
    private int hoveredTile = -1;

    private FormationButton resetButton;
    private FormationButton debugSkipButton;

    public JindanBreakthroughScreen(boolean assisted) {
        super(Component.m_237115_("screen.immortal_cultivation_mod.jindan_breakthrough"));
        this.assisted = assisted;
    }

    @Override
    protected void m_7856_() {
        // Builds the puzzle only when none exists, so repeated calls rebuild the buttons but keep
        // the current board and progress.
        if (puzzle == null) {
            // Folds both halves of the player's UUID into one long; with no player the seed falls
            // back to 0 and relies on nanoTime alone.
            long playerSeed = f_96541_ != null && f_96541_.f_91074_ != null
                    ? f_96541_.f_91074_.m_20148_().getMostSignificantBits() ^ f_96541_.f_91074_.m_20148_().getLeastSignificantBits()
                    : 0L;
            this.puzzleSeed = playerSeed ^ System.nanoTime();
            this.generation = 0;
            buildPuzzle();
        }

        int x = left();
        int y = top();
        boolean showDebugSkip = ClientData.debugEyeEnabled();
        resetButton = m_142416_(new FormationButton(
                x + 323,
                y + 237,
                82,
                18,
                Component.m_237115_(KEY_PREFIX + "reset"),
                this::resetFormation
        ));
        // Cleared first so a skip button from an earlier call is not kept when the debug flag is
        // now off.
        debugSkipButton = null;
        if (showDebugSkip) {
            debugSkipButton = m_142416_(new FormationButton(
                    x + 323,
                    y + 260,
                    82,
                    18,
                    Component.m_237115_(KEY_PREFIX + "debug_skip"),
                    this::debugSkipPuzzle
            ));
        }
        // Runs after the buttons exist so they match the current state, for example staying
        // disabled if the result is already showing.
        refreshButtons();
    }

    /**
     * Resets all per-attempt state along with the board, so a reset puts pressure and the rotation
     * count back to zero and drops particles.
     */
    private void buildPuzzle() {
        // The generation term gives each reset a distinct seed derived from the session seed;
        // generation 0 uses puzzleSeed unchanged.
        this.puzzle = new JindanMeridianPuzzle(puzzleSeed + generation * -7046029254386353131L, assisted);
        this.state = FormationState.ACTIVE;
        this.rotationCount = 0;
        this.pressureTicks = 0;
        this.stateTicks = 0;
        this.pressure = 0.0F;
        this.resultSent = false;
        this.hoveredTile = -1;
        this.particles.clear();
    }

    private void resetFormation() {
        // Resets are ignored once a result is showing, so the result cannot be replaced.
        if (state != FormationState.ACTIVE) {
            return;
        }
        generation++;
        buildPuzzle();
        refreshButtons();
    }

    private void debugSkipPuzzle() {
        // Checks the debug flag again at click time, so a button created earlier does nothing if
        // the flag has since been turned off.
        if (state != FormationState.ACTIVE || !ClientData.debugEyeEnabled()) {
            return;
        }
        succeedFormation();
    }

    /**
     * Disables both buttons outside ACTIVE; it does nothing until the buttons have been created.
     */
    private void refreshButtons() {
        if (resetButton == null) {
            return;
        }
        boolean active = state == FormationState.ACTIVE;
        resetButton.f_93623_ = active;
        if (debugSkipButton != null) {
            debugSkipButton.f_93623_ = active;
        }
    }

    @Override
    public void m_86600_() {
        // Particles advance in every state, including during the result display.
        tickParticles();
        if (state == FormationState.ACTIVE) {
            pressureTicks++;
            if (pressureTicks >= PRESSURE_INTERVAL_TICKS) {
                pressureTicks = 0;
                int leaks = puzzle.leaks();
                if (leaks > 0) {
                    // Each step adds 0.10 plus 0.008 per leak, capped at 1.2; for example 5 leaks
                    // add 0.14, and 138 or more leaks hit the 1.2 cap.
                    pressure = Math.min(100.0F, pressure + Math.min(1.2F, 0.10F + leaks * 0.008F));
                }
            }
            // Checked every tick, not only on pressure steps, so pressure raised by a click is
            // caught on the next tick at the latest.
            if (pressure >= 100.0F) {
                failFormation();
            }
            return;
        }

        // Only reached outside ACTIVE, so stateTicks counts result display time alone.
        stateTicks++;
        if (state == FormationState.SUCCESS) {
            spawnSuccessParticles();
        } else if (state == FormationState.FAILURE && stateTicks % 5 == 0) {
            spawnFailureParticles();
        }
        if (stateTicks >= RESULT_DISPLAY_TICKS && !resultSent) {
            sendResultAndClose();
        }
    }

    private void succeedFormation() {
        if (state != FormationState.ACTIVE) {
            return;
        }
        // Resetting stateTicks starts both the result animation and the countdown to
        // sendResultAndClose.
        state = FormationState.SUCCESS;
        stateTicks = 0;
        refreshButtons();
        // Initial burst on success; spawnCoreParticle trims the list to 280, so later spawns push
        // out the oldest particles.
        for (int i = 0; i < 80; i++) {
            spawnCoreParticle(true);
        }
    }

    private void failFormation() {
        if (state != FormationState.ACTIVE) {
            return;
        }
        state = FormationState.FAILURE;
        stateTicks = 0;
        refreshButtons();
        for (int i = 0; i < 45; i++) {
            spawnCoreParticle(false);
        }
    }

    private void sendResultAndClose() {
        resultSent = true;
        // Failure is reported as -1.0, while any success reports a value from 1.0 to 1.75.
        float qualityScale = state == FormationState.SUCCESS ? qualityScale() : -1.0F;
        PacketDistributor.sendToServer(new ModPayloads.ServerboundCompleteJindanChallengePayload(qualityScale, 0, 0));
        // Passing null closes this screen without opening another.
        Minecraft.m_91087_().m_91152_(null);
    }

    /**
     * Adds a penalty to 1.0 from leftover pressure (pressure / 250) and from rotations past 30
     * (each extra one is 1/500), capped at 0.75 in total. For example pressure 50 and 40 rotations
     * give 0.2 + 0.02, so 1.22.
     */
    private float qualityScale() {
        float pressurePenalty = pressure / 250.0F;
        float rotationPenalty = Math.max(0, rotationCount - 30) / 500.0F;
        return 1.0F + Mth.m_14036_(pressurePenalty + rotationPenalty, 0.0F, 0.75F);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Buttons and other widgets handled by the superclass get the click first, so a click on
        // the reset button never rotates a tile behind it.
        if (super.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        // Only buttons 0 and 1 rotate, and only while ACTIVE; other clicks are left unhandled.
        if (state != FormationState.ACTIVE || button != 0 && button != 1) {
            return false;
        }
        int tile = tileAt(mouseX, mouseY);
        // Tile 0 is the fixed core and cannot be rotated
        if (tile <= 0) {
            return false;
        }
        // Button 0 turns the tile by +1 step and button 1 by -1 step.
        puzzle.rotate(tile, button == 0 ? 1 : -1);
        rotationCount++;
        // Every rotation costs 0.20 pressure, so an excessive number of moves can fail the
        // formation even without leaks.
        pressure = Math.min(100.0F, pressure + 0.20F);
        spawnRotationParticles(tile, button == 0 ? 1 : -1);
        // The solved check comes first, so a move that completes the puzzle wins even if it also
        // brought pressure to 100.
        if (puzzle.isSolved()) {
            succeedFormation();
        } else if (pressure >= 100.0F) {
            failFormation();
        }
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280024_(0, 0, f_96543_, f_96544_, 0xC0101010, 0xD0101010);
        int x = left();
        int y = top();
        // Stretches the whole texture into the window, so the texture's aspect ratio and the
        // window's need to stay close to avoid distortion.
        graphics.m_280411_(TEXTURE, x, y, WINDOW_W, WINDOW_H, 0.0F, 0.0F, TEXTURE_W, TEXTURE_H, TEXTURE_W, TEXTURE_H);

        drawHud(graphics, x, y);
        drawSidePanels(graphics, x, y);
        drawBoardPanel(graphics, x, y);
        // Also refreshes hoveredTile, which the tooltip check below reads, so it has to run before
        // that check in the same frame.
        drawFormation(graphics, mouseX, mouseY, partialTick);
        drawParticles(graphics);
        // The superclass call draws the buttons after the board and particles, and the result
        // overlays are drawn after that, so they cover the buttons.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (state == FormationState.SUCCESS) {
            drawSuccessOverlay(graphics, x, y, partialTick);
        } else if (state == FormationState.FAILURE) {
            drawFailureOverlay(graphics, x, y);
        } else if (hoveredTile > 0 && puzzle.tiles().get(hoveredTile).linked()) {
            graphics.m_280557_(f_96547_, Component.m_237115_(KEY_PREFIX + "linked_tooltip"), mouseX, mouseY);
        }
    }

    private void drawHud(GuiGraphics graphics, int x, int y) {
        fillPanel(graphics, x + 83, y + 43, 264, 24);
        int leaks = puzzle.leaks();
        drawCenteredShadow(graphics, Component.m_237110_(KEY_PREFIX + "rotations", rotationCount), x + 171, y + 51, IVORY);
        // The leak count turns bright gold at zero and salmon otherwise.
        drawCenteredShadow(graphics, Component.m_237110_(KEY_PREFIX + "leaks", leaks), x + 259, y + 51, leaks == 0 ? GOLD_BRIGHT : 0xFFFF9586);
    }

    private void drawSidePanels(GuiGraphics graphics, int x, int y) {
        fillPanel(graphics, x + 22, y + 75, 92, 205);
        fillPanel(graphics, x + 316, y + 75, 92, 205);

        drawCenteredShadow(graphics, Component.m_237115_(KEY_PREFIX + "rules_title"), x + 68, y + 84, GOLD_BRIGHT);
        int ruleY = y + 102;
        // Draws rule keys 1 to 5, each wrapped to 78 pixels, with 10 pixels per line and a 3 pixel
        // gap between rules.
        for (int i = 1; i <= 5; i++) {
            Component rule = Component.m_237115_(KEY_PREFIX + "rule." + i);
            for (FormattedCharSequence line : f_96547_.m_92923_(rule, 78)) {
                graphics.m_280649_(f_96547_, line, x + 29, ruleY, MUTED, true);
                ruleY += 10;
            }
            ruleY += 3;
        }

        drawCenteredShadow(graphics, Component.m_237115_(KEY_PREFIX + "formation_status"), x + 362, y + 84, GOLD_BRIGHT);
        drawMeter(graphics, x + 326, y + 108, 72, 8, puzzle.integrity() / 100.0F, 0xFFB98931,
                Component.m_237115_(KEY_PREFIX + "integrity"));
        // The pressure bar switches to the leak red at 70 and above.
        drawMeter(graphics, x + 326, y + 145, 72, 8, pressure / 100.0F, pressure < 70.0F ? 0xFFC49439 : LEAK_RED,
                Component.m_237115_(KEY_PREFIX + "core_pressure"));

        // The status key is chosen from the current state and wrapped to 72 pixels under the
        // meters.
        Component status = Component.m_237115_(KEY_PREFIX + switch (state) {
            case ACTIVE -> "status.active";
            case SUCCESS -> "status.success";
            case FAILURE -> "status.failure";
        });
        int statusY = y + 183;
        for (FormattedCharSequence line : f_96547_.m_92923_(status, 72)) {
            graphics.m_280649_(f_96547_, line, x + 326, statusY, state == FormationState.FAILURE ? 0xFFFF9586 : IVORY, true);
            statusY += 10;
        }
    }

    private void drawBoardPanel(GuiGraphics graphics, int x, int y) {
        graphics.m_280509_(x + 119, y + 74, x + 311, y + 278, CHARCOAL);
        graphics.m_280637_(x + 119, y + 74, 192, 204, GOLD_DARK);
        graphics.m_280637_(x + 122, y + 77, 186, 198, 0x705F4B28);
    }

    private void drawFormation(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        hoveredTile = tileAt(mouseX, mouseY);
        boolean[] coreConnections = puzzle.connectedToCore();

        // Walks the tiles from last to first, so tile 0, the core, is drawn last and sits on top
        // of its neighbours.
        for (int i = puzzle.tiles().size() - 1; i >= 0; i--) {
            JindanMeridianPuzzle.Tile tile = puzzle.tiles().get(i);
            float cx = tileCenterX(tile);
            float cy = tileCenterY(tile);
            boolean hovered = i == hoveredTile && i > 0 && state == FormationState.ACTIVE;
            drawHexTile(graphics, i, cx, cy, coreConnections[i], hovered, partialTick);
        }
    }

    private void drawHexTile(GuiGraphics graphics, int index, float centerX, float centerY, boolean connectedToCore,
                             boolean hovered, float partialTick) {
        JindanMeridianPuzzle.Tile tile = puzzle.tiles().get(index);
        // The fill colour priority is core first, then hovered, then connected to the core, then
        // disconnected.
        int fill = index == 0
                ? 0xFF4A3418
                : hovered
                ? 0xFF413722
                : connectedToCore
                ? 0xFF2A251B
                : 0xFF261C1A;

        // The fill radius is slightly below HEX_RADIUS, so the outline drawn next stays visible
        // around it.
        drawHexFill(graphics, centerX, centerY, 12.2F, fill);
        drawHexOutline(graphics, centerX, centerY, HEX_RADIUS, hovered ? GOLD_BRIGHT : tile.linked() ? 0xFFB78B3D : GOLD_DARK, 1.0F);

        if (tile.linked()) {
            drawCircle(graphics, centerX, centerY, HEX_RADIUS * 0.66F, 0xBFC7A553, 24);
        }

        // Bit d of the mask marks an opening toward direction d, with d going from 0 to 5.
        int mask = puzzle.mask(index, false);
        for (int direction = 0; direction < 6; direction++) {
            if ((mask & (1 << direction)) == 0) {
                continue;
            }
            // Spokes point at 30 + 60·d degrees, which are the edge midpoints of the flat-topped
            // hexagon. Screen y grows downward, so direction 1 (90 degrees) points straight down.
            double angle = Math.toRadians(30.0D + direction * 60.0D);
            float endX = centerX + (float) Math.cos(angle) * HEX_RADIUS * 0.88F;
            float endY = centerY + (float) Math.sin(angle) * HEX_RADIUS * 0.88F;
            // A matching path glows gold, brighter when the tile also reaches the core. A
            // mismatched one is drawn in leak red over a wider translucent red glow.
            boolean matches = puzzle.pathMatches(index, direction, false);
            int glow = matches ? 0x65D7A93D : LEAK_GLOW;
            int color = matches ? (connectedToCore ? GOLD : 0xFF9D7C3C) : LEAK_RED;
            drawLine(graphics, centerX, centerY, endX, endY, 4.0F, glow);
            drawLine(graphics, centerX, centerY, endX, endY, 1.35F, color);
        }

        if (index == 0) {
            // The core pulse radius swings between 0.5 and 1.0 pixel above 8.4, driven by
            // stateTicks plus the partial tick.
            float pulse = 0.75F + 0.25F * (float) Math.sin((stateTicks + partialTick) * 0.16F);
            drawCircle(graphics, centerX, centerY, 8.4F + pulse, 0x90E8B33E, 36);
            drawCircleFill(graphics, centerX, centerY, 6.7F, 0xFFFFD967);
            drawCircleFill(graphics, centerX - 1.4F, centerY - 1.8F, 2.1F, 0xFFFFF3C2);
        } else {
            drawCircleFill(graphics, centerX, centerY, 1.7F, connectedToCore ? GOLD_BRIGHT : 0xFF7F3D34);
        }
    }

    /**
     * Draws the label 12 pixels above a bar with a 1 pixel border. Only the fill width is clamped
     * to 0..1, while the percentage text uses the raw progress. For example pressure 37.4 on a 72
     * pixel bar fills 27 pixels and reads 37%.
     */
    private void drawMeter(GuiGraphics graphics, int x, int y, int width, int height, float progress, int fillColor, Component label) {
        graphics.m_280614_(f_96547_, label, x, y - 12, MUTED, true);
        graphics.m_280509_(x - 1, y - 1, x + width + 1, y + height + 1, GOLD_DARK);
        graphics.m_280509_(x, y, x + width, y + height, 0xFF191612);
        graphics.m_280509_(x, y, x + Math.round(width * Mth.m_14036_(progress, 0.0F, 1.0F)), y + height, fillColor);
        Component value = Component.m_237113_(Math.round(progress * 100.0F) + "%");
        graphics.m_280653_(f_96547_, value, x + width / 2, y + height + 3, IVORY);
    }

    private void drawSuccessOverlay(GuiGraphics graphics, int x, int y, float partialTick) {
        int panelX = x + 128;
        int panelY = y + 105;
        int panelW = 174;
        int panelH = 128;
        graphics.m_280509_(panelX, panelY, panelX + panelW, panelY + panelH, 0xF21B160D);
        graphics.m_280637_(panelX, panelY, panelW, panelH, GOLD_BRIGHT);
        graphics.m_280637_(panelX + 3, panelY + 3, panelW - 6, panelH - 6, GOLD_DARK);

        // The core glyph pulses between radius 13 and 17, with a ring 5 pixels outside it.
        float pulse = 15.0F + 2.0F * (float) Math.sin((stateTicks + partialTick) * 0.18F);
        drawCircle(graphics, x + 215, panelY + 35, pulse + 5.0F, 0x90E7B448, 48);
        drawCircleFill(graphics, x + 215, panelY + 35, pulse, 0xFFFFD568);
        drawCircleFill(graphics, x + 215 - 4, panelY + 30, 3.4F, 0xFFFFF5C7);

        drawCenteredShadow(graphics, Component.m_237115_(KEY_PREFIX + "success_title"), x + 215, panelY + 58, GOLD_BRIGHT);
        drawCenteredShadow(graphics, Component.m_237115_(KEY_PREFIX + "success_line_1"), x + 215, panelY + 75, IVORY);
        drawCenteredShadow(graphics, Component.m_237115_(KEY_PREFIX + "success_line_2"), x + 215, panelY + 87, IVORY);
        drawCenteredShadow(graphics, Component.m_237115_(KEY_PREFIX + "success_footer"), x + 215, panelY + 107, GOLD_BRIGHT);
    }

    private void drawFailureOverlay(GuiGraphics graphics, int x, int y) {
        int panelX = x + 134;
        int panelY = y + 126;
        int panelW = 162;
        int panelH = 80;
        graphics.m_280509_(panelX, panelY, panelX + panelW, panelY + panelH, 0xF2261210);
        graphics.m_280637_(panelX, panelY, panelW, panelH, LEAK_RED);
        graphics.m_280637_(panelX + 3, panelY + 3, panelW - 6, panelH - 6, 0xFF5E2B26);
        drawCenteredShadow(graphics, Component.m_237115_(KEY_PREFIX + "failure_title"), x + 215, panelY + 15, 0xFFFF9586);
        int lineY = panelY + 34;
        // The body is wrapped to panel width minus 18 pixels, and each line is centred by hand at
        // the window's horizontal middle, 11 pixels apart.
        for (FormattedCharSequence line : f_96547_.m_92923_(Component.m_237115_(KEY_PREFIX + "failure_body"), panelW - 18)) {
            graphics.m_280649_(f_96547_, line, x + 215 - f_96547_.m_92724_(line) / 2, lineY, IVORY, true);
            lineY += 11;
        }
    }

    private void spawnRotationParticles(int tileIndex, int direction) {
        JindanMeridianPuzzle.Tile tile = puzzle.tiles().get(tileIndex);
        float centerX = tileCenterX(tile);
        float centerY = tileCenterY(tile);
        // Linked tiles give a bigger burst, 20 particles against 9.
        int count = tile.linked() ? 20 : 9;
        for (int i = 0; i < count; i++) {
            double angle = visualRandom.nextDouble() * Math.PI * 2.0D;
            float speed = 0.18F + visualRandom.nextFloat() * 0.35F;
            // The rotation direction multiplies the velocity, so counter-clockwise turns send each
            // sampled particle the opposite way.
            particles.add(new ScreenParticle(centerX, centerY,
                    (float) Math.cos(angle) * speed * direction,
                    (float) Math.sin(angle) * speed * direction,
                    18 + visualRandom.nextInt(15),
                    1.0F + visualRandom.nextFloat() * 1.5F,
                    GOLD));
        }
    }

    private void spawnSuccessParticles() {
        for (int i = 0; i < 3; i++) {
            spawnCoreParticle(true);
        }
    }

    private void spawnFailureParticles() {
        for (int i = 0; i < 2; i++) {
            spawnCoreParticle(false);
        }
    }

    private void spawnCoreParticle(boolean success) {
        float centerX = left() + BOARD_CENTER_X;
        float centerY = top() + BOARD_CENTER_Y;
        double angle = visualRandom.nextDouble() * Math.PI * 2.0D;
        // Start points fall on a random angle at a distance of 8 to 66 pixels from the board
        // centre.
        float radius = 8.0F + visualRandom.nextFloat() * 58.0F;
        float startX = centerX + (float) Math.cos(angle) * radius;
        float startY = centerY + (float) Math.sin(angle) * radius;
        float speed = 0.45F + visualRandom.nextFloat() * 0.75F;
        // Success particles converge on the core, failure particles scatter outward
        float vx = (centerX - startX) / radius * speed;
        float vy = (centerY - startY) / radius * speed;
        if (!success) {
            vx = -vx;
            vy = -vy;
        }
        particles.add(new ScreenParticle(startX, startY, vx, vy, 26 + visualRandom.nextInt(24), 1.0F + visualRandom.nextFloat() * 2.0F,
                success ? 0xFFFFD76A : 0xFF9C332C));
        // Caps the list at 280 by removing from the front, which holds the oldest particles, since
        // new ones are always appended.
        if (particles.size() > 280) {
            particles.subList(0, particles.size() - 280).clear();
        }
    }

    private void tickParticles() {
        // Iterating backwards lets particles be removed by index without skipping the next one.
        for (int i = particles.size() - 1; i >= 0; i--) {
            ScreenParticle particle = particles.get(i);
            particle.tick();
            if (particle.dead()) {
                particles.remove(i);
            }
        }
    }

    private void drawParticles(GuiGraphics graphics) {
        for (ScreenParticle particle : particles) {
            // Alpha fades linearly from 220 down to 0 over the lifetime and replaces the colour's
            // own alpha byte.
            int alpha = Math.round(220.0F * particle.alpha());
            int color = (alpha << 24) | (particle.color() & 0x00FFFFFF);
            int size = Math.max(1, Math.round(particle.size()));
            graphics.m_280509_(Math.round(particle.x()), Math.round(particle.y()), Math.round(particle.x()) + size, Math.round(particle.y()) + size, color);
        }
    }

    /**
     * Returns the index of the tile whose hexagon contains the point, picking the nearest centre
     * if several match. It returns -1 when no hexagon contains the point or no puzzle exists yet.
     */
    private int tileAt(double mouseX, double mouseY) {
        if (puzzle == null) {
            return -1;
        }
        int closest = -1;
        double closestDistance = Double.MAX_VALUE;
        for (int i = 0; i < puzzle.tiles().size(); i++) {
            JindanMeridianPuzzle.Tile tile = puzzle.tiles().get(i);
            double dx = Math.abs(mouseX - tileCenterX(tile));
            double dy = Math.abs(mouseY - tileCenterY(tile));
            // Skip points outside the flat-topped hexagon of this tile
            if (dx > HEX_RADIUS || dy > Math.sqrt(3.0D) * HEX_RADIUS * 0.5D || Math.sqrt(3.0D) * dx + dy > Math.sqrt(3.0D) * HEX_RADIUS) {
                continue;
            }
            double distance = dx * dx + dy * dy;
            if (distance < closestDistance) {
                closestDistance = distance;
                closest = i;
            }
        }
        return closest;
    }

    private float tileCenterX(JindanMeridianPuzzle.Tile tile) {
        // Axial layout for flat-topped hexagons: each step in q moves 1.5·R, which is 19.5 pixels,
        // to the right.
        return left() + BOARD_CENTER_X + HEX_RADIUS * 1.5F * tile.q();
    }

    private float tileCenterY(JindanMeridianPuzzle.Tile tile) {
        // 22.51666 equals √3·HEX_RADIUS. Each step in r moves that far down, and each step in q
        // adds half of it, so q=1, r=0 sits about 11.26 pixels below the centre.
        return top() + BOARD_CENTER_Y + 22.51666F * (tile.r() + tile.q() * 0.5F);
    }

    private void fillPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.m_280509_(x, y, x + width, y + height, CHARCOAL_SOFT);
        graphics.m_280637_(x, y, width, height, GOLD_DARK);
        graphics.m_280637_(x + 2, y + 2, width - 4, height - 4, 0x705F4B28);
    }

    private void drawCenteredShadow(GuiGraphics graphics, Component text, int centerX, int y, int color) {
        graphics.m_280614_(f_96547_, text, centerX - f_96547_.m_92852_(text) / 2, y, color, true);
    }

    private static void drawHexFill(GuiGraphics graphics, float centerX, float centerY, float radius, int color) {
        // Fills row by row: the half-width starts at the radius on the middle row and narrows by
        // 1/√3 per row. For radius 12.2 there are rows from -11 to 11, and the outermost rows are
        // about 5.85 pixels wide each side.
        int halfHeight = Math.round(radius * 0.8660254F);
        for (int y = -halfHeight; y <= halfHeight; y++) {
            float extent = radius - Math.abs(y) / 1.7320508F;
            graphics.m_280509_(Math.round(centerX - extent), Math.round(centerY + y), Math.round(centerX + extent) + 1, Math.round(centerY + y) + 1, color);
        }
    }

    private static void drawHexOutline(GuiGraphics graphics, float centerX, float centerY, float radius, int color, float thickness) {
        for (int side = 0; side < 6; side++) {
            // Vertices sit at multiples of 60 degrees, starting at the rightmost point, which
            // gives the flat-topped shape that tileAt tests against.
            double first = Math.toRadians(side * 60.0D);
            double second = Math.toRadians((side + 1) * 60.0D);
            drawLine(graphics,
                    centerX + (float) Math.cos(first) * radius,
                    centerY + (float) Math.sin(first) * radius,
                    centerX + (float) Math.cos(second) * radius,
                    centerY + (float) Math.sin(second) * radius,
                    thickness,
                    color);
        }
    }

    /**
     * Approximates the circle with `segments` straight chords, starting from the point at angle 0.
     */
    private static void drawCircle(GuiGraphics graphics, float centerX, float centerY, float radius, int color, int segments) {
        float previousX = centerX + radius;
        float previousY = centerY;
        for (int i = 1; i <= segments; i++) {
            double angle = Math.PI * 2.0D * i / segments;
            float nextX = centerX + (float) Math.cos(angle) * radius;
            float nextY = centerY + (float) Math.sin(angle) * radius;
            drawLine(graphics, previousX, previousY, nextX, nextY, 1.0F, color);
            previousX = nextX;
            previousY = nextY;
        }
    }

    private static void drawCircleFill(GuiGraphics graphics, float centerX, float centerY, float radius, int color) {
        int roundedRadius = Math.max(1, Math.round(radius));
        for (int y = -roundedRadius; y <= roundedRadius; y++) {
            // The half-width of each row comes from the circle equation; the guard keeps the
            // square root argument at zero or above for rows beyond the radius.
            int extent = Math.round((float) Math.sqrt(Math.max(0.0D, radius * radius - y * y)));
            graphics.m_280509_(Math.round(centerX) - extent, Math.round(centerY) + y, Math.round(centerX) + extent + 1, Math.round(centerY) + y + 1, color);
        }
    }

    /**
     * Draws a line as a rectangle in a translated and rotated frame, so thickness stays
     * perpendicular to the line at any angle.
     */
    private static void drawLine(GuiGraphics graphics, float x1, float y1, float x2, float y2, float thickness, int color) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float length = Mth.m_14116_(dx * dx + dy * dy);
        // Skips lines of near-zero length, whose direction would be undefined.
        if (length <= 0.01F) {
            return;
        }

        // The push here and the pop at the end keep the translation and rotation from leaking into
        // later drawing.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x1, y1, 0.0F);
        graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_((float) Math.toDegrees(Math.atan2(dy, dx))));
        // The rectangle spans -half to half+1, so it is always at least 3 pixels thick. Thickness
        // 4.0 gives 5 pixels, and 1.35 gives 3.
        int half = Math.max(1, Math.round(thickness * 0.5F));
        graphics.m_280509_(0, -half, Math.max(1, Math.round(length)), half + 1, color);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Centres the fixed-size window in the screen; if the screen is narrower than the window this
     * goes negative.
     */
    private int left() {
        return (f_96543_ - WINDOW_W) / 2;
    }

    private int top() {
        return (f_96544_ - WINDOW_H) / 2;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    @Override
    public void m_280273_(GuiGraphics graphics) {
    }

    @Override
    public void m_7379_() {
    }

    /**
     * Moves a square at a constant velocity each tick and fades it out until age reaches lifetime.
     */
    private static final class ScreenParticle {
        private float x;
        private float y;
        private final float vx;
        private final float vy;
        private final int lifetime;
        private final float size;
        private final int color;
        private int age;

        private ScreenParticle(float x, float y, float vx, float vy, int lifetime, float size, int color) {
            this.x = x;
            this.y = y;
            this.vx = vx;
            this.vy = vy;
            this.lifetime = lifetime;
            this.size = size;
            this.color = color;
        }

        private void tick() {
            x += vx;
            y += vy;
            age++;
        }

        private float alpha() {
            // Goes from 1 at spawn down to 0 when the particle dies.
            return 1.0F - (float) age / lifetime;
        }

        private boolean dead() {
            return age >= lifetime;
        }

        private float x() {
            return x;
        }

        private float y() {
            return y;
        }

        private float size() {
            return size;
        }

        private int color() {
            return color;
        }
    }

    private static final class FormationButton extends AbstractButton {
        private final Runnable action;

        private FormationButton(int x, int y, int width, int height, Component message, Runnable action) {
            super(x, y, width, height, message);
            this.action = action;
        }

        @Override
        public void m_5691_() {
            action.run();
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Colours come from three palettes: a dim one when refreshButtons has switched the
            // flag off, and two others chosen by m_198029_().
            int background = !f_93623_ ? 0xFF241B16 : m_198029_() ? 0xFF5B4525 : 0xFF352A1D;
            int border = !f_93623_ ? 0xFF514334 : m_198029_() ? GOLD_BRIGHT : GOLD_DARK;
            graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, background);
            graphics.m_280637_(m_252754_(), m_252907_(), f_93618_, f_93619_, border);
            graphics.m_280637_(m_252754_() + 2, m_252907_() + 2, f_93618_ - 4, f_93619_ - 4, f_93623_ ? 0xFF6E5730 : 0xFF35281E);
            // The label is centred horizontally and set 8 pixels shorter than the button height,
            // so it sits vertically centred.
            graphics.m_280653_(Minecraft.m_91087_().f_91062_, m_6035_(), m_252754_() + f_93618_ / 2, m_252907_() + (f_93619_ - 8) / 2, f_93623_ ? IVORY : 0xFF786E60);
        }

        @Override
        protected void m_168797_(NarrationElementOutput narrationElementOutput) {
            m_168802_(narrationElementOutput);
        }
    }
}
