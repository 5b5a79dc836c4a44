// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.narration.NarratableEntry (not the real class).
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
    default void m_142291_(NarrationElementOutput output) {
    }
}
