// Stand-in for Minecraft 1.20.1's net.minecraft.client.server.IntegratedPlayerList (not the real class).
package net.minecraft.client.server;

import com.mojang.authlib.GameProfile;
import java.net.SocketAddress;
import net.minecraft.network.chat.Component;
import net.minecraft.server.players.PlayerList;

public class IntegratedPlayerList extends PlayerList {
    public IntegratedPlayerList(IntegratedServer server) {
        super(server);
    }

    // A name that is already online cannot log in a second time.
    @Override
    public Component m_6418_(SocketAddress address, GameProfile profile) {
        // Minecraft's check covers only the host's name.
        if (m_11255_(profile.getName()) != null) {
            return Component.m_237113_("The name " + profile.getName() + " is already playing");
        }
        return super.m_6418_(address, profile);
    }
}
