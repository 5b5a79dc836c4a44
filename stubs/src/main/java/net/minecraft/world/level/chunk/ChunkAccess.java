// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.ChunkAccess (not the real class).
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public abstract class ChunkAccess implements net.minecraft.world.level.BlockGetter {
    protected final ChunkPos f_187604_;
    private final Map<Structure, StructureStart> structureStarts = new HashMap<>();
    private final Map<Structure, java.util.Set<Long>> structureReferences = new HashMap<>();

    protected ChunkAccess(ChunkPos pos) {
        this.f_187604_ = pos;
    }

    public ChunkPos m_7697_() {
        return this.f_187604_;
    }

    public abstract BlockState m_8055_(BlockPos pos);

    public abstract BlockEntity m_7702_(BlockPos pos);

    public abstract BlockState m_6978_(BlockPos pos, BlockState state, boolean moving);

    public abstract void m_8092_(boolean unsaved);

    public abstract boolean m_6344_();

    public abstract int m_141937_();

    /**
     * Always 0 in this stub; Minecraft's chunk answers from its stored heightmaps.
     */
    public int m_5885_(Heightmap.Types type, int x, int z) {
        return 0;
    }

    public int m_151568_(int sectionIndex) {
        return sectionIndex + (this.m_141937_() >> 4);
    }

    /**
     * This map and the references map come back live and changeable; Minecraft returns
     * unmodifiable views of both.
     */
    public Map<Structure, StructureStart> m_6633_() {
        return this.structureStarts;
    }

    public StructureStart m_213652_(Structure structure) {
        return this.structureStarts.get(structure);
    }

    public void m_213792_(Structure structure, StructureStart start) {
        this.structureStarts.put(structure, start);
        this.m_8092_(true);
    }

    public Map<Structure, java.util.Set<Long>> m_62769_() {
        return this.structureReferences;
    }

    public void m_213843_(Structure structure, long reference) {
        this.structureReferences.computeIfAbsent(structure, k -> new java.util.HashSet<>()).add(reference);
        this.m_8092_(true);
    }
}
