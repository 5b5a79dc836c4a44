// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.FormattedText (not the real class).
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;

/** Text made of pieces, each with a style; visiting stops when a consumer returns a value. */
public interface FormattedText {
    /**
     * The stub holds Optional.of(Boolean.TRUE), typed as Optional<Object>, where the real field is
     * an Optional<Unit> holding Unit.INSTANCE.
     */
    Optional<Object> f_130759_ = Optional.of(Boolean.TRUE);

    FormattedText f_130760_ = new FormattedText() {
        @Override
        public <T> Optional<T> m_5651_(ContentConsumer<T> consumer) {
            return Optional.empty();
        }

        @Override
        public <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style style) {
            return Optional.empty();
        }
    };

    /** visit(consumer) */
    <T> Optional<T> m_5651_(ContentConsumer<T> consumer);

    /** visit(styledConsumer, parentStyle) */
    <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style style);

    /** getString: all the pieces' text. */
    default String getString() {
        StringBuilder out = new StringBuilder();
        m_5651_(piece -> {
            out.append(piece);
            return Optional.empty();
        });
        return out.toString();
    }

    /** of(text) */
    static FormattedText m_130775_(String text) {
        return m_130762_(text, Style.f_131099_);
    }

    /** of(text, style) */
    static FormattedText m_130762_(String text, Style style) {
        return new FormattedText() {
            @Override
            public <T> Optional<T> m_5651_(ContentConsumer<T> consumer) {
                return consumer.m_130809_(text);
            }

            @Override
            public <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style parent) {
                return consumer.m_7164_(style.m_131146_(parent), text);
            }
        };
    }

    /** composite(parts...) */
    static FormattedText m_130773_(FormattedText... parts) {
        return m_130768_(List.of(parts));
    }

    /** composite(list) */
    static FormattedText m_130768_(List<? extends FormattedText> parts) {
        return new FormattedText() {
            @Override
            public <T> Optional<T> m_5651_(ContentConsumer<T> consumer) {
                for (FormattedText part : parts) {
                    Optional<T> r = part.m_5651_(consumer);
                    if (r.isPresent()) {
                        return r;
                    }
                }
                return Optional.empty();
            }

            @Override
            public <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style style) {
                for (FormattedText part : parts) {
                    Optional<T> r = part.m_7451_(consumer, style);
                    if (r.isPresent()) {
                        return r;
                    }
                }
                return Optional.empty();
            }
        };
    }

    interface ContentConsumer<T> {
        /** accept */
        Optional<T> m_130809_(String text);
    }

    interface StyledContentConsumer<T> {
        /** accept */
        Optional<T> m_7164_(Style style, String text);
    }
}
