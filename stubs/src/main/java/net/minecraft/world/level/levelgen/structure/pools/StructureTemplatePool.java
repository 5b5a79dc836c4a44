// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool (not the real class).
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.RandomSource;

public class StructureTemplatePool {
    private final List<StructurePoolElement> templates;

    /**
     * Unweighted here; Minecraft's pool repeats each element per its weight.
     */
    public StructureTemplatePool(List<StructurePoolElement> templates) {
        this.templates = new ArrayList<>(templates);
    }

    public StructurePoolElement m_227355_(RandomSource random) {
        return this.templates.isEmpty() ? EmptyPoolElement.f_210175_ : this.templates.get(random.m_188503_(this.templates.size()));
    }
}
