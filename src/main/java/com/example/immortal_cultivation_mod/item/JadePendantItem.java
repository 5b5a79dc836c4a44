/*
 * Defines a wearable jade pendant that draws through a GeckoLib renderer, fits only a Curios slot
 * whose identifier is "waist_accessory", and puts an aqua tooltip line ahead of the superclass
 * lines. The client extension creates one JadePendantItemRenderer when it is first asked and
 * reuses it after that. The cache built from this item is returned to GeckoLib, and no animation
 * controllers are registered.
 */
package com.example.immortal_cultivation_mod.item;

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

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public class JadePendantItem extends Item implements GeoItem, ICurioItem {
    /**
     * Created once per item instance from this item, and returned unchanged by
     * getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public JadePendantItem(Properties properties) {
        super(properties);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            // Stays null until getCustomRenderer first runs. Each extensions object passed to the
            // consumer keeps its own renderer.
            private JadePendantItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    renderer = new JadePendantItemRenderer();
                }
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        // The identifier must equal the string exactly. Any other slot, and any other case or
        // spelling, returns false.
        return "waist_accessory".equals(slotContext.identifier());
    }

    @Override
    public void m_7373_(ItemStack stack, Level context, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
        // Adds the key-based line before calling super, so it appears above whatever lines the
        // superclass appends.
        tooltipComponents.add(Component.m_237115_("tooltip.immortal_cultivation_mod" +
                ".jade_pendant.meditation_speed").m_130940_(ChatFormatting.AQUA));
        super.m_7373_(stack, context, tooltipComponents, tooltipFlag);
    }
}
