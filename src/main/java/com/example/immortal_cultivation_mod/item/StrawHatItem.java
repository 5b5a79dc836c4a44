/*
 * A GeckoLib-rendered hat that can only be worn in the Curios head_accessory slot. It has no
 * animation controllers. Its custom item renderer is handed to Forge through the client extensions
 * hook.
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

public class StrawHatItem extends Item implements GeoItem, ICurioItem {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    public StrawHatItem(Item.Properties properties) {super(properties);}
    /**
     * Builds the renderer on the first request and reuses it after that, so each extension
     * instance holds at most one renderer.
     */
    @Override public void initializeClient(Consumer<IClientItemExtensions> consumer) {consumer.accept(new IClientItemExtensions() {private StrawHatItemRenderer renderer;@Override public BlockEntityWithoutLevelRenderer getCustomRenderer() {if (this.renderer == null) {this.renderer = new StrawHatItemRenderer();}return this.renderer;}});}
    /**
     * No controllers are registered, so the model renders with no animation.
     */
    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() {return cache;}
    /**
     * Any other slot identifier, including other Curios slots, rejects the hat.
     */
    @Override public boolean canEquip(SlotContext slotContext, ItemStack stack) {return "head_accessory".equals(slotContext.identifier());}
}
