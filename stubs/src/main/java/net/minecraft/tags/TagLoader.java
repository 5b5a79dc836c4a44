// Stand-in for Minecraft 1.20.1's net.minecraft.tags.TagLoader (not the real class).
package net.minecraft.tags;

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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Reads tag files ({@code data/<namespace>/tags/<registry dir>/<path>.json}), resolves {@code #tag}
 * references, keeps each tag's member ids and binds the tags onto the registries' holders.
 */
public class TagLoader {
    /** Member ids per tag, after resolving references. */
    private static final Map<TagKey<?>, Set<ResourceLocation>> RESOLVED = new ConcurrentHashMap<>();
    /** Raw entries per registry key location and tag id, before resolving. */
    private static final Map<ResourceLocation, Map<ResourceLocation, List<Entry>>> RAW = new ConcurrentHashMap<>();

    private record Entry(String id, boolean required) {
    }

    private TagLoader() {
    }

    /** The ids in a tag (empty when nothing was loaded for it). */
    public static Set<ResourceLocation> idsOf(TagKey<?> tag) {
        ensureLoaded();
        Set<ResourceLocation> ids = RESOLVED.get(tag);
        if (ids != null) {
            return ids;
        }
        Set<ResourceLocation> built = resolve(tag.registry().m_135782_(), tag.location(), new HashSet<>());
        RESOLVED.put(tag, built);
        return built;
    }

    /** Adds entries to a tag, as a tag file would ("#ns:tag" for another tag). */
    public static synchronized void addEntries(ResourceKey<? extends Registry<?>> registry, ResourceLocation tag, Collection<String> entries) {
        List<Entry> list = RAW.computeIfAbsent(registry.m_135782_(), k -> new ConcurrentHashMap<>())
                .computeIfAbsent(tag, k -> new ArrayList<>());
        for (String entry : entries) {
            list.add(new Entry(entry, true));
        }
        RESOLVED.clear();
    }

    /** Reads one tag file's JSON into a tag ({@code values}, {@code replace}). */
    public static synchronized void addJson(ResourceLocation registryLocation, ResourceLocation tag, JsonObject json) {
        Map<ResourceLocation, List<Entry>> byTag = RAW.computeIfAbsent(registryLocation, k -> new ConcurrentHashMap<>());
        if (json.has("replace") && json.get("replace").getAsBoolean()) {
            byTag.remove(tag);
        }
        List<Entry> list = byTag.computeIfAbsent(tag, k -> new ArrayList<>());
        JsonArray values = json.has("values") ? json.getAsJsonArray("values") : new JsonArray();
        for (JsonElement value : values) {
            if (value.isJsonObject()) {
                JsonObject object = value.getAsJsonObject();
                boolean required = !object.has("required") || object.get("required").getAsBoolean();
                list.add(new Entry(object.get("id").getAsString(), required));
            } else {
                list.add(new Entry(value.getAsString(), true));
            }
        }
        RESOLVED.clear();
    }

    private static volatile boolean loaded;

    /** Reads the class path's tag files once, the first time a tag is asked about. */
    private static void ensureLoaded() {
        if (!loaded) {
            synchronized (TagLoader.class) {
                if (!loaded) {
                    // The flag is set before loading and never cleared, so files are read once per
                    // run, while vanilla reloads tags from the enabled data packs on every
                    // resource reload.
                    loaded = true;
                    // The vanilla tag classes add the stand-in's own entries when they load.
                    java.util.Objects.requireNonNull(ItemTags.f_13167_);
                    java.util.Objects.requireNonNull(BlockTags.f_13076_);
                    java.util.Objects.requireNonNull(FluidTags.f_13131_);
                    java.util.Objects.requireNonNull(DamageTypeTags.f_268745_);
                    ClassLoader loader = Thread.currentThread().getContextClassLoader();
                    loadFromClasspath(loader != null ? loader : TagLoader.class.getClassLoader());
                }
            }
        }
    }

    /** The tags (loaded so far) that list the id, in a registry. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Set<TagKey<?>> tagsOf(ResourceKey<? extends Registry<?>> registry, ResourceLocation id) {
        ensureLoaded();
        Set<TagKey<?>> out = new LinkedHashSet<>();
        for (ResourceLocation tagId : RAW.getOrDefault(registry.m_135782_(), Map.of()).keySet()) {
            TagKey<?> tag = TagKey.m_203882_((ResourceKey) registry, tagId);
            if (idsOf(tag).contains(id)) {
                out.add(tag);
            }
        }
        return out;
    }

    private static Set<ResourceLocation> resolve(ResourceLocation registry, ResourceLocation tag, Set<ResourceLocation> visiting) {
        Set<ResourceLocation> out = new LinkedHashSet<>();
        if (!visiting.add(tag)) {
            return out;
        }
        List<Entry> entries = RAW.getOrDefault(registry, Map.of()).getOrDefault(tag, List.of());
        for (Entry entry : List.copyOf(entries)) {
            // The required flag is not checked: each listed id is kept whether or not its registry
            // has it, whereas vanilla refuses a tag with a missing required entry and drops
            // missing optional ones.
            if (entry.id().startsWith("#")) {
                out.addAll(resolve(registry, new ResourceLocation(entry.id().substring(1)), visiting));
            } else {
                out.add(new ResourceLocation(entry.id()));
            }
        }
        visiting.remove(tag);
        return out;
    }

    /** Binds every loaded tag onto the holders of the registries found in the root registry. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static synchronized void bindAll() {
        for (Map.Entry<ResourceLocation, Map<ResourceLocation, List<Entry>>> byRegistry : RAW.entrySet()) {
            Registry<Object> registry = (Registry<Object>) (Registry) BuiltInRegistries.f_257047_.m_7745_(byRegistry.getKey());
            // A registry the root lacks is skipped, so its tags are answered only through idsOf
            // and containsId; vanilla also binds the tags of data pack registries such as damage
            // types.
            if (registry == null) {
                continue;
            }
            ResourceKey<? extends Registry<Object>> key = registry.m_123023_();
            for (ResourceLocation tagId : byRegistry.getValue().keySet()) {
                TagKey<Object> tag = TagKey.m_203882_(key, tagId);
                for (ResourceLocation id : idsOf(tag)) {
                    Object value = registry.m_7745_(id);
                    if (value != null) {
                        Holder<Object> holder = registry.m_263177_(value);
                        if (holder instanceof Holder.Reference<Object> reference) {
                            // Tags already on the holder are kept and this one is added, whereas
                            // vanilla's binding sets each holder's whole tag set anew.
                            Set<TagKey<Object>> all = new LinkedHashSet<>(reference.m_203616_().toList());
                            all.add(tag);
                            reference.m_205769_(all);
                        }
                    }
                }
            }
        }
    }

    /** Reads every tag file under data/ on the class path, then binds them. */
    public static synchronized void loadFromClasspath(ClassLoader loader) {
        loaded = true;
        try {
            // Every data folder the class loader can see is read, in the order it returns them, so
            // that order decides which file's replace wins; vanilla reads only enabled packs, in
            // their set order.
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
                                    readFile(entry.getName(), in);
                                }
                            }
                        }
                    }
                } else if ("file".equals(url.getProtocol())) {
                    Path root = Paths.get(url.toURI());
                    try (Stream<Path> files = Files.walk(root)) {
                        for (Path path : files.filter(Files::isRegularFile).toList()) {
                            try (InputStream in = Files.newInputStream(path)) {
                                readFile("data/" + root.relativize(path).toString().replace('\\', '/'), in);
                            }
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Could not read tag files", e);
        }
        bindAll();
    }

    /** Handles one data file path like data/ns/tags/items/foo.json; other files are skipped. */
    private static void readFile(String name, InputStream in) throws IOException {
        String[] parts = name.split("/", 4);
        if (parts.length < 4 || !parts[0].equals("data") || !parts[2].equals("tags") || !name.endsWith(".json")) {
            return;
        }
        String namespace = parts[1];
        String rest = parts[3].substring(0, parts[3].length() - ".json".length());
        String registryDir = null;
        String tagPath = null;
        for (Map.Entry<String, String> dir : DIRECTORIES.entrySet()) {
            if (rest.startsWith(dir.getKey() + "/")) {
                registryDir = dir.getValue();
                tagPath = rest.substring(dir.getKey().length() + 1);
                break;
            }
        }
        if (registryDir == null) {
            int slash = rest.lastIndexOf('/');
            if (slash < 0) {
                return;
            }
            registryDir = rest.substring(0, slash);
            tagPath = rest.substring(slash + 1);
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonElement json = JsonParser.parseReader(reader);
            if (json.isJsonObject()) {
                addJson(new ResourceLocation("minecraft", registryDir), new ResourceLocation(namespace, tagPath), json.getAsJsonObject());
            }
        }
    }

    /** Tag folders whose name is not the registry's (1.20.1 layout), longest first. */
    private static final Map<String, String> DIRECTORIES = new LinkedHashMap<>();

    static {
        DIRECTORIES.put("entity_types", "entity_type");
        DIRECTORIES.put("game_events", "game_event");
        DIRECTORIES.put("worldgen/biome", "worldgen/biome");
        DIRECTORIES.put("worldgen/structure", "worldgen/structure");
        DIRECTORIES.put("damage_type", "damage_type");
        DIRECTORIES.put("blocks", "block");
        DIRECTORIES.put("items", "item");
        DIRECTORIES.put("fluids", "fluid");
    }
}
