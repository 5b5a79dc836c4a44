/*
 * Resource reload listener that reads Magic Center ritual definitions from JSON files under the
 * center_rituals directory. Files are parsed on the background executor, and the resulting
 * immutable, sorted list is published on the game executor once the preparation barrier is passed.
 * A file that fails to parse is logged and skipped without stopping the rest of the reload.
 * Callers read the current snapshot through definitions(), which returns whichever complete list
 * was last assigned.
 */
package com.example.immortal_cultivation_mod.magicritual.center;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

public final class CenterRitualManager implements PreparableReloadListener {
    public static final CenterRitualManager INSTANCE = new CenterRitualManager();
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new Gson();
    private static final String DIRECTORY = "center_rituals";

    /**
     * Volatile so that a reader on another thread sees either the previous list or the new one in
     * full. The field starts as an empty list until the first reload finishes.
     */
    private volatile List<CenterRitualDefinition> definitions = List.of();

    private CenterRitualManager() {
    }

    public List<CenterRitualDefinition> definitions() {
        return definitions;
    }

    @Override
    public CompletableFuture<Void> m_5540_(PreparableReloadListener.PreparationBarrier barrier, ResourceManager manager,
                                           ProfilerFiller preparationProfiler, ProfilerFiller reloadProfiler,
                                           Executor backgroundExecutor, Executor gameExecutor) {
        // Parsing runs in the background, then the chain waits at the barrier, and only after that
        // is the field replaced on the game executor.
        return CompletableFuture.supplyAsync(() -> loadDefinitions(manager), backgroundExecutor)
            .thenCompose(barrier::m_6769_)
            .thenAcceptAsync(loaded -> this.definitions = loaded, gameExecutor);
    }

    /**
     * Only keys ending in .json are read. The sort puts higher priority first, then larger
     * patterns, then ascending id text, so ties resolve the same way on every reload. The result
     * is copied into an immutable list.
     */
    private static List<CenterRitualDefinition> loadDefinitions(ResourceManager manager) {
        List<CenterRitualDefinition> loaded = new ArrayList<>();
        Map<ResourceLocation, Resource> resources = manager.m_214159_(
            DIRECTORY,
            id -> id.m_135815_().endsWith(".json")
        );
        for (var entry : resources.entrySet()) {
            try (InputStreamReader reader = new InputStreamReader(entry.getValue().m_215507_(), StandardCharsets.UTF_8)) {
                CenterRitualDefinition definition = parseDefinition(entry.getKey(), JsonParser.parseReader(reader).getAsJsonObject());
                loaded.add(definition);
            } catch (Exception exception) {
                LOGGER.error("Disabling invalid Magic Center ritual {}: {}", entry.getKey(), exception.getMessage());
            }
        }
        loaded.sort(Comparator
            .comparingInt(CenterRitualDefinition::priority).reversed()
            .thenComparing(Comparator.comparingInt((CenterRitualDefinition definition) -> definition.pattern().size()).reversed())
            .thenComparing(definition -> definition.id().toString()));
        LOGGER.info("Loaded {} Magic Center ritual definitions", loaded.size());
        return List.copyOf(loaded);
    }

    /**
     * The output must be a registered center type other than BLANK. Priority defaults to 0,
     * rotations default to allowed, and mirroring defaults to off. Each pattern entry needs
     * integer x, y and z fields and a block id, plus an optional properties object. The pattern
     * must be non-empty and must not reuse an offset.
     */
    private static CenterRitualDefinition parseDefinition(ResourceLocation resourceId, JsonObject root) {
        ResourceLocation ritualId = definitionId(resourceId);
        ResourceLocation output = requiredId(root, "output");
        if (!MagicCenterTypeRegistry.contains(output) || MagicCenterTypeRegistry.BLANK.equals(output)) {
            throw new IllegalArgumentException("Unknown or invalid output center type " + output);
        }
        int priority = root.has("priority") ? root.get("priority").getAsInt() : 0;
        boolean rotations = !root.has("allow_rotations") || root.get("allow_rotations").getAsBoolean();
        boolean mirror = root.has("allow_mirror") && root.get("allow_mirror").getAsBoolean();
        JsonArray patternJson = root.getAsJsonArray("pattern");
        if (patternJson == null || patternJson.isEmpty()) {
            throw new IllegalArgumentException("Pattern must contain at least one block");
        }
        List<CenterRitualDefinition.Requirement> pattern = new ArrayList<>();
        for (JsonElement element : patternJson) {
            JsonObject requirement = element.getAsJsonObject();
            BlockPos offset = new BlockPos(
                requirement.get("x").getAsInt(),
                requirement.get("y").getAsInt(),
                requirement.get("z").getAsInt()
            );
            ResourceLocation block = requiredId(requirement, "block");
            // Insertion order is kept. Every value is read as a string because the matcher
            // compares it with the block state's serialized property value.
            Map<String, String> properties = new LinkedHashMap<>();
            if (requirement.has("properties")) {
                for (var property : requirement.getAsJsonObject("properties").entrySet()) {
                    properties.put(property.getKey(), property.getValue().getAsString());
                }
            }
            pattern.add(new CenterRitualDefinition.Requirement(offset, block, properties));
        }
        // Two entries at the same offset would make one position demand two blocks, so such a file
        // is rejected.
        long uniqueOffsets = pattern.stream().map(CenterRitualDefinition.Requirement::offset).distinct().count();
        if (uniqueOffsets != pattern.size()) {
            throw new IllegalArgumentException("Pattern contains duplicate offsets");
        }
        return new CenterRitualDefinition(ritualId, output, priority, rotations, mirror, pattern);
    }

    /**
     * Strips the directory prefix and the .json suffix but keeps the namespace, so a resource at
     * ns:center_rituals/fire/basic.json becomes the ritual id ns:fire/basic.
     */
    private static ResourceLocation definitionId(ResourceLocation resourceId) {
        String path = resourceId.m_135815_();
        path = path.substring(DIRECTORY.length() + 1, path.length() - ".json".length());
        return new ResourceLocation(resourceId.m_135827_(), path);
    }

    /**
     * Throws when the key is absent or when parsing its string yields null, so callers always get
     * a usable id.
     */
    private static ResourceLocation requiredId(JsonObject root, String key) {
        if (!root.has(key)) throw new IllegalArgumentException("Missing " + key);
        ResourceLocation id = ResourceLocation.m_135820_(root.get(key).getAsString());
        if (id == null) throw new IllegalArgumentException("Invalid resource location for " + key);
        return id;
    }
}
