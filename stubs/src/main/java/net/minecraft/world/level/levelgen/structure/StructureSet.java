// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.StructureSet (not the real class).
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

/** Structures (by id, weighted) placed together by one placement. */
public record StructureSet(List<StructureSet.StructureSelectionEntry> f_210003_, RandomSpreadStructurePlacement f_210004_) {
    public record StructureSelectionEntry(ResourceLocation f_210011_, int f_210012_) {
    }
}
