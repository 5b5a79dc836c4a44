// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.Style (not the real class).
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

/** How text looks: colour and formats (null means "inherit"), plus an optional insertion text and font. */
public final class Style {
    /**
     * The real Style also carries click and hover events. This stub has no fields for them, so
     * they are not kept, not merged by m_131146_ and not written to JSON.
     */
    public static final Style f_131099_ = new Style(null, null, null, null, null, null, null, null);
    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    private final String insertion;
    private final ResourceLocation font;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated,
            String insertion, ResourceLocation font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.insertion = insertion;
        this.font = font;
    }

    /** getColor */
    public TextColor m_131135_() {
        return color;
    }

    /** isBold */
    public boolean m_131154_() {
        return bold == Boolean.TRUE;
    }

    /** isEmpty */
    public boolean m_131179_() {
        // This compares by value, so any style whose fields are all null counts as empty. The real
        // isEmpty tests identity with f_131099_.
        return this.equals(f_131099_);
    }

    /** getInsertion */
    public String m_131182_() {
        return insertion;
    }

    /** withColor(TextColor) */
    public Style m_131148_(TextColor c) {
        return new Style(c, bold, italic, underlined, strikethrough, obfuscated, insertion, font);
    }

    /** withColor(ChatFormatting) */
    public Style m_131140_(ChatFormatting f) {
        return m_131148_(f == null ? null : TextColor.m_131270_(f));
    }

    /** withColor(rgb) */
    public Style m_178520_(int rgb) {
        return m_131148_(TextColor.m_131266_(rgb));
    }

    /** withBold */
    public Style m_131136_(Boolean value) {
        return new Style(color, value, italic, underlined, strikethrough, obfuscated, insertion, font);
    }

    /** withItalic */
    public Style m_131155_(Boolean value) {
        return new Style(color, bold, value, underlined, strikethrough, obfuscated, insertion, font);
    }

    /** withUnderlined */
    public Style m_131162_(Boolean value) {
        return new Style(color, bold, italic, value, strikethrough, obfuscated, insertion, font);
    }

    /** withStrikethrough */
    public Style m_178522_(Boolean value) {
        return new Style(color, bold, italic, underlined, value, obfuscated, insertion, font);
    }

    /** withObfuscated */
    public Style m_178524_(Boolean value) {
        return new Style(color, bold, italic, underlined, strikethrough, value, insertion, font);
    }

    /** withInsertion */
    public Style m_131138_(String value) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, value, font);
    }

    /** withFont */
    public Style m_131150_(ResourceLocation value) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, insertion, value);
    }

    /** applyFormat */
    public Style m_131157_(ChatFormatting f) {
        return switch (f) {
            case OBFUSCATED -> m_178524_(true);
            case BOLD -> m_131136_(true);
            case STRIKETHROUGH -> m_178522_(true);
            case UNDERLINE -> m_131162_(true);
            case ITALIC -> m_131155_(true);
            case RESET -> f_131099_;
            default -> m_131140_(f);
        };
    }

    /** applyTo: this style over a parent; unset values come from the parent. */
    public Style m_131146_(Style parent) {
        if (this == f_131099_) {
            return parent;
        }
        if (parent == f_131099_) {
            return this;
        }
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold, italic != null ? italic : parent.italic,
                underlined != null ? underlined : parent.underlined, strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated, insertion != null ? insertion : parent.insertion,
                font != null ? font : parent.font);
    }

    Boolean boldRaw() {
        return bold;
    }

    Boolean italicRaw() {
        return italic;
    }

    Boolean underlinedRaw() {
        return underlined;
    }

    Boolean strikethroughRaw() {
        return strikethrough;
    }

    Boolean obfuscatedRaw() {
        return obfuscated;
    }

    ResourceLocation fontRaw() {
        return font;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold)
                && Objects.equals(italic, s.italic) && Objects.equals(underlined, s.underlined)
                && Objects.equals(strikethrough, s.strikethrough) && Objects.equals(obfuscated, s.obfuscated)
                && Objects.equals(insertion, s.insertion) && Objects.equals(font, s.font);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, insertion, font);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined
                + ", strikethrough=" + strikethrough + ", obfuscated=" + obfuscated + ", insertion=" + insertion + ", font=" + font + "}";
    }
}
