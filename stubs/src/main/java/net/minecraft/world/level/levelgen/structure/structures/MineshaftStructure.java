// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.structures.MineshaftStructure (not the real class).
package net.minecraft.world.level.levelgen.structure.structures;

import java.util.Optional;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public class MineshaftStructure extends Structure {
    private final MineshaftStructure.Type type;

    public MineshaftStructure(Structure.StructureSettings settings, MineshaftStructure.Type type) {
        super(settings);
        this.type = type;
    }

    @Override
    /** A room under the chunk's middle with a corridor leaving each side, twenty blocks under the sea level. */
    public Optional<Structure.GenerationStub> m_214086_(Structure.GenerationContext context) {
        net.minecraft.world.level.ChunkPos chunk = context.f_226628_();
        net.minecraft.util.RandomSource random = context.f_226626_();
        int x = chunk.m_151390_();
        int z = chunk.m_151393_();
        net.minecraft.core.BlockPos center = new net.minecraft.core.BlockPos(x, 40, z);
        // One fixed room and four corridors are laid out, where Minecraft grows the mine from
        // recursive child pieces and then moves it below sea level.
        return Optional.of(new Structure.GenerationStub(center, builder -> {
            MineshaftPieces.MineShaftRoom room = new MineshaftPieces.MineShaftRoom(0, random, x - 4, z - 4, this.type);
            builder.m_142679_(room);
            net.minecraft.world.level.levelgen.structure.BoundingBox r = room.m_73547_();
            int length = 10 + random.m_188503_(3) * 5;
            builder.m_142679_(new MineshaftPieces.MineShaftCorridor(1, random, new net.minecraft.world.level.levelgen.structure.BoundingBox(
                    r.m_162399_() + 1, r.m_162396_(), z - 1, r.m_162399_() + length, r.m_162396_() + 2, z + 1), net.minecraft.core.Direction.EAST, this.type));
            builder.m_142679_(new MineshaftPieces.MineShaftCorridor(1, random, new net.minecraft.world.level.levelgen.structure.BoundingBox(
                    r.m_162395_() - length, r.m_162396_(), z - 1, r.m_162395_() - 1, r.m_162396_() + 2, z + 1), net.minecraft.core.Direction.WEST, this.type));
            builder.m_142679_(new MineshaftPieces.MineShaftCorridor(1, random, new net.minecraft.world.level.levelgen.structure.BoundingBox(
                    x - 1, r.m_162396_(), r.m_162401_() + 1, x + 1, r.m_162396_() + 2, r.m_162401_() + length), net.minecraft.core.Direction.SOUTH, this.type));
            builder.m_142679_(new MineshaftPieces.MineShaftCorridor(1, random, new net.minecraft.world.level.levelgen.structure.BoundingBox(
                    x - 1, r.m_162396_(), r.m_162398_() - length, x + 1, r.m_162396_() + 2, r.m_162398_() - 1), net.minecraft.core.Direction.NORTH, this.type));
        }));
    }

    @Override
    public StructureType<?> m_213658_() {
        // Null here, where Minecraft returns the registered mineshaft structure type.
        return null;
    }

    public enum Type implements StringRepresentable {
        NORMAL("normal"),
        MESA("mesa");

        /**
         * An unknown name maps to NORMAL through byName, where Minecraft's enum codec fails to
         * decode it.
         */
        public static final com.mojang.serialization.Codec<MineshaftStructure.Type> f_227975_ =
                com.mojang.serialization.Codec.STRING.xmap(MineshaftStructure.Type::byName, MineshaftStructure.Type::m_7912_);

        private final String name;

        Type(String name) {
            this.name = name;
        }

        public static MineshaftStructure.Type byName(String name) {
            for (MineshaftStructure.Type type : values()) {
                if (type.name.equals(name)) {
                    return type;
                }
            }
            return NORMAL;
        }

        @Override
        public String m_7912_() {
            return this.name;
        }
    }
}
