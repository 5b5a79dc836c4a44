package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.screen.QiPouchMenu;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The qi pouch: using it opens its storage plot in the pouch dimension (QiPouchWorld) as a
 * QiPouchMenu, the same menu QiPouchWorld.tickPlayer reopens after a remote block session.
 */
public class QiPouchItem extends Item {
    public QiPouchItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack pouch = player.m_21120_(hand);
        // Only the server side stamps the pouch and opens the menu. The client just reports the
        // use.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            // Stamps the pouch's id and owner and reveals its purity, which sets the plot's side.
            QiPouchStorage.ensurePurity(pouch, serverPlayer);
            // The menu gets the held pouch stack itself, so it works on the stack in the player's
            // hand.
            serverPlayer.m_5893_(new SimpleMenuProvider(
                    (id, inventory, opener) -> new QiPouchMenu(id, inventory, pouch),
                    Component.m_237115_("container.immortal_cultivation_mod.qi_pouch")));
        }
        // The second argument is true only on the client.
        return InteractionResultHolder.m_19092_(pouch, level.f_46443_);
    }
}
