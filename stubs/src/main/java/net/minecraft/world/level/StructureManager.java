// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.StructureManager (not the real class).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** Structure starts kept in the chunks of a level, with lookups by position. */
public class StructureManager {
    private final ServerLevel level;

    public StructureManager(ServerLevel level) {
        this.level = level;
    }

    /**
     * Always true here; Minecraft returns the world's generate-structures option.
     */
    public boolean m_220467_() {
        return true;
    }

    public List<StructureStart> m_220477_(net.minecraft.world.level.ChunkPos pos, Predicate<Structure> filter) {
        List<StructureStart> out = new ArrayList<>();
        ChunkAccess chunk = this.level.m_6325_(pos.f_45578_, pos.f_45579_);
        for (java.util.Map.Entry<Structure, java.util.Set<Long>> refs : chunk.m_62769_().entrySet()) {
            if (!filter.test(refs.getKey())) {
                continue;
            }
            for (long packed : refs.getValue()) {
                net.minecraft.world.level.ChunkPos startPos = new net.minecraft.world.level.ChunkPos(packed);
                StructureStart start = this.level.m_6325_(startPos.f_45578_, startPos.f_45579_).m_213652_(refs.getKey());
                if (start != null && start.m_73603_() && !out.contains(start)) {
                    out.add(start);
                }
            }
        }
        // Also takes the chunk's own starts directly; Minecraft finds starts only through the
        // chunk's references.
        for (java.util.Map.Entry<Structure, StructureStart> own : chunk.m_6633_().entrySet()) {
            if (filter.test(own.getKey()) && own.getValue().m_73603_() && !out.contains(own.getValue())) {
                out.add(own.getValue());
            }
        }
        return out;
    }

    public void m_220516_(SectionPos section, Structure structure, StructureStart start, ChunkAccess chunk) {
        chunk.m_213792_(structure, start);
    }

    public void m_220507_(SectionPos section, Structure structure, long reference, ChunkAccess chunk) {
        chunk.m_213843_(structure, reference);
    }

    public StructureStart m_220494_(BlockPos pos, Structure structure) {
        for (StructureStart start : this.m_220477_(new net.minecraft.world.level.ChunkPos(pos), s -> s == structure)) {
            if (start.m_73601_().m_71051_(pos)) {
                return start;
            }
        }
        return StructureStart.f_73561_;
    }

    public StructureStart m_220524_(BlockPos pos, Structure structure) {
        for (StructureStart start : this.m_220477_(new net.minecraft.world.level.ChunkPos(pos), s -> s == structure)) {
            for (StructurePiece piece : start.m_73602_()) {
                if (piece.m_73547_().m_71051_(pos)) {
                    return start;
                }
            }
        }
        return StructureStart.f_73561_;
    }

    /**
     * Minecraft's StructureManager has no such method. This one scans only starts held by loaded
     * chunks and measures the radius in chunks.
     */
    public BlockPos nearest(TagKey<Structure> tag, BlockPos from, int radius) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        net.minecraft.core.Registry<Structure> registry = this.level.m_9598_().m_175515_(Registries.f_256944_);
        for (net.minecraft.world.level.chunk.LevelChunk chunk : this.level.loadedChunks().values()) {
            for (java.util.Map.Entry<Structure, StructureStart> entry : chunk.m_6633_().entrySet()) {
                if (!entry.getValue().m_73603_() || !tag.containsId(registry.m_7981_(entry.getKey()))) {
                    continue;
                }
                BlockPos center = entry.getValue().m_73601_().m_162394_();
                double dx = (center.m_123341_() >> 4) - (from.m_123341_() >> 4);
                double dz = (center.m_123343_() >> 4) - (from.m_123343_() >> 4);
                double d = dx * dx + dz * dz;
                if (d <= (double) radius * radius && d < bestDist) {
                    bestDist = d;
                    best = center;
                }
            }
        }
        return best;
    }
}
