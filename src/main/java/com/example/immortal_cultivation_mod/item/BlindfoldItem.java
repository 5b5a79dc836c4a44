/*
 * A GeckoLib-animated curio restricted to the head_accessory slot, rendered on the client by a
 * BlindfoldItemRenderer.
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

public class BlindfoldItem extends Item implements GeoItem, ICurioItem {

    /**
     * Created once per item instance, bound to this item.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public BlindfoldItem(Properties properties) { super(properties); }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            // Cached on the extension so repeated render requests share one renderer.
            private BlindfoldItemRenderer renderer;
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Built only on first use.
                if (renderer == null) {
                    renderer = new BlindfoldItemRenderer();
                }
                return renderer;
            }
        });
    }

    /**
     * Registers no animation controllers, so the model has no animation.
     */
    @Override public void registerControllers(AnimatableManager.ControllerRegistrar c) {}
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    @Override
    public boolean canEquip(SlotContext ctx, ItemStack stack) {
        // Equipping is refused for every slot other than head_accessory.
        return "head_accessory".equals(ctx.identifier());
    }
}
