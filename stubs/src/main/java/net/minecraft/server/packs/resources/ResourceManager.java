// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.ResourceManager (not the real class).
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {
    // Every resource under <namespace>/<directory>/ whose full location passes the filter.
    Map<ResourceLocation, Resource> m_214159_(String directory, Predicate<ResourceLocation> filter);

    Set<String> namespaces();
}
