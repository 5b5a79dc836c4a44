/*
 * Draws a full-screen detail panel for one spell or cultivation method, picked by a Kind and an
 * id. The panel shows a name, an icon, metadata and a description, plus one or two buttons. Every
 * position comes from a 720×576 design grid scaled by sx and sy to the current panel, and
 * panelWidth and panelHeight recompute that panel from the screen size on each call. m_88315_
 * chooses between a horizontal standard layout and a vertical, right-to-left poem layout according
 * to ClientData.chinesePoemDescriptions(). Both layouts take their data from metadata(),
 * resolveDescription() and resolveIcon(), which look the id up in ModSpells or CultivationMethods
 * and fall back to unknown entries when the lookup returns null.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class TechniqueDescriptionScreen extends Screen {

    /**
     * Design-space size that every sx and sy argument is written against. The 720:576 ratio is the
     * same 1.25 aspect that panelWidth keeps.
     */
    private static final int DESIGN_WIDTH = 720;
    private static final int DESIGN_HEIGHT = 576;
    private static final int CONTENT_Y_OFFSET = 18;

    protected enum Kind {
        SPELL,
        METHOD
    }

    /**
     * Font that withPoemFont applies to every glyph drawn in a vertical column.
     */
    private static final ResourceLocation POEM_FONT = new ResourceLocation("immortal_cultivation_mod", "zhimangxing_original");
    private static final String SCREEN_PREFIX = "screen.immortal_cultivation_mod.description.";

    /**
     * Screen handed back in m_7379_; it may be null, and is then passed on as null.
     */
    @Nullable
    private final Screen parent;
    protected final Kind kind;
    protected final String techniqueId;

    protected TechniqueDescriptionScreen(Kind kind, String techniqueId, @Nullable Screen parent) {
        // resolveName is static because it runs inside super(...), before kind and techniqueId are
        // assigned.
        super(resolveName(kind, techniqueId));
        this.kind = kind;
        this.techniqueId = techniqueId;
        this.parent = parent;
    }

    public static TechniqueDescriptionScreen spell(Screen parent, String spellId) {
        return new TechniqueDescriptionScreen(Kind.SPELL, spellId, parent);
    }

    public static TechniqueDescriptionScreen method(Screen parent, String methodId) {
        return new TechniqueDescriptionScreen(Kind.METHOD, methodId, parent);
    }

    /**
     * Places the buttons sy(48) above the panel's bottom edge. With no primary label, a single
     * centered gui.done button closes the screen; otherwise a primary button and a gui.back button
     * sit side by side. Example at full size: width 150 and gap 18 give a total of 318, so the
     * first button starts at panelX()+201 and the second at panelX()+369.
     */
    @Override
    protected void m_7856_() {
        Component primary = primaryActionLabel();
        int buttonY = panelY() + panelHeight() - sy(48);
        int buttonWidth = sx(150);
        // The floor of 18 keeps the buttons usable when sy shrinks 28 on small panels.
        int buttonHeight = Math.max(18, sy(28));
        if (primary == null) {
            m_142416_(new CultivationGuiButton(panelX() + (panelWidth() - buttonWidth) / 2, buttonY, buttonWidth, buttonHeight,
                    Component.m_237115_("gui.done"), this::m_7379_));
            return;
        }
        int gap = sx(18);
        int totalWidth = buttonWidth * 2 + gap;
        int firstX = panelX() + (panelWidth() - totalWidth) / 2;
        m_142416_(new CultivationGuiButton(firstX, buttonY, buttonWidth, buttonHeight, primary, this::performPrimaryAction));
        m_142416_(new CultivationGuiButton(firstX + buttonWidth + gap, buttonY, buttonWidth, buttonHeight,
                Component.m_237115_("gui.back"), this::m_7379_));
    }

    /**
     * Hook: a non-null label makes m_7856_ lay out two buttons and wire the first one to
     * performPrimaryAction.
     */
    @Nullable
    protected Component primaryActionLabel() {
        return null;
    }

    protected void performPrimaryAction() {
    }

    /**
     * Hook: non-null text is drawn centered just above the buttons, sy(69) up from the panel
     * bottom.
     */
    @Nullable
    protected Component statusText() {
        return null;
    }

    /**
     * Draws from back to front: a translucent tint over the whole screen, the landscape panel, the
     * title, one of the two layouts, the optional status line, and finally super, which puts the
     * buttons over everything else.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int left = panelX();
        int top = panelY();
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();

        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xA0101716);
        CultivationGuiTextures.drawLandscape(graphics, left, top, panelWidth, panelHeight);

        Component name = resolveName(kind, techniqueId);
        // The title width is capped at panelWidth - sx(190); drawCenteredFitted shrinks any name
        // that is longer.
        drawCenteredFitted(graphics, name, left + panelWidth / 2, top + sy(24),
                panelWidth - sx(190), 0xFF38352E);

        boolean poem = ClientData.chinesePoemDescriptions();
        if (poem) {
            renderPoemLayout(graphics, left, top, panelWidth, panelHeight);
        } else {
            renderStandardLayout(graphics, left, top, panelWidth, panelHeight);
        }

        Component status = statusText();
        if (status != null) {
            drawCenteredFitted(graphics, status, left + panelWidth / 2, top + panelHeight - sy(69),
                    panelWidth - sx(120), 0xFF4B7958);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Horizontal layout: a framed icon on the left, the metadata grid to its right, and below them
     * a labelled description block that fills down to sy(79) above the panel bottom. The
     * description height has a floor of 24, so drawFittedWrapped always gets a positive area, even
     * on a minimum-size panel.
     */
    private void renderStandardLayout(GuiGraphics graphics, int left, int top, int panelWidth, int panelHeight) {
        ResourceLocation icon = resolveIcon();
        int iconSlot = sx(92);
        int iconX = left + sx(54);
        int iconY = top + sy(101);
        // A tinted fill and then an outline frame the sx(92) slot; the icon itself is drawn at
        // sx(82) inside it.
        graphics.m_280509_(iconX, iconY, iconX + iconSlot, iconY + iconSlot, 0x249A865B);
        graphics.m_280637_(iconX, iconY, iconSlot, iconSlot, 0x887F6B3D);
        TechniqueIcons.blitCentered(graphics, icon, iconX, iconY, iconSlot, sx(82));

        renderMetadata(graphics, left + sx(170), top + sy(96), panelWidth - sx(220));

        Component descriptionLabel = Component.m_237115_(
                "screen.immortal_cultivation_mod.description_label");
        graphics.m_280614_(this.f_96547_, descriptionLabel, left + sx(54), top + sy(221),
                0xFF665A46, false);

        int descriptionTop = top + sy(242);
        int descriptionBottom = top + panelHeight - sy(79);
        CultivationGuiText.drawFittedWrapped(graphics, this.f_96547_, resolveDescription(), left + sx(54), descriptionTop,
                panelWidth - sx(108), Math.max(24, descriptionBottom - descriptionTop), 0xFF3F3A32, false);
    }

    /**
     * Vertical layout, read right to left. The icon sits in the top-right corner, and each
     * description token becomes a column, the first starting sx(30) left of the icon. Metadata
     * columns follow further left. All columns share one characterStep, so their characters line
     * up in rows.
     */
    private void renderPoemLayout(GuiGraphics graphics, int left, int top, int panelWidth, int panelHeight) {
        int iconSlot = sx(72);
        int iconX = left + panelWidth - sx(54) - iconSlot;
        int iconY = top + sy(100);
        graphics.m_280509_(iconX, iconY, iconX + iconSlot, iconY + iconSlot, 0x249A865B);
        graphics.m_280637_(iconX, iconY, iconSlot, iconSlot, 0x887F6B3D);
        TechniqueIcons.blitCentered(graphics, resolveIcon(), iconX, iconY, iconSlot, sx(64));

        int columnStep = sx(40);
        int columnX = iconX - sx(30);
        int textTop = top + sy(133);
        int textBottom = top + panelHeight - sy(92);
        List<String> poemLines = poemLines(resolveDescription().getString());
        List<Metadata> metadata = metadata();
        List<PoemMetadataColumn> metadataColumns = new ArrayList<>();
        for (Metadata value : metadata) {
            String label = sanitizePoemText(value.label().getString()).strip();
            String metadataValue = sanitizePoemText(poemMetadataValue(value)).strip();
            // Proficiency becomes two columns, label then value. Every other entry joins label and
            // value with a full-width colon, which sanitizePoemText then turns into a space,
            // leaving one blank cell between them.
            if ("method_proficiency_label".equals(value.key())) {
                metadataColumns.add(new PoemMetadataColumn(label, value.color()));
                metadataColumns.add(new PoemMetadataColumn(metadataValue, value.color()));
            } else {
                metadataColumns.add(new PoemMetadataColumn(sanitizePoemText(label + "：" + metadataValue).strip(), value.color()));
            }
        }
        // longestColumn is the most code points in any column, and never less than 1. It sets the
        // row pitch and caps how many characters drawVerticalColumn draws; the floor of 1 keeps
        // the later division from dividing by zero.
        int longestColumn = 1;
        for (String line : poemLines) {
            longestColumn = Math.max(longestColumn, line.codePointCount(0, line.length()));
        }
        for (PoemMetadataColumn column : metadataColumns) {
            String line = column.text();
            longestColumn = Math.max(longestColumn, line.codePointCount(0, line.length()));
        }
        int availableHeight = Math.max(1, textBottom - textTop);
        int poemGlyphSize = Math.max(1, (int) Math.ceil(this.f_96547_.f_92724_ * 1.5F));
        // The row pitch is the larger of one glyph plus a small gap and an even share of the
        // height. Example on a 576-high panel: the available height is 351, and with a longest
        // column of 7, 351/7=50 beats 14+2 (if f_92724_ is 9), so the step is 50. Long columns
        // fall back to the minimum step and can then extend past textBottom.
        int characterStep = Math.max(poemGlyphSize + Math.max(1, sy(2)), availableHeight / longestColumn);

        for (int i = 0; i < poemLines.size(); i++) {
            drawVerticalColumn(graphics, poemLines.get(i), columnX, textTop, characterStep, longestColumn, 0xFF3F3A32);
            columnX -= columnStep;
            // For methods, an extra sx(12) gap after every second line groups the columns in
            // pairs; no gap follows the last line.
            if (kind == Kind.METHOD && (i + 1) % 2 == 0 && i + 1 < poemLines.size()) {
                columnX -= sx(12);
            }
        }

        // A further sx(12) separates the description columns from the metadata columns.
        columnX -= sx(12);
        for (PoemMetadataColumn column : metadataColumns) {
            drawVerticalColumn(graphics, column.text(), columnX, textTop, characterStep, longestColumn, column.color());
            columnX -= columnStep;
        }
    }

    /**
     * Splits on any line break, turns ASCII and full-width commas and colons into spaces, then
     * splits on whitespace, so each token becomes one column. Example: a，b on one line and c on
     * the next give the three columns a, b and c. Blank lines are dropped.
     */
    private static List<String> poemLines(String text) {
        List<String> lines = new ArrayList<>();
        for (String rawLine : text.split("\\R")) {
            String sanitizedLine = sanitizePoemText(rawLine).strip();
            if (sanitizedLine.isEmpty()) continue;
            for (String line : sanitizedLine.split("\\s+")) {
                if (!line.isEmpty()) lines.add(line);
            }
        }
        return lines;
    }

    /**
     * Only these four characters change; any other punctuation stays in and is drawn as a glyph of
     * its own.
     */
    private static String sanitizePoemText(String text) {
        return text.replace(',', ' ')
                .replace(':', ' ')
                .replace('，', ' ')
                .replace('：', ' ');
    }

    /**
     * Shortens values for the narrow vertical columns, matched by metadata key. Qi costs swap the
     * word qi for 气 forms, so "5 qi / sec" becomes "5气/秒" and "75% max qi" becomes "75% 最大气". A
     * cooldown such as "2.5s" loses its trailing s. Proficiency keeps only the text after its last
     * colon, with brackets removed, so "Mastery: (Minor)" gives "Minor".
     */
    private String poemMetadataValue(Metadata metadata) {
        String value = metadata.value().getString();
        if ("qi_cost_label".equals(metadata.key())) {
            value = value.replaceAll("(?i)max\\s+qi\\b", "最大气")
                    .replaceAll("(?i)\\s*\\bqi\\b", "气")
                    .replaceAll("(?i)\\s*/\\s*sec\\b", "/秒");
        }
        if ("cooldown_label".equals(metadata.key())) {
            value = value.replaceFirst("(?i)(\\d+(?:\\.\\d+)?)s$", "$1");
        }
        if ("method_proficiency_label".equals(metadata.key())) {
            int colonIndex = Math.max(value.lastIndexOf('：'), value.lastIndexOf(':'));
            // A colon at the very end leaves the whole string as it is, rather than producing an
            // empty value.
            if (colonIndex >= 0 && colonIndex + 1 < value.length()) {
                value = value.substring(colonIndex + 1);
            }
            value = value.replace("（", "").replace("）", "").replace("(", "").replace(")", "").strip();
        }
        return value;
    }

    /**
     * Draws one column from top to bottom, one code point per row, each glyph centered on centerX.
     * Code points beyond maxCharacters are dropped.
     */
    private void drawVerticalColumn(GuiGraphics graphics, String text, int centerX, int startY, int characterStep, int maxCharacters, int color) {
        int[] codePoints = text.codePoints().limit(maxCharacters).toArray();
        // Scale each glyph so the poem font is drawn at the target character size.
        float targetSize = Math.max(1.0F, this.f_96547_.f_92724_ * 1.5F);
        // The width of one reference glyph in the poem font sets a single scale for the whole
        // column, so all glyphs share it. The floor of 1 keeps the division finite.
        int referenceWidth = Math.max(1, this.f_96547_.m_92852_(withPoemFont(Component.m_237113_("修"))));
        float glyphScale = targetSize / referenceWidth;
        for (int i = 0; i < codePoints.length; i++) {
            Component glyph = withPoemFont(Component.m_237113_(new String(Character.toChars(codePoints[i]))));
            int glyphWidth = Math.max(1, this.f_96547_.m_92852_(glyph));
            // The pose-stack calls around each glyph move the origin to that glyph's row and scale
            // it there. They are balanced per glyph, so nothing carries over into the next row.
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(centerX, startY + i * characterStep, 0.0F);
            graphics.m_280168_().m_85841_(glyphScale, glyphScale, 1.0F);
            // Because x is -glyphWidth/2 in scaled space, each glyph is centered on centerX
            // whatever its own width.
            graphics.m_280614_(this.f_96547_, glyph, -glyphWidth / 2, 0, color, false);
            graphics.m_280168_().m_85849_();
        }
    }

    /**
     * Lays the entries out row by row in a three-column grid with rows sy(58) apart, each cell a
     * label above one fitted value line. Example: with 500 available and a gap of 10, each cell is
     * (500-20)/3=160 wide. Cells are never narrower than 62, so the grid can exceed the given
     * width. Six spell entries fill two rows, while four method entries leave one entry on the
     * second row.
     */
    private void renderMetadata(GuiGraphics graphics, int x, int y, int availableWidth) {
        List<Metadata> metadata = metadata();
        int gap = sx(10);
        int cellWidth = Math.max(62, (availableWidth - gap * 2) / 3);
        int rowHeight = sy(58);
        for (int i = 0; i < metadata.size(); i++) {
            int column = i % 3;
            int row = i / 3;
            int cellX = x + column * (cellWidth + gap);
            int cellY = y + row * rowHeight;
            Metadata value = metadata.get(i);
            graphics.m_280614_(this.f_96547_, value.label(), cellX, cellY, 0xFF786D5B, false);
            CultivationGuiText.drawFittedSingle(graphics, this.f_96547_, value.value(), cellX, cellY + sy(18), cellWidth,
                    value.color(), false);
        }
    }

    /**
     * Builds the entries in display order; renderPoemLayout and poemMetadataValue match on the key
     * strings used here. A spell gives five entries, or six when its required level is not blank,
     * and a method gives four. An unknown id gives an empty list.
     */
    private List<Metadata> metadata() {
        List<Metadata> result = new ArrayList<>();
        if (kind == Kind.SPELL) {
            ModSpells.SpellDef spell = ModSpells.get(techniqueId);
            if (spell == null) return result;
            if (!spell.requiredLevel().isBlank()) {
                result.add(metadata("requirement_label", CultivationLevels.displayName(spell.requiredLevel()), 0xFF725D23));
            }
            result.add(metadata("element_label", TechniqueDescriptions.element(spell.element()), 0xFF326A55));
            result.add(metadata("method_tier_label", Component.m_237115_(
                    "method_tier.immortal_cultivation_mod." + spell.tier()), 0xFF7A5A18));
            result.add(metadata("qi_cost_label", Component.m_237113_(spellCost(spell)), 0xFF275A6A));
            result.add(metadata("method_proficiency_label", ModSpells.spellProficiencyLevel(
                    ClientData.cultivationData, spell.id()), 0xFF70428B));
            result.add(metadata("cooldown_label", Component.m_237113_(ModSpells.cooldownText(spell.id())), 0xFF6B5037));
            return result;
        }
        CultivationMethods.MethodDef method = CultivationMethods.get(techniqueId);
        if (method == null) return result;
        result.add(metadata("method_limit_label", literalOrNone(method.limitLevel()), 0xFF725D23));
        result.add(metadata("element_label", TechniqueDescriptions.element(method.element()), 0xFF326A55));
        result.add(metadata("method_tier_label", Component.m_237115_(
                "method_tier.immortal_cultivation_mod." + method.tier()), 0xFF7A5A18));
        result.add(metadata("method_proficiency_label", CultivationMethods.methodProficiencyDescription(
                ClientData.cultivationData, method.id()), 0xFF70428B));
        return result;
    }

    /**
     * The label is translated from the screen prefix plus labelKey; the raw key is kept alongside
     * it for matching.
     */
    private Metadata metadata(String labelKey, Component value, int color) {
        return new Metadata(labelKey, Component.m_237115_("screen.immortal_cultivation_mod." + labelKey),
                value, color);
    }

    /**
     * A null or blank value falls back to the translated none text.
     */
    private Component literalOrNone(String value) {
        return value == null || value.isBlank()
                ? Component.m_237115_(SCREEN_PREFIX + "none")
                : Component.m_237113_(value);
    }

    private Component resolveDescription() {
        if (kind == Kind.SPELL) {
            ModSpells.SpellDef spell = ModSpells.get(techniqueId);
            return spell == null
                    ? Component.m_237115_("screen.immortal_cultivation_mod.unknown_spell")
                    : TechniqueDescriptions.spell(spell);
        }
        // For methods, unknown ids are left to TechniqueDescriptions.method, which has its own
        // unknown fallback.
        return TechniqueDescriptions.method(techniqueId);
    }

    private ResourceLocation resolveIcon() {
        if (kind == Kind.SPELL) {
            ModSpells.SpellDef spell = ModSpells.get(techniqueId);
            return spell == null ? TechniqueIcons.UNKNOWN_ICON : TechniqueIcons.spell(spell);
        }
        CultivationMethods.MethodDef method = CultivationMethods.get(techniqueId);
        return method == null ? TechniqueIcons.UNKNOWN_ICON : TechniqueIcons.method(method);
    }

    /**
     * Unknown ids resolve to the translated unknown_spell or unknown_method text, so an unknown id
     * still gets a title.
     */
    private static Component resolveName(Kind kind, String techniqueId) {
        if (kind == Kind.SPELL) {
            ModSpells.SpellDef spell = ModSpells.get(techniqueId);
            return spell == null
                    ? Component.m_237115_("screen.immortal_cultivation_mod.unknown_spell")
                    : spell.name();
        }
        CultivationMethods.MethodDef method = CultivationMethods.get(techniqueId);
        return method == null
                ? Component.m_237115_("screen.immortal_cultivation_mod.unknown_method")
                : Component.m_237115_(method.nameKey());
    }

    private static Component withPoemFont(Component component) {
        return component.m_6881_().m_130938_(style -> style.m_131150_(POEM_FONT));
    }

    /**
     * Four spell ids get fixed texts, checked before the generic form. Any other spell shows its
     * qiCost plus " qi", so 30 gives "30 qi". poemMetadataValue rewrites these strings in poem
     * mode.
     */
    private static String spellCost(ModSpells.SpellDef spell) {
        if ("weiya".equals(spell.id())) {
            return Component.m_237115_("spell.immortal_cultivation_mod.weiya.qi_cost").getString();
        }
        if ("zibao".equals(spell.id())) {
            return "all age";
        }
        if ("lianshen_shu".equals(spell.id())) {
            return "75% max qi";
        }
        if ("suokong_shu".equals(spell.id())) {
            return "100 / 700 / 2000 qi";
        }
        return spell.qiCost() + " qi";
    }

    /**
     * Draws the text at natural size if it fits. Otherwise it scales around (centerX, y) by
     * maxWidth/textWidth, but never below 0.45. Example: 300 wide into 200 scales by about 0.67,
     * while 600 into 200 stops at 0.45 and is drawn 270 wide, past maxWidth.
     */
    private void drawCenteredFitted(GuiGraphics graphics, Component text, int centerX, int y, int maxWidth, int color) {
        int textWidth = this.f_96547_.m_92852_(text);
        if (textWidth <= maxWidth) {
            graphics.m_280614_(this.f_96547_, text, centerX - textWidth / 2, y, color, false);
            return;
        }
        float scale = Math.max(0.45F, (float) maxWidth / Math.max(1, textWidth));
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(centerX, y, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280614_(this.f_96547_, text, -textWidth / 2, 0, color, false);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Picks the largest 5:4 panel that fits inside an 8-pixel margin, capped at the design width.
     * Example on 854×480: the limits are 838×464 and the width starts at 720, but a height of 576
     * is too tall, so the height drops to 464 and the width becomes 580. The 320 and 256 floors
     * apply even when the screen is smaller.
     */
    private int panelWidth() {
        int maxWidth = Math.max(320, this.f_96543_ - 16);
        int maxHeight = Math.max(256, this.f_96544_ - 16);
        int panelWidth = Math.min(DESIGN_WIDTH, maxWidth);
        int panelHeight = Math.round(panelWidth * 0.80F);
        if (panelHeight > maxHeight) {
            panelHeight = maxHeight;
            panelWidth = Math.round(panelHeight * 1.25F);
        }
        return panelWidth;
    }

    /**
     * Derived from the width at the same 0.80 ratio; in the 580 example this gives 464.
     */
    private int panelHeight() {
        return Math.round(panelWidth() * 0.80F);
    }

    private int panelX() {
        return (this.f_96543_ - panelWidth()) / 2;
    }

    private int panelY() {
        return (this.f_96544_ - panelHeight()) / 2;
    }

    /**
     * Maps a design-space x length onto the panel, never below 1. Example at width 580:
     * sx(150)=round(120.8)=121.
     */
    private int sx(int value) {
        return Math.max(1, Math.round(value * (panelWidth() / (float) DESIGN_WIDTH)));
    }

    /**
     * Does the same for y against 576; at height 464, sy(48)=39.
     */
    private int sy(int value) {
        return Math.max(1, Math.round(value * (panelHeight() / (float) DESIGN_HEIGHT)));
    }

    /**
     * Hands the stored parent, which may be null, to the client object's m_91152_; nothing happens
     * if the client field is unset.
     */
    @Override
    public void m_7379_() {
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(this.parent);
        }
    }

    /**
     * Overridden with an empty body; m_88315_ paints its own full-screen tint instead.
     */
    @Override
    public void m_280273_(GuiGraphics graphics) {
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * key holds the raw label key used for matching; label is its translated text.
     */
    private record Metadata(String key, Component label, Component value, int color) {
    }

    private record PoemMetadataColumn(String text, int color) {
    }
}
