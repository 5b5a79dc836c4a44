// Stand-in for Minecraft 1.20.1's net.minecraft.server.commands.KillCommand (not the real class).
package net.minecraft.server.commands;

import com.google.common.collect.ImmutableList;
import com.mojang.brigadier.CommandDispatcher;
import java.util.Collection;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public class KillCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("kill")
                .requires(source -> source.hasPermission(2))
                .executes(context -> m_137813_(context.getSource(), ImmutableList.of(context.getSource().getEntityOrException())))
                .then(Commands.argument("targets", EntityArgument.entities())
                        .executes(context -> m_137813_(context.getSource(), EntityArgument.getEntities(context, "targets")))));
    }

    // Kills every target and reports how many; a mixin of the mod filters the targets first.
    private static int m_137813_(CommandSourceStack source, Collection<? extends Entity> targets) {
        for (Entity target : targets) {
            target.m_6074_();
        }
        if (targets.size() == 1) {
            Entity only = targets.iterator().next();
            // Plain English text; the real command sends the translatable
            // commands.kill.success.single and commands.kill.success.multiple messages.
            source.sendSuccess(() -> Component.m_237113_("Killed ").m_7220_(only.m_5446_()), true);
        } else {
            source.sendSuccess(() -> Component.m_237113_("Killed " + targets.size() + " entities"), true);
        }
        return targets.size();
    }
}
