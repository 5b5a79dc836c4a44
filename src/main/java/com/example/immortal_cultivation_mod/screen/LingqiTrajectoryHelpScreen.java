/*
 * Shows a scrollable help panel that lists each trajectory node type in the fixed order of
 * NODE_TYPES, then one extra "moving_hazard" entry. Each row carries a coloured icon with a
 * symbol, a translated name and a wrapped description. Panel size and position are recomputed from
 * the current screen size on every call, and the list area sits between listTop and listBottom
 * inside it. Row heights come from the wrapped line count of each description, and the same
 * heights drive drawing, contentHeight and maxScroll, so the scroll range matches what is drawn.
 */
package com.example.immortal_cultivation_mod.screen;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * Help page explaining every trajectory node type.
 */
public final class LingqiTrajectoryHelpScreen extends Screen {
    /**
     * Translation key prefix; keys are built as PREFIX plus "title", "back", "intro", and
     * "node.<key>.name" and "node.<key>.description" for each row.
     */
    private static final String PREFIX = "screen.immortal_cultivation_mod.trajectory.help.";
    /**
     * Preferred panel size; panelWidth and panelHeight shrink it to the screen size minus 20px,
     * but never below 300 by 230.
     */
    private static final int PANEL_WIDTH = 430;
    private static final int PANEL_HEIGHT = 343;
    /**
     * Vertical gap in pixels added after each row; contentHeight removes it once at the end so it
     * only counts between rows.
     */
    private static final int ROW_GAP = 3;

    /**
     * Display order of the node rows; rowIndex follows this order, so the order also sets the
     * alternating row shading.
     */
    private static final List<LingqiTrajectoryConfig.NodeType> NODE_TYPES = List.of(
            LingqiTrajectoryConfig.NodeType.NORMAL,
            LingqiTrajectoryConfig.NodeType.START,
            LingqiTrajectoryConfig.NodeType.CORE,
            LingqiTrajectoryConfig.NodeType.SUB_CORE,
            LingqiTrajectoryConfig.NodeType.BLOCKED,
            LingqiTrajectoryConfig.NodeType.ELEMENT,
            LingqiTrajectoryConfig.NodeType.GATHER,
            LingqiTrajectoryConfig.NodeType.DRAIN,
            LingqiTrajectoryConfig.NodeType.STABILIZE,
            LingqiTrajectoryConfig.NodeType.SPLIT,
            LingqiTrajectoryConfig.NodeType.REVERSE,
            LingqiTrajectoryConfig.NodeType.UNSTABLE,
            LingqiTrajectoryConfig.NodeType.CONVERTER,
            LingqiTrajectoryConfig.NodeType.QI_CHANNEL,
            LingqiTrajectoryConfig.NodeType.TIMED,
            LingqiTrajectoryConfig.NodeType.TIMED_TARGET,
            LingqiTrajectoryConfig.NodeType.ROTATING,
            LingqiTrajectoryConfig.NodeType.LINKED,
            LingqiTrajectoryConfig.NodeType.SWITCH,
            LingqiTrajectoryConfig.NodeType.GATE,
            LingqiTrajectoryConfig.NodeType.FALSE_CORE);

    /**
     * Screen shown again when this one closes.
     */
    private final Screen parent;
    /**
     * Pixel offset of the list from its top, kept within 0 to maxScroll; 0 shows the first row.
     */
    private int scroll;

    public LingqiTrajectoryHelpScreen(Screen parent) {
        super(Component.m_237115_(PREFIX + "title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Back button, 86px wide and centred, sits 27px above the panel bottom, which is below
        // listBottom at 34px above it.
        m_142416_(new CultivationGuiButton(panelX() + panelWidth() / 2 - 43,
                panelY() + panelHeight() - 27, 86, 20,
                Component.m_237115_(PREFIX + "back"), this::m_7379_));
        // Re-clamps the kept offset because maxScroll depends on the panel size, which follows the
        // screen size; if the list area grows, an old offset past the new maximum would leave
        // blank space under the last row.
        scroll = Mth.m_14045_(scroll, 0, maxScroll());
    }

    @Override
    public void m_7379_() {
        // Switches back to parent only when the client reference is set; otherwise nothing
        // happens.
        if (f_96541_ != null) {
            f_96541_.m_91152_(parent);
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollY) {
        // Wheel input counts only while the pointer is over the list area, 10px in from each panel
        // side; elsewhere it goes to the base handling.
        if (mouseX >= panelX() + 10 && mouseX < panelX() + panelWidth() - 10
                && mouseY >= listTop() && mouseY < listBottom()) {
            // Each wheel step moves 18px whatever its size; a positive scrollY lowers the offset,
            // e.g. scroll 40 becomes 22, and the result is clamped to 0..maxScroll.
            scroll = Mth.m_14045_(scroll - (int) Math.signum(scrollY) * 18,
                    0, maxScroll());
            return true;
        }
        return super.m_6050_(mouseX, mouseY, scrollY);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY,
                       float partialTick) {
        int panelX = panelX();
        int panelY = panelY();
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        Minecraft client = Minecraft.m_91087_();

        // Dims the whole screen with a translucent fill before the panel is drawn.
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xa0101716);
        CultivationGuiTextures.drawLandscape(graphics, panelX, panelY,
                panelWidth, panelHeight);
        graphics.m_280653_(client.f_91062_, f_96539_, panelX + panelWidth / 2,
                panelY + 20, 0xff38352e);

        // Intro text is wrapped to the panel width minus 28 and drawn from 46px below the panel
        // top at 9px per line; it does not scroll.
        List<FormattedCharSequence> intro = client.f_91062_.m_92923_(
                Component.m_237115_(PREFIX + "intro"), panelWidth - 28);
        int introY = panelY + 46;
        for (FormattedCharSequence line : intro) {
            graphics.m_280649_(client.f_91062_, line, panelX + 14, introY,
                    0xff5b4a35, false);
            introY += 9;
        }

        // The rectangle given here spans the list area, 9px in from each panel side, and is paired
        // with the call after the loop.
        graphics.m_280588_(panelX + 9, listTop(), panelX + panelWidth - 9,
                listBottom());
        // Rows start at listTop shifted up by scroll; y advances by each row height plus ROW_GAP
        // whether or not the row is drawn.
        int y = listTop() - scroll;
        int rowIndex = 0;
        for (LingqiTrajectoryConfig.NodeType type : NODE_TYPES) {
            int rowHeight = rowHeight(type);
            // Draws only rows that overlap the list area; a row at listTop - 30 with height 30
            // still passes, because its bottom equals listTop and the test uses >=.
            if (y + rowHeight >= listTop() && y < listBottom()) {
                drawNodeEntry(graphics, type, y, rowHeight, rowIndex);
            }
            y += rowHeight + ROW_GAP;
            rowIndex++;
        }
        // The hazard entry follows the last node row and continues the count, so it takes rowIndex
        // 21 and the odd-row shading.
        int hazardHeight = specialRowHeight("moving_hazard");
        if (y + hazardHeight >= listTop() && y < listBottom()) {
            drawSpecialEntry(graphics, "moving_hazard", "!", 0xffb62528, y,
                    hazardHeight, rowIndex);
        }
        graphics.m_280618_();
        // Scrollbar is drawn after the rows so it lies over them.
        drawScrollbar(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_280273_(GuiGraphics graphics) {
        // The dimmed backdrop is drawn in the render method instead.
    }

    private void drawNodeEntry(GuiGraphics graphics,
                               LingqiTrajectoryConfig.NodeType type, int y,
                               int rowHeight, int rowIndex) {
        // Turns the enum name into the translation key part, e.g. SUB_CORE becomes "sub_core".
        String key = type.name().toLowerCase(Locale.ROOT);
        drawSpecialEntry(graphics, key, nodeSymbol(type), nodeColor(type),
                y, rowHeight, rowIndex);
    }

    /**
     * Draws one row: a background shaded by rowIndex parity, an outline, a 15px dark square
     * holding an 11px coloured square with the symbol centred on it, then the name 4px down and
     * the description from 15px down.
     */
    private void drawSpecialEntry(GuiGraphics graphics, String key,
                                  String symbol, int color, int y,
                                  int rowHeight, int rowIndex) {
        Minecraft client = Minecraft.m_91087_();
        int left = panelX() + 13;
        // Right edge stops 18px short of the panel edge so rows clear the scrollbar track, which
        // starts 14px from that edge.
        int right = panelX() + panelWidth() - 18;
        graphics.m_280509_(left, y, right, y + rowHeight,
                (rowIndex & 1) == 0 ? 0x45d7cbae : 0x35bdaf91);
        graphics.m_280637_(left, y, right - left, rowHeight, 0x66897451);

        int iconX = left + 16;
        // Icon is centred vertically, e.g. a 30px row starting at y puts its centre at y + 15.
        int iconY = y + rowHeight / 2;
        graphics.m_280509_(iconX - 7, iconY - 7, iconX + 8, iconY + 8, 0xff171e1b);
        graphics.m_280509_(iconX - 5, iconY - 5, iconX + 6, iconY + 6, color);
        graphics.m_280137_(client.f_91062_, symbol, iconX, iconY - 4,
                0xfff9f1d5);

        graphics.m_280614_(client.f_91062_,
                Component.m_237115_(PREFIX + "node." + key + ".name"),
                left + 30, y + 4, 0xff284c43, false);
        // Wrap width is right - left - 38, which equals panelWidth - 69, the width
        // specialRowHeight wraps to, so the drawn line count matches the measured row height.
        List<FormattedCharSequence> description = client.f_91062_.m_92923_(
                Component.m_237115_(PREFIX + "node." + key + ".description"),
                right - left - 38);
        int textY = y + 15;
        for (FormattedCharSequence line : description) {
            graphics.m_280649_(client.f_91062_, line, left + 30, textY,
                    0xff5b4a35, false);
            textY += 9;
        }
    }

    /**
     * Draws nothing when the content fits. Thumb height scales with the visible share of the
     * content, at least 18px; a 240px track with maxScroll 260 gives 240*240/500 = 115px, and at
     * full scroll the thumb bottom meets listBottom.
     */
    private void drawScrollbar(GuiGraphics graphics) {
        int maximum = maxScroll();
        if (maximum <= 0) {
            return;
        }
        int trackX = panelX() + panelWidth() - 14;
        int trackHeight = listBottom() - listTop();
        int thumbHeight = Math.max(18, trackHeight * trackHeight
                / (trackHeight + maximum));
        int thumbY = listTop() + (trackHeight - thumbHeight) * scroll / maximum;
        graphics.m_280509_(trackX, listTop(), trackX + 3, listBottom(), 0x554f4638);
        graphics.m_280509_(trackX - 1, thumbY, trackX + 4, thumbY + thumbHeight,
                0xff8b744b);
    }

    private int rowHeight(LingqiTrajectoryConfig.NodeType type) {
        String key = type.name().toLowerCase(Locale.ROOT);
        return specialRowHeight(key);
    }

    /**
     * Height is 20px plus 9px per wrapped description line, at least 30: one line gives 29, so 30;
     * three lines give 47. The text is wrapped again on each call, and render calls this for every
     * row each frame.
     */
    private int specialRowHeight(String key) {
        int lines = Minecraft.m_91087_().f_91062_.m_92923_(
                Component.m_237115_(PREFIX + "node." + key + ".description"),
                panelWidth() - 69).size();
        return Math.max(30, 20 + lines * 9);
    }

    /**
     * Adds each row height plus ROW_GAP, including the hazard row, then removes the trailing gap;
     * e.g. two 30px rows would give 63.
     */
    private int contentHeight() {
        int height = 0;
        for (LingqiTrajectoryConfig.NodeType type : NODE_TYPES) {
            height += rowHeight(type) + ROW_GAP;
        }
        height += specialRowHeight("moving_hazard") + ROW_GAP;
        return Math.max(0, height - ROW_GAP);
    }

    /**
     * Zero when the content fits the list area, which pins scroll at 0.
     */
    private int maxScroll() {
        return Math.max(0, contentHeight() - (listBottom() - listTop()));
    }

    /**
     * CONVERTER, QI_CHANNEL and LINKED share one colour, as do TIMED and TIMED_TARGET; NORMAL
     * falls to the default.
     */
    private int nodeColor(LingqiTrajectoryConfig.NodeType type) {
        return switch (type) {
            case START -> 0xff2b9b68;
            case CORE -> 0xffc48b24;
            case SUB_CORE -> 0xffb69239;
            case FALSE_CORE -> 0xff7a622b;
            case BLOCKED -> 0xff5a2d2b;
            case ELEMENT -> 0xffb94432;
            case GATHER -> 0xff297f72;
            case DRAIN -> 0xff70543d;
            case STABILIZE -> 0xff477eaa;
            case SPLIT -> 0xff8a5aa4;
            case REVERSE -> 0xff9a6a34;
            case UNSTABLE -> 0xff9a3a3a;
            case CONVERTER, QI_CHANNEL, LINKED -> 0xff6551b8;
            case TIMED, TIMED_TARGET -> 0xff8c6fad;
            case ROTATING -> 0xff3f8b91;
            case SWITCH -> 0xff3a8f60;
            case GATE -> 0xff55443c;
            default -> 0xff56655b;
        };
    }

    /**
     * CONVERTER and TIMED_TARGET both show "T"; NORMAL gets "." from the default.
     */
    private String nodeSymbol(LingqiTrajectoryConfig.NodeType type) {
        return switch (type) {
            case START -> "S";
            case CORE -> "C";
            case SUB_CORE -> "c";
            case FALSE_CORE -> "?";
            case BLOCKED -> "X";
            case ELEMENT -> "E";
            case GATHER -> "+";
            case DRAIN -> "-";
            case STABILIZE -> "O";
            case SPLIT -> "Y";
            case REVERSE -> "R";
            case UNSTABLE -> "!";
            case CONVERTER -> "T";
            case QI_CHANNEL -> "=";
            case TIMED -> "t";
            case TIMED_TARGET -> "T";
            case ROTATING -> "@";
            case LINKED -> "L";
            case SWITCH -> "K";
            case GATE -> "G";
            default -> ".";
        };
    }

    /**
     * A 400px wide screen gives 380; one narrower than 320 still gives 300, which can make panelX
     * negative, e.g. width 250 gives panelX -25.
     */
    private int panelWidth() {
        return Math.min(PANEL_WIDTH, Math.max(300, f_96543_ - 20));
    }

    private int panelHeight() {
        return Math.min(PANEL_HEIGHT, Math.max(230, f_96544_ - 20));
    }

    private int panelX() {
        return (f_96543_ - panelWidth()) / 2;
    }

    private int panelY() {
        return (f_96544_ - panelHeight()) / 2;
    }

    /**
     * List area starts 69px below the panel top, under the title and intro, and listBottom ends it
     * 34px above the bottom for the back button; with the full 343px panel it is 240px tall.
     */
    private int listTop() {
        return panelY() + 69;
    }

    private int listBottom() {
        return panelY() + panelHeight() - 34;
    }
}
