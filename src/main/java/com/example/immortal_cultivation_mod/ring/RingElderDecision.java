package com.example.immortal_cultivation_mod.ring;

import java.util.Locale;

/** What the elder answered: the line he says, the one action he proposes, and an optional lasting note. */
public record RingElderDecision(String reply, Action action, String memory) {
    private static final int MAX_NOTE_LENGTH = 120;

    /**
     * Every field is normalised so callers never see null: a missing reply becomes "", a missing
     * action becomes NONE, and memory always passes through note.
     */
    public RingElderDecision {
        reply = reply == null ? "" : reply;
        action = action == null ? Action.NONE : action;
        memory = note(memory);
    }

    public enum Action {
        NONE, GIFT, REFUSE_RESCUE;

        /** Unknown or missing names are NONE, so the model can never ask for anything else. */
        public static Action parse(String name) {
            if (name == null) {
                return NONE;
            }
            // Case and surrounding spaces are ignored, so " Gift " gives GIFT.
            return switch (name.strip().toLowerCase(Locale.ROOT)) {
                case "gift" -> GIFT;
                case "refuse_rescue" -> REFUSE_RESCUE;
                default -> NONE;
            };
        }
    }

    /**
     * A memory note fit to keep: one line without control characters, squeezed spaces, at most
     * 120 characters; null or blank gives "".
     */
    public static String note(String raw) {
        if (raw == null) {
            return "";
        }
        String clean = raw.replaceAll("\\p{Cntrl}", " ").replaceAll("\\s+", " ").strip();
        if (clean.length() > MAX_NOTE_LENGTH) {
            int end = MAX_NOTE_LENGTH;
            // A cut after a high surrogate would leave half a character, so the pair is dropped
            // and the note may end at 119 characters.
            if (Character.isHighSurrogate(clean.charAt(end - 1))) {
                end--;
            }
            clean = clean.substring(0, end).strip();
        }
        return clean;
    }
}
