/*
 * Builds the guidance chapters once, when the class loads, as immutable records, and serves them
 * from one shared list. The main chapters come first in the order written, followed by whatever
 * DaoGuidanceExpansion.chapters() returns. Most chapters go through the chapter helper, which
 * numbers its objectives and gives each a target of 1. Chapters that need an action repeated spell
 * out their Objective targets instead. Lookups scan that shared list by id, and the two key
 * builders join ids into translation keys without checking that the ids exist.
 */
package com.example.immortal_cultivation_mod.guidance;

import java.util.ArrayList;
import java.util.List;

/**
 * The chapters of the Dao guidance book, each an ordered list of objectives. An objective is met
 * when its action has been recorded target times. Secret chapters stay hidden until discovered.
 * The expansion chapters follow the main ones.
 */
public final class DaoGuidanceContent {
    /**
     * target counts recorded actions; helper-built objectives use 1, while qi_entry step_1 needs
     * meditate_qi recorded 20 times.
     */
    public record Objective(String id, String action, int target) {}

    /**
     * objectives keep their listed order; secret is true here only for corpse_path.
     */
    public record Chapter(String id, boolean secret, List<Objective> objectives) {}

    /**
     * The order here is the order chapters() returns and the order chapter(String) searches, so an
     * earlier chapter wins a duplicate id.
     */
    private static final List<Chapter> MAIN = List.of(
            chapter("enlightenment", false, "find_enlightenment_pill"),
            chapter("initial_path", false, "enter_lianqi", "open_stats"),
            new Chapter("qi_entry", false, List.of(
                    new Objective("step_1", "meditate_qi", 20),
                    new Objective("step_2", "activate_method", 1))),
            new Chapter("first_spells", false, List.of(
                    new Objective("step_1", "learn_spell", 1),
                    new Objective("step_2", "equip_spell", 1),
                    new Objective("step_3", "cast_spell", 3),
                    new Objective("step_4", "charged_spell", 1))),
            chapter("spiritual_sense", false, "activate_sense", "detect_hidden_living"),
            new Chapter("cultivator_combat", false, List.of(
                    new Objective("step_1", "weapon_attack", 5),
                    new Objective("step_2", "weapon_technique", 1),
                    new Objective("step_3", "manage_qi", 1),
                    new Objective("step_4", "recognize_attack", 1))),
            chapter("storage_equipment", false, "open_pouch", "pouch_place", "pouch_remove", "equip_item"),
            chapter("spirit_vein", false, "detect_vein", "reach_vein"),
            chapter("forging", false, "open_ding", "forge_material", "forge_mold", "forge_heat", "forge_melt",
                    "forge_complete"),
            chapter("jade_slips", false, "read_recipe_slip"),
            chapter("formations", false, "place_center", "build_pattern", "activate_formation"),
            chapter("flags", false, "open_flag_gui", "insert_flag"),
            chapter("npc_world", false, "talk_npc", "trade_npc", "accept_quest"),
            chapter("breakthrough", false, "breakthrough_ready", "breakthrough_attempt", "breakthrough_success"),
            chapter("foundation", false, "reach_zhuji", "external_qi", "foundation_control"),
            new Chapter("flight", false, List.of(
                    new Objective("step_1", "start_flight", 1),
                    new Objective("step_2", "flight_tick", 5),
                    new Objective("step_3", "recall_weapon", 1))),
            chapter("jindan", false, "reach_jindan", "jindan_sense", "enter_inner_space"),
            chapter("corpse_path", true, "discover_corpse_path"));

    /**
     * Holds MAIN followed by the expansion chapters and is the only list the public methods read.
     */
    private static final List<Chapter> ALL;

    static {
        // MAIN is declared above this block, so it is already filled when the block runs; moving
        // the block above it would hand null to the ArrayList copy and fail class loading.
        List<Chapter> all = new ArrayList<>(MAIN);
        all.addAll(DaoGuidanceExpansion.chapters());
        // List.copyOf makes the result unmodifiable and throws on a null element, so the expansion
        // list must not contain null chapters.
        ALL = List.copyOf(all);
    }

    private DaoGuidanceContent() {}

    /** A chapter whose objectives each need their action once, named step_1, step_2, ... */
    private static Chapter chapter(String id, boolean secret, String... actions) {
        // With no actions the chapter gets an empty objective list.
        List<Objective> objectives = new ArrayList<>();
        for (int i = 0; i < actions.length; i++) {
            // Numbering starts at 1, so actions {"detect_vein", "reach_vein"} become step_1 and
            // step_2, each with target 1.
            objectives.add(new Objective("step_" + (i + 1), actions[i], 1));
        }
        return new Chapter(id, secret, List.copyOf(objectives));
    }

    public static List<Chapter> chapters() {
        // Returns the shared unmodifiable list itself, so callers cannot add or remove chapters.
        return ALL;
    }

    /** The chapter of that id, or null. */
    public static Chapter chapter(String id) {
        // A linear scan; the first match wins, so a main chapter hides an expansion chapter that
        // has the same id.
        for (Chapter chapter : ALL) {
            // Calling equals on the chapter's id means a null argument simply matches nothing and
            // ends at the null return.
            if (chapter.id().equals(id)) {
                return chapter;
            }
        }
        return null;
    }

    public static String chapterKey(String chapterId, String suffix) {
        // For example, chapterKey("flight", "title") gives
        // "guidance.immortal_cultivation_mod.flight.title".
        return "guidance.immortal_cultivation_mod." + chapterId + "." + suffix;
    }

    public static String objectiveKey(String chapterId, String objectiveId, String suffix) {
        // For example, objectiveKey("qi_entry", "step_1", "desc") gives
        // "guidance.immortal_cultivation_mod.qi_entry.step_1.desc".
        return "guidance.immortal_cultivation_mod." + chapterId + "." + objectiveId + "." + suffix;
    }
}
