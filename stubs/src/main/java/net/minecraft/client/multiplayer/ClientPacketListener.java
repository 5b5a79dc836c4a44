// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientPacketListener (not the real class).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

/** The client's end of the connection: packets go out through the connection; the player list is kept by id. */
public class ClientPacketListener implements PacketListener {
    private final Minecraft minecraft;
    private final Connection connection;
    private final GameProfile localGameProfile;
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();
    private ClientLevel level;

    public ClientPacketListener(Minecraft minecraft, Connection connection, GameProfile localGameProfile) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.localGameProfile = localGameProfile;
        m_104953_(localGameProfile);
    }

    public Connection m_104910_() {
        return connection;
    }

    public void m_104955_(Packet<?> packet) {
        connection.m_129512_(packet);
    }

    public PlayerInfo m_104949_(UUID id) {
        return playerInfoMap.get(id);
    }

    public PlayerInfo m_104938_(String name) {
        for (PlayerInfo info : playerInfoMap.values()) {
            if (info.m_105312_().getName().equals(name)) {
                return info;
            }
        }
        return null;
    }

    /** Adds a player to the tab list, as the player-info packet does. */
    public PlayerInfo m_104953_(GameProfile profile) {
        return playerInfoMap.computeIfAbsent(profile.getId(), id -> new PlayerInfo(profile, false));
    }

    public void removePlayer(UUID id) {
        playerInfoMap.remove(id);
    }

    public Collection<PlayerInfo> m_105142_() {
        return playerInfoMap.values();
    }

    public GameProfile m_105144_() {
        return localGameProfile;
    }

    public ClientLevel m_105152_() {
        return level;
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
    }
}
