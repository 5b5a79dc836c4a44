// Stand-in for Minecraft 1.20.1's net.minecraft.network.PacketListener (not the real class).
package net.minecraft.network;

/** Something that handles received packets. */
public interface PacketListener {
}
