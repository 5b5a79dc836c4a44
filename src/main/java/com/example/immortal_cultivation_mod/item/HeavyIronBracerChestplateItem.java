/*
 * A chestplate armor item of material HEAVY_IRON_BRACER_DEBUG that is drawn by GeckoLib. Its
 * client extension returns a HeavyIronBracerChestplateRenderer as the humanoid armor model. That
 * renderer is prepared with the entity, stack and slot on every request.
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

public class HeavyIronBracerChestplateItem extends ArmorItem implements GeoItem {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public HeavyIronBracerChestplateItem(Item.Properties properties) {
        super(ModArmorMaterials.HEAVY_IRON_BRACER_DEBUG, ArmorItem.Type.CHESTPLATE,
                properties.m_41487_(1));
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private HeavyIronBracerChestplateRenderer renderer;

            @Override
            public HumanoidModel<?> getHumanoidArmorModel(LivingEntity livingEntity, ItemStack itemStack,
                                                          EquipmentSlot equipmentSlot, HumanoidModel<?> original) {
                // The renderer is created lazily on the first request and then reused for every
                // wearer.
                if (this.renderer == null) {
                    this.renderer = new HeavyIronBracerChestplateRenderer();
                }
                // Preparing the shared renderer before each return points it at the current entity
                // and slot.
                this.renderer.prepForRender(livingEntity, itemStack, equipmentSlot, original);
                return this.renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllerRegistrar) {
        // Static model; no animation controllers.
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
