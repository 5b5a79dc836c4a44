// Stand-in for Minecraft 1.20.1's net.minecraft.locale.Language (not the real class).
package net.minecraft.locale;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** The translation table: key to text, read from every assets/NAMESPACE/lang/en_us.json on the class path. */
public abstract class Language {
    private static volatile Language instance;

    /** getInstance */
    public static Language m_128107_() {
        Language current = instance;
        // This stub builds the language lazily on the first call, while the game's class sets its
        // default when it loads and can have it replaced later.
        if (current == null) {
            synchronized (Language.class) {
                if (instance == null) {
                    instance = fromTable(loadClasspathTable("en_us"));
                }
                current = instance;
            }
        }
        return current;
    }

    /** A language over a fixed table. */
    private static Language fromTable(Map<String, String> table) {
        Map<String, String> copy = Map.copyOf(table);
        return new Language() {
            @Override
            public String m_118919_(String key, String fallback) {
                return copy.getOrDefault(key, fallback);
            }

            @Override
            public boolean m_6722_(String key) {
                return copy.containsKey(key);
            }
        };
    }

    /** Reads assets/NAMESPACE/lang/CODE.json of every namespace found on the class path. */
    private static Map<String, String> loadClasspathTable(String code) {
        Map<String, String> table = new HashMap<>();
        try {
            ClassLoader loader = Language.class.getClassLoader();
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                for (String namespace : namespaces(root)) {
                    try (InputStream in = loader.getResourceAsStream("assets/" + namespace + "/lang/" + code + ".json")) {
                        if (in == null) {
                            continue;
                        }
                        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                            // Values are stored as they are here, while the game rewrites numeric
                            // placeholders such as %d into %s as it loads them.
                            table.put(e.getKey(), e.getValue().getAsString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // No language files: keys are shown as they are.
        }
        return table;
    }

    private static Iterable<String> namespaces(URL root) throws Exception {
        java.util.Set<String> out = new java.util.TreeSet<>();
        if ("file".equals(root.getProtocol())) {
            File[] dirs = new File(URLDecoder.decode(root.getPath(), StandardCharsets.UTF_8)).listFiles(File::isDirectory);
            if (dirs != null) {
                for (File dir : dirs) {
                    out.add(dir.getName());
                }
            }
        } else if ("jar".equals(root.getProtocol())) {
            JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (name.startsWith("assets/") && name.indexOf('/', 7) > 7) {
                    out.add(name.substring(7, name.indexOf('/', 7)));
                }
            }
        }
        return out;
    }

    /** getOrDefault(key, fallback) */
    public abstract String m_118919_(String key, String fallback);

    /** getOrDefault(key): the key itself when there is no translation. */
    public String m_6834_(String key) {
        return m_118919_(key, key);
    }

    /** has */
    public abstract boolean m_6722_(String key);

    /** getVisualOrder(text) */
    public FormattedCharSequence m_5536_(FormattedText text) {
        java.util.List<FormattedCharSequence> parts = new java.util.ArrayList<>();
        text.m_7451_((style, piece) -> {
            parts.add(FormattedCharSequence.m_13714_(piece, style));
            return Optional.empty();
        }, Style.f_131099_);
        return FormattedCharSequence.m_13722_(parts);
    }
}
