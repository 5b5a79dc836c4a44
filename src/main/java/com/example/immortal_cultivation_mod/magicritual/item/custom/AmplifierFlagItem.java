/*
 * Defines a GeckoLib item that adds one red translated tooltip line and renders through
 * AmplifierFlagItemRenderer. GeckoLib reads the animation cache made when the item is constructed,
 * and the client extension supplies the renderer, building it only when first asked for. No
 * animation controllers are registered.
 */
package com.example.immortal_cultivation_mod.magicritual.item.custom;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class AmplifierFlagItem extends Item implements GeoItem {
    /**
     * The cache is created with this item as its owner, and getAnimatableInstanceCache returns
     * this same instance on every call.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public AmplifierFlagItem(Properties properties) {
        super(properties);
    }

    @Override
    public void m_7373_(ItemStack stack, Level context, List<Component> tooltip, TooltipFlag flag) {
        // The red line is added before the inherited lines, so it comes first among the lines this
        // method contributes.
        tooltip.add(Component.m_237115_("tooltip.immortal_cultivation_mod.amplifier_flag")
                .m_130940_(ChatFormatting.RED));
        super.m_7373_(stack, context, tooltip, flag);
    }

    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // The renderer field lives inside this anonymous extension, so each initializeClient call
        // gets its own renderer, built on the first getCustomRenderer call and reused after that.
        consumer.accept(new IClientItemExtensions() {
            private AmplifierFlagItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    renderer = new AmplifierFlagItemRenderer();
                }
                return renderer;
            }
        });
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
