// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement (not the real class).
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.WorldgenRandom;

/** One start chunk per spacing x spacing region, at a salted random offset below spacing - separation (linear spread). */
public record RandomSpreadStructurePlacement(int f_204976_, int f_204977_, int salt) {
    /** getPotentialStructureChunk */
    public ChunkPos m_227008_(long seed, int chunkX, int chunkZ) {
        int regionX = Math.floorDiv(chunkX, this.f_204976_);
        int regionZ = Math.floorDiv(chunkZ, this.f_204976_);
        WorldgenRandom random = new WorldgenRandom(0L);
        random.m_190058_(seed, regionX, regionZ, this.salt);
        int range = this.f_204976_ - this.f_204977_;
        // Always a linear spread; Minecraft can also use a triangular one.
        int offsetX = random.m_188503_(range);
        int offsetZ = random.m_188503_(range);
        return new ChunkPos(regionX * this.f_204976_ + offsetX, regionZ * this.f_204976_ + offsetZ);
    }

    /** isStructureChunk */
    public boolean isStructureChunk(long seed, int chunkX, int chunkZ) {
        ChunkPos start = this.m_227008_(seed, chunkX, chunkZ);
        return start.f_45578_ == chunkX && start.f_45579_ == chunkZ;
    }
}
