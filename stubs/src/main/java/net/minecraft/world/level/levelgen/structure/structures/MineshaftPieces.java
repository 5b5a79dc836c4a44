// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.structures.MineshaftPieces (not the real class).
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/** Mineshaft pieces: each carves its box hollow over a plank floor, inside the chunk being generated. */
public class MineshaftPieces {
    static final ResourceLocation MINESHAFT_LOOT = new ResourceLocation("minecraft", "chests/abandoned_mineshaft");

    abstract static class MineShaftPiece extends StructurePiece {
        protected MineshaftStructure.Type f_71470_;

        public MineShaftPiece(StructurePieceType type, int genDepth, MineshaftStructure.Type mineType, BoundingBox box) {
            super(type, genDepth, box);
            this.f_71470_ = mineType;
        }

        public MineShaftPiece(StructurePieceType type, CompoundTag tag) {
            super(type, tag);
            this.f_71470_ = MineshaftStructure.Type.values()[Math.floorMod(tag.m_128451_("MST"), MineshaftStructure.Type.values().length)];
        }

        @Override
        protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
            tag.m_128405_("MST", this.f_71470_.ordinal());
        }

        /** Air inside the piece's box, planks on its floor, limited to the generation box. */
        protected void carve(WorldGenLevel level, BoundingBox chunkBox) {
            BoundingBox box = this.m_73547_();
            for (int x = Math.max(box.m_162395_(), chunkBox.m_162395_()); x <= Math.min(box.m_162399_(), chunkBox.m_162399_()); x++) {
                for (int z = Math.max(box.m_162398_(), chunkBox.m_162398_()); z <= Math.min(box.m_162401_(), chunkBox.m_162401_()); z++) {
                    for (int y = Math.max(box.m_162396_(), chunkBox.m_162396_()); y <= Math.min(box.m_162400_(), chunkBox.m_162400_()); y++) {
                        BlockState state = y == box.m_162396_() ? Blocks.f_50705_.m_49966_() : Blocks.f_50016_.m_49966_();
                        level.m_7731_(new BlockPos(x, y, z), state, 2);
                    }
                }
            }
        }

        @Override
        public void m_213694_(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos origin) {
            this.carve(level, box);
        }
    }

    public static class MineShaftCorridor extends MineShaftPiece {
        public MineShaftCorridor(int genDepth, RandomSource random, BoundingBox box, Direction direction, MineshaftStructure.Type type) {
            // The piece type is null here, where Minecraft's corridor passes its registered
            // mineshaft corridor type.
            super(null, genDepth, type, box);
            this.m_73519_(direction);
        }

        /**
         * Only the mine type is read here, where Minecraft's corridor also reads its rail, spider
         * and section-count keys from the tag.
         */
        public MineShaftCorridor(CompoundTag tag) {
            super(null, tag);
        }

        /** Places a chest with the loot table at a spot inside the generation box. */
        protected boolean m_213787_(WorldGenLevel level, BoundingBox box, RandomSource random, int x, int y, int z,
                ResourceLocation lootTable) {
            BlockPos pos = new BlockPos(x, y, z);
            if (!box.m_71051_(pos) || !level.m_8055_(pos).m_60795_()) {
                return false;
            }
            // A chest block is set here, where Minecraft's corridor spawns a minecart with a chest
            // on a rail instead.
            level.m_7731_(pos, Blocks.f_50087_.m_49966_(), 2);
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof RandomizableContainerBlockEntity container) {
                container.m_59626_(lootTable, random.m_188505_());
            }
            return true;
        }

        @Override
        public void m_213694_(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos origin) {
            // Only air over a plank floor is carved, where Minecraft's corridor also builds wooden
            // supports, rails and cobwebs and may add a cave spider spawner.
            this.carve(level, box);
            BoundingBox own = this.m_73547_();
            if (random.m_188503_(4) == 0) {
                this.m_213787_(level, box, random, own.m_162395_() + 1, own.m_162396_() + 1, own.m_162398_() + 1, MINESHAFT_LOOT);
            }
        }
    }

    public static class MineShaftCrossing extends MineShaftPiece {
        public MineShaftCrossing(int genDepth, BoundingBox box, Direction direction, MineshaftStructure.Type type) {
            super(null, genDepth, type, box);
            this.m_73519_(direction);
        }

        @Override
        public void m_213694_(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos origin) {
            this.carve(level, box);
        }
    }

    public static class MineShaftRoom extends MineShaftPiece {
        public MineShaftRoom(int genDepth, RandomSource random, int x, int z, MineshaftStructure.Type type) {
            super(null, genDepth, type, new BoundingBox(x, 40, z, x + 7 + random.m_188503_(6), 44 + random.m_188503_(6), z + 7 + random.m_188503_(6)));
        }

        @Override
        public void m_213694_(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos origin) {
            this.carve(level, box);
        }
    }

    public static class MineShaftStairs extends MineShaftPiece {
        public MineShaftStairs(int genDepth, BoundingBox box, Direction direction, MineshaftStructure.Type type) {
            super(null, genDepth, type, box);
            this.m_73519_(direction);
        }

        @Override
        public void m_213694_(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos origin) {
            this.carve(level, box);
        }
    }
}
