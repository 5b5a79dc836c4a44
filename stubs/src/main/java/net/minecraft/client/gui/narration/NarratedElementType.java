// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.narration.NarratedElementType (not the real class).
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE,
    POSITION,
    HINT,
    USAGE
}
