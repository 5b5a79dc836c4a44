/*
 * A GeckoLib item drawn by FlagItemRenderer that can be equipped only in the Curios slot with
 * identifier "back_accessory".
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

public class FlagItem extends Item implements GeoItem, ICurioItem {
    /**
     * A per-item animation cache that is handed to GeckoLib through getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public FlagItem(Properties properties) {
        super(properties);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // The renderer is created lazily on the first request and then reused, so it is only built
        // when client rendering asks for it.
        consumer.accept(new IClientItemExtensions() {
            private FlagItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    renderer = new FlagItemRenderer();
                }
                return renderer;
            }
        });
    }

    /**
     * No animation controllers are registered, so this item drives no animations itself.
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
        // Any other Curios slot identifier is refused.
        return "back_accessory".equals(slotContext.identifier());
    }
}
