// Stand-in for Minecraft 1.20.1's net.minecraft.advancements.AdvancementProgress (not the real class).
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AdvancementProgress {
    private final List<String> criteria;
    private final Set<String> done = new LinkedHashSet<>();

    public AdvancementProgress(List<String> criteria) {
        this.criteria = criteria;
    }

    public boolean grant(String criterion) {
        return criteria.contains(criterion) && done.add(criterion);
    }

    public boolean m_8193_() {
        return !criteria.isEmpty() && done.containsAll(criteria);
    }

    public Set<String> completed() {
        return done;
    }
}
