// Stand-in for Minecraft 1.20.1's net.minecraft.commands.arguments.selector.EntitySelector (not the real class).
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

// A parsed target: @s, @p, @a, @e, @r (with optional type= and limit=), a player name or an entity UUID.
public class EntitySelector {
    public static final SimpleCommandExceptionType NO_ENTITIES = new SimpleCommandExceptionType("No entity was found");
    public static final SimpleCommandExceptionType NO_PLAYERS = new SimpleCommandExceptionType("No player was found");

    private final char kind;
    private final String name;
    private final ResourceLocation type;
    private final int limit;

    public EntitySelector(char kind, String name, ResourceLocation type, int limit) {
        this.kind = kind;
        this.name = name;
        this.type = type;
        this.limit = limit;
    }

    public boolean includesEntities() {
        return kind == 'e' || kind == 's' || kind == 'u';
    }

    public boolean selectsAnyEntity() {
        return kind == 'e';
    }

    public int limit() {
        return limit;
    }

    public List<? extends Entity> findEntities(CommandSourceStack source) throws CommandSyntaxException {
        List<Entity> result = new ArrayList<>();
        switch (kind) {
            case 's' -> {
                if (source.getEntity() != null) {
                    result.add(source.getEntity());
                }
            }
            case 'n' -> {
                ServerPlayer player = source.getServer().m_6846_().m_11255_(name);
                if (player != null) {
                    result.add(player);
                }
            }
            case 'u' -> {
                UUID id = UUID.fromString(name);
                for (ServerLevel level : source.getServer().m_129785_()) {
                    Entity entity = level.m_8791_(id);
                    if (entity != null) {
                        result.add(entity);
                        break;
                    }
                }
            }
            case 'a', 'p', 'r' -> result.addAll(source.getServer().m_6846_().m_11314_());
            default -> {
                for (ServerLevel level : source.getServer().m_129785_()) {
                    for (Entity entity : level.m_8583_()) {
                        result.add(entity);
                    }
                }
            }
        }
        if (type != null) {
            result.removeIf(entity -> !type.equals(net.minecraft.core.registries.BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_())));
        }
        // This stub sorts @e nearest first whenever limit= is set, while the game keeps @e in
        // arbitrary order unless sort= says otherwise.
        if (kind == 'p' || kind == 'e' && limit < Integer.MAX_VALUE) {
            net.minecraft.world.phys.Vec3 origin = source.getPosition();
            result.sort(Comparator.comparingDouble(entity -> entity.m_20182_().m_82557_(origin)));
        }
        if (kind == 'r' && !result.isEmpty()) {
            // Unlike the game's shuffle, this one is seeded by game time, so two calls in the same
            // tick over the same list give the same order.
            java.util.Collections.shuffle(result, new java.util.Random(source.getLevel().m_46467_()));
        }
        // @p and @r return at most one entity here whatever limit= says, while the game returns up
        // to limit= players.
        int max = kind == 'p' || kind == 'r' ? Math.min(1, limit) : limit;
        return result.size() > max ? new ArrayList<>(result.subList(0, max)) : result;
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : findEntities(source)) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }
}
