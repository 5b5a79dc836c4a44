/*
 * A food item that hands back a separate empty-container item once m_5922_ finishes with it. The
 * food properties and the use animation are fixed when the item is constructed.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class ContainerFoodItem extends Item {
    private final FoodProperties foodProperties;
    private final Item emptyContainer;
    private final UseAnim useAnimation;

    public ContainerFoodItem(Properties properties, FoodProperties foodProperties, Item emptyContainer, UseAnim useAnimation) {
        // The same FoodProperties is passed into the properties through m_41489_ and also kept in
        // a field. As a result, getFoodProperties returns it whatever the stack or entity.
        super(properties.m_41489_(foodProperties));
        this.foodProperties = foodProperties;
        this.emptyContainer = emptyContainer;
        this.useAnimation = useAnimation;
    }

    @Override
    public FoodProperties getFoodProperties(ItemStack stack, @Nullable LivingEntity entity) {
        return foodProperties;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return useAnimation;
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        // The flag is read before super.m_5922_ runs. When it is set, no container is made and the
        // super result is returned unchanged.
        boolean creativePlayer = entity instanceof Player player && player.m_150110_().f_35937_;
        ItemStack remaining = super.m_5922_(stack, level, entity);
        if (creativePlayer) {
            return remaining;
        }
        ItemStack drop = new ItemStack(emptyContainer);
        // When the super call leaves an empty stack, the container becomes the returned stack.
        // Otherwise a player gets the container through m_36054_, with m_36176_ used when that
        // returns false. A non-player gets it through m_19983_, and only when level.f_46443_ is
        // false.
        if (remaining.m_41619_()) {
            return drop;
        }
        if (entity instanceof Player player) {
            if (!player.m_150109_().m_36054_(drop)) {
                player.m_36176_(drop, false);
            }
        } else if (!level.f_46443_) {
            entity.m_19983_(drop);
        }
        return remaining;
    }
}
