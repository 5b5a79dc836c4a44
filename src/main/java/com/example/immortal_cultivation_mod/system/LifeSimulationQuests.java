/*
 * Loads quest definitions from the JSON resources under life_simulation/quests on every call to
 * select or find, and picks or looks one up; nothing is cached between calls. A file holds either
 * one quest object or a "quests" array, and each quest becomes an immutable Definition whose Nodes
 * are linked by the next_node ids of their Choices. select keeps the quests of the requested pool
 * that match the life tag (realm range, not yet completed, all conditions met via
 * LifeSimulationSystem), avoids repeating the previous quest when it can, then draws one by
 * weight.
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
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.RandomSource;

import org.slf4j.Logger;

public final class LifeSimulationQuests {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String DIRECTORY = "life_simulation/quests";

    private LifeSimulationQuests() {
    }

    /**
     * Returns null when no quest qualifies. previousQuest is compared against the full id string,
     * e.g. "namespace:path".
     */
    public static Definition select(ResourceManager resources, Pool pool, CompoundTag life, RandomSource random, String previousQuest) {
        List<Definition> eligible = load(resources).stream()
                .filter(quest -> quest.pool() == pool)
                .filter(quest -> quest.matches(life))
                .toList();
        // The repeat filter runs only with two or more candidates and is kept only if it leaves at
        // least one quest, so a lone eligible quest can still repeat.
        if (eligible.size() > 1 && previousQuest != null && !previousQuest.isBlank()) {
            List<Definition> withoutRepeat = eligible.stream()
                    .filter(quest -> !quest.id().toString().equals(previousQuest))
                    .toList();
            if (!withoutRepeat.isEmpty()) {
                eligible = withoutRepeat;
            }
        }
        int totalWeight = eligible.stream().mapToInt(Definition::weight).sum();
        // An empty list sums to 0, so this also covers the no-candidate case before nextInt would
        // be called with zero.
        if (eligible.isEmpty() || totalWeight <= 0) {
            return null;
        }
        // roll lies in [0, totalWeight). With weights 3 and 1 (total 4), rolls 0 to 2 give 0-3<0
        // and pick the first quest; roll 3 gives 3-3=0, then 0-1<0 and picks the second.
        int roll = random.m_188503_(totalWeight);
        for (Definition definition : eligible) {
            roll -= definition.weight();
            if (roll < 0) {
                return definition;
            }
        }
        // Only a fallback: because roll is below totalWeight, the running subtraction turns
        // negative by the last quest.
        return GameApi.getLast(eligible);
    }

    /**
     * Returns null for a null, blank or unknown id; with duplicate ids the first in sorted order
     * wins.
     */
    public static Definition find(ResourceManager resources, String questId) {
        if (questId == null || questId.isBlank()) {
            return null;
        }
        return load(resources).stream()
                .filter(definition -> definition.id().toString().equals(questId))
                .findFirst()
                .orElse(null);
    }

    private static List<Definition> load(ResourceManager resources) {
        List<Definition> result = new ArrayList<>();
        // Only paths ending in .json are read; other files in the directory are ignored.
        Map<ResourceLocation, Resource> files = resources.m_214159_(DIRECTORY, id -> id.m_135815_().endsWith(".json"));
        for (Map.Entry<ResourceLocation, Resource> entry : files.entrySet()) {
            try (Reader reader = entry.getValue().m_215508_()) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                JsonArray quests = root.getAsJsonArray("quests");
                // Without a "quests" array the whole root is one quest, and its default id is the
                // file's own resource location.
                if (quests == null) {
                    result.add(parse(entry.getKey(), root));
                    continue;
                }
                for (JsonElement element : quests) {
                    result.add(parse(entry.getKey(), element.getAsJsonObject()));
                }
            } catch (Exception exception) {
                LOGGER.error("Unable to load life simulation quests from {}", entry.getKey(), exception);
            }
        }
        // Sorting by id string makes the order of the weighted draw and of find's first match
        // independent of resource iteration order.
        result.sort(Comparator.comparing(definition -> definition.id().toString()));
        return result;
    }

    private static Definition parse(ResourceLocation resourceId, JsonObject json) {
        ResourceLocation id = new ResourceLocation(GsonHelper.m_13851_(json, "id", resourceId.toString()));
        Pool pool = Pool.fromId(GsonHelper.m_13906_(json, "pool"));
        // Realm bounds default to 0 through 27; the minimum is raised to 0 and the maximum to at
        // least the minimum, so min 5 with max 3 becomes 5..5.
        int minimumRealm = Math.max(0, GsonHelper.m_13824_(json, "minimum_realm", 0));
        int maximumRealm = Math.max(minimumRealm, GsonHelper.m_13824_(json, "maximum_realm", 27));
        // Zero or negative weights become 1, so every loaded quest can be drawn.
        int weight = Math.max(1, GsonHelper.m_13824_(json, "weight", 1));
        List<String> conditions = strings(json.getAsJsonArray("conditions"));

        Map<String, Node> nodes = new LinkedHashMap<>();
        JsonArray nodeArray = json.getAsJsonArray("nodes");
        if (nodeArray != null) {
            for (JsonElement element : nodeArray) {
                Node node = parseNode(element.getAsJsonObject());
                // A repeated node id throws, which rejects the rest of this file through load's
                // catch.
                if (nodes.put(node.id(), node) != null) {
                    throw new IllegalArgumentException("Duplicate node " + node.id() + " in quest " + id);
                }
            }
        }
        String startNode = GsonHelper.m_13851_(json, "start_node", "start");
        // Without a nodes array, one node is built from the top-level text_key and choices under
        // the start node id ("start" by default), so the check below passes.
        if (nodes.isEmpty()) {
            String textKey = GsonHelper.m_13851_(json, "text_key", "life.immortal_cultivation_mod.quest.unknown");
            nodes.put(startNode, new Node(startNode, textKey, parseChoices(json.getAsJsonArray("choices"))));
        }
        // With explicit nodes, start_node must name one of them; this guarantees start() is
        // non-null.
        if (!nodes.containsKey(startNode)) {
            throw new IllegalArgumentException("Missing start node " + startNode + " in quest " + id);
        }
        // Map.copyOf keeps no insertion order, so nodes are reached only by id.
        return new Definition(id, pool, minimumRealm, maximumRealm, weight, List.copyOf(conditions), startNode, Map.copyOf(nodes));
    }

    private static Node parseNode(JsonObject json) {
        // The node id is required, unlike its text key, which falls back to a placeholder key.
        String id = GsonHelper.m_13906_(json, "id");
        return new Node(id, GsonHelper.m_13851_(json, "text_key", "life.immortal_cultivation_mod.quest.unknown"), parseChoices(json.getAsJsonArray("choices")));
    }

    private static List<Choice> parseChoices(JsonArray choiceArray) {
        if (choiceArray == null) {
            return List.of();
        }
        List<Choice> choices = new ArrayList<>();
        for (JsonElement element : choiceArray) {
            JsonObject choice = element.getAsJsonObject();
            choices.add(new Choice(
                    GsonHelper.m_13906_(choice, "id"),
                    GsonHelper.m_13851_(choice, "text_key", "life.immortal_cultivation_mod.choice.unknown"),
                    GsonHelper.m_13851_(choice, "result_key", "life.immortal_cultivation_mod.result.unknown"),
                    GsonHelper.m_13851_(choice, "next_node", ""),
                    strings(choice.getAsJsonArray("conditions")),
                    strings(choice.getAsJsonArray("effects"))));
        }
        return List.copyOf(choices);
    }

    private static List<String> strings(JsonArray array) {
        if (array == null) {
            return List.of();
        }
        List<String> result = new ArrayList<>();
        for (JsonElement element : array) {
            result.add(element.getAsString());
        }
        return List.copyOf(result);
    }

    public enum Pool {
        EXPLORE("explore"),
        SECT("sect"),
        LOCATION("location");

        private final String id;

        Pool(String id) {
            this.id = id;
        }

        /**
         * Matching ignores case; an unknown or missing pool throws and rejects the file.
         */
        static Pool fromId(String id) {
            for (Pool pool : values()) {
                if (pool.id.equalsIgnoreCase(id)) {
                    return pool;
                }
            }
            throw new IllegalArgumentException("Unknown quest pool: " + id);
        }
    }

    public record Definition(ResourceLocation id, Pool pool, int minimumRealm, int maximumRealm, int weight,
                             List<String> conditions, String startNode, Map<String, Node> nodes) {
        /**
         * A missing "Realm" reads as 0. A quest whose QuestProgress entry under its id has
         * Completed set is never offered again, and every condition must pass (an empty list
         * passes).
         */
        private boolean matches(CompoundTag life) {
            int realm = life.m_128451_("Realm");
            if (realm < minimumRealm || realm > maximumRealm) {
                return false;
            }
            CompoundTag progress = life.m_128469_("QuestProgress").m_128469_(id.toString());
            if (progress.m_128471_("Completed")) {
                return false;
            }
            for (String condition : conditions) {
                if (!LifeSimulationSystem.matchesCondition(life, condition)) {
                    return false;
                }
            }
            return true;
        }

        public Node start() {
            return nodes.get(startNode);
        }

        /**
         * Returns null for ids not defined in this quest.
         */
        public Node node(String nodeId) {
            return nodes.get(nodeId);
        }
    }

    public record Node(String id, String textKey, List<Choice> choices) {
    }

    public record Choice(String id, String textKey, String resultKey, String nextNode, List<String> conditions,
                         List<String> effects) {
        /**
         * All conditions must hold; a choice with none is always available.
         */
        public boolean available(CompoundTag life) {
            for (String condition : conditions) {
                if (!LifeSimulationSystem.matchesCondition(life, condition)) {
                    return false;
                }
            }
            return true;
        }
    }
}
