/*
 * Shows a guidance window with a scrollable chapter list on the left and the selected chapter's
 * objectives on the right, centred in a fixed 520 by 340 frame. Chapter definitions come from
 * DaoGuidanceContent, and per-player state (discovered, complete, tracked chapter, objective
 * index, progress) is read from DaoGuidanceClient. The screen never edits that state locally;
 * tracking, cancelling and acknowledging a reading objective each send a payload to the server.
 * m_86600_ rebuilds the visible list and button states so that changes reported later show up
 * while the screen is open. Rendering records detailMaximumScroll, and the scroll handler clamps
 * against the last value recorded.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.client.DaoGuidanceClient;
import com.example.immortal_cultivation_mod.client.ModKeyMappings;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceContent;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceExpansion;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.network.DaoGuidancePayloads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

public final class DaoGuidanceScreen extends Screen {
    /**
     * All X/Y layout constants are offsets from the window origin returned by left() and top().
     * For example, a 854 by 480 screen puts the origin at (167, 70).
     */
    private static final int WINDOW_W = 520;
    private static final int WINDOW_H = 340;
    private static final int LIST_X = 22;
    private static final int LIST_Y = 54;
    private static final int LIST_W = 188;
    private static final int LIST_H = 238;
    private static final int DETAIL_X = 220;
    private static final int DETAIL_Y = 54;
    private static final int DETAIL_W = 278;
    private static final int DETAIL_H = 238;
    /**
     * With a list height of 238, (238 - 10) / 23 gives 9 rows, which is the count used for
     * drawing, clamping and scrolling the list.
     */
    private static final int ROW_H = 23;
    /**
     * Opaque ARGB text colours. COMPLETE marks finished items, CURRENT marks the tracked chapter
     * and the current objective, and MUTED marks unknown or pending entries.
     */
    private static final int INK = 0xFF38352E;
    private static final int MUTED = 0xFF81796A;
    private static final int JADE = 0xFF315E50;
    private static final int GOLD = 0xFF9B7C43;
    private static final int COMPLETE = 0xFF4F785A;
    private static final int CURRENT = 0xFF9A7336;

    /**
     * The screen to switch to from the back button and from m_7379_. The no-argument constructor
     * passes null here.
     */
    private final Screen parent;
    /**
     * Holds the non-secret chapters plus any secret chapters already discovered, in
     * DaoGuidanceContent.chapters() order. It is rebuilt on every m_86600_ call.
     */
    private final List<DaoGuidanceContent.Chapter> visibleChapters = new ArrayList<>();
    /**
     * An empty string means nothing is selected. Lookups then find no chapter, and the detail pane
     * stays blank.
     */
    private String selectedChapter = "";
    /**
     * Index of the first chapter row drawn. Rendering clamps it each frame, so it stays valid even
     * if the list shrinks.
     */
    private int scrollRows;
    private AbstractButton trackButton;
    private AbstractButton cancelButton;
    private AbstractButton understoodButton;
    /**
     * Pixel offset applied to the detail text. It is kept within 0..detailMaximumScroll by the
     * scroll handler.
     */
    private int detailScroll;
    private int detailMaximumScroll;
    /**
     * -1 never matches a real objective index, so the next updateTrackButton resets detailScroll.
     */
    private int lastObjectiveIndex = -1;

    public DaoGuidanceScreen() { this(null); }
    public DaoGuidanceScreen(Screen parent) {
        super(Component.m_237115_("screen.immortal_cultivation_mod.dao_guidance"));
        this.parent = parent;
    }

    /**
     * Selection fallback order is: keep an existing selection, else use the tracked chapter, else
     * the first visible chapter, else "". The check below also replaces a tracked chapter that is
     * hidden or blank.
     */
    @Override protected void m_7856_() {
        refreshVisibleChapters();
        if (selectedChapter.isBlank()) selectedChapter = DaoGuidanceClient.trackedChapter();
        if (visibleChapters.stream().noneMatch(chapter -> chapter.id().equals(selectedChapter))) {
            selectedChapter = visibleChapters.isEmpty() ? "" : GameApi.getFirst(visibleChapters).id();
        }
        int x = left(), y = top();
        // Shown and usable only while the current objective is a reading action (set in
        // updateTrackButton). It sends that objective's action string back to the server.
        understoodButton = m_142416_(new CultivationGuiButton(x + DETAIL_X + 8, y + WINDOW_H - 65, DETAIL_W - 16, 20,
                Component.m_237115_("screen.immortal_cultivation_mod.dao_guidance.understood"), () -> {
                    DaoGuidanceContent.Objective objective = selectedObjective();
                    if (objective != null) PacketDistributor.sendToServer(new DaoGuidancePayloads.ServerboundDaoGuidanceActionPayload(objective.action()));
                }));
        // Starts with an empty label; updateTrackButton fills in the track or untrack text.
        trackButton = m_142416_(new CultivationGuiButton(x + DETAIL_X, y + WINDOW_H - 37, 150, 20,
                Component.m_237119_(), this::toggleTracking));
        cancelButton = m_142416_(new CultivationGuiButton(x + LIST_X + 29, y + WINDOW_H - 37, 130, 20,
                Component.m_237115_("screen.immortal_cultivation_mod.dao_guidance.cancel"), this::cancelTutorial));
        m_142416_(new CultivationGuiButton(x + DETAIL_X + DETAIL_W - 82, y + WINDOW_H - 37, 82, 20,
                Component.m_237115_("gui.back"), () -> f_96541_.m_91152_(parent)));
        // Must run after all buttons are assigned, because updateTrackButton only null-checks
        // trackButton and then uses understoodButton directly.
        updateTrackButton();
    }

    /**
     * Sends an empty chapter id, the same payload toggleTracking sends to untrack. Nothing is sent
     * when no chapter is tracked.
     */
    private void cancelTutorial() {
        if (!DaoGuidanceClient.trackedChapter().isBlank()) {
            PacketDistributor.sendToServer(new DaoGuidancePayloads.ServerboundTrackDaoGuidancePayload(""));
        }
    }

    private void refreshVisibleChapters() {
        visibleChapters.clear();
        for (DaoGuidanceContent.Chapter chapter : DaoGuidanceContent.chapters()) {
            if (!chapter.secret() || DaoGuidanceClient.discovered(chapter.id())) visibleChapters.add(chapter);
        }
    }

    /**
     * Undiscovered or blank selections are ignored. Selecting the already tracked chapter sends ""
     * to untrack it. Local state is untouched, so the label flips only once DaoGuidanceClient
     * reports the new tracked chapter.
     */
    private void toggleTracking() {
        if (selectedChapter.isBlank() || !DaoGuidanceClient.discovered(selectedChapter)) return;
        String next = DaoGuidanceClient.trackedChapter().equals(selectedChapter) ? "" : selectedChapter;
        PacketDistributor.sendToServer(new DaoGuidancePayloads.ServerboundTrackDaoGuidancePayload(next));
    }

    /**
     * Recomputes every button state from the current selection. It returns early when called
     * before the buttons exist.
     */
    private void updateTrackButton() {
        if (trackButton == null) return;
        boolean discovered = !selectedChapter.isBlank() && DaoGuidanceClient.discovered(selectedChapter);
        boolean complete = discovered && DaoGuidanceClient.complete(selectedChapter);
        boolean tracked = selectedChapter.equals(DaoGuidanceClient.trackedChapter());
        DaoGuidanceContent.Objective objective = selectedObjective();
        // Both flags are assigned the same value, so the button appears and works only for a
        // current reading objective.
        understoodButton.f_93624_ = understoodButton.f_93623_ = objective != null
                && DaoGuidanceExpansion.isReading(objective.action());
        // A change in the objective index (the player advanced) or a fresh selection
        // (lastObjectiveIndex set to -1) resets the detail scroll to the top.
        int index = DaoGuidanceClient.state(selectedChapter).objectiveIndex();
        if (index != lastObjectiveIndex) {
            detailScroll = 0;
            lastObjectiveIndex = index;
        }
        // Completed chapters cannot be toggled, although the label still reflects whether the
        // chapter is tracked.
        trackButton.f_93623_ = discovered && !complete;
        trackButton.m_93666_(Component.m_237115_("screen.immortal_cultivation_mod.dao_guidance."
                + (tracked ? "untrack" : "track")));
        // Enabled whenever any chapter is tracked, regardless of which chapter is selected.
        if (cancelButton != null) cancelButton.f_93623_ = !DaoGuidanceClient.trackedChapter().isBlank();
    }

    /**
     * Refreshes visibility so newly discovered secret chapters appear, then syncs buttons with the
     * latest client state. selectedChapter is not revalidated here.
     */
    @Override public void m_86600_() {
        super.m_86600_();
        refreshVisibleChapters();
        updateTrackButton();
    }

    /**
     * Drawing order: dim overlay, panels, title, list, clipped details, then widgets last so
     * buttons sit on top of everything else.
     */
    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int x = left(), y = top();
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xA0101716);
        CultivationGuiTextures.drawLandscape(graphics, x, y, WINDOW_W, WINDOW_H);
        CultivationGuiTextures.drawInnerBox(graphics, x + LIST_X, y + LIST_Y, LIST_W, LIST_H);
        CultivationGuiTextures.drawInnerBox(graphics, x + DETAIL_X, y + DETAIL_Y, DETAIL_W, DETAIL_H);
        graphics.m_280653_(f_96547_, f_96539_, x + WINDOW_W / 2, y + 19, INK);
        graphics.m_280614_(f_96547_, Component.m_237115_("screen.immortal_cultivation_mod.dao_guidance.chapters"),
                x + LIST_X + 8, y + 40, GOLD, false);
        renderChapterList(graphics, x, y, mouseX, mouseY);
        renderDetails(graphics, x, y);
        for (Renderable renderable : f_169369_) renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private void renderChapterList(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
        // 9 rows for the current constants; Math.max keeps at least one row.
        int visible = Math.max(1, (LIST_H - 10) / ROW_H);
        // Clamps to 0..size - visible. With 12 chapters the maximum is 3; with 9 or fewer it is 0.
        scrollRows = Mth.m_14045_(scrollRows, 0, Math.max(0, visibleChapters.size() - visible));
        int end = Math.min(visibleChapters.size(), scrollRows + visible);
        for (int index = scrollRows; index < end; index++) {
            DaoGuidanceContent.Chapter chapter = visibleChapters.get(index);
            int rowY = y + LIST_Y + 5 + (index - scrollRows) * ROW_H;
            boolean selected = chapter.id().equals(selectedChapter);
            // The hover band uses the same 5-pixel inset as the click test in m_6375_.
            boolean hover = mouseX >= x + LIST_X + 5 && mouseX < x + LIST_X + LIST_W - 5
                    && mouseY >= rowY && mouseY < rowY + ROW_H - 2;
            if (selected || hover) graphics.m_280509_(x + LIST_X + 5, rowY, x + LIST_X + LIST_W - 5, rowY + ROW_H - 2,
                    selected ? 0x447E765F : 0x227E765F);
            boolean discovered = DaoGuidanceClient.discovered(chapter.id());
            boolean complete = DaoGuidanceClient.complete(chapter.id());
            boolean tracked = chapter.id().equals(DaoGuidanceClient.trackedChapter());
            // A lock marks undiscovered chapters, a tick marks complete ones, and a dot marks the
            // rest.
            String marker = !discovered ? "🔒" : complete ? "✓" : "●";
            Component name = discovered ? Component.m_237115_(DaoGuidanceContent.chapterKey(chapter.id(), "name"))
                    : Component.m_237115_("screen.immortal_cultivation_mod.dao_guidance.unknown");
            // Colour precedence is complete, then tracked, then discovered, then muted. A tracked
            // chapter that is also complete shows the complete colour.
            int color = complete ? COMPLETE : (tracked ? CURRENT : (discovered ? INK : MUTED));
            graphics.m_280056_(f_96547_, marker, x + LIST_X + 10, rowY + 7, color, false);
            // The name starts 25 pixels in, after the marker, and is cut to 151 pixels.
            drawFitted(graphics, name, x + LIST_X + 25, rowY + 7, LIST_W - 37, color);
        }

        // The scrollbar is drawn only when the chapters overflow the visible rows.
        if (visibleChapters.size() > visible) {
            int trackX = x + LIST_X + LIST_W - 5;
            int trackY = y + LIST_Y + 6;
            int trackHeight = LIST_H - 12;
            // The thumb height is proportional to the visible share, with a minimum of 18. For 12
            // chapters: 226 * 9 / 12 = 169.
            int thumbHeight = Math.max(18, trackHeight * visible / visibleChapters.size());
            int maximum = Math.max(1, visibleChapters.size() - visible);
            // The thumb moves over the remaining track. At scrollRows 3 of maximum 3 it sits at
            // trackY + (226 - 169) * 3 / 3 = trackY + 57, flush with the bottom.
            int thumbY = trackY + (trackHeight - thumbHeight) * scrollRows / maximum;
            graphics.m_280509_(trackX, trackY, trackX + 2, trackY + trackHeight, 0x44807768);
            graphics.m_280509_(trackX - 1, thumbY, trackX + 3, thumbY + thumbHeight, 0xAA806D4A);
        }
    }

    /**
     * Returns null for an unknown, undiscovered or completed chapter, or when the stored index
     * falls outside the objective list. Both the understood button and its visibility rely on
     * this.
     */
    private DaoGuidanceContent.Objective selectedObjective() {
        DaoGuidanceContent.Chapter chapter = DaoGuidanceContent.chapter(selectedChapter);
        if (chapter == null || !DaoGuidanceClient.discovered(selectedChapter)
                || DaoGuidanceClient.complete(selectedChapter)) return null;
        int index = DaoGuidanceClient.state(selectedChapter).objectiveIndex();
        return index >= 0 && index < chapter.objectives().size() ? chapter.objectives().get(index) : null;
    }

    /**
     * Limits drawing to the detail panel down to 69 pixels above the window bottom, which is just
     * above the understood button. The finally block always undoes the clip, even if rendering
     * throws.
     */
    private void renderDetails(GuiGraphics graphics, int x, int y) {
        graphics.m_280588_(x + DETAIL_X + 4, y + DETAIL_Y + 4,
                x + DETAIL_X + DETAIL_W - 4, y + WINDOW_H - 69);
        try {
            renderDetailContents(graphics, x, y);
        } finally {
            graphics.m_280618_();
        }
    }

    private void renderDetailContents(GuiGraphics graphics, int x, int y) {
        DaoGuidanceContent.Chapter chapter = DaoGuidanceContent.chapter(selectedChapter);
        if (chapter == null) return;
        boolean discovered = DaoGuidanceClient.discovered(chapter.id());
        int textX = x + DETAIL_X + 13;
        // All detail text is shifted up by detailScroll pixels.
        int textY = y + DETAIL_Y + 12 - detailScroll;
        int textWidth = DETAIL_W - 26;
        // Undiscovered chapters show two centred placeholder lines and return early, so
        // detailMaximumScroll keeps its earlier value.
        if (!discovered) {
            graphics.m_280653_(f_96547_, Component.m_237115_("screen.immortal_cultivation_mod.dao_guidance.unknown"),
                    x + DETAIL_X + DETAIL_W / 2, textY + 60, MUTED);
            graphics.m_280653_(f_96547_, Component.m_237115_("screen.immortal_cultivation_mod.dao_guidance.not_reached"),
                    x + DETAIL_X + DETAIL_W / 2, textY + 78, MUTED);
            return;
        }

        Component chapterName = Component.m_237115_(DaoGuidanceContent.chapterKey(chapter.id(), "name"));
        graphics.m_280614_(f_96547_, chapterName, textX, textY, GOLD, false);
        textY += 16;
        textY = drawWrapped(graphics, Component.m_237115_(DaoGuidanceContent.chapterKey(chapter.id(), "intro")),
                textX, textY, textWidth, MUTED, 100);
        // Only the chapter with id "breakthrough" gets the live requirement block.
        if ("breakthrough".equals(chapter.id())) textY = renderBreakthroughStatus(graphics, textX, textY + 4, textWidth);
        textY += 7;
        graphics.m_280509_(textX, textY, textX + textWidth, textY + 1, 0x66877B65);
        textY += 7;

        DaoGuidancePayloads.ChapterState state = DaoGuidanceClient.state(chapter.id());
        for (int index = 0; index < chapter.objectives().size(); index++) {
            DaoGuidanceContent.Objective objective = chapter.objectives().get(index);
            // In a complete chapter every objective counts as done. Otherwise objectives before
            // the stored index are done and the one at the index is current.
            boolean done = state.complete() || index < state.objectiveIndex();
            boolean current = !state.complete() && index == state.objectiveIndex();
            int color = done ? COMPLETE : (current ? CURRENT : MUTED);
            String marker = done ? "✓ " : (current ? "● " : "· ");
            Component name = Component.m_237113_(marker).m_7220_(Component.m_237115_(
                    DaoGuidanceContent.objectiveKey(chapter.id(), objective.id(), "name")));
            drawFitted(graphics, name, textX, textY, textWidth, color);
            textY += 13;
            if (current) {
                Component detail = objectiveDetail(chapter, objective);
                int maxLines = "find_enlightenment_pill".equals(objective.action()) ? 3 : 2;
                textY = drawWrapped(graphics, detail, textX + 12, textY, textWidth - 12, INK, 100);
                // A progress bar is drawn only for counted objectives with a target above 1.
                if (objective.target() > 1) {
                    textY += 3;
                    int progress = Math.min(objective.target(), state.progress());
                    int progressWidth = textWidth - 24;
                    graphics.m_280509_(textX + 12, textY, textX + 12 + progressWidth, textY + 7, 0x553E453D);
                    // With textWidth 252 the bar is 228 pixels wide. Progress 3 of 5 fills 228 * 3
                    // / 5 = 136 pixels (integer division).
                    int fill = progressWidth * progress / objective.target();
                    graphics.m_280509_(textX + 12, textY, textX + 12 + fill, textY + 7, 0xCC63816D);
                    Component barText = Component.m_237113_(progress + " / " + objective.target());
                    // The count text is right-aligned to the panel's text edge.
                    graphics.m_280614_(f_96547_, barText, textX + textWidth - f_96547_.m_92852_(barText), textY - 1, INK, false);
                    textY += 11;
                }
            }
            textY += 4;
        }
        // Content bottom in unscrolled coordinates minus the visible bottom, which is WINDOW_H -
        // 74 below the origin. For example, content ending at origin + 400 gives a maximum scroll
        // of 134.
        detailMaximumScroll = Math.max(0, textY + detailScroll - (y + WINDOW_H - 74));
    }

    /**
     * Returns y unchanged, drawing nothing, when there is no cultivation data or the current level
     * has no next stage or definition. Otherwise it draws each requirement and returns the y below
     * the block.
     */
    private int renderBreakthroughStatus(GuiGraphics graphics, int x, int y, int width) {
        ModAttachments.CultivationData data = ClientData.cultivationData;
        if (data == null) return y;
        String current = data.cultivationLevel();
        String next = CultivationLevels.getNextStage(current);
        CultivationLevels.LevelDef level = CultivationLevels.getLevelDef(current);
        if (next == null || level == null) return y;
        long requiredProgress = CultivationLevels.getTotalQiNeeded(current);
        // Full Qi includes the bonus and is at least 1.
        int maximumQi = Math.max(1, level.maxQi() + data.maxQiBonus());
        boolean progressReady = data.cultivationProgress() >= requiredProgress;
        boolean qiReady = data.qi() >= maximumQi;
        boolean methodReady = !CultivationMethods.isAtOrPastLimit(data.activeCultivationMethod(), current);
        boolean pillRequired = CultivationLevels.needsBreakthroughPill(current);
        // The pill counts as ready when no pill is needed, or when a breakthrough pill stack is
        // found in the player's inventory list.
        boolean pillReady = !pillRequired || (f_96541_.f_91074_ != null && f_96541_.f_91074_.m_150109_().f_35974_.stream()
                .anyMatch(stack -> stack.m_150930_(ModItems.BREAKTHROUGH_PILL.get())));
        graphics.m_280614_(f_96547_, Component.m_237115_("screen.immortal_cultivation_mod.dao_guidance.current_state"),
                x, y, GOLD, false);
        y += 12;
        y = drawRequirement(graphics, x, y, width, progressReady,
                Component.m_237110_("screen.immortal_cultivation_mod.dao_guidance.requirement.progress",
                        data.cultivationProgress(), requiredProgress));
        y = drawRequirement(graphics, x, y, width, qiReady,
                Component.m_237110_("screen.immortal_cultivation_mod.dao_guidance.requirement.qi",
                        data.qi(), maximumQi));
        y = drawRequirement(graphics, x, y, width, methodReady,
                Component.m_237115_("screen.immortal_cultivation_mod.dao_guidance.requirement.method"));
        if (pillRequired) {
            y = drawRequirement(graphics, x, y, width, pillReady,
                    Component.m_237115_("screen.immortal_cultivation_mod.dao_guidance.requirement.pill"));
        }
        // The fail chance is converted to a whole percentage and clamped. For example, a fail
        // chance of 0.35 gives round(65.0) = 65.
        int success = Mth.m_14045_(Math.round((1.0f
                - CultivationLevels.getBreakthroughFailChance(data.luck(), current)) * 100.0f), 0, 100);
        drawFitted(graphics, Component.m_237110_(
                "screen.immortal_cultivation_mod.dao_guidance.success_chance", success), x, y, width, MUTED);
        return y + 12;
    }

    /**
     * Prefixes a green tick or a red cross and returns the next line position, 11 pixels lower.
     */
    private int drawRequirement(GuiGraphics graphics, int x, int y, int width, boolean ready, Component text) {
        Component line = Component.m_237113_(ready ? "✓ " : "✕ ").m_7220_(text);
        drawFitted(graphics, line, x, y, width, ready ? COMPLETE : 0xFF9A493E);
        return y + 11;
    }

    /**
     * Fills the translation key's arguments with the current key-binding names, so the text names
     * whatever keys the player has bound. Actions not listed use the bare key.
     */
    private Component objectiveDetail(DaoGuidanceContent.Chapter chapter,
                                      DaoGuidanceContent.Objective objective) {
        String key = DaoGuidanceContent.objectiveKey(chapter.id(), objective.id(), "detail");
        return switch (objective.action()) {
            case "open_stats" -> Component.m_237110_(key, ModKeyMappings.OPEN_STAT_MENU.get().m_90863_());
            case "meditate_qi" -> Component.m_237110_(key, ModKeyMappings.MEDITATE.get().m_90863_());
            case "equip_spell" -> Component.m_237110_(key,
                    ModKeyMappings.OPEN_SPELL_SELECTION.get().m_90863_());
            // The "first_spells" chapter's text takes two keys (wheel and cast). Other chapters
            // take only the cast key.
            case "cast_spell" -> chapter.id().equals("first_spells")
                    ? Component.m_237110_(key,
                            ModKeyMappings.OPEN_SPELL_WHEEL.get().m_90863_(),
                            ModKeyMappings.CAST_PREPARED_SPELL.get().m_90863_())
                    : Component.m_237110_(key, ModKeyMappings.CAST_PREPARED_SPELL.get().m_90863_());
            case "charged_spell" -> Component.m_237110_(key, ModKeyMappings.CAST_PREPARED_SPELL.get().m_90863_());
            case "activate_sense" -> Component.m_237110_(key, ModKeyMappings.SPIRITUAL_SENSE.get().m_90863_());
            case "weapon_attack" -> Component.m_237110_(key, ModKeyMappings.TOGGLE_COMBAT_MODE.get().m_90863_());
            case "external_qi" -> Component.m_237110_(key, ModKeyMappings.INJECT_QI.get().m_90863_());
            case "find_enlightenment_pill" -> caveObjectiveDetail(key);
            default -> Component.m_237115_(key);
        };
    }

    /**
     * There are three outcomes: no target gives the searching text; a missing level or player, or
     * a different dimension, gives the overworld text; otherwise the text shows direction,
     * distance and the target coordinates.
     */
    private Component caveObjectiveDetail(String key) {
        if (!DaoGuidanceClient.hasCaveTarget()) return Component.m_237115_(key + ".searching");
        if (f_96541_ == null || f_96541_.f_91073_ == null || f_96541_.f_91074_ == null
                || !DaoGuidanceClient.caveTargetDimension().equals(
                        f_96541_.f_91073_.m_46472_().m_135782_().toString())) {
            return Component.m_237115_(key + ".overworld");
        }
        return Component.m_237110_(key,
                DaoGuidanceClient.caveTargetDirection(
                        f_96541_.f_91074_.m_20185_(), f_96541_.f_91074_.m_20189_()),
                DaoGuidanceClient.caveTargetDistance(
                        f_96541_.f_91074_.m_20185_(), f_96541_.f_91074_.m_20189_()),
                DaoGuidanceClient.caveTargetX(),
                DaoGuidanceClient.caveTargetZ());
    }

    private int drawWrapped(GuiGraphics graphics, Component text, int x, int y, int width, int color, int maxLines) {
        List<FormattedCharSequence> lines = f_96547_.m_92923_(text, width);
        for (int i = 0; i < Math.min(maxLines, lines.size()); i++) graphics.m_280649_(f_96547_, lines.get(i), x, y + i * 10, color, false);
        return y + Math.min(maxLines, lines.size()) * 10;
    }

    /**
     * Text that fits is drawn unchanged. Otherwise the plain string is cut to leave room for an
     * ellipsis and redrawn as a new literal, so styling from the original component is not kept.
     */
    private void drawFitted(GuiGraphics graphics, Component text, int x, int y, int width, int color) {
        if (f_96547_.m_92852_(text) <= width) { graphics.m_280614_(f_96547_, text, x, y, color, false); return; }
        String ellipsis = "…";
        int available = Math.max(1, width - f_96547_.m_92895_(ellipsis));
        String fitted = f_96547_.m_92834_(text.getString(), available);
        graphics.m_280614_(f_96547_, Component.m_237113_(fitted + ellipsis), x, y, color, false);
    }

    /**
     * Left clicks inside the list select a row: adjustedY 50 maps to row 50 / 23 = 2, i.e. chapter
     * scrollRows + 2. Selecting resets the detail scroll and forces the objective reset. Other
     * clicks fall through to the base handler.
     */
    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            int x = left(), y = top();
            int adjustedY = (int) mouseY - (y + LIST_Y + 5);
            if (mouseX >= x + LIST_X + 5 && mouseX < x + LIST_X + LIST_W - 5 && adjustedY >= 0
                    && adjustedY < LIST_H - 10) {
                int clicked = scrollRows + adjustedY / ROW_H;
                if (clicked >= 0 && clicked < visibleChapters.size()) {
                    selectedChapter = visibleChapters.get(clicked).id();
                    detailScroll = 0;
                    lastObjectiveIndex = -1;
                    updateTrackButton();
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * A negative amount scrolls down. Over the details pane each step moves 24 pixels, clamped to
     * the last measured maximum. Over the list each step moves one row, with the same maximum as
     * in renderChapterList.
     */
    @Override public boolean m_6050_(double mouseX, double mouseY, double amount) {
        int x = left(), y = top();
        if (mouseX >= x + DETAIL_X && mouseX < x + DETAIL_X + DETAIL_W
                && mouseY >= y + DETAIL_Y && mouseY < y + WINDOW_H - 69) {
            detailScroll = Mth.m_14045_(detailScroll + (amount < 0 ? 24 : -24), 0, detailMaximumScroll);
            return true;
        }
        if (mouseX >= x + LIST_X && mouseX < x + LIST_X + LIST_W
                && mouseY >= y + LIST_Y && mouseY < y + LIST_Y + LIST_H) {
            int maximum = Math.max(0, visibleChapters.size()
                    - Math.max(1, (LIST_H - 10) / ROW_H));
            scrollRows = Mth.m_14045_(scrollRows + (amount < 0 ? 1 : -1), 0, maximum);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, amount);
    }

    /**
     * Returns to the parent screen instead of just closing.
     */
    @Override public void m_7379_() { f_96541_.m_91152_(parent); }
    @Override public boolean m_7043_() { return false; }
    /**
     * Integer centring; on a screen narrower than 520 pixels the origin becomes negative.
     */
    private int left() { return (f_96543_ - WINDOW_W) / 2; }
    private int top() { return (f_96544_ - WINDOW_H) / 2; }
}
