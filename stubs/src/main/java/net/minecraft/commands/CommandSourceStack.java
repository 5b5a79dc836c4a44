// Stand-in for Minecraft 1.20.1's net.minecraft.commands.CommandSourceStack (not the real class).
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

// Who runs a command, where, with which permission; messages go back to the source.
public class CommandSourceStack {
    public static final SimpleCommandExceptionType NOT_PLAYER = new SimpleCommandExceptionType("A player is required to run this command here");
    public static final SimpleCommandExceptionType NOT_ENTITY = new SimpleCommandExceptionType("An entity is required to run this command here");

    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;

    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permissionLevel, String textName,
                              Component displayName, MinecraftServer server, Entity entity) {
        this.source = source;
        this.position = position;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
    }

    // The source of a player typing a command: messages go to that player.
    public static CommandSourceStack forPlayer(ServerPlayer player, int permissionLevel) {
        return new CommandSourceStack(player::m_213846_, player.m_20182_(), (ServerLevel) player.m_9236_(), permissionLevel,
                player.m_36316_().getName(), Component.m_237113_(player.m_36316_().getName()), player.f_8924_, player);
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public Vec3 getPosition() {
        return position;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public String getTextName() {
        return textName;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public Entity getEntity() {
        return entity;
    }

    public Entity getEntityOrException() throws CommandSyntaxException {
        if (entity == null) {
            throw NOT_ENTITY.create();
        }
        return entity;
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw NOT_PLAYER.create();
    }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public boolean isPlayer() {
        return entity instanceof ServerPlayer;
    }

    /**
     * allowLogging is ignored; Minecraft also relays such messages to operators when admin command
     * feedback is on.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        if (source.acceptsSuccess()) {
            source.m_213846_(message.get());
        }
    }

    /**
     * The message goes as given; Minecraft colours failures red.
     */
    public void m_81352_(Component message) {
        if (source.acceptsFailure()) {
            source.m_213846_(message);
        }
    }

    public void sendSystemMessage(Component message) {
        source.m_213846_(message);
    }
}
