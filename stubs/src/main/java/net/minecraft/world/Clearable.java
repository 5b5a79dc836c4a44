// Stand-in for Minecraft 1.20.1's net.minecraft.world.Clearable (not the real class).
package net.minecraft.world;

public interface Clearable {
    /** clearContent */
    void m_6211_();
}
