// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.narration.NarrationElementOutput (not the real class).
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

/**
 * Unlike the game's interface, where nest is abstract, this stub gives nest a default.
 */
public interface NarrationElementOutput {
    void m_169146_(NarratedElementType type, Component text);

    default void m_169143_(NarratedElementType type, Component... texts) {
        for (Component text : texts) {
            m_169146_(type, text);
        }
    }

    default NarrationElementOutput m_142047_() {
        // Returns this same output, where the game returns a nested one.
        return this;
    }
}
