// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement (not the real class).
package net.minecraft.world.level.levelgen.structure.pools;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** One template placed as a whole. */
public class SinglePoolElement extends StructurePoolElement {
    private final ResourceLocation template;
    private final java.util.List<net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor> processors;

    public SinglePoolElement(ResourceLocation template) {
        this(template, java.util.List.of());
    }

    public SinglePoolElement(ResourceLocation template,
            java.util.List<net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor> processors) {
        this.template = template;
        this.processors = java.util.List.copyOf(processors);
    }

    /** The template placed rigidly with its processor list, clipped to box. */
    @Override
    public boolean m_213695_(StructureTemplateManager manager, net.minecraft.world.level.WorldGenLevel level,
            net.minecraft.world.level.StructureManager structureManager, net.minecraft.world.level.chunk.ChunkGenerator generator,
            BlockPos pos, BlockPos pivot, Rotation rotation, BoundingBox box, net.minecraft.util.RandomSource random, boolean keepJigsaws) {
        // Sets only rotation, box and the listed processors, ignoring keepJigsaws; Minecraft also
        // drops structure blocks, replaces jigsaws unless kept, adds projection processors and
        // then handles data markers.
        net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings settings =
                new net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings().m_74379_(rotation).m_74381_(box);
        this.processors.forEach(settings::m_74383_);
        return manager.m_230359_(this.template).m_230328_(level, pos, pivot, settings, random, 18);
    }

    public ResourceLocation template() {
        return this.template;
    }

    @Override
    public BoundingBox m_214015_(StructureTemplateManager manager, BlockPos pos, Rotation rotation) {
        StructureTemplate structure = manager.m_230359_(this.template);
        Vec3i size = structure.m_163801_();
        // Sizes below 1 become 1 here; Minecraft does not clamp them.
        int sx = Math.max(size.m_123341_(), 1);
        int sy = Math.max(size.m_123342_(), 1);
        int sz = Math.max(size.m_123343_(), 1);
        BlockPos corner = StructureTemplate.m_74593_(new BlockPos(sx - 1, sy - 1, sz - 1),
                net.minecraft.world.level.block.Mirror.NONE, rotation, BlockPos.f_121853_);
        return new BoundingBox(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                pos.m_123341_() + corner.m_123341_(), pos.m_123342_() + corner.m_123342_(), pos.m_123343_() + corner.m_123343_());
    }
}
