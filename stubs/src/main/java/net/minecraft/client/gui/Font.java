// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.Font (not the real class).
package net.minecraft.client.gui;

import java.util.List;
import net.minecraft.client.StringSplitter;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

/** Measures text plainly (every glyph has a fixed advance); drawing does nothing. */
public class Font {
    public final int f_92710_ = 9;
    public final int f_92716_ = 9;
    public final int f_92724_ = 9;
    private final StringSplitter splitter = new StringSplitter(Font::glyphAdvance);

    /**
     * Fixed advances (4 for a space, 6 below U+2E80, 9 from there up, one more when bold), unlike
     * Minecraft, which takes each glyph's width from the loaded font.
     */
    static float glyphAdvance(int codePoint, Style style) {
        float advance = codePoint == ' ' ? 4.0F : codePoint < 0x2E80 ? 6.0F : 9.0F;
        return style != null && style.m_131154_() ? advance + 1.0F : advance;
    }

    public int m_92895_(String text) {
        return text == null ? 0 : (int) Math.ceil(splitter.m_92353_(text));
    }

    public int m_92852_(FormattedText text) {
        return (int) Math.ceil(splitter.m_92384_(text));
    }

    public int m_92724_(FormattedCharSequence text) {
        return (int) Math.ceil(splitter.m_92336_(text));
    }

    public String m_92834_(String text, int maxWidth) {
        return splitter.m_92410_(text, maxWidth, Style.f_131099_);
    }

    public String m_92837_(String text, int maxWidth, boolean tail) {
        if (!tail) {
            return m_92834_(text, maxWidth);
        }
        String reversed = new StringBuilder(text).reverse().toString();
        return new StringBuilder(m_92834_(reversed, maxWidth)).reverse().toString();
    }

    public FormattedText m_92854_(FormattedText text, int maxWidth) {
        return FormattedText.m_130775_(m_92834_(text.getString(), maxWidth));
    }

    public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
        return splitter.m_92414_(text, maxWidth, Style.f_131099_).stream()
                .map(line -> FormattedCharSequence.m_13714_(line.getString(), Style.f_131099_))
                .toList();
    }

    public int m_92920_(FormattedText text, int maxWidth) {
        return 9 * m_92923_(text, maxWidth).size();
    }

    public StringSplitter m_92865_() {
        return splitter;
    }

    /**
     * Always false here, unlike Minecraft, which follows the current language's right-to-left
     * setting.
     */
    public boolean m_92718_() {
        return false;
    }

    /**
     * Draws nothing, unlike Minecraft; only the end x from the measured width is returned.
     */
    public int m_271703_(String text, float x, float y, int color, boolean shadow, Matrix4f matrix,
            MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + m_92895_(text);
    }

    public int m_272077_(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f matrix,
            MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + m_92724_(text);
    }

    public int m_272077_(net.minecraft.network.chat.Component text, float x, float y, int color, boolean shadow,
            Matrix4f matrix, MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + m_92852_(text);
    }

    public int m_272077_(String text, float x, float y, int color, boolean shadow, Matrix4f matrix,
            MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + m_92895_(text);
    }

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }
}
