/*
 * Makes a GeckoLib-rendered chest piece on the NEIJIA armour material. On the client a single
 * NeijiaArmorRenderer is built lazily inside the item's client extension and reused for every
 * armour-model request. Each request primes that renderer with the current entity, stack and slot
 * before handing it back as the model. No animation controllers are registered, so the instance
 * cache only satisfies the GeoItem contract.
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

/**
 * Chest-slot clothing item.  It sits in the CHEST slot like a vanilla armour
 * piece and is drawn by {@link NeijiaArmorRenderer}, whose texture follows the
 * wear stage from {@link ClothingWear}.
 */
public class NeijiaChestplateItem extends ArmorItem implements GeoItem {

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public NeijiaChestplateItem(Item.Properties properties) {
        // The properties go through m_41503_(2500) before reaching ArmorItem, so that value is set
        // here whatever the caller passed.
        super(ModArmorMaterials.NEIJIA, ArmorItem.Type.CHESTPLATE, properties.m_41503_(2500));
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private NeijiaArmorRenderer renderer;

            @Override
            public HumanoidModel<?> getHumanoidArmorModel(LivingEntity livingEntity, ItemStack itemStack,
                    EquipmentSlot equipmentSlot, HumanoidModel<?> original) {
                // Creating the renderer on first request means none exists until the game actually
                // asks for an armour model.
                if (renderer == null) {
                    renderer = new NeijiaArmorRenderer();
                }
                // This must run before the renderer is returned, because getTextureLocation reads
                // the stack recorded here to choose the wear-stage texture.
                renderer.prepForRender(livingEntity, itemStack, equipmentSlot, original);
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Static armor model, no animation.
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
