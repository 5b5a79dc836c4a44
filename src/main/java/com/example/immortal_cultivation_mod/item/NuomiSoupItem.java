/*
 * Makes a drinkable soup. Use starts a 32-tick drink; when it finishes, SHIDU is removed
 * server-side, one soup is consumed, and a bowl is handed back.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.effect.ModEffects;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

public class NuomiSoupItem extends Item {

    public NuomiSoupItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 32;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.DRINK;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Starting the use here is what makes m_5922_ fire once the use duration from m_8105_ has
        // elapsed.
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        // Effect removal is guarded by f_46443_, so it runs on one side only, while the stack
        // changes below run on both.
        if (!level.f_46443_) {
            entity.m_21195_(ModEffects.SHIDU.get());
        }
        // A player whose abilities flag f_35937_ is set keeps the soup untouched and gets no bowl.
        if (entity instanceof Player player && player.m_150110_().f_35937_) {
            return stack;
        }
        stack.m_41774_(1);
        ItemStack bowl = new ItemStack(Items.f_42399_);
        // If soup is left after shrinking, the bowl goes into the inventory, or is dropped through
        // m_36176_ when m_36054_ cannot place it. For example, a stack of 3 becomes 2 plus a bowl
        // in the inventory.
        if (!stack.m_41619_() && entity instanceof Player player && !player.m_150109_().m_36054_(bowl)) {
            player.m_36176_(bowl, false);
        }
        // With the last soup drunk, the stack is empty, so the bowl itself replaces it in the
        // hand.
        return stack.m_41619_() ? bowl : stack;
    }
}
