// Stand-in for Minecraft 1.20.1's net.minecraft.world.flag.FeatureFlags (not the real class).
package net.minecraft.world.flag;

import java.util.Set;

public final class FeatureFlags {
    /** VANILLA_SET */
    public static final FeatureFlagSet f_244332_ = new FeatureFlagSet(Set.of("vanilla"));

    private FeatureFlags() {
    }
}
