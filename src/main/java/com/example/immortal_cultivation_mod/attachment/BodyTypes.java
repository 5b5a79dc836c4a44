package com.example.immortal_cultivation_mod.attachment;

import java.util.List;

import net.minecraft.network.chat.Component;

/** The body constitutions a player can be born with; 凡体 is the ordinary one. */
public final class BodyTypes {
    public static final String DEFAULT = "凡体";
    public static final String OUTER_DEMON = "天外之魔";
    /**
     * sanitize accepts only these names. A new body type left out of this list reads as 凡体.
     */
    public static final List<String> ALL = List.of(DEFAULT, OUTER_DEMON);

    private BodyTypes() {}

    /** A known body type, or 凡体 for anything else. */
    public static String sanitize(String bodyType) {
        // Null becomes blank. Surrounding spaces are trimmed, so " 天外之魔 " still matches.
        String clean = bodyType == null ? "" : bodyType.trim();
        return ALL.contains(clean) ? clean : DEFAULT;
    }

    public static Component displayName(String bodyType) {
        return Component.m_237113_(sanitize(bodyType));
    }
}
