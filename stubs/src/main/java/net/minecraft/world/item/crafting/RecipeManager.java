// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.RecipeManager (not the real class).
package net.minecraft.world.item.crafting;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;

/** The loaded recipes by id, read from data/&lt;ns&gt;/recipes/*.json through the registered serializers. */
public class RecipeManager {
    private Map<ResourceLocation, Recipe<?>> byName = new LinkedHashMap<>();

    /** Parses recipe JSON by id; entries that fail or have an unknown type are skipped. */
    public void apply(Map<ResourceLocation, JsonElement> jsons) {
        Map<ResourceLocation, Recipe<?>> loaded = new LinkedHashMap<>();
        // Forge skips entries whose "conditions" are not met before parsing them; this stub reads
        // no conditions, so every entry is parsed.
        for (Map.Entry<ResourceLocation, JsonElement> entry : jsons.entrySet()) {
            try {
                loaded.put(entry.getKey(), m_44045_(entry.getKey(), entry.getValue().getAsJsonObject()));
            } catch (RuntimeException e) {
                org.slf4j.LoggerFactory.getLogger(RecipeManager.class).error("Parsing error loading recipe {}: {}", entry.getKey(), e.getMessage());
            }
        }
        this.byName = loaded;
    }

    /** fromJson: the serializer named by "type" reads the recipe. */
    public static Recipe<?> m_44045_(ResourceLocation id, JsonObject json) {
        // A missing "type" gives a NullPointerException here, not Minecraft's syntax error about
        // the missing string.
        String type = json.get("type").getAsString();
        Registry<RecipeSerializer<?>> serializers = BuiltInRegistries.shared(Registries.f_256764_);
        RecipeSerializer<?> serializer = serializers.m_7745_(new ResourceLocation(type));
        // Minecraft has no such fallback: a type missing from the serializer registry always fails
        // as an invalid type.
        if (serializer == null) {
            // The vanilla crafting serializers the stand-in has.
            String name = new ResourceLocation(type).toString();
            if ("minecraft:crafting_shapeless".equals(name)) {
                serializer = RecipeSerializer.SHAPELESS_RECIPE;
            } else if ("minecraft:crafting_shaped".equals(name)) {
                serializer = ShapedRecipe.SERIALIZER;
            }
        }
        if (serializer == null) {
            throw new IllegalArgumentException("Invalid or unsupported recipe type '" + type + "'");
        }
        return serializer.m_6729_(id, json);
    }

    /** getRecipeFor: the first recipe of the type that matches the container. */
    @SuppressWarnings("unchecked")
    public <C extends Container, T extends Recipe<C>> Optional<T> m_44015_(RecipeType<T> type, C container, Level level) {
        for (Recipe<?> recipe : byName.values()) {
            if (recipe.m_6671_() == type && ((T) recipe).m_5818_(container, level)) {
                return Optional.of((T) recipe);
            }
        }
        return Optional.empty();
    }

    /** getAllRecipesFor */
    @SuppressWarnings("unchecked")
    public <C extends Container, T extends Recipe<C>> List<T> m_44013_(RecipeType<T> type) {
        List<T> out = new ArrayList<>();
        for (Recipe<?> recipe : byName.values()) {
            if (recipe.m_6671_() == type) {
                out.add((T) recipe);
            }
        }
        return out;
    }

    /** byKey */
    public Optional<? extends Recipe<?>> m_44043_(ResourceLocation id) {
        return Optional.ofNullable(byName.get(id));
    }

    /** getRecipes */
    public Collection<Recipe<?>> m_44051_() {
        return List.copyOf(byName.values());
    }

    /** getRecipeIds */
    public Stream<ResourceLocation> m_44073_() {
        return List.copyOf(byName.keySet()).stream();
    }

    /** replaceRecipes */
    public void m_44024_(Iterable<Recipe<?>> recipes) {
        Map<ResourceLocation, Recipe<?>> loaded = new LinkedHashMap<>();
        for (Recipe<?> recipe : recipes) {
            if (loaded.put(recipe.m_6423_(), recipe) != null) {
                throw new IllegalStateException("Duplicate recipe ignored with ID " + recipe.m_6423_());
            }
        }
        this.byName = loaded;
    }

    /** Reads every data/&lt;ns&gt;/recipes/**.json on the class path and loads them. */
    public void loadFromClasspath(ClassLoader loader) {
        Map<ResourceLocation, JsonElement> jsons = new LinkedHashMap<>();
        try {
            Enumeration<URL> roots = loader.getResources("data");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                URLConnection connection = url.openConnection();
                if (connection instanceof JarURLConnection jar) {
                    try (JarFile file = jar.getJarFile()) {
                        Enumeration<JarEntry> entries = file.entries();
                        while (entries.hasMoreElements()) {
                            JarEntry entry = entries.nextElement();
                            if (!entry.isDirectory()) {
                                try (InputStream in = file.getInputStream(entry)) {
                                    read(entry.getName(), in, jsons);
                                }
                            }
                        }
                    }
                } else if ("file".equals(url.getProtocol())) {
                    Path root = Paths.get(url.toURI());
                    try (Stream<Path> files = Files.walk(root)) {
                        for (Path path : files.filter(Files::isRegularFile).toList()) {
                            try (InputStream in = Files.newInputStream(path)) {
                                read("data/" + root.relativize(path).toString().replace('\\', '/'), in, jsons);
                            }
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Could not read recipe files", e);
        }
        apply(jsons);
    }

    private static void read(String name, InputStream in, Map<ResourceLocation, JsonElement> out) throws IOException {
        String[] parts = name.split("/", 4);
        if (parts.length < 4 || !parts[0].equals("data") || !parts[2].equals("recipes") || !name.endsWith(".json")) {
            return;
        }
        String path = parts[3].substring(0, parts[3].length() - ".json".length());
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            // A malformed file throws JsonParseException out of loadFromClasspath and stops the
            // whole load, while Minecraft logs that file and loads the rest.
            out.put(new ResourceLocation(parts[1], path), JsonParser.parseReader(reader));
        }
    }
}
