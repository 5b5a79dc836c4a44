// Stand-in for Minecraft 1.20.1's net.minecraft.commands.CommandSource (not the real class).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    /**
     * Accepts messages, unlike Minecraft's NULL.
     */
    CommandSource NULL = message -> { };

    void m_213846_(Component message);

    default boolean acceptsSuccess() {
        return true;
    }

    default boolean acceptsFailure() {
        return true;
    }
}
