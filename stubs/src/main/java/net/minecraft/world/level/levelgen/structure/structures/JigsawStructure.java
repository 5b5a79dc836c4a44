// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.structures.JigsawStructure (not the real class).
package net.minecraft.world.level.levelgen.structure.structures;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pools.EmptyPoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

/**
 * The "minecraft:jigsaw" structure for pools of single pieces: a random element of the start pool,
 * turned at random, at the chunk's corner and the start height, lifted onto the heightmap at the
 * piece's centre and sunk by its ground level delta. Jigsaw connections (size above 1) are not followed.
 */
public final class JigsawStructure extends Structure {
    /** The type; jigsaw structures are read from their JSON by RegistryDataLoader, so it hands out no codec here. */
    public static final StructureType<JigsawStructure> TYPE = () -> {
        // Minecraft's jigsaw type returns its codec; this one throws instead.
        throw new UnsupportedOperationException("jigsaw structures are read by RegistryDataLoader");
    };

    private final ResourceLocation startPool;
    private final int startHeight;
    private final Optional<Heightmap.Types> projectStartToHeightmap;

    public JigsawStructure(Structure.StructureSettings settings, ResourceLocation startPool, int startHeight,
            Optional<Heightmap.Types> projectStartToHeightmap) {
        super(settings);
        this.startPool = startPool;
        this.startHeight = startHeight;
        this.projectStartToHeightmap = projectStartToHeightmap;
    }

    @Override
    protected Optional<Structure.GenerationStub> m_214086_(Structure.GenerationContext context) {
        StructureTemplatePool pool = context.f_226621_().m_175515_(Registries.f_256948_).m_7745_(this.startPool);
        if (pool == null) {
            return Optional.empty();
        }
        ChunkPos chunk = context.f_226628_();
        Rotation rotation = Rotation.values()[context.f_226626_().m_188503_(Rotation.values().length)];
        StructurePoolElement element = pool.m_227355_(context.f_226626_());
        if (element == EmptyPoolElement.f_210175_) {
            return Optional.empty();
        }
        BlockPos start = new BlockPos(chunk.m_45604_(), this.startHeight, chunk.m_45605_());
        PoolElementStructurePiece piece = new PoolElementStructurePiece(context.f_226625_(), element, start,
                element.m_210540_(), rotation, element.m_214015_(context.f_226625_(), start, rotation));
        BoundingBox box = piece.m_73547_();
        int x = (box.m_162399_() + box.m_162395_()) / 2;
        int z = (box.m_162401_() + box.m_162398_()) / 2;
        int y = this.projectStartToHeightmap.map(type -> start.m_123342_()
                + context.f_226622_().m_223235_(x, z, type, context.f_226629_(), context.f_226624_())).orElse(start.m_123342_());
        piece.m_6324_(0, y - (box.m_162396_() + piece.m_72647_()), 0);
        return Optional.of(new Structure.GenerationStub(new BlockPos(x, y, z), builder -> builder.m_142679_(piece)));
    }

    @Override
    public StructureType<?> m_213658_() {
        return TYPE;
    }
}
