// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ChunkMap (not the real class).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    private final ServerLevel level;

    ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /** Players whose view distance (10 chunks) reaches the chunk. */
    public List<ServerPlayer> m_183262_(ChunkPos pos, boolean edgeOnly) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : this.level.m_6907_()) {
            int cx = (int) Math.floor(player.m_20185_()) >> 4;
            int cz = (int) Math.floor(player.m_20189_()) >> 4;
            int d = Math.max(Math.abs(cx - pos.f_45578_), Math.abs(cz - pos.f_45579_));
            // The radius is fixed at 10 chunks; the real map uses the server's configured view
            // distance.
            if (edgeOnly ? d == 10 : d <= 10) {
                out.add(player);
            }
        }
        return out;
    }
}
