package com.example.immortal_cultivation_mod.attachment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.example.immortal_cultivation_mod.spell.ModSpells;

import net.minecraft.network.chat.Component;

/**
 * Spirit roots and elements. Elements are written as single characters (金 木 水 火 土 风 雷 冰 阴
 * 阳); an element spec is a comma- or slash-separated list of them, or "any" / "none".
 */
public final class SpiritRoots {
    public static final List<String> ALL_ELEMENTS = List.of("金", "木", "水", "火", "土", "风", "雷", "冰", "阴", "阳");
    public static final List<String> GRADES = List.of("天灵根", "异灵根", "真灵根", "伪灵根");
    public static final int MAX_ROOTS = 5;

    /**
     * Keys are lowercase because lookup lowercases its input. Some alternative character forms map
     * onto the listed ones. Poison and soul map to characters outside ALL_ELEMENTS, so they work
     * in specs but are dropped by sanitizeRootList.
     */
    private static final Map<String, String> ALIASES = Map.ofEntries(
            Map.entry("metal", "金"), Map.entry("gold", "金"),
            Map.entry("wood", "木"),
            Map.entry("water", "水"),
            Map.entry("fire", "火"),
            Map.entry("earth", "土"),
            Map.entry("wind", "风"), Map.entry("風", "风"),
            Map.entry("thunder", "雷"), Map.entry("lightning", "雷"),
            Map.entry("ice", "冰"),
            Map.entry("yin", "阴"), Map.entry("陰", "阴"),
            Map.entry("yang", "阳"), Map.entry("陽", "阳"),
            Map.entry("poison", "毒"),
            Map.entry("soul", "魂"));

    private SpiritRoots() {}

    /** The element's one-character form; blank gives "", unknown text is returned trimmed. */
    public static String normalizeElement(String element) {
        if (element == null) {
            return "";
        }
        String clean = element.trim();
        // Lowercasing makes "Fire" and "FIRE" match the alias "fire".
        String alias = ALIASES.get(clean.toLowerCase(Locale.ROOT));
        if (alias != null) {
            return alias;
        }
        // A one-character element followed by the two-character suffix, such as "火灵根", reduces to
        // "火". The recursion lets alias forms with the suffix normalize too.
        if (clean.endsWith("灵根") && clean.length() == 3) {
            return normalizeElement(clean.substring(0, 1));
        }
        return clean;
    }

    private static List<String> elements(String spec) {
        List<String> result = new ArrayList<>();
        if (spec == null) {
            return result;
        }
        // A comma or a slash separates entries: "fire/火, water" gives [火, 水], since duplicates are
        // dropped after normalizing.
        for (String part : spec.split("[,/]")) {
            String element = normalizeElement(part);
            // "any" and "none" inside a list name no element, so "fire,any" gives just [火].
            if (!element.isEmpty() && !"any".equalsIgnoreCase(element) && !"none".equalsIgnoreCase(element)
                    && !result.contains(element)) {
                result.add(element);
            }
        }
        return result;
    }

    /** The spec with each element normalized, comma-joined; blank becomes "any". */
    public static String normalizeElementSpec(String spec) {
        if (spec == null || spec.isBlank()) {
            return "any";
        }
        String trimmed = spec.trim();
        // The words "any" and "none" are kept only when they are the whole spec. "none,none" has
        // no elements and becomes "any".
        if ("any".equalsIgnoreCase(trimmed) || "none".equalsIgnoreCase(trimmed)) {
            return trimmed.toLowerCase(Locale.ROOT);
        }
        List<String> elements = elements(trimmed);
        return elements.isEmpty() ? "any" : String.join(",", elements);
    }

    /** The first element of the spec, or "" when it names none. */
    public static String primaryElement(String spec) {
        List<String> elements = elements(spec);
        return elements.isEmpty() ? "" : elements.get(0);
    }

    /** Whether the spec names this element ("any" and "none" name no element). */
    public static boolean elementMatches(String spec, String element) {
        String wanted = normalizeElement(element);
        return !wanted.isEmpty() && elements(spec).contains(wanted);
    }

    /** Whether any of the roots is among the spec's elements. */
    public static boolean matchesAny(Collection<String> roots, String spec) {
        if (roots == null) {
            return false;
        }
        for (String root : roots) {
            if (elementMatches(spec, root)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Spell damage factor from the caster's roots: a matching root adds 60% split over all roots
     * (a single root gives x1.6, five roots x1.12); no match or no roots gives x1.
     */
    public static float damageMultiplier(ModAttachments.CultivationData data, ModSpells.SpellDef spell) {
        return damageMultiplier(data.spiritRoots(), spell == null ? null : spell.element());
    }

    public static float damageMultiplier(List<String> roots, String spellElement) {
        // A null spell element, or the spec "any", matches no root and so gives x1.
        if (roots == null || roots.isEmpty() || !matchesAny(roots, spellElement)) {
            return 1.0F;
        }
        // The bonus depends only on the total root count, not on how many roots match: roots 火 and
        // 水 against a 火 spell give x1.3.
        return 1.0F + 0.6F / roots.size();
    }

    /** Known root elements only, normalized, without repeats, at most five. */
    public static List<String> sanitizeRootList(List<String> roots) {
        Set<String> clean = new LinkedHashSet<>();
        if (roots != null) {
            for (String root : roots) {
                String element = normalizeElement(root);
                // Unknown and blank entries are dropped. Once five distinct elements are held,
                // later ones are ignored, and a repeat adds nothing.
                if (ALL_ELEMENTS.contains(element) && clean.size() < MAX_ROOTS) {
                    clean.add(element);
                }
            }
        }
        // The result is immutable, in first-seen order.
        return List.copyOf(clean);
    }

    /** A known grade, or 伪灵根 for anything else. */
    public static String sanitizeGrade(String grade) {
        String clean = grade == null ? "" : grade.trim();
        // The value is trimmed before the check, and null falls back like any unknown grade.
        return GRADES.contains(clean) ? clean : "伪灵根";
    }

    /**
     * Joins the normalized roots with "、" and skips blank ones. Repeats are kept, unlike in a
     * spec.
     */
    public static Component elementsDisplayName(Collection<String> roots) {
        List<String> names = new ArrayList<>();
        if (roots != null) {
            for (String root : roots) {
                String element = normalizeElement(root);
                if (!element.isEmpty()) {
                    names.add(element);
                }
            }
        }
        return Component.m_237113_(String.join("、", names));
    }

    public static Component elementSpecDisplayName(String spec) {
        List<String> elements = elements(spec);
        // "any", "none" and blank specs all display as "-".
        return elements.isEmpty() ? Component.m_237113_("-") : elementsDisplayName(elements);
    }
}
