/*
 * Defines a chestplate armor item of ModArmorMaterials.ZHONGYI that is also a Curios item, allowed
 * only in the inner_clothes slot, and is drawn with a GeckoLib model. The client extension builds
 * one ZhongyiArmorRenderer on demand. Before returning it as the armor model, it prepares the
 * renderer with the wearer, stack, slot and base model. No animation controllers are registered,
 * so the cache only holds GeckoLib's per-instance state.
 */
package com.example.immortal_cultivation_mod.item;

import java.util.function.Consumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public class ZhongyiItem extends ArmorItem implements GeoItem, ICurioItem {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public ZhongyiItem(Item.Properties properties) {
        // m_41503_(1600) is applied to the properties before they reach ArmorItem together with
        // the material and the chestplate type.
        super(ModArmorMaterials.ZHONGYI, ArmorItem.Type.CHESTPLATE, properties.m_41503_(1600));
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private ZhongyiArmorRenderer renderer;

            @Override
            public HumanoidModel<?> getHumanoidArmorModel(LivingEntity livingEntity, ItemStack itemStack,
                                                          EquipmentSlot equipmentSlot, HumanoidModel<?> original) {
                // The renderer is created lazily, on the first armor-model request from this
                // extension.
                if (renderer == null) {
                    renderer = new ZhongyiArmorRenderer();
                }

                // Runs on every call, before returning, because the one shared renderer needs the
                // current entity, stack and slot each time it draws.
                renderer.prepForRender(livingEntity, itemStack, equipmentSlot, original);
                return renderer;
            }
        });
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        // Any other Curios slot is rejected. Comparing against the literal also makes a null
        // identifier false.
        return "inner_clothes".equals(slotContext.identifier());
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        // Returns the single cache built when the item was constructed.
        return cache;
    }
}
