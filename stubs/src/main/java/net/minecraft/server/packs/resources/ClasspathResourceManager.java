// The stand-in's own resource manager (no Minecraft counterpart): reads <root>/<namespace>/... from the classpath.
package net.minecraft.server.packs.resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

/**
 * Finds resources as files under <root>/<namespace>/ on the class path. A single lookup asks the
 * class loader, which gives the first match. Listing and namespaces scan every class-path
 * directory and jar holding <root>, so a file present in two places is listed once. Each Resource
 * opens its stream anew on every call and gives root as its pack id, where Minecraft's resources
 * name the pack they come from.
 */
public class ClasspathResourceManager implements ResourceManager {
    private final String root;
    private final ClassLoader loader;

    // root is "data" for the server's resources, "assets" for the client's.
    public ClasspathResourceManager(String root) {
        this(root, Thread.currentThread().getContextClassLoader());
    }

    public ClasspathResourceManager(String root, ClassLoader loader) {
        this.root = root;
        this.loader = loader == null ? ClasspathResourceManager.class.getClassLoader() : loader;
    }

    private String path(ResourceLocation location) {
        return root + "/" + location.m_135827_() + "/" + location.m_135815_();
    }

    @Override
    public Optional<Resource> m_213713_(ResourceLocation location) {
        String path = path(location);
        if (loader.getResource(path) == null) {
            return Optional.empty();
        }
        return Optional.of(new Resource(root, () -> open(path)));
    }

    private InputStream open(String path) throws IOException {
        InputStream stream = loader.getResourceAsStream(path);
        if (stream == null) {
            throw new java.io.FileNotFoundException(path);
        }
        return stream;
    }

    @Override
    public Map<ResourceLocation, Resource> m_214159_(String directory, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        for (String entry : allEntries()) {
            // entry: <namespace>/<path>
            int slash = entry.indexOf('/');
            if (slash <= 0) {
                continue;
            }
            String namespace = entry.substring(0, slash);
            String path = entry.substring(slash + 1);
            if (!path.startsWith(directory + "/") || !namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+")) {
                continue;
            }
            ResourceLocation location = new ResourceLocation(namespace, path);
            if (filter.test(location)) {
                String full = root + "/" + entry;
                found.put(location, new Resource(root, () -> open(full)));
            }
        }
        return found;
    }

    @Override
    public Set<String> namespaces() {
        Set<String> namespaces = new TreeSet<>();
        for (String entry : allEntries()) {
            int slash = entry.indexOf('/');
            if (slash > 0) {
                namespaces.add(entry.substring(0, slash));
            }
        }
        return namespaces;
    }

    // Every file below <root>/ in the class path's directories and jars, relative to <root>/.
    private Set<String> allEntries() {
        Set<String> entries = new TreeSet<>();
        Set<String> classpath = new TreeSet<>();
        for (String element : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!element.isEmpty()) {
                classpath.add(new File(element).getAbsolutePath());
            }
        }
        try {
            Enumeration<java.net.URL> roots = loader.getResources(root);
            while (roots.hasMoreElements()) {
                java.net.URL url = roots.nextElement();
                if ("file".equals(url.getProtocol())) {
                    classpath.add(new File(url.toURI()).getParentFile().getAbsolutePath());
                } else if ("jar".equals(url.getProtocol())) {
                    String file = url.getPath();
                    file = file.substring("file:".length(), file.indexOf('!'));
                    classpath.add(new File(java.net.URLDecoder.decode(file, "UTF-8")).getAbsolutePath());
                }
            }
        } catch (Exception ignored) {
            // The java.class.path entries are still scanned.
        }
        for (String element : classpath) {
            File file = new File(element);
            if (file.isDirectory()) {
                Path base = file.toPath().resolve(root);
                if (Files.isDirectory(base)) {
                    try (Stream<Path> walk = Files.walk(base)) {
                        walk.filter(Files::isRegularFile)
                                .forEach(p -> entries.add(base.relativize(p).toString().replace(File.separatorChar, '/')));
                    } catch (IOException ignored) {
                        // An unreadable directory adds nothing.
                    }
                }
            } else if (file.isFile() && file.getName().endsWith(".jar")) {
                try (JarFile jar = new JarFile(file)) {
                    Enumeration<JarEntry> jarEntries = jar.entries();
                    while (jarEntries.hasMoreElements()) {
                        JarEntry entry = jarEntries.nextElement();
                        if (!entry.isDirectory() && entry.getName().startsWith(root + "/")) {
                            entries.add(entry.getName().substring(root.length() + 1));
                        }
                    }
                } catch (IOException ignored) {
                    // An unreadable jar adds nothing.
                }
            }
        }
        return entries;
    }
}
