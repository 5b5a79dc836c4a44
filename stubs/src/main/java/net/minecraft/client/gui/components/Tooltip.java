// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.Tooltip (not the real class).
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Tooltip {
    private final Component message;
    private final Component narration;

    private Tooltip(Component message, Component narration) {
        this.message = message;
        this.narration = narration;
    }

    public static Tooltip m_257550_(Component message) {
        return new Tooltip(message, message);
    }

    public static Tooltip m_257563_(Component message, Component narration) {
        return new Tooltip(message, narration);
    }

    public Component message() {
        return message;
    }
}
