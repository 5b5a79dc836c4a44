// Stand-in for Minecraft 1.20.1's net.minecraft.advancements.Advancement (not the real class).
package net.minecraft.advancements;

import java.util.List;
import net.minecraft.resources.ResourceLocation;

// An advancement is its id and the names of its criteria (all must be done), as read from its JSON.
public class Advancement {
    private final ResourceLocation id;
    private final List<String> criteria;

    public Advancement(ResourceLocation id, List<String> criteria) {
        this.id = id;
        this.criteria = List.copyOf(criteria);
    }

    public ResourceLocation id() {
        return id;
    }

    public List<String> criteria() {
        return criteria;
    }
}
