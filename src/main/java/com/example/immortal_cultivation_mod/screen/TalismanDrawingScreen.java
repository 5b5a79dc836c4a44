/*
 * Client screen for drawing talismans. It lists the recipes the player has mastered and shows the
 * selected recipe's guide strokes on a canvas. It then sends the server either an instant request
 * or the player's traced strokes plus a timing score. Each tick it compares the formula id and
 * result nonce read from f_97732_ with the values it last saw, and resets the selection and trace
 * when they change. Mouse presses, drags and releases build strokes as points in a 0 to 1000
 * space, which drawing and hit tests scale to one shared trace rectangle. A manual attempt moves
 * through the Stage values DRAW, INJECT and WAITING, and returns to DRAW when a new result nonce
 * arrives.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.item.TalismanDrawingPatterns;
import com.example.immortal_cultivation_mod.item.TalismanRecipes;
import com.example.immortal_cultivation_mod.network.TalismanPayloads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

public final class TalismanDrawingScreen extends AbstractContainerScreen<TalismanDrawingMenu> {
    private static final int INK = 0xFF38352E;
    private static final int MUTED = 0xFF756F63;
    private static final int GOLD = 0xFF9B7C43;
    private static final int GOLD_BRIGHT = 0xFFCA9B49;
    private static final int JADE = 0xFF315E50;
    private static final int PAPER = 0xE8EEE6D9;
    private static final int PAPER_DARK = 0xD8D8CDBB;
    private static final int TRACE = 0xFFD14A32;

    /**
     * Panel layout, relative to the screen origin: the recipe list spans x 12 to 122, the canvas x
     * 132 to 342 and the right panel x 352 to 468, all from y 30 to 236. The list's inner area
     * holds (206 - 8) / 18 = 11 rows.
     */
    private static final int LIST_X = 12;
    private static final int LIST_Y = 30;
    private static final int LIST_W = 110;
    private static final int LIST_H = 206;
    private static final int ROW_H = 18;
    private static final int CANVAS_X = 132;
    private static final int CANVAS_Y = 30;
    private static final int CANVAS_W = 210;
    private static final int CANVAS_H = 206;
    private static final int RIGHT_X = 352;
    private static final int RIGHT_Y = 30;
    private static final int RIGHT_W = 116;
    private static final int RIGHT_H = 206;
    /**
     * Clear and action buttons sit side by side at y 212 inside the right panel, 52 by 20 each.
     */
    private static final int CLEAR_X = 356;
    private static final int ACTION_X = 410;
    private static final int BUTTON_Y = 212;
    private static final int BUTTON_W = 52;
    private static final int BUTTON_H = 20;
    /**
     * The qi bar is a 100 by 10 strip at (360, 196); during INJECT a click on it also submits.
     */
    private static final int QI_BAR_X = 360;
    private static final int QI_BAR_Y = 196;
    private static final int QI_BAR_W = 100;
    private static final int QI_BAR_H = 10;
    /**
     * The trace rectangle starts 40 pixels below the canvas top, is narrowed horizontally by
     * TRACE_HORIZONTAL_SCALE and then centred; traceWidth and traceXOffset give the numbers.
     */
    private static final int TRACE_X_OFFSET = 8;
    private static final int TRACE_Y_OFFSET = 40;
    private static final int TRACE_RIGHT_PAD = 8;
    private static final int TRACE_BOTTOM_PAD = 8;
    private static final float TRACE_HORIZONTAL_SCALE = 0.9F;

    /**
     * Completed strokes in order, each an unmodifiable list of points in the 0 to 1000 trace
     * space; its size is the count of guide strokes already traced.
     */
    private final List<List<TalismanDrawingPatterns.Point>> strokes = new ArrayList<>();
    /**
     * The stroke being dragged, or null when no press started on the canvas.
     */
    private List<TalismanDrawingPatterns.Point> activeStroke;
    /**
     * Empty string means nothing is selected; the canvas then draws no guide.
     */
    private String selectedId = "";
    /**
     * Formula id seen on the previous tick, compared with the current one to detect a change.
     */
    private String lastFormulaId = "";
    /**
     * True when the selection came from the mastered list (instant creation, no tracing); false
     * when it follows the inserted formula and must be traced.
     */
    private boolean instantMode;
    /**
     * Set once a start packet has been sent for selectedId; cancelDrawingAttempt sends the
     * matching stop only while it is set.
     */
    private boolean drawingAttemptStarted;
    /**
     * Index of the first visible recipe row.
     */
    private int scroll;
    private Stage stage = Stage.DRAW;
    /**
     * Result nonce last handled; a different value from f_97732_ marks a new result.
     */
    private int seenResultNonce;
    private Component status = Component.m_237119_();

    public TalismanDrawingScreen(TalismanDrawingMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Background size passed to drawLandscape and halved to centre the title.
        this.f_97726_ = 480;
        this.f_97727_ = 344;
        this.f_97728_ = -1000;
        this.f_97729_ = -1000;
        // 159, 246 is where f_169604_ is drawn later, inside the inventory box that starts at
        // (151, 240).
        this.f_97730_ = 159;
        this.f_97731_ = 246;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Taking the current nonce as already seen keeps a result from before opening from showing
        // up as a new status on the first tick.
        seenResultNonce = this.f_97732_.resultNonce();
        lastFormulaId = this.f_97732_.formulaId();
        // A valid inserted formula starts manual tracing. Otherwise the first mastered recipe, if
        // any, is selected for instant creation; with none the selection stays empty.
        if (TalismanRecipes.byId(lastFormulaId) != null) {
            selectedId = lastFormulaId;
            instantMode = false;
        } else {
            List<TalismanRecipes.Def> recipes = availableRecipes();
            if (!recipes.isEmpty()) {
                selectedId = GameApi.getFirst(recipes).id();
                instantMode = true;
            }
        }
    }

    private List<TalismanRecipes.Def> availableRecipes() {
        // Returns an empty list until f_96541_, its f_91074_ and the client cultivation data are
        // all present. Otherwise it returns the recipes from TalismanRecipes.all() that are
        // mastered, in that order.
        if (f_96541_ == null || f_96541_.f_91074_ == null || ClientData.cultivationData == null) return List.of();
        ModAttachments.CultivationData data = ClientData.cultivationData;
        return TalismanRecipes.all().stream().filter(r -> TalismanRecipes.isMastered(data, r.id())).toList();
    }
    private TalismanRecipes.Def selected() { return TalismanRecipes.byId(selectedId); }
    private TalismanDrawingPatterns.Pattern pattern() { return TalismanDrawingPatterns.forRecipe(selectedId); }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // A new result ends any attempt: the stage returns to DRAW and the trace is dropped. No
        // stop packet is sent; drawingAttemptStarted is simply reset.
        if (this.f_97732_.resultNonce() != seenResultNonce) {
            seenResultNonce = this.f_97732_.resultNonce();
            status = Component.m_237110_(resultKey(this.f_97732_.result()), this.f_97732_.accuracy());
            stage = Stage.DRAW;
            drawingAttemptStarted = false;
            strokes.clear();
            activeStroke = null;
        }
        String formulaId = this.f_97732_.formulaId();
        if (!formulaId.equals(lastFormulaId)) {
            // cancelDrawingAttempt runs before selectedId changes, so the stop packet names the
            // same recipe the start packet named.
            cancelDrawingAttempt();
            lastFormulaId = formulaId;
            // An inserted formula switches to manual tracing; otherwise fall back to a mastered recipe.
            if (TalismanRecipes.byId(formulaId) != null) {
                selectedId = formulaId;
                instantMode = false;
            } else if (!instantMode) {
                List<TalismanRecipes.Def> mastered = availableRecipes();
                selectedId = mastered.isEmpty() ? "" : GameApi.getFirst(mastered).id();
                instantMode = !selectedId.isEmpty();
            }
            clearTrace();
            status = Component.m_237119_();
        }
        // The selection is kept consistent each tick. An instant choice that is no longer mastered
        // moves to the first mastered recipe, or to empty. Manual mode always tracks the inserted
        // formula id and becomes empty when that id is not a recipe.
        List<TalismanRecipes.Def> available = availableRecipes();
        if (instantMode && !selectedId.isEmpty() && available.stream().noneMatch(r -> r.id().equals(selectedId))) {
            cancelDrawingAttempt();
            selectedId = available.isEmpty() ? "" : GameApi.getFirst(available).id();
            clearTrace();
        } else if (!instantMode && !selectedId.equals(formulaId)) {
            cancelDrawingAttempt();
            selectedId = TalismanRecipes.byId(formulaId) == null ? "" : formulaId;
            clearTrace();
        }
        // The upper bound given for scroll is max(0, size - 11), 11 being the visible row count;
        // with 15 recipes it is 4, with 11 or fewer it is 0.
        scroll = Mth.m_14045_(scroll, 0, Math.max(0, available.size() - 11));
    }

    /**
     * Maps the numeric result code to a translation key suffix; 1 is success, and any code outside
     * 1 to 11, including 0, gives none.
     */
    private static String resultKey(int result) {
        String suffix = switch (result) {
            case 1 -> "success";
            case 2 -> "invalid_formula";
            case 3 -> "not_learned";
            case 4 -> "paper";
            case 5 -> "ink";
            case 6 -> "proficiency";
            case 7 -> "qi";
            case 8 -> "accuracy";
            case 9 -> "output";
            case 10 -> "not_mastered";
            case 11 -> "not_started";
            default -> "none";
        };
        return "screen.immortal_cultivation_mod.talisman_drawing.result." + suffix;
    }

    /**
     * Order sets the overlap: landscape, panels, inventory, list, canvas, slot frames, buttons,
     * and the qi bar last so it lies over the right panel during INJECT.
     */
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        CultivationGuiTextures.drawLandscape(graphics, f_97735_, f_97736_, f_97726_, f_97727_);
        drawPanel(graphics, LIST_X, LIST_Y, LIST_W, LIST_H);
        drawPanel(graphics, CANVAS_X, CANVAS_Y, CANVAS_W, CANVAS_H);
        drawPanel(graphics, RIGHT_X, RIGHT_Y, RIGHT_W, RIGHT_H);
        drawInventory(graphics);
        renderRecipeList(graphics, mouseX, mouseY);
        renderCanvas(graphics);
        renderMaterialSlots(graphics);
        renderButtons(graphics, mouseX, mouseY);
        if (stage == Stage.INJECT) renderQiBar(graphics);
    }

    private void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        CultivationGuiTextures.drawInnerBox(graphics, f_97735_ + x, f_97736_ + y, width, height);
    }

    private void renderRecipeList(GuiGraphics graphics, int mouseX, int mouseY) {
        List<TalismanRecipes.Def> recipes = availableRecipes();
        // (206 - 8) / 18 gives 11 rows; the loop stops early when scroll plus row runs past the
        // list.
        int visible = (LIST_H - 8) / ROW_H;
        for (int row = 0; row < visible && row + scroll < recipes.size(); row++) {
            TalismanRecipes.Def recipe = recipes.get(row + scroll);
            int x = f_97735_ + LIST_X + 5;
            int y = f_97736_ + LIST_Y + 4 + row * ROW_H;
            // The highlight appears only in instant mode, so a recipe followed through an inserted
            // formula is not marked here even when it is mastered.
            boolean selected = instantMode && recipe.id().equals(selectedId);
            // Each row is 100 wide and 17 tall, leaving a one-pixel gap to the next row; the hover
            // test uses the same box.
            boolean hovered = mouseX >= x && mouseX < x + LIST_W - 10
                    && mouseY >= y && mouseY < y + ROW_H - 1;
            graphics.m_280509_(x, y, x + LIST_W - 10, y + ROW_H - 1, selected ? 0xD8CAD8CB
                    : hovered ? 0xD8E4DED1 : 0xB8EEE8DC);
            graphics.m_280637_(x, y, LIST_W - 10, ROW_H - 1, selected ? JADE : hovered ? GOLD_BRIGHT : 0xFFAAA18F);
            Component name = recipe.result().m_41786_();
            // The name is truncated to 87 pixels from x + 4, so it ends at x + 91, where the
            // strength tier is drawn.
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(name.getString(), LIST_W - 23), x + 4, y + 5,
                    selected ? JADE : INK, false);
            graphics.m_280056_(f_96547_, Integer.toString(recipe.strengthTier()), x + LIST_W - 19, y + 5, GOLD, false);
        }
    }

    private void renderCanvas(GuiGraphics graphics) {
        // The paper is inset 8 pixels on each side, 194 by 190, while guides and traces use the
        // narrower trace rectangle inside it.
        int paperX = f_97735_ + CANVAS_X + TRACE_X_OFFSET;
        int paperY = f_97736_ + CANVAS_Y + TRACE_X_OFFSET;
        int paperW = CANVAS_W - TRACE_X_OFFSET - TRACE_RIGHT_PAD;
        int paperH = CANVAS_H - TRACE_X_OFFSET - TRACE_BOTTOM_PAD;
        graphics.m_280509_(paperX, paperY, paperX + paperW, paperY + paperH, PAPER);
        graphics.m_280637_(paperX, paperY, paperW, paperH, 0xFFB9AA91);
        if (selectedId.isEmpty()) return;
        // Trace rectangle: x offset 17, y offset 40, 175 by 158. appendTracePoint maps the mouse
        // into the same rectangle, so traced strokes line up with the guide.
        int x = f_97735_ + CANVAS_X + traceXOffset();
        int y = f_97736_ + CANVAS_Y + TRACE_Y_OFFSET;
        int w = traceWidth();
        int h = CANVAS_H - TRACE_Y_OFFSET - TRACE_BOTTOM_PAD;
        TalismanDrawingPatterns.Pattern pattern = pattern();
        for (int i = 0; i < pattern.strokes().size(); i++) {
            TalismanDrawingPatterns.Stroke guide = pattern.strokes().get(i);
            // The guide stroke at index strokes.size() is the next one to trace and is drawn
            // strong while in DRAW; the others stay faint. Once all strokes are traced, no index
            // matches.
            int color = i == strokes.size() && stage == Stage.DRAW ? 0xD0B33529 : 0x468A281F;
            drawPath(graphics, guide.points(), x, y, w, h, color, 1);
        }
        // Player traces are drawn only in manual mode; instant mode shows just the guide.
        if (!instantMode) {
            for (List<TalismanDrawingPatterns.Point> stroke : strokes) drawPath(graphics, stroke, x, y, w, h, TRACE, 2);
            if (activeStroke != null) drawPath(graphics, activeStroke, x, y, w, h, TRACE, 2);
        }
    }

    /**
     * Scales each 0 to 1000 point to the rectangle, then stamps a thickness-sized square at steps
     * + 1 evenly spaced positions between consecutive points, steps being the larger pixel span,
     * so lines have no gaps. Example: in a 175 by 158 rectangle, (0,0) to (500,250) maps to
     * offsets (0,0) and (88,40), giving 89 squares. A path with fewer than two points draws
     * nothing.
     */
    private void drawPath(GuiGraphics graphics, List<TalismanDrawingPatterns.Point> points,
                          int x, int y, int width, int height, int color, int thickness) {
        for (int i = 0; i + 1 < points.size(); i++) {
            TalismanDrawingPatterns.Point a = points.get(i);
            TalismanDrawingPatterns.Point b = points.get(i + 1);
            int ax = x + Math.round(a.x() * width / 1000f);
            int ay = y + Math.round(a.y() * height / 1000f);
            int bx = x + Math.round(b.x() * width / 1000f);
            int by = y + Math.round(b.y() * height / 1000f);
            int steps = Math.max(Math.abs(bx - ax), Math.abs(by - ay));
            for (int step = 0; step <= steps; step++) {
                // steps is 0 when both points land on the same pixel; t is then fixed at 0, so one
                // square is drawn and no division by zero occurs.
                float t = steps == 0 ? 0 : (float) step / steps;
                int px = Math.round(Mth.m_14179_(t, ax, bx));
                int py = Math.round(Mth.m_14179_(t, ay, by));
                graphics.m_280509_(px, py, px + thickness, py + thickness, color);
            }
        }
    }

    /**
     * Label positions drawn later mark these as formula at (402, 72), paper at (366, 104), ink at
     * (438, 104) and output at (402, 140).
     */
    private void renderMaterialSlots(GuiGraphics graphics) {
        slotFrame(graphics, 402, 72, JADE);
        slotFrame(graphics, 366, 104, GOLD);
        slotFrame(graphics, 438, 104, TRACE);
        slotFrame(graphics, 402, 140, JADE);
    }

    /**
     * Draws a 20-pixel square in color with an 18-pixel PAPER_DARK square inside it, leaving a
     * one-pixel colored ring around the slot at (x, y).
     */
    private void slotFrame(GuiGraphics graphics, int x, int y, int color) {
        graphics.m_280509_(f_97735_ + x - 2, f_97736_ + y - 2, f_97735_ + x + 18, f_97736_ + y + 18, color);
        graphics.m_280509_(f_97735_ + x - 1, f_97736_ + y - 1, f_97735_ + x + 17, f_97736_ + y + 17, PAPER_DARK);
    }

    private void renderButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        button(graphics, CLEAR_X, BUTTON_Y, Component.m_237115_("screen.immortal_cultivation_mod.talisman_drawing.clear"),
                !instantMode && (drawingAttemptStarted || !strokes.isEmpty() || activeStroke != null), mouseX, mouseY);
        // ready needs a recipe and, for tracing, at least as many strokes as the pattern has.
        boolean ready = selected() != null && (instantMode || strokes.size() >= pattern().strokes().size());
        Component action = Component.m_237115_("screen.immortal_cultivation_mod" + (instantMode
                ? ".talisman_drawing.instant_create" : stage == Stage.INJECT
                ? ".talisman_drawing.seal_qi" : ".talisman_drawing.inject_qi"));
        // The action button is disabled while WAITING. Otherwise it is enabled in INJECT, or when
        // ready in DRAW or instant mode.
        button(graphics, ACTION_X, BUTTON_Y, action,
                stage != Stage.WAITING && ((instantMode && ready) || stage == Stage.INJECT
                        || (stage == Stage.DRAW && ready)), mouseX, mouseY);
    }

    private void button(GuiGraphics graphics, int x, int y, Component label, boolean active, int mouseX, int mouseY) {
        boolean hovered = mouseX >= f_97735_ + x && mouseX < f_97735_ + x + BUTTON_W
                && mouseY >= f_97736_ + y && mouseY < f_97736_ + y + BUTTON_H;
        CultivationGuiTextures.drawButton(graphics, f_97735_ + x, f_97736_ + y, BUTTON_W, BUTTON_H, active, hovered);
        CultivationGuiTextures.drawButtonText(graphics, label, f_97735_ + x, f_97736_ + y, BUTTON_W, BUTTON_H, active);
    }

    /**
     * The green zone covers 16 pixels around the bar centre, marking positions near 0.5 where
     * submit's control score is highest. The marker moves across 98 pixels so its 2-pixel width
     * stays inside the bar.
     */
    private void renderQiBar(GuiGraphics graphics) {
        int x = f_97735_ + QI_BAR_X, y = f_97736_ + QI_BAR_Y;
        graphics.m_280509_(x, y, x + QI_BAR_W, y + QI_BAR_H, 0xFF433E36);
        graphics.m_280509_(x + (QI_BAR_W / 2) - 8, y + 1, x + (QI_BAR_W / 2) + 8, y + QI_BAR_H - 1, 0xFF4A8A71);
        float position = injectionPosition();
        int marker = x + Math.round(position * (QI_BAR_W - 2));
        graphics.m_280509_(marker, y - 2, marker + 2, y + QI_BAR_H + 2, 0xFFFFE49A);
        graphics.m_280637_(x, y, QI_BAR_W, QI_BAR_H, GOLD);
    }

    /**
     * Triangle wave over 1.8 seconds: millis % 1800 / 900 runs from 0 to 2, and values past 1 are
     * folded back. So 450 ms gives 0.5, 900 ms gives 1 and 1350 ms gives 0.5 again. The bar and
     * submit both read this clock, so the click scores where the marker was drawn.
     */
    private static float injectionPosition() {
        float phase = System.currentTimeMillis() % 1800L / 900f;
        return phase <= 1f ? phase : 2f - phase;
    }

    /**
     * A box at (151, 240), 178 by 98, holds three rows of nine frames from y 258 and a fourth row
     * at y 316, 4 pixels below the third row's end at 312.
     */
    private void drawInventory(GuiGraphics graphics) {
        int x = f_97735_ + 159 - 8, y = f_97736_ + 258 - 18;
        CultivationGuiTextures.drawInnerBox(graphics, x, y, 178, 98);
        for (int row = 0; row < 3; row++) for (int column = 0; column < 9; column++)
            slotFrame(graphics, 159 + column * 18, 258 + row * 18, 0xFFAAA18F);
        for (int column = 0; column < 9; column++)
            slotFrame(graphics, 159 + column * 18, 316, 0xFFAAA18F);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Positions here are relative, with no f_97735_/f_97736_ added as the background pass
        // does.
        drawCentered(graphics, f_96539_, f_97726_ / 2, 10, INK);
        graphics.m_280614_(f_96547_, Component.m_237115_("screen.immortal_cultivation_mod.talisman_drawing.mastered_formulas"),
                LIST_X + 5, LIST_Y - 11, GOLD, false);
        TalismanRecipes.Def recipe = selected();
        if (recipe != null) {
            drawCentered(graphics, Component.m_237115_(TalismanRecipes.patternNameKey(recipe)), CANVAS_X + CANVAS_W / 2, RIGHT_Y + 10, TRACE);
            if (instantMode) drawCentered(graphics, Component.m_237115_("screen.immortal_cultivation_mod.talisman_drawing.instant_ready"), CANVAS_X + CANVAS_W / 2, RIGHT_Y + 23, JADE);
            else drawCentered(graphics, Component.m_237110_("screen.immortal_cultivation_mod.talisman_drawing.stroke_progress", strokes.size(), pattern().strokes().size()), CANVAS_X + CANVAS_W / 2, RIGHT_Y + 22, INK);
            // Requirements wrap to 100 pixels and only the first two lines are shown.
            List<FormattedCharSequence> requirements = f_96547_.m_92923_(Component.m_237110_("screen.immortal_cultivation_mod.talisman_drawing.requirements", recipe.minPaperTier(), recipe.minInkTier(), recipe.masterTier()), RIGHT_W - 16);
            for (int i = 0; i < Math.min(2, requirements.size()); i++)
                graphics.m_280649_(f_96547_, requirements.get(i), RIGHT_X + 8, RIGHT_Y + 8 + i * 10, MUTED, false);
            graphics.m_280614_(f_96547_, Component.m_237110_("screen.immortal_cultivation_mod.talisman_drawing.qi_cost", recipe.qiCost()), RIGHT_X + 8, RIGHT_Y + 30, INK, false);
        } else drawCentered(graphics, Component.m_237115_("screen.immortal_cultivation_mod.talisman_drawing.insert_formula"), CANVAS_X + CANVAS_W / 2, RIGHT_Y + 18, MUTED);
        if (availableRecipes().isEmpty()) {
            graphics.m_280614_(f_96547_, Component.m_237115_("screen.immortal_cultivation_mod.talisman_drawing.no_mastered"),
                    LIST_X + 8, LIST_Y + 18, MUTED, false);
        }
        drawCentered(graphics, Component.m_237115_("screen.immortal_cultivation_mod.talisman_drawing.formula"), ACTION_X, 95, MUTED);
        drawCentered(graphics, Component.m_237115_("screen.immortal_cultivation_mod.talisman_drawing.paper"), ACTION_X - 36, 127, MUTED);
        drawCentered(graphics, Component.m_237115_("screen.immortal_cultivation_mod.talisman_drawing.ink"), ACTION_X + 36, 127, MUTED);
        if (stage != Stage.INJECT) drawCentered(graphics, Component.m_237115_("screen.immortal_cultivation_mod.talisman_drawing.output"), ACTION_X, 163, MUTED);
        // Status wraps to the qi bar width and shows at most two lines just above it; it is jade
        // only when the last result code is 1 (success).
        if (!status.getString().isEmpty()) {
            List<FormattedCharSequence> lines = f_96547_.m_92923_(status, QI_BAR_W);
            for (int i = 0; i < Math.min(2, lines.size()); i++) graphics.m_280649_(f_96547_, lines.get(i), QI_BAR_X, QI_BAR_Y - 22 + i * 10,
                    this.f_97732_.result() == 1 ? JADE : TRACE, false);
        }
        graphics.m_280614_(f_96547_, f_169604_, f_97730_, f_97731_, INK, false);
    }

    /**
     * Centres by subtracting half the text width from centerX.
     */
    private void drawCentered(GuiGraphics graphics, Component text, int centerX, int y, int color) {
        graphics.m_280614_(f_96547_, text, centerX - f_96547_.m_92852_(text) / 2, y, color, false);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            List<TalismanRecipes.Def> recipes = availableRecipes();
            if (inside(mouseX, mouseY, LIST_X + 5, LIST_Y + 4, LIST_W - 10, LIST_H - 8)) {
                // The row comes from the offset below the list's first row. A press 70 pixels
                // below the screen top gives (70 - 30 - 4) / 18 = 2, truncated, so the index is
                // scroll + 2.
                int row = (int) ((mouseY - f_97736_ - LIST_Y - 4) / ROW_H);
                int index = scroll + row;
                // Choosing a row always enters instant mode and drops any trace; cancel runs first
                // so its stop packet names the old selection.
                if (index >= 0 && index < recipes.size()) {
                    cancelDrawingAttempt();
                    selectedId = recipes.get(index).id();
                    instantMode = true;
                    clearTrace();
                    status = Component.m_237119_();
                    return true;
                }
            }
            // Clear acts whatever the button's rendered state. It cancels before clearTrace,
            // because clearTrace resets the flag that cancelDrawingAttempt checks and the stop
            // packet would otherwise be skipped.
            if (inside(mouseX, mouseY, CLEAR_X, BUTTON_Y, BUTTON_W, BUTTON_H)) {
                cancelDrawingAttempt();
                clearTrace();
                return true;
            }
            if (inside(mouseX, mouseY, ACTION_X, BUTTON_Y, BUTTON_W, BUTTON_H)) {
                // Instant mode takes precedence. In manual mode a press moves DRAW to INJECT once
                // every guide stroke is traced, and the next press in INJECT submits with the bar
                // timing.
                if (instantMode && stage != Stage.WAITING && selected() != null) submit(true);
                else if (stage == Stage.INJECT) submit(false);
                else if (stage == Stage.DRAW && selected() != null && strokes.size() >= pattern().strokes().size()) {
                    stage = Stage.INJECT;
                    status = Component.m_237115_("screen.immortal_cultivation_mod.talisman_drawing.inject_hint");
                }
                return true;
            }
            if (stage == Stage.INJECT && inside(mouseX, mouseY, QI_BAR_X, QI_BAR_Y, QI_BAR_W, QI_BAR_H)) {
                submit(false);
                return true;
            }
            // A stroke may start only inside the trace rectangle, in manual DRAW, while guide
            // strokes remain; the first stroke of an attempt sends the start packet once.
            if (!instantMode && stage == Stage.DRAW && selected() != null
                    && strokes.size() < pattern().strokes().size() && insideCanvas(mouseX, mouseY)) {
                if (!drawingAttemptStarted) {
                    PacketDistributor.sendToServer(new TalismanPayloads.ServerboundDrawingAttempt(selectedId, true));
                    drawingAttemptStarted = true;
                }
                activeStroke = new ArrayList<>();
                appendTracePoint(mouseX, mouseY);
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Dragging extends the stroke only after a press that started one on the canvas.
        if (button == 0 && activeStroke != null) {
            appendTracePoint(mouseX, mouseY);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0 && activeStroke != null) {
            appendTracePoint(mouseX, mouseY);
            // The release point is added first, and the stroke is kept only with at least two
            // points, so a plain click adds nothing; List.copyOf stores an unmodifiable snapshot.
            if (activeStroke.size() >= 2) strokes.add(List.copyOf(activeStroke));
            activeStroke = null;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollY) {
        if (inside(mouseX, mouseY, LIST_X, LIST_Y, LIST_W, LIST_H)) {
            // Moves one row per wheel event by the sign of scrollY, with a positive value moving
            // toward the top. The bound matches the tick's limit of size minus 11 rows.
            int max = Math.max(0, availableRecipes().size() - (LIST_H - 8) / ROW_H);
            scroll = Mth.m_14045_(scroll - (int) Math.signum(scrollY), 0, max);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, scrollY);
    }

    /**
     * Maps the mouse into 0 to 1000 units of the trace rectangle and ignores positions outside it.
     * Example: 87.5 pixels right of its left edge in the 175-wide rectangle gives 500. A point is
     * added only when it lies 12 or more units from the previous one, and a stroke holds at most
     * 128 points.
     */
    private void appendTracePoint(double mouseX, double mouseY) {
        if (activeStroke == null || !insideCanvas(mouseX, mouseY)) return;
        int canvasX = f_97735_ + CANVAS_X + traceXOffset();
        int canvasY = f_97736_ + CANVAS_Y + TRACE_Y_OFFSET;
        int canvasW = traceWidth();
        int canvasH = CANVAS_H - TRACE_Y_OFFSET - TRACE_BOTTOM_PAD;
        int x = Mth.m_14045_((int) Math.round((mouseX - canvasX) * 1000d / canvasW), 0, 1000);
        int y = Mth.m_14045_((int) Math.round((mouseY - canvasY) * 1000d / canvasH), 0, 1000);
        TalismanDrawingPatterns.Point next = new TalismanDrawingPatterns.Point(x, y);
        if (activeStroke.isEmpty()) activeStroke.add(next);
        else {
            TalismanDrawingPatterns.Point last = GameApi.getLast(activeStroke);
            if (Math.hypot(last.x() - x, last.y() - y) >= 12 && activeStroke.size() < 128) activeStroke.add(next);
        }
    }

    /**
     * Control is 100 for instant creation, otherwise 100 - |position - 0.5| * 200: 0.5 gives 100,
     * 0.25 or 0.75 gives 50, and either end gives 0. Manual strokes are flattened to x, y pairs
     * with -1, -1 after each stroke, so [(10,20),(30,40)] becomes 10,20,30,40,-1,-1. Instant sends
     * an empty list.
     */
    private void submit(boolean instant) {
        TalismanRecipes.Def recipe = selected();
        if (recipe == null) return;
        float position = injectionPosition();
        int control = instant ? 100 : Mth.m_14045_(Math.round(100f - Math.abs(position - 0.5f) * 200f), 0, 100);
        List<Integer> encoded = new ArrayList<>();
        if (!instant) for (List<TalismanDrawingPatterns.Point> stroke : strokes) {
            for (TalismanDrawingPatterns.Point point : stroke) { encoded.add(point.x()); encoded.add(point.y()); }
            encoded.add(-1); encoded.add(-1);
        }
        PacketDistributor.sendToServer(new TalismanPayloads.ServerboundDrawTalisman(recipe.id(), control, List.copyOf(encoded), instant));
        // WAITING disables the action button until a new result nonce returns the stage to DRAW.
        stage = Stage.WAITING;
        status = Component.m_237115_("screen.immortal_cultivation_mod.talisman_drawing.waiting");
    }

    private boolean insideCanvas(double mouseX, double mouseY) {
        return inside(mouseX, mouseY, CANVAS_X + traceXOffset(), CANVAS_Y + TRACE_Y_OFFSET,
                traceWidth(), CANVAS_H - TRACE_Y_OFFSET - TRACE_BOTTOM_PAD);
    }

    /**
     * Available width is 210 - 8 - 8 = 194; times 0.9 that is 174.6, rounded to 175. The result is
     * never below 1, so appendTracePoint never divides by zero.
     */
    private static int traceWidth() {
        int available = CANVAS_W - TRACE_X_OFFSET - TRACE_RIGHT_PAD;
        return Math.max(1, Math.round(available * TRACE_HORIZONTAL_SCALE));
    }

    /**
     * Centres the narrowed width: 8 + (194 - 175) / 2 = 17 with integer division.
     */
    private static int traceXOffset() {
        int available = CANVAS_W - TRACE_X_OFFSET - TRACE_RIGHT_PAD;
        return TRACE_X_OFFSET + (available - traceWidth()) / 2;
    }

    /**
     * Takes panel-relative x and y and adds the screen offset; the right and bottom edges are
     * exclusive.
     */
    private boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= f_97735_ + x && mouseX < f_97735_ + x + width
                && mouseY >= f_97736_ + y && mouseY < f_97736_ + y + height;
    }

    /**
     * Resets the trace and stage but sends no packet; callers run cancelDrawingAttempt first when
     * a start packet may be outstanding.
     */
    private void clearTrace() {
        strokes.clear();
        activeStroke = null;
        drawingAttemptStarted = false;
        stage = Stage.DRAW;
    }

    /**
     * Sends the stop packet for the current selectedId, so it must run before selectedId changes.
     */
    private void cancelDrawingAttempt() {
        if (!drawingAttemptStarted) return;
        PacketDistributor.sendToServer(new TalismanPayloads.ServerboundDrawingAttempt(selectedId, false));
        drawingAttemptStarted = false;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Super draws first; m_280072_ then draws on top with the same mouse position.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280072_(graphics, mouseX, mouseY);
    }

    /**
     * DRAW accepts strokes, INJECT shows the qi bar and waits for the timing click, and WAITING
     * blocks actions until the next result.
     */
    private enum Stage { DRAW, INJECT, WAITING }
}
