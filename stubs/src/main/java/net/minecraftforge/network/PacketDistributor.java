// Stand-in for Forge 47's net.minecraftforge.network.PacketDistributor (not the real class).
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Kinds of message targets; with(...) picks the concrete receivers. */
public class PacketDistributor<T> {
    /** One player. */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>((d, player) -> {
        ServerPlayer p = player.get();
        return p == null ? List.of() : List.of(p);
    }, NetworkDirection.PLAY_TO_CLIENT);
    /** Every player in one dimension. */
    public static final PacketDistributor<ResourceKey<Level>> DIMENSION = new PacketDistributor<>((d, dim) -> {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        List<ServerPlayer> out = new ArrayList<>();
        if (server != null) {
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                if (p.m_9236_().m_46472_().equals(dim.get())) {
                    out.add(p);
                }
            }
        }
        return out;
    }, NetworkDirection.PLAY_TO_CLIENT);
    /** Every player who sees the entity (every other player in its level). */
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>((d, entity) -> tracking(entity.get(), false),
            NetworkDirection.PLAY_TO_CLIENT);
    /** Every player who sees the entity, and the entity itself when it is a player. */
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>((d, entity) -> tracking(entity.get(), true),
            NetworkDirection.PLAY_TO_CLIENT);
    /** Every player on the server. */
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>((d, none) -> {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? List.of() : List.copyOf(server.m_6846_().m_11314_());
    }, NetworkDirection.PLAY_TO_CLIENT);
    /** The server, from the client. */
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>((d, none) -> List.of(), NetworkDirection.PLAY_TO_SERVER);

    private final BiFunction<PacketDistributor<T>, Supplier<T>, List<ServerPlayer>> receivers;
    private final NetworkDirection direction;

    public PacketDistributor(BiFunction<PacketDistributor<T>, Supplier<T>, List<ServerPlayer>> receivers, NetworkDirection direction) {
        this.receivers = receivers;
        this.direction = direction;
    }

    private static List<ServerPlayer> tracking(Entity entity, boolean self) {
        List<ServerPlayer> out = new ArrayList<>();
        // Receivers here are all other players in the entity's level, however far away. Forge's
        // TRACKING_ENTITY and TRACKING_ENTITY_AND_SELF send only to players whose clients are
        // tracking the entity through the server's chunk map, which depends on tracking range.
        if (entity != null && entity.m_9236_() instanceof ServerLevel level) {
            for (Object player : level.m_6907_()) {
                if (player instanceof ServerPlayer p && (p != entity || self)) {
                    out.add(p);
                }
            }
            if (self && entity instanceof ServerPlayer p && !out.contains(p)) {
                out.add(p);
            }
        }
        return out;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(direction, () -> receivers.apply(this, input));
    }

    public PacketTarget noArg() {
        return new PacketTarget(direction, () -> receivers.apply(this, () -> null));
    }

    /** A resolved target: the direction and, for client-bound messages, the receiving players. */
    public static class PacketTarget {
        private final NetworkDirection direction;
        private final Supplier<List<ServerPlayer>> players;

        public PacketTarget(NetworkDirection direction, Supplier<List<ServerPlayer>> players) {
            this.direction = direction;
            this.players = players;
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        public List<ServerPlayer> players() {
            return players.get();
        }
    }
}
