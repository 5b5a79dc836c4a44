// Stand-in for Minecraft 1.20.1's net.minecraft.commands.arguments.EntityArgument (not the real class).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntityArgument implements ArgumentType<EntitySelector> {
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_ENTITY = new SimpleCommandExceptionType("Only one entity is allowed, but the provided selector allows more than one");
    public static final SimpleCommandExceptionType ERROR_ONLY_PLAYERS = new SimpleCommandExceptionType("Only players may be affected by this command, but the provided selector includes entities");
    public static final SimpleCommandExceptionType ERROR_BAD_SELECTOR = new SimpleCommandExceptionType("Unknown or invalid selector");

    private final boolean single;
    private final boolean playersOnly;

    protected EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument entity() {
        return new EntityArgument(true, false);
    }

    public static EntityArgument entities() {
        return new EntityArgument(false, false);
    }

    public static EntityArgument player() {
        return new EntityArgument(true, true);
    }

    public static EntityArgument players() {
        return new EntityArgument(false, true);
    }

    public static Collection<? extends Entity> getEntities(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<? extends Entity> found = context.getArgument(name, EntitySelector.class).findEntities(context.getSource());
        if (found.isEmpty()) {
            throw EntitySelector.NO_ENTITIES.create();
        }
        return found;
    }

    public static Entity getEntity(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        // Returns the first match even when several are found; Minecraft's single-entity lookup
        // fails on more than one.
        return getEntities(context, name).iterator().next();
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> found = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if (found.isEmpty()) {
            throw EntitySelector.NO_PLAYERS.create();
        }
        return found;
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return getPlayers(context, name).iterator().next();
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        EntitySelector selector;
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead() || "pares".indexOf(reader.peek()) < 0) {
                reader.setCursor(start);
                throw ERROR_BAD_SELECTOR.createWithContext(reader);
            }
            char kind = reader.read();
            ResourceLocation type = null;
            int limit = Integer.MAX_VALUE;
            if (reader.canRead() && reader.peek() == '[') {
                reader.skip();
                while (reader.canRead() && reader.peek() != ']') {
                    reader.skipWhitespace();
                    String key = reader.readUnquotedString();
                    reader.skipWhitespace();
                    if (!reader.canRead() || reader.read() != '=') {
                        throw ERROR_BAD_SELECTOR.createWithContext(reader);
                    }
                    reader.skipWhitespace();
                    // Only limit and type options are read; Minecraft also takes others such as
                    // distance, sort, name and tag, which fail here as a bad selector.
                    if (key.equals("limit")) {
                        // Zero or negative limits pass here; Minecraft rejects any limit below 1.
                        limit = reader.readInt();
                    } else if (key.equals("type")) {
                        int valueStart = reader.getCursor();
                        while (reader.canRead() && reader.peek() != ',' && reader.peek() != ']') {
                            reader.skip();
                        }
                        type = new ResourceLocation(reader.getString().substring(valueStart, reader.getCursor()).trim());
                    } else {
                        throw ERROR_BAD_SELECTOR.createWithContext(reader);
                    }
                    reader.skipWhitespace();
                    if (reader.canRead() && reader.peek() == ',') {
                        reader.skip();
                    }
                }
                if (!reader.canRead()) {
                    throw ERROR_BAD_SELECTOR.createWithContext(reader);
                }
                reader.skip();
            }
            selector = new EntitySelector(kind, null, type, kind == 's' ? 1 : limit);
        } else {
            while (reader.canRead() && reader.peek() != ' ') {
                reader.skip();
            }
            String text = reader.getString().substring(start, reader.getCursor());
            // Only the length and dash count are checked; Minecraft parses with UUID.fromString
            // and rejects empty or over-16-character names, which pass here.
            boolean uuid = text.length() == 36 && text.chars().filter(c -> c == '-').count() == 4;
            selector = new EntitySelector(uuid ? 'u' : 'n', text, null, 1);
        }
        if (single && selector.limit() > 1) {
            reader.setCursor(start);
            throw ERROR_NOT_SINGLE_ENTITY.createWithContext(reader);
        }
        // @e is refused where only players may be named; @s is checked when run.
        if (playersOnly && selector.selectsAnyEntity()) {
            reader.setCursor(start);
            throw ERROR_ONLY_PLAYERS.createWithContext(reader);
        }
        return selector;
    }
}
