/*
 * Single-slot pill carrier that stacks to one and holds up to CAPACITY pills of one kind in its
 * container data. contents() reads a copy of the stored stack and store() writes it back, removing
 * the data when the stack is empty, so callers change the copy and then store it. Using the bottle
 * on the server opens JadeBottleMenu while sneaking and otherwise eats one stored pill. The
 * tooltip shows the stored pill, its pill data and the fill level.
 */
package com.example.immortal_cultivation_mod.alchemy;

import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.ItemContainerContents;
import com.example.immortal_cultivation_mod.forgecompat.StackData;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

/** A pill carrier that keeps its contents in the bottle stack's container data. */
public final class JadeBottleItem extends Item {
    /**
     * Maximum pill count held, twice a pill item's own stack size of 16.
     */
    public static final int CAPACITY = 32;

    public JadeBottleItem() {
        super(new Properties().m_41487_(1));
    }

    public static ItemStack contents(ItemStack bottle) {
        // Only the first stored stack is read, and a copy is returned, so edits do not reach the
        // bottle until store() is called. A bottle without data gives the empty stack.
        return StackData.getOrDefault(bottle, DataComponents.CONTAINER, ItemContainerContents.EMPTY)
                .stream().findFirst().map(ItemStack::m_41777_).orElse(ItemStack.f_41583_);
    }

    public static void store(ItemStack bottle, ItemStack pills) {
        // Throws for a non-pill item or a count above 32. An empty stack is always allowed.
        if (!pills.m_41619_() && (!(pills.m_41720_() instanceof AlchemyPillItem) || pills.m_41613_() > CAPACITY)) {
            throw new IllegalArgumentException("Invalid jade bottle contents");
        }
        // Empty contents remove the data entirely rather than storing an empty list.
        if (pills.m_41619_()) StackData.remove(bottle, DataComponents.CONTAINER);
        else StackData.set(bottle, DataComponents.CONTAINER,
                ItemContainerContents.fromItems(List.of(pills.m_41777_())));
    }

    public static boolean accepts(ItemStack contents, ItemStack candidate) {
        // A pill fits when the bottle is empty or the candidate is the same item with the same
        // stack data, so pills whose data differ never mix.
        return candidate.m_41720_() instanceof AlchemyPillItem
                && (contents.m_41619_() || ItemStack.m_150942_(contents, candidate));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack bottle = player.m_21120_(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            if (player.m_6144_()) {
                // The menu needs an inventory index: the selected hotbar slot for the main hand,
                // or 40 for the offhand. The same index is written to the buffer for the client's
                // copy of the menu.
                int slot = hand == InteractionHand.MAIN_HAND ? player.m_150109_().f_35977_ : 40;
                NetworkHooks.openScreen(serverPlayer, new SimpleMenuProvider(
                        (id, inventory, owner) -> new JadeBottleMenu(id, inventory, slot),
                        Component.m_237115_("item.immortal_cultivation_mod.jade_pill_bottle")),
                        buffer -> buffer.m_130130_(slot));
            } else {
                ItemStack contents = contents(bottle);
                // Eats from the copy, then shrinks it by one and stores it back. At a count of
                // zero, store() clears the data.
                if (!contents.m_41619_() && AlchemyEffects.consume(serverPlayer, contents)) {
                    contents.m_41774_(1);
                    store(bottle, contents);
                    // Marks the inventory changed and has the player's inventory menu broadcast,
                    // so the client receives the new bottle data.
                    player.m_150109_().m_6596_();
                    player.f_36095_.m_38946_();
                }
            }
        }
        return InteractionResultHolder.m_19092_(bottle, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        ItemStack contents = contents(stack);
        if (contents.m_41619_()) lines.add(Component.m_237115_("alchemy.empty").m_130940_(ChatFormatting.GRAY));
        else {
            lines.add(contents.m_41786_().m_6881_()
                    .m_130946_(" \u00d7" + contents.m_41613_()).m_130940_(ChatFormatting.GOLD));
            PillData.tooltip(contents, lines);
        }
        // An empty bottle reads 0 of 32, because the empty stack's count is used.
        lines.add(Component.m_237110_("alchemy.capacity", contents.m_41613_(), CAPACITY)
                .m_130940_(ChatFormatting.AQUA));
        lines.add(Component.m_237115_("alchemy.bottle.controls").m_130940_(ChatFormatting.GRAY));
    }
}
