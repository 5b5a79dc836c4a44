// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.Packet (not the real class).
package net.minecraft.network.protocol;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketListener;

/** A message for a listener of type T, which it can write to bytes. */
public interface Packet<T extends PacketListener> {
    /** write */
    void m_5779_(FriendlyByteBuf buf);

    /** handle */
    void m_5797_(T listener);
}
