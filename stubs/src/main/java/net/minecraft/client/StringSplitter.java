// Stand-in for Minecraft 1.20.1's net.minecraft.client.StringSplitter (not the real class).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class StringSplitter {
    private final WidthProvider widthProvider;

    public StringSplitter(WidthProvider widthProvider) {
        this.widthProvider = widthProvider;
    }

    public float m_92353_(String text) {
        float width = 0.0F;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            // Skips a section sign and its code without applying the formatting, so a bold code
            // adds no width, unlike Minecraft, which updates the style as it reads codes.
            if (cp == '\u00a7' && i + 1 < text.length()) {
                i += 2;
                continue;
            }
            width += widthProvider.m_92515_(cp, Style.f_131099_);
            i += Character.charCount(cp);
        }
        return width;
    }

    public float m_92384_(FormattedText text) {
        return m_92353_(text.getString());
    }

    public float m_92336_(FormattedCharSequence text) {
        float[] width = {0.0F};
        text.m_13731_((index, style, cp) -> {
            width[0] += widthProvider.m_92515_(cp, style);
            return true;
        });
        return width[0];
    }

    public String m_92410_(String text, int maxWidth, Style style) {
        float width = 0.0F;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            width += widthProvider.m_92515_(cp, style);
            if (width > maxWidth) {
                return text.substring(0, i);
            }
            i += Character.charCount(cp);
        }
        return text;
    }

    /**
     * Flattens the text to a plain string, so the returned lines lose the input's styles, unlike
     * Minecraft, which keeps them across the split.
     */
    public List<FormattedText> m_92414_(FormattedText text, int maxWidth, Style style) {
        return m_92432_(text.getString(), maxWidth, style);
    }

    public List<FormattedText> m_92432_(String text, int maxWidth, Style style) {
        List<FormattedText> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            float lineWidth = 0.0F;
            int i = 0;
            while (i < paragraph.length()) {
                int end = i;
                while (end < paragraph.length() && paragraph.charAt(end) != ' ' && paragraph.codePointAt(end) < 0x2E80) {
                    end++;
                }
                if (end == i) {
                    end = i + Character.charCount(paragraph.codePointAt(i));
                }
                String word = paragraph.substring(i, end);
                float wordWidth = m_92353_(word);
                if (lineWidth + wordWidth > maxWidth && line.length() > 0) {
                    lines.add(FormattedText.m_130775_(line.toString().stripTrailing()));
                    line.setLength(0);
                    lineWidth = 0.0F;
                    if (word.equals(" ")) {
                        i = end;
                        continue;
                    }
                }
                while (wordWidth > maxWidth && word.length() > 1) {
                    String head = m_92410_(word, Math.max(1, maxWidth), style);
                    if (head.isEmpty()) {
                        head = word.substring(0, Character.charCount(word.codePointAt(0)));
                    }
                    lines.add(FormattedText.m_130775_(head));
                    word = word.substring(head.length());
                    wordWidth = m_92353_(word);
                }
                line.append(word);
                lineWidth += wordWidth;
                i = end;
            }
            lines.add(FormattedText.m_130775_(line.toString().stripTrailing()));
        }
        return lines;
    }

    @FunctionalInterface
    public interface WidthProvider {
        float m_92515_(int codePoint, Style style);
    }
}
