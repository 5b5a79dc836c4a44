// Stand-in for Minecraft 1.20.1's net.minecraft.util.FormattedCharSequence (not the real class).
package net.minecraft.util;

import java.util.List;

import net.minecraft.network.chat.Style;

/** Styled text handed out one code point at a time. */
@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence f_13691_ = sink -> true;

    /** accept */
    boolean m_13731_(FormattedCharSink sink);

    /** forward(text, style) */
    static FormattedCharSequence m_13714_(String text, Style style) {
        return sink -> {
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!sink.m_6411_(i, style, cp)) {
                    return false;
                }
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    /** composite(list) */
    static FormattedCharSequence m_13722_(List<FormattedCharSequence> parts) {
        return sink -> {
            for (FormattedCharSequence part : parts) {
                if (!part.m_13731_(sink)) {
                    return false;
                }
            }
            return true;
        };
    }
}
