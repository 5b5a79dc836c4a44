// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket (not the real class).
package net.minecraft.network.protocol.game;

import java.util.BitSet;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** A whole chunk sent to the client; in the stand-in it carries the chunk itself. */
public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    private final LevelChunk chunk;
    private final int x;
    private final int z;

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine light, BitSet skyChanged, BitSet blockChanged) {
        this.chunk = chunk;
        this.x = chunk.m_7697_().f_45578_;
        this.z = chunk.m_7697_().f_45579_;
    }

    /** getX */
    public int m_195717_() {
        return x;
    }

    /** getZ */
    public int m_195718_() {
        return z;
    }

    /** The chunk (stand-in helper: the in-process client reads it directly). */
    public LevelChunk chunk() {
        return chunk;
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        // Only x and z go out; Minecraft also writes chunk and light data.
        buf.writeInt(x);
        buf.writeInt(z);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.m_194241_(this);
    }
}
