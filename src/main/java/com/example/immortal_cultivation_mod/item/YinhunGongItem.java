/*
 * An item worn in the Curios waist_accessory slot and animated through GeckoLib. On the server it
 * passes commands to UndeadControl. Used on a block, it calls gongCommandToBlock with a position
 * derived from the click. Used otherwise, it calls commandToLookTarget.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.spell.UndeadControl;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public class YinhunGongItem extends Item implements GeoItem, ICurioItem {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public YinhunGongItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        if (!context.m_43725_().f_46443_ && context.m_43723_() instanceof ServerPlayer player) {
            // The target is m_8083_ moved by m_121945_ toward m_43719_, not the clicked position
            // itself.
            UndeadControl.gongCommandToBlock(player, context.m_8083_().m_121945_(context.m_43719_()));
        }
        // m_19078_ receives the same f_46443_ flag that the guard above tests, so client and
        // server return different results for one use.
        return InteractionResult.m_19078_(context.m_43725_().f_46443_);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Same guard as the block case: commands are issued only on the server, for a
        // ServerPlayer.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            UndeadControl.commandToLookTarget(serverPlayer);
        }
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        // Equipping is allowed only for the waist_accessory identifier.
        return "waist_accessory".equals(slotContext.identifier());
    }
}
