/*
 * Refines one spirit silkworm silk into a spirit guiding thread on use, charging qi through
 * ServerEvents.spendQiOrBlood. Only server players get past the first check. For them the method
 * spends the cost, gives the source stack a purity value, copies that purity onto the new thread,
 * consumes the silk and delivers the thread. It then syncs player data and shows particles and a
 * message.
 */
package com.example.immortal_cultivation_mod.magicritual.item.custom;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.item.BeastMaterialItem;
import com.example.immortal_cultivation_mod.item.ForgingSystem;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class SpiritSilkwormSilkItem extends BeastMaterialItem {
    /**
     * This cost is charged on each refinement and is also passed as the tooltip's argument.
     */
    private static final int REFINE_QI_COST = 20;

    public SpiritSilkwormSilkItem(Item.Properties properties) {
        super(properties, 1);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Any player that is not a ServerPlayer returns here, before any cost is spent.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.m_19092_(stack, level.f_46443_);
        }

        ModAttachments.CultivationData data = ModAttachments.getData(serverPlayer);
        // A failed spend sends the not_enough_qi message and leaves the stack untouched.
        if (!ServerEvents.spendQiOrBlood(serverPlayer, data, REFINE_QI_COST)) {
            serverPlayer.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.not_enough_qi"), true);
            return InteractionResultHolder.m_19100_(stack);
        }

        // The seed XORs the low bits of the player's UUID with the game time, and the cast keeps
        // only the low 32 bits. ensurePurity runs on the source before copyPurity reads from it.
        int puritySeed = (int) (serverPlayer.m_20148_().getLeastSignificantBits() ^ level.m_46467_());
        ForgingSystem.ensurePurity(stack, puritySeed);

        ItemStack refined = new ItemStack(ModItems.SPIRIT_GUIDING_THREAD.get());
        ForgingSystem.copyPurity(stack, refined);
        // Purity is copied before this shrink because shrinking a single silk leaves an empty
        // stack. The shrink is skipped when the abilities flag f_35937_ is set.
        if (!serverPlayer.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        // If the inventory does not accept the thread, it is passed to m_36176_ instead.
        if (!serverPlayer.m_150109_().m_36054_(refined)) {
            serverPlayer.m_36176_(refined, false);
        }

        ServerEvents.syncPlayerData(serverPlayer);
        if (level instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123809_,
                    serverPlayer.m_20185_(),
                    serverPlayer.m_20186_() + 1.0D,
                    serverPlayer.m_20189_(),
                    18,
                    0.35D,
                    0.45D,
                    0.35D,
                    0.08D);
        }
        serverPlayer.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.spirit_silk.refined"), true);
        return InteractionResultHolder.m_19090_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, Level context, List<Component> tooltip, TooltipFlag flag) {
        // REFINE_QI_COST fills the translation's argument, so the shown cost always matches the
        // amount charged.
        tooltip.add(Component.m_237110_(
                "tooltip.immortal_cultivation_mod.spirit_silkworm_silk",
                REFINE_QI_COST
        ).m_130940_(ChatFormatting.AQUA));
        super.m_7373_(stack, context, tooltip, flag);
    }
}
