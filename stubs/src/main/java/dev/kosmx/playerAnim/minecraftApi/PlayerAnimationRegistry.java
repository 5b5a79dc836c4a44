// Stand-in for playerAnimator's dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry (not the real class).
package dev.kosmx.playerAnim.minecraftApi;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

/**
 * Player animations by id, read from assets/<namespace>/player_animation/*.json on the classpath: emote
 * files (id = file name) and GeckoLib-style files (id = each animation's name).
 */
public final class PlayerAnimationRegistry {
    private static final Map<ResourceLocation, KeyframeAnimation> ANIMATIONS = new HashMap<>();
    private static boolean loaded;

    private PlayerAnimationRegistry() {
    }

    /** The animation with this id, or null when none was loaded. */
    public static KeyframeAnimation getAnimation(ResourceLocation id) {
        synchronized (ANIMATIONS) {
            loadOnce();
            return ANIMATIONS.get(id);
        }
    }

    public static Map<ResourceLocation, KeyframeAnimation> getAnimations() {
        synchronized (ANIMATIONS) {
            loadOnce();
            return Collections.unmodifiableMap(new HashMap<>(ANIMATIONS));
        }
    }

    public static void register(ResourceLocation id, KeyframeAnimation animation) {
        synchronized (ANIMATIONS) {
            ANIMATIONS.put(id, animation);
        }
    }

    /**
     * The stub reads the classpath once, on the first lookup, and never reloads, and any read or
     * parse error surfaces as an IllegalStateException to that caller; playerAnimator instead
     * fills its registry from the game's resource manager on each resource reload, so resource
     * packs can add or replace animations there but not here.
     */
    private static void loadOnce() {
        if (loaded) {
            return;
        }
        loaded = true;
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = PlayerAnimationRegistry.class.getClassLoader();
            }
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URI uri = roots.nextElement().toURI();
                if ("jar".equals(uri.getScheme())) {
                    FileSystem fs;
                    try {
                        fs = FileSystems.getFileSystem(uri);
                    } catch (FileSystemNotFoundException e) {
                        fs = FileSystems.newFileSystem(uri, Map.of());
                    }
                    scanAssets(fs.getPath("/assets"));
                } else if ("file".equals(uri.getScheme())) {
                    scanAssets(Paths.get(uri));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Player animations could not be read", e);
        }
    }

    private static void scanAssets(Path assets) throws IOException {
        if (!Files.isDirectory(assets)) {
            return;
        }
        try (Stream<Path> namespaces = Files.list(assets)) {
            for (Path ns : namespaces.toList()) {
                Path dir = ns.resolve("player_animation");
                if (!Files.isDirectory(dir)) {
                    continue;
                }
                try (Stream<Path> files = Files.list(dir)) {
                    for (Path file : files.filter(p -> p.toString().endsWith(".json")).sorted().toList()) {
                        load(ns.getFileName().toString().replace("/", ""), file);
                    }
                }
            }
        }
    }

    private static void load(String namespace, Path file) throws IOException {
        JsonObject json;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        if (json.has("emote")) {
            JsonObject emote = json.getAsJsonObject("emote");
            int begin = intOr(emote, "beginTick", 0);
            int end = intOr(emote, "endTick", 0);
            int stop = intOr(emote, "stopTick", end);
            boolean loop = emote.has("isLoop") && Boolean.parseBoolean(emote.get("isLoop").getAsString());
            KeyframeAnimation animation = new KeyframeAnimation(begin, end, stop, loop, intOr(emote, "returnTick", 0));
            String name = file.getFileName().toString().replace(".json", "").toLowerCase(Locale.ROOT);
            animation.extraData.put("name", json.has("name") ? json.get("name").getAsString() : name);
            ANIMATIONS.put(new ResourceLocation(namespace, name), animation);
        } else if (json.has("animations")) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("animations").entrySet()) {
                JsonObject anim = entry.getValue().getAsJsonObject();
                int length = anim.has("animation_length")
                        ? (int) Math.ceil(anim.get("animation_length").getAsDouble() * 20) : 0;
                JsonElement loopJson = anim.get("loop");
                String loop = loopJson != null && loopJson.isJsonPrimitive() ? loopJson.getAsString() : "false";
                boolean infinite = "true".equals(loop) || "hold_on_last_frame".equals(loop);
                int returnTick = "hold_on_last_frame".equals(loop) ? length : 0;
                KeyframeAnimation animation = new KeyframeAnimation(0, length, length, infinite, returnTick);
                animation.extraData.put("name", entry.getKey());
                ANIMATIONS.put(new ResourceLocation(namespace, entry.getKey().toLowerCase(Locale.ROOT)), animation);
            }
        }
    }

    private static int intOr(JsonObject json, String key, int fallback) {
        return json.has(key) ? json.get(key).getAsInt() : fallback;
    }
}
