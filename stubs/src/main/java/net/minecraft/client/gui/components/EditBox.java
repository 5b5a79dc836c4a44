// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.EditBox (not the real class).
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** A text field with real text editing (value, cursor, max length, filter, responder); drawing does nothing. */
public class EditBox extends AbstractWidget implements Renderable {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean canLoseFocus = true;
    private boolean isEditable = true;
    private int cursorPos;
    private int highlightPos;
    private int textColor = 14737632;
    private int textColorUneditable = 7368816;
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;
    private BiFunction<String, Integer, FormattedCharSequence> formatter =
            (text, offset) -> FormattedCharSequence.m_13714_(text, Style.f_131099_);
    private Component hint;
    private String suggestion;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this(font, x, y, width, height, null, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, EditBox previous, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        if (previous != null) {
            m_94144_(previous.m_94155_());
        }
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    public void m_94149_(BiFunction<String, Integer, FormattedCharSequence> formatter) {
        this.formatter = formatter;
    }

    public void m_94153_(Predicate<String> filter) {
        this.filter = filter;
    }

    public void m_94120_() {
    }

    public void m_94144_(String text) {
        if (filter.test(text)) {
            this.value = text.length() > maxLength ? text.substring(0, maxLength) : text;
            m_94201_();
            m_94208_(cursorPos);
            onValueChange(value);
        }
    }

    public String m_94155_() {
        return value;
    }

    public String m_94173_() {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        return value.substring(start, end);
    }

    public void m_94164_(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() - (start - end);
        String insert = text.chars().filter(c -> c >= 32 && c != 127)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
        if (room < insert.length()) {
            insert = insert.substring(0, Math.max(0, room));
        }
        String next = new StringBuilder(value).replace(start, end, insert).toString();
        if (filter.test(next)) {
            value = next;
            m_94196_(start + insert.length());
            m_94208_(cursorPos);
            onValueChange(value);
        }
    }

    private void onValueChange(String text) {
        if (responder != null) {
            responder.accept(text);
        }
    }

    private void deleteChars(int count) {
        if (value.isEmpty()) {
            return;
        }
        if (highlightPos != cursorPos) {
            m_94164_("");
            return;
        }
        // Steps by UTF-16 chars, so a surrogate pair needs two deletes, unlike Minecraft, which
        // moves by code points.
        int target = Math.max(0, Math.min(value.length(), cursorPos + count));
        int start = Math.min(target, cursorPos);
        int end = Math.max(target, cursorPos);
        if (start != end) {
            String next = new StringBuilder(value).delete(start, end).toString();
            if (filter.test(next)) {
                value = next;
                m_94192_(start);
                onValueChange(value);
            }
        }
    }

    public void m_94196_(int pos) {
        this.cursorPos = Math.max(0, Math.min(value.length(), pos));
    }

    public void m_94192_(int pos) {
        m_94196_(pos);
        this.highlightPos = cursorPos;
    }

    public void m_94198_() {
        m_94192_(0);
    }

    public void m_94201_() {
        m_94192_(value.length());
    }

    public int m_94207_() {
        return cursorPos;
    }

    public void m_94208_(int pos) {
        this.highlightPos = Math.max(0, Math.min(value.length(), pos));
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!m_94204_()) {
            return false;
        }
        // Handles only these keys, ignores modifiers and collapses any selection on arrow moves,
        // unlike Minecraft, which also supports select-all, copy, cut, paste, Shift selection and
        // word-wise Ctrl moves.
        switch (keyCode) {
            case 259:
                if (isEditable) {
                    deleteChars(-1);
                }
                return true;
            case 261:
                if (isEditable) {
                    deleteChars(1);
                }
                return true;
            case 262:
                m_94192_(cursorPos + 1);
                return true;
            case 263:
                m_94192_(cursorPos - 1);
                return true;
            case 268:
                m_94198_();
                return true;
            case 269:
                m_94201_();
                return true;
            default:
                return false;
        }
    }

    public boolean m_94204_() {
        return f_93624_ && m_93696_() && isEditable;
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!m_94204_()) {
            return false;
        }
        if (codePoint >= 32 && codePoint != 127 && codePoint != '\u00a7') {
            if (isEditable) {
                m_94164_(Character.toString(codePoint));
            }
            return true;
        }
        return false;
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        // Measures from the first character with no scroll offset, unlike Minecraft, which adds
        // the field's current display position.
        int offset = (int) mouseX - m_252754_() - (bordered ? 4 : 0);
        m_94192_(font.m_92834_(value, Math.max(0, offset)).length());
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        boolean inside = m_93680_(mouseX, mouseY);
        if (canLoseFocus) {
            m_93692_(inside);
        }
        if (inside && button == 0) {
            m_5716_(mouseX, mouseY);
            return true;
        }
        return false;
    }

    /**
     * Draws nothing, so the colours, formatter, hint and suggestion are stored but never shown,
     * unlike Minecraft, which draws them.
     */
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        m_168802_(output);
    }

    public void m_94199_(int length) {
        this.maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
    }

    public boolean m_94213_() {
        return bordered;
    }

    public void m_94182_(boolean bordered) {
        this.bordered = bordered;
    }

    public void m_94202_(int color) {
        this.textColor = color;
    }

    public void m_94205_(int color) {
        this.textColorUneditable = color;
    }

    public void m_94190_(boolean canLoseFocus) {
        this.canLoseFocus = canLoseFocus;
    }

    public void m_94186_(boolean editable) {
        this.isEditable = editable;
    }

    public int m_94210_() {
        return bordered ? f_93618_ - 8 : f_93618_;
    }

    public void m_94167_(String suggestion) {
        this.suggestion = suggestion;
    }

    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    public void m_94194_(boolean visible) {
        this.f_93624_ = visible;
    }
}
