/*
 * Loads glyph point patterns into arrays of three-coordinate offsets. A missing or malformed file
 * is logged and gives an empty array, so callers never get null. The nested Reload class hooks
 * AddReloadListenerEvent and registers MagicCenterBlockEntity::loadPatterns, so the center
 * patterns are read again on every data reload.
 */
package com.example.immortal_cultivation_mod.magicritual.block.custom;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Reads a glyph point pattern: a JSON object whose "points" array holds [x, y, z] offsets from the
 * center. A missing or broken file gives no points.
 */
public final class MagicPatternLoader {
    private static final Logger LOGGER = LogUtils.getLogger();

    private MagicPatternLoader() {
    }

    public static double[][] load(ResourceManager manager, ResourceLocation location) {
        Optional<Resource> resource = manager.m_213713_(location);
        // A missing file is only a warning and returns an empty pattern.
        if (resource.isEmpty()) {
            LOGGER.warn("Magic pattern {} not found", location);
            return new double[0][];
        }
        // try-with-resources closes the reader on every path. Any error drops the whole file, with
        // no partial result: a non-object root, a missing "points" array, a non-array entry, or an
        // entry with fewer than three numbers. Elements after the third are ignored.
        try (Reader reader = resource.get().m_215508_()) {
            JsonArray points = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("points");
            List<double[]> loaded = new ArrayList<>();
            for (JsonElement element : points) {
                JsonArray point = element.getAsJsonArray();
                loaded.add(new double[]{point.get(0).getAsDouble(), point.get(1).getAsDouble(), point.get(2).getAsDouble()});
            }
            return loaded.toArray(new double[0][]);
        } catch (Exception exception) {
            LOGGER.error("Invalid magic pattern {}: {}", location, exception.getMessage());
            return new double[0][];
        }
    }

    /** Reads the center glyph patterns again with every data reload. */
    @Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
    public static final class Reload {
        private Reload() {
        }

        @SubscribeEvent
        public static void onReload(AddReloadListenerEvent event) {
            // The cast turns the method reference into the single-method reload listener, so
            // loadPatterns must accept a ResourceManager.
            event.addListener((ResourceManagerReloadListener) MagicCenterBlockEntity::loadPatterns);
        }
    }
}
