// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.MutableComponent (not the real class).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;

public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final String fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    private MutableComponent(String literal, String key, String fallback, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    static MutableComponent literalOf(String text) {
        return new MutableComponent(Objects.requireNonNull(text), null, null, null);
    }

    static MutableComponent translatableOf(String key, String fallback, Object[] args) {
        return new MutableComponent(null, Objects.requireNonNull(key), fallback, args == null ? new Object[0] : args.clone());
    }

    @Override
    public Style m_7383_() {
        return style;
    }

    @Override
    public List<Component> m_7360_() {
        return siblings;
    }

    /** setStyle */
    public MutableComponent m_6270_(Style newStyle) {
        this.style = newStyle;
        return this;
    }

    /** append(text) */
    public MutableComponent m_130946_(String text) {
        return m_7220_(Component.m_237113_(text));
    }

    /** append(component) */
    public MutableComponent m_7220_(Component component) {
        siblings.add(component);
        return this;
    }

    /** withStyle(operator) */
    public MutableComponent m_130938_(UnaryOperator<Style> operator) {
        return m_6270_(operator.apply(style));
    }

    /** withStyle(style) */
    public MutableComponent m_130948_(Style newStyle) {
        return m_6270_(newStyle.m_131146_(style));
    }

    /** withStyle(format) */
    public MutableComponent m_130940_(ChatFormatting format) {
        return m_6270_(style.m_131157_(format));
    }

    @Override
    public MutableComponent m_6879_() {
        return new MutableComponent(literal, key, fallback, args);
    }

    @Override
    public MutableComponent m_6881_() {
        MutableComponent copy = m_6879_();
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    /** The pieces of this component's own contents: Strings and argument values, in order. */
    private List<Object> pieces() {
        if (literal != null) {
            return List.of(literal);
        }
        String format = Language.m_128107_().m_118919_(key, fallback != null ? fallback : key);
        List<Object> out = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        int nextArg = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c != '%' || i + 1 >= format.length()) {
                text.append(c);
                continue;
            }
            char n = format.charAt(i + 1);
            if (n == '%') {
                text.append('%');
                i++;
            } else if (n == 's') {
                flush(text, out);
                out.add(arg(nextArg++));
                i++;
            } else if (Character.isDigit(n)) {
                int j = i + 1;
                while (j < format.length() && Character.isDigit(format.charAt(j))) {
                    j++;
                }
                if (j + 1 < format.length() && format.charAt(j) == '$' && format.charAt(j + 1) == 's') {
                    flush(text, out);
                    out.add(arg(Integer.parseInt(format.substring(i + 1, j)) - 1));
                    i = j + 1;
                } else {
                    text.append(c);
                }
            } else {
                text.append(c);
            }
        }
        flush(text, out);
        return out;
    }

    private static void flush(StringBuilder text, List<Object> out) {
        if (text.length() > 0) {
            out.add(text.toString());
            text.setLength(0);
        }
    }

    private Object arg(int index) {
        // An argument index outside args gives an empty string here. The real translatable
        // contents stop parsing instead, and show the whole translated format string as plain
        // text.
        if (index < 0 || index >= args.length) {
            return "";
        }
        Object value = args[index];
        return value instanceof Component ? value : String.valueOf(value);
    }

    @Override
    public <T> Optional<T> m_5651_(FormattedText.ContentConsumer<T> consumer) {
        for (Object piece : pieces()) {
            Optional<T> r = piece instanceof Component c ? c.m_5651_(consumer) : consumer.m_130809_((String) piece);
            if (r.isPresent()) {
                return r;
            }
        }
        for (Component sibling : siblings) {
            Optional<T> r = sibling.m_5651_(consumer);
            if (r.isPresent()) {
                return r;
            }
        }
        return Optional.empty();
    }

    @Override
    public <T> Optional<T> m_7451_(FormattedText.StyledContentConsumer<T> consumer, Style parent) {
        Style mine = style.m_131146_(parent);
        for (Object piece : pieces()) {
            Optional<T> r = piece instanceof Component c ? c.m_7451_(consumer, mine) : consumer.m_7164_(mine, (String) piece);
            if (r.isPresent()) {
                return r;
            }
        }
        for (Component sibling : siblings) {
            Optional<T> r = sibling.m_7451_(consumer, mine);
            if (r.isPresent()) {
                return r;
            }
        }
        return Optional.empty();
    }

    static JsonElement toJsonTree(Component component) {
        // Any Component that is not a MutableComponent is written here as a text literal of its
        // getString(), which drops its style and siblings. The real serializer writes the
        // contents, style and siblings of any component.
        MutableComponent c = component instanceof MutableComponent m ? m : Component.m_237113_(component.getString());
        JsonObject json = new JsonObject();
        if (c.literal != null) {
            json.addProperty("text", c.literal);
        } else {
            json.addProperty("translate", c.key);
            if (c.fallback != null) {
                json.addProperty("fallback", c.fallback);
            }
            if (c.args.length > 0) {
                JsonArray with = new JsonArray();
                for (Object arg : c.args) {
                    with.add(arg instanceof Component a ? toJsonTree(a) : new JsonPrimitive(String.valueOf(arg)));
                }
                json.add("with", with);
            }
        }
        Style s = c.style;
        if (s.m_131135_() != null) {
            json.addProperty("color", s.m_131135_().m_131274_());
        }
        putFlag(json, "bold", s.boldRaw());
        putFlag(json, "italic", s.italicRaw());
        putFlag(json, "underlined", s.underlinedRaw());
        putFlag(json, "strikethrough", s.strikethroughRaw());
        putFlag(json, "obfuscated", s.obfuscatedRaw());
        if (s.m_131182_() != null) {
            json.addProperty("insertion", s.m_131182_());
        }
        if (s.fontRaw() != null) {
            json.addProperty("font", s.fontRaw().toString());
        }
        if (!c.siblings.isEmpty()) {
            JsonArray extra = new JsonArray();
            for (Component sibling : c.siblings) {
                extra.add(toJsonTree(sibling));
            }
            json.add("extra", extra);
        }
        return json;
    }

    private static void putFlag(JsonObject json, String name, Boolean value) {
        if (value != null) {
            json.addProperty(name, value);
        }
    }

    static MutableComponent fromJsonTree(JsonElement json) {
        if (json.isJsonPrimitive()) {
            return Component.m_237113_(json.getAsString());
        }
        if (json.isJsonArray()) {
            MutableComponent out = null;
            for (JsonElement element : json.getAsJsonArray()) {
                MutableComponent part = fromJsonTree(element);
                if (out == null) {
                    out = part;
                } else {
                    out.m_7220_(part);
                }
            }
            // An empty JSON array gives an empty literal in this stub, while the real serializer
            // throws JsonParseException for it.
            return out == null ? Component.m_237119_() : out;
        }
        JsonObject o = json.getAsJsonObject();
        MutableComponent c;
        if (o.has("translate")) {
            Object[] with = new Object[0];
            if (o.has("with")) {
                JsonArray array = o.getAsJsonArray("with");
                with = new Object[array.size()];
                for (int i = 0; i < with.length; i++) {
                    MutableComponent arg = fromJsonTree(array.get(i));
                    with[i] = arg.literal != null && arg.style.m_131179_() && arg.siblings.isEmpty() ? arg.literal : arg;
                }
            }
            c = translatableOf(o.get("translate").getAsString(), o.has("fallback") ? o.get("fallback").getAsString() : null, with);
        } else {
            // An object with neither translate nor text becomes an empty literal here. The real
            // serializer also reads score, selector, keybind and nbt contents, and throws
            // JsonParseException for anything else.
            c = Component.m_237113_(o.has("text") ? o.get("text").getAsString() : "");
        }
        Style s = Style.f_131099_;
        if (o.has("color")) {
            s = s.m_131148_(TextColor.m_131268_(o.get("color").getAsString()));
        }
        if (o.has("bold")) {
            s = s.m_131136_(o.get("bold").getAsBoolean());
        }
        if (o.has("italic")) {
            s = s.m_131155_(o.get("italic").getAsBoolean());
        }
        if (o.has("underlined")) {
            s = s.m_131162_(o.get("underlined").getAsBoolean());
        }
        if (o.has("strikethrough")) {
            s = s.m_178522_(o.get("strikethrough").getAsBoolean());
        }
        if (o.has("obfuscated")) {
            s = s.m_178524_(o.get("obfuscated").getAsBoolean());
        }
        if (o.has("insertion")) {
            s = s.m_131138_(o.get("insertion").getAsString());
        }
        if (o.has("font")) {
            s = s.m_131150_(new ResourceLocation(o.get("font").getAsString()));
        }
        c.style = s;
        if (o.has("extra")) {
            for (JsonElement element : o.getAsJsonArray("extra")) {
                c.m_7220_(fromJsonTree(element));
            }
        }
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof MutableComponent other && Objects.equals(literal, other.literal) && Objects.equals(key, other.key)
                && Objects.equals(fallback, other.fallback) && Arrays.equals(args, other.args) && style.equals(other.style)
                && siblings.equals(other.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(literal, key, fallback, Arrays.hashCode(args), style, siblings);
    }

    @Override
    public String toString() {
        return (literal != null ? "literal{" + literal + "}" : "translation{key='" + key + "', args=" + Arrays.toString(args) + "}")
                + (style.m_131179_() ? "" : ", style=" + style) + (siblings.isEmpty() ? "" : ", siblings=" + siblings);
    }
}
