// Stand-in for Minecraft 1.20.1's net.minecraft.world.flag.FeatureFlagSet (not the real class).
package net.minecraft.world.flag;

import java.util.Set;

public final class FeatureFlagSet {
    /**
     * Strings here; the real set holds a bit mask.
     */
    private final Set<String> flags;

    public FeatureFlagSet(Set<String> flags) {
        this.flags = Set.copyOf(flags);
    }

    /** contains */
    public boolean contains(String flag) {
        return flags.contains(flag);
    }

    /** isSubsetOf */
    public boolean m_247715_(FeatureFlagSet other) {
        return other.flags.containsAll(flags);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FeatureFlagSet other && flags.equals(other.flags);
    }

    @Override
    public int hashCode() {
        return flags.hashCode();
    }
}
