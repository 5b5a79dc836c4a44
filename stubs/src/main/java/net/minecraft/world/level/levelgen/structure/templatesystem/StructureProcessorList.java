// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList (not the real class).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.List;

/** The processors a pool element places its template with, in order. */
public record StructureProcessorList(List<StructureProcessor> f_74419_) {
    /** list */
    public List<StructureProcessor> m_74425_() {
        return this.f_74419_;
    }
}
