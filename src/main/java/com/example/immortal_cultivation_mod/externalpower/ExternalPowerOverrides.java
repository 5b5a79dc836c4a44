/*
 * Keeps a map from damage type to a manually set power tier, loaded from a JSON file in the Forge
 * config directory. reload polls the file's modification time, at most once a second unless
 * forced, and replaces the whole map when the time changes. get is the lookup. All state is
 * static, and every method that touches it is synchronized, so the map and the timestamps change
 * together.
 */
package com.example.immortal_cultivation_mod.externalpower;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Manual power tiers per damage type, from config/immortal_cultivation_mod-external-power-overrides.json:
 * {"modid:damage_type": {"powerTier": 4, "penetrationTier": 6}} or just {"modid:damage_type": 4}.
 * The file is read again when it changes.
 */
public final class ExternalPowerOverrides {
    public record Override(int powerTier, Integer penetrationTier) {}

    private static final long CHECK_INTERVAL_MS = 1000L;
    private static Map<ResourceLocation, Override> overrides = Map.of();
    /**
     * Starts at a value that no real timestamp can equal, and neither can the -1 used for a
     * missing file, so the first check always loads.
     */
    private static long lastModified = Long.MIN_VALUE;
    private static long lastCheck;

    private ExternalPowerOverrides() {}

    public static Path path() {
        return FMLPaths.CONFIGDIR.get().resolve("immortal_cultivation_mod-external-power-overrides.json");
    }

    /** Reads the file if it changed; without force at most once a second. */
    public static synchronized void reload(boolean force) {
        long now = System.currentTimeMillis();
        if (!force && now - lastCheck < CHECK_INTERVAL_MS) {
            return;
        }
        lastCheck = now;
        Path path = path();
        try {
            // A missing file counts as timestamp -1 and empties the map, so deleting the file
            // clears every override on the next check.
            long modified = Files.exists(path) ? Files.getLastModifiedTime(path).toMillis() : -1L;
            if (!force && modified == lastModified) {
                return;
            }
            lastModified = modified;
            overrides = modified < 0L ? Map.of() : parse(Files.readString(path));
        } catch (Exception e) {
            ExternalPowerSystem.LOG.warn("Could not read {}: {}", path, e.toString());
            overrides = Map.of();
        }
    }

    static Map<ResourceLocation, Override> parse(String json) {
        Map<ResourceLocation, Override> parsed = new HashMap<>();
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            // Keys for which m_135820_ returns null are skipped instead of failing the whole file.
            ResourceLocation id = ResourceLocation.m_135820_(entry.getKey());
            if (id == null) {
                continue;
            }
            JsonElement value = entry.getValue();
            if (value.isJsonPrimitive()) {
                parsed.put(id, new Override(value.getAsInt(), null));
            } else if (value.isJsonObject() && value.getAsJsonObject().has("powerTier")) {
                JsonObject object = value.getAsJsonObject();
                parsed.put(id, new Override(object.get("powerTier").getAsInt(),
                        object.has("penetrationTier") ? object.get("penetrationTier").getAsInt() : null));
            }
        }
        return Map.copyOf(parsed);
    }

    /**
     * Returns null both for a null damage type and for a type with no entry.
     */
    public static synchronized Override get(ResourceLocation damageType) {
        return damageType == null ? null : overrides.get(damageType);
    }

    /**
     * Resetting both timestamps makes the next reload, forced or not, read the file again.
     */
    public static synchronized void clear() {
        overrides = Map.of();
        lastModified = Long.MIN_VALUE;
        lastCheck = 0L;
    }
}
