// Stand-in for Minecraft 1.20.1's net.minecraft.resources.ResourceLocation (not the real class).
package net.minecraft.resources;

import java.util.Objects;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public class ResourceLocation implements Comparable<ResourceLocation> {
    /** CODEC: as "namespace:path" text. */
    public static final Codec<ResourceLocation> f_135803_ = Codec.STRING.comapFlatMap(ResourceLocation::m_135837_, ResourceLocation::toString);

    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        if (!isValid(namespace) || path == null || path.isEmpty() || !path.chars().allMatch(ResourceLocation::validPathChar)) {
            // Throws IllegalArgumentException; the real class throws ResourceLocationException,
            // and its tryParse and read catch that instead.
            throw new IllegalArgumentException("Non [a-z0-9/._-] character in location: " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    public ResourceLocation(String location) {
        // Text that starts with a colon, such as ":stone", fails here because the namespace is
        // empty; the real class reads it as minecraft:stone.
        this(location.indexOf(':') >= 0 ? location.substring(0, location.indexOf(':')) : "minecraft",
                location.indexOf(':') >= 0 ? location.substring(location.indexOf(':') + 1) : location);
    }

    private static boolean isValid(String namespace) {
        return namespace != null && !namespace.isEmpty()
                && namespace.chars().allMatch(c -> c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'));
    }

    private static boolean validPathChar(int c) {
        return c == '_' || c == '-' || c == '.' || c == '/' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9');
    }

    /** tryParse: null when the text is no valid location. */
    public static ResourceLocation m_135820_(String location) {
        try {
            return location == null ? null : new ResourceLocation(location);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** read: the location, or an error for invalid text. */
    public static DataResult<ResourceLocation> m_135837_(String text) {
        try {
            return DataResult.success(new ResourceLocation(text));
        } catch (IllegalArgumentException e) {
            return DataResult.error(() -> "Not a valid resource location: " + text + " " + e.getMessage());
        }
    }

    /** getPath */
    public String m_135815_() {
        return path;
    }

    /** getNamespace */
    public String m_135827_() {
        return namespace;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation other && namespace.equals(other.namespace) && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }

    @Override
    public int compareTo(ResourceLocation other) {
        int c = path.compareTo(other.path);
        return c != 0 ? c : namespace.compareTo(other.namespace);
    }
}
