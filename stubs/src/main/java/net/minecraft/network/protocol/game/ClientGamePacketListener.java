// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientGamePacketListener (not the real class).
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

/** The client's handler of game packets; each handler does nothing unless the client overrides it. */
public interface ClientGamePacketListener extends PacketListener {
    /** handleBlockEntityData */
    default void m_183623_(ClientboundBlockEntityDataPacket packet) {
    }

    /** handleSetEntityMotion */
    default void m_5587_(ClientboundSetEntityMotionPacket packet) {
    }

    /** handleLevelChunkWithLight */
    default void m_194241_(ClientboundLevelChunkWithLightPacket packet) {
    }
}
