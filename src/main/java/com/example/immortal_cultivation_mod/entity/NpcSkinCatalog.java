/*
 * Holds the fixed set of NPC skins, grouped as mortal, cultivator and named, each tagged with a
 * gender. The groups are merged into ALL_SKINS, which also feeds an id lookup. contains checks
 * names against that lookup, texture turns an accepted name into a texture path, and randomSkinId
 * draws from the merged list.
 */
package com.example.immortal_cultivation_mod.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/**
 * Whitelist of NPC entity skins. Only these textures may appear as NPC
 * appearances.
 */
public final class NpcSkinCatalog {
    public static final String MALE = "male";
    public static final String FEMALE = "female";

    public record Skin(String texture, String gender) {}

    public static final List<Skin> MORTAL_SKINS = List.of(
            new Skin("fanren_npc", MALE),
            new Skin("fanren2", MALE)
    );

    public static final List<Skin> CULTIVATOR_SKINS = List.of(
            new Skin("zhuji1", FEMALE),
            new Skin("zhuji2", FEMALE),
            new Skin("zhuji3", MALE),
            new Skin("zhuji4", FEMALE),
            new Skin("jindan1", MALE),
            new Skin("jindan2", MALE),
            new Skin("jindan3", FEMALE),
            new Skin("jindan4", FEMALE),
            new Skin("ink_robed_cultivator", MALE),
            new Skin("rose_robed_cultivator", FEMALE),
            new Skin("scarlet_robed_cultivator", FEMALE),
            new Skin("wine_robed_cultivator", FEMALE),
            new Skin("violet_robed_cultivator", MALE),
            new Skin("frost_robed_cultivator", MALE)
    );

    public static final List<Skin> NAMED_SKINS = List.of(
            new Skin("hotelkeeper", MALE)
    );

    /**
     * Order is mortal, then cultivator, then named skins, which is 17 entries in total. The result
     * is an unmodifiable copy.
     */
    public static final List<Skin> ALL_SKINS = List.copyOf(combine(MORTAL_SKINS, CULTIVATOR_SKINS, NAMED_SKINS));

    private static final Map<String, Skin> BY_ID;

    static {
        Map<String, Skin> lookup = new LinkedHashMap<>();
        // Entries are keyed by texture name, so if a name repeated, the later skin would replace
        // the earlier one.
        for (Skin skin : ALL_SKINS) {
            lookup.put(skin.texture(), skin);
        }
        BY_ID = Map.copyOf(lookup);
    }

    private NpcSkinCatalog() {}

    public static boolean contains(String skinId) {
        // A null id is rejected here before the lookup, so contains simply returns false for it.
        return skinId != null && BY_ID.containsKey(skinId);
    }

    public static String randomSkinId(RandomSource random) {
        // The pick is uniform over every skin, including the mortal and named ones.
        // random.m_188503_ is given the list size as its bound.
        return ALL_SKINS.get(random.m_188503_(ALL_SKINS.size())).texture();
    }

    public static ResourceLocation texture(String skinId) {
        // For example, zhuji1 becomes immortal_cultivation_mod:textures/entity/zhuji1.png. An id
        // that is null or not in the catalog yields null, so callers must handle that case.
        return contains(skinId) ? new ResourceLocation("immortal_cultivation_mod", "textures/entity/" + skinId + ".png") : null;
    }

    private static List<Skin> combine(List<Skin> mortal, List<Skin> cultivators, List<Skin> named) {
        List<Skin> all = new ArrayList<>();
        all.addAll(mortal);
        all.addAll(cultivators);
        all.addAll(named);
        return all;
    }
}
