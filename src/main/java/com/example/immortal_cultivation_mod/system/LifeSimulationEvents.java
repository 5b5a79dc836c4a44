/*
 * Picks a life-simulation event for a life record by loading JSON definitions from the
 * life_simulation/events resource directory, keeping those whose age range and conditions fit the
 * record, and choosing among them by weight. Definitions are reparsed from resources on every
 * select call; a file that fails to read or parse is logged and skipped while the others still
 * load. All condition tests are delegated to LifeSimulationSystem.matchesCondition, and each
 * definition's choices carry their own conditions, which callers test through available.
 */
package com.example.immortal_cultivation_mod.system;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.RandomSource;

import org.slf4j.Logger;

public final class LifeSimulationEvents {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String DIRECTORY = "life_simulation/events";

    private LifeSimulationEvents() {
    }

    /**
     * Returns null when no event fits. Each eligible event owns a run of roll values the size of
     * its weight: with weights 3 and 1, rolls 0..2 pick the first and roll 3 picks the second.
     * Because parse forces every weight to at least 1, any eligible event makes the total
     * positive. The final line returns the last eligible event if the subtraction loop ever ends
     * without a pick.
     */
    public static Definition select(ResourceManager resources, CompoundTag life, RandomSource random) {
        List<Definition> available = new ArrayList<>();
        int totalWeight = 0;
        for (Definition definition : load(resources)) {
            if (!definition.matches(life)) continue;
            available.add(definition);
            totalWeight += definition.weight();
        }
        if (available.isEmpty() || totalWeight <= 0) return null;

        // Weighted random pick among the eligible events
        int roll = random.m_188503_(totalWeight);
        for (Definition definition : available) {
            roll -= definition.weight();
            if (roll < 0) return definition;
        }
        return GameApi.getLast(available);
    }

    /**
     * Lists every resource ending in .json under the directory across namespaces;
     * try-with-resources closes each reader even when parsing throws.
     */
    private static List<Definition> load(ResourceManager resources) {
        List<Definition> definitions = new ArrayList<>();
        Map<ResourceLocation, Resource> resourceMap = resources.m_214159_(DIRECTORY,
                id -> id.m_135815_().endsWith(".json"));
        for (Map.Entry<ResourceLocation, Resource> entry : resourceMap.entrySet()) {
            try (Reader reader = entry.getValue().m_215508_()) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                definitions.add(parse(entry.getKey(), root));
            } catch (Exception exception) {
                LOGGER.error("Unable to load life simulation event {}", entry.getKey(), exception);
            }
        }
        return definitions;
    }

    private static Definition parse(ResourceLocation resourceId, JsonObject root) {
        ResourceLocation id = new ResourceLocation(GsonHelper.m_13851_(root, "id",
                resourceId.toString().replace("life_simulation/events/", "life_event/").replace(".json", "")));
        int minimumAge = GsonHelper.m_13824_(root, "minimum_age", 0);
        int maximumAge = GsonHelper.m_13824_(root, "maximum_age", Integer.MAX_VALUE);
        // A weight of zero or below becomes 1, so no loaded event is ever excluded by its weight.
        int weight = Math.max(1, GsonHelper.m_13824_(root, "weight", 1));
        String textKey = GsonHelper.m_13851_(root, "text_key", "life.immortal_cultivation_mod.event.unknown");
        List<String> conditions = strings(root.getAsJsonArray("conditions"));
        List<String> effects = strings(root.getAsJsonArray("effects"));

        List<Choice> choices = new ArrayList<>();
        JsonArray choiceArray = root.getAsJsonArray("choices");
        if (choiceArray != null) {
            for (JsonElement element : choiceArray) {
                JsonObject choice = element.getAsJsonObject();
                choices.add(new Choice(
                        GsonHelper.m_13906_(choice, "id"),
                        GsonHelper.m_13851_(choice, "text_key", "life.immortal_cultivation_mod.choice.unknown"),
                        GsonHelper.m_13851_(choice, "result_key", "life.immortal_cultivation_mod.event.unknown.result"),
                        strings(choice.getAsJsonArray("conditions")),
                        strings(choice.getAsJsonArray("effects"))
                ));
            }
        }
        // The stored lists are immutable copies.
        return new Definition(id, minimumAge, maximumAge, weight, textKey, List.copyOf(conditions),
                List.copyOf(effects), List.copyOf(choices));
    }

    /**
     * An absent array gives an empty list; any element that cannot be read as a string throws and
     * rejects the file.
     */
    private static List<String> strings(JsonArray array) {
        if (array == null) return List.of();
        List<String> values = new ArrayList<>();
        for (JsonElement element : array) {
            values.add(element.getAsString());
        }
        return values;
    }

    public record Definition(ResourceLocation id, int minimumAge, int maximumAge, int weight, String textKey,
                             List<String> conditions, List<String> effects, List<Choice> choices) {
        /**
         * Both age bounds are inclusive, and an absent Age reads as 0. Every condition must hold,
         * so an event with no conditions matches on age alone.
         */
        private boolean matches(CompoundTag life) {
            int age = life.m_128451_("Age");
            if (age < minimumAge || age > maximumAge) return false;
            for (String condition : conditions) {
                if (!LifeSimulationSystem.matchesCondition(life, condition)) return false;
            }
            return true;
        }
    }

    public record Choice(String id, String textKey, String resultKey, List<String> conditions, List<String> effects) {
        /**
         * Returns true only if every listed condition holds, so a choice with no conditions is
         * always available.
         */
        public boolean available(CompoundTag life) {
            for (String condition : conditions) {
                if (!LifeSimulationSystem.matchesCondition(life, condition)) return false;
            }
            return true;
        }
    }
}
