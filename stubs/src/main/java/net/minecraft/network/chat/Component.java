// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.Component (not the real class).
package net.minecraft.network.chat;

import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.Message;

import net.minecraft.locale.Language;
import net.minecraft.util.FormattedCharSequence;

/** Chat text: its own contents (literal or translated), a style, and sibling components appended after it. */
public interface Component extends Message, FormattedText {
    /** getStyle */
    Style m_7383_();

    /** getSiblings */
    List<Component> m_7360_();

    /** plainCopy: the contents without style or siblings. */
    MutableComponent m_6879_();

    /** copy */
    MutableComponent m_6881_();

    @Override
    default String getString() {
        return FormattedText.super.getString();
    }

    /** getVisualOrderText */
    default FormattedCharSequence m_7532_() {
        return Language.m_128107_().m_5536_(this);
    }

    /** literal */
    static MutableComponent m_237113_(String text) {
        return MutableComponent.literalOf(text);
    }

    /** translatable(key) */
    static MutableComponent m_237115_(String key) {
        return MutableComponent.translatableOf(key, null, new Object[0]);
    }

    /** translatable(key, args...) */
    static MutableComponent m_237110_(String key, Object... args) {
        return MutableComponent.translatableOf(key, null, args);
    }

    /** translatableWithFallback(key, fallback) */
    static MutableComponent m_264568_(String key, String fallback) {
        return MutableComponent.translatableOf(key, fallback, new Object[0]);
    }

    /** empty */
    static MutableComponent m_237119_() {
        return MutableComponent.literalOf("");
    }

    /** The JSON text form of components. */
    class Serializer {
        private Serializer() {
        }

        /** toJson */
        public static String m_130703_(Component component) {
            return m_130716_(component).toString();
        }

        /** toJsonTree */
        public static JsonElement m_130716_(Component component) {
            return MutableComponent.toJsonTree(component);
        }

        /** fromJson(text) */
        public static MutableComponent m_130701_(String json) {
            return m_130691_(JsonParser.parseString(json));
        }

        /** fromJson(tree) */
        public static MutableComponent m_130691_(JsonElement json) {
            return MutableComponent.fromJsonTree(json);
        }
    }
}
