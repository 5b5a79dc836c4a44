/*
 * A chestplate item on the DAOFU armor material with durability 1800, which can also be worn
 * through Curios but only in the "outer_clothes" slot. On the client, initializeClient registers
 * an extension that builds one DaofuArmorRenderer lazily and prepares it for each armor model
 * request. A per-item GeckoLib instance cache is handed out through getAnimatableInstanceCache,
 * and no animation controllers are registered.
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

public class DaofuChestplateItem extends ArmorItem implements GeoItem, ICurioItem {
    /**
     * Created once per item instance and returned unchanged by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public DaofuChestplateItem(Item.Properties properties) {
        super(
                ModArmorMaterials.DAOFU,
                ArmorItem.Type.CHESTPLATE,
                properties.m_41503_(1800)
        );
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private DaofuArmorRenderer renderer;

            @Override
            public HumanoidModel<?> getHumanoidArmorModel(
                    LivingEntity livingEntity,
                    ItemStack itemStack,
                    EquipmentSlot equipmentSlot,
                    HumanoidModel<?> original
            ) {
                // Built on first use and then reused by this extension for every entity and slot.
                if (renderer == null) {
                    renderer = new DaofuArmorRenderer();
                }
                // Runs on every request because the one renderer is shared; without it the
                // renderer would keep the previous entity, stack and slot.
                renderer.prepForRender(livingEntity, itemStack, equipmentSlot, original);
                return renderer;
            }
        });
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        // Any other Curios slot identifier, or a null one, returns false.
        return "outer_clothes".equals(slotContext.identifier());
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
