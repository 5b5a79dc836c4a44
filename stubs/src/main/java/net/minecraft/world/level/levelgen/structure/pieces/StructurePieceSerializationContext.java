// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext (not the real class).
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Minecraft's context also holds resource manager and registry access.
 */
public record StructurePieceSerializationContext(StructureTemplateManager f_192761_) {
}
