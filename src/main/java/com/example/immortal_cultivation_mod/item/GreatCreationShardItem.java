/*
 * Using the shard on the server raises the player's cultivation stage by one. It resets qi,
 * progress and meditation, adds 10 skill points, syncs the new data, and consumes the shard. At
 * the top stage it only shows a message and changes nothing.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.event.ServerEvents;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class GreatCreationShardItem extends Item {

    public GreatCreationShardItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // All changes happen on the server side. The client copy of the use falls through to the
        // final return without touching any data.
        if (player instanceof ServerPlayer serverPlayer) {
            ModAttachments.CultivationData data = ModAttachments.getData(serverPlayer);
            String nextStage = CultivationLevels.getNextStage(data.cultivationLevel());
            // getNextStage returns null at the last stage. The shard is then kept and the message
            // is shown with the true flag.
            if (nextStage == null) {
                serverPlayer.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.great_creation_shard.max"), true);
                return InteractionResultHolder.m_19100_(stack);
            }

            // Progress toward the new stage starts from zero, and the player is taken out of
            // meditation.
            ModAttachments.setData(serverPlayer, data
                    .withCultivationLevel(nextStage)
                    .withQi(0)
                    .withCultivationProgress(0L)
                    .withMeditating(false)
                    .withAddedSkillPoints(10));
            // The sync runs after setData, so the client receives the updated stage.
            ServerEvents.syncPlayerData(serverPlayer);
            serverPlayer.m_21153_(serverPlayer.m_21233_());

            // When the player's f_35937_ ability flag is set, the stack is not shrunk.
            if (!serverPlayer.m_150110_().f_35937_) {
                stack.m_41774_(1);
            }

            serverPlayer.m_5661_(Component.m_237110_("message.immortal_cultivation_mod.great_creation_shard.used", nextStage), false);
            return InteractionResultHolder.m_19090_(stack);
        }

        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }
}
