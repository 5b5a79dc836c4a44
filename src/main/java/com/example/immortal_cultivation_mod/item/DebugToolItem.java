package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.DebugTimePayloads;
import com.example.immortal_cultivation_mod.network.ModPayloads;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The debug tools. Using the time controller opens the time dial (DebugTimeScreen) at the level's
 * day time; using the stat editor opens its first stat page for the user, whose weapon tab opens
 * the weapon editor. Both only work while held, which the server checks again on every request.
 */
public class DebugToolItem extends Item {
    public enum Kind { STAT_EDITOR, TIME_CONTROLLER }

    private final Kind kind;

    public DebugToolItem(Item.Properties properties, Kind kind) {
        super(properties);
        this.kind = kind;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Screens are opened only from the server. The client side just reports the use.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            if (kind == Kind.TIME_CONTROLLER) {
                // The dial starts at the level's current day time.
                PacketDistributor.sendToPlayer(serverPlayer, new DebugTimePayloads.ClientboundOpenTimeScreen(level.m_46468_()));
            } else {
                // The user is both the editor and the player edited, starting on stat page 0.
                ModPayloads.openDebugStatEditor(serverPlayer, serverPlayer, 0);
            }
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }
}
