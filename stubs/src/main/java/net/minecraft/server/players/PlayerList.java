// Stand-in for Minecraft 1.20.1's net.minecraft.server.players.PlayerList (not the real class).
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final Map<UUID, net.minecraft.server.PlayerAdvancements> advancements = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer server() {
        return server;
    }

    public List<ServerPlayer> m_11314_() {
        return players;
    }

    public ServerPlayer m_11259_(UUID id) {
        return playersByUUID.get(id);
    }

    /** getPlayerAdvancements: one per profile, handed to each new ServerPlayer of that profile. */
    public net.minecraft.server.PlayerAdvancements m_11296_(ServerPlayer player) {
        net.minecraft.server.PlayerAdvancements found = advancements.computeIfAbsent(player.m_20148_(), id -> new net.minecraft.server.PlayerAdvancements(player));
        found.setPlayer(player);
        return found;
    }

    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer player : players) {
            if (player.m_36316_().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    // Returns the reason a login is refused, or null when the profile may join.
    public Component m_6418_(SocketAddress address, GameProfile profile) {
        // Always lets the profile join in this stub, whereas vanilla refuses banned profiles or
        // addresses, players left off an enforced whitelist and joins to a full server.
        return null;
    }

    public void addPlayer(ServerPlayer player) {
        players.add(player);
        playersByUUID.put(player.m_20148_(), player);
        server.m_129927_().add(player.m_36316_());
    }

    public void removePlayer(ServerPlayer player) {
        players.remove(player);
        playersByUUID.remove(player.m_20148_(), player);
    }

    // A player that left and came back (respawn, dimension change) is swapped in place.
    public void replacePlayer(ServerPlayer old, ServerPlayer replacement) {
        int index = players.indexOf(old);
        if (index >= 0) {
            players.set(index, replacement);
        } else {
            players.add(replacement);
        }
        playersByUUID.put(replacement.m_20148_(), replacement);
    }

    // A dead player (or one leaving the End) comes back as a new ServerPlayer at the overworld's spawn,
    // keeping its connection; Forge's Clone and respawn events are posted.
    public ServerPlayer respawn(ServerPlayer old, boolean keepEverything) {
        old.m_284548_().m_143261_(old, Entity.RemovalReason.DISCARDED);
        ServerLevel level = server.m_129783_();
        ServerPlayer fresh = new ServerPlayer(server, level, old.m_36316_());
        fresh.m_20234_(old.m_19879_());
        fresh.f_8906_ = old.f_8906_;
        if (fresh.f_8906_ != null) {
            fresh.f_8906_.player = fresh;
        }
        fresh.m_9015_(old, keepEverything);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, old, !keepEverything));
        // The new player always lands at the overworld's shared spawn, on the motion-blocking
        // height, while vanilla first tries the player's own respawn point and dimension.
        BlockPos spawn = level.m_220360_();
        fresh.m_6034_(spawn.m_123341_() + 0.5, level.m_6924_(Heightmap.Types.MOTION_BLOCKING, spawn.m_123341_(), spawn.m_123343_()), spawn.m_123343_() + 0.5);
        level.m_8845_(fresh);
        replacePlayer(old, fresh);
        // The flag is fixed false here; Forge passes keepEverything, which is true when returning
        // from the End.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, false));
        return fresh;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer player : new ArrayList<>(players)) {
            player.m_213846_(message);
        }
    }
}
