/*
 * A GeckoLib-animated curio that may only be worn in the head_accessory slot, drawn on the client
 * by a Blindfold2ItemRenderer.
 */
package com.example.immortal_cultivation_mod.item;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public class Blindfold2Item extends Item implements GeoItem, ICurioItem {
    /**
     * One cache per item instance, created from this item when it is constructed and returned by
     * getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public Blindfold2Item(Properties properties) {
        super(properties);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            // Held inside this extension object, so each registered extension builds at most one
            // renderer.
            private Blindfold2ItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Built on the first request and reused afterwards, so no renderer is made until
                // something asks for one.
                if (renderer == null) {
                    renderer = new Blindfold2ItemRenderer();
                }
                return renderer;
            }
        });
    }

    /**
     * No controllers are registered, so GeckoLib has no animation to play for this item.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        // Any other slot identifier is refused.
        return "head_accessory".equals(slotContext.identifier());
    }
}
