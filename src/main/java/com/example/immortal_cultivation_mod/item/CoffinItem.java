/*
 * Item that is both a GeckoLib animatable and a Curios curio. It can be equipped only in the
 * back_accessory curio slot. Its animation cache is created once per item instance and returned to
 * GeckoLib on request.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * Back-slot curio coffin drawn by CoffinCurioRenderer, with no animation controllers registered.
 */
public class CoffinItem extends Item implements GeoItem, ICurioItem {
    /**
     * Created when the item is constructed, so the same cache is returned on every request for
     * this item instance.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public CoffinItem(Properties properties) {
        super(properties);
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
        // The constant comes first, so a null slot identifier simply refuses the equip; any slot
        // other than back_accessory refuses it too.
        return "back_accessory".equals(slotContext.identifier());
    }
}
