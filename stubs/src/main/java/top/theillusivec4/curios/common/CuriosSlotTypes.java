// Stand-in part of Curios (not a real Curios class): the slot types read from data/<ns>/curios/slots/*.json
// and which of them players get (data/<ns>/curios/entities/*.json).
package top.theillusivec4.curios.common;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public final class CuriosSlotTypes {
    /** A slot type: id, number of slots, whether it has a cosmetic row. */
    public record SlotType(String identifier, int size, boolean cosmetic) {
    }

    private static final Map<String, SlotType> TYPES = new LinkedHashMap<>();
    private static final Set<String> PLAYER_SLOTS = new LinkedHashSet<>();
    private static boolean loaded;

    private CuriosSlotTypes() {
    }

    public static synchronized void register(String identifier, int size, boolean cosmetic) {
        TYPES.put(identifier, new SlotType(identifier, size, cosmetic));
    }

    public static synchronized void assignToPlayers(String identifier) {
        PLAYER_SLOTS.add(identifier);
    }

    /** Slot types a player has: those named by entity files for players, or all when no file names players. */
    public static synchronized List<SlotType> forPlayers() {
        loadOnce();
        if (PLAYER_SLOTS.isEmpty()) {
            return List.copyOf(TYPES.values());
        }
        // A player slot that has no slots file gets one slot and no cosmetic row.
        return PLAYER_SLOTS.stream().map(id -> TYPES.getOrDefault(id, new SlotType(id, 1, false))).toList();
    }

    public static synchronized Map<String, SlotType> all() {
        loadOnce();
        return Collections.unmodifiableMap(TYPES);
    }

    public static synchronized void loadOnce() {
        if (loaded) {
            return;
        }
        // The flag is set before scanning, so a scan that throws is not retried.
        loaded = true;
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = CuriosSlotTypes.class.getClassLoader();
            }
            Enumeration<URL> roots = loader.getResources("data");
            while (roots.hasMoreElements()) {
                scanRoot(roots.nextElement());
            }
        } catch (IOException e) {
            throw new IllegalStateException("Curios slot data could not be read", e);
        }
    }

    private static void scanRoot(URL url) throws IOException {
        URI uri;
        try {
            uri = url.toURI();
        } catch (Exception e) {
            return;
        }
        if ("jar".equals(uri.getScheme())) {
            FileSystem fs;
            try {
                fs = FileSystems.getFileSystem(uri);
            } catch (FileSystemNotFoundException e) {
                fs = FileSystems.newFileSystem(uri, Map.of());
            }
            scanData(fs.getPath("/data"));
        } else if ("file".equals(uri.getScheme())) {
            scanData(Paths.get(uri));
        }
    }

    private static void scanData(Path data) throws IOException {
        if (!Files.isDirectory(data)) {
            return;
        }
        try (Stream<Path> namespaces = Files.list(data)) {
            for (Path ns : namespaces.toList()) {
                for (Path file : jsonFiles(ns.resolve("curios/slots"))) {
                    JsonObject json = read(file);
                    String name = file.getFileName().toString().replace(".json", "");
                    int size = json.has("size") ? json.get("size").getAsInt() : 1;
                    boolean cosmetic = json.has("add_cosmetic") && json.get("add_cosmetic").getAsBoolean();
                    SlotType old = TYPES.get(name);
                    boolean replace = json.has("replace") && json.get("replace").getAsBoolean();
                    if (old != null && !replace) {
                        // Example: sizes 2 then 1 for one id keep 2, unless the later file sets
                        // replace.
                        size = Math.max(size, old.size());
                        cosmetic |= old.cosmetic();
                    }
                    TYPES.put(name, new SlotType(name, size, cosmetic));
                }
                for (Path file : jsonFiles(ns.resolve("curios/entities"))) {
                    JsonObject json = read(file);
                    boolean players = false;
                    if (json.has("entities")) {
                        for (JsonElement e : json.getAsJsonArray("entities")) {
                            String id = e.getAsString();
                            players |= id.equals("player") || id.equals("minecraft:player");
                        }
                    }
                    if (players && json.has("slots")) {
                        for (JsonElement e : json.getAsJsonArray("slots")) {
                            PLAYER_SLOTS.add(e.getAsString());
                        }
                    }
                }
            }
        }
    }

    private static List<Path> jsonFiles(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(p -> p.toString().endsWith(".json")).sorted().toList();
        }
    }

    private static JsonObject read(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }
}
