// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.pools.EmptyPoolElement (not the real class).
package net.minecraft.world.level.levelgen.structure.pools;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Its place is inherited and returns false; Minecraft's empty element returns true.
 */
public class EmptyPoolElement extends StructurePoolElement {
    public static final EmptyPoolElement f_210175_ = new EmptyPoolElement();

    private EmptyPoolElement() {
    }

    @Override
    public BoundingBox m_214015_(StructureTemplateManager manager, BlockPos pos, Rotation rotation) {
        throw new IllegalStateException("Invalid call to EmptyPoolElement.getBoundingBox, filter me!");
    }
}
