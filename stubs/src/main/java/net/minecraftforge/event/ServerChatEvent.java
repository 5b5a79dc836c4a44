// Stand-in for Forge 47's net.minecraftforge.event.ServerChatEvent (not the real class).
package net.minecraftforge.event;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Posted when a player sends a chat line; cancelling keeps it from being broadcast. */
@Cancelable
public class ServerChatEvent extends Event {
    private final ServerPlayer player;
    private final String username;
    private final String rawText;
    private Component message;

    public ServerChatEvent(ServerPlayer player, String username, String rawText, Component message) {
        this.player = player;
        this.username = username;
        this.rawText = rawText;
        this.message = message;
    }

    public ServerChatEvent(ServerPlayer player, String rawText, Component message) {
        this(player, player.m_36316_().getName(), rawText, message);
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public String getUsername() {
        return username;
    }

    public String getRawText() {
        return rawText;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }
}
