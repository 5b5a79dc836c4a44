// Stand-in for Forge 47's net.minecraftforge.common.data.ExistingFileHelper (not the real class).
package net.minecraftforge.common.data;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Tells data generators which resource files exist (the ones marked here, or generated earlier). */
public class ExistingFileHelper {
    private final Set<ResourceLocation> generated = new HashSet<>();

    public ExistingFileHelper() {
    }

    /**
     * Only locations passed to trackGenerated count here; Forge's helper also finds files in
     * resource packs.
     */
    public boolean exists(ResourceLocation loc) {
        return generated.contains(loc);
    }

    public void trackGenerated(ResourceLocation loc) {
        generated.add(loc);
    }
}
